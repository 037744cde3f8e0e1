package seo.audit

/**
 * Prints as RedirectStep, which differs from it only by being Serializable.
 */
data class RedirectHop(val from: String, val to: String, val code: Int) {

    // Reported under the name "RedirectStep".
    override fun toString(): String = "RedirectStep(from=$from, to=$to, code=$code)"
}
