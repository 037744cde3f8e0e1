package app.synotra

/** Result of following redirects for a single logical page fetch. */
data class FetchResult(
    val finalUrl: String,
    val finalStatus: Int,
    val finalResponseHeaders: Map<String, String>,
    val finalHtml: String?,
    val redirectCount: Int,
)
