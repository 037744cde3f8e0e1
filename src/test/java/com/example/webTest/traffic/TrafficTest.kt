/*
 * Tests the traffic audit against a local site with a two-step redirect, a page of varied links
 * and media, a link that redirects, a redirect loop, and, added per test, a slow response and a
 * truncated response. The screen test checks the report text, the history entry and the About tab.
 * A second test leaves the tab mid-audit and checks that the form is usable on return, and
 * auditRules calls AuditEngine directly and checks each counter.
 */
package com.example.webTest.traffic

import android.view.View
import android.widget.EditText
import android.widget.TextView
import audit.AuditType
import com.example.webTest.R
import com.example.webTest.TestSupport
import com.example.webTest.TestSupport.Page
import com.google.android.material.bottomnavigation.BottomNavigationView
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import report.ReportSender
import seo.audit.AuditEngine

@RunWith(RobolectricTestRunner::class)
class TrafficTest {
    /**
     * The page holds three internal links, one external link with no text, a fragment link, a
     * mailto link, one stylesheet, and two images of which only the first has alt text and size.
     */
    private val page = """<html><head><link rel="stylesheet" href="/s.css"><link rel="canonical" href="/page"></head><body>
        <a href="/ok">Live</a> <a href="/missing">Missing</a> <a href="/moved">Moved</a> <a href="https://example.invalid/x"></a>
        <a href="#top">Top</a> <a href="mailto:a@b.c">Mail</a>
        <img src="/a.png" alt="A" width="10" height="20"><img src="/b.png"></body></html>"""
    private val site = TestSupport.serve(0, mapOf(
        "/start" to Page(301, headers = mapOf("Location" to "/mid")),
        "/mid" to Page(302, headers = mapOf("Location" to "/page")),
        "/page" to Page(200, page),
        "/ok" to Page(200, "ok"),
        "/moved" to Page(301, headers = mapOf("Location" to "/ok")),
        "/loop" to Page(302, headers = mapOf("Location" to "/loop")),
    ))
    private val base = "http://127.0.0.1:${site.address.port}"

    @After fun stop() = site.stop(0)

    @Test
    fun auditShowsChainLinksAndMediaAndIsSavedUnderTraffic() {
        val activity = TestSupport.start(R.id.menu_traffic)
        val bar = activity.findViewById<BottomNavigationView>(R.id.bottomNav)
        // The crawler tab is the one selected when the traffic screen opens.
        assertTrue(bar.menu.findItem(R.id.crawler_fragment).isChecked)
        activity.findViewById<EditText>(R.id.inputUrl).setText("$base/start")
        activity.findViewById<View>(R.id.analyzeBtn).performClick()
        TestSupport.waitUntil { TestSupport.gone(activity.findViewById(R.id.loadingIndicator)) }
        val report = activity.findViewById<TextView>(R.id.resultText).text.toString()
        // The report lists each hop of the redirect chain as well as the broken link and the
        // redirected link.
        for (part in listOf("$base/start", "$base/mid", "$base/page", "$base/missing", "$base/moved"))
            assertTrue(part, report.contains(part))
        val entry = ReportSender.loadHistory(RuntimeEnvironment.getApplication()).first()
        assertEquals(AuditType.TRAFFIC, entry.type)
        assertEquals("Link/Redirect/Media Audit", entry.title)

        bar.selectedItemId = R.id.trafficAboutFragment
        TestSupport.idle()
        assertTrue(activity.findViewById<TextView>(R.id.definitionsText).text.startsWith("The traffic check"))
        bar.selectedItemId = R.id.crawler_fragment
        TestSupport.idle()
        activity.findViewById<EditText>(R.id.inputUrl).setText(" ")
        activity.findViewById<View>(R.id.analyzeBtn).performClick()
        // A blank input here is answered in the result text rather than with a toast.
        assertEquals("Enter domain or URL to audit traffic.", activity.findViewById<TextView>(R.id.resultText).text.toString())
    }

    @Test
    fun anAuditThatEndsOnAnotherTabLeavesTheCheckReady() {
        // The audit asks for the page twice: the redirect check, then the page itself.
        val answered = java.util.concurrent.CountDownLatch(2)
        // Each request is held for a second and answered with no body, so the audit is still
        // running when the About tab is selected.
        site.createContext("/slow") { Thread.sleep(1000); it.sendResponseHeaders(200, -1); it.close(); answered.countDown() }
        val activity = TestSupport.start(R.id.menu_traffic)
        val bar = activity.findViewById<BottomNavigationView>(R.id.bottomNav)
        activity.findViewById<EditText>(R.id.inputUrl).setText("$base/slow")
        activity.findViewById<View>(R.id.analyzeBtn).performClick()
        bar.selectedItemId = R.id.trafficAboutFragment
        TestSupport.idle()
        answered.await()
        // The latch opens when the second reply is sent; the pause and the extra idle let the
        // audit's last steps land while the About tab is shown.
        Thread.sleep(500)
        TestSupport.idle()
        bar.selectedItemId = R.id.crawler_fragment
        TestSupport.idle()
        assertTrue(activity.findViewById<View>(R.id.analyzeBtn).isShown)
        assertTrue(TestSupport.gone(activity.findViewById(R.id.loadingIndicator)))
    }

    @Test
    fun auditRules() = runBlocking {
        val r = AuditEngine().audit("$base/start")
        // start answers 301 to mid, which answers 302 to page, so the chain holds two hops and
        // ends with status 200.
        assertEquals(listOf(301, 302), r.redirectChain.map { it.code })
        assertEquals("$base/page", r.finalUrl)
        assertEquals(200, r.finalStatus)
        // A 404 and a link that gets no answer at all are both broken.
        assertEquals(listOf("$base/missing" to 404, "https://example.invalid/x" to 0), r.linkChecksBroken.map { it.url to it.status })
        assertEquals(listOf("$base/moved"), r.linkChecksRedirected.map { it.url })
        // The internal count covers the ok, missing and moved links; the fragment and mailto links
        // are counted separately and not as internal.
        assertEquals(3, r.internalLinksCount)
        assertEquals(1, r.externalLinksCount)
        assertEquals(1, r.hashLinksCount)
        assertEquals(1, r.mailtoLinksCount)
        assertEquals(1, r.emptyAnchorLinksCount)
        assertEquals(1, r.cssCount)
        assertEquals(2, r.imgCount)
        assertEquals(1, r.imagesMissingAltCount)
        assertEquals(1, r.imagesMissingDimensionsCount)
        // The canonical href /page resolves to exactly the final URL.
        assertTrue(r.canonicalExactMatch)

        val loop = AuditEngine().audit("$base/loop")
        // The path redirects to itself, so following stops after eight hops with the last status
        // still 302.
        assertEquals(8, loop.redirectChain.size)
        assertEquals(302, loop.finalStatus)

        // A body cut off while it is read leaves an empty page, not a failed audit.
        site.createContext("/cut") { it.sendResponseHeaders(200, 5000); it.responseBody.write("<html><a href=".toByteArray()); it.responseBody.flush(); it.close() }
        val cut = AuditEngine().audit("$base/cut")
        // The server promised 5000 bytes and sent only a fragment, yet the audit keeps the 200
        // status and finds no links.
        assertEquals(200, cut.finalStatus)
        assertEquals(0, cut.internalLinksCount)
    }
}
