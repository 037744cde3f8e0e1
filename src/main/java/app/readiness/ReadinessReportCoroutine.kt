/*
 * Shows the final status text, then builds a plain-text summary of the readiness checks. The
 * summary goes to ReportSender as an AI audit, with the analyzed URL as its subtitle. Nothing is
 * sent when the fragment is detached or has no context, and any exception while building or
 * sending the report is swallowed.
 */
package app.readiness

import report.ReportSender
import audit.AuditType
import android.widget.TextView
import com.example.webTest.ai.AiReadinessFragment

suspend fun readinessReportCoroutine(
    resultView: TextView,
    statusText: String,
    fragment: AiReadinessFragment,
    safeUrl: String,
    scorePercent: Int,
    verdict: String,
    status: Int,
    indexBlocked: Boolean,
    hasRobots: Boolean,
    ldValid: Int,
    ldCount: Int,
    canonical: String,
    title: String,
    metaDesc: String
) {
    // This runs before the attachment checks, so the status appears even when no report is sent.
    resultView.text = statusText

    try {
        if (!fragment.isAdded) return
        val ctx = fragment.context ?: return

        val report =
            "Score: $scorePercent/100\n" +
                    "Overall: $verdict\n" +
                    "Status: ${if (status > 0) status.toString() else "Unknown"}\n" +
                    "Index blocked: ${if (indexBlocked) "YES" else "No"}\n" +
                    "Robots.txt: ${if (hasRobots) "Found" else "Not found"}\n" +
                    "LD+JSON valid: $ldValid/$ldCount\n" +
                    "Canonical: ${if (canonical.isNotBlank()) "Yes" else "No"}\n" +
                    "Title: ${if (title.isNotBlank()) "Yes" else "No"}\n" +
                    "Meta desc: ${if (metaDesc.isNotBlank()) "Yes" else "No"}\n"

        ReportSender.send(
            context = ctx,
            type = AuditType.AI,
            title = "AI Readiness",
            subTitle = safeUrl,
            report = report
        )
    } catch (e: Throwable) {
        // failures while sending the report are ignored
    }
}
