/*
 * Drives the PageSpeed screen end to end and unit-tests the formatting helpers of
 * PageSpeedCallback. The screen tests serve a small HTML page on a free local port and point the
 * app at an API base URL through the system property webtest.pagespeed.url. Each test sets that
 * property before analyze() starts the activity, and stop() clears it afterwards. analyze() types
 * a URL, taps the button and polls the main looper until the result is written. The helper tests
 * feed hand-built Audit, ScoreCategory and LoadingExperience values straight to PageSpeedCallback
 * and compare the exact strings.
 */
package com.example.webTest

import android.widget.Button
import android.widget.EditText
import android.widget.RadioButton
import android.widget.TextView
import app.pagespeed.PageSpeedCallback
import com.example.webTest.TestSupport.Page
import com.example.webTest.api.Audit
import com.example.webTest.api.AuditDetails
import com.example.webTest.api.AuditRef
import com.example.webTest.api.CruxMetric
import com.example.webTest.api.LoadingExperience
import com.example.webTest.api.ScoreCategory
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import report.ReportSender

@RunWith(RobolectricTestRunner::class)
class PageSpeedTest {
    /**
     * The page has one image and one link with no text. The test below expects it to be reported
     * as "1 without a name" under the accessibility issues.
     */
    private val site = TestSupport.serve(0, mapOf("/" to Page(body = "<!doctype html><html lang=\"en\"><head><title>Shop</title>" +
        "<meta name=\"description\" content=\"Shop\"></head><body><img src=\"/a.png\"><a href=\"/x\"></a></body></html>")))
    /**
     * Port 0 lets the system pick a free port. The tests read the chosen port back from
     * standIn.address when they build the API URL.
     */
    private val standIn = stubs.PageSpeedStandIn.start(0)

    @After
    fun stop() {
        site.stop(0)
        standIn.stop(0)
        // The property is global to the JVM, so it is cleared after every test. Otherwise a later
        // test would start with the API URL of a server that is already stopped.
        System.clearProperty("webtest.pagespeed.url")
    }

    /**
     * Every call starts a fresh MainActivity, so settings such as the desktop radio do not carry
     * over between calls. Mobile is the strategy when desktop is false, since nothing is checked.
     */
    private fun analyze(url: String, desktop: Boolean = false): String {
        val activity = TestSupport.start()
        if (desktop) activity.findViewById<RadioButton>(R.id.radioDesktop).isChecked = true
        activity.findViewById<EditText>(R.id.inputUrl).setText(url)
        activity.findViewById<Button>(R.id.analyzeButton).performClick()
        val result = activity.findViewById<TextView>(R.id.resultText)
        // The wait needs both a non-empty result and a visible analyze button. This means the text
        // is read only after the click's work has finished and the screen is back to its idle
        // state.
        TestSupport.waitUntil { result.text.isNotEmpty() && activity.findViewById<Button>(R.id.analyzeButton).isShown }
        return result.text.toString()
    }

    @Test
    fun speedScreenShowsTheReportOfTheServedPageAndKeepsItInHistory() {
        // The base URL ends in "/", and the test at fieldDataOfTheAnswerIsShown shows the app
        // asking for runPagespeed under it.
        System.setProperty("webtest.pagespeed.url", "http://127.0.0.1:${standIn.address.port}/")
        val url = "http://127.0.0.1:${site.address.port}/"
        val text = analyze(url, desktop = true)
        assertTrue(text, text.contains("Strategy: desktop") && text.contains("Final URL: $url"))
        assertTrue(text, text.contains("SEO: 100") && text.contains("DOM Size: 7 elements") && text.contains("Network Requests: 2 requests"))
        assertTrue(text, text.contains("TOP ACCESSIBILITY ISSUES") && text.contains("FAIL • Links have a discernible name: 1 without a name"))
        // ReportSender.loadHistory lists the newest entry first, so first() is the report this run
        // just saved.
        val entry = ReportSender.loadHistory(RuntimeEnvironment.getApplication()).first()
        assertEquals("PageSpeed (desktop)" to url, entry.title to entry.note)
        assertTrue(entry.body.contains("TOP BEST PRACTICES ISSUES\n• FAIL • Uses HTTPS"))
    }

    @Test
    fun errorRepliesAndFailedCallsShowTheirError() {
        System.setProperty("webtest.pagespeed.url", "http://127.0.0.1:${standIn.address.port}/")
        // The test expects this reply to come back as a bare "❌ Error: 500" with nothing after it.
        assertEquals("❌ Error: 500", analyze("http://127.0.0.1:1/"))
        // Port 1 has no listener, so the call fails while connecting. That path shows "API call
        // failed" followed by the exception message.
        System.setProperty("webtest.pagespeed.url", "http://127.0.0.1:1/")
        assertTrue(analyze("http://127.0.0.1:${site.address.port}/").startsWith("❌ API call failed: Failed to connect"))
    }

