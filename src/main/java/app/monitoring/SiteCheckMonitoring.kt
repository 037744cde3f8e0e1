/*
 * Runs one of four site checks against a monitored target, chosen by kind, and turns the findings
 * into a MonitoringSnapshot of labelled metrics with an overall status. runInitialAnalysis and
 * runCheck move the blocking network work onto Dispatchers.IO. runCheck also compares content
 * metrics with the previous snapshot before passing both to buildCheckResult. The companion's
 * checks share one OkHttp client, the get helper, the metric builder that maps warn and error
 * flags to statuses, and the snapshot builder that derives the overall status and summary. A
 * failed fetch gives a DOWN snapshot for content, SEO and uptime, and an ERROR snapshot for
 * security.
 */
package app.monitoring

import com.example.webTest.monitoring.base.BaseMonitoring
import com.example.webTest.monitoring.base.MetricResult
import com.example.webTest.monitoring.base.MonitoredFieldType
import com.example.webTest.monitoring.base.MonitoringCheckResult
import com.example.webTest.monitoring.base.MonitoringConfig
import com.example.webTest.monitoring.base.MonitoringSection
import com.example.webTest.monitoring.base.MonitoringSnapshot
import com.example.webTest.monitoring.base.MonitoringStatus
import com.example.webTest.monitoring.base.MonitoringTarget
import com.example.webTest.monitoring.base.MonitoringUtils
import java.net.InetAddress
import java.net.URI
import java.security.MessageDigest
import java.security.cert.X509Certificate
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import org.jsoup.Jsoup
import org.jsoup.nodes.Document

/** The site checks of the four monitors, selected by [kind]: 0 content, 1 security, 2 SEO, 3 uptime. */
class SiteCheckMonitoring(val kind: Int) : BaseMonitoring() {
    /**
     * Every kind other than 0, 1 or 2 maps to UPTIME, matching analyze's else branch.
     */
    override val section: MonitoringSection
        get() = when (kind) {
            0 -> MonitoringSection.CONTENT
            1 -> MonitoringSection.SECURITY
            2 -> MonitoringSection.SEO
            else -> MonitoringSection.UPTIME
        }

    private fun analyze(target: MonitoringTarget): MonitoringSnapshot = when (kind) {
        0 -> analyzeContent(this, target)
        1 -> checkSecurity(this, target)
        2 -> checkSeo(this, target)
        else -> checkUptime(this, target)
    }

    override suspend fun runInitialAnalysis(target: MonitoringTarget): MonitoringSnapshot =
        withContext(Dispatchers.IO) { analyze(target) }

    /** For content, a metric whose value differs from the previous check's is marked CHANGED. */
    override suspend fun runCheck(target: MonitoringTarget, previousSnapshot: MonitoringSnapshot?): MonitoringCheckResult =
        withContext(Dispatchers.IO) {
            val snapshot = analyze(target)
            // Previous metrics keyed by field type; if a field type repeats, the last metric wins.
            val old = previousSnapshot?.metrics?.associateBy { it.fieldType }
            // Only content checks with a previous snapshot are compared. For example, previous
            // Images 12 and now 14 marks Images CHANGED with "Was: 12", replacing any WARNING it
            // had; a metric missing before is left as it is.
            val marked = if (kind != 0 || old == null) snapshot else snapshot.metrics.map { metric ->
                val before = old[metric.fieldType]
                if (before == null || before.value == metric.value) metric
                else metric.copy(status = MonitoringStatus.CHANGED, message = "Was: ${before.value}")
            }.let { metrics ->
                val changed = metrics.count { it.status == MonitoringStatus.CHANGED }
                // With no differences the original snapshot is kept whole. Otherwise the overall
                // status becomes CHANGED, even over WARNING or ERROR, and the change count is
                // prefixed to the summary.
                if (changed == 0) snapshot
                else snapshot.copy(metrics = metrics, overallStatus = MonitoringStatus.CHANGED, summary = "$changed content change(s) detected. ${snapshot.summary}")
            }
            buildCheckResult(marked, previousSnapshot)
        }

    /** What a monitor screen hears back from a verification check. */
    interface Callback {
        fun onAnalysisStarted()
        fun onAnalysisCompleted(snapshot: MonitoringSnapshot)
        fun onEmailVerificationSent(email: String, config: MonitoringConfig)
        fun onEmailAlreadyVerified(config: MonitoringConfig)
        fun onMonitoringStarted(config: MonitoringConfig)
        fun onVerificationChecked(config: MonitoringConfig, isVerified: Boolean)
        fun onMonitoringCancelled(configId: String?)
        fun onFailure(message: String)
    }

