/*
 * Builds a text report on how ready one web page is for search engines and AI crawlers, then shows
 * it in a TextView. Blocking work runs first in the calling scope: a head request through the
 * fragment, a Jsoup fetch and parse of the page, and fetches of robots.txt, llms.txt and
 * sitemap.xml. The fragment's helpers turn these results into parsed robots signals, a valid
 * JSON-LD count, a score and recommendations. The finished report and the key values are handed to
 * readinessReportCoroutine on the Main dispatcher. If any step throws, the view gets only an error
 * line.
 */
package app.readiness

import android.widget.TextView
import com.example.webTest.ai.AiReadinessFragment
import java.net.URI
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.jsoup.Jsoup

/**
 * The URL is read from the Ref's element, so the caller sees the same shared holder; nothing here
 * writes back to it.
 */
internal fun kotlinx.coroutines.CoroutineScope.readinessReportJob(
    fragment: AiReadinessFragment,
    url: Ref.ObjectRef<String>,
    view: TextView
) {
    // Taken before the head request, so the reported fetch time covers both the head request and
    // the Jsoup page fetch.
    val startMs = System.currentTimeMillis()

    try {
        val headInfo = fragment.fetchHeadInfo(url.element)
        val status = headInfo.statusCode
        val contentType = headInfo.contentType
        // When the head request yields a blank final URL, the URL as given is used for every later
        // fetch and for the report.
        val finalUrl = if (headInfo.finalUrl.isBlank()) url.element else headInfo.finalUrl
        // A URL that URI cannot parse, or one with no host, gives an empty host, which the report
        // prints as "Unknown".
        val host = runCatching { URI(finalUrl).host.orEmpty() }.getOrDefault("")
        val https = finalUrl.startsWith("https://", true)

        // The app's own User-Agent replaces any other; error pages are still parsed.
        val doc = Jsoup.connect(finalUrl)
            .userAgent("Mozilla/5.0 (Android) webTest/1.0")
            .ignoreHttpErrors(true)
            .get()
        val fetchMs = System.currentTimeMillis() - startMs

        // Meta and link elements are selected once and searched many times below.
        val metas = doc.select("meta")
        val links = doc.select("link")

        val title = doc.title().trim()
        // Only the first meta whose name matches, ignoring case, is used; a missing tag or content
        // attribute gives an empty string.
        val description = metas.firstOrNull {
            it.attr("name").equals("description", true)
        }?.attr("content")?.let { it.trim() }.orEmpty()

        val metaRobots = metas.firstOrNull {
            it.attr("name").equals("robots", true)
        }?.attr("content")?.let { it.trim() }.orEmpty()

        val googlebotMeta = metas.firstOrNull {
            it.attr("name").equals("googlebot", true)
        }?.attr("content")?.let { it.trim() }.orEmpty()

        val bingbotMeta = metas.firstOrNull {
            it.attr("name").equals("bingbot", true)
        }?.attr("content")?.let { it.trim() }.orEmpty()

        val aiAccessMeta = metas.firstOrNull {
            it.attr("name").equals("ai-access", true)
        }?.attr("content")?.let { it.trim() }.orEmpty()

        val canonical = links.firstOrNull {
            it.attr("rel").equals("canonical", true)
        }?.attr("href")?.let { it.trim() }.orEmpty()

        val hasManifest = !doc.select("link[rel=manifest]").isEmpty()
        val h1Count = doc.select("h1").size
        val hasViewport = metas.any { it.attr("name").equals("viewport", true) }

        // OpenGraph tags are matched on the property attribute, not on name, unlike the other meta
        // lookups.
        val ogTitle = metas.firstOrNull { it.attr("property").equals("og:title", true) }?.attr("content")?.let { it.trim() }.orEmpty()
        val ogDesc = metas.firstOrNull { it.attr("property").equals("og:description", true) }?.attr("content")?.let { it.trim() }.orEmpty()
        val ogImage = metas.firstOrNull { it.attr("property").equals("og:image", true) }?.attr("content")?.let { it.trim() }.orEmpty()

        val twitterCard = metas.firstOrNull { it.attr("name").equals("twitter:card", true) }?.attr("content")?.let { it.trim() }.orEmpty()

        // Counts only link elements that have both rel=alternate and an hreflang attribute.
        val hreflangCount = doc.select("link[rel=alternate][hreflang]").size

        val ldJsonElements = doc.select("script[type=application/ld+json]")
        val ldJsonBlocks = ldJsonElements.size
        // The raw text of each ld+json script is passed as a new list, so the total block count
        // and the valid count can differ.
        val ldJsonBlocksJson = fragment.countValidJsonLd(ArrayList(ldJsonElements.map { it.data() }))

        val metaSignalsMain = fragment.parseRobotsMeta(metaRobots)
        val googlebotSignals = fragment.parseRobotsMeta(googlebotMeta)
        val bingbotSignals = fragment.parseRobotsMeta(bingbotMeta)
        // The index counts as blocked if any one of the three robots sources reports noindex.
        val indexBlocked = metaSignalsMain.noIndex || googlebotSignals.noIndex || bingbotSignals.noIndex
        // Snippet limits draw only on the main robots and googlebot signals.
        val snippetLimited = metaSignalsMain.noSnippet || metaSignalsMain.maxSnippet || metaSignalsMain.maxImagePreview ||
            googlebotSignals.noSnippet || googlebotSignals.maxSnippet || googlebotSignals.maxImagePreview

        val robotsTxtUrl = fragment.buildRobotsTxtUrl(finalUrl)
        val robotsTxtBody = fragment.fetchBody(robotsTxtUrl)
        // A blank robots.txt body is treated as not found, and the scan for blocked AI bots is
        // skipped.
        val robotsTxtFound = robotsTxtBody.isNotBlank()
        val robotsTxtBlockedAiBots = if (robotsTxtBody.isNotBlank()) fragment.findBlockedAiBots(robotsTxtBody) else emptyList()

        val llmsTxtUrl = fragment.buildUrlForPath(finalUrl, "llms.txt")
        val llmsTxtFound = fragment.hasResponseBody(llmsTxtUrl)

        val sitemapUrl = fragment.buildUrlForPath(finalUrl, "sitemap.xml")
        val sitemapFound = fragment.hasResponseBody(sitemapUrl)

        val hasTitle = title.isBlank().not()
        val hasDesc = description.isBlank().not()
        val hasCanonical = canonical.isBlank().not()

        // JSON-LD counts toward the score only as a yes/no, meaning at least one valid block.
        val score = fragment.computeScore(
            statusCode = status,
            hasTitle = hasTitle,
            noindex = indexBlocked,
            hasRobotsTxt = robotsTxtFound,
            hasLlmsTxt = llmsTxtFound,
            hasSitemap = sitemapFound,
            h1Count = h1Count,
            hasValidJsonLd = ldJsonBlocksJson > 0
        )

        // Thresholds are checked from the top down: a score of 80 is High, 70 is Medium, and 54 is
        // Low.
        val grade = when {
            score >= 80 -> "✅ High AI/SEO readiness"
            score >= 55 -> "⚠️ Medium AI/SEO readiness"
            else -> "❌ Low AI/SEO readiness"
        }

        val recs = fragment.buildRecommendations(
            statusCode = status,
            noindex = indexBlocked,
            snippetsLimited = snippetLimited,
            title = title,
            description = description,
            canonical = canonical,
            h1Count = h1Count,
            jsonLdCount = ldJsonBlocks,
            jsonLdValidCount = ldJsonBlocksJson,
            hasRobotsTxt = robotsTxtFound,
            blockedBots = robotsTxtBlockedAiBots,
            hasLlmsTxt = llmsTxtFound,
            hasSitemap = sitemapFound
        )

        // Lines for googlebot, bingbot, Twitter card and robots.txt bot blocks appear only when
        // their value is non-blank. Every other line is always written.
        val report = buildString {
            append("🤖 AI Readiness Report\n\n")
            append("URL: ").append(finalUrl).append('\n')
            append("Host: ").append(if (host.isBlank()) "Unknown" else host).append('\n')
            append("HTTP: ").append(if (https) "HTTPS ✅" else "Not HTTPS ⚠️").append('\n')
            // A status of zero or below is shown as "Unknown" rather than as a number.
            append("Status: ").append(if (status > 0) status else "Unknown").append('\n')
            append("Content-Type: ").append(if (contentType.isNullOrBlank()) "Unknown" else contentType).append('\n')
            append("Fetch time: \"").append(fetchMs).append("\" ms\n\n")

            append("Indexing controls (reliable):\n")
            append("• meta robots: ").append(if (metaRobots.isBlank()) "Not found" else metaRobots).append('\n')
            if (googlebotMeta.isBlank().not()) append("• meta googlebot: ").append(googlebotMeta).append('\n')
            if (bingbotMeta.isBlank().not()) append("• meta bingbot: ").append(bingbotMeta).append('\n')
            append("• Index blocked by meta: ").append(if (indexBlocked) "YES ❌" else "No ✅").append('\n')
            append("• Snippet limited by meta: ").append(if (snippetLimited) "YES ⚠️" else "No ✅").append("\n\n")

            append("Content + structure (reliable):\n")
            append("• Title: ").append(if (title.isBlank()) "Missing ❌" else "OK ✅").append('\n')
            append("• Meta description: ").append(if (description.isBlank()) "Missing ⚠️" else "OK ✅").append('\n')
            append("• H1 count: ").append(h1Count).append(" ").append(if (h1Count == 1) "✅" else "⚠️").append('\n')
            append("• Canonical: ").append(if (canonical.isBlank()) "Missing ⚠️" else "OK ✅").append('\n')
            append("• Hreflang alternates: ").append(hreflangCount).append("\n\n")

            append("Structured data (reliable):\n")
            append("• LD+JSON blocks: ").append(ldJsonBlocks).append('\n')
            append("• LD+JSON valid JSON blocks: ").append(ldJsonBlocksJson).append(" ").append(if (ldJsonBlocksJson > 0) "✅" else "⚠️").append("\n\n")

            append("Sharing signals (useful):\n")
            // OpenGraph counts as present if any one of title, description or image is non-blank.
            append("• OpenGraph: ").append(if (ogTitle.isBlank() && ogDesc.isBlank() && ogImage.isBlank()) "Missing ⚠️" else "Present ✅").append('\n')
            if (twitterCard.isBlank().not()) append("• Twitter card: ").append(twitterCard).append('\n')
            append("• Viewport meta: ").append(if (hasViewport) "Present ✅" else "Missing ⚠️").append('\n')
            append("• Web manifest: ").append(if (hasManifest) "Present ✅" else "Missing ⚠️").append("\n\n")

            append("AI access signals (best-effort):\n")
            append("• ai-access meta: ").append(if (aiAccessMeta.isBlank()) "Not found" else aiAccessMeta).append('\n')
            append("• robots.txt: ").append(if (robotsTxtFound) "Found ✅" else "Not found ⚠️").append('\n')
            if (robotsTxtBody.isNotBlank()) {
                append("• AI bot blocks in robots.txt: ")
                append(if (robotsTxtBlockedAiBots.isEmpty()) "No explicit AI-bot blocks detected" else robotsTxtBlockedAiBots.joinToString(", "))
                append('\n')
            }
            append("• llms.txt: ").append(if (llmsTxtFound) "Found ✅" else "Not found (optional)").append('\n')
            append("• sitemap.xml: ").append(if (sitemapFound) "Found ✅" else "Not found ⚠️").append("\n\n")

            append("Score: ").append(score).append(" / 100\n")
            append("Overall: ").append(grade).append("\n\n")
            append(recs)
        }

        // Jsoup's get() blocks the calling thread, so only the view update and its follow-up work
        // move to the Main dispatcher.
        launch(Dispatchers.Main) {
            readinessReportCoroutine(view, report, fragment, finalUrl, score, grade, status, indexBlocked,
                robotsTxtFound, ldJsonBlocksJson, ldJsonBlocks, canonical, title, description)
        }
    } catch (e: Exception) {
        // Every exception in the try block ends here and replaces the view text; a null message
        // becomes "Unknown error".
        launch(Dispatchers.Main) { view.text = "❌ Error: ${e.localizedMessage ?: "Unknown error"}" }
    }
}
