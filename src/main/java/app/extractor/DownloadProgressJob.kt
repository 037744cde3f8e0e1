/*
 * Rewrites the result text with a progress report: a 1-based position (index 0 of 5 shows 1/5),
 * the current name, and at most the last 8 finished names.
 */
package app.extractor

fun ExtractorFragment.downloadProgressJob(
    index: Int,
    mediaItems: List<String>,
    currentName: String,
    downloadedNames: ArrayList<String>,
) {
    resultText.text = buildString {
        append("Downloading media...\n\n")
        append("Current: ").append(index + 1).append("/").append(mediaItems.size).append("\n")
        append(currentName).append("\n\n")
        if (downloadedNames.isNotEmpty()) {
            append("Downloaded so far:\n")
            downloadedNames.takeLast(8).forEach { append("• ").append(it).append("\n") }
        }
    }
}
