/*
 * Provides a base fragment for extractor tabs. It binds the URL input, result text, loader and
 * three buttons, sends their clicks to ButtonClickListener, and keeps the screen state across
 * recreation through the saved-instance Bundle. The export and download methods read fields from a
 * PageData by reflection, trying several property names in order and falling back to text scraped
 * from a plain string. They then write files under Downloads/WebTest on the IO dispatcher, and
 * check that the fragment is still attached before touching views or showing a toast. Subclasses
 * pass the layout and supply reportExtraction.
 */
package app.extractor

import android.content.ContentValues
import android.content.Context
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.provider.MediaStore
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.core.view.isVisible
import androidx.fragment.app.Fragment
import com.example.webTest.R
import java.io.File
import java.io.FileOutputStream
import java.io.OutputStreamWriter
import java.net.URI
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * The layout id goes to the Fragment constructor, so every view looked up in onViewCreated must
 * come from that layout.
 */
abstract class ExtractorFragment(
    layoutResId: Int
) : Fragment(layoutResId) {

    /**
     * Built on first access only.
     */
    val client by lazy { DownloadClient() }

    lateinit var inputUrl: EditText
    lateinit var resultText: TextView
    protected lateinit var loadingIndicator: ProgressBar

    protected lateinit var analyzeButton: Button
    lateinit var copyButton: Button
    lateinit var saveButton: Button

    /**
     * Nullable, because every export method accepts a null page and then uses its fallback text
     * and lastAnalyzedUrl instead.
     */
    var extraction: PageData? = null
    private var isLoading: Boolean = false

    /**
     * Non-blank text here is what lets setLoading enable the save button, and it survives
     * recreation through the Bundle.
     */
    var lastExportText: String = ""
    /**
     * Used as the source URL for file names when the page has none of finalUrl, url, pageUrl or
     * sourceUrl; it is cleared to empty on a fresh start.
     */
    var lastAnalyzedUrl: String = ""

    /** The tab's text for [page], shown on screen; a summary of it goes to the history of reports. */
    abstract fun reportExtraction(page: PageData): String

    // Layouts use one of two id sets; falls back to the second when the first is missing.
    protected fun chooseResourceId(primary: Int, legacy: Int): Int {
        // With no view yet, or after it is destroyed, the primary id is returned without checking.
        val root = view ?: return primary
        return if (root.findViewById<View>(primary) != null) primary else legacy
    }

    fun setLoading(loading: Boolean) {
        isLoading = loading
        loadingIndicator.isVisible = loading
        analyzeButton.isEnabled = !loading
        // Save and copy both stay disabled while loading; afterwards save needs non-blank
        // lastExportText and copy needs non-blank on-screen result text.
        saveButton.isEnabled = !loading && lastExportText.isNotBlank()
        copyButton.isEnabled = !loading && !resultText.text.isNullOrBlank()
    }

    suspend fun exportHtml(
        page: PageData?,
        fallbackText: String
    ) {
        // The first non-blank of these properties wins. Only when all are blank, or page is null,
        // is the fallback text HTML-escaped and wrapped in a pre block, so "a<b" shows as text
        // rather than being parsed as a tag.
        val html = readString(
            page,
            "html",
            "rawHtml",
            "sourceHtml",
            "pageHtml",
            "documentHtml"
        ).ifBlank {
            """
            <!doctype html>
            <html lang="en">
            <head>
                <meta charset="utf-8">
                <meta name="viewport" content="width=device-width, initial-scale=1">
                <title>WebTest HTML Export</title>
            </head>
            <body>
                <pre>${fallbackText.escapeHtml()}</pre>
            </body>
            </html>
            """.trimIndent()
        }

        // Same URL lookup as the other exports, used here only to build the file name.
        val sourceUrl = readString(
            page,
            "finalUrl",
            "url",
            "pageUrl",
            "sourceUrl"
        ).ifBlank { lastAnalyzedUrl }

        val base = fileNameFor(sourceUrl, "page")
        val fileName = "$base.html"

        // The write runs on the IO dispatcher; an insert or stream failure throws out of this
        // method, so the status text and toast below are skipped.
        withContext(Dispatchers.IO) {
            saveToDownloads(
                context = requireContext(),
                displayName = fileName,
                mimeType = "text/html",
                relativePath = "${Environment.DIRECTORY_DOWNLOADS}/WebTest/HTML",
                content = html
            )
        }

        // The fragment may have been detached while the write was suspended, and requireContext
        // would then throw, so the UI update is skipped.
        if (!isAdded) return

        resultText.text =
            "Downloaded:\n$fileName\n\nSaved in Downloads/WebTest/HTML"

        Toast.makeText(
            requireContext(),
            "Saved in Downloads/WebTest/HTML",
            Toast.LENGTH_LONG
        ).show()
    }

    suspend fun exportLinks(
        page: PageData?,
        fallbackText: String
    ) {
        val sourceUrl = readString(
            page,
            "finalUrl",
            "url",
            "pageUrl",
            "sourceUrl"
        ).ifBlank { lastAnalyzedUrl }

        // Lists read from the page are kept as returned, repeats included; only the scraped
        // fallback drops repeats.
        val links = readStringList(
            page,
            "links",
            "urls",
            "linkUrls",
            "allLinks",
            "hrefs"
        ).ifEmpty {
            Regex("""https?://[^\s"'<>]+""")
                .findAll(fallbackText)
                .map { it.value }
                .distinct()
                .toList()
        }

        // Each link is escaped before it goes into its list item, so an & in a query string
        // becomes &amp;.
        val body = links.joinToString("\n") { link ->
            "<li>${link.escapeHtml()}</li>"
        }

        val base = fileNameFor(sourceUrl, "links")
        val fileName = "$base.html"

        // Source and count appear above the list; an empty list still produces a file that reads
        // Total links: 0.
        val html = """
            <!doctype html>
            <html lang="en">
            <head>
                <meta charset="utf-8">
                <meta name="viewport" content="width=device-width, initial-scale=1">
                <title>WebTest Links Export</title>
            </head>
            <body>
                <h1>Extracted Links</h1>
                <p>Source: ${sourceUrl.escapeHtml()}</p>
                <p>Total links: ${links.size}</p>
                <ul>
                    $body
                </ul>
            </body>
            </html>
        """.trimIndent()

        // Runs on the IO dispatcher; failures propagate to the caller, as in the HTML export.
        withContext(Dispatchers.IO) {
            saveToDownloads(
                context = requireContext(),
                displayName = fileName,
                mimeType = "text/html",
                relativePath = "${Environment.DIRECTORY_DOWNLOADS}/WebTest/LINKS",
                content = html
            )
        }

        if (!isAdded) return

        resultText.text =
            "Downloaded:\n$fileName\nLinks: ${links.size}\n\nSaved in Downloads/WebTest/LINKS"

        Toast.makeText(
            requireContext(),
            "Saved in Downloads/WebTest/LINKS",
            Toast.LENGTH_LONG
        ).show()
    }

    suspend fun downloadMedia(
        page: PageData?,
        fallbackText: String
    ) {
        // Image and video lists are read separately, each from its first property that yields
        // items, and then joined.
        val imageUrls = readStringList(page, "images", "imageUrls", "imgUrls", "mediaImages")
        val videoUrls = readStringList(page, "videos", "videoUrls", "mediaVideos")

        val urls = (imageUrls + videoUrls)
            .map { it.trim() }
            .filter { it.startsWith("http://", true) || it.startsWith("https://", true) }
            .distinct()
            .ifEmpty {
                // Scraped URLs count only when their lowercased form ends with one of the image or
                // video extensions listed.
                Regex("""https?://[^\s"'<>]+""")
                    .findAll(fallbackText)
                    .map { it.value }
                    .distinct()
                    .filter { url ->
                        val lower = url.lowercase(Locale.ROOT)
                        lower.endsWith(".jpg") ||
                            lower.endsWith(".jpeg") ||
                            lower.endsWith(".png") ||
                            lower.endsWith(".webp") ||
                            lower.endsWith(".gif") ||
                            lower.endsWith(".avif") ||
                            lower.endsWith(".mp4") ||
                            lower.endsWith(".webm") ||
                            lower.endsWith(".mov") ||
                            lower.endsWith(".m4v")
                    }
                    .toList()
            }

        // With nothing to fetch, the method reports this and stops before any download.
        if (urls.isEmpty()) {
            if (!isAdded) return
            resultText.text = "No downloadable media URLs found."
            Toast.makeText(requireContext(), "No media found.", Toast.LENGTH_SHORT).show()
            return
        }

        // Passed to mediaDownloadJob as the base name for every saved file.
        val sourceUrl = readString(
            page,
            "finalUrl",
            "url",
            "pageUrl",
            "sourceUrl"
        ).ifBlank { lastAnalyzedUrl }

        val saved = mutableListOf<String>()

        // Downloads run one after another. Because forEachIndexed is inline, the return below
        // leaves downloadMedia itself, so a detached fragment skips the remaining URLs and the
        // summary.
        urls.forEachIndexed { index, url ->
            if (!isAdded) return

            // Progress is posted on the main dispatcher and counts from 1, for example
            // "Downloading media 2/5".
            withContext(Dispatchers.Main) {
                resultText.text =
                    "Downloading media ${index + 1}/${urls.size}\n$url"
            }

            val fileName =
                withContext(Dispatchers.IO) {
                    // Each call gets the item's index along with the folder and source URL. Its
                    // result is the saved name, and a blank result is left out of the summary.
                    mediaDownloadJob(
                        url = url,
                        folder = "${Environment.DIRECTORY_DOWNLOADS}/WebTest/MEDIA",
                        baseName = sourceUrl,
                        index = index
                    )
                }

            if (fileName.isNotBlank()) saved += fileName
        }

        if (!isAdded) return

        // The summary counts only non-blank names, so its total can be smaller than urls.size.
        resultText.text = buildString {
            append("Downloaded media complete.\n\n")
            append("Saved in Downloads/WebTest/MEDIA\n")
            append("Files downloaded: ")
            append(saved.size)
            append("\n\n")
            saved.forEach { fileName ->
                append("• ")
                append(fileName)
                append('\n')
            }
        }

        Toast.makeText(
            requireContext(),
            "Saved in Downloads/WebTest/MEDIA",
            Toast.LENGTH_LONG
        ).show()
    }

    suspend fun exportText(
        page: PageData?,
        fallbackText: String
    ) {
        // The first non-blank text property is used; otherwise fallbackText is written as it is,
        // unescaped, since the file is plain text.
        val text = readString(
            page,
            "text",
            "plainText",
            "contentText",
            "extractedText",
            "cleanText"
        ).ifBlank { fallbackText }

        val sourceUrl = readString(
            page,
            "finalUrl",
            "url",
            "pageUrl",
            "sourceUrl"
        ).ifBlank { lastAnalyzedUrl }

        // .txt is appended to the base, giving for example example.com_docs.txt; a blank source
        // URL gives text.txt.
        val base = fileNameFor(sourceUrl, "text")
        val fileName = "$base.txt"

        withContext(Dispatchers.IO) {
            saveToDownloads(
                context = requireContext(),
                displayName = fileName,
                mimeType = "text/plain",
                relativePath = "${Environment.DIRECTORY_DOWNLOADS}/WebTest/TEXT",
                content = text
            )
        }

        if (!isAdded) return

        resultText.text =
            "Downloaded:\n$fileName\n\nSaved in Downloads/WebTest/TEXT"

        Toast.makeText(
            requireContext(),
            "Saved in Downloads/WebTest/TEXT",
            Toast.LENGTH_LONG
        ).show()
    }

    // The three buttons: analyze, copy and save (export), as ButtonClickListener kinds 0-2.
    private fun analyze() = ButtonClickListener(this, 0).onClick(analyzeButton)
    private fun copyToClipboard() = ButtonClickListener(this, 1).onClick(copyButton)
    private fun exportResult() = ButtonClickListener(this, 2).onClick(saveButton)

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // These keys must match the ones read in onViewCreated; isLoading is stored too, although
        // restore resets it to false.
        outState.putString("extractor_input_url", inputUrl.text?.toString().orEmpty())
        outState.putString("extractor_result_text", resultText.text?.toString().orEmpty())
        outState.putString("extractor_last_export_text", lastExportText)
        outState.putString("extractor_last_analyzed_url", lastAnalyzedUrl)
        outState.putBoolean("extractor_is_loading", isLoading)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Each view is looked up under its primary id if the inflated layout has one, otherwise
        // under the legacy id.
        inputUrl =
            view.findViewById(chooseResourceId(R.id.inputUrl, R.id.extractorInputUrl))

        analyzeButton =
            view.findViewById(chooseResourceId(R.id.analyzeButton, R.id.extractorAnalyzeButton))

        copyButton =
            view.findViewById(chooseResourceId(R.id.copyButton, R.id.extractorCopyButton))

        loadingIndicator =
            view.findViewById(chooseResourceId(R.id.loadingIndicator, R.id.extractorLoadingIndicator))

        resultText =
            view.findViewById(chooseResourceId(R.id.resultText, R.id.extractorResultText))

        saveButton =
            view.findViewById(R.id.saveButton)

        // Every click builds a new ButtonClickListener with its kind number.
        analyzeButton.setOnClickListener {
            analyze()
        }

        copyButton.setOnClickListener {
            copyToClipboard()
        }

        saveButton.setOnClickListener {
            exportResult()
        }

        // A fresh start clears the export state, hides the loader and disables save.
        if (savedInstanceState == null) {
            lastExportText = ""
            lastAnalyzedUrl = ""
            isLoading = false
            loadingIndicator.isVisible = false
            saveButton.isEnabled = false
        } else {
            // Missing keys restore as empty strings.
            inputUrl.setText(savedInstanceState.getString("extractor_input_url", ""))
            resultText.text = savedInstanceState.getString("extractor_result_text", "")
            lastExportText = savedInstanceState.getString("extractor_last_export_text", "")
            lastAnalyzedUrl = savedInstanceState.getString("extractor_last_analyzed_url", "")
            // A job that was loading ended with the old instance, so the restored view is idle.
            isLoading = false

            if (lastExportText.isNotBlank()) {
                saveButton.isEnabled = true
            }
        }

        // Runs last so the indicator and button states reflect isLoading and the restored
        // lastExportText.
        setLoading(isLoading)
    }

    companion object {
        /**
         * "&" must be replaced first, or the "&" inside "&lt;" would become "&amp;lt;".
         */
        private fun String.escapeHtml(): String =
            replace("&", "&amp;")
                .replace("<", "&lt;")
                .replace(">", "&gt;")

        /**
         * On Android Q and later the file is created through MediaStore Downloads with the
         * relative path; earlier versions write straight into the public Downloads folder. Both
         * paths return a Uri for the new file and throw on failure.
         */
        private fun saveToDownloads(
            context: Context,
            displayName: String,
            mimeType: String,
            relativePath: String,
            content: String
        ): Uri {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                val values = ContentValues().apply {
                    put(MediaStore.MediaColumns.DISPLAY_NAME, displayName)
                    put(MediaStore.MediaColumns.MIME_TYPE, mimeType)
                    put(MediaStore.MediaColumns.RELATIVE_PATH, relativePath)
                }

                val resolver = context.contentResolver
                // insert returns null when no row can be made, and error turns that into an
                // IllegalStateException.
                val uri = resolver.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, values)
                    ?: error("Could not create file in Downloads.")

                // use closes the writer and the stream even if write throws; a null stream also
                // ends in an exception.
                resolver.openOutputStream(uri)?.use { output ->
                    OutputStreamWriter(output).use { writer ->
                        writer.write(content)
                    }
                } ?: error("Could not open output stream.")

                return uri
            }

            // DIRECTORY_DOWNLOADS is stripped from the relative path, so Download/WebTest/HTML
            // maps to WebTest/HTML under the public Downloads directory.
            val folder = File(
                Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS),
                relativePath.removePrefix(Environment.DIRECTORY_DOWNLOADS).trim('/')
            )

            if (!folder.exists()) {
                folder.mkdirs()
            }

            val file = File(folder, displayName)

            // FileOutputStream replaces any existing file of the same name.
            FileOutputStream(file).use { output ->
                OutputStreamWriter(output).use { writer ->
                    writer.write(content)
                }
            }

            return Uri.fromFile(file)
        }

        fun fileNameFor(
            url: String,
            fallbackPrefix: String
        ): String {
            // A URL that URI cannot parse yields an empty host or path instead of throwing.
            val host = runCatching {
                URI(url).host.orEmpty()
            }.getOrDefault("").removePrefix("www.")

            val path = runCatching {
                URI(url).path.orEmpty()
            }.getOrDefault("")

            // "/docs/intro.html" becomes "_docs_intro.html", and the trim then gives
            // "docs_intro.html".
            val safePath = path.replace("/", "_")
                .replace(Regex("[^A-Za-z0-9._-]"), "_")
                .trim('_')

            val stable = buildString {
                if (host.isNotBlank()) append(host)
                if (safePath.isNotBlank()) {
                    // The separator is added only when a host came first.
                    if (isNotEmpty()) append("_")
                    append(safePath)
                }
            }

            // An empty result falls back to the prefix, and anything longer than 80 characters is
            // cut.
            return stable.ifBlank { fallbackPrefix }.take(80)
        }

        // Appends an extension derived from the content type unless the name already has one.
        fun fileNameWithExtension(
            name: String,
            contentType: String
        ): String {
            // A name with any dot keeps its own ending; "clip.v2" stays as it is apart from the
            // 100-character cut.
            if (name.contains(".")) {
                return name.take(100)
            }

            // Checks run in order, on substrings and case-insensitively: image/jpeg gives .jpg,
            // video/mpeg gives .mpg, and an unknown type such as text/plain gives .bin.
            val extension = when {
                contentType.contains("jpeg", true) || contentType.contains("jpg", true) -> ".jpg"
                contentType.contains("png", true) -> ".png"
                contentType.contains("webp", true) -> ".webp"
                contentType.contains("avif", true) -> ".avif"
                contentType.contains("gif", true) -> ".gif"
                contentType.contains("mp4", true) -> ".mp4"
                contentType.contains("webm", true) -> ".webm"
                contentType.contains("mpeg", true) -> ".mpg"
                contentType.contains("quicktime", true) -> ".mov"
                else -> ".bin"
            }

            // "photo" with image/png becomes photo.png.
            return (name + extension).take(100)
        }

        /**
         * Strings pass through as they are. Other objects give their url, href, src or link
         * property, or their toString when all of these are blank; null items are dropped by the
         * caller's mapNotNull.
         */
        private fun asUrl(value: Any?): String? {
            return when (value) {
                null -> null
                is String -> value
                else -> readString(value, "url", "href", "src", "link")
                    .ifBlank { value.toString() }
            }
        }

        private fun readString(
            target: Any?,
            vararg names: String
        ): String {
            // Names are tried in order, and the first value whose trimmed toString is non-blank is
            // returned; a null target or no match gives "".
            if (target == null) return ""

            names.forEach { name ->
                val value = readProperty(name, target)
                val text = value?.toString()?.trim()

                if (!text.isNullOrBlank()) {
                    return text
                }
            }

            return ""
        }

        private fun readStringList(
            page: PageData?,
            vararg propertyNames: String
        ): List<String> {
            if (page == null) return emptyList()

            // A property is skipped when it is null, is neither Iterable nor Array, or yields no
            // non-blank URLs, and the next name is tried.
            propertyNames.forEach { property ->
                val value = readProperty(property, page) ?: return@forEach
                val items = when (value) {
                    is Iterable<*> -> value.asSequence()
                    is Array<*> -> value.asSequence()
                    else -> emptySequence()
                }.mapNotNull { asUrl(it) }
                    .map { it.trim() }
                    .filter { it.isNotBlank() }
                    .toList()

                if (items.isNotEmpty()) {
                    return items
                }
            }

            return emptyList()
        }

        // Reads a value by reflection: a no-arg method with the given name, else its getter.
        private fun readProperty(
            name: String,
            target: Any
        ): Any? {
            // Searches all public methods, inherited ones included, comparing names
            // case-insensitively and taking the first match in reflection order.
            val directMethod = target.javaClass.methods
                .firstOrNull { method ->
                    method.parameterTypes.isEmpty() &&
                        method.name.equals(name, ignoreCase = true)
                }

            // Once a direct method matches, its result is final even when null, and the getter is
            // not tried; an invoke that throws gives null.
            if (directMethod != null) {
                return runCatching { directMethod.invoke(target) }.getOrNull()
            }

            // For "url" this is getUrl, the getter name of a Kotlin property called url.
            val getterName = "get" + name.replaceFirstChar { char ->
                char.titlecase(Locale.ROOT)
            }

            val getter = target.javaClass.methods
                .firstOrNull { method ->
                    method.parameterTypes.isEmpty() &&
                        method.name.equals(getterName, ignoreCase = true)
                }

            // No matching getter, or a getter that throws, gives null.
            return getter?.let { method ->
                runCatching { method.invoke(target) }.getOrNull()
            }
        }
    }
}
