/*
 * Answers PageSpeed-style requests by fetching the page with a desktop or mobile user agent chosen
 * by strategy, then fetching its linked resources, and turning the measurements into a map of
 * audits. Only the requested SEO, accessibility and best-practices categories are scored from
 * those audits. Every reply, errors included, is serialized to JSON by one Moshi adapter.
 */
package stubs

import com.squareup.moshi.Moshi
import com.sun.net.httpserver.HttpServer
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.time.Instant
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.zip.GZIPOutputStream
import okhttp3.OkHttpClient
import okhttp3.Protocol
import okhttp3.Request
import org.jsoup.Jsoup

/**
 * Stand-in of the PageSpeed Insights API (`GET <base>runPagespeed?url=&strategy=&key=&category=…`), which cannot
 * be reached here. There is no browser to render the page, so for each request it fetches the page (and the
 * scripts, style sheets and images it names) itself and answers, in the JSON shape of the app's api models, only
 * what those fetches measure: timings, sizes, counts, protocol, compression and the checks the HTML allows (title,
 * meta description, lang, image alt, link and button names, https...). Paint timings, the performance score and
 * field (CrUX) data are left out. A page that cannot be fetched answers 500, a request without url 400.
 *
 * Start (after a build): `mvn -q exec:java -Dexec.classpathScope=test -Dexec.mainClass=stubs.PageSpeedStandIn
 * -Dport=PORT` (default 8090), then give the app `-Dwebtest.pagespeed.url=http://127.0.0.1:PORT/`.
 */
object PageSpeedStandIn {
    private val client = OkHttpClient.Builder().callTimeout(30, TimeUnit.SECONDS).build()
    private val json = Moshi.Builder().build().adapter(Any::class.java)

    @JvmStatic
    fun main(args: Array<String>) {
        val server = start(System.getProperty("port")?.toInt() ?: 8090)
        println("PageSpeed stand-in on http://127.0.0.1:${server.address.port}/")
    }

    fun start(port: Int): HttpServer {
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
        server.createContext("/") { exchange ->
            val query = (exchange.requestURI.rawQuery ?: "").split("&").filter { "=" in it }
                .groupBy({ URLDecoder.decode(it.substringBefore("="), "UTF-8") }, { URLDecoder.decode(it.substringAfter("="), "UTF-8") })
            // The key parameter is never read, so any key or none is accepted, whereas the real
            // API rejects an invalid key with status 400.
            val url = query["url"]?.firstOrNull()
            val (status, reply) = when {
                !exchange.requestURI.path.endsWith("/runPagespeed") -> 404 to error(404, "Not Found")
                url.isNullOrBlank() -> 400 to error(400, "Invalid value for field 'url'")
                else -> try {
                    200 to report(url, query["strategy"]?.firstOrNull() ?: "desktop", query["category"].orEmpty())
                } catch (e: Exception) {
                    500 to error(500, "Lighthouse returned error: FAILED_DOCUMENT_REQUEST. ${e.message}")
                }
            }
            val bytes = json.toJson(reply).toByteArray()
            exchange.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
            exchange.sendResponseHeaders(status, bytes.size.toLong())
            exchange.responseBody.use { it.write(bytes) }
        }
        server.executor = Executors.newCachedThreadPool()
        server.start()
        return server
    }

    private fun error(code: Int, message: String) = mapOf("error" to mapOf("code" to code, "message" to message))

    private class Fetch(val bytes: Long, val http2: Boolean)

    private fun fetch(url: String, userAgent: String): Fetch =
        client.newCall(Request.Builder().url(url).header("User-Agent", userAgent).build()).execute().use {
            Fetch(it.body!!.bytes().size.toLong(), it.protocol == Protocol.HTTP_2)
        }

    private fun audit(id: String, title: String, score: Double?, displayValue: String? = null,
                      numericValue: Number? = null, numericUnit: String? = null, details: Map<String, Any>? = null) =
        id to listOfNotNull("id" to id, "title" to title, "score" to score, "displayValue" to displayValue,
            "numericValue" to numericValue, "numericUnit" to numericUnit, "details" to details)
            .filter { it.second != null }.toMap()

    private fun pass(ok: Boolean) = if (ok) 1.0 else 0.0

