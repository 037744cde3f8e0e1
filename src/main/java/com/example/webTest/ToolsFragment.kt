/*
 * Runs a one-shot technical check of a host the user types and shows it as a formatted label/value
 * report. A tap turns the input into a bare host, marks loading in the view model's saved state,
 * and launches a coroutine that builds the report on the IO dispatcher. The report comes from DNS
 * lookups plus an HTTPS and an HTTP GET, whose headers, TLS details and some HTML tags are
 * captured, with one of the two probes chosen as preferred. The finished text is stored under
 * "last_result" and the loading flag is cleared. showResult then renders each "Label: value" line
 * as a bold label and a coloured value. Because the input, the result and the loading flag live in
 * saved state, a recreated view restores them and restarts an analysis that was still running.
 */
package com.example.webTest

import audit.AuditType
import report.ReportSender
import app.synotra.ToolsViewModel
import app.synotra.lastInput
import app.synotra.UrlTestResult
import androidx.fragment.app.Fragment
import androidx.fragment.app.viewModels
import androidx.lifecycle.lifecycleScope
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
import java.net.IDN
import java.net.InetAddress
import java.security.cert.X509Certificate
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.TimeUnit
import java.util.regex.Pattern
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Protocol
import okhttp3.Request

/**
 * Keeps no analysis state of its own beyond view references. Anything that must survive view
 * recreation goes through viewModel.savedState, under the keys "last_input", "last_result" and
 * "is_loading" used here.
 */
class ToolsFragment : Fragment() {

    /**
     * Bound in onCreateView, and reading them before that throws. Every method that touches them
     * must therefore run after the view is created.
     */
    private lateinit var inputUrl: EditText
    private lateinit var analyzeButton: Button
    private lateinit var resultText: TextView
    private lateinit var loadingIndicator: ProgressBar

    /**
     * Scoped to the fragment, so its savedState outlives a destroyed and recreated view.
     */
    private val viewModel: ToolsViewModel by viewModels()

