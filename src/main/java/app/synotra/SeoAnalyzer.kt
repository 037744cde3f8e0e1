/*
 * Audits one web page for SEO signals and returns the findings as a plain-text report. auditPage
 * fetches the URL with the shared client and follows up to six redirects itself. It then reads the
 * final body and headers once and runs eighteen numbered sections and an extra block over that
 * HTML, mostly through the regex helpers above it. The helpers work on raw HTML strings rather
 * than a parsed DOM and return an empty string, false or zero when nothing matches. Section 14 is
 * the only one that makes more requests: it fetches robots.txt and sitemap.xml from the final
 * URL's origin through fetchPage.
 */
package app.synotra

import java.net.HttpURLConnection
import java.net.IDN
import java.net.URI
import java.util.Locale
import java.util.concurrent.TimeUnit
import java.util.regex.Pattern
import kotlin.math.roundToInt
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

/**
 * Stateless apart from the shared client, so all helpers are plain functions of their arguments
 * and can be called from any order or thread.
 */
internal object SeoAnalyzer {

    /**
     * Redirects are turned off so auditPage sees every 3xx response and its Location header and
     * can count hops itself; fetchPage gets the raw status of robots.txt and sitemap.xml for the
     * same reason.
     */
    private val client = OkHttpClient.Builder()
        .followRedirects(false)
        .followSslRedirects(false)
        .connectTimeout(50, TimeUnit.SECONDS)
        .readTimeout(50, TimeUnit.SECONDS)
        .build()

    // ---------------- helpers ----------------

    internal fun fetchPage(url: String): Pair<Int, String> {
        return try {
            val req = Request.Builder()
                .url(url)
                .header("User-Agent", "Mozilla/5.0 (Android) WebTest/1.0")
                .get()
                .build()

            // execute blocks the calling thread for up to the connect and read timeouts, so
            // callers must not run this on a UI thread.
            val resp = client.newCall(req).execute()
            // use closes the response once the body is read into a string, which releases the
            // connection even when reading throws.
            resp.use {
                it.code to (it.body?.string().orEmpty())
            }
        } catch (_: Exception) {
            // Any failure, such as a malformed URL, DNS error or timeout, collapses to status 0
            // and an empty body, which section 14 prints as "HTTP 0".
            0 to ""
        }
    }

    internal fun originOf(url: String): String {
        return try {
            val u = URI(url)
            // A scheme-less form such as "//example.com/x" still has a host, so it is given https
            // by default.
            val scheme = u.scheme ?: "https"
            val host = u.host ?: ""
            // URI reports -1 when the URL has no explicit port, and then the port is left out of
            // the origin.
            val port = u.port
            if (host.isBlank()) "" else
                if (port == -1) "$scheme://$host" else "$scheme://$host:$port"
        } catch (_: Exception) {
            ""
        }
    }

    /**
     * Finds the first meta tag whose name attribute equals the given name, then takes its content
     * value; returns "" if either step finds nothing.
     */
    internal fun metaContent(html: String, name: String): String {
        // Quoting the name makes characters like "." or ":" match literally instead of acting as
        // regex syntax.
        val nm = Pattern.quote(name)
        // The whole tag is captured first, so content may come before or after name inside it.
        val tag = Regex("""<meta[^>]+name\s*=\s*['"]$nm['"][^>]*>""", RegexOption.IGNORE_CASE)
            .find(html)?.value ?: return ""
        // The value excludes both quote characters, so a content value that contains an apostrophe
        // is cut at that apostrophe.
        return Regex("""content\s*=\s*['"]([^'"]*)['"]""", RegexOption.IGNORE_CASE)
            .find(tag)?.groupValues?.get(1).orEmpty()
    }

    /**
     * Same two-step lookup as metaContent, keyed on the property attribute that Open Graph tags
     * use instead of name.
     */
    internal fun metaProperty(html: String, prop: String): String {
        val p = Pattern.quote(prop)
        val tag = Regex("""<meta[^>]+property\s*=\s*['"]$p['"][^>]*>""", RegexOption.IGNORE_CASE)
            .find(html)?.value ?: return ""
        return Regex("""content\s*=\s*['"]([^'"]*)['"]""", RegexOption.IGNORE_CASE)
            .find(tag)?.groupValues?.get(1).orEmpty()
    }

    /**
     * Each tag is replaced with a space rather than removed, so text from adjacent elements such
     * as "</td><td>" does not run together into one word; a few common entities are then decoded.
     */
    internal fun stripTags(input: String): String =
        input.replace(Regex("<[^>]+>"), " ")
            .replace("&nbsp;", " ")
            .replace("&amp;", "&")
            .replace("&lt;", "<")
            .replace("&gt;", ">")
            .replace("&quot;", "\"")
            .replace("&#39;", "'")

    internal fun yesNo(b: Boolean) = if (b) "YES" else "NO"

    /**
     * Returns the quoted value of the first attr= occurrence in a single tag string, or "" when
     * absent; the name is placed into the regex unquoted, so callers pass plain attribute names.
     */
    internal fun extractAttribute(tag: String, attr: String): String {
        val regex = Regex("""${attr}\s*=\s*['"]([^'"]*)['"]""", RegexOption.IGNORE_CASE)
        return regex.find(tag)?.groupValues?.get(1).orEmpty()
    }

