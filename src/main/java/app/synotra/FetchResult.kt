package app.synotra

/** Result of following redirects for a single logical page fetch. */
data class FetchResult(
    val finalUrl: String,
    val status: Int,
    val headers: Map<String, List<String>>,
    val html: String,
    val redirectCount: Int,
)
