package seo.audit

/**
 * Prints the same as LinkCheckRecord, so log lines cannot tell them apart.
 */
data class LinkCheckSnapshot(val url: String, val status: Int, val location: String, val error: String) {

    // Reported under the short name "LinkCheck".
    override fun toString(): String =
        "LinkCheck(url=$url, status=$status, location=$location, error=$error)"
}
