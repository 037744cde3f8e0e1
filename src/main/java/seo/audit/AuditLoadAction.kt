/*
 * Runs one link, redirect and media audit for a TrafficCrawlerFragment. AuditFetchTask runs on the
 * IO dispatcher, and its result is then written into the fragment's saved state and result text
 * before loading is switched off. A successful report is also handed to ReportSender.
 */
package seo.audit

import report.ReportSender
import audit.AuditType
import com.example.webTest.traffic.TrafficCrawlerFragment
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class AuditLoadAction(
    private val fragment: TrafficCrawlerFragment,
    private val url: String
) {

    suspend fun run() {

        // Suspends until the fetch finishes, then resumes in the caller's context, where the
        // fragment's views are updated.
        val ui = withContext(Dispatchers.IO) {
            AuditFetchTask(
                fragment = fragment,
                url = url
            ).invoke()
        }

        // If the fragment was detached during the fetch, this returns before any state or view is
        // touched, so setLoading(false) is skipped too.
        if (!fragment.isAdded) return

        fragment.viewModel.state["is_loading"] = false

        when (ui) {

            is AuditSuccess -> {

                fragment.viewModel.state["last_audit_result"] =
                    ui.result

                val report =
                    TrafficCrawlerFragment.buildReport(ui.result)

                fragment.viewModel.state["last_result_text"] =
                    report.toString()

                fragment.resultText.text = report

                // Send the report; any failure is ignored
                runCatching {
                    // With no context nothing is sent, and runCatching swallows any exception
                    // thrown by ReportSender.
                    fragment.context?.let { context ->
                        ReportSender.send(
                            context = context,
                            type = AuditType.TRAFFIC,
                            title = "Link/Redirect/Media Audit",
                            subTitle = url.trim(),
                            report = report.toString()
                        )
                    }
                }
            }

            is AuditError -> {

                fragment.viewModel.state["last_error"] =
                    ui.message

                // The error message overwrites the last result text, so an earlier success report
                // is not kept.
                fragment.viewModel.state["last_result_text"] =
                    ui.message

                fragment.resultText.text = ui.message
            }
        }

        fragment.setLoading(false)
    }
}
