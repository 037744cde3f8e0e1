package com.example.webTest.ai

import android.widget.EditText
import android.widget.TextView
import com.example.webTest.MainActivity
import com.example.webTest.R
import com.example.webTest.TestSupport
import com.example.webTest.TestSupport.Page
import com.google.android.material.bottomnavigation.BottomNavigationView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import report.ReportSender

@RunWith(RobolectricTestRunner::class)
class AiSectionTest {
    /**
     * The page has two ld+json blocks, one of them invalid, and a robots meta with max-snippet:0.
     * It also has one internal and one external link, and two images, one of which has no alt.
     */
    private val html = """<html lang="en"><head><title>AI ready page</title>
        <meta name="description" content="A page that explains itself to answer engines.">
        <meta name="robots" content="index, max-snippet:0"><link rel="canonical" href="/">
        <script type="application/ld+json">{"@context":"https://schema.org","@graph":[{"@type":"Organization","name":"Org","url":"https://x.test/"},{"@type":"WebSite","name":"Site"}]}</script>
        <script type="application/ld+json">{ broken json </script></head>
        <body><h1>Answer engines</h1><h2>What it is</h2><p>Answer engines read pages. They quote short clear sentences. This page has them.</p>
        <a href="/about">About</a> <a href="https://example.org/">Elsewhere</a><img src="/a.png" alt="A chart"><img src="/b.png"></body></html>"""
    // The readiness check keeps only the host of a URL for robots.txt, llms.txt and sitemap.xml, so
    // the sites answer on port 80, the second one on another loopback address.
    private val site = TestSupport.serve(80, mapOf(
        "/" to Page(200, html),
        "/robots.txt" to Page(200, "User-agent: GPTBot\nDisallow: /\n\nUser-agent: *\nAllow: /\n", mapOf("Content-Type" to "text/plain")),
        "/llms.txt" to Page(200, "# Site\n> For models.\n", mapOf("Content-Type" to "text/plain")),
        "/sitemap.xml" to Page(200, "<urlset><url><loc>/</loc></url></urlset>", mapOf("Content-Type" to "application/xml")),
    ))
    /**
     * The bare site serves only "/", so robots.txt, llms.txt and sitemap.xml all answer 404 there.
     */
    private val bare = TestSupport.serve(80, mapOf("/" to Page(200, "<html><body><p>plain</p></body></html>")), "127.0.0.2")
    private val url = "http://127.0.0.1/"

    @After fun stop() { site.stop(0); bare.stop(0) }

    /**
     * The done predicate is the only end condition. If it never holds, waitUntil throws after 30
     * s.
     */
    private fun run(activity: MainActivity, tab: Int, input: Int, button: Int, result: Int, text: String, done: (String) -> Boolean): String {
        // AiFragment's own bar is the one with the tabs.
        val tabs = (activity.supportFragmentManager.primaryNavigationFragment!!.childFragmentManager.fragments.first()
            .requireView().findViewById<BottomNavigationView>(R.id.bottomNav))
        tabs.selectedItemId = tab
        TestSupport.idle()
        activity.findViewById<EditText>(input).setText(text)
        activity.findViewById<android.view.View>(button).performClick()
        TestSupport.waitUntil { done(activity.findViewById<TextView>(result).text.toString()) }
        return activity.findViewById<TextView>(result).text.toString()
    }

    /**
     * Readiness is done when it shows a score, an error, or the empty-input message that contains
     * "valid URL".
     */
    private fun readiness(activity: MainActivity, text: String) = run(activity, R.id.NavToAiChecker, R.id.aiUrlInput,
        R.id.aiAnalyzeBtn, R.id.aiResultsText, text) { it.contains("Score:") || it.contains("Error") || it.contains("valid URL") }

    /**
     * Takes the first "Score: N" in the report. It throws if there is none.
     */
    private fun score(report: String) = Regex("Score: (\\d+)").find(report)!!.groupValues[1].toInt()

