/*
 * Runs one initial content analysis for a target through the fragment's content check, stores and
 * shows the resulting snapshot, and posts a success or failure message on the fragment.
 */
package app.monitoring

import com.example.webTest.monitoring.base.MonitoringTarget
import com.example.webTest.monitoring.content.ContentMonitorFragment

class InitialAnalysisCoroutine(
    val fragment: ContentMonitorFragment,
    val target: MonitoringTarget
) {

    suspend fun run() {
        try {
            val snapshot = fragment.contentCheck.runInitialAnalysis(target)
            fragment.last = snapshot
            fragment.showSnapshot(snapshot)
            fragment.postMessage("Initial content analysis completed.")
        } catch (e: Exception) {
            fragment.tvResults.text =
                "Analysis failed.\n\n${e.message ?: "Unknown error"}"
            fragment.postMessage("Content analysis failed.")
        } finally {
            // Runs after success and failure alike, so the running flag is cleared even when the
            // analysis throws.
            fragment.setAnalysisRunning(false)
        }
    }
}
