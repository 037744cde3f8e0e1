/*
 * Runs one of two actions chosen by the tag. Tag 0 cancels the result's id on every scheduler in
 * the list, then schedules metadata tasks with the configuration, the database and those same
 * schedulers. Every other tag writes the text into the about fragment and reports it, but only
 * while the fragment is added and has a view.
 */
package app.work

import androidx.work.impl.WorkDatabase
import app.core.ConfigurationHolder
import app.pagespeed.PageSpeedResult
import com.example.webTest.AboutFragment

class DispatchRunnable(val first: Any?, val second: Any?, val third: Any?, val fourth: Any?, val tag: Int) : Runnable {
    override fun run() {
        when (tag) {
            0 -> {
                @Suppress("UNCHECKED_CAST")
                val callbacks = first as List<Scheduler>
                val result = second as PageSpeedResult

                callbacks.forEach { callback ->
                    callback.cancel(result.id)
                }

                MetadataTasks.schedule(third as ConfigurationHolder, fourth as WorkDatabase, callbacks)
            }
            else -> {
                val fragment = first as AboutFragment
                val text = second as String
                if (fragment.isAdded && fragment.getView() != null) {
                    fragment.resultText.text = text
                    fragment.reportResult(third as String, fourth as String, text, false)
                }
            }
        }
    }
}