    /**
     * Lowercases the text, splits it on any run of characters that are neither letters nor digits,
     * and keeps tokens of at least three characters that are not in the English or South Slavic
     * stopword set.
     */
    internal fun extractKeywords(text: String): List<String> {
        val stopwords = setOf(
            "the","and","for","with","that","this","from","are","was","were","your","you","but","not",
            "have","has","had","what","when","where","who","why","how","can","will","would","should",
            "about","into","onto","over","under","a","an","to","of","in","on","at","by","as","or",
            "is","it","be","we","our","us","they","their","them",
            // sr/hr/bs/me quick stopwords
            "ovo","ono","koji","koja","koje","kako","kada","gde","zasto","što","sta","šta","da","ne",
            "nije","jesu","samo","više","vise","nesto","nešto","tako","kao","kod","preko","iz",
            "u","na","od","za","pri","ili","te","se","su","je","sam","smo","ste","biti","bi",
            "će","ce","ću","cu","moze","može","treba","imam","nema"
        )
        // Locale.ROOT keeps the lowercasing independent of the device locale, so the stopword
        // comparison behaves the same everywhere.
        return text.lowercase(Locale.ROOT)
            .split(Regex("[^\\p{L}\\p{N}]+"))
            .map { it.trim() }
            .filter { it.length >= 3 }
            .filter { it !in stopwords }
    }

    /**
     * Counts each word and returns up to five (word, count) pairs, highest count first and
     * alphabetical on ties; for example [seo, web, seo, app] gives seo=2, app=1, web=1.
     */
    internal fun topKeywords(words: List<String>): List<Pair<String, Int>> {
        if (words.isEmpty()) return emptyList()
        val map = HashMap<String, Int>()
        for (w in words) map[w] = (map[w] ?: 0) + 1
        return map.entries
            .sortedWith(compareByDescending<Map.Entry<String, Int>> { it.value }.thenBy { it.key })
            .take(5)
            .map { it.key to it.value }
    }

    internal fun presenceLabel(present: Boolean) = if (present) "PRESENT" else "MISSING"

    internal fun normalizeUrl(input: String): String {
        var u = input.trim()
        if (!u.startsWith("http://", ignoreCase = true) && !u.startsWith("https://", ignoreCase = true)) {
            u = "https://$u"
        }
        try {
            val uri = URI(u)
            val scheme = uri.scheme?.lowercase(Locale.ROOT) ?: "https"
            val host = uri.host
            // Without a parsed host the URL is returned exactly as prefixed, so user info and any
            // other unusual parts stay unchanged.
            if (host != null) {
                val port = if (uri.port == -1) "" else ":${uri.port}"
                // Raw forms are used so percent-escapes in the path and query are not decoded
                // while the URL is rebuilt.
                val path = uri.rawPath ?: ""
                val query = uri.rawQuery?.let { "?$it" } ?: ""
                val fragment = uri.rawFragment?.let { "#$it" } ?: ""
                u = "$scheme://${host.lowercase(Locale.ROOT)}$port$path$query$fragment"
            }
        } catch (_: Exception) {
            // not a valid URI: keep the prefixed input as it is
        }
        return u
    }

    // ---------------- HTML checks ----------------

    internal fun brandFromHost(url: String): String {
        return try {
            val host = URI(url).host.orEmpty().lowercase(Locale.ROOT)
            // IDN.toASCII turns a non-ASCII host into its punycode form before the split, so the
            // label is taken from the ASCII form of the host.
            val ascii = if (host.isBlank()) "" else IDN.toASCII(host)
            val parts = ascii.split(".").filter { it.isNotBlank() }
            if (parts.size >= 2) {
                val brand = parts[parts.size - 2]
                brand.replaceFirstChar { ch -> if (ch.isLowerCase()) ch.uppercaseChar() else ch }
            } else ""
        } catch (_: Exception) {
            ""
        }
    }

    /**
     * True when any meta tag has a charset attribute, whatever its value.
     */
    internal fun hasCharsetMeta(html: String): Boolean =
        Regex("""<meta\b[^>]*charset\s*=""", RegexOption.IGNORE_CASE).containsMatchIn(html)

    /**
     * Requires a non-empty quoted lang value on the html element; lang="" does not count.
     */
    internal fun hasHtmlLang(html: String): Boolean =
        Regex("""<html\b[^>]*\blang\s*=\s*['"][^'"]+['"][^>]*>""", RegexOption.IGNORE_CASE)
            .containsMatchIn(html)

    internal fun hasViewportMeta(html: String): Boolean =
        Regex("""<meta\b[^>]*name\s*=\s*['"]viewport['"]""", RegexOption.IGNORE_CASE)
            .containsMatchIn(html)

    /**
     * Checks that a meta tag with exactly this name exists, regardless of whether it has a content
     * value.
     */
    internal fun hasMetaName(html: String, name: String): Boolean {
        val n = Pattern.quote(name)
        return Regex("""<meta\b[^>]*name\s*=\s*['"]$n['"]""", RegexOption.IGNORE_CASE)
            .containsMatchIn(html)
    }

    /**
     * Matches the three microdata attribute names as whole words anywhere in the HTML, including
     * in text outside tags.
     */
    internal fun hasMicrodata(html: String): Boolean =
        Regex("""\bitemscope\b|\bitemtype\b|\bitemprop\b""", RegexOption.IGNORE_CASE)
            .containsMatchIn(html)

