package app.synotra

import android.view.View

/** The click listeners of the screens, selected by [kind]. */
class ClickDispatcher(private val owner: Any, private val kind: Int) : View.OnClickListener {
    override fun onClick(view: View) {
        when (kind) {
        }
    }
}
