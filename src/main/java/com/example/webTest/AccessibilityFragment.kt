/*
 * Audits the home page of one domain and shows the outcome as formatted text inside a fragment. A
 * button tap, or a loading flag restored after the view is recreated, calls analyzeDomain. That
 * method reduces the input to a host. On the IO dispatcher it then fetches the home page (HTTPS
 * first, then HTTP), robots.txt, a sitemap and a web manifest through fetchPage, and builds a
 * report with one field per line using appendField and appendYesNo. renderResult turns the report
 * into bold, centred label and value spans. trackAnalysis passes every outcome, error or success,
 * to ReportSender, while the input, the last report and the loading flag live in a
 * SavedStateHandle so they survive view recreation.
 */
package com.example.webTest

import report.ReportSender

import audit.AuditType

import android.graphics.Typeface
import android.net.Uri
import android.os.Bundle
import android.text.Layout
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.style.AlignmentSpan
import android.text.style.ForegroundColorSpan
import android.text.style.StyleSpan
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.viewModels
import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.ViewModel
import androidx.lifecycle.lifecycleScope

import java.util.concurrent.TimeUnit

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import okhttp3.OkHttpClient
import okhttp3.Request

import org.json.JSONObject

import org.jsoup.Jsoup

class AccessibilityFragment : Fragment() {

    /**
     * Scoped to the fragment rather than its view, so the saved state outlives a rotation, which
     * destroys only the view.
     */
    private val viewModel: AccessibilityViewModel by viewModels()

    /**
     * Assigned only in onCreateView; renderResult, analyzeDomain and the coroutine's completion
     * all assume the view has been created and still exists.
     */
    private lateinit var loadingIndicator: ProgressBar
    private lateinit var inputUrl: EditText
    private lateinit var resultText: TextView
    private lateinit var analyzeButton: Button

    /**
     * Resolved once, on first use, from the night-mode bits of the current configuration: white in
     * night mode, black otherwise.
     */
    private val labelColor: Int by lazy {
        ContextCompat.getColor(
            requireContext(),
            if ((resources.configuration.uiMode and
                        android.content.res.Configuration.UI_MODE_NIGHT_MASK) ==
                android.content.res.Configuration.UI_MODE_NIGHT_YES
            ) android.R.color.white else android.R.color.black
        )
    }

    /**
     * Uses the same night-mode test as labelColor; renderResult applies it only to the value part
     * of a label/value line.
     */
    private val valueColor: Int by lazy {
        ContextCompat.getColor(
            requireContext(),
            if ((resources.configuration.uiMode and
                        android.content.res.Configuration.UI_MODE_NIGHT_MASK) ==
                android.content.res.Configuration.UI_MODE_NIGHT_YES
            ) android.R.color.white else android.R.color.black
        )
    }

    /**
     * Holds three SavedStateHandle keys: "last_input", "last_result" and "is_loading". The
     * fragment reads and writes "last_result" and "is_loading" directly through state.
     */
    class AccessibilityViewModel(val state: SavedStateHandle) : ViewModel() {
        /**
         * Reads back as an empty string when the key is absent or holds something other than a
         * String.
         */
        var lastInput: String
            get() = state.get<Any>("last_input") as? String ?: ""
            set(value) { state["last_input"] = value }

        /**
         * True only when the key holds Boolean true; an absent or non-Boolean value reads as
         * false, so a fresh screen starts idle.
         */
        val isLoading: Boolean
            get() = state.get<Any>("is_loading") as? Boolean == true
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val view = inflater.inflate(R.layout.fragment_accessibility, container, false)

        loadingIndicator = view.findViewById(R.id.loadingAccessibility)
        inputUrl = view.findViewById(R.id.urlInputAccessibility)
        resultText = view.findViewById(R.id.resultTextAccessibility)
        analyzeButton = view.findViewById(R.id.analyzeButton)

        // These text settings apply before any result exists; renderResult sets them again each
        // time it renders, using 3dp line spacing instead of 2dp.
        resultText.setTextColor(labelColor)
        resultText.gravity = Gravity.CENTER_HORIZONTAL
        resultText.setLineSpacing(dpToPx(2).toFloat(), 1.08f)
        resultText.setPadding(dpToPx(4), dpToPx(4), dpToPx(4), dpToPx(4))