    /**
     * Any tag with a typeof, property, vocab or prefix attribute counts, so an Open Graph <meta
     * property=...> tag alone also gives YES.
     */
    internal fun hasRdfa(html: String): Boolean =
        Regex("""<[a-z][^>]*\s(typeof|property|vocab|prefix)\s*=""", RegexOption.IGNORE_CASE)
            .containsMatchIn(html)

    /**
     * Collects every <link> whose rel value equals relValue as a whole, ignoring case, and returns
     * for each a map of the href, hreflang, media and as attributes it actually has.
     */
    internal fun linkTagsWithRel(html: String, relValue: String): List<Map<String, String>> {
        val results = mutableListOf<Map<String, String>>()
        val matches = Regex("""<link\b[^>]*>""", RegexOption.IGNORE_CASE).findAll(html)
        for (m in matches) {
            val tag = m.value
            val rel = extractAttribute(tag, "rel")
            // A multi-token value such as rel="prev next" does not equal "prev" and is skipped.
            if (rel.equals(relValue, ignoreCase = true)) {
                val obj = mutableMapOf<String, String>()
                for (k in listOf("href", "hreflang", "media", "as")) {
                    val v = extractAttribute(tag, k)
                    if (v.isNotBlank()) obj[k] = v
                }
                results.add(obj)
            }
        }
        return results
    }

    /**
     * Returns (hreflang, href) pairs from <link rel="alternate"> tags; tags missing either
     * attribute, such as an RSS alternate with no hreflang, are dropped.
     */
    internal fun alternateLinks(html: String): List<Pair<String, String>> {
        val out = mutableListOf<Pair<String, String>>()
        val matches = Regex("""<link\b[^>]*rel\s*=\s*['"]alternate['"][^>]*>""", RegexOption.IGNORE_CASE).findAll(html)
        for (m in matches) {
            val tag = m.value
            val lang = extractAttribute(tag, "hreflang")
            val href = extractAttribute(tag, "href")
            if (lang.isNotBlank() && href.isNotBlank()) out.add(lang to href)
        }
        return out
    }

    /**
     * Returns the raw content value of the first http-equiv="refresh" meta tag, for example "5;
     * url=/new", not just the target URL; section 16 only tests it for being non-blank.
     */
    internal fun metaRefreshTarget(html: String): String {
        val tag = Regex("""<meta\b[^>]*http-equiv\s*=\s*['"]refresh['"][^>]*>""", RegexOption.IGNORE_CASE)
            .find(html)?.value ?: return ""
        return extractAttribute(tag, "content")
    }

    /**
     * Counts <a> tags whose rel value contains the token as a whole word, so rel="noopener
     * nofollow" counts for "nofollow"; each tag counts once however often the token appears.
     */
    internal fun countRelLinks(html: String, rel: String): Int {
        val r = Pattern.quote(rel)
        return Regex("""<a\b[^>]*rel\s*=\s*['"][^'"]*\b$r\b[^'"]*['"][^>]*>""", RegexOption.IGNORE_CASE)
            .findAll(html).count()
    }

    internal fun countBlankTargetLinks(html: String): Int =
        Regex("""<a\b[^>]*target\s*=\s*['"]_blank['"][^>]*>""", RegexOption.IGNORE_CASE).findAll(html).count()

    /**
     * Counts target=_blank anchors whose rel value lacks the noopener token; rel="noreferrer"
     * alone is still counted as missing.
     */
    internal fun countBlankMissingNoopener(html: String): Int {
        val aTags = Regex("""<a\b[^>]*target\s*=\s*['"]_blank['"][^>]*>""", RegexOption.IGNORE_CASE).findAll(html)
        val relNoopener = Regex("""\brel\s*=\s*['"][^'"]*\bnoopener\b[^'"]*['"]""", RegexOption.IGNORE_CASE)
        return aTags.count { m ->
            val tag = m.value
            !relNoopener.containsMatchIn(tag)
        }
    }

    /**
     * Only the exact quoted value lazy is recognised; each <img> tag counts once.
     */
    internal fun countLazyImages(html: String): Int =
        Regex("""<img\b[^>]*loading\s*=\s*['"]lazy['"][^>]*>""", RegexOption.IGNORE_CASE).findAll(html).count()

    internal fun countSrcsetImages(html: String): Int =
        Regex("""<img\b[^>]*\bsrcset\s*=""", RegexOption.IGNORE_CASE).findAll(html).count()

    /**
     * Counts meta tags with exactly this name, so a value above 1 means the tag is duplicated.
     */
    internal fun countMetaName(html: String, name: String): Int {
        val n = Pattern.quote(name)
        return Regex("""<meta[^>]+name\s*=\s*['"]$n['"][^>]*>""", RegexOption.IGNORE_CASE).findAll(html).count()
    }

    // ---------------- report ----------------

