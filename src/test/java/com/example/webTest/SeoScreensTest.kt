/*
 * Tests the two SEO screens under the measurements menu, the accessibility check and the advanced
 * audit, against a local site on port 80. The site's routes live in a mutable map that the server
 * reads on every request, so a test can change a route between two runs. run() opens a tab, types
 * the input, taps the button and polls until that screen's own loading signal clears. Each test
 * then checks report rows and the newest history entry.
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
import report.ReportSender

@RunWith(RobolectricTestRunner::class)
class SeoScreensTest {
    /**
     * The page has one image without alt, one internal and one external link, one JSON-LD block, a
     * canonical link to the root and a link to a manifest. These give the counts that the rows
     * below expect.
     */
    private val html = """<!doctype html><html lang="en"><head><title>Seo Site Home</title>
        <meta name="description" content="A test page for the SEO checks of this app.">
        <meta name="viewport" content="width=device-width, initial-scale=1">
        <meta property="og:title" content="Seo Site"><meta name="twitter:card" content="summary">
        <link rel="canonical" href="http://127.0.0.1/"><link rel="manifest" href="/manifest.json">
        <script type="application/ld+json">{"@context":"https://schema.org","@type":"Organization","name":"Seo"}</script>
        </head><body><h1>Main heading</h1><h2>Sub</h2><p>Some text here for the page.</p>
        <img src="/a.png" alt="An image"><img src="/b.png"><a href="/about">About</a>
        <a href="https://example.org/">Out</a></body></html>"""
    /**
     * This map is mutable on purpose. The server looks up each request's path in this same map, so
     * the later edits to "/" and "/en/" take effect on the running server.
     */
    private val pages = mutableMapOf(
        "/" to Page(200, html),
        "/old" to Page(301, headers = mapOf("Location" to "/")),
        "/robots.txt" to Page(200, "User-agent: *\nAllow: /\nSitemap: http://127.0.0.1/sitemap.xml\n", mapOf("Content-Type" to "text/plain")),
        "/sitemap.xml" to Page(200, "<?xml version=\"1.0\"?><urlset><url><loc>http://127.0.0.1/</loc></url></urlset>", mapOf("Content-Type" to "application/xml")),
        "/manifest.json" to Page(200, "{\"name\":\"Seo\",\"short_name\":\"Seo\",\"start_url\":\"/\",\"display\":\"standalone\",\"icons\":[{\"src\":\"/i.png\",\"sizes\":\"192x192\"}]}", mapOf("Content-Type" to "application/json")),
        "/plain" to Page(200, "<html><head><title>Plain</title><script>if (typeof a == 'b') {}</script></head><body><p>A property for sale.</p></body></html>"),
    )
    private val site = TestSupport.serve(80, pages)

    @After fun stop() = site.stop(0)

    /**
     * The loading predicate differs per screen, so each screen passes in its own signal for "still
     * working".
     */
    private fun run(tab: Int, input: Int, button: Int, result: Int, loading: (MainActivity) -> Boolean, text: String): String {
        val activity = TestSupport.start(R.id.menu_measurements, tab)
        activity.findViewById<EditText>(input).setText(text)
        activity.findViewById<View>(button).performClick()
        TestSupport.idle()
        TestSupport.waitUntil { !loading(activity) }
        return activity.findViewById<TextView>(result).text.toString()
    }

    /**
     * The accessibility screen counts as loading while its loading view is visible.
     */
    private fun accessibility(text: String) = run(R.id.accessibilityFragment, R.id.urlInputAccessibility, R.id.analyzeButton,
        R.id.resultTextAccessibility, { !TestSupport.gone(it.findViewById(R.id.loadingAccessibility)) }, text)

    /**
     * The advanced screen counts as loading while its analyze button is disabled.
     */
    private fun advanced(text: String) = run(R.id.aboutFragment, R.id.inputUrl, R.id.analyzeBtn, R.id.resultText,
        { !it.findViewById<View>(R.id.analyzeBtn).isEnabled }, text)

    @Test
    fun accessibilityCheckReportsTheSiteAndSavesIt() {
        // The input path is not served (it would be a 404), yet the report ends at the site root.
        // There is no listener on the HTTPS port, so HTTPS shows as unreachable.
        val report = accessibility("http://127.0.0.1/any/page")
        for (row in listOf("Final URL: http://127.0.0.1/", "HTTP Status: 200", "HTTPS Home Reachable: No", "Title: Seo Site Home",
            "Robots.txt Found: Yes", "Robots Sitemap Count: 1", "Primary Sitemap Found: Yes", "Images Missing Alt: 1",
            "Internal Links Count: 1", "External Links Count: 1", "JSON-LD Count: 1", "Manifest Found: Yes",
            "Manifest Icons Count: 1", "PWA Signal: Display Mode Set: Yes")) assertTrue(row, report.contains(row))
        assertEquals("Accessibility (127.0.0.1)", ReportSender.loadHistory(RuntimeEnvironment.getApplication()).first().title)
        // A single space counts as empty input.
        assertTrue(accessibility(" ").contains("Error: Please enter a domain."))

        // A home page that moves to a folder: robots.txt and the sitemap are still read at the site root.
        pages["/"] = Page(302, headers = mapOf("Location" to "/en/"))
        pages["/en/"] = Page(200, html)
        // A scheme in mixed case is accepted, and the 302 is followed to /en/.
        val moved = accessibility("Http://127.0.0.1/")
        for (row in listOf("Final URL: http://127.0.0.1/en/", "Robots.txt Found: Yes", "Primary Sitemap Found: Yes")) assertTrue(row, moved.contains(row))
    }

    @Test
    fun advancedAuditFollowsRedirectsAndSavesIt() {
        // The surrounding spaces and the upper-case scheme are normalised in the echoed input. The
        // 301 from /old to / counts as one redirect, and the canonical of the final page points
        // back to that same root.
        val report = advanced("  HTTP://127.0.0.1/old ")
        for (row in listOf("Input: http://127.0.0.1/old", "Final: http://127.0.0.1/", "HTTP: 200", "Redirect count: 1",
            "Canonical matches current URL: YES", "H1 count: 1")) assertTrue(row, report.contains(row))
        assertEquals("SEO Advanced", ReportSender.loadHistory(RuntimeEnvironment.getApplication()).first().title)
        // Empty input yields only this message, with no report.
        assertEquals("Enter a URL.", advanced(""))
        // The page has "typeof" only inside a script and "property" only in body text. The check
        // must still report that no RDFa is present.
        assertTrue(advanced("http://127.0.0.1/plain").contains("RDFa present (typeof/property/vocab/prefix): NO"))
    }
}