        (resultText.layoutParams as? ViewGroup.MarginLayoutParams)?.let { lp ->
            lp.setMargins(dpToPx(4), dpToPx(2), dpToPx(4), dpToPx(8))
            resultText.layoutParams = lp
        }

        // Restores the previous host and report after recreation; a blank saved report leaves the
        // text view empty instead of rendering an empty span.
        inputUrl.setText(viewModel.lastInput)
        val last = viewModel.state.get<Any>("last_result") as? String ?: ""
        if (last.isNotBlank()) {
            renderResult(viewModel.state.get<Any>("last_result") as? String ?: "")
        } else {
            resultText.text = ""
        }

        // The indicator and the button are shown exclusively: exactly one of the two is visible,
        // depending on the saved loading flag.
        loadingIndicator.visibility = if (viewModel.isLoading) View.VISIBLE else View.GONE
        analyzeButton.visibility = if (viewModel.isLoading) View.GONE else View.VISIBLE

        analyzeButton.setOnClickListener { analyzeDomain() }

        // The coroutine runs in the view lifecycle scope and is cancelled with the old view, so a
        // run still marked as loading is started again for the new view. fromConfigChange skips
        // the visibility toggle because the lines above already set it.
        if (viewModel.isLoading && viewModel.lastInput.isNotBlank()) {
            analyzeDomain(viewModel.lastInput, fromConfigChange = true)
        }

        return view
    }

