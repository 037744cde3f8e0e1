/*
 * Regex helpers that take attribute values from raw HTML, turn them into absolute URLs, sort them
 * by host and by file extension, and reduce a page to plain text. loadPage calls
 * extractAttributes, then resolveUrl, which uses resolvePath, then splitByHost, and matches
 * extensionOf against the three extension sets. Parse errors are swallowed and become "" or null
 * instead of being thrown.
 */
package app.extractor

import android.net.Uri
import androidx.core.text.HtmlCompat
import java.util.Locale
import java.util.regex.Pattern

internal object PageUtils {
    /**
     * Compared with extensionOf output, which is lowercased, so entries must be lowercase.
     */
    val fileExtensions: Set<String> = setOf(
        "pdf", "xls", "xlsx", "csv", "xml", "json",
        "zip", "rar", "7z",
        "doc", "docx", "ppt", "pptx", "txt", "rtf"
    )

    val imageExtensions: Set<String> = setOf(
        "png", "jpg", "jpeg", "webp", "gif", "svg", "bmp", "ico"
    )

    val videoExtensions: Set<String> = setOf(
        "mp4", "webm", "mov", "m4v", "avi", "mkv", "m3u8"
    )

    fun extensionOf(url: String): String {
        val p = try {
            Uri.parse(url).path.orEmpty()
        } catch (e: Exception) {
            ""
        }
        // Missing "/" or "." yields an empty extension.
        return p.substringAfterLast("/", "").substringAfterLast(".", "").lowercase(Locale.ROOT)
    }

    fun extractAttributes(html: String, attribute: String): List<String> {
        // A value may be double-quoted, single-quoted or bare; a bare one ends at whitespace or
        // ">". In href='/a' only group 2 matches, giving "/a".
        val pattern = "\\b" + attribute + "\\s*=\\s*(?:\"([^\"]+)\"|'([^']+)'|([^\\s>]+))"
        return Regex(pattern, RegexOption.IGNORE_CASE)
            .findAll(html)
            .mapNotNull { m ->
                m.groups[1]?.value ?: m.groups[2]?.value ?: m.groups[3]?.value
            }
            .filter { it.isNotBlank() }
            .toList()
    }

    /**
     * Script and style blocks are removed first so their code does not appear as text; afterwards
     * runs of horizontal whitespace become one space and three or more newlines become one blank
     * line.
     */
    fun htmlToPlainText(html: String): String {
        val cleaned = html
            .replace(Pattern.compile("(?is)<script[^>]*>.*?</script>").toRegex(), " ")
            .replace(Pattern.compile("(?is)<style[^>]*>.*?</style>").toRegex(), " ")
        val text = HtmlCompat.fromHtml(cleaned, HtmlCompat.FROM_HTML_MODE_LEGACY).toString()
        return text
            .replace(Pattern.compile("[ \\t\\x0B\\f\\r]+").toRegex(), " ")
            .replace(Pattern.compile("\\n{3,}").toRegex(), "\n\n")
            .trim()
    }

    // Resolves a relative path against the base URI's directory, collapsing "." and ".." segments.
    fun resolvePath(baseUri: Uri, path: String): String {
        // A rooted path is returned unchanged. With base "/docs/guide/index.html" and
        // "../img/a.png" the stack ends as docs, img, a.png, giving "/docs/img/a.png"; ".." at the
        // root is ignored and a trailing slash is lost.
        if (path.startsWith("/")) return path
        val basePath = baseUri.encodedPath ?: "/"
        val baseDir = if (basePath.contains('/')) basePath.substringBeforeLast('/') else "/"
        val combined = if (baseDir.endsWith('/')) "$baseDir$path" else "$baseDir/$path"
        val segments = combined.split('/')
        val stack = ArrayDeque<String>()
        for (segment in segments) {
            when (segment) {
                "", "." -> Unit
                ".." -> if (stack.isNotEmpty()) stack.removeLast()
                else -> stack.addLast(segment)
            }
        }
        return "/" + stack.joinToString("/")
    }

    fun resolveUrl(baseUri: Uri, url: String): String? {
        val trimmed = url.trim()
        if (trimmed.isEmpty()) return null

        // Script, mail, phone and same-page references give null so they never reach the link
        // lists.
        if (trimmed.startsWith("javascript:", ignoreCase = true) ||
            trimmed.startsWith("mailto:", ignoreCase = true) ||
            trimmed.startsWith("tel:", ignoreCase = true) ||
            trimmed.startsWith("#")
        ) return null

        return try {
            val parsed = Uri.parse(trimmed)
            when {
                trimmed.startsWith("//") -> (baseUri.scheme ?: "https") + ":" + trimmed
                !parsed.scheme.isNullOrEmpty() -> parsed.toString()
                else -> {
                    val resolvedPath = when {
                        // A query-only reference keeps the base path: "/p/list" plus "?page=2"
                        // gives "/p/list?page=2".
                        trimmed.startsWith("?") -> {
                            val basePath = baseUri.encodedPath ?: "/"
                            basePath + trimmed
                        }
                        trimmed.startsWith("#") -> {
                            val basePath = baseUri.encodedPath ?: "/"
                            basePath + trimmed
                        }
                        else -> resolvePath(baseUri, trimmed)
                    }
                    baseUri.buildUpon().encodedPath(null).encodedQuery(null).encodedFragment(null).build().toString() + resolvedPath
                }
            }
        } catch (e: Exception) {
            null
        }
    }

    fun splitByHost(baseHost: String, urls: List<String>): Pair<List<String>, List<String>> {
        val internal = mutableListOf<String>()
        val external = mutableListOf<String>()
        for (url in urls) {
            val h = try {
                Uri.parse(url).host.orEmpty()
            } catch (e: Exception) {
                ""
            }
            // Subdomains count as internal: with base "x.com", "cdn.x.com" is internal, while
            // "notx.com" does not end with ".x.com" and is external.
            if (h.equals(baseHost, ignoreCase = true) || h.endsWith(".$baseHost", ignoreCase = true)) {
                internal.add(url)
            } else {
                external.add(url)
            }
        }
        return internal.distinct() to external.distinct()
    }
}