    companion object {
        /**
         * OkHttp follows redirects by default, which the final-URL metrics and checkUptime's
         * redirect chain rely on.
         */
        private val client = OkHttpClient.Builder()
            .connectTimeout(20, TimeUnit.SECONDS).readTimeout(30, TimeUnit.SECONDS).build()

        /**
         * A blocking call that returns 4xx and 5xx replies without throwing, so each check
         * inspects the code itself. Callers close the response with use.
         */
        private fun get(url: String): Response =
            client.newCall(Request.Builder().url(url).header("User-Agent", "Mozilla/5.0 (Android) WebTest/1.0").build()).execute()

        /**
         * Error wins over warning. message is kept only for a non-OK metric: warnIf true gives
         * WARNING with the message, and neither flag gives OK with no message.
         */
        private fun metric(type: MonitoredFieldType, label: String, value: Any?, warnIf: Boolean = false, message: String? = null, error: Boolean = false) =
            MetricResult(type, label, MonitoringUtils.displayValue(value?.toString()),
                if (error) MonitoringStatus.ERROR else if (warnIf) MonitoringStatus.WARNING else MonitoringStatus.OK, message.takeIf { warnIf || error })

        /** OK, or the worst status among the metrics; [down] for a site that could not be fetched. */
        private fun snapshot(section: MonitoringSection, metrics: List<MetricResult>, what: String, down: String? = null): MonitoringSnapshot {
            val problems = metrics.count { it.status != MonitoringStatus.OK }
            // Example: one WARNING and one ERROR among three metrics gives problems 2 and status
            // ERROR. A down text overrides everything with DOWN and also replaces the summary.
            val status = when {
                down != null -> MonitoringStatus.DOWN
                metrics.any { it.status == MonitoringStatus.ERROR } -> MonitoringStatus.ERROR
                problems > 0 -> MonitoringStatus.WARNING
                else -> MonitoringStatus.OK
            }
            val summary = down ?: "${metrics.size} $what metrics checked, $problems with problems."
            return MonitoringSnapshot(System.currentTimeMillis(), section, status, metrics, summary)
        }

        private fun host(url: String) = runCatching { URI(url).host.orEmpty().lowercase().removePrefix("www.") }.getOrDefault("")

        private fun links(doc: Document, pageHost: String): Pair<Int, Int> {
            val hosts = doc.select("a[href]").map { it.absUrl("href") }.filter { it.startsWith("http") }.distinct().map(::host)
            return hosts.count { it == pageHost } to hosts.count { it != pageHost }
        }

        @JvmStatic
        fun analyzeContent(service: SiteCheckMonitoring, target: MonitoringTarget): MonitoringSnapshot {
            val url = MonitoringUtils.targetUrl(target.domain, target.pageUrl)
            // A 4xx or 5xx reply is thrown so it takes the same down path as a network failure.
            // The final URL after redirects becomes the base for resolving links.
            val (finalUrl, html) = try {
                get(url).use { if (it.code >= 400) throw IllegalStateException("HTTP ${it.code}"); it.request.url.toString() to it.body!!.string() }
            } catch (e: Exception) {
                return snapshot(service.section, emptyList(), "content", "Content check unavailable: ${e.message}")
            }
            val doc = Jsoup.parse(html, finalUrl)
            val text = doc.body().text()
            val headings = (1..3).map { doc.select("h$it").size }
            val (internal, external) = links(doc, host(finalUrl))
            // The first 8 bytes of the SHA-256 of the trimmed visible text, as 16 hex characters.
            // A text edit almost always changes it, so runCheck reports it as CHANGED.
            val fingerprint = MessageDigest.getInstance("SHA-256").digest(text.trim().toByteArray())
                .take(8).joinToString("") { "%02x".format(it) }
            // Warnings: more than 1500 elements, HTML longer than 3,000,000 characters, fewer than
            // 200 text characters, an H1 count other than one, or a blank title.
            return snapshot(service.section, listOf(
                metric(MonitoredFieldType.DOM_SIZE, "DOM size", "${doc.getAllElements().size} elements", doc.getAllElements().size > 1500, "Large DOM"),
                metric(MonitoredFieldType.PAGE_SIZE, "Page size", MonitoringUtils.bytesToReadable(html.toByteArray().size.toLong()), html.length > 3_000_000, "Heavy page"),
                metric(MonitoredFieldType.TEXT_LENGTH, "Text length", "${text.length} characters", text.length < 200, "Thin content"),
                metric(MonitoredFieldType.IMAGE_COUNT, "Images", doc.select("img").size),
                metric(MonitoredFieldType.SCRIPT_COUNT, "Scripts", doc.select("script").size),
                metric(MonitoredFieldType.CSS_COUNT, "Style sheets", doc.select("link[rel=stylesheet], style").size),
                metric(MonitoredFieldType.HEADING_STRUCTURE, "Headings", "H1: ${headings[0]}, H2: ${headings[1]}, H3: ${headings[2]}", headings[0] != 1, "Expected one H1"),
                metric(MonitoredFieldType.INTERNAL_LINKS, "Internal links", internal),
                metric(MonitoredFieldType.EXTERNAL_LINKS, "External links", external),
                metric(MonitoredFieldType.TITLE, "Title", doc.title(), doc.title().isBlank(), "Missing title"),
                metric(MonitoredFieldType.CONTENT_FINGERPRINT, "Content fingerprint", fingerprint),
            ), "content")
        }

        @JvmStatic
        fun checkSeo(service: SiteCheckMonitoring, target: MonitoringTarget): MonitoringSnapshot {
            val url = MonitoringUtils.targetUrl(target.domain, target.pageUrl)
            // Unlike the content check, an error status does not abort here; the response is kept
            // so indexability can report its code.
            val (response, html) = try {
                get(url).use { it to it.body!!.string() }
            } catch (e: Exception) {
                return snapshot(service.section, emptyList(), "SEO", "SEO check unavailable: ${e.message}")
            }
            val finalUrl = response.request.url.toString()
            val doc = Jsoup.parse(html, finalUrl)
            val robots = doc.select("meta[name=robots]").attr("content")
            // Looks for noindex in the robots meta and the X-Robots-Tag header together,
            // case-insensitively, so "NoIndex, follow" counts.
            val noindex = "noindex" in (robots + response.header("X-Robots-Tag").orEmpty()).lowercase()
            // A second request, to /sitemap.xml on the final host. Any failure yields 0, shown as
            // "Not found (HTTP 0)", and only 200 counts as found.
            val sitemap = runCatching { get(URI(finalUrl).resolve("/sitemap.xml").toString()).use { it.code } }.getOrDefault(0)
            val description = doc.select("meta[name=description]").attr("content")
            val canonical = doc.select("link[rel=canonical]").firstOrNull()?.absUrl("href")
            val (internal, external) = links(doc, host(finalUrl))
            // Indexability is an ERROR, not a warning, when noindex is set or the page returned
            // 400 or above.
            return snapshot(service.section, listOf(
                metric(MonitoredFieldType.TITLE, "Title", doc.title(), doc.title().isBlank(), "Missing title"),
                metric(MonitoredFieldType.META_DESCRIPTION, "Meta description", description, description.isBlank(), "Missing meta description"),
                metric(MonitoredFieldType.CANONICAL, "Canonical", canonical, canonical.isNullOrBlank(), "No canonical link"),
                metric(MonitoredFieldType.ROBOTS, "Robots meta", robots.ifBlank { "none" }),
                metric(MonitoredFieldType.SITEMAP, "Sitemap", if (sitemap == 200) "Found (/sitemap.xml)" else "Not found (HTTP $sitemap)", sitemap != 200, "No sitemap.xml"),
                metric(MonitoredFieldType.STRUCTURED_DATA, "Structured data blocks", doc.select("script[type=application/ld+json]").size),
                metric(MonitoredFieldType.H1, "H1", doc.select("h1").size, doc.select("h1").size != 1, "Expected one H1"),
                metric(MonitoredFieldType.H2, "H2", doc.select("h2").size),
                metric(MonitoredFieldType.INTERNAL_LINKS, "Internal links", internal),
                metric(MonitoredFieldType.EXTERNAL_LINKS, "External links", external),
                metric(MonitoredFieldType.INDEXABILITY, "Indexability", if (noindex) "Noindex" else "Indexable (HTTP ${response.code})",
                    error = noindex || response.code >= 400, message = "Not indexable"),
            ), "SEO")
        }

        @JvmStatic
        fun checkSecurity(service: SiteCheckMonitoring, target: MonitoringTarget): MonitoringSnapshot {
            val domain = MonitoringUtils.normalizeDomain(target.domain)
            val ip = runCatching { InetAddress.getByName(domain).hostAddress }
            val dns = metric(MonitoredFieldType.DNS_STATUS, "DNS", if (ip.isSuccess) "Resolved" else "Not resolved", error = ip.isFailure, message = ip.exceptionOrNull()?.message)
            val address = metric(MonitoredFieldType.IP_ADDRESS, "IP address", ip.getOrNull())
            // Uses pageUrl when it is not blank, otherwise the domain, and forces https so a TLS
            // handshake takes place. Any failure, including a rejected certificate, ends in the
            // SSL-invalid snapshot below, which is ERROR rather than DOWN and still carries the
            // DNS results.
            val response = try {
                get(MonitoringUtils.normalizeUrl(target.pageUrl?.takeIf { it.isNotBlank() } ?: domain).replaceFirst(Regex("^http:"), "https:")).use { it }
            } catch (e: Exception) {
                return snapshot(service.section, listOf(
                    metric(MonitoredFieldType.SSL_VALID, "SSL valid", "No", error = true, message = "No valid HTTPS: ${e.message}"), dns, address), "security")
            }
            val cert = response.handshake?.peerCertificates?.firstOrNull() as? X509Certificate
            // Whole days to expiry, truncated: 36 hours left gives 1.
            val daysLeft = cert?.let { TimeUnit.MILLISECONDS.toDays(it.notAfter.time - System.currentTimeMillis()) }
            val hsts = response.header("Strict-Transport-Security")
            // Days left warns below 14 and is an error below 0. An unknown value counts as 0,
            // which warns but is not an error. HSTS warns when the header is missing.
            return snapshot(service.section, listOf(
                metric(MonitoredFieldType.SSL_VALID, "SSL valid", "Yes"),
                metric(MonitoredFieldType.SSL_EXPIRY, "SSL expiry", cert?.notAfter?.let { java.text.SimpleDateFormat("yyyy-MM-dd").format(it) }),
                metric(MonitoredFieldType.TLS_VERSION, "TLS version", response.handshake?.tlsVersion?.javaName),
                metric(MonitoredFieldType.HSTS, "HSTS", hsts ?: "Not set", hsts == null, "No Strict-Transport-Security header"),
                address, dns,
                metric(MonitoredFieldType.CERT_ISSUER, "Certificate issuer", cert?.issuerX500Principal?.name),
                metric(MonitoredFieldType.CERT_SUBJECT, "Certificate subject", cert?.subjectX500Principal?.name),
                metric(MonitoredFieldType.CERT_DAYS_LEFT, "Certificate days left", daysLeft, (daysLeft ?: 0) < 14, "Certificate expires soon", error = (daysLeft ?: 0) < 0),
            ), "security")
        }

        @JvmStatic
        fun checkUptime(service: SiteCheckMonitoring, target: MonitoringTarget): MonitoringSnapshot {
            val url = MonitoringUtils.targetUrl(target.domain, target.pageUrl)
            // Resolves the URL's host, or the raw domain when that host is blank. The outcome only
            // feeds the DNS metric and never stops the request.
            val resolved = runCatching { InetAddress.getByName(host(url).ifBlank { target.domain }) }
            val dns = metric(MonitoredFieldType.DNS_STATUS, "DNS", if (resolved.isSuccess) "Resolved" else "Not resolved", error = resolved.isFailure, message = "Host not found")
            // The elapsed time spans the request, every redirect and reading the whole body.
            val started = System.currentTimeMillis()
            val (response, bytes) = try {
                get(url).use { it to it.body!!.bytes().size.toLong() }
            } catch (e: Exception) {
                // OkHttp's socket timeouts are InterruptedIOException subclasses, so they show as
                // "Timed out".
                val timeout = e is java.io.InterruptedIOException
                return snapshot(service.section, listOf(dns,
                    metric(MonitoredFieldType.TIMEOUT_STATUS, "Timeout", if (timeout) "Timed out" else "No", error = timeout, message = e.message)),
                    "uptime", "Website is down: ${e.message}")
            }
            val elapsed = System.currentTimeMillis() - started
            val chain = generateSequence(response.priorResponse) { it.priorResponse }.toList().reversed()
            val metrics = listOf(
                metric(MonitoredFieldType.HTTP_STATUS, "HTTP status", response.code, error = response.code >= 400, message = "HTTP ${response.code}"),
                metric(MonitoredFieldType.RESPONSE_TIME, "Response time", MonitoringUtils.millisToReadable(elapsed), elapsed > 3000, "Slow response"),
                metric(MonitoredFieldType.FINAL_URL, "Final URL", response.request.url),
                metric(MonitoredFieldType.REDIRECT_CHAIN, "Redirects", if (chain.isEmpty()) "None" else chain.joinToString(" -> ") { "${it.code} ${it.request.url}" }),
                metric(MonitoredFieldType.CONTENT_TYPE, "Content type", response.header("Content-Type")),
                metric(MonitoredFieldType.PAGE_SIZE, "Page size", MonitoringUtils.bytesToReadable(bytes)),
                metric(MonitoredFieldType.SERVER_HEADER, "Server", response.header("Server")),
                dns,
                metric(MonitoredFieldType.TIMEOUT_STATUS, "Timeout", "No"),
            )
            // Only 5xx marks the site DOWN. A 4xx leaves it reachable, but its HTTP status metric
            // makes the snapshot ERROR.
            return snapshot(service.section, metrics, "uptime", if (response.code >= 500) "Website is down: HTTP ${response.code}" else null)
        }
    }
}
