/*
 * Holds a success flag with optional HTML text and an optional error message.
 */
package app.seo.monitor

data class FetchResult(
        val success: Boolean,
        val html: String?,
        val errorMessage: String?
    )
