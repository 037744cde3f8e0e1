package app.synotra

import android.view.View
import com.example.webTest.history.HistoryFragment
import report.ReportSender

/** The click listeners of the screens, selected by [kind]. */
class ClickDispatcher(private val owner: Any, private val kind: Int) : View.OnClickListener {
    override fun onClick(view: View) {
        when (kind) {
            // Clear history, then show the emptied list.
            7 -> {
                val fragment = owner as HistoryFragment
                ReportSender.clear(fragment.requireContext())
                fragment.applyFilter()
            }
        }
    }
}
