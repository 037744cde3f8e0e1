/*
 * Saves content as text/plain through saveToDownloads and returns its result.
 */
package app.extractor

suspend fun ExtractorFragment.plainTextSaveJob(content: String, folder: String, fileName: String): String? {
    return saveToDownloads(requireContext(), content, "text/plain", folder, fileName)
}
