/*
 * Builds two human-readable reports from website audit data: a styled Android text report from a
 * PageSpeed response, and a plain-text status summary from a page audit result. buildReport first
 * turns audits, category scores and CrUX metrics into strings through the small formatting
 * helpers. It then writes them section by section through appendRow, which centers each line,
 * bolds the label and colors the value according to its text. The lookup helpers return "N/A" when
 * an audit, score or metric is missing, so a sparse response still produces the full section
 * layout. The object keeps no state, and each call builds a new builder or string.
 */
package app.synotra

import android.graphics.Color
import android.graphics.Typeface
import android.text.Layout
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.style.AlignmentSpan
import android.text.style.ForegroundColorSpan
import android.text.style.StyleSpan
import com.example.webTest.api.Audit
import com.example.webTest.api.AuditDetails
import com.example.webTest.api.LoadingExperience
import com.example.webTest.api.PageSpeedResponse
import com.example.webTest.api.ScoreCategory
import seo.audit.PageAuditResult
import kotlin.math.roundToInt

/**
 * Holds only functions and no fields, so calls never affect each other.
 */
object PageSpeedReport {
    /**
     * Computes every value up front and then appends sections in a fixed order; strategy is
     * printed exactly as passed. If lighthouseResult is null, every audit row reads "N/A", the
     * check sections show only their headings, and the issue sections are left out.
     */
    fun buildReport(response: PageSpeedResponse, strategy: String): SpannableStringBuilder {
        val lighthouse = response.lighthouseResult
        // The empty-map fallback lets each lookup below return "N/A" without separate null checks.
        val audits = lighthouse?.audits ?: emptyMap()

        fun auditValue(id: String): String = formatAuditValue(id, audits)

        val fcp = auditValue("first-contentful-paint")
        val lcp = auditValue("largest-contentful-paint")
        val cls = auditValue("cumulative-layout-shift")
        val tti = auditValue("interactive")
        val inp = auditValue("interaction-to-next-paint")
        val maxFid = auditValue("max-potential-fid")
        val fmp = auditValue("first-meaningful-paint")
        val speedIndex = auditValue("speed-index")
        val tbt = auditValue("total-blocking-time")
        val ttfb = auditValue("server-response-time")
        val mainThread = auditValue("mainthread-work-breakdown")
        val bootup = auditValue("bootup-time")
        // describeAudit yields status text such as "PASS • …", which appendRow colors. The
        // auditValue results are raw display text and are colored only when they happen to match
        // appendRow's rules.
        val diagnosticsStatus = describeAudit("diagnostics", audits)
        val networkRtt = auditValue("network-rtt")
        val networkServerLatency = auditValue("network-server-latency")
        val totalByteWeight = auditValue("total-byte-weight")
        val domSize = auditValue("dom-size")
        val redirects = auditValue("redirects")
        val networkRequests = auditValue("network-requests")
        val resourceSummary = auditValue("resource-summary")
        val http2Status = describeAudit("uses-http2", audits)
        val fontDisplayStatus = describeAudit("font-display", audits)
        val passiveListeners = describeAudit("uses-passive-event-listeners", audits)
        val renderBlocking = describeAudit("render-blocking-resources", audits)
        val unusedCss = describeAudit("unused-css-rules", audits)
        val unusedJs = describeAudit("unused-javascript", audits)
        val textCompression = describeAudit("uses-text-compression", audits)
        val cacheTtl = describeAudit("uses-long-cache-ttl", audits)

        // Only ids present in audits are printed, in this list order. Several also appear among
        // the "Important Optimization Checks" rows, so their audits can be reported twice.
        val opportunityIds = listOf(
            "render-blocking-resources",
            "unused-css-rules",
            "unused-javascript",
            "unminified-javascript",
            "unminified-css",
            "uses-text-compression",
            "uses-long-cache-ttl",
            "uses-rel-preload",
            "uses-rel-preconnect",
            "offscreen-images",
            "uses-optimized-images",
            "modern-image-formats",
            "uses-webp-images",
            "uses-responsive-images",
            "efficient-animated-content"
        )

        // Scores become 0–100 integer strings, which appendRow colors by band.
        val perfScore = formatScore(lighthouse?.categories?.performance)
        val seoScore = formatScore(lighthouse?.categories?.seo)
        val a11yScore = formatScore(lighthouse?.categories?.accessibility)
        val bestPracticesScore = formatScore(lighthouse?.categories?.bestPractices)

        val crux = response.loadingExperience
        val originCrux = response.originLoadingExperience
        // Both local helpers share formatCruxMetric and differ only in whether they read URL-level
        // or origin-level CrUX data.
        fun cruxLine(label: String, metricKey: String): String =
            formatCruxMetric(crux, label, metricKey)

        fun originLine(label: String, metricKey: String): String =
            formatCruxMetric(originCrux, label, metricKey)

        // Each list holds at most five lines taken from that category's auditRefs. An empty list
        // removes its "Top … Issues" section entirely.
        val seoIssues = collectIssues(audits, lighthouse?.categories?.seo)
        val a11yIssues = collectIssues(audits, lighthouse?.categories?.accessibility)
        val bestIssues = collectIssues(audits, lighthouse?.categories?.bestPractices)
        // "image-alt" and "document-title" also appear in a11yCheckIds, so when present those
        // audits print in both sections.
        val seoCheckIds = listOf(
            "is-crawlable",
            "robots-txt",
            "document-title",
            "meta-description",
            "http-status-code",
            "link-text",
            "crawlable-anchors",
            "image-alt",
            "hreflang",
            "canonical",
            "structured-data",
            "font-size",
            "tap-targets"
        )
        val a11yCheckIds = listOf(
            "color-contrast",
            "image-alt",
            "label",
            "link-name",
            "button-name",
            "html-has-lang",
            "document-title"
        )
        val bestCheckIds = listOf(
            "errors-in-console",
            "image-aspect-ratio",
            "is-on-https",
            "no-vulnerable-libraries",
            "geolocation-on-start",
            "notification-on-start"
        )

        return SpannableStringBuilder().apply {
            // The span range includes the trailing newline so the paragraph-level AlignmentSpan
            // covers the whole line. EXCLUSIVE_EXCLUSIVE keeps text appended later from inheriting
            // these styles.
            val startHeader = length
            append("MEASUREMENTS")
            append("\n")
            val endHeader = length
            setSpan(AlignmentSpan.Standard(Layout.Alignment.ALIGN_CENTER), startHeader, endHeader, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
            setSpan(StyleSpan(Typeface.BOLD), startHeader, endHeader, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
            setSpan(ForegroundColorSpan(Color.BLACK), startHeader, endHeader, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
            appendRow("Strategy:", strategy)
            appendRow("Final URL:", lighthouse?.finalUrl ?: "N/A")
            append("\n")
            // A single-space value turns a row into a subheading: appendRow trims it to blank and
            // colors it dark gray.
            appendRow("What this report measures:", " ")
            appendRow("Scope:", "This report combines page performance, technical SEO, accessibility and real user experience signals for the tested URL.")
            appendRow("Page vs domain:", "Most metrics are page based, while CrUX origin data reflects broader domain or origin level behavior.")
            appendRow("Performance:", "It measures loading speed, rendering delays, layout stability, responsiveness and optimization opportunities.")
            appendRow("SEO and quality:", "It also checks crawlability, metadata, structured signals, technical quality and other search related indicators.")
            appendRow("AI note:", "AI readiness is shown in a separate section, while this block focuses on performance and technical quality metrics.")
            append("\n")

            appendRow("Performance:", perfScore)
            appendRow("SEO:", seoScore)
            appendRow("Accessibility:", a11yScore)
            appendRow("Best Practices:", bestPracticesScore)
            append("\n")

            appendRow("First Contentful Paint (FCP):", fcp)
            appendRow("Largest Contentful Paint (LCP):", lcp)
            appendRow("Cumulative Layout Shift (CLS):", cls)
            appendRow("Time to Interactive (TTI):", tti)

            appendRow("Interaction to Next Paint (INP):", inp)
            appendRow("Max Potential FID:", maxFid)
            appendRow("First Meaningful Paint:", fmp)
            append("\n")

            appendRow("Speed Index:", speedIndex)
            appendRow("Total Blocking Time:", tbt)
            appendRow("Time to First Byte:", ttfb)
            appendRow("Main Thread Work:", mainThread)
            appendRow("Bootup Time:", bootup)
            appendRow("Diagnostics:", diagnosticsStatus)
            appendRow("Network RTT:", networkRtt)
            appendRow("Server Latency:", networkServerLatency)
            append("\n")

            appendRow("Total Page Weight:", totalByteWeight)
            appendRow("DOM Size:", domSize)
            appendRow("Redirects Audit:", redirects)
            appendRow("Network Requests:", networkRequests)
            appendRow("Resource Summary:", resourceSummary)
            append("\n")

            appendRow("Technical Delivery Checks:", " ")
            appendRow("Uses HTTP/2:", http2Status)
            appendRow("Font Display:", fontDisplayStatus)
            appendRow("Passive Event Listeners:", passiveListeners)
            append("\n")

            appendRow("Important Optimization Checks:", " ")
            appendRow("Render Blocking Resources:", renderBlocking)
            appendRow("Unused CSS Rules:", unusedCss)
            appendRow("Unused JavaScript:", unusedJs)
            appendRow("Text Compression:", textCompression)
            appendRow("Long Cache TTL:", cacheTtl)
            append("\n")

            appendRow("Opportunities (savings):", " ")
            // Savings figures from the audit details are preferred; when neither figure exists,
            // the row falls back to formatAuditValue. Example: ms=450 and bytes=3000 give "save
            // 450ms • save 2 KiB".
            opportunityIds.forEach { id ->
                val audit = audits[id] ?: return@forEach
                val label = audit.title ?: id

                val (ms, bytes) = savingsOf(audit)

                val value = if (ms != null || bytes != null) {
                    val parts = ArrayList<String>(2)
                    if (ms != null) parts.add("save ${ms}ms")
                    // Integer division truncates, so 3000 / 1024 = 2.
                    if (bytes != null) parts.add("save ${(bytes / 1024)} KiB")
                    parts.joinToString(" \u2022 ")
                } else {
                    auditValue(id)
                }

                appendRow("$label:", value)
            }
            append("\n")

            // overallCategory is printed unchanged; a missing loadingExperience shows "N/A" in
            // gray.
            appendRow("CrUX (URL) Overall:", crux?.overallCategory ?: "N/A")
            appendRow("CrUX (URL) LCP:", cruxLine("LCP", "LARGEST_CONTENTFUL_PAINT_MS"))
            appendRow("CrUX (URL) CLS:", cruxLine("CLS", "CUMULATIVE_LAYOUT_SHIFT_SCORE"))
            appendRow("CrUX (URL) INP:", cruxLine("INP", "INTERACTION_TO_NEXT_PAINT"))
            append("\n")

            appendRow("CrUX (Origin) Overall:", originCrux?.overallCategory ?: "N/A")
            appendRow("CrUX (Origin) LCP:", originLine("LCP", "LARGEST_CONTENTFUL_PAINT_MS"))
            appendRow("CrUX (Origin) CLS:", originLine("CLS", "CUMULATIVE_LAYOUT_SHIFT_SCORE"))
            appendRow("CrUX (Origin) INP:", originLine("INP", "INTERACTION_TO_NEXT_PAINT"))
            append("\n")

            appendRow("Key SEO Checks (PSI):", " ")
            // A row's title falls back to the id. describeAudit repeats the map lookup and shows
            // "N/A" when the audit has no score.
            seoCheckIds.forEach { id ->
                val audit = audits[id] ?: return@forEach
                appendRow((audit.title ?: id) + ":", describeAudit(id, audits))
            }
            append("\n")

            appendRow("Key Accessibility Checks:", " ")
            a11yCheckIds.forEach { id ->
                val audit = audits[id] ?: return@forEach
                appendRow((audit.title ?: id) + ":", describeAudit(id, audits))
            }
            append("\n")

            appendRow("Key Best Practices Checks:", " ")
            bestCheckIds.forEach { id ->
                val audit = audits[id] ?: return@forEach
                appendRow((audit.title ?: id) + ":", describeAudit(id, audits))
            }
            append("\n")

            // Each issue line goes in a bullet row; appendRow colors it by its leading FAIL or
            // WARN.
            if (seoIssues.isNotEmpty()) {
                appendRow("Top SEO Issues:", " ")
                seoIssues.forEach { appendRow("•", it) }
                append("\n")
            }

            if (a11yIssues.isNotEmpty()) {
                appendRow("Top Accessibility Issues:", " ")
                a11yIssues.forEach { appendRow("•", it) }
                append("\n")
            }

            if (bestIssues.isNotEmpty()) {
                appendRow("Top Best Practices Issues:", " ")
                bestIssues.forEach { appendRow("•", it) }
                append("\n")
            }
        }
    }

    /**
     * Returns an unstyled string in which every section always appears. An empty redirect chain, a
     * missing canonical URL and a missing meta refresh each show "(none)" instead of being left
     * out.
     */
    fun formatCheckStatus(r: PageAuditResult): String {
        return buildString {
            appendLine("CHECK STATUS")
            appendLine()
            appendLine("Input URL:")
            appendLine("• ${r.inputUrl}")
            appendLine()
            appendLine("Final URL:")
            appendLine("• ${r.finalUrl}")
            appendLine("HTTP status:")
            appendLine("• ${r.finalStatus}")
            appendLine()

            appendLine("Redirect chain:")
            if (r.redirectChain.isEmpty()) {
                appendLine("• (none)")
            } else {
                // Hops are numbered from 1, and each shows its source, target and status code.
                r.redirectChain.forEachIndexed { index, hop ->
                    appendLine("• ${index + 1}) ${hop.from}  →  ${hop.to}  (${hop.code})")
                }
            }
            appendLine()

            appendLine("Canonical / Meta refresh:")
            appendLine("• Canonical count: ${r.canonicalCount}")
            // The host-match line appears only when a canonical URL exists, so canonicalSameHost
            // is not printed otherwise.
            if (!r.canonicalUrl.isNullOrBlank()) {
                appendLine("• Canonical: ${r.canonicalUrl}")
                appendLine("• Canonical matches final URL host: ${if (r.canonicalSameHost) "YES" else "NO"}")
            } else {
                appendLine("• Canonical: (none)")
            }
            if (!r.metaRefreshUrl.isNullOrBlank()) {
                appendLine("• Meta refresh redirect: ${r.metaRefreshUrl}")
            } else {
                appendLine("• Meta refresh redirect: (none)")
            }
            appendLine()

            appendLine("Links (from page HTML):")
            appendLine("• Internal links: ${r.internalLinksCount}")
            appendLine("• External links: ${r.externalLinksCount}")
            appendLine("• Unique links total: ${r.uniqueLinksCount}")
            appendLine()

            appendLine("Broken/Redirect link checks (sample):")
            appendLine("• Checked: ${r.linkChecksChecked}")
            // These counts are list sizes, while "Checked" comes from a separate field. The detail
            // lists below show at most the first 15 entries each.
            appendLine("• Broken (>=400 or no response): ${r.linkChecksBroken.size}")
            appendLine("• Redirected (301/302/307/308): ${r.linkChecksRedirected.size}")

            if (r.linkChecksBroken.isNotEmpty()) {
                appendLine()
                appendLine("Broken (top):")
                r.linkChecksBroken.take(15).forEach {
                    appendLine("• ${it.url}")
                    // The error suffix is added only when the error text is not blank.
                    appendLine("  - status=${it.status}${if (it.error.isNotBlank()) ", error=${it.error}" else ""}")
                }
            }

            if (r.linkChecksRedirected.isNotEmpty()) {
                appendLine()
                appendLine("Redirected (top):")
                r.linkChecksRedirected.take(15).forEach {
                    appendLine("• ${it.url}")
                    appendLine("  - status=${it.status}${if (it.location.isNotBlank()) ", location=${it.location}" else ""}")
                }
            }
            appendLine()

            appendLine("Resources:")
            appendLine("• CSS: ${r.cssCount} (3rd-party: ${r.cssThirdParty})")
            appendLine("• JS: ${r.jsCount} (3rd-party: ${r.jsThirdParty})")
            appendLine("• Images: ${r.imgCount} (3rd-party: ${r.imgThirdParty})")
            appendLine("• Fonts: ${r.fontCount} (3rd-party: ${r.fontThirdParty})")
            appendLine()

            appendLine("Media audit:")
            appendLine("• Images missing alt: ${r.imagesMissingAltCount}")
            // ifBlank replaces an empty description with "(unknown)".
            appendLine("• Largest image by width×height: ${r.largestImageDesc.ifBlank { "(unknown)" }}")
            appendLine("• WebP present: ${if (r.hasWebp) "YES" else "NO"}")
            appendLine("• AVIF present: ${if (r.hasAvif) "YES" else "NO"}")
            appendLine("• Lazy-loading (loading=\"lazy\") images: ${r.lazyImagesCount}")
            appendLine("• Video embeds (YouTube/Vimeo iframes): ${r.videoEmbedsCount}")
        }
    }

    /**
     * Appends "label value\n" as one paragraph. Because the alignment span includes the newline,
     * Android treats the whole row as a centered paragraph, and consecutive rows do not share
     * spans.
     */
    fun SpannableStringBuilder.appendRow(label: String, value: String) {
        val lineStart = length

        val labelStart = length
        append(label)
        val labelEnd = length

        append(" ")

        val valueStart = length
        append(value)
        val valueEnd = length

        append("\n")
        val lineEnd = length

        setSpan(
            AlignmentSpan.Standard(Layout.Alignment.ALIGN_CENTER),
            lineStart,
            lineEnd,
            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
        )

        setSpan(StyleSpan(Typeface.BOLD), labelStart, labelEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)

        // The color comes from the trimmed value, and the first matching rule wins. Exact
        // YES/NO/N/A matches come before the substring tests. FAIL is tested before WARN and PASS,
        // so a value containing both "FAIL" and "PASS" gets the FAIL color.
        val v = value.trim()
        val color = when {
            v.isBlank() -> Color.DKGRAY
            v.equals("N/A", true) || v.equals("—", true) -> Color.GRAY

            v.equals("YES", true) -> Color.parseColor("#1B5E20")
            v.equals("NO", true) -> Color.parseColor("#B71C1C")

            // The substring tests ignore case, so "FAIL" or "WARN" anywhere inside display text
            // also sets the color.
            v.contains("FAIL", true) || v.contains("❌") -> Color.parseColor("#B71C1C")
            v.contains("WARN", true) -> Color.parseColor("#E65100")
            // Word boundaries mean "PASS • 3 items" matches while "OK" buried inside a longer word
            // does not.
            Regex("\\b(OK|PASS)\\b", RegexOption.IGNORE_CASE).containsMatchIn(v) || v.contains("✅") -> Color.parseColor("#1B5E20")

            else -> {
                // Only whole integers from 0 to 100 count as scores. "92" gets the top band, "65"
                // shares the WARN color, and "12" shares the FAIL color; "2.35s" or "150" stay
                // black.
                val n = v.toIntOrNull()
                if (n != null && n in 0..100) {
                    when {
                        n >= 90 -> Color.parseColor("#1B5E20")
                        n >= 50 -> Color.parseColor("#E65100")
                        else -> Color.parseColor("#B71C1C")
                    }
                } else {
                    Color.BLACK
                }
            }
        }

        setSpan(ForegroundColorSpan(color), valueStart, valueEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
    }

    /**
     * Maps the audit score to PASS (1 or more), FAIL (0 or less) or WARN (anything between) and
     * adds a non-blank displayValue after " • ". Example: score 0.45 with displayValue "3 items"
     * gives "WARN • 3 items". A missing audit or null score gives "N/A".
     */
    fun describeAudit(auditId: String, audits: Map<String, Audit>): String {
        val audit = audits[auditId] ?: return "N/A"
        val score = audit.score ?: return "N/A"
        val display = audit.displayValue.takeIf { !it.isNullOrBlank() }

        val status = when {
            score >= 1.0 -> "PASS"
            score <= 0.0 -> "FAIL"
            else -> "WARN"
        }
        return if (display != null) "$status • $display" else status
    }

    /**
     * Multiplies the fraction by 100 and rounds to the nearest integer, so 0.876 becomes "88" and
     * 0.5 becomes "50". A null category or score gives "N/A".
     */
    fun formatScore(category: ScoreCategory?): String {
        val score = category?.score ?: return "N/A"
        val percent = (score * 100).roundToInt()
        return percent.toString()
    }

    /**
     * Always returns "label: value • category", with "N/A" standing in for a missing percentile or
     * category. Because the result starts with the label, appendRow's exact "N/A" rule never
     * matches it.
     */
    fun formatCruxMetric(
        experience: LoadingExperience?,
        label: String,
        key: String
    ): String {
        val metric = experience?.metrics?.get(key)
        val percentile = metric?.percentile
        val category = metric?.category ?: "N/A"
        // toLong truncates the percentile, so 2310.7 prints as "2310".
        val value = if (percentile != null) percentile.toLong().toString() else "N/A"
        return "$label: $value • $category"
    }

    /**
     * A non-blank displayValue wins. Otherwise numericValue is formatted by unit: 2350 millisecond
     * → "2.35s", 204800 byte → "200 KB", 1500 element → "1500 elements", and null or unitless →
     * rounded to a whole number. Without either value the result is "N/A".
     */
    fun formatAuditValue(auditId: String, audits: Map<String, Audit>): String {
        val audit = audits[auditId] ?: return "N/A"
        val display = audit.displayValue
        if (!display.isNullOrBlank()) return display
        val numeric = audit.numericValue ?: return "N/A"
        // String.format uses the default locale, so the decimal separator follows the device
        // settings.
        return when (audit.numericUnit) {
            "millisecond" -> String.format("%.2fs", numeric / 1000.0)
            "second" -> String.format("%.2fs", numeric)
            "byte" -> String.format("%.0f KB", numeric / 1024.0)
            "element" -> String.format("%.0f elements", numeric)
            null, "unitless" -> String.format("%.0f", numeric)
            else -> String.format("%.2f %s", numeric, audit.numericUnit)
        }
    }

    /**
     * Walks the category's auditRefs in order and keeps only audits that exist, have a score and
     * score below 1. The whole list is mapped first, then cut to its first five entries.
     */
    fun collectIssues(audits: Map<String, Audit>, category: ScoreCategory?): List<String> {
        val ids = category?.auditRefs?.mapNotNull { it.id } ?: emptyList()
        return ids
            .mapNotNull { id ->
                val audit = audits[id] ?: return@mapNotNull null
                val score = audit.score ?: return@mapNotNull null
                if (score >= 1.0) return@mapNotNull null
                val title = audit.title ?: id
                val display = audit.displayValue?.takeIf { it.isNotBlank() }
                val status = when {
                    score == 0.0 -> "FAIL"
                    score < 1.0 -> "WARN"
                    else -> "OK"
                }
                // Example: score 0.0, no title and a blank displayValue for id "meta-description"
                // give "FAIL • meta-description".
                if (display != null) "$status • $title: $display" else "$status • $title"
            }
            .take(5)
    }

    // Reads the savings fields reflectively, falling back to map-shaped details.
    private fun savingsOf(audit: Audit): Pair<Long?, Long?> {
        // Without details there is nothing to read, so both values are null.
        val d = audit.details ?: return null to null

        try {
            val cls = AuditDetails::class.java
            // Fields are found by name among AuditDetails' declared fields. A field that does not
            // exist yields null here rather than an exception.
            val msField = cls.declaredFields.firstOrNull { it.name == "overallSavingsMs" }
            val bytesField = cls.declaredFields.firstOrNull { it.name == "overallSavingsBytes" }

            msField?.isAccessible = true
            bytesField?.isAccessible = true

            // Values that are not Numbers become null through as?. If d is not an AuditDetails
            // instance, get throws and the catch below takes over.
            val ms = (msField?.get(d) as? Number)?.toLong()
            val bytes = (bytesField?.get(d) as? Number)?.toLong()

            // Returns early only when at least one figure was found; otherwise control falls
            // through to the map path.
            if (ms != null || bytes != null) return ms to bytes
        } catch (t: Throwable) {
            // Reflection failed; use the map lookup below.
        }

        // Details that are not a Map yield (null, null). Otherwise the same keys are read, and
        // non-numeric entries become null.
        val map = d as? Map<*, *> ?: return null to null
        val ms = (map["overallSavingsMs"] as? Number)?.toLong()
        val bytes = (map["overallSavingsBytes"] as? Number)?.toLong()
        return ms to bytes
    }
}
