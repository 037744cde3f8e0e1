/*
 * Tests the tools tab under the measurements menu against a local site on port 80 that sends fixed
 * headers and a small page. analyze() starts the activity on that tab, types the input, taps the
 * button and waits until the loading indicator is not visible. The tests check the report rows,
 * the latest toast and the newest history entry for a good host, for blank input and for a host
 * that does not resolve.
 */
package com.example.webTest

import android.view.View
import android.widget.EditText
import android.widget.TextView
import com.example.webTest.TestSupport.Page
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowToast
import report.ReportSender

@RunWith(RobolectricTestRunner::class)
class ToolsFragmentTest {
    private val site = TestSupport.serve(80, mapOf("/" to Page(200,
        "<html lang=\"en\"><head><title>Tools Site</title><meta name=\"description\" content=\"0123456789\">" +
            "<link rel=\"canonical\" href=\"http://127.0.0.1/home\"></head><body>hi</body></html>",
        mapOf("Content-Type" to "text/html; charset=utf-8", "Server" to "TestServer/1.0", "X-Frame-Options" to "DENY",
            "Set-Cookie" to "a=1"))))

    @After fun stop() = site.stop(0)

    private fun analyze(input: String): String {
        val activity = TestSupport.start(R.id.menu_measurements, R.id.toolsFragment)
        activity.findViewById<EditText>(R.id.inputUrl).setText(input)
        activity.findViewById<View>(R.id.analyzeButton).performClick()
        TestSupport.waitUntil { TestSupport.gone(activity.findViewById(R.id.loadingIndicator)) }
        return activity.findViewById<TextView>(R.id.resultText).text.toString()
    }

    @Test
    fun reportsTheServersReplyAndSavesItToHistory() {
        // The upper-case scheme and the path are dropped. Only the host is reported, and the
        // report then probes the host's own root.
        val report = analyze("HTTP://127.0.0.1/some/path/")
        for (row in listOf("Domain: 127.0.0.1", "IP Address: 127.0.0.1", "HTTPS Reachable: No", "HTTP Reachable: Yes",
            "Preferred Checked URL: http://127.0.0.1", "Response Code: 200", "Server: TestServer/1.0",
            "X-Frame-Options: DENY", "Set-Cookie Count: 1", "Page Title: Tools Site", "HTML Lang: en",
            "Canonical URL: http://127.0.0.1/home", "Meta Description Length: 10")) {
            assertTrue(row, report.contains(row))
        }
        assertEquals("Analysis completed", ShadowToast.getTextOfLatestToast())
        val entry = ReportSender.loadHistory(RuntimeEnvironment.getApplication()).first()
        assertEquals("Tools (127.0.0.1)", entry.title)
        assertTrue(entry.body.contains("Page Title: Tools Site"))
    }

    @Test
    fun blankInputAndUnknownHostShowTheirErrors() {
        val blank = analyze("  ")
        // Blank input still writes a full report, with N/A fields and the error. It also saves a
        // history entry titled "Tools (Error)" and shows the error as a toast.
        assertTrue(blank, blank.contains("Domain: N/A") && blank.contains("Error: Please enter a valid domain."))
        assertEquals("Please enter a valid domain.", ShadowToast.getTextOfLatestToast())
        assertEquals("Tools (Error)", ReportSender.loadHistory(RuntimeEnvironment.getApplication()).first().title)

        // The .invalid top-level domain is reserved and never resolves, so both probes fail and
        // there is no IP.
        val report = analyze("no-such-host.invalid")
        assertTrue(report, report.contains("HTTPS Reachable: No") && report.contains("HTTP Reachable: No"))
        assertTrue(report, report.contains("IP Address: N/A"))
        // Both probes failed and the HTTPS one has an error message, so it is the one reported.
        assertTrue(report, report.contains("Preferred Checked URL: https://no-such-host.invalid"))
    }
}
