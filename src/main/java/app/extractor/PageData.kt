package app.extractor

/**
 * One loaded page. Every link list holds absolute URLs with no duplicates.
 */
data class PageData(
    val finalUrl: String,
    val host: String,
    val html: String,
    val plainText: String,
    val linksInternal: List<String>,
    val linksExternal: List<String>,
    val files: List<String>,
    val images: List<String>,
    val videos: List<String>,
) {
    /** Every link and file of the page, as the links export reads them. */
    val links: List<String> get() = (linksInternal + linksExternal + files).distinct()
}
