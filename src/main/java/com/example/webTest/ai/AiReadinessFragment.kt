/*
 * Checks how ready a web page is for search and AI crawlers. The fragment itself only hands the
 * URL field, the result view and itself to an AnalyzeClickListener on the analyze button. The
 * helpers it exposes fall into three groups: blocking OkHttp fetchers that share one client and
 * turn every failure into an empty, false or zero result; parsers for robots meta values,
 * robots.txt groups and JSON-LD blocks; and builders for a numeric score and a recommendations
 * text. Apart from that client, the helpers keep no state between calls.
 */
package com.example.webTest.ai

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.example.webTest.R
import java.net.URI
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONArray
import org.json.JSONObject
import app.readiness.AnalyzeClickListener
import app.readiness.HeadInfo
import app.readiness.RobotsMetaDirectives

class AiReadinessFragment : Fragment() {

    /**
     * The client is built on first use and shared by all three fetchers, so they share its
     * connection pool.
     */
    private val httpClient by lazy {
        OkHttpClient()
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {

        val root = inflater.inflate(R.layout.fragment_ai_readiness, container, false)

        val urlInput = root.findViewById<EditText>(R.id.aiUrlInput)
        val analyzeBtn = root.findViewById<Button>(R.id.aiAnalyzeBtn)
        val resultsText = root.findViewById<TextView>(R.id.aiResultsText)

        analyzeBtn.setOnClickListener(
            AnalyzeClickListener(
                urlInput,
                resultsText,
                this
            )
        )

        return root
    }

    fun computeScore(
        statusCode: Int,
        hasTitle: Boolean,
        noindex: Boolean,
        hasRobotsTxt: Boolean,
        hasLlmsTxt: Boolean,
        hasSitemap: Boolean,
        h1Count: Int,
        hasValidJsonLd: Boolean
    ): Int {
        // Each check adds its points on its own. The positive checks total at most 93, and noindex
        // costs 30, so the result can be negative. Example: status 301, a title, no noindex,
        // robots.txt, a sitemap and two H1s, with no llms.txt and no valid JSON-LD, gives
        // 10+10+20+10+8+12 = 70.
        var score = 0
        score += if (statusCode in 200..299) 20 else if (statusCode in 300..399) 10 else 0
        score += if (hasTitle) 10 else 0
        score += if (!noindex) 20 else -30
        score += if (hasRobotsTxt) 10 else 0
        score += if (hasLlmsTxt) 8 else 0
        score += if (hasSitemap) 8 else 0
        score += if (h1Count > 0) 12 else 0
        score += if (hasValidJsonLd) 5 else 0
        return score.coerceAtMost(100)
    }

    fun buildRobotsTxtUrl(url: String): String {
        return runCatching {
            val u = URI(url)
            val scheme = u.scheme ?: "https"
            val host = u.host ?: return ""
            "$scheme://$host/robots.txt"
        }.getOrDefault("")
    }

    /**
     * Follows the same rules as buildRobotsTxtUrl. The path goes after a single slash, so a path
     * that starts with one produces a double slash.
     */
    fun buildUrlForPath(url: String, path: String): String {
        return runCatching {
            val u = URI(url)
            val scheme = u.scheme ?: "https"
            val host = u.host ?: return ""
            "$scheme://$host/$path"
        }.getOrDefault("")
    }

    fun parseRobotsMeta(value: String): RobotsMetaDirectives {
        // Supports values like: "noindex, nofollow" or "NOINDEX, NOSNIPPET, max-snippet:0"
        val parts = value.lowercase()
            .split(",")
            .map { it.trim() }
            .filter { it.isNotEmpty() }
            .toSet()

        // Tokens are split only at commas, so a space-separated value like noindex nofollow
        // becomes one token and matches nothing. Lowercasing first lets NOINDEX count.
        val noindex = parts.contains("noindex")
        val nosnippet = parts.contains("nosnippet")
        // The text after the colon is trimmed, so max-snippet: 0 counts, but a space before the
        // colon fails the prefix check.
        val maxSnippetZero = parts.any { it.startsWith("max-snippet:") && it.substringAfter("max-snippet:", it).trim() == "0" }
        val maxImagePreviewNone = parts.any { it.startsWith("max-image-preview:") && it.substringAfter("max-image-preview:", it).trim() == "none" }

        return RobotsMetaDirectives(
            noindex = noindex,
            nosnippet = nosnippet,
            maxSnippetZero = maxSnippetZero,
            maxImagePreviewNone = maxImagePreviewNone
        )
    }

    /**
     * Returns one bot=BLOCKED entry for each listed bot whose own user-agent group disallows the
     * whole site. A * group is never taken as naming any bot.
     */
    fun findBlockedAiBots(robots: String): ArrayList<String> {
        val bots = listOf("GPTBot", "OAI-SearchBot", "ClaudeBot", "Claude-User", "Claude-SearchBot", "Google-Extended")
        val blocked = arrayListOf<String>()

        // VERY simple parser:
        // finds "user-agent: X" then checks next lines for "disallow: /"
        for (bot in bots) {
            // Only whole-line # comments are removed, so in Disallow: / # note the rule becomes /
            // # note, which no longer equals /.
            val lines = robots
                .lines()
                .map { it.trim() }
                .filter { it.isNotEmpty() && !it.startsWith("#") }

            var inBlock = false
            var isBlocked = false
            // Consecutive user-agent lines open one group together.
            var inHeader = false

            for (line in lines) {
                val lower = line.lowercase()
                if (lower.startsWith("user-agent:")) {
                    val ua = line.substringAfter(":", "").trim()
                    // A new group ends a block that already blocks this bot
                    if (inBlock && isBlocked) break
                    // Consecutive user-agent lines share one group. With User-agent: GPTBot, then
                    // User-agent: ClaudeBot, then Disallow: /, the ClaudeBot pass enters the block
                    // on the second line through inHeader, and the GPTBot pass stays in it.
                    inBlock = ua.equals(bot, ignoreCase = true) || (inHeader && inBlock)
                    inHeader = true
                    // Each group starts unblocked. A group that did not block this bot is dropped,
                    // so a later matching group can still be found.
                    isBlocked = false
                    continue
                }
                inHeader = false
                if (inBlock) {
                    if (lower.startsWith("disallow:")) {
                        val rule = line.substringAfter(":", "").trim()
                        if (rule == "/" || rule == "/*") isBlocked = true
                    }
                    // Allow: / lifts the block
                    if (lower.startsWith("allow:")) {
                        val rule = line.substringAfter(":", "").trim()
                        // Rules apply in file order and the last whole-site rule wins. Disallow: /
                        // followed by Allow: / leaves the bot unblocked, and partial paths such as
                        // /private change nothing.
                        if (rule == "/" || rule == "/*") isBlocked = false
                    }
                }
            }

            // This check catches a blocking group that runs to the end of the file, where the
            // break above never fires.
            if (inBlock && isBlocked) {
                blocked.add("$bot=BLOCKED")
            }
        }
        return blocked
    }

    fun countValidJsonLd(blocks: ArrayList<String>): Int {
        var valid = 0
        for (b in blocks) {
            val trimmed = b.trim()
            if (trimmed.isBlank()) continue
            // accept object or array JSON
            val ok = runCatching {
                when {
                    trimmed.startsWith("{") -> JSONObject(trimmed).let { true }
                    trimmed.startsWith("[") -> JSONArray(trimmed).let { true }
                    else -> false
                }
            }.getOrDefault(false)
            if (ok) valid++
        }
        return valid
    }

    fun buildRecommendations(
        statusCode: Int,
        noindex: Boolean,
        snippetsLimited: Boolean,
        title: String,
        description: String,
        canonical: String,
        h1Count: Int,
        jsonLdCount: Int,
        jsonLdValidCount: Int,
        hasRobotsTxt: Boolean,
        blockedBots: List<String>,
        hasLlmsTxt: Boolean,
        hasSitemap: Boolean
    ): String {
        // Adds one bullet for each failed check, in a fixed order, after a header line, so the
        // result is never empty. The status bullet also fires for 3xx codes, and bot blocks are
        // reported only when robots.txt exists.
        val sb = StringBuilder()
        sb.append("Recommendations (actionable):\n")

        if (statusCode !in 200..299) {
            sb.append("• Fix HTTP status to 200 (avoid 4xx/5xx). Redirects are OK, but final should be 200.\n")
        }
        if (noindex) {
            sb.append("• Your meta robots blocks indexing (noindex). If this page should be discoverable, remove noindex.\n")
        }
        if (snippetsLimited) {
            sb.append("• Snippets are limited (nosnippet/max-snippet:0/max-image-preview:none). This can reduce visibility in AI answers and search.\n")
        }

        if (title.isBlank()) sb.append("• Add a clear <title> (important for search + AI understanding).\n")
        if (description.isBlank()) sb.append("• Add meta description (helps snippet + summarization).\n")
        if (h1Count != 1) sb.append("• Use exactly 1 H1 on the page (clear topic signal).\n")
        if (canonical.isBlank()) sb.append("• Add rel=canonical to avoid duplicate URL confusion.\n")

        // Invalid JSON-LD is reported only when no block parsed at all, so one valid block among
        // broken ones raises nothing.
        if (jsonLdCount == 0) sb.append("• Add structured data (JSON-LD) for content type (Article/Organization/Product/etc.).\n")
        else if (jsonLdValidCount == 0) sb.append("• Your JSON-LD exists but is not valid JSON. Fix formatting.\n")

        if (!hasRobotsTxt) sb.append("• Add robots.txt (basic hygiene). Also useful to control AI crawlers.\n")
        else {
            if (blockedBots.isNotEmpty()) {
                sb.append("• robots.txt blocks some AI bots: ${blockedBots.joinToString(", ")}\n")
                sb.append("  If you want AI visibility, allow the bots you care about.\n")
            } else {
                sb.append("• robots.txt: no explicit AI-bot blocks detected (good for discovery).\n")
            }
        }

        if (!hasSitemap) sb.append("• Add /sitemap.xml and link it in robots.txt (helps discovery).\n")

        if (!hasLlmsTxt) sb.append("• Optional: add /llms.txt with clean, model-friendly content summary.\n")

        return sb.toString()
    }

    // ------------------------------------------------------------
    // HTTP helpers
    // ------------------------------------------------------------

    fun fetchHeadInfo(url: String): HeadInfo {
        // execute blocks the calling thread. finalUrl is the URL of the response's request, which
        // is the last hop after OkHttp follows redirects. An invalid URL or any network error
        // gives HeadInfo(0, "", "").
        return runCatching {
            val req = Request.Builder()
                .url(url)
                .header("User-Agent", "Mozilla/5.0 (Android) webTest/1.0")
                .head()
                .build()

            httpClient.newCall(req).execute().use { resp ->
                val status = resp.code
                val contentType = resp.header("Content-Type") ?: ""
                val finalUrl = resp.request.url.toString()
                HeadInfo(status, contentType, finalUrl)
            }
        }.getOrDefault(HeadInfo(0, "", ""))
    }

    fun fetchBody(url: String): String {
        if (url.isBlank()) return ""
        return runCatching {
            val req = Request.Builder()
                .url(url)
                .header("User-Agent", "Mozilla/5.0 (Android) webTest/1.0")
                .get()
                .build()

            httpClient.newCall(req).execute().use { resp ->
                if (!resp.isSuccessful) return ""
                resp.body?.string() ?: ""
            }
        }.getOrDefault("")
    }

    fun hasResponseBody(url: String): Boolean {
        if (url.isBlank()) return false
        return runCatching {
            val req = Request.Builder()
                .url(url)
                .header("User-Agent", "Mozilla/5.0 (Android) webTest/1.0")
                .get()
                .build()

            httpClient.newCall(req).execute().use { resp ->
                if (!resp.isSuccessful) return false
                // contentLength is -1 when the length is unknown, as with chunked transfer, so
                // such bodies count as present. Only a declared length of 0 or a missing body
                // gives false.
                val body = resp.body
                (body?.contentLength() ?: 0L) != 0L
            }
        }.getOrDefault(false)
    }
}
