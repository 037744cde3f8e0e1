/*
 * Fetches one URL, pulls links and media out of the HTML it gets back, and publishes the result to
 * the fragment. The network call and all parsing run inside withContext(Dispatchers.IO). The
 * fragment's fields, text view and buttons are set only after that block returns, in the caller's
 * context. Any exception shows an error message and ends the loading state, leaving the previous
 * extraction and export text in place.
 */
package app.extractor

import android.net.Uri
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import java.util.concurrent.TimeUnit

internal suspend fun ExtractorFragment.loadPage(url: String) {
    try {
        val extraction = withContext(Dispatchers.IO) {
            val normalized = url.trim().let {
                if (it.isEmpty() || it.startsWith("http://", true) || it.startsWith("https://", true)) {
                    it
                } else {
                    "https://$it"
                }
            }

            // Redirects are followed, so response.request.url below is the address where redirects
            // ended.
            val client = OkHttpClient.Builder()
                .connectTimeout(30, TimeUnit.SECONDS)
                .readTimeout(60, TimeUnit.SECONDS)
                .writeTimeout(30, TimeUnit.SECONDS)
                .followRedirects(true)
                .followSslRedirects(true)
                .build()

            val request = Request.Builder()
                .url(normalized)
                .header("User-Agent", "Mozilla/5.0 (Android) WebTestExtractor/1.0")
                .get()
                .build()

            client.newCall(request).execute().use { response ->
                val finalUrl = response.request.url.toString()
                val host = response.request.url.host
                // The whole body is read into memory; a missing body becomes "".
                val html = response.body?.string().orEmpty()
                val baseUri = Uri.parse(finalUrl)

                // Values of both href and src are resolved against the final URL, not the typed
                // one; dropped references (null) and duplicates are removed.
                val rawLinks = (PageUtils.extractAttributes(html, "href") + PageUtils.extractAttributes(html, "src"))
                    .mapNotNull { PageUtils.resolveUrl(baseUri, it) }
                    .distinct()
                val (internal, external) = PageUtils.splitByHost(host, rawLinks)

                fun byExt(extensions: Set<String>): List<String> =
                    rawLinks.filter { val ext = PageUtils.extensionOf(it); ext.isNotBlank() && ext in extensions }

                val files = byExt(PageUtils.fileExtensions)
                val images = byExt(PageUtils.imageExtensions)
                val videos = byExt(PageUtils.videoExtensions)

                PageData(
                    finalUrl = finalUrl,
                    host = host,
                    html = html,
                    plainText = PageUtils.htmlToPlainText(html),
                    linksInternal = internal.toList(),
                    linksExternal = external.toList(),
                    files = files.toList(),
                    images = images.toList(),
                    videos = videos.toList(),
                )
            }
        }

        val text = reportExtraction(extraction)
        this@loadPage.extraction = extraction
        lastExportText = text
        // Holds the argument as typed, not the normalized URL.
        lastAnalyzedUrl = url
        resultText.text = text
        setLoading(false)
        copyButton.isEnabled = true
        saveButton.isEnabled = true
    } catch (e: Exception) {
        // Copy and save buttons keep whatever state they had.
        resultText.text = "Error: ${e.message}"
        setLoading(false)
    }
}
