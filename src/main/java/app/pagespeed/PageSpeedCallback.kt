/*
 * Turns a PageSpeed API reply into two copies of the same report: styled text shown in the
 * fragment's result view, and a plain-text copy passed to ReportSender.send. Retrofit calls
 * onResponse or onFailure. Both first check that the fragment is still added, then hide the
 * loading indicator and show the analyze button again. onResponse formats every value once through
 * the companion's static helpers, which map absent data to "N/A". It then writes those same
 * strings, in the same section order, into both outputs. The constructor's untyped arguments are
 * cast to their expected types only when a callback runs.
 */
package app.pagespeed

import android.content.Context
import android.text.Html
import android.text.SpannableStringBuilder
import android.text.TextUtils
import android.view.Gravity
import android.view.View
import com.example.webTest.PageInsightsFragment
import com.example.webTest.api.Audit
import com.example.webTest.api.AuditDetails
import com.example.webTest.api.Categories
import com.example.webTest.api.CruxMetric
import com.example.webTest.api.LighthouseResult
import com.example.webTest.api.LoadingExperience
import com.example.webTest.api.PageSpeedResponse
import com.example.webTest.api.ScoreCategory
import report.ReportSender
import util.HashMixer
import audit.AuditType
import kotlin.jvm.internal.Ref
import kotlin.math.roundToInt
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * The Retrofit callback of the Speed screen: insightsFragment holds the PageInsightsFragment,
 * strategyName the strategy string and requestedUrlRef the requested URL (a Ref.ObjectRef).
 */
