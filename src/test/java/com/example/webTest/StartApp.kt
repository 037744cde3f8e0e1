/*
 * Runs the app as an interactive driver rather than as an assertion test. It sets up a synchronous
 * test WorkManager, builds MainActivity and then carries out each command line from the file named
 * by the commands system property. Views are found by resource id name among the views that are
 * currently shown. After each command, idle() drains the main looper and records any new toast.
 * show(), waitIdle() and runWork() print or advance the state, and pendingTab connects a tab
 * command to the bottom bar that owns that item.
 */
package com.example.webTest

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.ProgressBar
import android.widget.Spinner
import android.widget.TextView
import androidx.work.Configuration
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.WorkQuery
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import com.google.android.material.bottomnavigation.BottomNavigationView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.io.File

/**
 * The start (not a test of a job, and not in the normal test run): launches MainActivity under
 * Robolectric as the phone would, runs the commands of the file named by -Dcommands, one a line,
 * and prints what the screen shows. See README.md for the commands.
 */
@RunWith(RobolectricTestRunner::class)
class StartApp {
    /**
     * Set in run() before any helper is used. Every helper reads views through it.
     */
    private lateinit var activity: MainActivity
    /**
     * Filled by idle() and emptied by show(), so each show prints only the toasts since the
     * previous one.
     */
    private val toasts = mutableListOf<String>()
    /**
     * The count of toasts already seen. When the count moves, only the latest text is taken, so
     * two toasts shown between idles are recorded as one.
     */
    private var toastCount = 0

    @Test
    fun run() {
        val context = org.robolectric.RuntimeEnvironment.getApplication()
        // With a SynchronousExecutor, work that the test driver releases runs on the calling
        // thread before runWork() prints.
        WorkManagerTestInitHelper.initializeTestWorkManager(
            context, Configuration.Builder().setExecutor(SynchronousExecutor()).build()
        )
        stubs.MediaStoreStandIn.register()
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        idle()
        val file = System.getProperty("commands") ?: error("name the commands file with -Dcommands=FILE")
        // Blank lines and lines starting with # are skipped after trimming.
        for (line in File(file).readLines().map { it.trim() }.filter { it.isNotEmpty() && !it.startsWith("#") }) {
            println("> $line")
            // With a limit of 3, the typed text keeps its inner spaces. For example, "type
            // inputUrl a b" gives ["type", "inputUrl", "a b"].
            val words = line.split(Regex("\\s+"), limit = 3)
            // View commands on an id that is not shown are reported and skipped instead of
            // failing. An id name that does not exist at all still throws from id().
            if (words.size > 1 && words[0] in setOf("type", "check", "select", "click") &&
                visible().none { it.id == id(words[1]) }) { println("no visible view ${words[1]}"); continue }
            when (words[0]) {
                "menu" -> shadowOf(activity).clickMenuItem(id(words[1]))
                "tab" -> { pendingTab = id(words[1]); bar()?.selectedItemId = pendingTab }
                "type" -> (view(words[1]) as EditText).setText(words.getOrElse(2) { "" })
                "check" -> (view(words[1]) as CompoundButton).isChecked = true
                "select" -> (view(words[1]) as Spinner).setSelection(words[2].toInt())
                // A tap goes to the view, or to the nearest parent that handles clicks (a list row).
                "click" -> view(words[1]).let { v ->
                    (generateSequence(v) { it.parent as? View }.firstOrNull { it.hasOnClickListeners() } ?: v).performClick()
                }
                "back" -> activity.onBackPressedDispatcher.onBackPressed()
                "wait" -> waitIdle(words[1].toLong())
                "work" -> runWork(context)
                // A link the user opens: a URL, or the first link of the newest e-mail in an outbox folder.
                "open" -> File(words[1]).let { dir ->
                    val url = if (!dir.isDirectory) words[1] else Regex("http://\\S+").find(dir.listFiles()!!.maxBy { it.name }.readText())!!.value
                    println("open $url: " + java.net.URL(url).readText())
                }
                "show" -> show()
                else -> println("unknown command: ${words[0]}")
            }
            // The looper is drained after every command, so posted UI work and new toasts are
            // picked up before the next line.
            idle()
        }
    }

    private fun idle() {
        shadowOf(Looper.getMainLooper()).idle()
        if (ShadowToast.shownToastCount() != toastCount) {
            toastCount = ShadowToast.shownToastCount()
            toasts += ShadowToast.getTextOfLatestToast()
        }
    }

    /**
     * getIdentifier returns 0 for an unknown name, which is turned into an error that names the
     * id.
     */
    private fun id(name: String): Int =
        activity.resources.getIdentifier(name, "id", activity.packageName).also { require(it != 0) { "no id $name" } }

