package app.callbacks

/** A (success, message) reply callback. */
typealias BiResumer = (Boolean, String) -> Unit