    private fun report(url: String, strategy: String, categories: List<String>): Map<String, Any> {
        val userAgent = if (strategy.equals("mobile", true)) "Mozilla/5.0 (Linux; Android 11) Mobile" else "Mozilla/5.0 (X11; Linux x86_64)"
        val response = client.newCall(Request.Builder().url(url).header("User-Agent", userAgent).build()).execute()
        val html = response.use { it.body!!.string() }
        val finalUrl = response.request.url.toString()
        val serverMs = response.receivedResponseAtMillis - response.sentRequestAtMillis
        val redirects = generateSequence(response.priorResponse) { it.priorResponse }.count()
        val doc = Jsoup.parse(html, finalUrl)
        val htmlBytes = html.toByteArray().size.toLong()

        val resources = doc.select("script[src], link[rel=stylesheet][href], img[src]")
            .map { it.absUrl(if (it.tagName() == "link") "href" else "src") }.filter { it.startsWith("http") }.distinct()
            .mapNotNull { try { fetch(it, userAgent) } catch (e: IOException) { null } }
        val totalBytes = htmlBytes + resources.sumOf { it.bytes }
        val requests = resources.size + 1
        val notHttp2 = resources.count { !it.http2 } + (if (response.protocol == Protocol.HTTP_2) 0 else 1)
        val elements = doc.getAllElements().size - 1

        val compressed = response.networkResponse?.header("Content-Encoding") != null
        val gzipped = ByteArrayOutputStream().also { out -> GZIPOutputStream(out).use { it.write(html.toByteArray()) } }.size()
        val compressionSavings = if (compressed) 0L else maxOf(0L, htmlBytes - gzipped)

        val robots = (doc.select("meta[name=robots]").attr("content") + "," + response.header("X-Robots-Tag").orEmpty()).lowercase()
        val canonical = doc.select("link[rel=canonical]").firstOrNull()?.absUrl("href")
        val imagesWithoutAlt = doc.select("img:not([alt])").size
        val unnamedLinks = doc.select("a[href]").count { it.text().isBlank() && it.attr("aria-label").isBlank() && it.select("img[alt~=.]").isEmpty() }
        val unnamedButtons = doc.select("button").count { it.text().isBlank() && it.attr("aria-label").isBlank() }
        val unlabelled = doc.select("input:not([type=hidden]):not([type=submit]):not([type=button]), select, textarea").count { input ->
            input.attr("aria-label").isBlank() && input.parents().none { it.tagName() == "label" } &&
                (input.id().isBlank() || doc.select("label[for=${input.id()}]").isEmpty())
        }

        // Each score here is a pass or fail from a fixed threshold, and dom-size adds a middle
        // step of 0.5, whereas Lighthouse scores total-byte-weight and dom-size on a continuous
        // curve.
        val audits = mapOf(
            audit("server-response-time", "Initial server response time", pass(serverMs < 600), "Root document took $serverMs ms", serverMs, "millisecond"),
            audit("redirects", "Avoid multiple page redirects", pass(redirects == 0), "$redirects redirect(s)", redirects, "unitless"),
            audit("total-byte-weight", "Avoid enormous network payloads", pass(totalBytes < 1_600_000), null, totalBytes, "byte"),
            audit("network-requests", "Network Requests", null, "$requests requests", requests, "unitless"),
            audit("resource-summary", "Keep request counts low and transfer sizes small", null, "$requests requests • ${totalBytes / 1024} KiB"),
            audit("dom-size", "Avoids an excessive DOM size", if (elements <= 800) 1.0 else if (elements <= 1400) 0.5 else 0.0, null, elements, "element"),
            audit("uses-http2", "Use HTTP/2", pass(notHttp2 == 0), "$notHttp2 requests not served via HTTP/2"),
            audit("uses-text-compression", "Enable text compression", pass(compressionSavings < 1400), null, null, null,
                mapOf("overallSavingsBytes" to compressionSavings)),
            audit("document-title", "Document has a `<title>` element", pass(doc.title().isNotBlank())),
            audit("meta-description", "Document has a meta description", pass(doc.select("meta[name=description]").attr("content").isNotBlank())),
            audit("http-status-code", "Page has successful HTTP status code", pass(response.code in 200..399), "${response.code}"),
            audit("is-crawlable", "Page isn't blocked from indexing", pass("noindex" !in robots && "none" !in robots)),
            audit("canonical", "Document has a valid `rel=canonical`", pass(canonical == null || canonical.startsWith("http"))),
            audit("html-has-lang", "`<html>` element has a `[lang]` attribute", pass(doc.select("html[lang~=.]").isNotEmpty())),
            audit("image-alt", "Image elements have `[alt]` attributes", pass(imagesWithoutAlt == 0), "$imagesWithoutAlt without alt"),
            audit("link-name", "Links have a discernible name", pass(unnamedLinks == 0), "$unnamedLinks without a name"),
            audit("button-name", "Buttons have an accessible name", pass(unnamedButtons == 0), "$unnamedButtons without a name"),
            audit("label", "Form elements have associated labels", pass(unlabelled == 0), "$unlabelled without a label"),
            audit("is-on-https", "Uses HTTPS", pass(finalUrl.startsWith("https:"))),
            audit("doctype", "Page has the HTML doctype", pass(html.trimStart().startsWith("<!doctype html", true))),
            audit("charset", "Properly defines charset", pass(doc.select("meta[charset]").isNotEmpty() || response.body?.contentType()?.charset() != null)),
        )
        val members = mapOf(
            "SEO" to ("seo" to listOf("document-title", "meta-description", "http-status-code", "is-crawlable", "canonical")),
            "ACCESSIBILITY" to ("accessibility" to listOf("document-title", "html-has-lang", "image-alt", "link-name", "button-name", "label")),
            "BEST_PRACTICES" to ("best-practices" to listOf("is-on-https", "doctype", "charset")),
        )
        // Every audit in a category has weight 1 and the category score is their plain average, so
        // three passes out of five give 0.6. Lighthouse weights the audits of these categories
        // unequally and counts many more of them. With no category requested, none is scored here,
        // while the real API scores performance by default.
        val scored = members.filterKeys { key -> categories.any { it.equals(key, true) } }.values.associate { (name, ids) ->
            name to mapOf("id" to name, "score" to ids.map { audits.getValue(it)["score"] as Double }.average(),
                "auditRefs" to ids.map { mapOf("id" to it, "weight" to 1) })
        }
        return mapOf(
            "lighthouseResult" to mapOf(
                "finalUrl" to finalUrl, "fetchTime" to Instant.now().toString(), "categories" to scored, "audits" to audits,
            ),
        )
    }
}
