/*
 * Handles clicks for three screens, picking the branch by kind and casting owner to that screen's
 * fragment. The full report branch mirrors the input and each result into the view model's saved
 * state. It then runs the analyses in order on the IO dispatcher within the view's lifecycle scope
 * and saves one combined history entry. The speed branch queues one PageSpeed request.
 */
package app.synotra

import android.view.View
import androidx.lifecycle.lifecycleScope
import app.readiness.AiReports
import app.pagespeed.PageSpeedCallback
import com.example.webTest.PageInsightsFragment
import com.example.webTest.R
import com.example.webTest.SynoTraFragment
import com.example.webTest.api.PageSpeedClient
import com.example.webTest.history.HistoryFragment
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import seo.audit.PageAudit
import report.ReportSender

/** The click listeners of the screens, selected by [kind]. */
class ClickDispatcher(private val owner: Any, private val kind: Int) : View.OnClickListener {
    override fun onClick(view: View) {
        when (kind) {
            // Full page report: four analyses of the typed URL, one after the other, each shown as it ends.
            2 -> {
                val fragment = owner as SynoTraFragment
                val state = fragment.viewModel.savedState
                val input = fragment.inputUrl.text.toString().trim()
                state["input_url"] = input
                val views = listOf(fragment.tvMeasurements, fragment.tvSeoAdvanced, fragment.tvTraffic, fragment.tvAi)
                val keys = listOf("measurements_text", "seo_advanced_text", "traffic_text", "ai_text")
                if (input.isBlank()) {
                    val error = "Error: Please enter a URL."
                    // On blank input the first view gets the error and the others are emptied.
                    // Each text is saved under the key of the same index, and nothing is launched.
                    views.forEachIndexed { i, v -> v.text = if (i == 0) error else ""; state[keys[i]] = v.text.toString() }
                    fragment.saveToHistory(input, "", error, isError = true)
                    return
                }
                val url = if (input.contains("://")) input else "https://$input"
                // Any checked id other than the desktop button, including none, selects "mobile".
                val strategy = if (fragment.deviceTypeGroup.checkedRadioButtonId == R.id.radioDesktopFull) "desktop" else "mobile"
                // ConfigDefaults' clients: 14 leaves redirects to PageAudit, which follows them by hand; 9 follows them.
                val manualRedirects = ConfigDefaults(14)() as OkHttpClient
                val client = ConfigDefaults(9)() as OkHttpClient
                val analyses = listOf<() -> CharSequence>(
                    {
                        // execute() blocks, which is why each analysis runs inside
                        // withContext(Dispatchers.IO) below.
                        val response = PageSpeedClient.api().analyzePage(url, strategy, PageSpeedClient.key, PageSpeedClient.categories).execute()
                        if (response.isSuccessful) PageSpeedReport.buildReport(response.body()!!, strategy)
                        else throw IllegalStateException("PageSpeed API answered ${response.code()}")
                    },
                    { SeoAnalyzer.auditPage(url) },
                    { PageSpeedReport.formatCheckStatus(PageAudit.auditPage(manualRedirects, url)) },
                    { AiReports.buildFullReport(client, url) },
                )
                views.forEach { it.text = "" }
                state["is_loading"] = true
                fragment.setLoading(true)
                // The run is launched in the view's lifecycle scope, so it is cancelled when the
                // view is destroyed; the job is kept on the fragment.
                fragment.job = fragment.viewLifecycleOwner.lifecycleScope.launch {
                    var failed = false
                    // Index i links analyses, views and keys, so the three lists must keep the
                    // same length and order.
                    analyses.forEachIndexed { i, analysis ->
                        val text = withContext(Dispatchers.IO) {
                            // A failure does not stop the loop. Its text becomes "Error: " plus
                            // the message, or the exception's class name when there is no message,
                            // and failed is set.
                            runCatching { analysis() }.getOrElse { failed = true; "Error: ${it.message ?: it.javaClass.simpleName}" }
                        }
                        views[i].text = text
                        state[keys[i]] = text.toString()
                    }
                    state["is_loading"] = false
                    fragment.setLoading(false)
                    // The history body is the four saved texts joined by blank lines, error texts
                    // included; failed marks the entry when any analysis threw.
                    fragment.saveToHistory(url, strategy, keys.joinToString("\n\n") { state.get<String>(it).orEmpty() }, failed)
                }
            }
            // Speed screen: send the typed URL and the chosen strategy to the PageSpeed API.
            3 -> {
                val fragment = owner as PageInsightsFragment
                val url = Ref.ObjectRef<String>()
                url.element = fragment.inputUrl.text.toString().trim()
                // Unlike the full report, any checked id other than the mobile button selects
                // "desktop".
                val strategy = if (fragment.deviceTypeGroup.checkedRadioButtonId == R.id.radioMobile) "mobile" else "desktop"
                fragment.loadingIndicator.visibility = View.VISIBLE
                fragment.analyzeButton.visibility = View.GONE
                // enqueue returns at once. PageSpeedClient posts callbacks to the main looper, so
                // the callback may touch the fragment's views.
                PageSpeedClient.api().analyzePage(url.element, strategy, PageSpeedClient.key, PageSpeedClient.categories)
                    .enqueue(PageSpeedCallback(fragment, strategy, url, kind))
            }
            // Clear history, then show the emptied list.
            7 -> {
                val fragment = owner as HistoryFragment
                ReportSender.clear(fragment.requireContext())
                fragment.applyFilter()
            }
        }
    }
}
