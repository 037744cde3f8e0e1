package app.synotra

import android.view.View
import app.pagespeed.PageSpeedCallback
import com.example.webTest.PageInsightsFragment
import com.example.webTest.R
import com.example.webTest.api.PageSpeedClient
import com.example.webTest.history.HistoryFragment
import kotlin.jvm.internal.Ref
import report.ReportSender

/** The click listeners of the screens, selected by [kind]. */
class ClickDispatcher(private val owner: Any, private val kind: Int) : View.OnClickListener {
    override fun onClick(view: View) {
        when (kind) {
            // Speed screen: send the typed URL and the chosen strategy to the PageSpeed API.
            3 -> {
                val fragment = owner as PageInsightsFragment
                val url = Ref.ObjectRef<String>()
                url.element = fragment.inputUrl.text.toString().trim()
                val strategy = if (fragment.deviceTypeGroup.checkedRadioButtonId == R.id.radioMobile) "mobile" else "desktop"
                fragment.loadingIndicator.visibility = View.VISIBLE
                fragment.analyzeButton.visibility = View.GONE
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
