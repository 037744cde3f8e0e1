/*
 * Audits one web page over OkHttp. auditPage first walks the redirect chain by hand, then fetches
 * the landing URL a second time for its HTML and parses it with Jsoup, using that URL as the base.
 * Every count comes from the parsed document, and every internal, external or third-party split
 * compares normalizeHost of a URL with the landing host. resolveUrl turns raw attributes into
 * absolute URLs. Up to 40 links are then probed in sequence, and network failures never escape
 * auditPage: they become status 0, empty HTML or skipped values.
 */
package seo.audit

import okhttp3.OkHttpClient
import okhttp3.Request
import org.jsoup.Jsoup
import java.net.URI

object PageAudit {

    fun normalizeHost(url: String): String {
        return try {
            val host = URI(url).host?.lowercase().orEmpty()
            host.removePrefix("www.")
        } catch (_: Exception) {
            ""
        }
    }

    fun resolveUrl(base: String, relative: String): String? {
        return try {
            URI(base).resolve(relative).toString()
        } catch (_: Exception) {
            null
        }
    }

    fun auditPage(client: OkHttpClient, inputUrl: String): PageAuditResult {
        // Records one hop per followed 3xx, in order. The loop only sees these when the client
        // hands back the redirect response itself rather than following it.
        val redirects = mutableListOf<RedirectHop>()
        var currentUrl = inputUrl
        var status = 0
        // Capped at 8 hops. After the eighth, currentUrl is the last Location and status still
        // holds that 3xx code, which is what finalStatus reports.
        var hops = 0

        // Follow at most 8 redirects by hand
        while (hops < 8) {
            val request = Request.Builder()
                .url(currentUrl)
                .get()
                .header("User-Agent", "Mozilla/5.0 (compatible; WebTest/1.0)")
                .header("Accept", "text/html,application/xhtml+xml,application/xml;q=0.9,*/*;q=0.8")
                .build()

            val response = try {
                client.newCall(request).execute()
            } catch (_: Exception) {
                null
            }
            // A transport failure ends the chain with status 0, and currentUrl, the last URL
            // reached, is still fetched below.
            if (response == null) {
                status = 0
                break
            }

            // use closes the response on every path, and returning false from the lambda marks the
            // current URL as the end of the chain.
            val redirected = response.use {
                status = it.code
                // Only these four codes are followed. A 303, any other status, or one of these
                // without a Location header ends the chain on this URL.
                if (status !in listOf(301, 302, 307, 308)) {
                    return@use false
                }
                val location = it.header("Location").orEmpty().trim()
                if (location.isBlank()) {
                    return@use false
                }
                // A Location that cannot be resolved is followed verbatim.
                val next = resolveUrl(currentUrl, location) ?: location
                redirects.add(RedirectHop(currentUrl, next, status))
                currentUrl = next
                hops++
                true
            }

            if (!redirected) {
                break
            }
        }

        // Final URL of the chain, whose host is the reference for every same-host and third-party
        // check below.
        val startUrl = currentUrl
        val startHost = normalizeHost(startUrl)

        // Second request to the final URL, made only for its body. Its status code is not stored,
        // so finalStatus keeps the value from the loop.
        val htmlResponse = try {
            client.newCall(
                Request.Builder()
                    .url(startUrl)
                    .get()
                    .header("User-Agent", "Mozilla/5.0 (compatible; WebTest/1.0)")
                    .header(
                        "Accept",
                        "text/html,application/xhtml+xml,application/xml;q=0.9,*/*;q=0.8"
                    )
                    .build()
            ).execute()
        } catch (_: Exception) {
            null
        }

        // A missing response, null body or read error all become an empty string, which parses to
        // an empty document so the counts below come out zero.
        val html = htmlResponse?.use { runCatching { it.body?.string() }.getOrNull().orEmpty() }.orEmpty()
        // With startUrl as base URI, absUrl can resolve relative attributes, and it returns an
        // empty string when it cannot.
        val doc = Jsoup.parse(html, startUrl)

        // rel~= matches the pattern anywhere in the rel value. The count covers all matches, while
        // only the first supplies the URL.
        val canonicalLinks = doc.select("link[rel~=canonical]")
        val canonicalCount = canonicalLinks.size
        val canonicalUrl =
            canonicalLinks.firstOrNull()?.absUrl("href").orEmpty().trim()
        val canonicalSameHost = canonicalUrl.isNotBlank() && normalizeHost(canonicalUrl) == startHost

        val metaRefresh = doc.selectFirst("meta[http-equiv~=(?i)refresh][content]")
        val metaRefreshUrl = metaRefresh?.attr("content")
            ?.let { it.trim() }
            ?.let { content ->
                val idx = content.indexOf("url=", ignoreCase = true)
                if (idx >= 0) {
                    resolveUrl(
                        startUrl,
                        content.substring(idx + 4).trim().trim('\'', '"')
                    )
                } else {
                    null
                }
            }
            ?.let { it.trim() }
            .orEmpty()

        // Hrefs are taken raw and resolved here. The filter drops non-HTTP schemes such as
        // mailto:, mapNotNull drops unresolvable ones, and distinct compares full strings, so two
        // fragments of one page count twice.
        val linkHrefs = doc.select("a[href]").map { it.attr("href") } +
                doc.select("area[href]").map { it.attr("href") }
        val absoluteLinks = linkHrefs
            .mapNotNull { href -> resolveUrl(startUrl, href) }
            .map { it.trim() }
            .filter { it.startsWith("http://", ignoreCase = true) || it.startsWith("https://", ignoreCase = true) }
            .distinct()
        // Internal means the same normalized host, and external is simply every other unique link.
        val internalLinks = absoluteLinks.count { normalizeHost(it) == startHost }
        val externalLinks = absoluteLinks.size - internalLinks

        val cssRefs = doc.select("link[rel~=stylesheet][href]")
            .map { it.absUrl("href") }
            .filter { it.isNotBlank() }
            .distinct()
        val styleThirdParty = cssRefs.count { normalizeHost(it) != startHost }

        val scriptRefs = doc.select("script[src]")
            .map { it.absUrl("src") }
            .filter { it.isNotBlank() }
            .distinct()
        val jsThirdParty = scriptRefs.count { normalizeHost(it) != startHost }

        // Image references combine img src with every candidate from source srcset. img srcset is
        // only read later, for format detection.
        val imgMatch = doc.select("img[src]")
            .map { it.absUrl("src").trim() }
            .filter { it.isNotBlank() }
            .toMutableList()

        // Every candidate of a srcset counts, only its URL part is kept
        doc.select("source[srcset]").forEach { source ->
            val srcset = source.attr("srcset").trim()
            if (srcset.isNotBlank()) {
                // For example, "a.jpg 1x, b.jpg 2x" splits into two candidates, and their first
                // tokens a.jpg and b.jpg are resolved and added.
                srcset.split(",").forEach { part ->
                    val first = part.trim()
                    val url =
                        resolveUrl(startUrl, first.split(Regex("\\s+")).firstOrNull().orEmpty()).orEmpty()
                    if (url.isNotBlank()) {
                        imgMatch.add(url)
                    }
                }
            }
        }

        // distinct merges an img and a source that point at the same URL.
        val imageRefs = imgMatch.distinct()
        val imgThirdParty = imageRefs.count { normalizeHost(it) != startHost }

        // Any link with such an href counts regardless of rel. endsWith checks the whole URL, so a
        // query string after the extension keeps a font out.
        val fontRefs = doc.select("link[href]")
            .map { it.absUrl("href").trim() }
            .filter { it.isNotBlank() }
            .filter { href ->
                val lower = href.lowercase()
                lower.endsWith(".woff") || lower.endsWith(".woff2") ||
                        lower.endsWith(".ttf") || lower.endsWith(".otf")
            }
            .distinct()
        val fontsThirdParty = fontRefs.count { normalizeHost(it) != startHost }

        // Probes the first 40 unique links in document order, each call waiting for its response
        // before the next starts.
        val checkedLinks = absoluteLinks.take(40).map { link ->

            val headResponse = try {
                client.newCall(
                    Request.Builder()
                        .url(link)
                        .head()
                        .header("User-Agent", "Mozilla/5.0 (compatible; WebTest/1.0)")
                        .build()
                ).execute()
            } catch (_: Exception) {
                null
            }

            // Any HEAD response is recorded with its code, 405 and 5xx included. The ranged GET is
            // tried only when HEAD throws.
            if (headResponse != null) {
                headResponse.use {
                    LinkCheck(link, it.code, it.header("Location").orEmpty().trim(), "")
                }
            } else {
                // HEAD failed: retry with a one-byte ranged GET
                val getResponse = try {
                    // Range bytes=0-0 asks for a single byte, and use closes the response without
                    // reading the body.
                    client.newCall(
                        Request.Builder()
                            .url(link)
                            .get()
                            .header("User-Agent", "Mozilla/5.0 (compatible; WebTest/1.0)")
                            .header("Range", "bytes=0-0")
                            .build()
                    ).execute()
                } catch (_: Exception) {
                    null
                }

                if (getResponse != null) {
                    getResponse.use {
                        LinkCheck(
                            link,
                            it.code,
                            it.header("Location").orEmpty().trim(),
                            ""
                        )
                    }
                } else {
                    // Both requests failed, and status 0 makes this link count as broken below.
                    LinkCheck(link, 0, "", "No response")
                }
            }
        }

        // Broken means no response or any 4xx/5xx. Redirected means one of the four followed 3xx
        // codes, so a 303 or 304 lands in neither list.
        val brokenLinks = checkedLinks.filter { it.status == 0 || it.status >= 400 }
        val redirectLinks = checkedLinks.filter { it.status in listOf(301, 302, 307, 308) }

        var imageMissingAlt = 0
        var largestImageDesc = ""
        var hasWebp = false
        var hasAvif = false
        var lazyCount = 0

        var largestArea = 0L
        // Walks every img, with or without src. A missing or whitespace-only alt counts as
        // missing.
        doc.select("img").forEach { img ->
            val alt = img.attr("alt")
            if (alt.isBlank()) {
                imageMissingAlt++
            }

            val loading = img.attr("loading").trim().lowercase()
            if (loading == "lazy") {
                lazyCount++
            }

            // Falls back to the raw attribute when absUrl cannot resolve it.
            var srcValue = img.absUrl("src").trim()
            if (srcValue.isBlank()) {
                srcValue = img.attr("src").trim()
            }
            val srcsetValue = img.attr("srcset").trim()
            // src and srcset are joined and lowercased, so .WEBP or a webp candidate in srcset
            // sets the flag. The substring may match anywhere in the text, not only as an
            // extension.
            val combinedSrc = listOfNotNull(
                srcValue.takeIf { it.isNotBlank() },
                srcsetValue.takeIf { it.isNotBlank() }
            ).joinToString(" ").lowercase()

            val hasWebpOnImg = combinedSrc.contains(".webp")
            val hasAvifOnImg = combinedSrc.contains(".avif")
            if (hasWebpOnImg) hasWebp = true
            if (hasAvifOnImg) hasAvif = true

            // Only plain integers count: width="100px" or a missing attribute parses to 0 and
            // skips the image.
            val width = img.attr("width").trim().toIntOrNull() ?: 0
            val height = img.attr("height").trim().toIntOrNull() ?: 0
            if (width > 0 && height > 0) {
                val area = width.toLong() * height.toLong()
                // The comparison is strictly greater, so on equal area the earlier image wins. For
                // example, 800x600 (480000) replaces 640x480 (307200).
                if (area > largestArea) {
                    largestArea = area
                    val srcForDesc = resolveUrl(startUrl, srcValue).orEmpty().ifBlank { srcValue }
                    // The description is width x height, two spaces, then the source cut to 160
                    // characters.
                    largestImageDesc =
                        "${width}x${height}  ${srcForDesc.take(160)}"
                }
            }
        }

        var videoEmbedCount = 0
        doc.select("iframe[src]").forEach { iframe ->
            val src = iframe.absUrl("src").trim()
            val host = normalizeHost(src)
            // contains also matches subdomains such as m.youtube.com. An iframe src with no
            // readable host gives an empty host and is not counted.
            if (host.contains("youtube.com") ||
                host.contains("youtu.be") ||
                host.contains("vimeo.com")
            ) {
                videoEmbedCount++
            }
        }

        // finalStatus is the last status seen by the redirect loop, and redirectChain holds only
        // the hops actually followed.
        return PageAuditResult(
            inputUrl = inputUrl,
            finalUrl = startUrl,
            finalStatus = status,
            redirectChain = redirects,
            canonicalCount = canonicalCount,
            canonicalUrl = canonicalUrl,
            canonicalSameHost = canonicalSameHost,
            metaRefreshUrl = metaRefreshUrl,
            internalLinksCount = internalLinks,
            externalLinksCount = externalLinks,
            uniqueLinksCount = absoluteLinks.size,
            linkChecksChecked = checkedLinks.size,
            linkChecksBroken = brokenLinks,
            linkChecksRedirected = redirectLinks,
            cssCount = cssRefs.size,
            cssThirdParty = styleThirdParty,
            jsCount = scriptRefs.size,
            jsThirdParty = jsThirdParty,
            imgCount = imageRefs.size,
            imgThirdParty = imgThirdParty,
            fontCount = fontRefs.size,
            fontThirdParty = fontsThirdParty,
            imagesMissingAltCount = imageMissingAlt,
            largestImageDesc = largestImageDesc,
            hasWebp = hasWebp,
            hasAvif = hasAvif,
            lazyImagesCount = lazyCount,
            videoEmbedsCount = videoEmbedCount
        )
    }
}