    /**
     * Validates and normalises the input, then runs all network fetches and report building on the
     * IO dispatcher. Each outcome, whether an error or a success, ends the same way: save the
     * state, render, restore the button and track.
     */
    private fun analyzeDomain(presetInput: String? = null, fromConfigChange: Boolean = false) {
        val raw = presetInput ?: inputUrl.text.toString()
        val trimmed = raw.trim()
        // Empty input is recorded and tracked as an error report, and no request is made. The
        // isAdded guard stops requireContext from throwing when the fragment is detached.
        if (trimmed.isEmpty()) {
            if (!isAdded) return
            Toast.makeText(requireContext(), "Please enter a domain.", Toast.LENGTH_SHORT).show()
            viewModel.lastInput = ""
            val out = "Base URL: N/A\nError: Please enter a domain."
            viewModel.state["last_result"] = out
            viewModel.state["is_loading"] = false
            renderResult(out)
            loadingIndicator.visibility = View.GONE
            analyzeButton.visibility = View.VISIBLE
            trackAnalysis(baseUrlForLog = "N/A", report = out, isError = true)
            return
        }

        val domainInput = when {
            trimmed.startsWith("http://", ignoreCase = true) -> trimmed.substring("http://".length)
            trimmed.startsWith("https://", ignoreCase = true) -> trimmed.substring("https://".length)
            else -> trimmed
        }.substringBefore("/").trim()

        val host = try {
            val normalized = "http://$domainInput"
            Uri.parse(normalized).host ?: throw IllegalArgumentException("Invalid domain format")
        } catch (e: Exception) {
            if (!isAdded) return
            // The logged base URL falls back to "N/A", but the error text shown to the user embeds
            // domainInput as it is, even when it is blank.
            val baseUrl = if (domainInput.isNotBlank()) domainInput else "N/A"
            val errorReport = "Base URL: $domainInput\nError: ${e.message ?: "Invalid domain format"}"
            Toast.makeText(requireContext(), "Invalid domain: ${e.message}", Toast.LENGTH_SHORT).show()
            viewModel.lastInput = domainInput
            viewModel.state["last_result"] = errorReport
            viewModel.state["is_loading"] = false
            renderResult(errorReport)
            loadingIndicator.visibility = View.GONE
            analyzeButton.visibility = View.VISIBLE
            trackAnalysis(baseUrlForLog = baseUrl, report = errorReport, isError = true)
            return
        }

        // The loading flag is saved before launching, so a recreation during the fetch restarts
        // the run with this host.
        viewModel.lastInput = host
        viewModel.state["is_loading"] = true

        if (!fromConfigChange) {
            loadingIndicator.visibility = View.VISIBLE
            analyzeButton.visibility = View.GONE
        }

        viewLifecycleOwner.lifecycleScope.launch {
            // Built fresh for each run. Redirects are followed, and each fetch below can take up
            // to the 40-second connect, read and write timeouts.
            val client = OkHttpClient.Builder()
                .connectTimeout(40, TimeUnit.SECONDS)
                .readTimeout(40, TimeUnit.SECONDS)
                .writeTimeout(40, TimeUnit.SECONDS)
                .followRedirects(true)
                .followSslRedirects(true)
                .retryOnConnectionFailure(true)
                .build()

            val result = withContext(Dispatchers.IO) {
                val httpsUrl = "https://$host"
                val httpUrl = "http://$host"

                // fetchPage blocks on execute(), which is why all fetches sit inside
                // withContext(Dispatchers.IO).
                val httpsResponse = fetchPage(client, httpsUrl)

                // HTTP is tried only when HTTPS fails. When HTTPS succeeds, the placeholder result
                // has success false, so the report then shows "HTTP Home Reachable: No" without
                // HTTP ever being requested.
                val httpResponse = if (!httpsResponse.success) {
                    fetchPage(client, httpUrl)
                } else {
                    SimpleFetchResult(false)
                }

                val homeResponse = if (httpsResponse.success) httpsResponse else httpResponse
                // finalUrl is the URL after redirects. When it is blank, the URL that was
                // attempted is used instead, so later relative URLs still have a base.
                val finalUrl = homeResponse.finalUrl.ifBlank {
                    if (httpsResponse.success) httpsUrl else httpUrl
                }

                val homeBody = homeResponse.body
                // Parsing with finalUrl as the base URI lets absUrl turn relative hrefs into
                // absolute ones. A blank body leaves doc null, and every HTML metric below then
                // falls back to N/A, No or 0.
                val doc = if (homeBody.isNotBlank()) Jsoup.parse(homeBody, finalUrl) else null

                val robotsUrl = resolveUrl(finalUrl, "/robots.txt")
                val robotsResponse = fetchPage(client, robotsUrl)

                val robotsSitemapUrls = if (robotsResponse.body.isBlank()) {
                    emptyList<String>()
                } else {
                    robotsResponse.body
                        .lines()
                        .map { it.trim() }
                        .filter { it.startsWith("Sitemap:", ignoreCase = true) }
                        .mapNotNull {
                            it.substringAfter(":", missingDelimiterValue = "")
                                .trim()
                                .takeIf { sitemap -> sitemap.isNotBlank() }
                        }
                        .distinct()
                }

                // The default sitemap is always fetched; one listed in robots.txt replaces it
                var primarySitemapUrl = resolveUrl(finalUrl, "/sitemap.xml")
                var sitemapResponse = fetchPage(client, primarySitemapUrl)
                if (robotsSitemapUrls.isNotEmpty()) {
                    primarySitemapUrl = robotsSitemapUrls.first()
                    sitemapResponse = fetchPage(client, primarySitemapUrl)
                }

                // rel~=manifest is a regex match on the rel attribute. When no such link exists,
                // the conventional /manifest.json at the site root is tried.
                val manifestCandidateUrl = doc
                    ?.selectFirst("link[rel~=manifest]")
                    ?.absUrl("href")
                    ?.takeIf { it.isNotBlank() }
                    ?: resolveUrl(finalUrl, "/manifest.json")

                val manifestResponse = fetchPage(client, manifestCandidateUrl)
                // manifestJson is null when the fetch failed, the body is blank, or the body does
                // not parse as a JSON object; each manifest field below then reads N/A.
                val manifestJson = if (manifestResponse.success && manifestResponse.body.isNotBlank()) {
                    runCatching { JSONObject(manifestResponse.body) }.getOrNull()
                } else {
                    null
                }

                // Each call writes one "Label: value" line. renderResult splits on the first colon
                // of each line, so labels must end in a colon and contain no other colon before
                // it.
                val report = buildString {
                    appendField(
                        "What this analysis measures:",
                        "This analysis primarily evaluates the home page of the domain and its SEO and technical signals."
                    )
                    appendField(
                        "Page scope:",
                        "Most metrics such as title, meta description, headings, links, images, structured data and social tags are extracted from the homepage HTML."
                    )
                    appendField(
                        "Domain signals:",
                        "The tool also checks domain level configuration such as robots.txt, sitemap availability, HTTPS accessibility and indexing signals."
                    )
                    appendField(
                        "Page vs domain:",
                        "Content and metadata checks are page based, while robots, sitemap and protocol checks reflect the wider domain configuration."
                    )
                    appendField(
                        "Purpose:",
                        "These checks help identify SEO structure, indexing signals, metadata quality, structured data and PWA readiness."
                    )
                    appendField("Base URL:", finalUrl)
                    // Unlike Base URL, this shows N/A when no final URL came back.
                    appendField("Final URL:", homeResponse.finalUrl.ifBlank { "N/A" })
                    appendField("HTTP Status:", homeResponse.statusCode?.toString() ?: "N/A")
                    appendField("Content-Type:", homeResponse.contentType.ifBlank { "N/A" })

                    appendYesNo("HTTPS Home Reachable:", httpsResponse.success)
                    appendYesNo("HTTP Home Reachable:", httpResponse.success)

                    appendYesNo("Robots.txt Found:", robotsResponse.success)
                    appendField("Robots.txt URL:", robotsUrl)
                    appendField("Robots Sitemap Count:", robotsSitemapUrls.size.toString())

                    appendField("Primary Sitemap URL:", primarySitemapUrl)
                    appendYesNo("Primary Sitemap Found:", sitemapResponse.success)

                    // OkHttp's toMultimap() lowercases header names
                    appendField(
                        "X-Robots-Tag Header:",
                        homeResponse.headers["x-robots-tag"]?.ifBlank { "N/A" } ?: "N/A"
                    )

                    appendField(
                        "Meta Robots:",
                        doc?.selectFirst("meta[name=robots]")?.attr("content")?.ifBlank { "N/A" }
                            ?: "N/A"
                    )

                    // Lengths count UTF-16 characters of the raw text, and absent or blank text
                    // counts as 0.
                    val title = doc?.title().orEmpty()
                    appendField("Title:", title.ifBlank { "N/A" })
                    appendField("Title Length:", if (title.isNotBlank()) title.length.toString() else "0")

                    val metaDescription = doc?.selectFirst("meta[name=description]")
                        ?.attr("content")
                        .orEmpty()
                    appendField("Meta Description:", metaDescription.ifBlank { "N/A" })
                    appendField(
                        "Meta Description Length:",
                        if (metaDescription.isNotBlank()) metaDescription.length.toString() else "0"
                    )

                    val canonical = doc?.selectFirst("link[rel=canonical]")
                        ?.absUrl("href")
                        .orEmpty()
                    appendField("Canonical URL:", canonical.ifBlank { "N/A" })

                    val htmlLang = doc?.selectFirst("html")?.attr("lang").orEmpty()
                    appendField("HTML Lang:", htmlLang.ifBlank { "N/A" })

                    val metaCharset = doc?.selectFirst("meta[charset]")
                        ?.attr("charset")
                        .orEmpty()
                    appendField("Meta Charset:", metaCharset.ifBlank { "N/A" })

                    val viewport = doc?.selectFirst("meta[name=viewport]")
                        ?.attr("content")
                        .orEmpty()
                    appendField("Viewport:", viewport.ifBlank { "N/A" })

                    val themeColor = doc?.selectFirst("meta[name=theme-color]")
                        ?.attr("content")
                        .orEmpty()
                    appendField("Theme Color:", themeColor.ifBlank { "N/A" })

                    val h1Count = doc?.select("h1")?.size ?: 0
                    val h2Count = doc?.select("h2")?.size ?: 0
                    val h3Count = doc?.select("h3")?.size ?: 0
                    appendField("H1 Count:", h1Count.toString())
                    appendField("H2 Count:", h2Count.toString())
                    appendField("H3 Count:", h3Count.toString())

                    val imageCount = doc?.select("img")?.size ?: 0
                    // The two selectors cover an img with no alt attribute and one with an empty
                    // alt. The result is a union, so no image is counted twice.
                    val imagesMissingAlt = doc?.select("img:not([alt]), img[alt='']")?.size ?: 0
                    appendField("Images Count:", imageCount.toString())
                    appendField("Images Missing Alt:", imagesMissingAlt.toString())

                    val allLinks = doc?.select("a[href]") ?: emptyList()
                    val totalLinks = allLinks.size

                    val internalLinks = allLinks.count { link ->
                        val href = link.absUrl("href").trim()
                        val linkHost = if (href.isBlank()) "" else runCatching { Uri.parse(href).host.orEmpty() }.getOrElse { "" }
                        linkHost.equals(host, ignoreCase = true)
                    }

                    // Links without a host, such as mailto: or javascript: links, count as neither
                    // internal nor external, so the two counts can add up to less than Links
                    // Count.
                    val externalLinks = allLinks.count { link ->
                        val href = link.absUrl("href").trim()
                        val linkHost = if (href.isBlank()) "" else runCatching { Uri.parse(href).host.orEmpty() }.getOrElse { "" }
                        linkHost.isNotBlank() && !linkHost.equals(host, ignoreCase = true)
                    }

                    appendField("Links Count:", totalLinks.toString())
                    appendField("Internal Links Count:", internalLinks.toString())
                    appendField("External Links Count:", externalLinks.toString())

                    val hreflangCount = doc?.select("link[rel=alternate][hreflang]")?.size ?: 0
                    appendField("Hreflang Count:", hreflangCount.toString())

                    // rel~=icon also matches values that contain "icon", such as "shortcut icon";
                    // only the first match is reported.
                    val favicon = doc?.selectFirst("link[rel~=icon]")?.absUrl("href").orEmpty()
                    appendYesNo("Favicon Present:", favicon.isNotBlank())
                    appendField("Favicon URL:", favicon.ifBlank { "N/A" })

                    val appleTouchIcon = doc?.selectFirst("link[rel=apple-touch-icon]")?.absUrl("href")
                        .orEmpty()
                    appendYesNo("Apple Touch Icon Present:", appleTouchIcon.isNotBlank())
                    appendField("Apple Touch Icon URL:", appleTouchIcon.ifBlank { "N/A" })

                    val ogTitle = doc?.selectFirst("meta[property=og:title]")?.attr("content").orEmpty()
                    val ogDescription = doc?.selectFirst("meta[property=og:description]")?.attr("content").orEmpty()
                    val ogImage = doc?.selectFirst("meta[property=og:image]")?.attr("content").orEmpty()
                    val ogUrl = doc?.selectFirst("meta[property=og:url]")?.attr("content").orEmpty()
                    val ogType = doc?.selectFirst("meta[property=og:type]")?.attr("content").orEmpty()

                    appendYesNo("Open Graph Title Present:", ogTitle.isNotBlank())
                    appendYesNo("Open Graph Description Present:", ogDescription.isNotBlank())
                    appendYesNo("Open Graph Image Present:", ogImage.isNotBlank())

                    appendField("OG Title:", ogTitle.ifBlank { "N/A" })
                    appendField("OG Description:", ogDescription.ifBlank { "N/A" })
                    appendField("OG Image:", ogImage.ifBlank { "N/A" })
                    appendField("OG URL:", ogUrl.ifBlank { "N/A" })
                    appendField("OG Type:", ogType.ifBlank { "N/A" })

                    val twitterCard = doc?.selectFirst("meta[name=twitter:card]")?.attr("content").orEmpty()
                    val twitterTitle = doc?.selectFirst("meta[name=twitter:title]")?.attr("content").orEmpty()
                    val twitterDescription = doc?.selectFirst("meta[name=twitter:description]")?.attr("content").orEmpty()
                    val twitterImage = doc?.selectFirst("meta[name=twitter:image]")?.attr("content").orEmpty()

                    appendYesNo("Twitter Card Present:", twitterCard.isNotBlank())
                    appendField("Twitter Card:", twitterCard.ifBlank { "N/A" })
                    appendField("Twitter Title:", twitterTitle.ifBlank { "N/A" })
                    appendField("Twitter Description:", twitterDescription.ifBlank { "N/A" })
                    appendField("Twitter Image:", twitterImage.ifBlank { "N/A" })

                    val jsonLdCount = doc?.select("script[type=application/ld+json]")?.size ?: 0
                    appendField("JSON-LD Count:", jsonLdCount.toString())

                    val microdataPresent = doc?.select("[itemscope]")?.isNotEmpty() == true
                    appendYesNo("Microdata Present:", microdataPresent)

                    // Any element carrying one of these attributes counts, including meta tags
                    // that use property, such as Open Graph tags.
                    val rdfaPresent = doc?.select("[property], [typeof], [about], [resource], [vocab]")?.isNotEmpty() == true
                    appendYesNo("RDFa Present:", rdfaPresent)

                    val manifestLink = doc?.selectFirst("link[rel~=manifest]")?.absUrl("href")
                        .orEmpty()
                    appendYesNo("Manifest Linked in HTML:", manifestLink.isNotBlank())
                    appendField("Manifest URL:", manifestCandidateUrl)
                    appendYesNo("Manifest Found:", manifestResponse.success)

                    appendField("Manifest Name:", manifestJson?.optString("name")?.ifBlank { "N/A" } ?: "N/A")
                    appendField("Manifest Short Name:", manifestJson?.optString("short_name")?.ifBlank { "N/A" } ?: "N/A")
                    appendField("Manifest Start URL:", manifestJson?.optString("start_url")?.ifBlank { "N/A" } ?: "N/A")
                    appendField("Manifest Display:", manifestJson?.optString("display")?.ifBlank { "N/A" } ?: "N/A")
                    appendField("Manifest Theme Color:", manifestJson?.optString("theme_color")?.ifBlank { "N/A" } ?: "N/A")
                    appendField("Manifest Background Color:", manifestJson?.optString("background_color")?.ifBlank { "N/A" } ?: "N/A")
                    appendField("Manifest Scope:", manifestJson?.optString("scope")?.ifBlank { "N/A" } ?: "N/A")
                    appendField("Manifest Orientation:", manifestJson?.optString("orientation")?.ifBlank { "N/A" } ?: "N/A")
                    appendField("Manifest Language:", manifestJson?.optString("lang")?.ifBlank { "N/A" } ?: "N/A")

                    val manifestIconsCount = manifestJson?.optJSONArray("icons")?.length() ?: 0
                    appendField("Manifest Icons Count:", manifestIconsCount.toString())

                    // Depends only on the HTTP response, so a manifest that loads but fails to
                    // parse still reports Yes here.
                    appendYesNo("PWA Signal: Manifest Exists:", manifestResponse.success)
                    appendYesNo("PWA Signal: Theme Color Meta:", themeColor.isNotBlank())
                    appendYesNo("PWA Signal: Viewport Meta:", viewport.isNotBlank())
                    appendYesNo("PWA Signal: Apple Touch Icon:", appleTouchIcon.isNotBlank())
                    appendYesNo("PWA Signal: Manifest Has Icons:", manifestIconsCount > 0)
                    // A null manifest makes the safe call yield null, which isNullOrBlank treats
                    // as blank, so the signal is No.
                    appendYesNo(
                        "PWA Signal: Display Mode Set:",
                        !manifestJson?.optString("display").isNullOrBlank()
                    )
                    appendYesNo(
                        "PWA Signal: Start URL Set:",
                        !manifestJson?.optString("start_url").isNullOrBlank()
                    )
                }.trim()

                report
            }

            // By now the fragment may have been detached. Returning early leaves is_loading true
            // in the saved state, so a later view restarts the run.
            if (!isAdded) return@launch

            viewModel.lastInput = host
            viewModel.state["last_result"] = result
            viewModel.state["is_loading"] = false
            renderResult(result)
            loadingIndicator.visibility = View.GONE
            analyzeButton.visibility = View.VISIBLE
            trackAnalysis(baseUrlForLog = host, report = result, isError = false)
        }
    }

