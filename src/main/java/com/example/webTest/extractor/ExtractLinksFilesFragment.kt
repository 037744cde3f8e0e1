/*
 * Formats the links and files found on a loaded page into a report and sends a count-only summary
 * through ReportSender. The report has a header and fixed explanatory text. Internal links,
 * external links and files follow, each section headed by its size and listing one entry per line.
 * The full report is returned whether or not the send succeeds.
 */
package com.example.webTest.extractor

import report.ReportSender
import app.extractor.ExtractorFragment
import app.extractor.PageData
import audit.AuditType
import com.example.webTest.R

class ExtractLinksFilesFragment :
    ExtractorFragment(R.layout.fragment_extract_links_files) {

    override fun reportExtraction(data: PageData): String {

        val out = StringBuilder()

        out.append("FINAL URL: ").append(data.finalUrl).append("\n")
        out.append("HOST: ").append(data.host).append("\n\n")

        out.append("WHAT THIS EXTRACTION DOES:\n")
        out.append("This extractor scans the final loaded page and collects links and downloadable file URLs found in the HTML.\n")
        out.append("It separates internal links (same domain), external links (other domains), and detected file resources such as PDFs, documents, archives or media files.\n")
        out.append("The result helps analyze site structure, discover linked resources and review outbound references from the page.\n")
        out.append("All extracted links and files can be exported to a text file and stored in history for later analysis.\n\n")

        // INTERNAL
        out.append("INTERNAL LINKS (")
            .append(data.linksInternal.size)
            .append(")\n")

        // An empty list leaves just the heading with (0) and no entries.
        for (link in data.linksInternal) {
            out.append(link).append("\n")
        }

        // EXTERNAL
        out.append("\nEXTERNAL LINKS (")
            .append(data.linksExternal.size)
            .append(")\n")

        // Entries are appended as given, so any duplicate in a list appears more than once and
        // order follows the list.
        for (link in data.linksExternal) {
            out.append(link).append("\n")
        }

        // FILES
        out.append("\nFILES (")
            .append(data.files.size)
            .append(")\n")

        for (file in data.files) {
            out.append(file).append("\n")
        }

        // Failures inside, including requireContext throwing on a detached fragment, are
        // swallowed, so the return below always runs.
        runCatching {
            val ctx = requireContext()
            val sourceUrl = data.finalUrl

            val reportOut = StringBuilder()
            reportOut.append("FINAL URL: ").append(data.finalUrl).append("\n")
            reportOut.append("HOST: ").append(data.host).append("\n\n")
            // Only the three sizes are sent, not the URLs themselves.
            reportOut.append("Internal links: ").append(data.linksInternal.size).append("\n")
            reportOut.append("External links: ").append(data.linksExternal.size).append("\n")
            reportOut.append("Files: ").append(data.files.size).append("\n")

            ReportSender.send(
                ctx,
                AuditType.EXTRACTOR,
                "Extract Links & Files",
                sourceUrl,
                reportOut.toString()
            )
        }

        return out.toString()
    }
}
