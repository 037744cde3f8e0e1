/*
 * Saves content as text/html through saveToDownloads and returns its result.
 */
package app.extractor

suspend fun ExtractorFragment.htmlSaveJob(content: String, folder: String, fileName: String): String? {
    return saveToDownloads(requireContext(), content, "text/html", folder, fileName)
}