    fun auditPage(rawUrl: String): String {
        val firstUrl = normalizeUrl(rawUrl)
        var currentUrl = firstUrl
        var hops = 0
        var response: Response

        // Each pass requests currentUrl once; a non-redirect status, the hop limit or a missing
        // Location header ends the loop with that response still open.
        while (true) {
            val req = Request.Builder()
                .url(currentUrl)
                .header("User-Agent", "Mozilla/5.0 (Android) WebTest/1.0")
                .get()
                .build()

            // also stores the response so it can be closed between hops and read after the loop.
            val code = client.newCall(req).execute().also { response = it }.code
            val isRedirect = when (code) {
                HttpURLConnection.HTTP_MOVED_PERM,
                HttpURLConnection.HTTP_MOVED_TEMP,
                HttpURLConnection.HTTP_SEE_OTHER,
                307, 308 -> true
                else -> false
            }

            // The limit is checked before following, so at most six Location headers are followed;
            // if the seventh response is still a redirect, it becomes the reported final response.
            if (!isRedirect || hops >= 6) break

            val loc = response.header("Location").orEmpty()
            if (loc.isBlank()) break

            // Relative Locations such as "/new" are resolved against the current URL; if that
            // fails, the raw Location is tried next as an absolute URL.
            currentUrl = try { URI(currentUrl).resolve(loc).toString() } catch (_: Exception) { loc }
            hops++
            response.close()
        }

        val finalUrl = currentUrl
        val finalCode = response.code
        val html: String
        val rawHeaders: Map<String, List<String>>
        // The body can be read only once, so body text and headers are both captured here and
        // every section below works on these copies.
        response.use {
            html = it.body?.string().orEmpty()
            rawHeaders = it.headers.toMultimap()
        }

        val sb = StringBuilder()
        sb.appendLine("SEO ADVANCED")
        sb.appendLine("Input: $firstUrl")
        sb.appendLine("Final: $finalUrl")
        sb.appendLine("HTTP: $finalCode")
        sb.appendLine()

        // ---------------- 1) URL ANALYSIS ----------------
        sb.appendLine("1) URL ANALYSIS")
        run {
            val urlLen = finalUrl.length
            // A URL that URI cannot parse leaves path and query empty, so depth becomes 0 and the
            // trailing-slash note becomes "root".
            val uri = try { URI(finalUrl) } catch (_: Exception) { null }
            val path = uri?.path.orEmpty()
            val query = uri?.query.orEmpty()

            // Depth counts non-empty segments, for example "/a/b/c/" gives 3 and "/" gives 0.
            val pathParts = path.trim('/').split("/").filter { it.isNotBlank() }
            val depth = pathParts.size

            val hasQuery = query.isNotBlank()
            // Checked over the whole final URL; a redirected URL does not go through normalizeUrl,
            // so an uppercase host there is also flagged.
            val hasUpper = finalUrl.any { it.isUpperCase() }
            val hasUnderscore = path.contains("_")
            // Flags a path run of four or more digits such as "/item/12345", or a query like
            // "id=123" anywhere in the URL.
            val hasIdLikeNumbers =
                path.contains(Regex("""\b\d{4,}\b""")) || finalUrl.contains(Regex("""id=\d{3,}""", RegexOption.IGNORE_CASE))

            // Characters such as "~", "+", "@" or "!" count as special; letters, digits and the
            // listed URL delimiters do not.
            val specialChars = finalUrl.any { ch ->
                !ch.isLetterOrDigit() && ch !in listOf(':', '/', '.', '-', '_', '?', '&', '=', '%', '#')
            }

            val isHttps = finalUrl.startsWith("https://", ignoreCase = true)

            val trailingSlashNote = when {
                path.isBlank() -> "N/A (root)"
                path.endsWith("/") -> "YES (ends with /)"
                else -> "NO (does not end with /)"
            }

            val issues = mutableListOf<String>()
            if (urlLen > 120) issues.add("URL is very long (>120 chars).")
            if (depth > 6) issues.add("Too many folders (deep URL).")
            if (hasQuery) issues.add("Has query parameters (?).")
            if (hasUpper) issues.add("Contains uppercase letters (prefer lowercase).")
            if (hasUnderscore) issues.add("Contains '_' (prefer '-' hyphens).")
            if (specialChars) issues.add("Contains special characters.")
            if (hasIdLikeNumbers) issues.add("Looks like an ID-based URL (numbers).")
            if (!isHttps) issues.add("Not HTTPS.")

            // Mirrors the issues list exactly, so ok is true only when issues is empty; a new
            // check must be added to both.
            val ok =
                urlLen <= 120 && depth <= 6 &&
                        !hasQuery && !hasUpper && !hasUnderscore && !specialChars &&
                        !hasIdLikeNumbers && isHttps

            sb.appendLine("• Length: $urlLen")
            sb.appendLine("• Folders count (/): $depth")
            sb.appendLine("• Has query params: ${yesNo(hasQuery)}" + if (hasQuery) " (NOT friendly because it is parameter-based)" else " (OK)")
            sb.appendLine("• Has uppercase letters: ${yesNo(hasUpper)}" + if (hasUpper) " (NOT friendly because URLs should be lowercase)" else " (OK)")
            sb.appendLine("• Uses '_' instead of '-': ${yesNo(hasUnderscore)}" + if (hasUnderscore) " (NOT friendly because '_' is less standard than '-')" else " (OK)")
            sb.appendLine("• Has special characters: ${yesNo(specialChars)}" + if (specialChars) " (NOT friendly because it may break readability/sharing)" else " (OK)")
            sb.appendLine("• Has numeric ID pattern: ${yesNo(hasIdLikeNumbers)}" + if (hasIdLikeNumbers) " (NOT friendly because it looks like an internal ID)" else " (OK)")
            sb.appendLine("• Uses HTTPS: ${yesNo(isHttps)}" + if (!isHttps) " (NOT friendly because HTTPS is expected)" else " (OK)")
            sb.appendLine("• Trailing slash: $trailingSlashNote - note: we report this URL only.")
            sb.appendLine("• URL SEO friendly: ${if (ok) "YES" else "NO"}")
            if (!ok) {
                sb.appendLine("  Why not:")
                issues.forEach { sb.appendLine("  - $it") }
            } else {
                sb.appendLine("  Why: URL is clean, readable, and does not look like an ID-based or parameter URL.")
            }
        }
        sb.appendLine()

        // ---------------- 2) INDEXABILITY CHECK ----------------
        sb.appendLine("2) INDEXABILITY CHECK")
        run {
            // The header is looked up by its lowercase name because OkHttp's toMultimap lowercases
            // header names; several values are joined with "; ".
            val noindexHeader = rawHeaders["x-robots-tag"]?.joinToString("; ")?.trim().orEmpty()

            // Every canonical link href is collected so duplicates can be counted; the first one
            // is treated as the page's canonical.
            val canonicalValues = Regex(
                """<link[^>]+rel\s*=\s*['"]canonical['"][^>]*>""",
                RegexOption.IGNORE_CASE
            ).findAll(html).mapNotNull { m ->
                val tag = m.value
                Regex("""href\s*=\s*['"]([^'"]+)['"]""", RegexOption.IGNORE_CASE)
                    .find(tag)?.groupValues?.get(1)
            }.map { it.trim() }.filter { it.isNotBlank() }.toList()

            val canonicalValue = canonicalValues.firstOrNull().orEmpty()

            val robotsMeta = metaContent(html, "robots")
            val noindexMeta = robotsMeta.contains("noindex", ignoreCase = true)
            val noindexFromHeader = noindexHeader.contains("noindex", ignoreCase = true)

            // Only a noindex in meta robots or X-Robots-Tag makes the page non-indexable; the HTTP
            // status and canonical are reported but do not affect this flag.
            val indexable = !(noindexMeta || noindexFromHeader)

            sb.appendLine("• HTTP status: $finalCode" + when (finalCode) {
                200 -> " (OK)"
                301 -> " (Permanent redirect)"
                302, 307 -> " (Temporary redirect)"
                308 -> " (Permanent redirect)"
                401 -> " (Blocked)"
                403 -> " (Blocked)"
                404 -> " (Not found)"
                500, 502, 503, 504 -> " (Server error)"
                else -> ""
            })

            sb.appendLine("• Meta robots present: ${presenceLabel(robotsMeta.isNotBlank())}${if (robotsMeta.isNotBlank()) " (${robotsMeta})" else ""}")
            sb.appendLine("• X-Robots-Tag header present: ${presenceLabel(noindexHeader.isNotBlank())}${if (noindexHeader.isNotBlank()) " (${noindexHeader})" else ""}")
            sb.appendLine("• Canonical present: ${presenceLabel(canonicalValue.isNotBlank())}")
            sb.appendLine("  Analysis: ${if (canonicalValue.isBlank()) "Canonical not found." else "Canonical points to: $canonicalValue"}")

            val canonicalDuplicates = canonicalValues.size > 1
            sb.appendLine("• Canonical duplicates: ${if (canonicalDuplicates) "YES (${canonicalValues.size})" else "NO"}")
            val canonicalMatches =
                canonicalValue.isNotBlank() && run {
                    try {
                        val a = URI(finalUrl)
                        val b = a.resolve(canonicalValue)

                        val aHost = (a.host ?: "").lowercase(Locale.ROOT)
                        val bHost = (b.host ?: "").lowercase(Locale.ROOT)

                        val aPath = (a.path ?: "").trimEnd('/')
                        val bPath = (b.path ?: "").trimEnd('/')

                        val aQ = a.query ?: ""
                        val bQ = b.query ?: ""

                        val aScheme = (a.scheme ?: "").lowercase(Locale.ROOT)
                        val bScheme = (b.scheme ?: "").lowercase(Locale.ROOT)

                        aHost == bHost && aPath == bPath && aQ == bQ && aScheme == bScheme
                    } catch (_: Exception) {
                        // If URI parsing fails, the fallback compares the two strings with
                        // trailing slashes removed, so a relative canonical never matches here.
                        finalUrl.trimEnd('/') == canonicalValue.trimEnd('/')
                    }
                }

            sb.appendLine("• Canonical matches current URL: ${yesNo(canonicalMatches)}" +
                    if (canonicalValue.isBlank()) " (N/A)" else if (canonicalMatches) " (OK)" else " (NOT OK)")

            // Tests the literal href, so a relative canonical such as "/blog" reports NO even on
            // an https page.
            val canonicalHttps =
                canonicalValue.isNotBlank() && canonicalValue.startsWith("https://", ignoreCase = true)

            sb.appendLine("• Canonical uses HTTPS: ${yesNo(canonicalHttps)}" + if (canonicalValue.isBlank()) " (N/A)" else "")
            sb.appendLine("• Indexable (robots signals): ${if (indexable) "YES" else "NO"}")
        }
        sb.appendLine()

        // ---------------- 3) TITLE ADVANCED ----------------
        sb.appendLine("3) TITLE ADVANCED")
        run {
            // svg blocks are removed first because an inline SVG can contain its own <title>
            // element, which would otherwise be counted as a duplicate page title.
            val titleMatches = Regex("<title[^>]*>([\\s\\S]*?)</title>", RegexOption.IGNORE_CASE)
                .findAll(html.replace(Regex("(?is)<svg\\b.*?</svg>"), "")).map { it.groupValues[1] }.filter { it.isNotBlank() }.toList()
            val title = (titleMatches.firstOrNull().orEmpty()).trim()

            sb.appendLine("• Title present: ${presenceLabel(title.isNotBlank())}")
            val titleDup = titleMatches.size > 1
            sb.appendLine("• Title duplicates: ${if (titleDup) "YES (${titleMatches.size})" else "NO"}")

            if (title.isNotBlank()) {
                val tLen = title.length
                val hasNumber = title.any { it.isDigit() }
                val brand = brandFromHost(finalUrl)
                // The brand comparison ignores case, so "Example" matches "EXAMPLE Store"; with no
                // brand guess the line prints N/A.
                val hasBrand = brand.isNotBlank() && title.contains(brand, ignoreCase = true)

                sb.appendLine("• Title length: $tLen (ideal ~50–60)")
                sb.appendLine("• Contains number: ${yesNo(hasNumber)}")
                sb.appendLine("• Has brand (guess: ${if (brand.isBlank()) "N/A" else brand}): ${if (brand.isNotBlank()) yesNo(hasBrand) else "N/A"}")
            } else {
                sb.appendLine("• Analysis: Missing title reduces SEO visibility.")
            }
        }
        sb.appendLine()

        // ---------------- 4) META DESCRIPTION ADVANCED ----------------
        sb.appendLine("4) META DESCRIPTION ADVANCED")
        run {
            val desc = metaContent(html, "description").trim()
            sb.appendLine("• Meta description present: ${presenceLabel(desc.isNotBlank())}")

            if (desc.isNotBlank()) {
                val len = desc.length
                // The ratio counts only letters, for example "SALE now" has 4 uppercase of 7
                // letters, 0.571, shown as 57.1% and above the 0.35 limit.
                val capsRatio = run {
                    val letters = desc.filter { it.isLetter() }
                    if (letters.isEmpty()) 0.0
                    else letters.count { it.isUpperCase() }.toDouble() / letters.length.toDouble()
                }
                val tooMuchCaps = capsRatio > 0.35

                sb.appendLine("• Length: $len (ideal ~140–160)")
                // Multiplying by 1000, rounding and dividing by 10.0 keeps one decimal place of
                // the percentage.
                sb.appendLine("• Too much CAPS: ${if (tooMuchCaps) "YES" else "NO"} (caps ratio ${(capsRatio * 1000).roundToInt() / 10.0}%)")
            } else {
                sb.appendLine("• Analysis: Missing meta description can reduce CTR.")
            }
        }
        sb.appendLine()

        // ---------------- 5) HEADING STRUCTURE ----------------
        sb.appendLine("5) HEADING STRUCTURE")
        run {
            // The backreference makes the closing tag match the opening level, so an <h2> closed
            // by </h3> is not counted; nested headings are not matched separately.
            val headings = Regex("<h([1-6])\\b[^>]*>([\\s\\S]*?)</h\\1>", RegexOption.IGNORE_CASE)
                .findAll(html).map { it.groupValues[1].toInt() to it.groupValues[2] }
                .filter { it.first in 1..6 }.toList()

            val h1Count = headings.count { it.first == 1 }
            val h2Count = headings.count { it.first == 2 }
            val h3Count = headings.count { it.first == 3 }

            var lastLevel = 0
            val jumps = mutableListOf<String>()
            headings.forEachIndexed { idx, (level, _) ->
                val pos = idx + 1
                // Only downward jumps of two or more levels are recorded, for example H1 then H3
                // gives a jump at position 2; going from H4 back to H2 is allowed.
                if (lastLevel != 0 && level - lastLevel >= 2) {
                    jumps.add("Heading jumps from H$lastLevel to H$level at position $pos.")
                }
                lastLevel = level
            }

            sb.appendLine("• H1 count: $h1Count")
            sb.appendLine("• H2 count: $h2Count")
            sb.appendLine("• H3 count: $h3Count")
            sb.appendLine("• Hierarchy skipping detected: ${if (jumps.isEmpty()) "NO" else "YES"}")

            if (jumps.isNotEmpty()) {
                sb.appendLine("  Why:")
                jumps.forEach { sb.appendLine("  - $it") }
            }
        }
        sb.appendLine()

        // ---------------- 6) KEYWORD DISTRIBUTION ----------------
        sb.appendLine("6) KEYWORD DISTRIBUTION (no AI)")
        // Script, style and comment contents are dropped before stripping tags so code and hidden
        // text are not counted as words; the result feeds both section 6 and the ratio in section
        // 9.
        val cleaned = html
            .replace(Regex("<script\\b[\\s\\S]*?</script>", RegexOption.IGNORE_CASE), " ")
            .replace(Regex("<style\\b[\\s\\S]*?</style>", RegexOption.IGNORE_CASE), " ")
            .replace(Regex("<!--([\\s\\S]*?)-->", RegexOption.IGNORE_CASE), " ")

        // visible page text, also used for the text/HTML ratio
        val text = stripTags(cleaned)
            .replace(Regex("\\s+"), " ")
            .trim()
        run {
            val words = extractKeywords(text)
            val totalWords = words.size

            sb.appendLine("• Word count: $totalWords")

            val top = topKeywords(words)
            if (top.isEmpty()) {
                sb.appendLine("• Top keywords: N/A")
            } else {
                sb.appendLine("• Top 5 keywords:")
                top.forEach { (w, c) ->
                    val pct = if (totalWords == 0) 0.0 else (c * 100.0) / totalWords
                    sb.appendLine("  - $w: $c (${(pct * 100).roundToInt() / 100.0}%)")
                }
            }
        }
        sb.appendLine()

        // ---------------- 7) IMAGE SEO ----------------
        sb.appendLine("7) IMAGE SEO")
        run {
            val srcRegex = Regex("""src\s*=\s*['"]([^'"]+)['"]""", RegexOption.IGNORE_CASE)
            val altRegex = Regex("""alt\s*=\s*['"]([^'"]*)['"]""", RegexOption.IGNORE_CASE)
            // Each <img> becomes a (src, alt) pair; a tag without src is still counted as an
            // image.
            val imgTags = Regex("<img\\b[^>]*>", RegexOption.IGNORE_CASE).findAll(html).map { m ->
                val tag = m.value
                val src = srcRegex.find(tag)?.groupValues?.get(1).orEmpty()
                val alt = altRegex.find(tag)?.groupValues?.get(1).orEmpty()
                src to alt
            }.toList()

            val total = imgTags.size
            // An empty or whitespace-only alt counts as not present, for example 3 of 7 with alt
            // prints 42.9%.
            val altPresent = imgTags.count { (_, alt) -> alt.trim().isNotEmpty() }
            val altPct = if (total == 0) 0.0 else altPresent * 100.0 / total

            sb.appendLine("• Images: $total")
            sb.appendLine("• ALT present: $altPresent / $total (${(altPct * 10).roundToInt() / 10.0}%)")
        }
        sb.appendLine()

        // ---------------- 8) ANCHOR TEXT ----------------
        sb.appendLine("8) ANCHOR TEXT")
        run {
            // Only anchors with a quoted href and a closing </a> are matched; the inner markup is
            // stripped, so an image-only link counts as empty anchor text.
            val links = Regex("""<a\b[^>]*href\s*=\s*['"]([^'"]+)['"][^>]*>([\s\S]*?)</a>""", RegexOption.IGNORE_CASE)
                .findAll(html).map { m ->
                    val href = m.groupValues[1]
                    val inner = stripTags(m.groupValues[2])
                    href to inner
                }.toList()

            val total = links.size
            val empty = links.count { (_, text) -> text.isBlank() }
            // Covers hrefs beginning with javascript:void and the exact value "#", but not
            // fragment links like "#top".
            val voidOrHash = links.count { (href, _) ->
                href.startsWith("javascript:void", ignoreCase = true) || href == "#"
            }

            sb.appendLine("• Links (a tags): $total")
            sb.appendLine("• Empty anchor text: $empty")
            sb.appendLine("• javascript:void(0) or '#': $voidOrHash")
        }
        sb.appendLine()

        // ---------------- 9) CONTENT QUALITY ----------------
        sb.appendLine("9) CONTENT QUALITY")
        run {
            val plainLen = text.length
            // coerceAtLeast(1) avoids dividing by zero for an empty body, giving 0.0%; for example
            // 2,000 text characters in 10,000 of HTML prints 20.0%.
            val htmlLen = html.length.coerceAtLeast(1)
            val ratio = plainLen.toDouble() / htmlLen.toDouble()
            val ratioPct = (ratio * 1000).roundToInt() / 10.0
            sb.appendLine("• Text/HTML ratio: ${ratioPct}%")
        }
        sb.appendLine()

        // ---------------- 10) DUPLICATION CHECKS ----------------
        sb.appendLine("10) DUPLICATION CHECKS")
        run {
            // Counts exact name matches only, so name="Description" and name="description" are
            // matched without regard to case.
            val viewportCount = countMetaName(html, "viewport")
            val descriptionCount = countMetaName(html, "description")

            sb.appendLine("• Duplicate viewport meta: ${if (viewportCount > 1) "YES ($viewportCount)" else "NO"}")
            sb.appendLine("• Duplicate description meta: ${if (descriptionCount > 1) "YES ($descriptionCount)" else "NO"}")
        }
        sb.appendLine()

        // ---------------- 11) TECHNICAL HTML VALIDITY ----------------
        sb.appendLine("11) TECHNICAL HTML VALIDITY")
        run {
            sb.appendLine("• <html lang=> present: ${presenceLabel(hasHtmlLang(html))}")
            sb.appendLine("• meta charset present: ${presenceLabel(hasCharsetMeta(html))}")
            sb.appendLine("• viewport meta present: ${presenceLabel(hasViewportMeta(html))}")
        }
        sb.appendLine()

        // ---------------- 12) OPEN GRAPH + SOCIAL ----------------
        sb.appendLine("12) OPEN GRAPH + SOCIAL")
        run {
            val ogTitle = metaProperty(html, "og:title")
            val ogDesc = metaProperty(html, "og:description")
            val ogImage = metaProperty(html, "og:image")

            sb.appendLine("• og:title present: ${presenceLabel(ogTitle.isNotBlank())}")
            sb.appendLine("• og:description present: ${presenceLabel(ogDesc.isNotBlank())}")
            sb.appendLine("• og:image present: ${presenceLabel(ogImage.isNotBlank())}")
        }
        sb.appendLine()

        // ---------------- 13) MICRODATA / RDFA ----------------
        sb.appendLine("13) MICRODATA & RDFA")
        run {
            sb.appendLine("• Microdata present: ${yesNo(hasMicrodata(html))}")
            sb.appendLine("• RDFa present: ${yesNo(hasRdfa(html))}")
        }
        sb.appendLine()

        // ---------------- 14) ROBOTS + SITEMAP ----------------
        sb.appendLine("14) ROBOTS.TXT & SITEMAP")
        run {
            // The origin comes from the final URL after redirects, so robots.txt and sitemap.xml
            // are looked up on the host that actually served the page.
            val origin = originOf(finalUrl)
            if (origin.isBlank()) {
                sb.appendLine("• Origin: N/A")
            } else {
                val robotsUrl = "$origin/robots.txt"
                val sitemapUrl = "$origin/sitemap.xml"

                val (robotsCode, robotsText) = fetchPage(robotsUrl)
                // A 200 with an empty body is reported MISSING; because fetchPage does not follow
                // redirects, a redirected robots.txt shows its 3xx code and MISSING.
                val robotsPresent = robotsCode == 200 && robotsText.isNotBlank()
                sb.appendLine("• robots.txt: ${if (robotsPresent) "PRESENT" else "MISSING"} (HTTP $robotsCode)")

                val (siteCode, siteText) = fetchPage(sitemapUrl)
                // The sitemap must be a 200 response containing a urlset or sitemapindex element,
                // so an HTML error page served with 200 still reports MISSING.
                val sitePresent = siteCode == 200 && (siteText.contains("<urlset", true) || siteText.contains("<sitemapindex", true))
                sb.appendLine("• sitemap.xml: ${if (sitePresent) "PRESENT" else "MISSING"} (HTTP $siteCode)")
            }
        }
        sb.appendLine()

        // ---------------- 15) HREFLANG + PAGINATION ----------------
        sb.appendLine("15) HREFLANG & PAGINATION")
        run {
            // Only hreflang alternates are counted; prev and next use an exact rel match through
            // linkTagsWithRel.
            val alternates = alternateLinks(html)
            val prevLinks = linkTagsWithRel(html, "prev")
            val nextLinks = linkTagsWithRel(html, "next")

            sb.appendLine("• hreflang alternate links: ${alternates.size}")
            sb.appendLine("• rel=prev present: ${yesNo(prevLinks.isNotEmpty())}")
            sb.appendLine("• rel=next present: ${yesNo(nextLinks.isNotEmpty())}")
        }
        sb.appendLine()

        // ---------------- 16) META REFRESH ----------------
        sb.appendLine("16) META REFRESH REDIRECT")
        run {
            // Presence only; the refresh delay and target URL are not checked.
            val refreshTarget = metaRefreshTarget(html)
            sb.appendLine("• Meta refresh present: ${presenceLabel(refreshTarget.isNotBlank())}")
        }
        sb.appendLine()

        // ---------------- 17) LINK SAFETY (REL ATTRIBUTES) ----------------
        sb.appendLine("17) LINK SAFETY (REL ATTRIBUTES)")
        run {
            val blankTarget = countBlankTargetLinks(html)
            val blankMissingNoopener = countBlankMissingNoopener(html)
            // Each count is the number of anchors carrying the token, so one anchor with
            // rel="nofollow ugc" adds to both counts.
            val nofollow = countRelLinks(html, "nofollow")
            val sponsored = countRelLinks(html, "sponsored")
            val ugc = countRelLinks(html, "ugc")

            sb.appendLine("• target=_blank links: $blankTarget")
            sb.appendLine("• target=_blank missing rel=noopener: $blankMissingNoopener")
            sb.appendLine("• rel=nofollow count: $nofollow")
            sb.appendLine("• rel=sponsored count: $sponsored")
            sb.appendLine("• rel=ugc count: $ugc")
        }
        sb.appendLine()

        // ---------------- 18) LAZY / SRCSET ----------------
        sb.appendLine("18) IMAGES DELIVERY SIGNALS")
        run {
            val lazy = countLazyImages(html)
            val srcset = countSrcsetImages(html)

            sb.appendLine("• Images with loading=lazy: $lazy")
            sb.appendLine("• Images with srcset: $srcset")
        }
        sb.appendLine()

        // Unnumbered block of extra meta checks; each passes only when a meta tag with that exact
        // name exists.
        run {
            sb.appendLine("EXTRA)")
            sb.appendLine("• meta theme-color present: ${presenceLabel(hasMetaName(html, "theme-color"))}")
            sb.appendLine("• apple-mobile-web-app-capable present: ${presenceLabel(hasMetaName(html, "apple-mobile-web-app-capable"))}")
        }

        // The report is one string with one finding per line and a blank line between sections.
        return sb.toString()
    }
}