    @Test
    fun fieldDataOfTheAnswerIsShown() {
        // The reply carries only loadingExperience with a single INP metric, so field data must
        // show even when there are no scores or audits.
        val api = TestSupport.serve(0, mapOf("/runPagespeed" to Page(body = "{\"loadingExperience\":{\"metrics\":" +
            "{\"INTERACTION_TO_NEXT_PAINT\":{\"percentile\":180,\"category\":\"FAST\"}}}}", headers = mapOf("Content-Type" to "application/json"))))
        System.setProperty("webtest.pagespeed.url", "http://127.0.0.1:${api.address.port}/")
        val text = analyze("http://127.0.0.1:${site.address.port}/")
        // This server is local to the test and is not stopped by stop(), so it is stopped here.
        api.stop(0)
        assertTrue(text, text.contains("INP: 180 • FAST"))
    }

    @Test
    fun auditValuesPreferTheDisplayValueThenFormatByUnit() {
        val audits = mapOf(
            "shown" to Audit(displayValue = "1.2 s", numericValue = 5.0, numericUnit = "millisecond"),
            "ms" to Audit(numericValue = 1234.0, numericUnit = "millisecond"),
            "bytes" to Audit(numericValue = 2048.0, numericUnit = "byte"),
            "dom" to Audit(numericValue = 42.0, numericUnit = "element"),
            "plain" to Audit(numericValue = 3.0),
            "other" to Audit(numericValue = 1.5, numericUnit = "percent"),
            "none" to Audit(),
        )
        // mapOf keeps insertion order, so the results line up with the keys as written. A display
        // value wins even over a numeric value (shown gives "1.2 s", not 5 ms). Milliseconds
        // become seconds with two decimals (1234 gives "1.23s"). Bytes are divided by 1024 (2048
        // gives "2 KB"). A unitless value has no decimals, an unknown unit keeps two decimals plus
        // the unit name, and an empty audit gives N/A.
        val formatted = audits.keys.map { PageSpeedCallback.formatAuditValue(it, audits) }
        assertEquals(listOf("1.2 s", "1.23s", "2 KB", "42 elements", "3", "1.50 percent", "N/A"), formatted)
        assertEquals("N/A", PageSpeedCallback.formatAuditValue("missing", audits))
    }

    @Test
    fun savingsComeFromTheDetailsElseTheAuditValue() {
        val audits = mapOf(
            "both" to Audit(details = AuditDetails(overallSavingsMs = 350.0, overallSavingsBytes = 2048.0)),
            "bytes" to Audit(details = AuditDetails(overallSavingsBytes = 1500.0)),
            "none" to Audit(displayValue = "Potential savings unknown", details = AuditDetails()),
        )
        // Time and byte savings are joined with " • ". 2048 bytes is 2 KiB.
        assertEquals("save 350ms • save 2 KiB", PageSpeedCallback.formatSavings("both", audits))
        // 1500 bytes is about 1.46 KiB and is shown as "1 KiB". An audit with no time saving shows
        // only the byte part.
        assertEquals("save 1 KiB", PageSpeedCallback.formatSavings("bytes", audits))
        // When the details hold no savings at all, the audit's displayValue is returned as it is.
        assertEquals("Potential savings unknown", PageSpeedCallback.formatSavings("none", audits))
    }

    @Test
    fun issuesKeepTheFirstFiveAuditsScoringBelowOne() {
        val ids = listOf("ok", "unscored", "zero", "half") + (1..5).map { "w$it" }
        val audits = mapOf("ok" to Audit(score = 1.0), "unscored" to Audit(), "zero" to Audit(title = "Title", score = 0.0),
            "half" to Audit(title = "Links", score = 0.5, displayValue = "3 found")) + (1..5).associate { "w$it" to Audit(score = 0.9) }
        // The refs are walked in order. A score of 1.0 and a missing score are both skipped. A
        // score of 0 gives FAIL and 0.5 or 0.9 gives WARN. The title is used when present,
        // otherwise the id, with ": displayValue" appended when there is one. Collection stops
        // after five issues, so w4, w5 and the trailing ref with no id never appear.
        val issues = PageSpeedCallback.collectIssues(audits, ScoreCategory(auditRefs = ids.map { AuditRef(id = it) } + AuditRef()))
        assertEquals(listOf("FAIL • Title", "WARN • Links: 3 found", "WARN • w1", "WARN • w2", "WARN • w3"), issues)
    }

    @Test
    fun scoresAndFieldDataReadNotAvailableWhenMissing() {
        // A category score of 0.926 times 100 shows as 93. A null category shows N/A.
        assertEquals("93" to "N/A", PageSpeedCallback.formatScore(ScoreCategory(score = 0.926)) to PageSpeedCallback.formatScore(null))
        val experience = LoadingExperience(metrics = mapOf("LCP_MS" to CruxMetric(percentile = 2500.7, category = "FAST")))
        // A percentile of 2500.7 shows as 2500, so the fraction is dropped rather than rounded up
        // to 2501.
        assertEquals("LCP: 2500 • FAST", PageSpeedCallback.formatCruxMetric(experience, "LCP", "LCP_MS"))
        // A metric key that is missing from the map gives N/A for both the value and the category.
        assertEquals("CLS: N/A • N/A", PageSpeedCallback.formatCruxMetric(experience, "CLS", "CLS_SCORE"))
    }
}
