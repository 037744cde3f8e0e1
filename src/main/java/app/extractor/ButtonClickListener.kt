/*
 * Handles clicks for three buttons of an ExtractorFragment, chosen by kind. Kind 0 loads the
 * entered URL, 1 copies the result text to the clipboard, and any other value exports the last
 * analysis. Each path checks its input first and shows a short toast instead of acting when there
 * is nothing to use. Work runs as a coroutine in the fragment's lifecycleScope after
 * setLoading(true). The export path turns loading off in a finally block, while the load path does
 * not turn it off here.
 */
package app.extractor

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.view.View
import android.widget.Toast

import androidx.lifecycle.lifecycleScope

import kotlinx.coroutines.launch

class ButtonClickListener(
    private val owner: ExtractorFragment,
    private val kind: Int,
) : View.OnClickListener {

    override fun onClick(view: View) {
        when (kind) {
            0 -> {
                // Null text becomes empty and surrounding whitespace is dropped, so input made
                // only of spaces counts as empty.
                val url = owner.inputUrl.text?.toString().orEmpty().trim()
                if (url.isEmpty()) {
                    Toast.makeText(owner.requireContext(), "Enter a URL.", Toast.LENGTH_SHORT).show()
                } else {
                    owner.setLoading(true)
                    owner.lifecycleScope.launch { owner.loadPage(url) }
                }
            }
            1 -> {
                val text = owner.resultText.text?.toString().orEmpty()
                // isBlank also rejects whitespace-only text, which is stricter than the empty
                // check on the URL.
                if (text.isBlank()) {
                    Toast.makeText(owner.requireContext(), "Nothing to copy.", Toast.LENGTH_SHORT).show()
                } else {
                    val clipboard = owner.requireContext().getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                    clipboard.setPrimaryClip(ClipData.newPlainText("WebTest Extractor", text))
                    Toast.makeText(owner.requireContext(), "Copied.", Toast.LENGTH_SHORT).show()
                }
            }
            else -> {
                val extraction = owner.extraction
                val rawHtml = owner.lastExportText
                // Export needs either an extraction or non-blank raw HTML, and either one alone is
                // enough. Both values are passed to the exporter.
                if (extraction == null && rawHtml.isBlank()) {
                    Toast.makeText(owner.requireContext(), "Analyze first.", Toast.LENGTH_SHORT).show()
                } else {
                    // The export mode follows the fragment's class name.
                    val mode = when {
                        // The checks run in order and ignore case, so a class name containing both
                        // "html" and "link" picks HTML. For example, LinkExtractorFragment gives
                        // LINKS, and a name with none of the words gives TEXT.
                        owner.javaClass.simpleName.lowercase().contains("html") -> AnalyzeMode.HTML
                        owner.javaClass.simpleName.lowercase().contains("link") -> AnalyzeMode.LINKS
                        owner.javaClass.simpleName.lowercase().contains("media") -> AnalyzeMode.MEDIA
                        else -> AnalyzeMode.TEXT
                    }
                    owner.setLoading(true)
                    owner.lifecycleScope.launch {
                        try {
                            when (mode) {
                                AnalyzeMode.TEXT -> owner.exportText(extraction, rawHtml)
                                AnalyzeMode.HTML -> owner.exportHtml(extraction, rawHtml)
                                AnalyzeMode.LINKS -> owner.exportLinks(extraction, rawHtml)
                                AnalyzeMode.MEDIA -> owner.downloadMedia(extraction, rawHtml)
                            }
                        } catch (exception: Exception) {
                            if (owner.isAdded) {
                                Toast.makeText(
                                    owner.requireContext(),
                                    "Download failed: ${exception.message}",
                                    Toast.LENGTH_LONG,
                                ).show()
                            }
                        } finally {
                            // Runs on both success and failure, but is skipped when the fragment
                            // is no longer added.
                            if (owner.isAdded) owner.setLoading(false)
                        }
                    }
                }
            }
        }
    }
}