    @Test
    fun readinessSchemaAndContentReportTheSite() {
        val activity = TestSupport.start(R.id.menu_ai)
        val report = readiness(activity, url)
        // In robots.txt, GPTBot is disallowed from "/" while "*" is allowed. The report must name
        // GPTBot as blocked.
        for (part in listOf("Status: 200", "Snippet limited by meta: YES", "LD+JSON blocks: 2", "LD+JSON valid JSON blocks: 1",
            "robots.txt: Found", "AI bot blocks in robots.txt: GPTBot=BLOCKED", "llms.txt: Found", "sitemap.xml: Found"))
            assertTrue(part, report.contains(part))
        val plain = readiness(activity, "http://127.0.0.2/")
        // The bare site has no robots.txt and must score lower than the rich site.
        assertTrue(plain, plain.contains("robots.txt: Not found") && score(plain) < score(report))

        val schema = run(activity, R.id.aiSchemaFragment, R.id.inputUrl, R.id.btnCheck, R.id.txtResult, url) { it.contains("Score") || it.contains("Error") }
        // The two nodes come from the @graph array of the valid block, and the broken block counts
        // as invalid.
        for (part in listOf("JSON-LD blocks found: 2", "Invalid JSON-LD blocks: 1", "Parsed JSON-LD nodes: 2", "• Organization", "• WebSite"))
            assertTrue(part, schema.contains(part))

        val content = run(activity, R.id.aiContentFragment, R.id.inputUrl, R.id.btnAnalyze, R.id.txtResult, "127.0.0.1") { it.contains("Score") || it.contains("Error") }
        // A bare host gets https://, where nothing answers: the error shows and the app goes on.
        assertTrue(content, content.startsWith("❌ Error"))
        // Here the predicate waits for "Score" only, so an error on this run ends in a timeout.
        val content2 = run(activity, R.id.aiContentFragment, R.id.inputUrl, R.id.btnAnalyze, R.id.txtResult, url) { it.contains("Score") }
        for (part in listOf("Headings: H1=1, H2=1", "Links: internal=1, external=1", "Images: 2, missing ALT: 1"))
            assertTrue(part, content2.contains(part))
        // Newest first, with four entries for five runs: the failed content run saved no entry.
        assertEquals(listOf("AI Content", "AI Schema", "AI Readiness", "AI Readiness"),
            ReportSender.loadHistory(RuntimeEnvironment.getApplication()).map { it.title })
    }

    @Test
    fun inputAndScoringRules() {
        val activity = TestSupport.start(R.id.menu_ai)
        assertEquals("Enter a valid URL first!", readiness(activity, "   "))
        // Text that is not a URL is rejected before any request is made.
        assertEquals("Invalid URL. Please enter a valid http(s) URL.", run(activity, R.id.aiContentFragment, R.id.inputUrl,
            R.id.btnAnalyze, R.id.txtResult, "not a url") { it.startsWith("Invalid URL") })
        // The helpers are called on an instance that is never attached, so they must not need a
        // view or a context.
        val readinessTab = AiReadinessFragment()
        // An indexable 200 page with a title, robots.txt and an H1 scores 72; noindex costs 50.
        assertEquals(72, readinessTab.computeScore(200, true, false, true, false, false, 1, false))
        // This call differs from the one above only in its third argument.
        assertEquals(22, readinessTab.computeScore(200, true, true, true, false, false, 1, false))
        // The blanket Disallow for "*" is not listed. Only the named AI bot group is reported.
        assertEquals(listOf("GPTBot=BLOCKED"), readinessTab.findBlockedAiBots("User-agent: *\nDisallow: /\n\nUser-agent: GPTBot\nDisallow: /\n"))
        // Two User-agent lines in one group share its Disallow, so both bots are blocked.
        assertEquals(listOf("GPTBot=BLOCKED", "ClaudeBot=BLOCKED"), readinessTab.findBlockedAiBots("User-agent: GPTBot\nUser-agent: ClaudeBot\nDisallow: /\n"))
        // Only the first string parses, and the malformed and empty strings are not counted.
        assertEquals(1, readinessTab.countValidJsonLd(arrayListOf("{\"@type\":\"Thing\"}", "{oops", "")))
    }
}