class PageSpeedCallback : Callback<PageSpeedResponse> {
    /**
     * Static helpers that turn parsed response objects into display strings; each maps an absent
     * value along its lookup path to the text N/A instead of throwing.
     */
    companion object {
        @JvmField
        var instance: PageSpeedCallback? = null

        /**
         * Multiplies the category score by 100 and rounds with roundToInt, where halves round up:
         * 0.934 gives "93" and 0.875 gives 87.5, then "88". A null category or null score gives
         * "N/A", and a NaN score makes roundToInt throw IllegalArgumentException.
         */
        @JvmStatic
        fun formatScore(category: ScoreCategory?): String {
            val score = category?.score
            return if (score != null) (score * 100).roundToInt().toString() else "N/A"
        }

        /**
         * Builds "label: percentile • category" from the metric stored under key in the
         * experience's metrics map. Each half falls back to "N/A" on its own, so a missing
         * experience, map entry or field still yields a full line such as "LCP: N/A • N/A".
         */
        @JvmStatic
        fun formatCruxMetric(
            experience: LoadingExperience?,
            label: String,
            key: String
        ): String {
            val metric: CruxMetric? = experience?.metrics?.get(key)
            val percentile = metric?.percentile
            val category = metric?.category

            // toLong drops any fractional part before printing, so 2500 prints as "2500" and 12.9
            // as "12".
            val percentileText = percentile?.let { java.lang.Long.valueOf(it.toLong()).toString() } ?: "N/A"
            val categoryText = category ?: "N/A"

            return "$label: $percentileText • $categoryText"
        }

        /**
         * Prefers the audit's own displayValue when it is non-blank; otherwise it formats
         * numericValue by numericUnit. A missing audit or a null numericValue gives "N/A", and a
         * null unit prints the number rounded to a whole value.
         */
        @JvmStatic
        fun formatAuditValue(auditKey: String, audits: Map<String, Audit>): String {
            val audit = audits[auditKey] ?: return "N/A"

            audit.displayValue
                ?.takeIf { !it.isBlank() }
                ?.let { return it }

            val numeric = audit.numericValue ?: return "N/A"
            val unit = audit.numericUnit ?: return String.format("%.0f", numeric)

            // Worked cases: 2345.6 millisecond gives "2.35s", 1.2 second gives "1.20s", 1536000
            // byte gives "1500 KB", 812 element gives "812 elements" and 42.4 unitless gives "42".
            // An unlisted unit keeps its name, so 3.14159 with "foo" gives "3.14 foo".
            // String.format uses the default locale, so the decimal separator can differ by
            // device.
            val s = when (unit) {
                "millisecond" -> String.format("%.2fs", (numeric / 1000.0))
                "second" -> String.format("%.2fs", numeric)
                "byte" -> String.format("%.0f KB", (numeric / 1024.0))
                "element" -> String.format("%.0f elements", numeric)
                "unitless" -> String.format("%.0f", numeric)
                else -> String.format("%.2f %s", numeric, audit.numericUnit)
            }
            return s
        }

        /**
         * Tries three sources in order and stops at the first that yields at least one number.
         * First come the overallSavingsMs and overallSavingsBytes fields of the audit's
         * AuditDetails, read by reflection. Next come the same keys if the details object is a Map
         * at runtime, and last comes formatAuditValue. A missing audit returns "N/A" at once.
         */
        @JvmStatic
        fun formatSavings(auditKey: String, audits: Map<String, Audit>): String {
            val audit = audits[auditKey] ?: return "N/A"
            val details: AuditDetails? = audit.details

            try {
                val obj = details
                // With null details no class is looked up, so both fields stay null and nothing is
                // added; control then falls through to the later sources.
                val cls = if (obj != null) AuditDetails::class.java else null

                // Fields are matched by declared name. If AuditDetails declares no field of that
                // name, the lookup gives null and that half is skipped.
                val msField = cls?.declaredFields?.firstOrNull { it.name == "overallSavingsMs" }
                val bytesField = cls?.declaredFields?.firstOrNull { it.name == "overallSavingsBytes" }

                // isAccessible lets get read a non-public field; any failure in this reflective
                // access lands in the catch below.
                msField?.isAccessible = true
                bytesField?.isAccessible = true

                // as? Number turns a null or non-numeric field value into null instead of
                // throwing, and that half is then left out.
                val msValue = msField?.get(obj) as? Number
                val bytesValue = bytesField?.get(obj) as? Number

                val msLong = msValue?.toLong()
                val bytesLong = bytesValue?.toLong()

                val parts = mutableListOf<String>()
                if (msLong != null) parts += "save ${msLong}ms"
                // Bytes become KiB by integer division, so 51200 gives "save 50 KiB" and 1000
                // gives "save 0 KiB". With both values present the result reads "save 1200ms •
                // save 50 KiB".
                if (bytesLong != null) parts += "save ${bytesLong / 1024} KiB"

                if (parts.isNotEmpty()) {
                    return parts.joinToString(" • ")
                }
            } catch (e: Throwable) {
                // A reflection error is logged, not rethrown, so the Map and formatAuditValue
                // fallbacks still run.
                ErrorLogger.log(e)
            }

            // Reached only when reflection produced no number. This branch applies only when the
            // details object is itself a Map, and it formats the two keys exactly as above.
            val map = details as? Map<*, *>
            if (map != null) {
                val msLong = (map["overallSavingsMs"] as? Number)?.toLong()
                val bytesLong = (map["overallSavingsBytes"] as? Number)?.toLong()

                val parts = mutableListOf<String>()
                if (msLong != null) parts += "save ${msLong}ms"
                if (bytesLong != null) parts += "save ${bytesLong / 1024} KiB"

                if (parts.isNotEmpty()) {
                    return parts.joinToString(" • ")
                }
            }

            // When no savings number is found, the audit's ordinary value is shown instead, with
            // the same fallbacks as formatAuditValue.
            return formatAuditValue(auditKey, audits)
        }

        /**
         * Same scaling and rounding as formatScore, but read from the "diagnostics" audit; a
         * missing audit or a null score gives "N/A".
         */
        @JvmStatic
        fun formatDiagnosticsScore(audits: Map<String, Audit>): String {
            val score = audits["diagnostics"]?.score
            return if (score != null) (score * 100).roundToInt().toString() else "N/A"
        }

        /**
         * Lists up to five audits of a category that scored below 1.0, in the category's auditRefs
         * order. Refs with a null id, ids with no matching audit and audits with a null score are
         * skipped. Because take(5) runs after filtering, the result holds the first five audits
         * below 1.0, not the first five refs.
         */
        @JvmStatic
        fun collectIssues(
            audits: Map<String, Audit>,
            category: ScoreCategory?
        ): List<String> {
            val auditRefs = category?.auditRefs ?: emptyList()

            return auditRefs.mapNotNull { it.id }
                .mapNotNull { auditId ->
                    val audit = audits[auditId]
                    val score = audit?.score ?: return@mapNotNull null
                    if (score >= 1.0) return@mapNotNull null

                    val title = audit.title ?: auditId
                    val value = audit.displayValue

                    // A score of 0.0 gives FAIL and any other score below 1.0 gives WARN. An audit
                    // without a title uses its id, so score 0.5, id "x" and displayValue "3 found"
                    // yield "WARN • x: 3 found". A blank or null displayValue drops the ": value"
                    // part.
                    val severity = when {
                        score == 0.0 -> "FAIL"
                        score < 1.0 -> "WARN"
                        else -> "OK"
                    }

                    if (!value.isNullOrBlank()) "$severity • $title: $value" else "$severity • $title"
                }
                .take(5)
        }
    }