    /**
     * A depth-first walk in screen order. isShown is false for a view that is not visible or has a
     * hidden ancestor, so a hidden subtree is pruned as a whole.
     */
    private fun visible(root: View = activity.window.decorView): List<View> =
        if (!root.isShown) emptyList()
        else listOf(root) + ((root as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { visible(g.getChildAt(it)) } } ?: emptyList())

    /**
     * Throws if no shown view has the id. The view commands are guarded against that before they
     * get here.
     */
    private fun view(name: String): View = id(name).let { id -> visible().first { it.id == id } }

    /** The bars that show; a screen's own bar (AI's tabs) comes before the activity's. */
    private fun bars(): List<BottomNavigationView> = visible().filterIsInstance<BottomNavigationView>()

    /**
     * Prefers the shown bar whose menu holds pendingTab, so a screen's own tab bar is picked over
     * the activity's bar. pendingTab starts at 0, which matches no item, so the first bar is used.
     */
    private fun bar(): BottomNavigationView? = bars().firstOrNull { b -> (0 until b.menu.size()).any { b.menu.getItem(it).itemId == pendingTab } } ?: bars().firstOrNull()

    private var pendingTab = 0

    /**
     * The screen's text is the text of every shown TextView, in walk order. waitIdle() compares it
     * to tell whether the screen has changed.
     */
    private fun screen(): String = visible().filterIsInstance<TextView>().joinToString("\n") { it.text.toString() }

    /** Lets up to [seconds] pass until nothing loads and the screen has stayed the same for 2 s. */
    private fun waitIdle(seconds: Long) {
        // For example, "wait 10" ends after 10 s at the latest. It ends sooner once no ProgressBar
        // is shown and the text has not changed for more than 2 s.
        val end = System.currentTimeMillis() + seconds * 1000
        var last = screen()
        var stableSince = System.currentTimeMillis()
        while (System.currentTimeMillis() < end) {
            idle()
            // Draining the looper before and after the sleep lets results posted by background
            // threads during the sleep reach the screen before it is read.
            Thread.sleep(100)
            idle()
            val now = screen()
            if (now != last) { last = now; stableSince = System.currentTimeMillis() }
            val loading = visible().any { it is ProgressBar }
            if (!loading && System.currentTimeMillis() - stableSince > 2000) break
        }
    }

    /**
     * Ids of periodic work that has already had its first run. This decides between the initial
     * delay and the period delay.
     */
    private val ran = mutableSetOf<java.util.UUID>()

    /** Runs the work that WorkManager holds, as the system would when it is due. */
    private fun runWork(context: android.content.Context) {
        // Present because initializeTestWorkManager ran in run().
        val driver = WorkManagerTestInitHelper.getTestDriver(context)!!
        val infos = WorkManager.getInstance(context)
            .getWorkInfos(WorkQuery.fromStates(WorkInfo.State.ENQUEUED)).get()
        for (info in infos) {
            // Constraints are marked as met first, so the delay is the only thing holding each
            // item back.
            driver.setAllConstraintsMet(info.id)
            // A periodic check runs once a `work`: after its initial delay the first time, its period after that.
            if (info.periodicityInfo == null || ran.add(info.id) && info.initialDelayMillis > 0) driver.setInitialDelayMet(info.id)
            else runCatching { driver.setPeriodDelayMet(info.id) }
        }
        // The count is the number of items that were enqueued when the query ran.
        println("work: ran ${infos.size}")
    }

    /**
     * Walks up the parents by identity. show() uses it to leave out the labels of bottom bars,
     * which are printed on their own.
     */
    private fun isInside(v: View, parent: View): Boolean =
        generateSequence(v.parent) { it.parent }.any { it === parent }

    /**
     * Prints the title, then each shown bar with [x] on the checked item, then the other shown
     * non-empty TextViews by resource entry name, or "?" when a view has no id or the name lookup
     * fails.
     */
    private fun show() {
        println("title: " + activity.findViewById<TextView>(R.id.tvTitle).text)
        for (b in bars()) {
            println("bar: " + (0 until b.menu.size()).map { b.menu.getItem(it) }
                .joinToString(" | ") { (if (it.isChecked) "[x] " else "") + it.title })
        }
        for (v in visible()) {
            if (v !is TextView || v === activity.findViewById<TextView>(R.id.tvTitle) || v.text.isNullOrEmpty() || bars().any { isInside(v, it) }) continue
            val name = if (v.id == View.NO_ID) "?" else runCatching { activity.resources.getResourceEntryName(v.id) }.getOrDefault("?")
            println("$name: ${v.text}")
        }
        toasts.forEach { println("toast: $it") }
        toasts.clear()
    }
}
