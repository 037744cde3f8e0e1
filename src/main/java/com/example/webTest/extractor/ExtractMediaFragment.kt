/*
 * Formats the image and video URLs found on a loaded page into a report and sends a count-only
 * summary through ReportSender. After a header and fixed explanatory text, each media type gets a
 * heading with its size followed by one URL per line. The full report is returned even if the send
 * fails.
 */
package com.example.webTest.extractor

import report.ReportSender
import app.extractor.ExtractorFragment
import app.extractor.PageData
import audit.AuditType
import com.example.webTest.R

class ExtractMediaFragment : ExtractorFragment(R.layout.fragment_extract_media) {

    override fun reportExtraction(data: PageData): String {

        val out = StringBuilder()

        out.append("FINAL URL: ").append(data.finalUrl).append("\n")
        out.append("HOST: ").append(data.host).append("\n\n")

        out.append("WHAT THIS EXTRACTION DOES:\n")
        out.append("This extractor scans the final loaded page and collects media URLs detected in the HTML source.\n")
        out.append("It extracts image and video links such as img, video, source and similar media references found on the page.\n")
        out.append("The tool lists all discovered media resources so they can be reviewed, copied or exported.\n")
        out.append("All extracted media links can also be saved to a file and stored in history for later reference.\n\n")

        // IMAGES
        out.append("IMAGES (")
            .append(data.images.size)
            .append(")\n")

        // URLs are written in list order as given, and an empty list yields only the (0) heading.
        for (url in data.images) {
            out.append(url).append("\n")
        }

        // VIDEOS
        out.append("\nVIDEOS (")
            .append(data.videos.size)
            .append(")\n")

        for (url in data.videos) {
            out.append(url).append("\n")
        }

        // Errors here, such as requireContext throwing when detached, are caught and dropped so
        // reporting cannot stop the return.
        runCatching {
            val ctx = requireContext()
            val sourceUrl = data.finalUrl

            val reportOut = StringBuilder()
            reportOut.append("FINAL URL: ").append(data.finalUrl).append("\n")
            reportOut.append("HOST: ").append(data.host).append("\n\n")
            // The summary holds counts only, not the URLs.
            reportOut.append("Images: ").append(data.images.size).append("\n")
            reportOut.append("Videos: ").append(data.videos.size).append("\n")

            ReportSender.send(
                ctx,
                AuditType.EXTRACTOR,
                "Extract Media",
                sourceUrl,
                reportOut.toString()
            )
        }

        return out.toString()
    }
}