    // Selects which of the roles below this instance plays.
    @JvmField
    var variant: Int = 0

    /**
     * Held as Any? and cast with as on each callback, so a value that is not a
     * PageInsightsFragment throws ClassCastException before the added check runs.
     */
    @JvmField
    var insightsFragment: Any? = null

    @JvmField
    var strategyName: Any? = null

    /**
     * Read only at the end of a successful onResponse, after the screen text is set. There it is
     * cast to Ref.ObjectRef, and its element is cast to String.
     */
    @JvmField
    var requestedUrlRef: Any? = null

    /**
     * Runs when the request fails without an HTTP reply. It returns at once if the fragment is no
     * longer added, so the views of a detached screen are never touched. htmlEncode escapes
     * characters such as < and & in the throwable's message, so the message renders as text inside
     * the HTML wrapper rather than as markup.
     */
    override fun onFailure(call: Call<PageSpeedResponse>, t: Throwable) {
        val fragment = insightsFragment as PageInsightsFragment
        if (!fragment.isAdded()) {
            return
        }
        fragment.loadingIndicator.setVisibility(View.GONE)
        fragment.analyzeButton.setVisibility(View.VISIBLE)
        val message = HashMixer.wrapText(
            "<b><font color='#111111'>❌ API call failed: ",
            t.message?.let { TextUtils.htmlEncode(it) },
            "</font></b>"
        )
        fragment.resultText.setText(Html.fromHtml(message, Html.FROM_HTML_MODE_LEGACY))
    }

