/*
 * Builds the HTML extraction report from PageData: a header with the final URL and host, fixed
 * explanatory text, then the full page source. It also sends a shorter summary with the source
 * length and a preview through ReportSender. The full report is returned whatever happens to that
 * send.
 */
package com.example.webTest.extractor

import report.ReportSender
import app.extractor.ExtractorFragment
import app.extractor.PageData
import audit.AuditType
import com.example.webTest.R

class ExtractHtmlFragment :
    ExtractorFragment(R.layout.fragment_extract_html) {

    override fun reportExtraction(data: PageData): String {

        val out = StringBuilder()

        out.append("FINAL URL: ").append(data.finalUrl).append("\n")
        out.append("HOST: ").append(data.host).append("\n\n")

        out.append("WHAT THIS EXTRACTION DOES:\n")
        out.append("This extractor retrieves the full HTML source code of the final loaded page after redirects.\n")
        out.append("It captures the raw HTML exactly as delivered by the server, including tags, scripts, styles and page structure.\n")
        out.append("This is useful for debugging, SEO inspection, technical analysis or saving the page source for offline review.\n")
        out.append("The HTML can be exported to a file and a shortened preview is stored in history so the result can be reviewed later.\n\n")

        val html = data.html
        out.append(html)

        // Any failure here, such as requireContext throwing when the fragment is detached, is
        // swallowed, so the full report is still returned.
        runCatching {
            val ctx = requireContext()
            val sourceUrl = data.finalUrl
            // Length of the raw HTML, measured before line endings are normalized or whitespace is
            // trimmed.
            val length = html.length

            // CRLF is replaced first so that it becomes one newline rather than two.
            val normalized = html
                .replace("\r\n", "\n")
                .replace("\r", "\n")
                .trim()

            // For example, 1,200 normalized characters give the first 800 plus "...", 803 in all,
            // while 800 or fewer are kept whole.
            val preview = if (normalized.length > 800) {
                normalized.substring(0, 800) + "..."
            } else {
                normalized
            }

            val reportOut = StringBuilder()
            reportOut.append("FINAL URL: ").append(data.finalUrl).append("\n")
            reportOut.append("HOST: ").append(data.host).append("\n\n")
            reportOut.append("HTML length: ").append(length).append(" characters\n\n")
            reportOut.append("HTML preview:\n")
            reportOut.append(preview)

            ReportSender.send(
                ctx,
                AuditType.EXTRACTOR,
                "Extract HTML",
                sourceUrl,
                reportOut.toString()
            )
        }

        return out.toString()
    }
}
