/*
 * Lets the user enter a domain or URL, starts an audit for it, and shows an AuditResult as
 * colored, bold text in a scrollable TextView. The input, result, error, plain text and a loading
 * flag are stored under string keys in the view model's savedState, so onCreateView can rebuild
 * the screen from them when the view is recreated. A click checks the input, stores it, clears
 * every earlier result key, shows the spinner and launches AuditLoadAction in the fragment's
 * lifecycleScope. The companion's buildReport builds the report one section at a time through
 * appendSection and appendRow, and the colorFor helpers pick each value's color.
 */
package com.example.webTest.traffic

import androidx.fragment.app.Fragment
import androidx.fragment.app.viewModels
import androidx.lifecycle.lifecycleScope
import seo.audit.AuditEngine
import seo.audit.AuditLoadAction
import seo.audit.AuditResult
import seo.audit.AuditViewModel
import com.example.webTest.R
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

import android.graphics.Color
import android.os.Bundle
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.method.ScrollingMovementMethod
import android.text.style.ForegroundColorSpan
import android.text.style.StyleSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ProgressBar
import android.widget.TextView

class TrafficCrawlerFragment : Fragment() {

    /**
     * These views are assigned in onCreateView, and reading any of them before then throws.
     */
    lateinit var inputDomain: EditText
    lateinit var analyzeBtn: Button
    lateinit var resultText: TextView
    lateinit var loadingIndicator: ProgressBar

    /**
     * The viewModels() delegate scopes this view model to the fragment and keeps it across
     * configuration changes, so savedState outlives both the view and this fragment instance.
     */
    val viewModel: AuditViewModel by viewModels()

    val auditEngine by lazy { AuditEngine() }

    /** The running audit; it ends with this fragment, so a new instance has none. */
    var auditJob: Job? = null

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val view = inflater.inflate(R.layout.fragment_traffic_crawler, container, false)

        inputDomain = view.findViewById(R.id.inputUrl)
        analyzeBtn = view.findViewById(R.id.analyzeBtn)
        resultText = view.findViewById(R.id.resultText)
        loadingIndicator = view.findViewById(R.id.loadingIndicator)

        // Without a movement method the TextView would not scroll, and a long report would be cut
        // off at the bottom.
        resultText.movementMethod = ScrollingMovementMethod()

        // A missing key becomes an empty field instead of null text.
        inputDomain.setText(viewModel.savedState.get<String>("last_input") ?: "")

        // Restore the last shown result: the audit report first, then an error, then plain text
        if (viewModel.savedState.get<AuditResult>("last_audit_result") != null) {
            // The saved result is read a second time here, and the !! relies on the null check on
            // the line above.
            resultText.text = buildReport(viewModel.savedState.get<AuditResult>("last_audit_result")!!)
        } else if (!(viewModel.savedState.get<String>("last_error") ?: "").isBlank()) {
            resultText.text = viewModel.savedState.get<String>("last_error") ?: ""
        } else if (!(viewModel.savedState.get<String>("last_result_text") ?: "").isBlank()) {
            resultText.text = viewModel.savedState.get<String>("last_result_text") ?: ""
        }

        // Restores the spinner and hidden button if an audit was still running when the view was
        // rebuilt. After a rotation the audit ended with the old fragment, so none is shown.
        setLoading(viewModel.savedState.get<Boolean>("is_loading") == true && auditJob?.isActive == true)

        // The click handler is the only place in this class that starts an audit and writes the
        // input and loading keys.
        analyzeBtn.setOnClickListener {
            val input =
                inputDomain.text.toString().trim()

            if (input.isBlank()) {
                resultText.text = "Enter domain or URL to audit traffic."
                return@setOnClickListener
            }

            // All three result keys are cleared together so that, if the view is rebuilt during
            // the new audit, the restore chain above cannot show a result from an earlier run.
            viewModel.savedState["last_input"] = input
            viewModel.savedState["last_error"] = null
            viewModel.savedState["last_result_text"] = null
            viewModel.savedState["last_audit_result"] = null

            resultText.text = "🔍 Auditing…"

            setLoading(true)
            // This flag is only half of the restore condition; a rebuilt view also needs auditJob
            // to be active before it shows the spinner.
            viewModel.savedState["is_loading"] = true

            // The action receives this fragment and the trimmed input, and the job is stored so
            // the restore check can ask whether it is still active.
            auditJob = lifecycleScope.launch { AuditLoadAction(this@TrafficCrawlerFragment, input).run() }
        }

