package seo.audit

import okhttp3.OkHttpClient
import okhttp3.Request
import org.jsoup.Jsoup
import org.jsoup.nodes.Element
import java.net.URI

fun audit(client: OkHttpClient, inputUrl: String): AuditResult {
    // Follow up to 8 redirects by hand so that every hop is recorded.
    val chain = run follow@{
        // steps gets one entry per followed redirect, and current is the URL to request next,
        // which ends up as the chain's final URL.
        val steps = ArrayList<RedirectStep>()
        var current = inputUrl
        var lastStatus = 0

        repeat(8) {
            val resp = try {
                client.newCall(
                    Request.Builder()
                        .url(current)
                        .get()
                        .header("User-Agent", "Mozilla/5.0 (compatible; WebTest/1.0)")
                        .header("Accept", "text/html,application/xhtml+xml,application/xml;q=0.9,*/*;q=0.8")
                        .build()
                ).execute()
            } catch (e: Exception) {
                null
            }
            // A call that throws ends the chain at the URL that failed, with status 0, and keeps
            // the steps recorded so far.
            if (resp == null) return@follow RedirectChain(current, 0, steps)

            // use closes each response with its body unread, and return@follow from inside the
            // block still closes it.
            resp.use {
                val status = it.code
                lastStatus = status
                // Any other status, such as 200, 303 or 404, ends the chain at current with that
                // status.
                if (status != 301 && status != 302 && status != 307 && status != 308) return@follow RedirectChain(current, status, steps)

                val loc = it.header("Location").orEmpty().trim()
                // A redirect without a Location header stops the chain but keeps the redirect code
                // as the final status.
                if (loc.isBlank()) return@follow RedirectChain(current, status, steps)

                val next = resolveUrl(current, loc) ?: loc
                steps.add(RedirectStep(code = status, from = current, to = next))
                current = next
            }
        }

        // Reached only after eight redirects in a row. The chain then reports the ninth URL, never
        // requested, with the eighth hop's status.
        RedirectChain(current, lastStatus, steps)
    }

    val finalUrl = chain.finalUrl
    val finalHttps = finalUrl.startsWith("https://", ignoreCase = true)
    val httpToHttpsSeen = chain.steps.any {
        it.from.startsWith("http://", ignoreCase = true) && it.to.startsWith("https://", ignoreCase = true)
    }

    // The final URL is requested a second time because every response in the chain was closed
    // unread. When the chain ended on a failure, this retries that same URL.
    val docResp = try {
        client.newCall(
            Request.Builder()
                .url(finalUrl)
                .get()
                .header("User-Agent", "Mozilla/5.0 (compatible; WebTest/1.0)")
                .header("Accept", "text/html,application/xhtml+xml,application/xml;q=0.9,*/*;q=0.8")
                .build()
        ).execute()
    } catch (e: Exception) {
        null
    }

    // With no response, no body or a body cut off while read, the empty string yields an empty document.
    val html = docResp?.use { runCatching { it.body?.string() }.getOrNull().orEmpty() } ?: ""
    // Passing finalUrl as the base URI lets absUrl resolve relative attributes, and it returns ""
    // when it cannot.
    val doc: Element = Jsoup.parse(html, finalUrl)

    val finalHost = finalUrl.hostOf()

    var canonicalCount = 0
    var canonicalUrl = ""
    var canonicalSameHost = false
    var canonicalSame = false
    var metaRefreshUrl = ""

    var internalLinks = 0
    var externalLinks = 0
    var uniqueLinks = 0
    var frag = 0
    var mailto = 0
    var tel = 0
    var missingAnchorText = 0
    var nofollowLinks = 0

    var linkChecks: List<LinkCheck> = emptyList()
    var brokenLinks: List<LinkCheck> = emptyList()
    var redirectLinks: List<LinkCheck> = emptyList()

    var cssTotal = 0
    var cssExt = 0
    var jsTotal = 0
    var jsExt = 0
    var imgTotal = 0
    var imgExt = 0
    var fontTotal = 0
    var fontExt = 0
    var resourceTotal = 0
    var insecureResources = 0
    var preconnect = 0
    var preload = 0
    var dnsPrefetch = 0

    var missingAlt = 0
    var missingDims = 0
    var responsiveImgs = 0
    var lazyImgs = 0
    var nextGen = false
    var nextGenAvif = false
    var largestImg = ""
    var largestArea = 0L
    var videoEmbeds = 0

    // Canonical / meta
    val canon = doc.select("link[rel~=canonical]")
    // rel~= is a regex match on rel. Only the first tag's href is used, while canonicalCount
    // reports every matching tag.
    canonicalCount = canon.size
    canonicalUrl = canon.firstOrNull()?.absUrl("href")?.trim().orEmpty()
    if (canonicalUrl.isNotBlank()) {
        canonicalSameHost = canonicalUrl.hostOf() == finalHost
        canonicalSame = normalizeUrl(canonicalUrl) == normalizeUrl(finalUrl)
    }
    val mr = doc.selectFirst("meta[http-equiv~=(?i)refresh][content]")?.attr("content")?.trim().orEmpty()
    if (mr.isNotEmpty()) {
        val urlIdx = mr.indexOf("url=", ignoreCase = true)
        if (urlIdx >= 0) {
            // A content of "5; url='/next'" yields "/next", which is then resolved against the
            // final URL.
            val rawUrl = mr.substring(urlIdx + 4).trim().trim('\'', '"')
            metaRefreshUrl = resolveUrl(finalUrl, rawUrl).orEmpty().trim()
        }
    }

    // Links
    val anchors = doc.select("a[href], area[href]")
    val urls = ArrayList<String>()
    for (a in anchors) {
        // Anchors with an empty href are skipped completely. All the others count toward missing
        // text and nofollow, including fragment, mailto and tel links.
        val href = a.attr("href").trim()
        if (href.isEmpty()) continue
        val text = a.text().trim()
        if (text.isEmpty()) missingAnchorText++
        val rel = a.attr("rel").lowercase()
        if (rel.contains("nofollow")) nofollowLinks++
        when {
            href.startsWith("#") -> {
                frag++
            }
            href.startsWith("mailto:", ignoreCase = true) -> {
                mailto++
            }
            href.startsWith("tel:", ignoreCase = true) -> {
                tel++
            }
            else -> {
                // Only absolute http or https results are kept, so schemes such as javascript: and
                // unresolvable hrefs are dropped.
                val resolved = resolveUrl(finalUrl, href).orEmpty().trim()
                if (resolved.startsWith("http://", ignoreCase = true) || resolved.startsWith("https://", ignoreCase = true)) {
                    urls.add(resolved)
                }
            }
        }
    }

    uniqueLinks = urls.distinct().size
    for (u in urls.distinct()) {
        if (u.hostOf() == finalHost) internalLinks++ else externalLinks++
    }

    // Sample link checks (without downloading full pages).
    val toCheck = urls.distinct().take(40)
    linkChecks = toCheck.map { u ->
        val headResp = try {
            client.newCall(
                Request.Builder()
                    .url(u)
                    .head()
                    .header("User-Agent", "Mozilla/5.0 (compatible; WebTest/1.0)")
                    .build()
            ).execute()
        } catch (e: Exception) {
            null
        }
        if (headResp != null) {
            headResp.use { LinkCheck(u, it.code, it.header("Location").orEmpty().trim(), "") }
        } else {
            // The GET fallback runs only when the HEAD call throws, not when HEAD returns an error
            // status. "bytes=0-0" asks for a single byte.
            val getResp = try {
                client.newCall(
                    Request.Builder()
                        .url(u)
                        .get()
                        .header("User-Agent", "Mozilla/5.0 (compatible; WebTest/1.0)")
                        .header("Range", "bytes=0-0")
                        .build()
                ).execute()
            } catch (e: Exception) {
                null
            }
            getResp?.use { LinkCheck(u, it.code, it.header("Location").orEmpty().trim(), "") }
                ?: LinkCheck(u, 0, "", "No response")
        }
    }
    // Status 0 means neither request got a response.
    brokenLinks = linkChecks.filter { it.status == 0 || it.status >= 400 }
    redirectLinks = linkChecks.filter { it.status == 301 || it.status == 302 || it.status == 307 || it.status == 308 }

    // Resource scan
    val cssLinks = doc.select("link[rel~=stylesheet][href]").map { it.absUrl("href") }.filter { it.isNotBlank() }.distinct()
    cssTotal = cssLinks.size
    cssExt = cssLinks.count { it.hostOf() != finalHost }

    val jsLinks = doc.select("script[src]").map { it.absUrl("src") }.filter { it.isNotBlank() }.distinct()
    jsTotal = jsLinks.size
    jsExt = jsLinks.count { it.hostOf() != finalHost }

    val imgCandidates = ArrayList<String>()
    for (img in doc.select("img[src]")) {
        val s = img.absUrl("src").trim()
        if (s.isNotBlank()) imgCandidates.add(s)
    }
    // Only srcset on source elements feeds imgCandidates. The srcset of an img affects only the
    // format and srcset counts further down.
    for (src in doc.select("source[srcset]")) {
        val srcset = src.attr("srcset").trim()
        if (srcset.isBlank()) continue
        // Take the URL of each srcset candidate.
        srcset.split(",").forEach { part ->
            val urlPart = part.trim().split(Regex("\\s+")).firstOrNull().orEmpty()
            val resolved = resolveUrl(finalUrl, urlPart).orEmpty()
            if (resolved.isNotBlank()) imgCandidates.add(resolved)
        }
    }
    val images = imgCandidates.distinct()
    imgTotal = images.size
    imgExt = images.count { it.hostOf() != finalHost }

    val fontCandidates = ArrayList<String>()
    for (l in doc.select("link[href]")) {
        val href = l.absUrl("href").trim()
        val lower = href.lowercase()
        // Fonts are detected by how the URL ends, so "font.woff2?v=1" is not counted.
        if (lower.endsWith(".woff") || lower.endsWith(".woff2") || lower.endsWith(".ttf") || lower.endsWith(".otf")) {
            fontCandidates.add(href)
        }
    }
    val fonts = fontCandidates.distinct()
    fontTotal = fonts.size
    fontExt = fonts.count { it.hostOf() != finalHost }

    // These are exact rel matches, so a rel holding several tokens is not counted.
    preload = doc.select("link[rel=preload]").size
    preconnect = doc.select("link[rel=preconnect]").size
    dnsPrefetch = doc.select("link[rel=dns-prefetch]").size

    // Assets are deduplicated across categories. Insecure ones are counted only on an https page,
    // and the count stays 0 otherwise.
    val allAssets = (cssLinks + jsLinks + images + fonts).distinct()
    resourceTotal = allAssets.size
    if (finalHttps && allAssets.isNotEmpty()) {
        insecureResources = allAssets.count { it.startsWith("http://", ignoreCase = true) }
    }

    // Image audit
    for (img in doc.select("img")) {
        // Every img counts, with or without src, and alt="" counts as missing.
        if (img.attr("alt").isNullOrBlank()) missingAlt++
        val w = img.attr("width").trim().toIntOrNull()
        val h = img.attr("height").trim().toIntOrNull()
        // A value such as "100px" fails toIntOrNull and counts as missing dimensions.
        if (w == null || h == null || w <= 0 || h <= 0) missingDims++
        val loading = img.attr("loading").trim().lowercase()
        if (loading == "lazy") lazyImgs++
        val srcset = img.attr("srcset").trim()
        if (srcset.isNotBlank()) responsiveImgs++
        val candidate = img.absUrl("src").trim().ifBlank { img.attr("src").trim() }
        // Image formats are detected from both src and srcset.
        val sources = buildString {
            if (candidate.isNotBlank()) append(candidate)
            if (srcset.isNotBlank()) {
                if (isNotEmpty()) append(' ')
                append(srcset)
            }
        }.lowercase()
        if (sources.contains(".webp")) nextGen = true
        if (sources.contains(".avif")) nextGenAvif = true
        // Area comes from the declared attributes only: 800x600 gives 480000, which beats 640x480
        // at 307200. On a tie the earlier image is kept.
        val area = (w ?: 0).toLong() * (h ?: 0).toLong()
        if (w != null && h != null && w > 0 && h > 0 && area > largestArea) {
            largestArea = area
            // The description is "WxH", two spaces, then the source URL cut to 160 characters.
            largestImg = w.toString() + "x" + h.toString() + "  " + resolveUrl(finalUrl, candidate).orEmpty().ifBlank { candidate }.take(160)
        }
    }

    // Embeds from common video providers
    doc.select("iframe[src]").forEach {
        val h = it.absUrl("src").trim().hostOf()
        if (h.contains("youtube.com") || h.contains("youtu.be") || h.contains("vimeo.com")) videoEmbeds++
    }

    return AuditResult(
        inputUrl = inputUrl,
        finalUrl = finalUrl,
        finalStatus = chain.finalStatus,
        finalIsHttps = finalHttps,
        httpToHttpsSignal = httpToHttpsSeen,
        redirectChain = chain.steps,

        canonicalCount = canonicalCount,
        canonicalUrl = canonicalUrl,
        canonicalSameHost = canonicalSameHost,
        canonicalExactMatch = canonicalSame,
        metaRefreshUrl = metaRefreshUrl,

        internalLinksCount = internalLinks,
        externalLinksCount = externalLinks,
        uniqueLinksCount = uniqueLinks,
        hashLinksCount = frag,
        mailtoLinksCount = mailto,
        telLinksCount = tel,
        emptyAnchorLinksCount = missingAnchorText,
        nofollowLinksCount = nofollowLinks,

        linkChecksChecked = linkChecks.size,
        linkChecksBroken = ArrayList(brokenLinks),
        linkChecksRedirected = ArrayList(redirectLinks),

        cssCount = cssTotal,
        cssThirdParty = cssExt,
        jsCount = jsTotal,
        jsThirdParty = jsExt,
        imgCount = imgTotal,
        imgThirdParty = imgExt,
        fontCount = fontTotal,
        fontThirdParty = fontExt,
        totalResourceCount = resourceTotal,
        preloadCount = preload,
        preconnectCount = preconnect,
        dnsPrefetchCount = dnsPrefetch,
        insecureHttpResourceCount = insecureResources,

        imagesMissingAltCount = missingAlt,
        imagesMissingDimensionsCount = missingDims,
        imagesWithSrcsetCount = responsiveImgs,
        largestImageDesc = largestImg,
        hasWebp = nextGen,
        hasAvif = nextGenAvif,
        lazyImagesCount = lazyImgs,
        videoEmbedsCount = videoEmbeds
    )
}

/**
 * Returns null when the base is not a valid URI or the reference cannot be parsed, for example
 * because it contains a space. Callers then fall back to the raw value or drop it.
 */
fun resolveUrl(base: String, ref: String): String? {
    return try {
        val b = URI(base)
        b.resolve(ref).toString()
    } catch (e: Exception) {
        null
    }
}

/**
 * Returns "" for an unparsable or hostless URL such as "mailto:x", so two hostless URLs compare as
 * the same host.
 */
fun String.hostOf(): String {
    return try {
        val h = URI(this).host.orEmpty().lowercase()
        when {
            h.startsWith("www.") -> h.removePrefix("www.")
            else -> h
        }
    } catch (e: Exception) {
        ""
    }
}

fun normalizeUrl(url: String): String {
    return try {
        val u = URI(url)
        val scheme = (u.scheme ?: "").lowercase()
        val host = (u.host ?: "").lowercase().removePrefix("www.")
        val path = (u.path ?: "/").let { if (it.isNullOrBlank()) "/" else it }
        val query = u.query?.let { "?$it" } ?: ""
        "$scheme://$host$path$query"
    } catch (e: Exception) {
        url.trim()
    }
}
