/*
 * Exercises the saved-report history. Reports written through ReportSender appear newest first in
 * the history list, the type filter narrows them, a row opens its body and note, and clearing
 * empties the store. A second test reads the store back directly to check order, types, a null
 * note and distinct ids.
 */
package com.example.webTest.history

import android.os.Looper
import android.view.View
import android.widget.Spinner
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import audit.AuditType
import com.example.webTest.MainActivity
import com.example.webTest.R
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import report.ReportSender

@RunWith(RobolectricTestRunner::class)
class HistoryTest {
    private val context get() = RuntimeEnvironment.getApplication()

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private fun openHistory(): MainActivity {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        shadowOf(activity).clickMenuItem(R.id.menu_history)
        idle()
        return activity
    }

    private fun rows(activity: MainActivity): List<String> {
        val list = activity.findViewById<RecyclerView>(R.id.historyRecyclerView)
        // A RecyclerView creates no child rows until it is measured and laid out; a 1000 by 4000
        // frame is tall enough for every row here to be bound.
        list.measure(0, 0); list.layout(0, 0, 1000, 4000)
        return (0 until list.childCount).map { list.getChildAt(it).findViewById<TextView>(R.id.tvRowTitle).text.toString() }
    }

    @Test
    fun savedReportsAreListedFilteredOpenedAndCleared() {
        ReportSender.send(context, AuditType.MEASUREMENTS, "Tools (example.com)", "example.com", "Status: 200")
        ReportSender.send(context, AuditType.AI, "AI Content", "https://example.com/", "Score: 80")
        val activity = openHistory()
        // The AI report was sent last, so it is listed first.
        assertEquals(listOf("AI Content", "Tools (example.com)"), rows(activity))

        activity.findViewById<Spinner>(R.id.filterSpinner).setSelection(1) // MEASUREMENTS
        idle()
        assertEquals(listOf("Tools (example.com)"), rows(activity))

        activity.findViewById<RecyclerView>(R.id.historyRecyclerView).getChildAt(0).performClick()
        idle()
        // The detail view shows the body as sent, and shows the second text argument of send as
        // the note.
        assertEquals("Status: 200", activity.findViewById<TextView>(R.id.tvBody).text.toString())
        assertEquals("example.com", activity.findViewById<TextView>(R.id.tvNote).text.toString())

        activity.onBackPressedDispatcher.onBackPressed()
        idle()
        activity.findViewById<Spinner>(R.id.filterSpinner).setSelection(3) // TRAFFIC: nothing
        idle()
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.emptyView).visibility)
        // Clear is pressed while the filter shows nothing, yet switching back to the first spinner
        // entry still shows no rows, so clearing removed reports of every type.
        activity.findViewById<View>(R.id.clearButton).performClick()
        activity.findViewById<Spinner>(R.id.filterSpinner).setSelection(0)
        idle()
        assertEquals(emptyList<String>(), rows(activity))
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.emptyView).visibility)
    }

    @Test
    fun storeKeepsNewestFirstAcrossReadsAndKeepsTheNote() {
        ReportSender.send(context, AuditType.TRAFFIC, "first", null, "a")
        ReportSender.send(context, AuditType.EXTRACTOR, "second", "https://x.test/", "b")
        val again = ReportSender.loadHistory(context.applicationContext)
        assertEquals(listOf("second", "first"), again.map { it.title })
        assertEquals(listOf(AuditType.EXTRACTOR, AuditType.TRAFFIC), again.map { it.type })
        // The first report was sent with a null note, and it comes back as null rather than as
        // empty text.
        assertEquals(null, again[1].note)
        assertEquals(2, again.map { it.id }.toSet().size)
    }
}