    /**
     * Called for any HTTP reply. After the added check, it hides the loading indicator and shows
     * the analyze button before looking at the status, so the user can retry on both the error
     * path and the success path. A status outside 200–299 shows only the code. A success fills the
     * result view and then sends a plain copy of the report.
     */
    override fun onResponse(call: Call<PageSpeedResponse>, response: Response<PageSpeedResponse>) {
        val fragment = insightsFragment as PageInsightsFragment
        if (!fragment.isAdded()) {
            return
        }
        // The static getters can return null; that case is raised as
        // UninitializedPropertyAccessException, which leaves this callback uncaught.
        val loadingIndicator: View = PageInsightsFragment.getLoadingIndicator(fragment)
            ?: throw UninitializedPropertyAccessException("lateinit property loadingIndicator has not been initialized")
        loadingIndicator.setVisibility(View.GONE)
        val analyzeButton: View = PageInsightsFragment.getAnalyzeButton(fragment)
            ?: throw UninitializedPropertyAccessException("lateinit property analyzeButton has not been initialized")
        analyzeButton.setVisibility(View.VISIBLE)
        if (!response.isSuccessful()) {
            val message = HashMixer.wrapNumber(response.code(), "<b><font color='#111111'>❌ Error: ", "</font></b>")
            fragment.resultText.setText(Html.fromHtml(message, Html.FROM_HTML_MODE_LEGACY))
            return
        }
        // The body can be null even on success. Every lookup below is null-safe, so a null body
        // gives N/A for all values, empty audits and no issue sections.
        val data: PageSpeedResponse? = response.body()
        val result: LighthouseResult? = data?.lighthouseResult
        val audits: Map<String, Audit> = result?.audits ?: emptyMap()
        val categories: Categories? = result?.categories
        val perf: String = formatScore(categories?.performance)
        val seo: String = formatScore(categories?.seo)
        val accessibility: String = formatScore(categories?.accessibility)
        val bestPractices: String = formatScore(categories?.bestPractices)
        val pwa: String = formatScore(categories?.pwa)
        val loadingExperience: LoadingExperience? = data?.loadingExperience
        val originLoadingExperience: LoadingExperience? = data?.originLoadingExperience
        // Each value is computed once and reused by both the styled screen text and the plain
        // report.
        val seoIssues: List<String> = collectIssues(audits, categories?.seo)
        val accessibilityIssues: List<String> = collectIssues(audits, categories?.accessibility)
        val bestPracticesIssues: List<String> = collectIssues(audits, categories?.bestPractices)
        val fcp: String = formatAuditValue("first-contentful-paint", audits)
        val lcp: String = formatAuditValue("largest-contentful-paint", audits)
        val cls: String = formatAuditValue("cumulative-layout-shift", audits)
        val tti: String = formatAuditValue("interactive", audits)
        val inp: String = formatAuditValue("interaction-to-next-paint", audits)
        val maxPotentialFid: String = formatAuditValue("max-potential-fid", audits)
        val firstMeaningfulPaint: String = formatAuditValue("first-meaningful-paint", audits)
        val speedIndex: String = formatAuditValue("speed-index", audits)
        val totalBlockingTime: String = formatAuditValue("total-blocking-time", audits)
        val serverResponseTime: String = formatAuditValue("server-response-time", audits)
        val redirects: String = formatAuditValue("redirects", audits)
        val networkRequests: String = formatAuditValue("network-requests", audits)
        val networkRtt: String = formatAuditValue("network-rtt", audits)
        val networkServerLatency: String = formatAuditValue("network-server-latency", audits)
        val mainThreadWork: String = formatAuditValue("mainthread-work-breakdown", audits)
        val bootupTime: String = formatAuditValue("bootup-time", audits)
        val domSize: String = formatAuditValue("dom-size", audits)
        val usesHttp2: String = formatAuditValue("uses-http2", audits)
        val passiveListeners: String = formatAuditValue("uses-passive-event-listeners", audits)
        val fontDisplay: String = formatAuditValue("font-display", audits)
        val totalByteWeight: String = formatAuditValue("total-byte-weight", audits)
        val diagnosticsScore: String = formatDiagnosticsScore(audits)
        val resourceSummary: String = formatAuditValue("resource-summary", audits)
        // The order of this list sets the order of the savings lines. Keys absent from audits are
        // left out of both outputs.
        val savingsAuditKeys: List<String> = listOf(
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
        // The heading color and horizontal centering apply to the whole result view, not only to
        // heading lines.
        fragment.resultText.setTextColor(PageInsightsFragment.getHeadingColor(fragment))
        fragment.resultText.setGravity(Gravity.CENTER_HORIZONTAL)
        val formatted: SpannableStringBuilder = SpannableStringBuilder()
        PageInsightsFragment.appendHeading(fragment, formatted, "WHAT THIS ANALYSIS MEASURES")
        PageInsightsFragment.appendLabeledValue(fragment, formatted, "Scope:", "This analysis primarily measures the specific page URL you entered.")
        PageInsightsFragment.appendLabeledValue(fragment, formatted, "Page metrics:", "Performance, SEO, accessibility, best practices and PWA scores are calculated for that exact page.")
        PageInsightsFragment.appendLabeledValue(fragment, formatted, "Technical checks:", "It also measures load speed, Core Web Vitals, page weight, DOM size, requests and optimization opportunities.")
        PageInsightsFragment.appendLabeledValue(fragment, formatted, "Real user data:", "Some values come from Chrome UX data and reflect real user experience when available.")
        PageInsightsFragment.appendLabeledValue(fragment, formatted, "Domain or page:", "Lighthouse results are page-based, while origin data represents the wider domain or origin.")
        PageInsightsFragment.appendBlankLine(fragment, formatted)
        PageInsightsFragment.appendHeading(fragment, formatted, "PAGE INSIGHTS SUMMARY")
        // In this role strategyName holds the strategy string.
        val strategy = strategyName as String
        // strategy was cast before anything was appended. A value that is not a String throws
        // there, leaving the result view's earlier text in place, though its color and gravity
        // have already changed.
        PageInsightsFragment.appendLabeledValue(fragment, formatted, "Strategy:", strategy)
        PageInsightsFragment.appendLabeledValue(
            fragment,
            formatted,
            "Final URL:",
            result?.finalUrl ?: "N/A"
        )
        PageInsightsFragment.appendLabeledValue(
            fragment,
            formatted,
            "Fetch Time:",
            result?.fetchTime ?: "N/A"
        )
        PageInsightsFragment.appendBlankLine(fragment, formatted)
        PageInsightsFragment.appendHeading(fragment, formatted, "CATEGORY SCORES")
        PageInsightsFragment.appendLabeledValue(fragment, formatted, "Performance:", perf)
        PageInsightsFragment.appendLabeledValue(fragment, formatted, "SEO:", seo)
        PageInsightsFragment.appendLabeledValue(fragment, formatted, "Accessibility:", accessibility)
        PageInsightsFragment.appendLabeledValue(fragment, formatted, "Best Practices:", bestPractices)
        PageInsightsFragment.appendLabeledValue(fragment, formatted, "PWA:", pwa)
        PageInsightsFragment.appendBlankLine(fragment, formatted)
        PageInsightsFragment.appendHeading(fragment, formatted, "CORE WEB VITALS / LAB")
        PageInsightsFragment.appendLabeledValue(fragment, formatted, "First Contentful Paint (FCP):", fcp)
        PageInsightsFragment.appendLabeledValue(fragment, formatted, "Largest Contentful Paint (LCP):", lcp)
        PageInsightsFragment.appendLabeledValue(fragment, formatted, "Cumulative Layout Shift (CLS):", cls)
        PageInsightsFragment.appendLabeledValue(fragment, formatted, "Interaction to Next Paint (INP):", inp)
        PageInsightsFragment.appendLabeledValue(fragment, formatted, "Time to Interactive (TTI):", tti)
        PageInsightsFragment.appendLabeledValue(fragment, formatted, "Max Potential FID:", maxPotentialFid)
        PageInsightsFragment.appendLabeledValue(fragment, formatted, "First Meaningful Paint:", firstMeaningfulPaint)
        PageInsightsFragment.appendBlankLine(fragment, formatted)
        PageInsightsFragment.appendHeading(fragment, formatted, "ADDITIONAL LAB METRICS")
        PageInsightsFragment.appendLabeledValue(fragment, formatted, "Speed Index:", speedIndex)
        PageInsightsFragment.appendLabeledValue(fragment, formatted, "Total Blocking Time:", totalBlockingTime)
        PageInsightsFragment.appendLabeledValue(fragment, formatted, "Server Response Time:", serverResponseTime)
        PageInsightsFragment.appendLabeledValue(fragment, formatted, "Redirects:", redirects)
        PageInsightsFragment.appendLabeledValue(fragment, formatted, "Main Thread Work:", mainThreadWork)
        PageInsightsFragment.appendLabeledValue(fragment, formatted, "Bootup Time:", bootupTime)
        PageInsightsFragment.appendLabeledValue(fragment, formatted, "Diagnostics Score:", diagnosticsScore)
        PageInsightsFragment.appendBlankLine(fragment, formatted)
        PageInsightsFragment.appendHeading(fragment, formatted, "PAGE / NETWORK / DOM")
        PageInsightsFragment.appendLabeledValue(fragment, formatted, "Total Page Weight:", totalByteWeight)
        PageInsightsFragment.appendLabeledValue(fragment, formatted, "Resource Summary:", resourceSummary)
        PageInsightsFragment.appendLabeledValue(fragment, formatted, "Network Requests:", networkRequests)
        PageInsightsFragment.appendLabeledValue(fragment, formatted, "Network RTT:", networkRtt)
        PageInsightsFragment.appendLabeledValue(fragment, formatted, "Server Latency:", networkServerLatency)
        PageInsightsFragment.appendLabeledValue(fragment, formatted, "DOM Size:", domSize)
        PageInsightsFragment.appendBlankLine(fragment, formatted)
        PageInsightsFragment.appendHeading(fragment, formatted, "TECHNICAL CHECKS")
        PageInsightsFragment.appendLabeledValue(fragment, formatted, "Uses HTTP/2:", usesHttp2)
        PageInsightsFragment.appendLabeledValue(fragment, formatted, "Passive Event Listeners:", passiveListeners)
        PageInsightsFragment.appendLabeledValue(fragment, formatted, "Font Display:", fontDisplay)
        PageInsightsFragment.appendBlankLine(fragment, formatted)
        PageInsightsFragment.appendHeading(fragment, formatted, "OPPORTUNITIES / SAVINGS")
        // Only audits present in the response get a line. The label is the audit title, or the key
        // itself if the title is null.
        for (key in savingsAuditKeys) {
            val audit = audits[key]
            if (audit != null) {
                val title = audit.title ?: key
                val savings = formatSavings(key, audits)
                PageInsightsFragment.appendLabeledValue(fragment, formatted, "$title:", savings)
            }
        }
        PageInsightsFragment.appendBlankLine(fragment, formatted)
        PageInsightsFragment.appendHeading(fragment, formatted, "CRUX URL DATA")
        // URL-level field data. The overall category and each metric fall back to N/A
        // independently of one another.
        PageInsightsFragment.appendLabeledValue(
            fragment,
            formatted,
            "Overall:",
            loadingExperience?.overallCategory ?: "N/A"
        )
        PageInsightsFragment.appendLabeledValue(
            fragment,
            formatted,
            "LCP:",
            formatCruxMetric(loadingExperience, "LCP", "LARGEST_CONTENTFUL_PAINT_MS")
        )
        PageInsightsFragment.appendLabeledValue(
            fragment,
            formatted,
            "CLS:",
            formatCruxMetric(loadingExperience, "CLS", "CUMULATIVE_LAYOUT_SHIFT_SCORE")
        )
        PageInsightsFragment.appendLabeledValue(
            fragment,
            formatted,
            "INP:",
            formatCruxMetric(loadingExperience, "INP", "INTERACTION_TO_NEXT_PAINT")
        )
        PageInsightsFragment.appendBlankLine(fragment, formatted)
        // Same rows as the URL section, but read from originLoadingExperience, so one can be
        // filled while the other shows N/A.
        PageInsightsFragment.appendHeading(fragment, formatted, "CRUX ORIGIN DATA")
        PageInsightsFragment.appendLabeledValue(
            fragment,
            formatted,
            "Overall:",
            originLoadingExperience?.overallCategory ?: "N/A"
        )
        PageInsightsFragment.appendLabeledValue(
            fragment,
            formatted,
            "LCP:",
            formatCruxMetric(originLoadingExperience, "LCP", "LARGEST_CONTENTFUL_PAINT_MS")
        )
        PageInsightsFragment.appendLabeledValue(
            fragment,
            formatted,
            "CLS:",
            formatCruxMetric(originLoadingExperience, "CLS", "CUMULATIVE_LAYOUT_SHIFT_SCORE")
        )
        PageInsightsFragment.appendLabeledValue(
            fragment,
            formatted,
            "INP:",
            formatCruxMetric(originLoadingExperience, "INP", "INTERACTION_TO_NEXT_PAINT")
        )
        PageInsightsFragment.appendBlankLine(fragment, formatted)
        // An issue section is added only when its list is non-empty, and each one ends with a
        // blank line. The bullet character is passed as the label.
        if (seoIssues.isNotEmpty()) {
            PageInsightsFragment.appendHeading(fragment, formatted, "TOP SEO ISSUES")

            val iterator: Iterator<*> = seoIssues.iterator()

            while (iterator.hasNext()) {
                val issue = iterator.next() as String
                PageInsightsFragment.appendLabeledValue(fragment, formatted, "•", issue)
            }

            PageInsightsFragment.appendBlankLine(fragment, formatted)
        }

        if (accessibilityIssues.isNotEmpty()) {
            PageInsightsFragment.appendHeading(fragment, formatted, "TOP ACCESSIBILITY ISSUES")

            val iterator: Iterator<*> = accessibilityIssues.iterator()

            while (iterator.hasNext()) {
                val issue = iterator.next() as String
                PageInsightsFragment.appendLabeledValue(fragment, formatted, "•", issue)
            }

            PageInsightsFragment.appendBlankLine(fragment, formatted)
        }

        if (bestPracticesIssues.isNotEmpty()) {
            PageInsightsFragment.appendHeading(fragment, formatted, "TOP BEST PRACTICES ISSUES")

            val iterator: Iterator<*> = bestPracticesIssues.iterator()

            while (iterator.hasNext()) {
                val issue = iterator.next() as String
                PageInsightsFragment.appendLabeledValue(fragment, formatted, "•", issue)
            }

            PageInsightsFragment.appendBlankLine(fragment, formatted)
        }

        // The styled report is put on screen only once fully built, and before the plain report is
        // assembled, so a failure in the report step below leaves the screen text intact.
        fragment.resultText.setText(formatted)
        // This cast sits outside the try, so a requestedUrlRef that is not a Ref.ObjectRef throws
        // from onResponse instead of being logged.
        val urlRef = requestedUrlRef as Ref.ObjectRef<*>
        try {
            // Without a context, no report is built or sent and nothing is logged.
            val context: Context? = fragment.getContext()
            if (context != null) {
                // Mirrors the styled sections line for line using the same precomputed strings,
                // except that the Core Web Vitals labels use short forms such as FCP. A change to
                // one output needs the matching change in the other.
                val plainText: StringBuilder = StringBuilder()
                plainText.append("WHAT THIS ANALYSIS MEASURES\n")
                plainText.append("Scope: This analysis primarily measures the specific page URL you entered.\n")
                plainText.append("Page metrics: Performance, SEO, accessibility, best practices and PWA scores are calculated for that exact page.\n")
                plainText.append("Technical checks: It also measures load speed, Core Web Vitals, page weight, DOM size, requests and optimization opportunities.\n")
                plainText.append("Real user data: Some values come from Chrome UX data and reflect real user experience when available.\n")
                plainText.append("Domain or page: Lighthouse results are page-based, while origin data represents the wider domain or origin.\n\n")
                plainText.append("PAGE INSIGHTS SUMMARY\n")
                plainText.append("Strategy: $strategy\n")
                plainText.append("Final URL: ${result?.finalUrl ?: "N/A"}\n")
                plainText.append("Fetch Time: ${result?.fetchTime ?: "N/A"}\n\n")
                plainText.append("CATEGORY SCORES\n")
                plainText.append("Performance: $perf\n")
                plainText.append("SEO: $seo\n")
                plainText.append("Accessibility: $accessibility\n")
                plainText.append("Best Practices: $bestPractices\n")
                plainText.append("PWA: $pwa\n\n")
                plainText.append("CORE WEB VITALS / LAB\n")
                plainText.append("FCP: $fcp\n")
                plainText.append("LCP: $lcp\n")
                plainText.append("CLS: $cls\n")
                plainText.append("INP: $inp\n")
                plainText.append("TTI: $tti\n")
                plainText.append("Max Potential FID: $maxPotentialFid\n")
                plainText.append("First Meaningful Paint: $firstMeaningfulPaint\n\n")
                plainText.append("ADDITIONAL LAB METRICS\n")
                plainText.append("Speed Index: $speedIndex\n")
                plainText.append("Total Blocking Time: $totalBlockingTime\n")
                plainText.append("Server Response Time: $serverResponseTime\n")
                plainText.append("Redirects: $redirects\n")
                plainText.append("Main Thread Work: $mainThreadWork\n")
                plainText.append("Bootup Time: $bootupTime\n")
                plainText.append("Diagnostics Score: $diagnosticsScore\n\n")
                plainText.append("PAGE / NETWORK / DOM\n")
                plainText.append("Total Page Weight: $totalByteWeight\n")
                plainText.append("Resource Summary: $resourceSummary\n")
                plainText.append("Network Requests: $networkRequests\n")
                plainText.append("Network RTT: $networkRtt\n")
                plainText.append("Server Latency: $networkServerLatency\n")
                plainText.append("DOM Size: $domSize\n\n")
                plainText.append("TECHNICAL CHECKS\n")
                plainText.append("Uses HTTP/2: $usesHttp2\n")
                plainText.append("Passive Event Listeners: $passiveListeners\n")
                plainText.append("Font Display: $fontDisplay\n\n")
                plainText.append("OPPORTUNITIES / SAVINGS\n")
                // formatSavings is called again here rather than reusing the styled pass's result,
                // so the reflective lookup runs twice for each present key.
                for (key in savingsAuditKeys) {
                    val audit = audits[key]
                    if (audit != null) {
                        val title = audit.title ?: key
                        plainText.append("$title: ${formatSavings(key, audits)}\n")
                    }
                }
                plainText.append("\n")
                plainText.append("CRUX URL DATA\n")
                plainText.append("Overall: ${loadingExperience?.overallCategory ?: "N/A"}\n")
                plainText.append("LCP: ${formatCruxMetric(loadingExperience, "LCP", "LARGEST_CONTENTFUL_PAINT_MS")}\n")
                plainText.append("CLS: ${formatCruxMetric(loadingExperience, "CLS", "CUMULATIVE_LAYOUT_SHIFT_SCORE")}\n")
                plainText.append("INP: ${formatCruxMetric(loadingExperience, "INP", "INTERACTION_TO_NEXT_PAINT")}\n\n")
                plainText.append("CRUX ORIGIN DATA\n")
                plainText.append("Overall: ${originLoadingExperience?.overallCategory ?: "N/A"}\n")
                plainText.append("LCP: ${formatCruxMetric(originLoadingExperience, "LCP", "LARGEST_CONTENTFUL_PAINT_MS")}\n")
                plainText.append("CLS: ${formatCruxMetric(originLoadingExperience, "CLS", "CUMULATIVE_LAYOUT_SHIFT_SCORE")}\n")
                plainText.append("INP: ${formatCruxMetric(originLoadingExperience, "INP", "INTERACTION_TO_NEXT_PAINT")}\n\n")
                if (seoIssues.isNotEmpty()) {
                    plainText.append("TOP SEO ISSUES\n")

                    val iterator: Iterator<*> = seoIssues.iterator()

                    while (iterator.hasNext()) {
                        val issue = iterator.next() as String
                        plainText.append("• $issue\n")
                    }

                    plainText.append("\n")
                }

                if (accessibilityIssues.isNotEmpty()) {
                    plainText.append("TOP ACCESSIBILITY ISSUES\n")

                    val iterator: Iterator<*> = accessibilityIssues.iterator()

                    while (iterator.hasNext()) {
                        val issue = iterator.next() as String
                        plainText.append("• $issue\n")
                    }

                    plainText.append("\n")
                }

                if (bestPracticesIssues.isNotEmpty()) {
                    plainText.append("TOP BEST PRACTICES ISSUES\n")

                    val iterator: Iterator<*> = bestPracticesIssues.iterator()

                    while (iterator.hasNext()) {
                        val issue = iterator.next() as String
                        plainText.append("• $issue\n")
                    }

                    plainText.append("\n")
                }

                // urlRef.element must hold a String in this role. Otherwise the cast throws and the
                // error is logged.
                ReportSender.send(
                    context,
                    AuditType.MEASUREMENTS,
                    "PageSpeed ($strategy)",
                    urlRef.element as String,
                    plainText.toString()
                )
                // Ends the method once ReportSender.send returns.
                return
            }
        } catch (e: Throwable) {
            // Any failure while building or sending the report is only logged; the screen text set
            // above stays as it is.
            ErrorLogger.log(e)
        }
    }

    /**
     * Each argument is stored as given with no check, so a type mismatch shows up only as a cast
     * failure when a callback runs.
     */
    constructor(insightsFragment: Any?, strategyName: Any?, requestedUrlRef: Any?, variant: Int) {
        this.variant = variant
        this.insightsFragment = insightsFragment
        this.strategyName = strategyName
        this.requestedUrlRef = requestedUrlRef
    }
}