        return view
    }

    /**
     * The spinner and the button are never visible at the same time: loading shows the spinner and
     * hides and disables the button, and idle does the reverse.
     */
    fun setLoading(isLoading: Boolean) {
        // A call that arrives while the fragment is not attached to an activity does nothing and
        // leaves the views as they are.
        if (!isAdded) {
            return
        }
        loadingIndicator.visibility = if (isLoading) View.VISIBLE else View.GONE
        analyzeBtn.isEnabled = !isLoading
        analyzeBtn.visibility = if (isLoading) View.GONE else View.VISIBLE
    }

    /**
     * These helpers keep no state, and buildReport depends only on the AuditResult it is given.
     */
    companion object {

        fun yesNo(value: Boolean): String {
            return if (value) "YES" else "NO"
        }

        /**
         * True is green and false is red, even for flags where true is not good news, such as WebP
         * or AVIF being absent.
         */
        fun colorForFlag(value: Boolean): Int {
            return if (value) Color.parseColor("#138A36") else Color.parseColor("#C62828")
        }

        /**
         * Counts of 0 or less are green, 1 to 5 orange, and above 5 red. The report also uses this
         * scale for canonical counts.
         */
        fun colorForRedirectCount(count: Int): Int {
            return when {
                count <= 0 -> Color.parseColor("#138A36")
                count in 1..5 -> Color.parseColor("#EF6C00")
                else -> Color.parseColor("#C62828")
            }
        }

        /**
         * 0 is green, and any positive count, even 1, is red.
         */
        fun colorForErrorCount(count: Int): Int {
            return if (count <= 0) Color.parseColor("#138A36") else Color.parseColor("#C62828")
        }

        /**
         * The checks run in order. 204 is green, 301 is orange, 101 is blue, and 0, 404 and 503
         * all fall through to red.
         */
        fun colorForStatus(status: Int): Int {
            return when {
                status in 200..299 -> Color.parseColor("#138A36")
                status in 300..399 -> Color.parseColor("#EF6C00")
                // After the two ranges above, this branch matches only codes below 200 other than
                // 0, which includes negative values.
                status < 400 && status != 0 -> Color.parseColor("#1565C0")
                else -> Color.parseColor("#C62828")
            }
        }

        /**
         * Unlike appendSection, this always starts with a newline, so it works as a sub-heading
         * under rows that are already in the builder.
         */
        fun appendSectionHeader(b: SpannableStringBuilder, title: String) {
            b.append("\n")
            val s = b.length
            b.append(title).append("\n")
            // Both spans also cover the trailing newline. EXCLUSIVE_EXCLUSIVE keeps text appended
            // later from inheriting the bold or black style.
            b.setSpan(StyleSpan(android.graphics.Typeface.BOLD), s, b.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
            b.setSpan(ForegroundColorSpan(Color.BLACK), s, b.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        }

        fun appendSection(b: SpannableStringBuilder, title: String) {
            // The newline is skipped for an empty builder, so the first section does not start
            // with a blank line.
            if (b.isNotEmpty()) {
                b.append("\n")
            }
            val s = b.length
            b.append(title).append("\n")
            b.setSpan(StyleSpan(android.graphics.Typeface.BOLD), s, b.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
            b.setSpan(ForegroundColorSpan(Color.BLACK), s, b.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        }

        /**
         * For example, appendRow(b, "HTTP status", "404", red) appends "• HTTP status: 404\n". The
         * label part is bold in the default color, and "404\n" is bold red.
         */
        fun appendRow(
            b: SpannableStringBuilder,
            label: String,
            value: String,
            valueColor: Int
        ) {
            val s1 = b.length
            b.append("• ").append(label).append(": ")
            b.setSpan(StyleSpan(android.graphics.Typeface.BOLD), s1, b.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)

            // s2 marks where the value starts, so the color span covers only the value and its
            // newline and not the label.
            val s2 = b.length
            b.append(value).append("\n")
            b.setSpan(ForegroundColorSpan(valueColor), s2, b.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
            b.setSpan(StyleSpan(android.graphics.Typeface.BOLD), s2, b.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        }

        fun buildReport(r: AuditResult): SpannableStringBuilder {
            val b = SpannableStringBuilder()

            appendSection(b, "Page / Redirect Overview")
            appendRow(b, "Input URL", r.inputUrl, Color.parseColor("#1565C0"))
            appendRow(b, "Final URL", r.finalUrl, Color.parseColor("#1565C0"))
            appendRow(b, "HTTP status", r.finalStatus.toString(), colorForStatus(r.finalStatus))
            // The redirect count uses the green/orange/red scale, so 0 steps is green, 3 is orange
            // and 6 is red.
            appendRow(b, "Redirect steps", r.redirectChain.size.toString(), colorForRedirectCount(r.redirectChain.size))
            appendRow(b, "HTTPS final", yesNo(r.finalIsHttps), colorForFlag(r.finalIsHttps))
            appendRow(
                b,
                "HTTP → HTTPS redirect",
                yesNo(r.httpToHttpsSignal),
                colorForFlag(r.httpToHttpsSignal)
            )

            appendSection(b, "Redirect Chain")
            // An empty chain still gets one row, so the section never appears with only a heading.
            if (r.redirectChain.isEmpty()) {
                appendRow(b, "Chain", "(none)", Color.parseColor("#1565C0"))
            } else {
                // Steps are numbered from 1, and each step is colored by its own status code.
                r.redirectChain.forEachIndexed { idx, st ->
                    appendRow(
                        b,
                        "${idx + 1}",
                        "${st.from}  →  ${st.to}  (${st.code})",
                        colorForStatus(st.code)
                    )
                }
            }

            appendSection(b, "Canonical / Meta Refresh")
            appendRow(b, "Canonical count", r.canonicalCount.toString(), colorForRedirectCount(r.canonicalCount))
            // A null or blank canonical URL shows "(none)" in orange; a present one shows in blue.
            appendRow(
                b,
                "Canonical",
                if (r.canonicalUrl.isNullOrBlank()) "(none)" else r.canonicalUrl,
                if (!r.canonicalUrl.isNullOrBlank()) Color.parseColor("#1565C0") else Color.parseColor("#EF6C00")
            )
            appendRow(
                b,
                "Canonical matches final URL host",
                yesNo(r.canonicalSameHost),
                colorForFlag(r.canonicalSameHost)
            )
            appendRow(
                b,
                "Canonical exact-match final URL",
                yesNo(r.canonicalExactMatch),
                colorForFlag(r.canonicalExactMatch)
            )
            // This row agrees with the count above: a count of 2 is orange there and red here,
            // while 1 is orange there and green here.
            appendRow(
                b,
                "Multiple canonicals",
                yesNo(r.canonicalCount > 1),
                if (r.canonicalCount > 1) Color.parseColor("#C62828") else Color.parseColor("#138A36")
            )
            // The colors here are the reverse of the canonical row: having a meta refresh URL is
            // orange, and having none is green.
            appendRow(
                b,
                "Meta refresh redirect",
                if (r.metaRefreshUrl.isNullOrBlank()) "(none)" else r.metaRefreshUrl,
                if (!r.metaRefreshUrl.isNullOrBlank()) Color.parseColor("#EF6C00") else Color.parseColor("#138A36")
            )

            appendSection(b, "Links")
            appendRow(b, "Internal links", r.internalLinksCount.toString(), Color.parseColor("#1565C0"))
            appendRow(b, "External links", r.externalLinksCount.toString(), Color.parseColor("#1565C0"))
            appendRow(b, "Unique links total", r.uniqueLinksCount.toString(), Color.parseColor("#1565C0"))
            appendRow(b, "Hash links", r.hashLinksCount.toString(), Color.parseColor("#1565C0"))
            appendRow(b, "Mailto links", r.mailtoLinksCount.toString(), Color.parseColor("#1565C0"))
            appendRow(b, "Tel links", r.telLinksCount.toString(), Color.parseColor("#1565C0"))
            appendRow(
                b,
                "Empty anchor-text links",
                r.emptyAnchorLinksCount.toString(),
                colorForErrorCount(r.emptyAnchorLinksCount)
            )
            appendRow(b, "Nofollow links", r.nofollowLinksCount.toString(), Color.parseColor("#1565C0"))

            appendSection(b, "Broken / Redirect Link Checks")
            appendRow(b, "Checked", r.linkChecksChecked.toString(), Color.parseColor("#1565C0"))
            // The counts in these rows use the full list sizes, even though the detailed lists
            // further down are cut to 15 entries.
            appendRow(
                b,
                "Broken (>=400 or no response)",
                r.linkChecksBroken.size.toString(),
                colorForErrorCount(r.linkChecksBroken.size)
            )
            appendRow(
                b,
                "Redirected (301/302/307/308)",
                r.linkChecksRedirected.size.toString(),
                colorForRedirectCount(r.linkChecksRedirected.size)
            )

            // Show only the top 15 broken and redirected entries
            if (r.linkChecksBroken.isNotEmpty()) {
                appendSectionHeader(b, "Broken (top)")
                r.linkChecksBroken.take(15).forEach { x ->
                    appendRow(b, "URL", x.url, Color.parseColor("#1565C0"))
                    // For example, an entry with status 0 and an error produces "status=0,
                    // error=…". A blank error adds nothing.
                    val detail = buildString {
                        append("status=").append(x.status)
                        if (!x.error.isNullOrBlank()) append(", error=").append(x.error)
                    }
                    appendRow(
                        b,
                        "Result",
                        detail,
                        when {
                            // A non-blank error makes the row red whatever the status is, so an
                            // error with status 200 is still red.
                            !x.error.isNullOrBlank() -> Color.parseColor("#C62828")
                            x.status == 0 -> Color.parseColor("#C62828")
                            x.status >= 400 -> Color.parseColor("#C62828")
                            x.status in 300..399 -> Color.parseColor("#EF6C00")
                            else -> Color.parseColor("#138A36")
                        }
                    )
                }
            }
            if (r.linkChecksRedirected.isNotEmpty()) {
                appendSectionHeader(b, "Redirected (top)")
                r.linkChecksRedirected.take(15).forEach { x ->
                    appendRow(b, "URL", x.url, Color.parseColor("#1565C0"))
                    val detail = buildString {
                        append("status=").append(x.status)
                        if (!x.location.isNullOrBlank()) append(", location=").append(x.location)
                    }
                    // Redirected entries use the shared status scale, so a 301 or 308 shows
                    // orange.
                    appendRow(b, "Result", detail, colorForStatus(x.status))
                }
            }

            appendSection(b, "Resources")
            // Each resource row shows the total and, in brackets, the third-party part of it,
            // always in blue.
            appendRow(
                b,
                "CSS",
                "${r.cssCount} (3rd-party: ${r.cssThirdParty})",
                Color.parseColor("#1565C0")
            )
            appendRow(
                b,
                "JS",
                "${r.jsCount} (3rd-party: ${r.jsThirdParty})",
                Color.parseColor("#1565C0")
            )
            appendRow(
                b,
                "Images",
                "${r.imgCount} (3rd-party: ${r.imgThirdParty})",
                Color.parseColor("#1565C0")
            )
            appendRow(
                b,
                "Fonts",
                "${r.fontCount} (3rd-party: ${r.fontThirdParty})",
                Color.parseColor("#1565C0")
            )
            appendRow(b, "Total resources counted", r.totalResourceCount.toString(), Color.parseColor("#1565C0"))
            appendRow(b, "Preload links", r.preloadCount.toString(), Color.parseColor("#1565C0"))
            appendRow(b, "Preconnect links", r.preconnectCount.toString(), Color.parseColor("#1565C0"))
            appendRow(b, "DNS-prefetch links", r.dnsPrefetchCount.toString(), Color.parseColor("#1565C0"))
            // Any nonzero count of insecure HTTP resources turns this row red.
            appendRow(
                b,
                "Insecure HTTP resources on HTTPS page",
                r.insecureHttpResourceCount.toString(),
                colorForErrorCount(r.insecureHttpResourceCount)
            )

            appendSection(b, "Media Audit")
            appendRow(
                b,
                "Images missing alt",
                r.imagesMissingAltCount.toString(),
                colorForErrorCount(r.imagesMissingAltCount)
            )
            appendRow(
                b,
                "Images missing width/height",
                r.imagesMissingDimensionsCount.toString(),
                colorForErrorCount(r.imagesMissingDimensionsCount)
            )
            appendRow(b, "Images with srcset", r.imagesWithSrcsetCount.toString(), Color.parseColor("#1565C0"))
            // A missing description shows "(unknown)" in orange instead of an empty value.
            appendRow(
                b,
                "Largest image by width×height",
                if (r.largestImageDesc.isNullOrBlank()) "(unknown)" else r.largestImageDesc,
                if (!r.largestImageDesc.isNullOrBlank()) Color.parseColor("#1565C0") else Color.parseColor("#EF6C00")
            )
            appendRow(b, "WebP present", yesNo(r.hasWebp), colorForFlag(r.hasWebp))
            appendRow(b, "AVIF present", yesNo(r.hasAvif), colorForFlag(r.hasAvif))
            appendRow(b, "Lazy-loading images", r.lazyImagesCount.toString(), Color.parseColor("#1565C0"))
            appendRow(
                b,
                "Video embeds",
                r.videoEmbedsCount.toString(),
                Color.parseColor("#1565C0")
            )

            // The builder keeps its spans, so assigning it to a TextView's text shows the colors
            // and bold styling.
            return b
        }
    }
}