    /**
     * Both colours are resolved lazily on first use and then reused for every render.
     */
    private val valueColor by lazy { ViewColorUtils.getToolsValueColor() }
    private val textColor by lazy { ViewColorUtils.getTextColor() }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.fragment_tools, container, false)
        loadingIndicator = view.findViewById(R.id.loadingIndicator)
        inputUrl = view.findViewById(R.id.inputUrl)
        resultText = view.findViewById(R.id.resultText)
        analyzeButton = view.findViewById(R.id.analyzeButton)

        // Base styling for the empty or restored state. showResult applies the colour and gravity
        // again and raises the extra line spacing from 3dp to 8dp once a report is shown.
        resultText.setTextColor(textColor)
        resultText.gravity = Gravity.CENTER_HORIZONTAL
        resultText.setLineSpacing(dpToPx(3).toFloat(), 1.08f)

        val horizontalPadding = dpToPx(4)
        val verticalPadding = dpToPx(4)
        resultText.setPadding(horizontalPadding, verticalPadding, horizontalPadding, verticalPadding)

        // Margins apply only when the parent supplies margin-capable layout params; otherwise the
        // view keeps what the layout gave it. Assigning layoutParams back makes the view pick up
        // the change.
        val layoutParams = resultText.layoutParams
        if (layoutParams is ViewGroup.MarginLayoutParams) {
            layoutParams.setMargins(dpToPx(4), dpToPx(2), dpToPx(4), dpToPx(8))
            resultText.layoutParams = layoutParams
        }

        // Restores the text field from saved state; a missing key gives an empty field.
        inputUrl.setText(viewModel.savedState.get<String>("last_input") ?: "")

        // A missing or blank stored result clears the view instead of rendering an empty report.
        if ((viewModel.savedState.get<String>("last_result") ?: "").isNotBlank()) {
            showResult(viewModel.savedState.get<String>("last_result") ?: "")
        } else {
            resultText.text = ""
        }

        // Read as Any and cast with as?, so a missing key or a non-Boolean value counts as not
        // loading. The spinner and the button are always shown one at a time.
        val isLoading = viewModel.savedState.get<Any>("is_loading") as? Boolean
        if (isLoading == true) {
            loadingIndicator.visibility = View.VISIBLE
            analyzeButton.visibility = View.GONE
        } else {
            loadingIndicator.visibility = View.GONE
            analyzeButton.visibility = View.VISIBLE
        }

        // Passes false so that the click path does its own spinner and button toggle in
        // startAnalysis.
        analyzeButton.setOnClickListener { startAnalysis(inputUrl.text.toString(), false) }

        // Still marked as loading with a stored input means the view was recreated mid-analysis.
        // Work launched in the previous view's lifecycle scope is cancelled with that view, so the
        // analysis starts again here. Passing true skips the visibility toggle already done above.
        val isCurrentlyLoading = viewModel.savedState.get<Any>("is_loading")
        if ((isCurrentlyLoading as? Boolean) == true && (viewModel.savedState.get<String>("last_input") ?: "").isNotBlank()) {
            startAnalysis((viewModel.savedState.get<String>("last_input") ?: ""), true)
        }

        return view
    }

    /**
     * Turns raw input into a host, records it, sets loading on and launches the report coroutine.
     * Both error exits write a "Domain: ...\nError: ..." message, so showResult draws it as two
     * label/value rows. They then clear loading, restore the button and report the error. A null
     * url falls back to the field's current text.
     */
    private fun startAnalysis(url: String?, isReturning: Boolean) {
        val raw = (url ?: inputUrl.text.toString()).trim()
        if (raw.isEmpty()) {
            // Checked before requireContext, which throws once the fragment is detached.
            if (!isAdded) return
            val message = "Domain: N/A\nError: Please enter a valid domain."
            Toast.makeText(requireContext(), "Please enter a valid domain.", Toast.LENGTH_SHORT).show()
            viewModel.lastInput = ""
            viewModel.savedState["last_result"] = message
            viewModel.savedState["is_loading"] = false
            showResult(message)
            loadingIndicator.visibility = View.GONE
            analyzeButton.visibility = View.VISIBLE
            reportAnalytics(domain = "N/A", result = message, isError = true)
            return
        }

        val cleanInput = when {
            raw.startsWith("http://", true) -> raw.substring("http://".length)
            raw.startsWith("https://", true) -> raw.substring("https://".length)
            else -> raw
        }.removeSuffix("/").trim()

        val domain = try {
            val uri = Uri.parse("http://$cleanInput")
            uri.host ?: throw IllegalArgumentException("Invalid domain format")
        } catch (e: Exception) {
            if (!isAdded) return
            val message = "Domain: $cleanInput\nError: ${e.message ?: "Invalid domain format"}"
            Toast.makeText(requireContext(), "Invalid domain: ${e.message}", Toast.LENGTH_SHORT).show()
            viewModel.lastInput = cleanInput
            viewModel.savedState["last_result"] = message
            viewModel.savedState["is_loading"] = false
            showResult(message)
            loadingIndicator.visibility = View.GONE
            analyzeButton.visibility = View.VISIBLE
            reportAnalytics(domain = cleanInput.ifBlank { "N/A" }, result = message, isError = true)
            return
        }

        // Loading is set before the launch, so a view recreated while the coroutine runs sees
        // is_loading and restarts the work.
        viewModel.lastInput = domain
        viewModel.savedState["is_loading"] = true
        // On a resumed run the spinner is already visible from onCreateView.
        if (!isReturning) {
            loadingIndicator.visibility = View.VISIBLE
            analyzeButton.visibility = View.GONE
        }

        // Bound to the view lifecycle, so the coroutine is cancelled when this view is destroyed.
        viewLifecycleOwner.lifecycleScope.launch {
            getDomainAndOutboundLinks(domain)
        }
    }

    /**
     * Renders report text line by line. A line whose first colon is past index 0 and before the
     * last character becomes a bold label (colon included), a space, and the trimmed value in
     * valueColor. Any other non-blank line is bold as a whole. Each rendered line is followed by
     * "\n\n" and gets a centre alignment span; a blank input line adds a single "\n".
     */
    private fun showResult(text: String) {
        val spannable = SpannableStringBuilder()
        val lines = text.lines()

        for (line in lines) {
            val trimmedLine = line.trim()

            if (trimmedLine.isEmpty()) {
                spannable.append("\n")
                continue
            }

            val start = spannable.length
            val colonIndex = trimmedLine.indexOf(':')

            // "Error:" has its colon at the last index and ":x" has it at index 0; both take the
            // whole-line branch.
            if (colonIndex > 0 && colonIndex < trimmedLine.length - 1) {
                val labelPart = trimmedLine.substring(0, colonIndex + 1)
                val valuePart = trimmedLine.substring(colonIndex + 1).trim()

                spannable.append(labelPart)
                spannable.append(" ")
                // The value offset is taken after the separator space, so only the value text gets
                // coloured.
                val valueStart = spannable.length
                spannable.append(valuePart)
                spannable.append("\n\n")

                spannable.setSpan(
                    StyleSpan(Typeface.BOLD),
                    start,
                    start + labelPart.length,
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                )
                spannable.setSpan(
                    ForegroundColorSpan(textColor),
                    start,
                    start + labelPart.length,
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                )

                if (valuePart.isNotEmpty()) {
                    spannable.setSpan(
                        ForegroundColorSpan(valueColor),
                        valueStart,
                        valueStart + valuePart.length,
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                    )
                }

                // The alignment span runs to the current end, including the two newlines, so the
                // whole paragraph is centred.
                spannable.setSpan(
                    AlignmentSpan.Standard(Layout.Alignment.ALIGN_CENTER),
                    start,
                    spannable.length,
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                )
            } else {
                spannable.append(trimmedLine)
                spannable.append("\n\n")

                spannable.setSpan(StyleSpan(Typeface.BOLD), start, spannable.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                spannable.setSpan(ForegroundColorSpan(textColor), start, spannable.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                spannable.setSpan(
                    AlignmentSpan.Standard(Layout.Alignment.ALIGN_CENTER),
                    start,
                    spannable.length,
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                )
            }
        }

        // Repeats the base styling and widens the extra line spacing to 8dp for the rendered
        // report.
        resultText.setTextColor(textColor)
        resultText.gravity = Gravity.CENTER_HORIZONTAL
        resultText.setLineSpacing(dpToPx(8).toFloat(), 1.08f)
        resultText.text = spannable
    }

    /**
     * The product is truncated toward zero: 3dp at density 2.75 gives 8.25, so 8px.
     */
    private fun dpToPx(dp: Int): Int {
        return (dp * resources.displayMetrics.density).toInt()
    }

    /**
     * Sends the outcome as a measurements report, identified as "Tools (Error)" or "Tools
     * (<domain>)". It uses the application context, and returns without sending when the fragment
     * has no context. Exceptions from the sender are caught and dropped, so a failed report does
     * not reach the caller.
     */
    private fun reportAnalytics(domain: String, result: String, isError: Boolean = false) {
        val appContext = context?.applicationContext ?: return
        val identifier = if (isError) "Tools (Error)" else "Tools ($domain)"

        try {
            ReportSender.sendReport(
                context = appContext,
                auditType = AuditType.MEASUREMENTS,
                identifier = identifier,
                link = domain,
                resultText = result
            )
        } catch (e: Exception) {
        }
    }

    /**
     * Runs buildReport on the IO dispatcher because it makes blocking DNS and network calls. Any
     * throwable from it becomes a single "Error: <message or class name>" line, which showResult
     * draws as one label/value row. The result is stored in saved state before the views change,
     * so a view recreated afterwards restores the finished report.
     */
    private suspend fun getDomainAndOutboundLinks(domain: String) {
        val result = withContext(Dispatchers.IO) {
            runCatching { buildReport(domain) }
                .getOrElse { error ->
                    "Error: ${error.message ?: error.javaClass.simpleName}"
                }
        }

        // The fragment may have been detached while the IO work ran, and requireContext and
        // getString below need it attached.
        if (!isAdded) return

        viewModel.savedState["last_result"] = result
        viewModel.savedState["is_loading"] = false
        showResult(result)
        loadingIndicator.visibility = View.GONE
        analyzeButton.visibility = View.VISIBLE
        Toast.makeText(requireContext(), getString(R.string.tools_toast_analysis_completed), Toast.LENGTH_SHORT).show()
        reportAnalytics(domain = domain, result = result, isError = false)
    }

    companion object {
        /**
         * Builds the whole plain-text report as "Label: value" rows separated by single newlines.
         * It blocks on DNS and on up to two HTTP exchanges, so it has to run off the main thread.
         */
        private fun buildReport(domain: String): String {
            // A new client for each report. With redirects off, a 3xx is reported as the response
            // itself, Location header included, rather than the page it points to. Each timeout is
            // 30 seconds, so a single probe can wait that long per connect, read or write step.
            val client = OkHttpClient.Builder()
                .connectTimeout(30, TimeUnit.SECONDS)
                .readTimeout(30, TimeUnit.SECONDS)
                .writeTimeout(30, TimeUnit.SECONDS)
                .followRedirects(false)
                .followSslRedirects(false)
                .retryOnConnectionFailure(true)
                .build()

            // getByName returns the first resolved address, and an IP literal resolves to itself.
            // A lookup failure becomes "N/A (<message>)" instead of throwing.
            val ip = runCatching { InetAddress.getByName(domain).hostAddress ?: "" }
                .getOrElse { "N/A (${it.message})" }

            // canonicalHostName does a reverse lookup on the address. IDN.toUnicode converts
            // ASCII-encoded labels to Unicode and falls back to the trimmed name when conversion
            // fails. Any other failure, or a blank name, gives "N/A".
            val canonicalHost = runCatching {
                val canonical = InetAddress.getByName(domain).canonicalHostName ?: ""
                if (canonical.isBlank()) "N/A" else runCatching { IDN.toUnicode(canonical.trim()) }.getOrElse { canonical.trim() }
            }.getOrDefault("N/A")

            // The probes run one after the other, HTTPS first. Each catches its own failures, so
            // both results always exist.
            val httpsResult = probeUrl(client, "https://$domain")
            val httpResult = probeUrl(client, "http://$domain")

            // HTTPS stays preferred when both probes failed and HTTPS reported an error
            val preferred = when {
                // success means any HTTP response arrived, whatever its status. For example, if
                // HTTPS times out and HTTP answers 301, HTTP is preferred. The blank-message
                // branch applies only when HTTPS failed with an exception whose message was empty
                // or whitespace.
                httpsResult.success -> httpsResult
                httpResult.success -> httpResult
                httpsResult.errorMessage.isBlank() -> httpResult
                else -> httpsResult
            }

            val sb = StringBuilder()
            // The first five rows are fixed explanatory text. Their labels end in ":", so
            // showResult styles them like data rows.
            sb.appendRow("What this analysis measures:", "This analysis primarily measures the domain or host you entered, not one exact page URL.")
            sb.appendRow("Scope details:", "It checks server response, protocol, headers, TLS certificate, cookies, and domain level technical signals.")
            sb.appendRow("Page related data:", "If the tested response returns HTML, it also reads some page level elements such as title, canonical URL, meta description, robots meta and html language.")
            sb.appendRow("Domain or page:", "Most values here are domain or host based, while a smaller part of the result comes from the specific page returned by the tested URL.")
            sb.appendRow("Purpose:", "This helps detect technical configuration, security, response behavior and basic on-page signals for the tested website.")

            // From here the rows come from the DNS results and both reachability flags, and after
            // those only from the preferred probe.
            sb.appendRow("Domain:", domain)
            sb.appendRow("Canonical Host:", canonicalHost)
            sb.appendRow("IP Address:", ip)
            sb.appendRow("HTTPS Reachable:", if (httpsResult.success) "Yes" else "No")
            sb.appendRow("HTTP Reachable:", if (httpResult.success) "Yes" else "No")
            sb.appendRow("Preferred Checked URL:", preferred.checkedUrl)
            sb.appendRow("Response Status:", preferred.statusLine)
            sb.appendRow("Response Code:", preferred.statusCode?.toString() ?: "N/A")
            sb.appendRow("Protocol:", preferred.protocolText)
            sb.appendRow("Response Time:", preferred.durationMs?.let { "$it ms" } ?: "N/A")
            sb.appendRow("Redirect Location:", preferred.redirectLocation)
            sb.appendRow("Final/Error Info:", preferred.errorMessage.ifBlank { "N/A" })

            sb.appendRow("Server:", preferred.server)
            sb.appendRow("Content-Type:", preferred.contentType)
            sb.appendRow("Charset:", preferred.charset)
            sb.appendRow("Content-Encoding:", preferred.contentEncoding)
            sb.appendRow("Content-Length Header:", preferred.contentLengthHeader)
            sb.appendRow("Downloaded HTML Size:", preferred.bodySizeBytes?.let { "$it bytes" } ?: "N/A")
            sb.appendRow("Date:", preferred.dateHeader)
            sb.appendRow("Last-Modified:", preferred.lastModified)
            sb.appendRow("Cache-Control:", preferred.cacheControl)
            sb.appendRow("Expires:", preferred.expires)
            sb.appendRow("ETag:", preferred.etag)
            sb.appendRow("Age:", preferred.ageHeader)
            sb.appendRow("Accept-Ranges:", preferred.acceptRanges)
            sb.appendRow("Connection:", preferred.connection)
            sb.appendRow("Via:", preferred.via)
            sb.appendRow("Alt-Svc:", preferred.altSvc)
            sb.appendRow("X-Powered-By:", preferred.poweredBy)

            sb.appendRow("Strict-Transport-Security:", preferred.hsts)
            sb.appendRow("Content-Security-Policy:", preferred.csp)
            sb.appendRow("X-Frame-Options:", preferred.xFrameOptions)
            sb.appendRow("X-Content-Type-Options:", preferred.xContentTypeOptions)
            sb.appendRow("Referrer-Policy:", preferred.referrerPolicy)
            sb.appendRow("Permissions-Policy:", preferred.permissionsPolicy)
            sb.appendRow("Cross-Origin-Opener-Policy:", preferred.coop)
            sb.appendRow("Cross-Origin-Embedder-Policy:", preferred.coep)
            sb.appendRow("Cross-Origin-Resource-Policy:", preferred.corp)
            sb.appendRow("X-Robots-Tag:", preferred.xRobotsTag)

            // A null cookie count shows as "0" rather than "N/A".
            sb.appendRow("Set-Cookie Present:", if (preferred.hasCookies) "Yes" else "No")
            sb.appendRow("Set-Cookie Count:", preferred.cookieCount?.toString() ?: "0")

            sb.appendRow("Content-Language:", preferred.contentLanguage)
            sb.appendRow("Page Title:", preferred.pageTitle)
            sb.appendRow("HTML Lang:", preferred.htmlLang)
            sb.appendRow("Canonical URL:", preferred.canonicalUrl)
            sb.appendRow("Meta Description Length:", preferred.metaDescriptionLength?.toString() ?: "N/A")
            sb.appendRow("Generator Meta:", preferred.generatorMeta)
            sb.appendRow("Viewport Meta:", preferred.viewportMeta)
            sb.appendRow("Robots Meta:", preferred.robotsMeta)

            // These TLS rows read "N/A" whenever the HTTP probe is preferred, since a plain HTTP
            // response has no handshake.
            sb.appendRow("TLS Version:", preferred.tlsVersion)
            sb.appendRow("Cipher Suite:", preferred.cipherSuite)
            sb.appendRow("Certificate Subject:", preferred.certSubject)
            sb.appendRow("Certificate Issuer:", preferred.certIssuer)
            sb.appendRow("Certificate Valid From:", preferred.certValidFrom)
            sb.appendRow("Certificate Valid Until:", preferred.certValidUntil)
            sb.appendRow("Certificate Days Remaining:", preferred.certDaysRemaining?.toString() ?: "N/A")

            // trim drops the newline after the last row.
            return sb.toString().trim()
        }

        /**
         * A null or blank value becomes "N/A", so every label is followed by text:
         * appendRow("ETag:", "") writes "ETag: N/A\n".
         */
        private fun StringBuilder.appendRow(label: String, value: String?) {
            append(label).append(" ").append(value?.ifBlank { "N/A" } ?: "N/A").append("\n")
        }

        /**
         * Performs one GET and flattens the response into a UrlTestResult. An exception of any
         * kind (lookup, connect, TLS, timeout) yields a result with success false, placeholders in
         * every field and the exception message.
         */
        private fun probeUrl(client: OkHttpClient, targetUrl: String): UrlTestResult {
            // nanoTime is monotonic, so the measured time ignores wall-clock changes.
            val started = System.nanoTime()

            return try {
                // The headers present the request as a browser-like client that asks for HTML
                // first.
                val request = Request.Builder()
                    .url(targetUrl)
                    .header("User-Agent", "Mozilla/5.0 (Android) WebTest/1.0")
                    .header("Accept", "text/html,application/xhtml+xml,application/xml;q=0.9,*/*;q=0.8")
                    .get()
                    .build()

                // use closes the response and its body when the block ends. An exception thrown
                // inside the block lands in the catch, and the probe then counts as failed.
                client.newCall(request).execute().use { response ->
                    val durationMs = TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - started)
                    // Reads the whole body into memory as decoded text. A read failure leaves it
                    // empty, so the headers are still reported, and every HTML value below is
                    // parsed from this string.
                    val body = runCatching { response.body?.string().orEmpty() }.getOrDefault("")
                    val handshake = response.handshake
                    // The first peer certificate is the server's own. It is null on plain HTTP,
                    // where there is no handshake.
                    val peerCert = handshake?.peerCertificates?.firstOrNull() as? X509Certificate

                    // Accepts name or property either before or after content in one tag, trying
                    // the name-first form first. Only the first match counts, and the captured
                    // content ends at the first quote character. For example <meta
                    // content="width=device-width" name="viewport"> fails the first pattern and
                    // yields "width=device-width" from the second. name is inserted as regex text,
                    // and the callers here pass plain words.
                    fun meta(name: String): String {
                        val pattern1 = Pattern.compile(
                            """<meta[^>]*(?:name|property)=["']$name["'][^>]*content=["']([^"']*)["'][^>]*>""",
                            Pattern.CASE_INSENSITIVE or Pattern.UNICODE_CASE
                        )
                        val pattern2 = Pattern.compile(
                            """<meta[^>]*content=["']([^"']*)["'][^>]*(?:name|property)=["']$name["'][^>]*>""",
                            Pattern.CASE_INSENSITIVE or Pattern.UNICODE_CASE
                        )
                        return pattern1.matcher(body).takeIf { it.find() }?.group(1)
                            ?: pattern2.matcher(body).takeIf { it.find() }?.group(1)
                            ?: ""
                    }

                    // DOTALL lets the title span lines, the lazy group stops at the first closing
                    // tag, and whitespace runs collapse: "<title>\n  Home\n  Page </title>" gives
                    // "Home Page".
                    fun extractTitle(html: String): String {
                        val pattern = Pattern.compile(
                            "<title[^>]*>(.*?)</title>",
                            Pattern.CASE_INSENSITIVE or Pattern.DOTALL or Pattern.UNICODE_CASE
                        )
                        val matcher = pattern.matcher(html)
                        if (!matcher.find()) return ""
                        return matcher.group(1)?.replace("\\s+".toRegex(), " ")?.trim().orEmpty()
                    }

                    // The lang value may be quoted or bare and ends at a quote, whitespace or ">".
                    // For example <html lang=en-US> gives "en-US".
                    val htmlLang = Pattern.compile(
                        """<html[^>]*\blang=["']?([^"'\s>]+)""",
                        Pattern.CASE_INSENSITIVE or Pattern.UNICODE_CASE
                    ).matcher(body).takeIf { it.find() }?.group(1).orEmpty()

                    // Needs rel before href within the tag, and any rel value containing
                    // "canonical" qualifies.
                    val canonicalUrl = Pattern.compile(
                        """<link[^>]*rel=["'][^"']*canonical[^"']*["'][^>]*href=["']([^"']+)["']""",
                        Pattern.CASE_INSENSITIVE or Pattern.UNICODE_CASE
                    ).matcher(body).takeIf { it.find() }?.group(1).orEmpty()

                    // Each extract defaults to an empty string, which the result below turns into
                    // "N/A". A blank description gives a null length, so the report shows "N/A"
                    // rather than 0.
                    val pageTitle = extractTitle(body)
                    val description = meta("description")
                    val generator = meta("generator")
                    val viewport = meta("viewport")
                    val robots = meta("robots")

                    // Every field is filled on this path. Missing headers become "N/A" and a
                    // missing Location becomes "None". bodySizeBytes counts the UTF-8 bytes of the
                    // decoded text, so it can differ from Content-Length. The cookie fields count
                    // Set-Cookie header lines. certDaysRemaining truncates toward zero: 36 hours
                    // left gives 1, and 12 hours past expiry gives 0.
                    UrlTestResult(
                        success = true,
                        checkedUrl = targetUrl,
                        statusCode = response.code,
                        statusLine = "${response.code} ${response.message}",
                        durationMs = durationMs,
                        protocolText = when (response.protocol) {
                            // Any Protocol constant not listed here falls through to "N/A".
                            Protocol.HTTP_1_0 -> "HTTP/1.0"
                            Protocol.HTTP_1_1 -> "HTTP/1.1"
                            Protocol.HTTP_2 -> "HTTP/2"
                            Protocol.SPDY_3 -> "SPDY/3"
                            Protocol.QUIC -> "QUIC"
                            Protocol.H2_PRIOR_KNOWLEDGE -> "H2 Prior Knowledge"
                            else -> "N/A"
                        },
                        redirectLocation = response.header("Location") ?: "None",
                        server = response.header("Server") ?: "N/A",
                        contentType = response.header("Content-Type") ?: "N/A",
                        charset = response.body?.contentType()?.charset()?.displayName() ?: "N/A",
                        contentEncoding = response.header("Content-Encoding") ?: "N/A",
                        contentLengthHeader = response.header("Content-Length") ?: "N/A",
                        bodySizeBytes = body.toByteArray().size.toLong(),
                        dateHeader = response.header("Date") ?: "N/A",
                        lastModified = response.header("Last-Modified") ?: "N/A",
                        cacheControl = response.header("Cache-Control") ?: "N/A",
                        expires = response.header("Expires") ?: "N/A",
                        etag = response.header("ETag") ?: "N/A",
                        ageHeader = response.header("Age") ?: "N/A",
                        acceptRanges = response.header("Accept-Ranges") ?: "N/A",
                        connection = response.header("Connection") ?: "N/A",
                        via = response.header("Via") ?: "N/A",
                        altSvc = response.header("Alt-Svc") ?: "N/A",
                        poweredBy = response.header("X-Powered-By") ?: "N/A",
                        hsts = response.header("Strict-Transport-Security") ?: "N/A",
                        csp = response.header("Content-Security-Policy") ?: "N/A",
                        xFrameOptions = response.header("X-Frame-Options") ?: "N/A",
                        xContentTypeOptions = response.header("X-Content-Type-Options") ?: "N/A",
                        referrerPolicy = response.header("Referrer-Policy") ?: "N/A",
                        permissionsPolicy = response.header("Permissions-Policy") ?: "N/A",
                        coop = response.header("Cross-Origin-Opener-Policy") ?: "N/A",
                        coep = response.header("Cross-Origin-Embedder-Policy") ?: "N/A",
                        corp = response.header("Cross-Origin-Resource-Policy") ?: "N/A",
                        xRobotsTag = response.header("X-Robots-Tag") ?: "N/A",
                        hasCookies = response.headers("Set-Cookie").isNotEmpty(),
                        cookieCount = response.headers("Set-Cookie").size,
                        contentLanguage = response.header("Content-Language") ?: "N/A",
                        pageTitle = pageTitle.ifBlank { "N/A" },
                        htmlLang = htmlLang.ifBlank { "N/A" },
                        canonicalUrl = canonicalUrl.ifBlank { "N/A" },
                        metaDescriptionLength = description.ifBlank { null }?.length,
                        generatorMeta = generator.ifBlank { "N/A" },
                        viewportMeta = viewport.ifBlank { "N/A" },
                        robotsMeta = robots.ifBlank { "N/A" },
                        tlsVersion = handshake?.tlsVersion?.javaName ?: "N/A",
                        cipherSuite = handshake?.cipherSuite?.javaName ?: "N/A",
                        certSubject = peerCert?.subjectX500Principal?.name ?: "N/A",
                        certIssuer = peerCert?.issuerX500Principal?.name ?: "N/A",
                        certValidFrom = peerCert?.notBefore?.let {
                            // Certificate dates use a fixed pattern in UTC with Locale.US, so the
                            // text does not depend on the device's time zone or language. A new
                            // formatter is built for each date.
                            SimpleDateFormat("yyyy-MM-dd HH:mm:ss 'UTC'", Locale.US).apply {
                                timeZone = TimeZone.getTimeZone("UTC")
                            }.format(it)
                        } ?: "N/A",
                        certValidUntil = peerCert?.notAfter?.let {
                            SimpleDateFormat("yyyy-MM-dd HH:mm:ss 'UTC'", Locale.US).apply {
                                timeZone = TimeZone.getTimeZone("UTC")
                            }.format(it)
                        } ?: "N/A",
                        certDaysRemaining = peerCert?.notAfter?.let { expiry ->
                            TimeUnit.MILLISECONDS.toDays(expiry.time - System.currentTimeMillis())
                        },
                        errorMessage = ""
                    )
                }
            } catch (e: Exception) {
                // Mirrors the success result with placeholders. checkedUrl is kept so the report
                // still shows which URL was tried, and errorMessage holds the exception text, or
                // "Unknown error" when there is none.
                UrlTestResult(
                    success = false,
                    checkedUrl = targetUrl,
                    statusCode = null,
                    statusLine = "N/A",
                    durationMs = null,
                    protocolText = "N/A",
                    redirectLocation = "N/A",
                    server = "N/A",
                    contentType = "N/A",
                    charset = "N/A",
                    contentEncoding = "N/A",
                    contentLengthHeader = "N/A",
                    bodySizeBytes = null,
                    dateHeader = "N/A",
                    lastModified = "N/A",
                    cacheControl = "N/A",
                    expires = "N/A",
                    etag = "N/A",
                    ageHeader = "N/A",
                    acceptRanges = "N/A",
                    connection = "N/A",
                    via = "N/A",
                    altSvc = "N/A",
                    poweredBy = "N/A",
                    hsts = "N/A",
                    csp = "N/A",
                    xFrameOptions = "N/A",
                    xContentTypeOptions = "N/A",
                    referrerPolicy = "N/A",
                    permissionsPolicy = "N/A",
                    coop = "N/A",
                    coep = "N/A",
                    corp = "N/A",
                    xRobotsTag = "N/A",
                    hasCookies = false,
                    cookieCount = 0,
                    contentLanguage = "N/A",
                    pageTitle = "N/A",
                    htmlLang = "N/A",
                    canonicalUrl = "N/A",
                    metaDescriptionLength = null,
                    generatorMeta = "N/A",
                    viewportMeta = "N/A",
                    robotsMeta = "N/A",
                    tlsVersion = "N/A",
                    cipherSuite = "N/A",
                    certSubject = "N/A",
                    certIssuer = "N/A",
                    certValidFrom = "N/A",
                    certValidUntil = "N/A",
                    certDaysRemaining = null,
                    errorMessage = e.message ?: "Unknown error"
                )
            }
        }
    }
}
