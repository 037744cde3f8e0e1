/*
 * Drives the extractor screen's HTML, text, links-and-files and media tabs against a local server
 * that serves one page and three media files. It checks the shown report, the history entry, the
 * clipboard and the files written under a temporary downloads folder. Each action clicks a button
 * and waits until the loading indicator is gone before reading the result text, so the assertions
 * see a finished run.
 */
package com.example.webTest.extractor

import android.content.ClipboardManager
import android.content.Context
import android.view.View
import android.widget.EditText
import android.widget.TextView
import com.example.webTest.MainActivity
import com.example.webTest.R
import com.example.webTest.TestSupport
import com.example.webTest.TestSupport.Page
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowToast
import report.ReportSender
import stubs.MediaStoreStandIn
import java.io.File
import java.nio.file.Files

@RunWith(RobolectricTestRunner::class)
class ExtractorTest {
    private val html = """<html><head><title>Extract me</title><link rel="stylesheet" href="/style.css"></head>
        <body><h1>Hello extractor</h1><p>Visible paragraph.</p><script>var hidden = 1;</script>
        <a href="/about">About</a> <a href="https://example.org/x">Out</a> <a href="/docs/guide.pdf">Guide</a> <a href="?p=2">Next</a>
        <img src="/img/a.png"><img src="b.jpg"><video src="/v/clip.mp4"></video></body></html>"""
    /**
     * Port 0 lets the system pick a free port, and the page URL reads the actual port back from
     * the server's address.
     */
    private val site = TestSupport.serve(0, mapOf(
        "/page" to Page(200, html),
        "/img/a.png" to Page(200, "PNG-A", mapOf("Content-Type" to "image/png")),
        "/b.jpg" to Page(200, "JPG-B", mapOf("Content-Type" to "image/jpeg")),
        "/v/clip.mp4" to Page(200, "MP4-CLIP", mapOf("Content-Type" to "video/mp4")),
    ))
    private val url = "http://127.0.0.1:${site.address.port}/page"
    private val downloads = Files.createTempDirectory("downloads").toFile()

    @Before fun mediaStore() {
        // Each test instance gets a fresh temporary folder and this property points saving there,
        // so the file paths read below can only hold this run's output.
        System.setProperty("webtest.downloads", downloads.path)
        MediaStoreStandIn.register()
    }

    @After fun stop() = site.stop(0)

    private fun tab(tab: Int): MainActivity = TestSupport.start(R.id.menu_extractor, tab)

    private fun click(activity: MainActivity, button: Int): String {
        activity.findViewById<View>(button).performClick()
        // Without waiting for the indicator to vanish, the result text could still hold an earlier
        // or partial run.
        TestSupport.waitUntil { TestSupport.gone(activity.findViewById(R.id.loadingIndicator)) }
        return activity.findViewById<TextView>(R.id.resultText).text.toString()
    }

    private fun analyze(activity: MainActivity, input: String = url): String {
        activity.findViewById<EditText>(R.id.inputUrl).setText(input)
        return click(activity, R.id.analyzeButton)
    }

    @Test
    fun htmlTabAnalyzesCopiesAndSaves() {
        val activity = tab(R.id.extractHtmlFragment)
        val shown = analyze(activity)
        assertTrue(shown.contains(url) && shown.contains("<h1>Hello extractor</h1>"))
        assertEquals("Extract HTML", ReportSender.loadHistory(RuntimeEnvironment.getApplication()).first().title)

        click(activity, R.id.copyButton)
        val clipboard = activity.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        assertEquals(shown, clipboard.primaryClip!!.getItemAt(0).text.toString())
        assertEquals("Copied.", ShadowToast.getTextOfLatestToast())

        click(activity, R.id.saveButton)
        assertEquals(html, File(downloads, "Download/WebTest/HTML/127.0.0.1_page.html").readText())
    }

    @Test
    fun textAndLinksTabsShowWhatThePageHolds() {
        val text = analyze(tab(R.id.extractTextFragment))
        assertTrue(text, text.contains("Hello extractor") && text.contains("Visible paragraph.") && !text.contains("hidden"))

        // The page's own query and fragment stay out of the links it holds.
        val links = analyze(tab(R.id.extractLinksFilesFragment), "$url?q=1#top")
        // ?p=2 resolves against the page path to /page?p=2, so it and /about count as internal;
        // one off-site link is external and the pdf is the one file.
        for (part in listOf("INTERNAL LINKS", "EXTERNAL LINKS (1)", "https://example.org/x", "FILES (1)",
            "http://127.0.0.1:${site.address.port}/docs/guide.pdf"))
            assertTrue(part, links.contains(part))
        for (link in listOf("http://127.0.0.1:${site.address.port}/about", "http://127.0.0.1:${site.address.port}/page?p=2"))
            // Matching whole lines rather than substrings proves each internal link is printed
            // alone on its own line.
            assertTrue(link, link in links.lines())
        assertEquals("Extract Links & Files", ReportSender.loadHistory(RuntimeEnvironment.getApplication()).first().title)
    }

    @Test
    fun mediaTabListsAndDownloadsImagesAndVideo() {
        val activity = tab(R.id.extractMediaFragment)
        val shown = analyze(activity)
        // The page has two img tags and one video tag; saving fetches all three and names each
        // file after the last segment of its URL path.
        assertTrue(shown, shown.contains("IMAGES (2)") && shown.contains("VIDEOS (1)"))
        val saved = click(activity, R.id.saveButton)
        assertTrue(saved, saved.contains("Files downloaded: 3"))
        val media = File(downloads, "Download/WebTest/MEDIA")
        assertEquals("PNG-A", File(media, "a.png").readText())
        assertEquals("JPG-B", File(media, "b.jpg").readText())
        assertEquals("MP4-CLIP", File(media, "clip.mp4").readText())
    }

    @Test
    fun blankInputAsksForAUrl() {
        val activity = tab(R.id.extractTextFragment)
        activity.findViewById<EditText>(R.id.inputUrl).setText(" ")
        activity.findViewById<View>(R.id.analyzeButton).performClick()
        // A single space counts as blank, so the screen answers with a toast instead of a result.
        assertEquals("Enter a URL.", ShadowToast.getTextOfLatestToast())
    }
}