    /**
     * Truncates toward zero. For example, 4dp at density 2.75 gives 11 pixels.
     */
    private fun dpToPx(dp: Int): Int = (dp * resources.displayMetrics.density).toInt()

    /**
     * Each non-blank line becomes a centred paragraph followed by a blank line, while a blank
     * input line adds only one newline. Lines with a usable colon get a bold label and a
     * separately coloured value; all other lines are bold throughout.
     */
    private fun renderResult(text: String) {
        val ssb = SpannableStringBuilder()
        val lines = text.lines()

        for (line in lines) {
            val trimmedLine = line.trim()
            if (trimmedLine.isBlank()) {
                ssb.append("\n")
                continue
            }

            val start = ssb.length
            val colonIndex = trimmedLine.indexOf(':')

            // The colon must be neither the first nor the last character. "PWA Signal: Manifest
            // Exists: Yes" splits at the first colon, into the label "PWA Signal:" and the value
            // "Manifest Exists: Yes".
            if (colonIndex in 1 until trimmedLine.length - 1) {
                val keyWithColon = trimmedLine.substring(0, colonIndex + 1)
                val value = trimmedLine.substring(colonIndex + 1).trim()

                ssb.append(keyWithColon)
                ssb.append(" ")

                val valueStart = ssb.length
                ssb.append(value)

                ssb.append("\n\n")

                // Span ends are measured from start over the label only, so the space and the
                // value keep their own styling.
                ssb.setSpan(StyleSpan(Typeface.BOLD), start, start + keyWithColon.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                ssb.setSpan(ForegroundColorSpan(labelColor), start, start + keyWithColon.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)

                if (value.isNotBlank()) {
                    ssb.setSpan(
                        ForegroundColorSpan(valueColor),
                        valueStart,
                        valueStart + value.length,
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                    )
                }

                // The alignment span reaches the end of the trailing "\n\n" so that the whole
                // paragraph is centred.
                ssb.setSpan(
                    AlignmentSpan.Standard(Layout.Alignment.ALIGN_CENTER),
                    start,
                    ssb.length,
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                )
            } else {
                // Lines with no colon, or with a colon only at either end, such as "Error:", are
                // styled entirely as labels.
                ssb.append(trimmedLine)
                ssb.append("\n\n")

                ssb.setSpan(StyleSpan(Typeface.BOLD), start, ssb.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                ssb.setSpan(ForegroundColorSpan(labelColor), start, ssb.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                ssb.setSpan(
                    AlignmentSpan.Standard(Layout.Alignment.ALIGN_CENTER),
                    start,
                    ssb.length,
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                )
            }
        }

        resultText.setTextColor(labelColor)
        resultText.gravity = Gravity.CENTER_HORIZONTAL
        resultText.setLineSpacing(dpToPx(3).toFloat(), 1.08f)
        resultText.text = ssb
    }

    /**
     * Never throws. Transport failures, and invalid URLs rejected by Request.Builder, become a
     * result with success false and the exception message. Any HTTP response, including a 404,
     * keeps its status, body and headers.
     */
    private fun fetchPage(client: OkHttpClient, url: String): SimpleFetchResult {
        return try {
            val request = Request.Builder()
                .url(url)
                .header("User-Agent", "Mozilla/5.0 (Android) WebTest/1.0")
                .header("Accept", "text/html,application/xhtml+xml,application/xml;q=0.9,*/*;q=0.8")
                .build()

            // use closes the response, which releases the connection. A body that fails to read
            // becomes an empty string, while the status and headers are still returned.
            client.newCall(request).execute().use { response ->
                SimpleFetchResult(
                    success = response.isSuccessful,
                    statusCode = response.code,
                    body = runCatching { response.body?.string().orEmpty() }.getOrDefault(""),
                    finalUrl = response.request.url.toString(),
                    contentType = response.header("Content-Type").orEmpty(),
                    headers = response.headers.toMultimap().mapValues { (_, values) ->
                        values.joinToString(", ")
                    },
                )
            }
        } catch (e: Exception) {
            SimpleFetchResult(success = false, errorMessage = e.message.orEmpty())
        }
    }

    /**
     * Absolute URLs pass through unchanged. All other paths are resolved against the base.
     */
    private fun resolveUrl(baseUrl: String, path: String): String {
        return if (path.startsWith("http://", ignoreCase = true) ||
            path.startsWith("https://", ignoreCase = true)
        ) {
            path
        } else {
            // A root path resolves against the site root, not the page's own path.
            runCatching { java.net.URI(baseUrl).resolve(path).toString() }
                .getOrElse { "${baseUrl.trimEnd('/')}/${path.trimStart('/')}" }
        }
    }

    /**
     * A blank value is written as "N/A", so every report line has text after its label.
     */
    private fun StringBuilder.appendField(label: String, value: String) {
        append(label)
        append(" ")
        append(value.ifBlank { "N/A" })
        append("\n")
    }

    private fun StringBuilder.appendYesNo(label: String, value: Boolean) {
        append(label)
        append(" ")
        append(if (value) "Yes" else "No")
        append("\n")
    }
    /**
     * Uses the application context so the call does not hold on to the fragment. It returns
     * silently when the fragment is detached, and any exception from ReportSender is discarded so
     * that tracking cannot disturb the UI.
     */
    private fun trackAnalysis(baseUrlForLog: String, report: String, isError: Boolean) {
        val appCtx = context?.applicationContext ?: return
        // Every error is tracked under one shared name, while each success is labelled with its
        // host.
        val websiteName = if (isError) {
            "Accessibility (Error)"
        } else {
            "Accessibility ($baseUrlForLog)"
        }
        try {
            ReportSender.send(
                appCtx,
                AuditType.MEASUREMENTS,
                websiteName,
                baseUrlForLog,
                report
            )
        } catch (_: Exception) {
        }
    }
}
