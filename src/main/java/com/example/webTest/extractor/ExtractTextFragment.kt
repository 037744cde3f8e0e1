/*
 * Produces the page-text extraction report and a shortened summary for ReportSender. It prefers
 * PageData's plain text, then falls back to text rendered from the HTML, and finally to a
 * placeholder message, so the report body is never empty. The body follows a header and fixed
 * explanatory text, and the summary carries a preview cut at 600 characters.
 */
package com.example.webTest.extractor

import report.ReportSender
import app.extractor.ExtractorFragment
import app.extractor.PageData
import audit.AuditType
import com.example.webTest.R

class ExtractTextFragment : ExtractorFragment(R.layout.fragment_extract_text) {

    override fun reportExtraction(data: PageData): String {

        val out = StringBuilder()

        out.append("FINAL URL: ").append(data.finalUrl).append("\n")
        out.append("HOST: ").append(data.host).append("\n\n")

        out.append("WHAT THIS EXTRACTION DOES:\n")
        out.append("This extractor pulls the visible text content from the final loaded page URL after redirects.\n")
        out.append("It primarily extracts readable page text, and if structured plain text is missing it uses the page HTML as a fallback to recover visible content.\n")
        out.append("The result is useful for saving page text, reviewing content quickly, or exporting it into a text file for later use.\n")
        out.append("The extracted output can also be stored in history and saved as a file, so the user can keep the results for future reference.\n\n")

        // Trimmed first, so whitespace-only plain text counts as missing and triggers the
        // fallback.
        var text = data.plainText.trim()

        if (text.isEmpty()) {
            // Fallback: extract visible text directly from HTML
            val fromHtml = android.text.Html
                .fromHtml(data.html, android.text.Html.FROM_HTML_MODE_LEGACY)
                .toString()
                .trim()

            // Html.fromHtml drops the tags and toString discards styling spans; if nothing is
            // left, the placeholder is used and later also becomes the preview.
            text = if (fromHtml.isNotEmpty()) {
                fromHtml
            } else {
                "(No visible text found on this page.)"
            }
        }

        out.append(text)

        // Failures, including requireContext throwing on a detached fragment, are swallowed, so
        // the report is still returned.
        runCatching {
            val ctx = requireContext()
            val sourceUrl = data.finalUrl

            // Converts CRLF before lone CR so that Windows line endings become one newline, not
            // two.
            val normalized = text
                .replace("\r\n", "\n")
                .replace("\r", "\n")
                .trim()

            // For example, 1,000 characters give the first 600 plus "...", while 600 or fewer pass
            // unchanged.
            val preview = if (normalized.length > 600) {
                normalized.substring(0, 600) + "..."
            } else {
                normalized
            }

            val reportOut = StringBuilder()
            reportOut.append("FINAL URL: ").append(data.finalUrl).append("\n")
            reportOut.append("HOST: ").append(data.host).append("\n\n")
            reportOut.append("TEXT PREVIEW:\n")
            reportOut.append(preview)

            ReportSender.send(
                ctx,
                AuditType.EXTRACTOR,
                "Extract Text",
                sourceUrl,
                reportOut.toString()
            )
        }

        return out.toString()
    }
}
