/*
 * Exercises the full page report through MainActivity under Robolectric, with one local server for
 * the site and one answering PageSpeed API calls, selected through webtest.pagespeed.url. The
 * tests cover a complete run, the blank-input and unreachable-site errors, results restored after
 * a view rebuild, and check-status text built straight from a PageAuditResult.
 */
package com.example.webTest

import android.widget.Button
import android.widget.EditText
import android.widget.RadioButton
import android.widget.TextView
import app.synotra.PageSpeedReport
import com.example.webTest.TestSupport.Page
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import report.ReportSender
import seo.audit.LinkCheck
import seo.audit.PageAuditResult
import seo.audit.RedirectHop

@RunWith(RobolectricTestRunner::class)
class FullReportTest {
    /**
     * The site: / answers 301 to /home, whose page has a title, an h1, one link to the unserved
     * /gone and a script.
     */
    private val site = TestSupport.serve(0, mapOf(
        "/" to Page(301, headers = mapOf("Location" to "/home")),
        "/home" to Page(body = "<html lang=\"en\"><head><title>Garden tools</title></head><body><h1>Garden tools</h1>" +
            "<p>Spades and rakes.</p><a href=\"/gone\">Old page</a><script>if (typeof a == \"b\") {}</script></body></html>")))
    private val standIn = stubs.PageSpeedStandIn.start(0)

    @After
    fun stop() {
        site.stop(0)
        standIn.stop(0)
        // The property is cleared after each test, so a later test does not reach a stopped
        // server.
        System.clearProperty("webtest.pagespeed.url")
    }

    private fun text(activity: MainActivity, id: Int) = activity.findViewById<TextView>(id).text.toString()

    @Test
    fun oneTapFillsTheFourReportsAndKeepsThemInHistory() {
        // The property is set before the tap because api() reads it on each call.
        System.setProperty("webtest.pagespeed.url", "http://127.0.0.1:${standIn.address.port}/")
        val activity = TestSupport.start(R.id.menu_recommendations)
        activity.findViewById<RadioButton>(R.id.radioDesktopFull).isChecked = true
        val url = "http://127.0.0.1:${site.address.port}/"
        activity.findViewById<EditText>(R.id.inputUrlFull).setText(url)
        activity.findViewById<Button>(R.id.btnAnalyze).performClick()
        // The wait ends when the AI text is set and the button is enabled again, which marks the
        // end of the run.
        TestSupport.waitUntil(60) { text(activity, R.id.tvAi).isNotEmpty() && activity.findViewById<Button>(R.id.btnAnalyze).isEnabled }
        val measurements = text(activity, R.id.tvMeasurements)
        assertTrue(measurements, measurements.contains("Strategy: desktop") && measurements.contains("Final URL: ${url}home"))
        assertTrue(text(activity, R.id.tvSeoAdvanced), text(activity, R.id.tvSeoAdvanced).startsWith("SEO ADVANCED") &&
            text(activity, R.id.tvSeoAdvanced).contains("• RDFa present: NO"))
        val traffic = text(activity, R.id.tvTraffic)
        // The hop is seen by the non-following client, and the one broken link is /gone.
        assertTrue(traffic, traffic.contains("• 1) $url  →  ${url}home  (301)") && traffic.contains("Broken (>=400 or no response): 1"))
        assertTrue(text(activity, R.id.tvAi), text(activity, R.id.tvAi).startsWith("AI FULL REPORT"))
        val entry = ReportSender.loadHistory(RuntimeEnvironment.getApplication()).first()
        // The title carries the strategy, and the note carries the analysed URL.
        assertEquals("Full Report (desktop)" to url, entry.title to entry.note)
        // The body joins all four texts, so it holds both the check-status and the AI headers.
        assertTrue(entry.body.contains("CHECK STATUS") && entry.body.contains("AI FULL REPORT"))
    }

    @Test
    fun blankInputAndUnreachableSiteShowTheirErrors() {
        System.setProperty("webtest.pagespeed.url", "http://127.0.0.1:${standIn.address.port}/")
        val activity = TestSupport.start(R.id.menu_recommendations)
        // With no input the error is written at once, so no wait is needed.
        activity.findViewById<Button>(R.id.btnAnalyze).performClick()
        assertEquals("Error: Please enter a URL.", text(activity, R.id.tvMeasurements))
        assertEquals("Full Report (Error)", ReportSender.loadHistory(activity).first().title)
        // The AI fetch of this address fails to connect, and the local PageSpeed server answers
        // 500 for it.
        activity.findViewById<EditText>(R.id.inputUrlFull).setText("http://127.0.0.1:1/")
        activity.findViewById<Button>(R.id.btnAnalyze).performClick()
        TestSupport.waitUntil(60) { text(activity, R.id.tvAi).isNotEmpty() && activity.findViewById<Button>(R.id.btnAnalyze).isEnabled }
        assertEquals("Error: PageSpeed API answered 500", text(activity, R.id.tvMeasurements))
        assertTrue(text(activity, R.id.tvAi).startsWith("Error: Failed to connect"))
        assertEquals("Full Report (Error)", ReportSender.loadHistory(activity).first().title)
    }

    @Test
    fun resultsComeBackFromTheSavedStateWhenTheViewIsRebuilt() {
        val activity = TestSupport.start(R.id.menu_recommendations)
        activity.findViewById<Button>(R.id.btnAnalyze).performClick()
        val host = activity.supportFragmentManager.primaryNavigationFragment!!.childFragmentManager
        val fragment = host.primaryNavigationFragment as SynoTraFragment
        // Detach and attach rebuild the view while the fragment and its view model live on, so the
        // text must come from saved state.
        host.beginTransaction().detach(fragment).commitNow()
        host.beginTransaction().attach(fragment).commitNow()
        assertEquals("Error: Please enter a URL.", fragment.tvMeasurements.text.toString())
    }

    @Test
    fun checkStatusListsHopsCanonicalAndAtMostFifteenBrokenLinks() {
        val broken = (1..20).map { LinkCheck("http://a/$it", 404, "", if (it == 1) "gone" else "") }
        // Arguments follow PageAuditResult's field order: canonical count 0 with an empty URL, 20
        // broken, none redirected, no largest image, and WebP but no AVIF.
        val result = PageAuditResult("http://a/", "https://a/", 200, listOf(RedirectHop("http://a/", "https://a/", 301)),
            0, "", true, "", 3, 1, 4, 20, broken, emptyList(), 1, 0, 2, 1, 3, 0, 0, 0, 1, "", true, false, 2, 0)
        val text = PageSpeedReport.formatCheckStatus(result)
        assertTrue(text.contains("• 1) http://a/  →  https://a/  (301)\n"))
        assertTrue(text.contains("• Canonical: (none)\n") && !text.contains("Canonical matches"))
        assertTrue(text.contains("• Broken (>=400 or no response): 20\n") && text.contains("  - status=404, error=gone\n"))
        // The broken list stops after fifteen entries, and an empty redirected list leaves out its
        // heading.
        assertTrue(text.contains("• http://a/15\n"))
        assertFalse(text.contains("• http://a/16\n") || text.contains("Redirected (top):"))
        assertTrue(text.contains("• Largest image by width×height: (unknown)\n• WebP present: YES\n• AVIF present: NO"))
    }
}
