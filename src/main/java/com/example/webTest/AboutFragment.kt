/*
 * Audits one web page for SEO and technical signals and shows the result as a plain-text report. A
 * button click reads the URL field and starts a background thread. That thread normalizes the URL,
 * fetches the page while following redirects by hand, and runs regex-based extractors over the raw
 * HTML and the lower-cased response headers. It then appends 22 numbered sections plus one extra
 * section to a single StringBuilder. Later sections reuse values from earlier ones, such as
 * titles, canonicals, headings, visible text and word count, so the order of the steps matters.
 * The finished report, or an error text if any step throws, is posted to the UI thread, re-enables
 * the button and is passed to ReportSender as a history entry.
 */
package com.example.webTest

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.fragment.app.Fragment
import audit.AuditType
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONArray
import org.json.JSONObject
import report.ReportSender
import app.synotra.FetchResult
import app.synotra.LinkProfile
import app.synotra.ParagraphStats
import app.synotra.UrlAnalysis
import java.net.IDN
import java.net.URI
import java.util.Locale
import java.util.concurrent.TimeUnit
import java.util.regex.Pattern
import kotlin.math.roundToInt

class AboutFragment : Fragment() {

    /**
     * The three views are lateinit and are bound in onCreateView, so reading them before the view
     * exists throws. The background thread receives the URL as a parameter and touches these views
     * only inside runOnUiThread blocks.
     */
    lateinit var inputUrl: EditText
    lateinit var analyzeBtn: Button
    lateinit var resultText: TextView

    // Redirects are followed by hand so that they can be counted
    val httpClient = OkHttpClient.Builder()
        .followRedirects(false)
        .followSslRedirects(false)
        .connectTimeout(60, TimeUnit.SECONDS)
        .readTimeout(60, TimeUnit.SECONDS)
        .build()

    /**
     * Inflates the layout, binds the views, restores any saved URL, report and button label, and
     * wires the analyze button. The bundle keys read here must match those written in
     * onSaveInstanceState.
     */
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val view = inflater.inflate(R.layout.fragment_about, container, false)

        inputUrl = view.findViewById(R.id.inputUrl)
        analyzeBtn = view.findViewById(R.id.analyzeBtn)
        resultText = view.findViewById(R.id.resultText)

        // The button label falls back to its current text, so a bundle without that key leaves the
        // label unchanged.
        savedInstanceState?.let {
            inputUrl.setText(it.getString("key_url", ""))
            resultText.text = it.getString("key_result", "")
            analyzeBtn.text =
                it.getString("key_button_text", analyzeBtn.text.toString())
        }

        // The click handler validates the input, switches the UI into a busy state and hands the
        // raw string to runSeoAnalysis on a new thread.
        analyzeBtn.setOnClickListener {
            val url = inputUrl.text?.toString()

            // isNullOrBlank covers both a null Editable and input that is only whitespace; in both
            // cases no thread is started and the button stays enabled.
            if (url.isNullOrBlank()) {
                resultText.text = "Enter a URL."
                return@setOnClickListener
            }

            resultText.text = "Analyzing advanced SEO..."
            // The button stays disabled until runSeoAnalysis re-enables it, in both its success
            // path and its error path. This keeps one click from starting overlapping analyses.
            analyzeBtn.isEnabled = false

            // The network calls are blocking OkHttp execute() calls, and Android rejects network
            // work on the main thread. A plain Thread is used and is not tied to the fragment
            // lifecycle; if the fragment has no activity when the thread finishes, the result is
            // dropped.
            Thread {
                runSeoAnalysis(url)
            }.start()
        }

        return view
    }

    /**
     * Stores the URL, the report text and the button label under the keys that onCreateView reads
     * back. Each value falls back to "" when the view text is null.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putString("key_url", inputUrl.text?.toString() ?: "")
        outState.putString("key_result", resultText.text?.toString() ?: "")
        outState.putString("key_button_text", analyzeBtn.text?.toString() ?: "")
    }

    /**
     * Builds the whole report in one try block. Any exception from URL parsing, the page fetch or
     * an extractor abandons the partial report and shows an error text instead. Only the
     * robots.txt and sitemap fetches catch their own failures and report status 0.
     */
    private fun runSeoAnalysis(rawInput: String) {
        try {
            val input = normalizeUrl(rawInput)
            // This is the only network call in the report whose failure aborts the report;
            // connection or timeout errors go straight to the catch block.
            val fetchResult = fetchPageWithRedirects(input)
            val finalUrl = fetchResult.finalUrl
            val httpStatus = fetchResult.status
            val headers = fetchResult.headers
            val html = fetchResult.html
            val redirectCount = fetchResult.redirectCount

            val sb = StringBuilder()
            sb.append("SEO ADVANCED\n")
            sb.append("Input: ").append(input).append("\n")
            sb.append("Final: ").append(finalUrl).append("\n")
            sb.append("HTTP: ").append(httpStatus).append("\n\n")
            sb.append("What this analysis measures:\n")
            sb.append("• This report checks around 22 advanced SEO and technical signals for the tested URL.\n")
            sb.append("• Most checks are page based because they analyze the final HTML of the specific page, including title, meta description, headings, images, links, structured data and content quality.\n")
            sb.append("• Some checks are site or domain based, such as HTTPS usage, redirect behavior, robots.txt, sitemap, crawl headers and other technical accessibility signals.\n")
            sb.append("• In practice, this is mainly an advanced page SEO audit with additional domain and technical SEO checks.\n")
            sb.append("• The goal is to detect indexing, metadata, content structure, link quality, structured data and technical SEO issues in one report.\n\n")
            sb.append("Redirect count: ").append(redirectCount).append("\n")
            // The check runs on the URL reached after redirects, so an http input that redirects
            // to https reports YES here.
            sb.append("Uses HTTPS final URL: ").append(yesOrNo(finalUrl.startsWith("https://", true))).append("\n\n")

            // 1) URL ANALYSIS
            sb.append("1) URL ANALYSIS\n")
            // The URL checks run on finalUrl, not on the normalized input, so a redirect target
            // with uppercase letters or query parameters is what gets judged.
            val urlAnalysis = analyzeUrl(finalUrl)
            sb.append("• Length: ").append(urlAnalysis.length).append("\n")
            sb.append("• Folders count (/): ").append(urlAnalysis.folderCount).append("\n")
            sb.append("• Has query params: ").append(yesOrNo(urlAnalysis.hasQuery)).append(urlAnalysis.hasQueryReason).append("\n")
            sb.append("• Has uppercase letters: ").append(yesOrNo(urlAnalysis.hasUppercase)).append(urlAnalysis.hasUppercaseReason).append("\n")
            sb.append("• Uses '_' instead of '-': ").append(yesOrNo(urlAnalysis.hasUnderscore)).append(urlAnalysis.hasUnderscoreReason).append("\n")
            sb.append("• Has special characters: ").append(yesOrNo(urlAnalysis.hasSpecialChars)).append(urlAnalysis.hasSpecialCharsReason).append("\n")
            sb.append("• Has numeric ID pattern: ").append(yesOrNo(urlAnalysis.hasNumericId)).append(urlAnalysis.hasNumericIdReason).append("\n")
            sb.append("• Uses HTTPS: ").append(yesOrNo(urlAnalysis.isHttps)).append(urlAnalysis.httpsReason).append("\n")
            sb.append("• Trailing slash: ").append(urlAnalysis.trailingSlashStatus).append("\n")
            sb.append("• URL SEO friendly: ").append(if (urlAnalysis.friendly) "YES" else "NO").append("\n")
            if (!urlAnalysis.friendly) {
                sb.append("  Why not:\n")
                for (r in urlAnalysis.reasons) sb.append("  - ").append(r).append("\n")
            } else {
                sb.append("  Why: URL is clean, readable, and does not look like an ID-based or parameter URL.\n")
            }

            sb.append("\n")

            // 2) INDEXABILITY CHECK
            sb.append("2) INDEXABILITY CHECK\n")
            // OkHttp's toMultimap uses lower-case header names, so the lookups here use lower-case
            // keys. Repeated header values are joined with "; ".
            val xRobots = (headers["x-robots-tag"]?.joinToString("; ")?.trim()) ?: ""
            // Every rel=canonical href is collected in document order. Only the first one is used
            // as "the" canonical below, and the full list feeds the duplicate checks here and in
            // section 10.
            val canonicals = findCanonicalLinks(html)
            val canonical = canonicals.firstOrNull() ?: ""
            val robotsMeta = findMetaName(html, "robots")
            // noindex is a case-insensitive substring test on either source. A value such as
            // "noindex, follow" in the meta tag or in the header is enough to mark the page not
            // indexable.
            val isNoindex =
                robotsMeta.contains("noindex", true) || xRobots.contains("noindex", true)
            // describeHttpStatus appends a label such as " (OK)", or nothing for codes it does not
            // list.
            sb.append("• HTTP status: ").append(httpStatus).append(describeHttpStatus(httpStatus)).append("\n")
            sb.append("• Meta robots present: ").append(presentOrMissing(robotsMeta.isNotBlank()))
            if (robotsMeta.isNotBlank()) sb.append(" (").append(robotsMeta).append(")")
            sb.append("\n")
            sb.append("  Analysis: ").append(
                if (robotsMeta.isBlank()) {
                    "Not found. Default is usually indexable unless blocked elsewhere."
                } else if (robotsMeta.contains("noindex", true)) {
                    "Contains noindex → page is not intended for indexing."
                } else {
                    "Robots meta does not include noindex."
                }
            ).append("\n")
            sb.append("• X-Robots-Tag header present: ").append(presentOrMissing(xRobots.isNotBlank()))
            if (xRobots.isNotBlank()) sb.append(" (").append(xRobots).append(")")
            sb.append("\n")
            sb.append("  Analysis: ").append(
                if (xRobots.isBlank()) {
                    "Not present."
                } else if (xRobots.contains("noindex", true)) {
                    "Contains noindex → page is blocked from indexing by header."
                } else {
                    "Header does not include noindex."
                }
            ).append("\n")
            // Presence here means a rel=canonical tag with a non-blank href; a canonical tag
            // without an href is not counted.
            sb.append("• Canonical present: ").append(presentOrMissing(canonical.isNotBlank())).append("\n")
            sb.append("  Analysis: ").append(
                if (canonical.isBlank()) {
                    "Canonical not found. This may increase duplicate-content risk for parameter/duplicate URLs."
                } else {
                    "Canonical points to: $canonical"
                }
            ).append("\n")
            // Two or more canonical tags print YES with the count, for example "YES (2)".
            sb.append("• Canonical duplicates: ").append(if (canonicals.size > 1) "YES (${canonicals.size})" else "NO").append("\n")

            if (canonicals.size > 1) {
                sb.append("  Why: multiple rel=canonical tags can confuse crawlers.\n")
            }

// Check if canonical matches current URL
            val canonicalMatchesUrl = canonical.isNotBlank() && isCanonicalMatch(finalUrl, canonical)
            // When no canonical exists, canonicalMatchesUrl is false, so the line reads "NO (N/A)"
            // instead of reporting a mismatch.
            sb.append("• Canonical matches current URL: ").append(yesOrNo(canonicalMatchesUrl))
                .append(if (canonical.isBlank()) " (N/A)" else if (canonicalMatchesUrl) " (OK)" else " (NOT OK)").append("\n")
            if (canonical.isNotBlank() && !canonicalMatchesUrl) {
                sb.append("  Why: canonical points to a different URL. This can be fine (preferred URL), but verify it’s intentional.\n")
            }

// Canonical HTTPS check
            val canonicalHttps = canonical.isNotBlank() && canonical.startsWith("https://", true)
            sb.append("• Canonical uses HTTPS: ").append(yesOrNo(canonicalHttps)).append(if (canonical.isBlank()) " (N/A)\n" else "\n")
            if (canonical.isNotBlank() && !canonicalHttps) {
                sb.append("  Why: canonical should typically use https on secure sites.\n")
            }


            // Indexability here depends only on noindex in the meta robots or the X-Robots-Tag
            // header; the HTTP status and the canonical do not affect it.
            sb.append("• Indexable (based on robots signals): ").append(if (!isNoindex) "YES" else "NO").append("\n")
            sb.append("  Summary: ").append(
                if (!isNoindex) {
                    "No noindex detected in meta robots or X-Robots-Tag."
                } else {
                    "noindex detected → search engines should not index this page."
                }
            ).append("\n")

            sb.append("\n")

            // 3) TITLE ADVANCED
            sb.append("3) TITLE ADVANCED\n")
            // findTitles drops titles inside inline SVG and blank titles. The first remaining one
            // is the page title used here and in the keyword checks of section 6.
            val titles = findTitles(html)
            val title = titles.firstOrNull()?.trim() ?: ""
            sb.append("• Title present: ").append(presentOrMissing(title.isNotBlank())).append("\n")
            sb.append("• Title duplicates: ").append(if (titles.size > 1) "YES (${titles.size})" else "NO").append("\n")

            if (title.isBlank()) {
                sb.append("• Analysis: Missing title reduces SEO visibility in search results.\n")
            } else {
                // Length counts UTF-16 characters of the tag-stripped, trimmed title.
                val tlen = title.length
                sb.append("• Title length: ").append(tlen).append(" (ideal ~50–60)\n")
                sb.append("• Contains number: ").append(yesOrNo(title.any { it.isDigit() })).append("\n")

                val brand = extractBrandName(finalUrl)
                val hasBrand = brand.isNotBlank() && title.contains(brand, true)
                sb.append("• Has brand (guess: ").append(if (brand.isBlank()) "N/A" else brand).append("): ")
                    .append(if (brand.isBlank()) "N/A" else yesOrNo(hasBrand)).append("\n")

                // Only words of 4 or more letters or digits that occur at least 3 times count, so
                // short titles rarely trigger this.
                val repeatedWords = findRepeatedWords(title)
                sb.append("• Repeated words: ").append(if (repeatedWords.isEmpty()) "NO" else "YES (${repeatedWords.joinToString(", ")})").append("\n")
                // isUpperCase is false for digits and symbols, so a title starting with "2024" or
                // a quote prints NO.
                sb.append("• Starts with uppercase: ").append(yesOrNo(title.firstOrNull()?.isUpperCase() == true)).append("\n")

                val tIssues = ArrayList<String>()
                // Issues are collected in check order and rendered as an indented bullet list, or
                // as "Looks OK." when none apply. Sections 4, 7, 8 and 9 use the same pattern.
                if (tlen < 20) tIssues.add("Too short (<20) → weak relevance.")
                if (tlen > 70) tIssues.add("Too long (>70) → may truncate in SERP.")
                if (repeatedWords.isNotEmpty()) tIssues.add("Word repetition → looks spammy.")
                sb.append("• Analysis: ").append(if (tIssues.isEmpty()) "Looks OK." else ("Issues:\n  - " + tIssues.joinToString("\n  - "))).append("\n")
            }

            sb.append("\n")

            // 4) META DESCRIPTION ADVANCED
            sb.append("4) META DESCRIPTION ADVANCED\n")
            // The description is the content of the first meta tag named "description"; later
            // duplicates are only counted, in section 10.
            val desc = findMetaName(html, "description").trim()
            sb.append("• Meta description present: ").append(presentOrMissing(desc.isNotBlank())).append("\n")

            if (desc.isBlank()) {
                sb.append("• Analysis: Missing meta description can reduce CTR and snippet control.\n")
            } else {
                val dlen = desc.length
                sb.append("• Length: ").append(dlen).append(" (ideal ~140–160)\n")
                // The CTA check is a case-insensitive substring search for any word in
                // containsCallToAction's fixed list.
                val hasCallToAction = containsCallToAction(desc)
                sb.append("• Contains CTA: ").append(yesOrNo(hasCallToAction)).append("\n")

                val repeatedWords = findRepeatedWords(desc)
                sb.append("• Repeated words: ").append(if (repeatedWords.isEmpty()) "NO" else "YES (${repeatedWords.joinToString(", ")})").append("\n")

                // Any character that is neither a letter, a digit nor whitespace counts, so
                // ordinary punctuation such as a comma or a period makes this YES.
                val hasSpecial = desc.any { !it.isLetterOrDigit() && !it.isWhitespace() }
                sb.append("• Contains special characters: ").append(yesOrNo(hasSpecial)).append("\n")

                // Example: "ABC def" has 6 letters, 3 of them uppercase, so the ratio is 0.5,
                // above 0.35, giving YES. It prints as (0.5 * 1000).roundToInt() / 10.0 = 50.0%.
                val ratio = uppercaseRatio(desc)
                val tooMuchCaps = ratio > 0.35
                sb.append("• Too much CAPS: ").append(if (tooMuchCaps) "YES" else "NO")
                    .append(" (caps ratio ").append((ratio * 1000).roundToInt() / 10.0).append("%)\n")

                val dIssues = ArrayList<String>()
                // A description between 70 and 170 characters passes both length checks; a missing
                // CTA alone is enough to list an issue.
                if (dlen < 70) dIssues.add("Too short → low click appeal.")
                if (dlen > 170) dIssues.add("Too long → truncation likely.")
                if (tooMuchCaps) dIssues.add("Too much CAPS → looks spammy.")
                if (!hasCallToAction) dIssues.add("No CTA → lower CTR potential.")
                sb.append("• Analysis: ").append(if (dIssues.isEmpty()) "Looks OK." else ("Issues:\n  - " + dIssues.joinToString("\n  - "))).append("\n")
            }

            sb.append("\n")

            // 5) HEADING STRUCTURE
            sb.append("5) HEADING STRUCTURE\n")
            // Headings are (level, text) pairs in document order; the order matters for
            // findHeadingJumps.
            val headings = findHeadings(html)
            val h1Count = headings.count { it.first == 1 }
            val h2Count = headings.count { it.first == 2 }
            val h3Count = headings.count { it.first == 3 }
            // A heading counts as empty when nothing but whitespace is left after its inner tags
            // are stripped, for example an h2 that wraps only an image.
            val emptyHeadings = headings.count { it.second.isBlank() }

            sb.append("• H1 count: ").append(h1Count).append("\n")
            sb.append("• H2 count: ").append(h2Count).append("\n")
            sb.append("• H3 count: ").append(h3Count).append("\n")
            sb.append("• Has H1: ").append(yesOrNo(h1Count > 0)).append("\n")
            sb.append("• Multiple H1: ").append(yesOrNo(h1Count > 1)).append("\n")
            sb.append("• Empty heading tags: ").append(emptyHeadings).append("\n")

            // These two checks only compare totals, so an H2 that appears before the first H1 is
            // not flagged as long as some H1 exists.
            val h2WithoutH1 = (h2Count > 0 && h1Count == 0)
            val h3WithoutH2 = (h3Count > 0 && h2Count == 0)
            sb.append("• H2 exists without H1: ").append(yesOrNo(h2WithoutH1)).append("\n")
            sb.append("• H3 exists without H2: ").append(yesOrNo(h3WithoutH2)).append("\n")

            // Example: levels H1, H3, H2, H4 yield jumps at positions 2 (H1 to H3) and 4 (H2 to
            // H4). Moving back to a higher level, such as H3 to H2, is never flagged.
            val jumps = findHeadingJumps(headings)
            sb.append("• Hierarchy skipping detected: ").append(if (jumps.isEmpty()) "NO" else "YES").append("\n")
            if (jumps.isNotEmpty()) {
                sb.append("  Why:\n")
                for (j in jumps) sb.append("  - ").append(j).append("\n")
            } else {
                sb.append("  Analysis: Heading levels look consistent.\n")
            }

            sb.append("\n")

            // 6) KEYWORD DISTRIBUTION (NO AI)
            sb.append("6) KEYWORD DISTRIBUTION (no AI)\n")
            // visibleText feeds both the keyword counts here and the text/HTML ratio and sentence
            // length in section 9.
            val visibleText = extractVisibleText(html)
            val keywords = extractKeywords(visibleText)
            // totalWords counts only kept keyword tokens: at least 3 characters and not stop
            // words. The "Word count" lines in sections 6 and 9 therefore report fewer words than
            // the raw text contains.
            val totalWords = keywords.size

            sb.append("• Word count: ").append(totalWords).append("\n")

            val top = topKeywordCounts(keywords)
            if (top.isEmpty()) {
                sb.append("• Top keywords: N/A (not enough text)\n")
                sb.append("• Analysis: Page may be too thin or mostly script/template.\n")
            } else {
                sb.append("• Top 5 keywords:\n")
                for ((k, c) in top) {
                    // Example: a keyword seen 12 times among 400 kept words gives 3.0%. It is
                    // printed with two decimals via (percent * 100).roundToInt() / 100.0.
                    val percent = if (totalWords == 0) 0.0 else (c.toDouble() * 100.0 / totalWords.toDouble())
                    sb.append("  - ").append(k).append(": ").append(c).append(" (").append((percent * 100.0).roundToInt() / 100.0).append("%)\n")
                }

                // Keywords are lower-cased, so the H1 and title checks use case-insensitive
                // contains. Only the first H1 is checked.
                val topKeyword = top.first().first
                val h1Text = headings.firstOrNull { it.first == 1 }?.second ?: ""
                val topInH1 = h1Text.contains(topKeyword, true)
                val topInTitle = title.contains(topKeyword, true)

                sb.append("• H1 contains top keyword: ").append(yesOrNo(topInH1)).append("\n")
                sb.append("• Title contains top keyword: ").append(yesOrNo(topInTitle)).append("\n")
                sb.append("• Analysis: This helps verify topical alignment between content, H1, and title.\n")
            }

            sb.append("\n")

            // 7) IMAGE SEO
            sb.append("7) IMAGE SEO\n")
            val images = findImages(html)
            val totalImages = images.size
            // An image with no alt attribute and one with alt="" both get "" from findImages, so
            // both count as missing ALT.
            val altPresentCount = images.count { it.second.trim().isNotEmpty() }
            // Guarded for zero images. Example: 7 of 9 images with ALT gives 77.77..., printed as
            // 77.8%, which passes the 70% threshold used below.
            val altPresentRatio = if (totalImages == 0) 0.0 else (altPresentCount.toDouble() * 100.0 / totalImages.toDouble())

            // The average is taken only over images whose trimmed ALT is non-empty. It is 0.0 when
            // none have one, which also avoids averaging an empty list.
            val avgAltLen =
                if (altPresentCount == 0) 0.0 else (
                        images
                            .filter { it.second.trim().isNotEmpty() }
                            .map { it.second.trim().length.toDouble() }
                            .average()
                        )

            // Example: "product image" matches the generic word "image" preceded by a space, while
            // "imagery" does not, because a match needs the whole value or the word followed or
            // preceded by a space.
            val genericAltCount = images.count { isGenericAltText(it.second) }
            // The fragment and query are cut off before the last path segment is taken.
            // substringAfterLast returns the whole path when there is no slash, so "my_pic.jpg"
            // also counts.
            val filenameUnderscore = images.count {
                val path = it.first
                    .substringBefore("#")
                    .substringBefore("?")
                val file = path.substringAfterLast("/", path)
                file.contains("_")
            }

            // Example: "/media/IMG_1234.jpg?w=800" is reduced to "img_1234.jpg", which matches
            // img, an optional separator and at least three digits, so it counts as generic.
            val genericNameCount = images.count { isGenericImageName(it.first) }

            sb.append("• Images: ").append(totalImages).append("\n")
            sb.append("• ALT present: ").append(altPresentCount).append(" / ").append(totalImages)
                .append(" (").append((altPresentRatio * 10.0).roundToInt() / 10.0).append("%)\n")
            sb.append("• ALT average length: ").append((avgAltLen * 10.0).roundToInt() / 10.0).append("\n")
            sb.append("• Generic ALT text: ").append(genericAltCount).append("\n")
            sb.append("• Filenames with '_': ").append(filenameUnderscore).append("\n")
            sb.append("• Filenames like IMG_1234: ").append(genericNameCount).append("\n")

            val imgIssues = ArrayList<String>()
            // Underscore filenames are reported above but never become an issue. An empty image
            // list adds only the "No images" note, because the ALT coverage check requires at
            // least one image.
            if (totalImages == 0) imgIssues.add("No images detected.")
            if (totalImages > 0 && altPresentRatio < 70.0) imgIssues.add("Low ALT coverage → accessibility + SEO image relevance reduced.")
            if (genericAltCount > 0) imgIssues.add("Some ALT values are generic → replace with descriptive text.")
            if (genericNameCount > 0) imgIssues.add("Some image filenames look generic (IMG_1234) → rename for SEO.")

            sb.append("• Analysis: ").append(if (imgIssues.isEmpty()) "Looks OK." else ("\n  - " + imgIssues.joinToString("\n  - "))).append("\n")
            sb.append("\n")

            // 8) ANCHOR TEXT
            sb.append("8) ANCHOR TEXT\n")
            // findLinks only sees <a> tags with a quoted, non-empty href and a closing </a>;
            // anchors without an href are not counted.
            val links = findLinks(html)
            val totalLinks = links.size
            val emptyAnchorCount = links.count { it.second.isBlank() }
            // isGenericAnchorText returns true for blank text, so empty anchors are counted both
            // here and in emptyAnchorCount.
            val genericAnchorCount = links.count { isGenericAnchorText(it.second) }
            // Words are runs of non-whitespace in the already collapsed anchor text; for example
            // "read our full guide" has 4 words and counts.
            val longAnchorCount = links.count { it.second.split(Regex("\\s+")).count { p -> p.isNotBlank() } > 3 }
            // Only an href of exactly "#" counts here; in-page links such as "#top" are not
            // counted, though section 20 counts them as hash links.
            val jsVoidCount = links.count { it.first.startsWith("javascript:void", true) || it.first == "#" }

            sb.append("• Links (a tags): ").append(totalLinks).append("\n")
            sb.append("• Empty anchor text: ").append(emptyAnchorCount).append("\n")
            sb.append("• Generic anchor text: ").append(genericAnchorCount).append("\n")
            sb.append("• Anchor text > 3 words: ").append(longAnchorCount).append("\n")
            sb.append("• javascript:void(0) or '#': ").append(jsVoidCount).append("\n")

            val aIssues = ArrayList<String>()
            if (totalLinks == 0) aIssues.add("No links detected.")
            if (emptyAnchorCount > 0) aIssues.add("Empty anchors reduce usability and SEO clarity.")
            if (genericAnchorCount > 0) aIssues.add("Generic anchors (‘click here’) reduce topical relevance.")
            if (jsVoidCount > 0) aIssues.add("JS void/# links can be useless for crawlers and accessibility.")

            sb.append("• Analysis: ").append(if (aIssues.isEmpty()) "Looks OK." else ("\n  - " + aIssues.joinToString("\n  - "))).append("\n")
            sb.append("\n")

            // 9) CONTENT QUALITY
            sb.append("9) CONTENT QUALITY\n")
            val textForMetrics = visibleText
            val wordCount = totalWords
            // Substitutes 1 for an empty HTML string so the ratio below never divides by zero.
            val htmlLenSafe = if (html.length < 1) 1 else html.length
            // Example: 5,000 visible characters in 50,000 characters of HTML gives 0.10, printed
            // as 10.0%. The issue check below uses a strict < 0.10, so exactly 10% is not flagged.
            val textHtmlRatio = textForMetrics.length.toDouble() / htmlLenSafe.toDouble()

            // Paragraph stats come from <p> elements in the raw HTML and are independent of the
            // visibleText used for the other metrics.
            val paraStats = analyzeParagraphs(html)
            val avgParaWords = paraStats.avgWords
            val maxParaWords = paraStats.maxWords

            // Sentences are split on runs of '.', '!' and '?' in the visible text, and the longest
            // trimmed piece is measured in characters.
            val longestSentence = longestSentenceLength(textForMetrics)

            // These are presence tests on the raw HTML, so matching tags inside scripts or
            // comments also count.
            val hasLists = Regex("<(ul|ol)\\b", RegexOption.IGNORE_CASE).containsMatchIn(html)
            val hasTables = Regex("<table\\b", RegexOption.IGNORE_CASE).containsMatchIn(html)
            val hasBold = Regex("<(strong|b)\\b", RegexOption.IGNORE_CASE).containsMatchIn(html)

            sb.append("• Word count: ").append(wordCount).append("\n")
            sb.append("• Text/HTML ratio: ").append((textHtmlRatio * 1000.0).roundToInt() / 10.0).append("%\n")
            sb.append("• Avg paragraph words: ").append(avgParaWords).append("\n")
            sb.append("• Longest paragraph words: ").append(maxParaWords).append("\n")
            sb.append("• Longest sentence (chars): ").append(longestSentence).append("\n")
            sb.append("• Has lists (ul/ol): ").append(yesOrNo(hasLists)).append("\n")
            sb.append("• Has table: ").append(yesOrNo(hasTables)).append("\n")
            sb.append("• Has strong/bold: ").append(yesOrNo(hasBold)).append("\n")

            val cIssues = ArrayList<String>()
            // The list suggestion applies only above 400 words and without ul/ol; the thresholds
            // use the filtered word count from section 6.
            if (wordCount < 150) cIssues.add("Low word count → may be thin content (depends on page type).")
            if (textHtmlRatio < 0.10) cIssues.add("Low text/HTML ratio → heavy template/scripts vs content.")
            if (!hasLists && wordCount > 400) cIssues.add("No lists detected → consider structured lists for readability (optional).")
            sb.append("• Analysis: ").append(if (cIssues.isEmpty()) "Looks OK." else ("\n  - " + cIssues.joinToString("\n  - "))).append("\n")

            sb.append("\n")

            // 10) DUPLICATION CHECKS
            sb.append("10) DUPLICATION CHECKS\n")
            // Title and canonical duplicates reuse the lists from sections 2 and 3; the meta
            // counts below scan the HTML again.
            val dupTitle = titles.size > 1
            val canonicalCount = canonicals.size
            val dupCanonical = canonicalCount > 1

            val viewportCount = countMetaName(html, "viewport")
            val descriptionCount = countMetaName(html, "description")
            val robotsCount = countMetaName(html, "robots")
            // countCharsetMeta only counts meta tags whose charset value is quoted.
            val charsetCount = countCharsetMeta(html)

            sb.append("• Duplicate <title>: ").append(if (dupTitle) "YES (${titles.size})" else "NO").append("\n")
            sb.append("• Duplicate canonical: ").append(if (dupCanonical) "YES ($canonicalCount)" else "NO").append("\n")
            sb.append("• Duplicate viewport meta: ").append(if (viewportCount > 1) "YES ($viewportCount)" else "NO").append("\n")
            sb.append("• Duplicate description meta: ").append(if (descriptionCount > 1) "YES ($descriptionCount)" else "NO").append("\n")
            sb.append("• Duplicate robots meta: ").append(if (robotsCount > 1) "YES ($robotsCount)" else "NO").append("\n")
            sb.append("• Duplicate charset meta: ").append(if (charsetCount > 1) "YES ($charsetCount)" else "NO").append("\n")
            sb.append("• Analysis: duplicates can confuse crawlers and browsers; keep single canonical/title/viewport/charset.\n\n")

// 11) TECHNICAL HTML VALIDITY
            sb.append("11) TECHNICAL HTML VALIDITY\n")

            val hasHtmlLang = hasHtmlLang(html)
            val hasMetaCharset = hasCharsetMeta(html)
            val hasViewport = hasViewportMeta(html)

            // Every <style opening tag in the document is counted; the YES threshold below is more
            // than 5.
            val inlineStyleTags = Regex("<style\\b", RegexOption.IGNORE_CASE).findAll(html).count()
            // Script tags without a src attribute count as inline, which includes JSON-LD blocks
            // and other data scripts.
            val inlineScripts = countInlineScripts(html)
            // A style attribute needs whitespace before "style", so a <style> element itself is
            // not counted here.
            val styleAttrCount = Regex("\\sstyle\\s*=", RegexOption.IGNORE_CASE).findAll(html).count()

            sb.append("• <html lang=> present: ").append(presentOrMissing(hasHtmlLang)).append("\n")
            sb.append("  Analysis: ").append(
                if (hasHtmlLang) "OK."
                else "SEO is not friendly because lang attribute is missing (language targeting & accessibility)."
            ).append("\n")

            sb.append("• meta charset present: ").append(presentOrMissing(hasMetaCharset)).append("\n")
            sb.append("  Analysis: ").append(
                if (hasMetaCharset) "OK."
                else "SEO is not friendly because charset is missing (encoding issues possible)."
            ).append("\n")

            sb.append("• viewport meta present: ").append(presentOrMissing(hasViewport)).append("\n")
            sb.append("  Analysis: ").append(
                if (hasViewport) "OK."
                else "SEO is not friendly because viewport meta is missing (mobile usability issues)."
            ).append("\n")

            // Each of the three inline checks below flags YES only above its own fixed count: more
            // than 5 style blocks, 8 inline scripts or 20 style attributes.
            val inlineCssTooMuch = inlineStyleTags > 5
            sb.append("• Inline CSS too much: ").append(if (inlineCssTooMuch) "YES" else "NO")
                .append(" (style tags: ").append(inlineStyleTags).append(")\n")
            sb.append("  Analysis: ").append(
                if (inlineCssTooMuch) "Too many <style> blocks → harder caching and maintainability."
                else "OK."
            ).append("\n")

            val inlineJsTooMuch = inlineScripts > 8
            sb.append("• Inline JS too much: ").append(if (inlineJsTooMuch) "YES" else "NO")
                .append(" (inline scripts: ").append(inlineScripts).append(")\n")
            sb.append("  Analysis: ").append(
                if (inlineJsTooMuch) "Many inline scripts → harder caching and can impact rendering."
                else "OK."
            ).append("\n")

            val inlineStyleAttrTooMuch = styleAttrCount > 20
            sb.append("• Inline style attributes too much: ").append(if (inlineStyleAttrTooMuch) "YES" else "NO")
                .append(" (style= count: ").append(styleAttrCount).append(")\n")
            sb.append("  Analysis: ").append(
                if (inlineStyleAttrTooMuch) "Heavy inline styling → poor maintainability and inconsistent styling."
                else "OK."
            ).append("\n\n")

// 12) OPEN GRAPH + SOCIAL
            sb.append("12) OPEN GRAPH + SOCIAL\n")

            // Open Graph values are read from property= attributes, while twitter:card is read
            // from a name= attribute through findMetaName.
            val ogTitle = findMetaProperty(html, "og:title")
            val ogDescription = findMetaProperty(html, "og:description")
            val ogImage = findMetaProperty(html, "og:image")
            val ogType = findMetaProperty(html, "og:type")

            val twitterCard = findMetaName(html, "twitter:card")

            sb.append("• og:title present: ").append(presentOrMissing(ogTitle.isNotBlank())).append("\n")
            sb.append("• og:description present: ").append(presentOrMissing(ogDescription.isNotBlank())).append("\n")
            sb.append("• og:image present: ").append(presentOrMissing(ogImage.isNotBlank())).append("\n")
            sb.append("• og:type present: ").append(presentOrMissing(ogType.isNotBlank())).append("\n")
            sb.append("• twitter:card present: ").append(presentOrMissing(twitterCard.isNotBlank())).append("\n")

            // The HTTPS note appears only when an og:image exists; otherwise a single
            // missing-image note is printed instead.
            if (ogImage.isNotBlank()) {
                val ogHttps = ogImage.startsWith("https://", true)
                sb.append("• og:image uses HTTPS: ").append(yesOrNo(ogHttps)).append("\n")
                sb.append("  Analysis: ").append(
                    if (ogHttps) "OK." else "Use https for social previews to avoid mixed content."
                ).append("\n")
            } else {
                sb.append("• Analysis: Missing og:image reduces share preview quality.\n")
            }

            sb.append("\n")


// 13) MICRODATA & RDFA
            sb.append("\n13) MICRODATA & RDFA\n")

            // hasMicrodata matches the attribute words anywhere in the HTML, including plain text.
            // hasRdfa requires one of its attribute names followed by "=" inside a tag.
            val hasMicrodata = hasMicrodata(html)
            val hasRdfa = hasRdfa(html)

            sb.append("• Microdata present (itemscope/itemtype/itemprop): ").append(yesOrNo(hasMicrodata)).append("\n")
            sb.append("  Analysis: ").append(
                if (hasMicrodata) "Found Microdata attributes in HTML (structured data embedded in tags)."
                else "Not detected. Site may use JSON-LD only (common) or no structured markup in HTML."
            ).append("\n")

            sb.append("• RDFa present (typeof/property/vocab/prefix): ").append(yesOrNo(hasRdfa)).append("\n")
            sb.append("  Analysis: ").append(
                if (hasRdfa) "Found RDFa attributes in HTML (less common today, but still valid)."
                else "Not detected. This is normal for most modern sites."
            ).append("\n")

// 14) ROBOTS.TXT & SITEMAP
            sb.append("\n14) ROBOTS.TXT & SITEMAP\n")

            // extractOrigin returns "" only when the URL cannot be parsed; robots.txt and
            // sitemap.xml are then fetched from this scheme, host and optional port.
            val origin = extractOrigin(finalUrl)
            if (origin.isBlank()) {
                sb.append("• Origin: N/A\n")
                sb.append("  Analysis: Could not parse origin from URL.\n")
            } else {
                val robotsUrl = "$origin/robots.txt"
                val sitemapUrl = "$origin/sitemap.xml"

                // fetchStatusAndBody reports (0, "") when the request fails. It uses the same
                // client, which does not follow redirects, so a redirected robots.txt shows its
                // 3xx status.
                val robotsRes = fetchStatusAndBody(robotsUrl)
                val robotsStatus = robotsRes.first
                val robotsBody = robotsRes.second

                // robots.txt counts as present only on HTTP 200 with a non-blank body; the Sitemap
                // hint is a case-insensitive search for "sitemap:".
                val hasRobots = robotsStatus == 200 && robotsBody.isNotBlank()
                sb.append("• robots.txt: ").append(if (hasRobots) "PRESENT" else "MISSING").append(" (HTTP ").append(robotsStatus).append(")\n")
                sb.append("  Analysis: ").append(
                    if (hasRobots) {
                        if (robotsBody.contains("sitemap:", true)) "robots.txt exists and contains Sitemap directive."
                        else "robots.txt exists. No Sitemap directive found (optional, but recommended)."
                    } else {
                        "robots.txt not reachable or empty. Not mandatory, but recommended."
                    }
                ).append("\n")

                val sitemapRes = fetchStatusAndBody(sitemapUrl)
                val sitemapStatus = sitemapRes.first
                val sitemapBody = sitemapRes.second

                // A 200 response is not enough: the body must also contain a <urlset or
                // <sitemapindex root element, ignoring case.
                val hasSitemap = sitemapStatus == 200 && (sitemapBody.contains("<urlset", true) || sitemapBody.contains("<sitemapindex", true))
                sb.append("• sitemap.xml: ").append(if (hasSitemap) "PRESENT" else "MISSING").append(" (HTTP ").append(sitemapStatus).append(")\n")
                sb.append("  Analysis: ").append(
                    if (hasSitemap) "Sitemap detected (urlset/sitemapindex)."
                    else "Sitemap not found at /sitemap.xml. Some sites use different sitemap URLs."
                ).append("\n")
            }

// 15) HREFLANG & PAGINATION
            sb.append("\n15) HREFLANG & PAGINATION\n")

            // Only link tags with rel exactly "alternate" and both a non-blank hreflang and href
            // are counted.
            val hreflang = findHreflangLinks(html)
            sb.append("• hreflang alternate links: ").append(hreflang.size).append("\n")
            sb.append("  Analysis: ").append(
                if (hreflang.isEmpty()) "Not detected. OK for single-language sites. For multi-language, hreflang is recommended."
                else "Detected hreflang mappings (multi-language/region targeting)."
            ).append("\n")

            // findLinkTags compares the whole rel value, so a tag with rel="prev" matches but one
            // with several rel tokens does not.
            val relPrev = findLinkTags(html, "prev")
            val relNext = findLinkTags(html, "next")
            sb.append("• rel=prev present: ").append(yesOrNo(relPrev.isNotEmpty())).append("\n")
            sb.append("• rel=next present: ").append(yesOrNo(relNext.isNotEmpty())).append("\n")
            sb.append("  Analysis: ").append(
                if (relPrev.isEmpty() && relNext.isEmpty()) "Not detected. Normal for non-paginated pages."
                else "Pagination hints detected. Note: Google largely ignores rel=prev/next now, but it's still a useful site signal."
            ).append("\n")

// 16) META REFRESH REDIRECT
            sb.append("\n16) META REFRESH REDIRECT\n")

            // The refresh content value, such as a delay and target URL, is echoed verbatim in the
            // analysis text.
            val metaRefresh = findMetaRefresh(html)
            sb.append("• Meta refresh present: ").append(presentOrMissing(metaRefresh.isNotBlank())).append("\n")
            sb.append("  Analysis: ").append(
                if (metaRefresh.isBlank()) "Not detected."
                else "Found meta refresh content=\"" + metaRefresh + "\". This can be harmful for SEO/UX compared to HTTP 301/302."
            ).append("\n")

// 17) LINK SAFETY (REL ATTRIBUTES)
            sb.append("\n17) LINK SAFETY (REL ATTRIBUTES)\n")

            val blankTargetsCount = countBlankTargets(html)
            // An anchor with target=_blank counts here unless its rel value contains the word
            // noopener.
            val blankWithoutNoopener = countBlankWithoutNoopener(html)
            // countRelLinks matches the word inside the rel value, so rel="nofollow noopener"
            // counts once for nofollow.
            val relNofollowCount = countRelLinks(html, "nofollow")
            val relSponsoredCount = countRelLinks(html, "sponsored")
            val relUgcCount = countRelLinks(html, "ugc")

            sb.append("• target=_blank links: ").append(blankTargetsCount).append("\n")
            sb.append("• target=_blank missing rel=noopener: ").append(blankWithoutNoopener).append("\n")
            sb.append("• rel=nofollow count: ").append(relNofollowCount).append("\n")
            sb.append("• rel=sponsored count: ").append(relSponsoredCount).append("\n")
            sb.append("• rel=ugc count: ").append(relUgcCount).append("\n")
            sb.append("  Analysis: ").append(
                when {
                    blankTargetsCount == 0 -> "No target=_blank links detected."
                    blankWithoutNoopener > 0 -> "Some target=_blank links miss rel=noopener → security/performance best practice."
                    else -> "target=_blank links include rel=noopener (OK)."
                }
            ).append("\n")

// 18) IMAGES DELIVERY SIGNALS
            sb.append("\n18) IMAGES DELIVERY SIGNALS\n")

            // Both counts scan <img> tags only; images set in CSS or in <picture> sources are not
            // counted.
            val lazyCount = countLazyImages(html)
            val srcsetCount = countSrcsetImages(html)

            sb.append("• Images with loading=lazy: ").append(lazyCount).append("\n")
            sb.append("  Analysis: ").append(
                if (lazyCount > 0) "Lazy-loading detected (good for below-the-fold images)."
                else "No lazy-loading detected (not mandatory, but often beneficial)."
            ).append("\n")

            sb.append("• Images with srcset: ").append(srcsetCount).append("\n")
            sb.append("  Analysis: ").append(
                if (srcsetCount > 0) "Responsive images detected (better for mobile/desktop variants)."
                else "No srcset detected. Site may still use CSS/background images or a different responsive strategy."
            ).append("\n")

            sb.append("\nEXTRA) SMALL MOBILE/BRAND SIGNALS\n")
            // hasMetaName only needs a meta tag with the given name; its content may be empty.
            val hasTheme = hasMetaName(html, "theme-color")
            val hasAppleCapable = hasMetaName(html, "apple-mobile-web-app-capable")
            sb.append("• meta theme-color present: ").append(presentOrMissing(hasTheme)).append("\n")
            sb.append("• apple-mobile-web-app-capable present: ").append(presentOrMissing(hasAppleCapable)).append("\n")
            sb.append("  Analysis: Optional. Useful for better mobile UI integration.\n")

// 19) STRUCTURED DATA JSON-LD
            sb.append("\n19) STRUCTURED DATA JSON-LD\n")

            // Blocks are script tags typed exactly application/ld+json; blank blocks are already
            // dropped, so the valid count is at most the block count.
            val jsonLdBlocks = findJsonLdBlocks(html)
            val jsonLdValidCount = countValidJsonLd(jsonLdBlocks)

            // schemaTypes is already de-duplicated in first-seen order; distinct().take(20) caps
            // the printed list at 20 names.
            val schemaTypes = collectSchemaTypes(jsonLdBlocks)
            // Type names are compared ignoring case, and an Article flag is set by any of three
            // article-like types.
            val hasOrganization = schemaTypes.any { it.equals("Organization", true) }
            val hasWebSite = schemaTypes.any { it.equals("WebSite", true) }
            val hasBreadcrumb = schemaTypes.any { it.equals("BreadcrumbList", true) }
            val hasArticle = schemaTypes.any { it.equals("Article", true) || it.equals("BlogPosting", true) || it.equals("NewsArticle", true) }
            val hasProduct = schemaTypes.any { it.equals("Product", true) }
            val hasFAQ = schemaTypes.any { it.equals("FAQPage", true) }

            sb.append("• JSON-LD blocks found: ").append(jsonLdBlocks.size).append("\n")
            sb.append("• Valid JSON-LD blocks: ").append(jsonLdValidCount).append("\n")
            sb.append("• Schema types detected: ").append(if (schemaTypes.isEmpty()) "N/A" else schemaTypes.distinct().take(20).joinToString(", ")).append("\n")

            sb.append("• Organization schema: ").append(yesOrNo(hasOrganization)).append("\n")
            sb.append("• WebSite schema: ").append(yesOrNo(hasWebSite)).append("\n")
            sb.append("• BreadcrumbList schema: ").append(yesOrNo(hasBreadcrumb)).append("\n")
            sb.append("• Article/BlogPosting schema: ").append(yesOrNo(hasArticle)).append("\n")
            sb.append("• Product schema: ").append(yesOrNo(hasProduct)).append("\n")
            sb.append("• FAQPage schema: ").append(yesOrNo(hasFAQ)).append("\n")

            // The first matching branch wins: no blocks, then no valid block, then the generic
            // success text.
            sb.append("  Analysis: ").append(
                when {
                    jsonLdBlocks.isEmpty() -> "No JSON-LD detected. Structured data can improve rich results and entity clarity."
                    jsonLdValidCount == 0 -> "JSON-LD exists but none of the blocks parsed as valid JSON."
                    else -> "Structured data detected. Verify that schema types match the page purpose."
                }
            ).append("\n")

// 20) INTERNAL / EXTERNAL LINK PROFILE
            sb.append("\n20) INTERNAL / EXTERNAL LINK PROFILE\n")

            val linkProfile = analyzeLinks(html, finalUrl)

            sb.append("• Internal links: ").append(linkProfile.internalCount).append("\n")
            sb.append("• External links: ").append(linkProfile.externalCount).append("\n")
            sb.append("• Hash links (#): ").append(linkProfile.hashCount).append("\n")
            sb.append("• Mailto links: ").append(linkProfile.mailtoCount).append("\n")
            sb.append("• Tel links: ").append(linkProfile.telCount).append("\n")
            sb.append("• Empty anchor text links: ").append(linkProfile.emptyTextCount).append("\n")
            sb.append("• Nofollow links: ").append(linkProfile.nofollowCount).append("\n")

            // Branches are tested in order, so a page with no internal links is reported as such
            // even if it also has empty anchors.
            sb.append("  Analysis: ").append(
                when {
                    linkProfile.internalCount == 0 && linkProfile.externalCount == 0 -> "No crawlable links detected in HTML."
                    linkProfile.internalCount == 0 -> "No internal links detected. Internal linking helps crawlability and topical flow."
                    linkProfile.emptyTextCount > 0 -> "Some links have empty anchor text, which weakens usability and SEO clarity."
                    else -> "Link profile looks usable from a crawler perspective."
                }
            ).append("\n")

            sb.append("\n21) SECURITY & CRAWL HEADERS\n")

            // Each header value is "" when absent, and multiple values are joined with "; " as in
            // section 2.
            val hstsHeader = headers["strict-transport-security"]?.joinToString("; ") ?: ""
            val cspHeader = headers["content-security-policy"]?.joinToString("; ") ?: ""
            val xContentTypeOptions = headers["x-content-type-options"]?.joinToString("; ") ?: ""
            val referrerPolicy = headers["referrer-policy"]?.joinToString("; ") ?: ""
            val permissionsPolicy = headers["permissions-policy"]?.joinToString("; ") ?: ""
            val contentTypeHeader = headers["content-type"]?.joinToString("; ") ?: ""
            val cacheControl = headers["cache-control"]?.joinToString("; ") ?: ""

            sb.append("• Content-Type header: ").append(if (contentTypeHeader.isBlank()) "MISSING" else contentTypeHeader).append("\n")
            sb.append("• Cache-Control header: ").append(if (cacheControl.isBlank()) "MISSING" else cacheControl).append("\n")

            sb.append("• HSTS present: ").append(presentOrMissing(hstsHeader.isNotBlank())).append("\n")
            sb.append("• Content-Security-Policy present: ").append(presentOrMissing(cspHeader.isNotBlank())).append("\n")
            sb.append("• X-Content-Type-Options present: ").append(presentOrMissing(xContentTypeOptions.isNotBlank())).append("\n")
            sb.append("• Referrer-Policy present: ").append(presentOrMissing(referrerPolicy.isNotBlank())).append("\n")
            sb.append("• Permissions-Policy present: ").append(presentOrMissing(permissionsPolicy.isNotBlank())).append("\n")

            // The HSTS remark appears only for an https final URL without that header; every other
            // case gets the generic text.
            sb.append("  Analysis: ").append(
                when {
                    finalUrl.startsWith("https://", true) && hstsHeader.isBlank() ->
                        "HTTPS page without HSTS. Not a direct SEO issue, but weaker technical hardening."
                    else ->
                        "These headers are mainly technical/security signals, but can reflect overall site quality."
                }
            ).append("\n")

// 22) ICON / MANIFEST / PWA-LIKE SIGNALS
            sb.append("\n22) ICON / MANIFEST / PWA-LIKE SIGNALS\n")

            // Each finder returns the href of the first matching link tag, or "" when none exists.
            val manifestUrl = findManifestUrl(html)
            val faviconUrl = findFaviconUrl(html)
            val appleTouchIconUrl = findAppleTouchIcon(html)

            sb.append("• Manifest present: ").append(presentOrMissing(manifestUrl.isNotBlank())).append("\n")
            if (manifestUrl.isNotBlank()) sb.append("  Manifest URL: ").append(manifestUrl).append("\n")

            sb.append("• Favicon present: ").append(presentOrMissing(faviconUrl.isNotBlank())).append("\n")
            if (faviconUrl.isNotBlank()) sb.append("  Favicon URL: ").append(faviconUrl).append("\n")

            sb.append("• Apple touch icon present: ").append(presentOrMissing(appleTouchIconUrl.isNotBlank())).append("\n")
            if (appleTouchIconUrl.isNotBlank()) sb.append("  Apple touch icon URL: ").append(appleTouchIconUrl).append("\n")

            sb.append("  Analysis: ").append(
                when {
                    manifestUrl.isBlank() && faviconUrl.isBlank() && appleTouchIconUrl.isBlank() ->
                        "Very few app/icon signals detected."
                    else ->
                        "Basic icon/app integration signals detected."
                }
            ).append("\n")

            // The report is built on the background thread and only the finished string is passed
            // to the UI thread.
            val final = sb.toString()

            // If the fragment is no longer attached to an activity, neither the view update nor
            // the history save happens.
            activity?.runOnUiThread {
                resultText.text = final
                analyzeBtn.isEnabled = true
                saveToHistory(input, finalUrl, final, false)
            }

        } catch (e: Exception) {
            // Exceptions without a message fall back to "Unknown error"; only the message, not the
            // exception type, reaches the report.
            val msg = e.message ?: "Unknown error"
            val errorMsg = "SEO ADVANCED ERROR\nInput: $rawInput\n\nError:\n$msg"

            activity?.runOnUiThread {
                resultText.text = errorMsg
                analyzeBtn.isEnabled = true
                // On failure no final URL is known, so null is passed and saveToHistory falls back
                // to the raw input.
                saveToHistory(rawInput, null, errorMsg, true)
            }
        }
    }

    /**
     * Records one report through ReportSender under a title that marks errors. It returns early
     * when the fragment has no context, and any exception from the send is caught so that the
     * visible report is unaffected.
     */
    fun saveToHistory(input: String, finalUrl: String?, result: String, isError: Boolean) {
        val appContext = context?.applicationContext ?: return
        // Picks the final URL when it is non-blank, otherwise the input; blank input yields "".
        val url = if (finalUrl != null && finalUrl.isNotBlank()) {
            finalUrl
        } else if (input.isBlank()) {
            ""
        } else {
            input
        }
        val title = if (isError) "SEO Advanced (Error)" else "SEO Advanced"
        try {
            ReportSender.send(appContext, AuditType.MEASUREMENTS, title, url, result)
        } catch (e: Exception) {
            // a failed history entry must not disturb the report
        }
    }

    private fun fetchPageWithRedirects(startUrl: String): FetchResult {
        var url = startUrl
        var redirects = 0
        while (true) {
            val request = Request.Builder()
                .url(url)
                .header("User-Agent", "Mozilla/5.0 (Android) WebTest/1.0")
                .get()
                .build()
            // execute() blocks and throws on network failure; the exception propagates to
            // runSeoAnalysis and ends the report.
            val response = httpClient.newCall(request).execute()
            // At most 6 redirects are followed; after that the redirect response itself is the result
            val nextUrl = response.use { res ->
                val code = res.code
                if ((code == 301 || code == 302 || code == 303 || code == 307 || code == 308) && redirects < 6) {
                    val location = res.header("Location") ?: ""
                    if (location.isNotBlank()) {
                        return@use try {
                            // A relative Location such as "/new" is resolved against the current
                            // URL; if resolving throws, the raw Location value is used as is.
                            URI(url).resolve(location).toString()
                        } catch (e: Exception) {
                            location
                        }
                    }
                }
                // The body is read completely into memory as a string before the response is
                // closed.
                val body = res.body?.string() ?: ""
                return FetchResult(url, code, res.headers.toMultimap(), body, redirects)
            }
            url = nextUrl
            redirects++
        }
    }

    /**
     * Fetches a URL once and returns the status code and body. Any exception, including a
     * malformed URL, yields (0, ""), so callers read status 0 as unreachable.
     */
    private fun fetchStatusAndBody(url: String): Pair<Int, String> {
        return try {
            val request = Request.Builder()
                .url(url)
                .header("User-Agent", "Mozilla/5.0 (Android) WebTest/1.0")
                .get()
                .build()
            val response = httpClient.newCall(request).execute()
            response.use { Pair(it.code, it.body?.string() ?: "") }
        } catch (e: Exception) {
            Pair(0, "")
        }
    }

    private fun normalizeUrl(raw: String): String {
        var url = raw.trim()
        if (!url.startsWith("http://", true) && !url.startsWith("https://", true)) {
            url = "https://$url"
        }
        try {
            val uri = URI(url)
            val scheme = uri.scheme?.lowercase(Locale.ROOT) ?: "https"
            val host = uri.host
            if (host != null) {
                // URI reports -1 when no port is given; only an explicit port is written back, for
                // example ":8080".
                val port = if (uri.port != -1) ":${uri.port}" else ""
                val path = uri.rawPath ?: ""
                val query = uri.rawQuery?.let { "?$it" } ?: ""
                val fragment = uri.rawFragment?.let { "#$it" } ?: ""
                url = scheme + "://" + host.lowercase(Locale.ROOT) + port + path + query + fragment
            }
        } catch (e: Exception) {
            // not a valid URI; keep the trimmed input
        }
        return url
    }

    private fun yesOrNo(value: Boolean): String = if (value) "YES" else "NO"

    private fun presentOrMissing(value: Boolean): String = if (value) "PRESENT" else "MISSING"

    /**
     * Maps a few common status codes to a short label with a leading space so it can be appended
     * directly after the number; other codes get "".
     */
    private fun describeHttpStatus(code: Int): String {
        return when (code) {
            200 -> " (OK)"
            401 -> " (Blocked)"
            500 -> " (Server error)"
            301 -> " (Permanent redirect)"
            302, 307 -> " (Temporary redirect)"
            308 -> " (Permanent redirect)"
            403 -> " (Blocked)"
            404 -> " (Not found)"
            502, 503, 504 -> " (Server error)"
            else -> ""
        }
    }

    /**
     * Computes the URL metrics and their explanation suffixes. Each failed rule adds one reason
     * and clears friendly, so friendly is true exactly when reasons stays empty. An unparseable
     * URL leaves path and query empty, and only the string-based checks still apply.
     */
    private fun analyzeUrl(url: String): UrlAnalysis {
        var friendly = true
        val reasons = ArrayList<String>()
        val length = url.length
        val uri = try {
            URI(url)
        } catch (e: Exception) {
            null
        }
        val path = uri?.path ?: ""
        val query = uri?.query ?: ""

        // Example: path "/blog/seo-tips/" is trimmed to "blog/seo-tips" and split into 2 folders;
        // the root path gives 0.
        val folderCount = path.trim('/').split("/").filter { it.isNotBlank() }.size
        val noQuery = query.isBlank()
        val hasQuery = !noQuery
        // Uppercase is checked on the whole URL, including host and query, not only the path.
        val hasUppercase = url.any { it.isUpperCase() }
        val hasUnderscore = path.contains("_", false)
        // Example: "/product/12345" matches four or more digits between word boundaries, and
        // "?id=123" matches the id= rule anywhere in the URL.
        val hasNumericId = Regex("\\b\\d{4,}\\b").containsMatchIn(path) ||
                Regex("id=\\d{3,}", RegexOption.IGNORE_CASE).containsMatchIn(url)
        // Letters and digits in any script pass the special-character check; any symbol outside
        // this set, such as '~', '+' or ',', sets it.
        val allowedSymbols = setOf(':', '/', '.', '-', '_', '?', '&', '=', '%', '#')
        val hasSpecialChars = url.any { !it.isLetterOrDigit() && !allowedSymbols.contains(it) }
        val isHttps = url.startsWith("https://", true)
        // A root path of "/" is not blank, so it reports "YES (ends with /)"; only an empty path
        // reports the root case.
        val trailingSlash = if (path.isBlank()) {
            "N/A (root)"
        } else if (path.endsWith("/")) {
            "YES (ends with /)"
        } else {
            "NO (does not end with /)"
        }

        if (length > 120) {
            reasons.add("URL is very long (>120 chars).")
            friendly = false
        }
        if (folderCount > 6) {
            reasons.add("Too many folders (deep URL).")
            friendly = false
        }
        if (!noQuery) {
            reasons.add("Has query parameters (?).")
            friendly = false
        }
        if (hasUppercase) {
            reasons.add("Contains uppercase letters (prefer lowercase).")
            friendly = false
        }
        if (hasUnderscore) {
            reasons.add("Contains '_' (prefer '-' hyphens).")
            friendly = false
        }
        if (hasSpecialChars) {
            reasons.add("Contains special characters (unfriendly URL).")
            friendly = false
        }
        if (hasNumericId) {
            reasons.add("Looks like an ID-based URL (numbers).")
            friendly = false
        }
        if (!isHttps) {
            reasons.add("Not HTTPS.")
            friendly = false
        }

        // The arguments are positional, so their order must follow the UrlAnalysis constructor:
        // each flag is followed by its explanation suffix.
        return UrlAnalysis(
            length,
            folderCount,
            hasQuery,
            if (!noQuery) " (NOT friendly because it is parameter-based)" else " (OK)",
            hasUppercase,
            if (hasUppercase) " (NOT friendly because URLs should be lowercase)" else " (OK)",
            hasUnderscore,
            if (hasUnderscore) " (NOT friendly because '_' is less standard than '-')" else " (OK)",
            hasSpecialChars,
            if (hasSpecialChars) " (NOT friendly because it may break readability/sharing)" else " (OK)",
            hasNumericId,
            if (hasNumericId) " (NOT friendly because it looks like an internal ID)" else " (OK)",
            isHttps,
            if (!isHttps) " (NOT friendly because HTTPS is expected)" else " (OK)",
            trailingSlash + " - note: full consistency requires site-wide check, but we report this URL only.",
            friendly,
            reasons
        )
    }

    /** Value of a quoted attribute inside a single tag, or "" when absent. */
    private fun extractAttribute(tag: String, name: String): String {
        // Returns the first name="..." or name='...' match in the tag, ignoring case; the value
        // cannot contain either quote character.
        val match = Regex(name + "\\s*=\\s*['\"]([^'\"]*)['\"]", RegexOption.IGNORE_CASE).find(tag)
        return match?.groupValues?.getOrNull(1) ?: ""
    }

    /**
     * rel must be exactly "canonical" in quotes; tags whose href is missing or blank are skipped,
     * and the rest keep document order.
     */
    private fun findCanonicalLinks(html: String): List<String> {
        val canonicalRegex = Regex("<link[^>]+rel\\s*=\\s*['\"]canonical['\"][^>]*>", RegexOption.IGNORE_CASE)
        val hrefRegex = Regex("href\\s*=\\s*['\"]([^'\"]+)['\"]", RegexOption.IGNORE_CASE)
        return canonicalRegex.findAll(html)
            .mapNotNull { hrefRegex.find(it.value)?.groupValues?.getOrNull(1) }
            .map { it.trim() }
            .filter { it.isNotBlank() }
            .toList()
    }

    /**
     * Finds the first meta tag with the given name and returns its content value. It returns ""
     * when there is no such tag or it has no quoted content. Pattern.quote makes names such as
     * "twitter:card" match literally.
     */
    private fun findMetaName(html: String, name: String): String {
        val tagRegex = Regex(
            "<meta[^>]+name\\s*=\\s*['\"]" + Pattern.quote(name) + "['\"][^>]*>",
            RegexOption.IGNORE_CASE
        )
        val tag = tagRegex.find(html)
        if (tag != null) {
            val content = Regex("content\\s*=\\s*['\"]([^'\"]*)['\"]", RegexOption.IGNORE_CASE).find(tag.value)
            val value = content?.groupValues?.getOrNull(1)
            if (value != null) return value
        }
        return ""
    }

    /**
     * Same lookup as findMetaName but keyed on the property attribute, as used by Open Graph tags.
     */
    private fun findMetaProperty(html: String, property: String): String {
        val tagRegex = Regex(
            "<meta[^>]+property\\s*=\\s*['\"]" + Pattern.quote(property) + "['\"][^>]*>",
            RegexOption.IGNORE_CASE
        )
        val tag = tagRegex.find(html)
        if (tag != null) {
            val content = Regex("content\\s*=\\s*['\"]([^'\"]*)['\"]", RegexOption.IGNORE_CASE).find(tag.value)
            val value = content?.groupValues?.getOrNull(1)
            if (value != null) return value
        }
        return ""
    }

    /**
     * Presence test only: a matching name attribute is enough, with or without content.
     */
    private fun hasMetaName(html: String, name: String): Boolean =
        Regex(
            "<meta\\b[^>]*name\\s*=\\s*['\"]" + Pattern.quote(name) + "['\"]",
            RegexOption.IGNORE_CASE
        ).containsMatchIn(html)

    /**
     * Counts every meta tag with this name, whether or not it has content; used for the duplicate
     * checks in section 10.
     */
    private fun countMetaName(html: String, name: String): Int =
        Regex(
            "<meta[^>]+name\\s*=\\s*['\"]" + Pattern.quote(name) + "['\"][^>]*>",
            RegexOption.IGNORE_CASE
        ).findAll(html).count()

    private fun countCharsetMeta(html: String): Int =
        Regex("<meta[^>]+charset\\s*=\\s*['\"][^'\"]+['\"][^>]*>", RegexOption.IGNORE_CASE).findAll(html).count()

    /**
     * Accepts any charset attribute on a meta tag, quoted or not, unlike countCharsetMeta.
     */
    private fun hasCharsetMeta(html: String): Boolean =
        Regex("<meta\\b[^>]*charset\\s*=", RegexOption.IGNORE_CASE).containsMatchIn(html)

    /**
     * The lang attribute must carry a quoted, non-empty value for this to return true.
     */
    private fun hasHtmlLang(html: String): Boolean =
        Regex("<html\\b[^>]*\\blang\\s*=\\s*['\"][^'\"]+['\"][^>]*>", RegexOption.IGNORE_CASE).containsMatchIn(html)

    private fun hasViewportMeta(html: String): Boolean =
        Regex("<meta\\b[^>]*name\\s*=\\s*['\"]viewport['\"]", RegexOption.IGNORE_CASE).containsMatchIn(html)

    private fun isCanonicalMatch(pageUrl: String, canonicalUrl: String): Boolean {
        return try {
            val page = URI(pageUrl)
            // A relative canonical such as "/a" is resolved against the page URL first.
            val canonical = page.resolve(canonicalUrl)
            val pageHost = (page.host ?: "").lowercase(Locale.ROOT)
            val canonicalHost = (canonical.host ?: "").lowercase(Locale.ROOT)
            val pagePath = (page.path ?: "").trimEnd('/')
            val canonicalPath = (canonical.path ?: "").trimEnd('/')
            val pageQuery = page.query ?: ""
            val canonicalQuery = canonical.query ?: ""
            val pageScheme = page.scheme?.lowercase(Locale.ROOT) ?: ""
            val canonicalScheme = canonical.scheme?.lowercase(Locale.ROOT) ?: ""
            pageHost == canonicalHost && pagePath == canonicalPath &&
                    pageQuery == canonicalQuery && pageScheme == canonicalScheme
        } catch (e: Exception) {
            pageUrl.trimEnd('/') == canonicalUrl.trimEnd('/')
        }
    }

    /**
     * SVG blocks are removed first, so a <title> inside an inline SVG is not taken for the page
     * title; inner tags are stripped and blank titles are dropped.
     */
    private fun findTitles(html: String): List<String> =
        Regex("<title[^>]*>([\\s\\S]*?)</title>", RegexOption.IGNORE_CASE).findAll(html.replace(Regex("(?is)<svg\\b.*?</svg>"), ""))
            .map { stripTags(it.groupValues[1]).trim() }
            .filter { it.isNotBlank() }
            .toList()

    /** Second-to-last host label, capitalized, used as a guess of the brand name. */
    private fun extractBrandName(url: String): String {
        try {
            val host = (URI(url).host ?: "").lowercase(Locale.ROOT)
            // IDN.toASCII turns an internationalized host into its ASCII form before it is split
            // into labels.
            val asciiHost = if (host.isNotBlank()) IDN.toASCII(host) else ""
            val labels = asciiHost.split(".").filter { it.isNotBlank() }
            if (labels.size >= 2) {
                return labels[labels.size - 2].replaceFirstChar {
                    if (it.isLowerCase()) it.titlecase(Locale.ROOT) else it.toString()
                }
            }
        } catch (e: Exception) {
            // no brand guess for unparseable hosts
        }
        return ""
    }

    /** Up to 5 words (4+ letters) that occur at least 3 times. */
    private fun findRepeatedWords(text: String): List<String> {
        // Splits on anything that is not a letter or digit and keeps tokens of 4 or more
        // characters. The 5 most frequent words seen at least 3 times are returned; order among
        // equal counts follows HashMap iteration.
        val words = text.lowercase(Locale.ROOT)
            .split(Regex("[^\\p{L}\\p{N}]+"))
            .map { it.trim() }
            .filter { it.length >= 4 }
        if (words.isEmpty()) return emptyList()
        val counts = HashMap<String, Int>()
        for (word in words) {
            counts[word] = (counts[word] ?: 0) + 1
        }
        return counts.filter { it.value >= 3 }
            .entries
            .sortedByDescending { it.value }
            .take(5)
            .map { it.key }
    }

    /**
     * Lower-cases the text and returns true if any listed word appears as a substring anywhere in
     * it.
     */
    private fun containsCallToAction(text: String): Boolean {
        val lower = text.lowercase(Locale.ROOT)
        val actions = listOf(
            "kupite", "kupi", "poručite", "poruci", "saznajte", "otkrijte", "pogledajte", "kontakt",
            "naručite", "narucite", "buy", "order", "discover", "learn", "contact", "get"
        )
        return actions.any { lower.contains(it, false) }
    }

    /**
     * Only letters count. Text without letters returns 0.0, which avoids dividing by zero.
     */
    private fun uppercaseRatio(text: String): Double {
        val letters = text.filter { it.isLetter() }
        if (letters.isEmpty()) return 0.0
        val upper = letters.count { it.isUpperCase() }
        return upper.toDouble() / letters.length
    }

    /** Headings as (level, text) pairs. */
    private fun findHeadings(html: String): List<Pair<Int, String>> =
        Regex("<h([1-6])\\b[^>]*>([\\s\\S]*?)</h\\1>", RegexOption.IGNORE_CASE).findAll(html)
            .map { Pair(it.groupValues[1].toIntOrNull() ?: 0, stripTags(it.groupValues[2]).trim()) }
            .filter { it.first in 1..6 }
            .toList()

    /**
     * Walks headings in order and records a message whenever the level rises by 2 or more from the
     * previous heading. The first heading only sets previousLevel, so a page starting at H3 is not
     * flagged.
     */
    private fun findHeadingJumps(headings: List<Pair<Int, String>>): List<String> {
        val jumps = ArrayList<String>()
        var previousLevel = 0
        headings.forEachIndexed { index, heading ->
            val position = index + 1
            val level = heading.first
            if (previousLevel != 0 && level - previousLevel >= 2) {
                jumps.add("Heading jumps from H$previousLevel to H$level at position $position.")
            }
            previousLevel = level
        }
        return jumps
    }

    /**
     * Removes script, style and comment blocks, then strips the remaining tags and collapses
     * whitespace. Each removed part is replaced by a space so that words on either side do not
     * merge.
     */
    private fun extractVisibleText(html: String): String {
        val withoutScripts = html.replace(Regex("<script\\b[\\s\\S]*?</script>", RegexOption.IGNORE_CASE), " ")
        val withoutStyles = withoutScripts.replace(Regex("<style\\b[\\s\\S]*?</style>", RegexOption.IGNORE_CASE), " ")
        val withoutComments = withoutStyles.replace(Regex("<!--([\\s\\S]*?)-->", RegexOption.IGNORE_CASE), " ")
        return stripTags(withoutComments).replace(Regex("\\s+"), " ").trim()
    }

    /**
     * Replaces every tag with a space and decodes only the six listed entities; any other entity
     * stays as literal text.
     */
    private fun stripTags(text: String): String {
        return text.replace(Regex("<[^>]+>"), " ")
            .replace("&nbsp;", " ")
            .replace("&amp;", "&")
            .replace("&lt;", "<")
            .replace("&gt;", ">")
            .replace("&quot;", "\"")
            .replace("&#39;", "'")
    }

    /**
     * Lower-cases the text, splits on non-letter, non-digit characters and keeps tokens of 3 or
     * more characters that are not in the stop-word set. Stop words shorter than 3 characters are
     * already removed by the length filter.
     */
    private fun extractKeywords(text: String): List<String> {
        val stopWords = setOf(
            "the", "and", "for", "with", "that", "this", "from", "are", "was", "were", "your",
            "you", "but", "not", "have", "has", "had", "what", "when", "where", "who", "why", "how", "can", "will",
            "would", "should", "about", "into", "onto", "over", "under", "a", "an", "to", "of", "in", "on", "at",
            "by", "as", "or", "is", "it", "be", "we", "our", "us", "they", "their", "them", "ovo", "ono", "koji",
            "koja", "koje", "kako", "kada", "gde", "zasto", "što", "sta", "šta", "da", "ne", "nije",
            "jesu", "samo", "više", "vise", "nesto", "nešto", "tako", "kao", "kod", "preko", "iz", "u",
            "na", "od", "za", "pri", "ili", "te", "se", "su", "je", "sam", "smo", "ste", "biti", "bi", "će",
            "ce", "ću", "cu", "moze", "može", "treba", "imam", "nema"
        )
        return text.lowercase(Locale.ROOT)
            .split(Regex("[^\\p{L}\\p{N}]+"))
            .map { it.trim() }
            .filter { it.length >= 3 }
            .filter { !stopWords.contains(it) }
    }

    /**
     * Counts each word and returns up to 5 (word, count) pairs, highest count first and
     * alphabetical among ties, so the output order is deterministic.
     */
    private fun topKeywordCounts(words: List<String>): List<Pair<String, Int>> {
        if (words.isEmpty()) return emptyList()
        val counts = HashMap<String, Int>()
        for (word in words) {
            counts[word] = (counts[word] ?: 0) + 1
        }
        return counts.entries
            .sortedWith(compareByDescending<Map.Entry<String, Int>> { it.value }.thenBy { it.key })
            .take(5)
            .map { Pair(it.key, it.value) }
    }

    /** Images as (src, alt) pairs. */
    private fun findImages(html: String): List<Pair<String, String>> {
        val imgRegex = Regex("<img\\b[^>]*>", RegexOption.IGNORE_CASE)
        val srcRegex = Regex("src\\s*=\\s*['\"]([^'\"]+)['\"]", RegexOption.IGNORE_CASE)
        val altRegex = Regex("alt\\s*=\\s*['\"]([^'\"]*)['\"]", RegexOption.IGNORE_CASE)
        return imgRegex.findAll(html)
            .map {
                val tag = it.value
                Pair(
                    srcRegex.find(tag)?.groupValues?.getOrNull(1) ?: "",
                    altRegex.find(tag)?.groupValues?.getOrNull(1) ?: ""
                )
            }
            .toList()
    }

    /**
     * Drops fragment and query, takes the lower-cased last path segment and tests it against
     * camera-style names such as "img_1234", "dsc-001" or "photo123".
     */
    private fun isGenericImageName(src: String): Boolean {
        val path = src.substringBefore("#").substringBefore("?")
        val name = path.substringAfterLast("/", path).lowercase(Locale.ROOT)
        return Regex("^(img|dsc|photo)[-_]?\\d{3,}").containsMatchIn(name) ||
                Regex("img_\\d{3,}").containsMatchIn(name)
    }

    /**
     * Blank ALT is not counted as generic. A value matches when it equals one of the words or
     * contains it followed or preceded by a space.
     */
    private fun isGenericAltText(alt: String): Boolean {
        val t = alt.trim().lowercase(Locale.ROOT)
        if (t.isBlank()) return false
        val bad = listOf("image", "photo", "picture", "img", "slika", "fotografija")
        return bad.any { g -> t == g || t.contains("$g ") || t.contains(" $g") }
    }

    /** Anchors as (href, visible text) pairs. */
    private fun findLinks(html: String): List<Pair<String, String>> =
        Regex("<a\\b[^>]*href\\s*=\\s*['\"]([^'\"]+)['\"][^>]*>([\\s\\S]*?)</a>", RegexOption.IGNORE_CASE)
            .findAll(html)
            .map { Pair(it.groupValues[1].trim(), stripTags(it.groupValues[2]).replace(Regex("\\s+"), " ").trim()) }
            .toList()

    /**
     * Blank text counts as generic. Otherwise only an exact match with a listed phrase counts, so
     * "read more about pricing" does not.
     */
    private fun isGenericAnchorText(text: String): Boolean {
        val t = text.trim().lowercase(Locale.ROOT)
        if (t.isBlank()) return true
        val generic = listOf(
            "click here", "read more", "learn more", "more", "details", "view",
            "open", "klikni ovde", "kliknite ovde", "saznaj vise", "saznajte vise", "više", "vise",
            "detalji", "pogledaj", "otvori"
        )
        return generic.any { t == it }
    }

    /**
     * Takes non-blank <p> contents, counts whitespace-separated words in each, and returns the
     * rounded mean and the maximum. Example: paragraphs of 10, 25 and 40 words give (25, 40). No
     * paragraphs give (0, 0).
     */
    private fun analyzeParagraphs(html: String): ParagraphStats {
        val wordCounts = Regex("<p\\b[^>]*>([\\s\\S]*?)</p>", RegexOption.IGNORE_CASE).findAll(html)
            .map { stripTags(it.groupValues[1]).trim() }
            .filter { it.isNotBlank() }
            .map { paragraph -> paragraph.split(Regex("\\s+")).count { it.isNotBlank() } }
            .toList()
        if (wordCounts.isEmpty()) return ParagraphStats(0, 0)
        val avgWords = wordCounts.average().roundToInt()
        val maxWords = wordCounts.maxOrNull() ?: 0
        return ParagraphStats(avgWords, maxWords)
    }

    /**
     * Returns the character length of the longest trimmed piece between runs of '.', '!' or '?',
     * or 0 for empty text.
     */
    private fun longestSentenceLength(text: String): Int {
        return text.split(Regex("[\\.\\!\\?]+"))
            .map { it.trim() }
            .filter { it.isNotBlank() }
            .maxOfOrNull { it.length } ?: 0
    }

    /** Script tags without a src attribute. */
    private fun countInlineScripts(html: String): Int {
        // Only the attributes of each opening <script> tag are searched for src, so the script
        // body is not inspected.
        val srcRegex = Regex("\\bsrc\\s*=", RegexOption.IGNORE_CASE)
        return Regex("<script\\b([^>]*)>", RegexOption.IGNORE_CASE).findAll(html)
            .count { !srcRegex.containsMatchIn(it.groupValues[1]) }
    }

    private fun hasMicrodata(html: String): Boolean =
        Regex("\\bitemscope\\b|\\bitemtype\\b|\\bitemprop\\b", RegexOption.IGNORE_CASE).containsMatchIn(html)

    private fun hasRdfa(html: String): Boolean =
        Regex("<[a-z][^>]*\\s(typeof|property|vocab|prefix)\\s*=", RegexOption.IGNORE_CASE).containsMatchIn(html)

    /**
     * Rebuilds scheme, host and explicit port from the URL, defaulting the scheme to https. It
     * returns "" only when URI parsing throws.
     */
    private fun extractOrigin(url: String): String {
        return try {
            val uri = URI(url)
            val scheme = uri.scheme ?: "https"
            val host = uri.host ?: ""
            val port = uri.port
            if (port == -1) "$scheme://$host" else "$scheme://$host:$port"
        } catch (e: Exception) {
            ""
        }
    }

    /** hreflang alternates as (hreflang, href) pairs. */
    private fun findHreflangLinks(html: String): List<Pair<String, String>> {
        // Collects (hreflang, href) pairs from rel="alternate" link tags, skipping tags that lack
        // either value.
        val result = ArrayList<Pair<String, String>>()
        val regex = Regex("<link\\b[^>]*rel\\s*=\\s*['\"]alternate['\"][^>]*>", RegexOption.IGNORE_CASE)
        for (match in regex.findAll(html)) {
            val tag = match.value
            val lang = extractAttribute(tag, "hreflang")
            val href = extractAttribute(tag, "href")
            if (lang.isNotBlank() && href.isNotBlank()) {
                result.add(Pair(lang, href))
            }
        }
        return result
    }

    /**
     * Returns, for each link tag whose whole rel equals the given value ignoring case, a map of
     * its non-blank href, hreflang, media and as attributes in that order.
     */
    private fun findLinkTags(html: String, rel: String): List<Map<String, String>> {
        val result = ArrayList<Map<String, String>>()
        for (match in Regex("<link\\b[^>]*>", RegexOption.IGNORE_CASE).findAll(html)) {
            val tag = match.value
            if (extractAttribute(tag, "rel").equals(rel, ignoreCase = true)) {
                val attributes = LinkedHashMap<String, String>()
                for (name in listOf("href", "hreflang", "media", "as")) {
                    val value = extractAttribute(tag, name)
                    if (value.isNotBlank()) {
                        attributes[name] = value
                    }
                }
                result.add(attributes)
            }
        }
        return result
    }

    /**
     * Returns the content of the first meta http-equiv="refresh" tag, or "" when there is none.
     */
    private fun findMetaRefresh(html: String): String {
        val tag = Regex("<meta\\b[^>]*http-equiv\\s*=\\s*['\"]refresh['\"][^>]*>", RegexOption.IGNORE_CASE).find(html)
            ?: return ""
        return extractAttribute(tag.value, "content")
    }

    private fun countBlankTargets(html: String): Int =
        Regex("<a\\b[^>]*target\\s*=\\s*['\"]_blank['\"][^>]*>", RegexOption.IGNORE_CASE).findAll(html).count()

    /**
     * Counts anchors opened with target=_blank whose opening tag has no rel value containing the
     * word noopener.
     */
    private fun countBlankWithoutNoopener(html: String): Int {
        val blankRegex = Regex("<a\\b[^>]*target\\s*=\\s*['\"]_blank['\"][^>]*>", RegexOption.IGNORE_CASE)
        val noopenerRegex = Regex("\\brel\\s*=\\s*['\"][^'\"]*\\bnoopener\\b[^'\"]*['\"]", RegexOption.IGNORE_CASE)
        return blankRegex.findAll(html).count { !noopenerRegex.containsMatchIn(it.value) }
    }

    /**
     * Counts anchor tags whose rel value contains the word; Pattern.quote keeps the word literal
     * inside the regex.
     */
    private fun countRelLinks(html: String, rel: String): Int =
        Regex(
            "<a\\b[^>]*rel\\s*=\\s*['\"][^'\"]*\\b" + Pattern.quote(rel) + "\\b[^'\"]*['\"][^>]*>",
            RegexOption.IGNORE_CASE
        ).findAll(html).count()

    private fun countLazyImages(html: String): Int =
        Regex("<img\\b[^>]*loading\\s*=\\s*['\"]lazy['\"][^>]*>", RegexOption.IGNORE_CASE).findAll(html).count()

    private fun countSrcsetImages(html: String): Int =
        Regex("<img\\b[^>]*\\bsrcset\\s*=", RegexOption.IGNORE_CASE).findAll(html).count()

    /**
     * Returns the trimmed, non-blank bodies of script tags typed application/ld+json, in document
     * order.
     */
    private fun findJsonLdBlocks(html: String): List<String> =
        Regex(
            "<script\\b[^>]*type\\s*=\\s*['\"]application/ld\\+json['\"][^>]*>([\\s\\S]*?)</script>",
            RegexOption.IGNORE_CASE
        ).findAll(html)
            .map { it.groupValues[1].trim() }
            .filter { it.isNotBlank() }
            .toList()

    /**
     * A block is valid when it starts with '{' or '[' and parses as a JSON object or array.
     * runCatching turns any parse exception into false.
     */
    private fun countValidJsonLd(blocks: List<String>): Int {
        var count = 0
        for (block in blocks) {
            val trimmed = block.trim()
            val valid = runCatching {
                if (trimmed.startsWith("{")) {
                    JSONObject(trimmed)
                    true
                } else if (trimmed.startsWith("[")) {
                    JSONArray(trimmed)
                    true
                } else {
                    false
                }
            }.getOrDefault(false)
            if (valid) count++
        }
        return count
    }

    /**
     * Top-level objects and each object inside a top-level array are scanned for types. A block
     * that fails to parse is skipped without stopping the others. The LinkedHashSet removes exact
     * duplicates and keeps first-seen order.
     */
    private fun collectSchemaTypes(blocks: List<String>): List<String> {
        val types = LinkedHashSet<String>()
        for (block in blocks) {
            val trimmed = block.trim()
            try {
                if (trimmed.startsWith("{")) {
                    collectTypes(types, JSONObject(trimmed))
                } else if (trimmed.startsWith("[")) {
                    val array = JSONArray(trimmed)
                    for (i in 0 until array.length()) {
                        val item = array.optJSONObject(i)
                        if (item != null) {
                            collectTypes(types, item)
                        }
                    }
                }
            } catch (e: Throwable) {
                // invalid JSON-LD blocks are skipped
            }
        }
        return types.toList()
    }

    /** Adds the @type values of an object and, recursively, of its @graph items. */
    private fun collectTypes(types: LinkedHashSet<String>, obj: JSONObject) {
        if (obj.has("@type")) {
            val type = obj.opt("@type")
            if (type is String) {
                if (type.isNotBlank()) {
                    types.add(type.trim())
                }
            } else if (type is JSONArray) {
                for (i in 0 until type.length()) {
                    val name = type.optString(i).trim()
                    if (name.isNotBlank()) {
                        types.add(name)
                    }
                }
            }
        }
        if (obj.has("@graph")) {
            val graph = obj.optJSONArray("@graph")
            if (graph != null) {
                for (i in 0 until graph.length()) {
                    val item = graph.optJSONObject(i)
                    if (item != null) {
                        collectTypes(types, item)
                    }
                }
            }
        }
    }

    /**
     * Classifies each <a href> into hash, mailto, tel, internal or external, checked in that
     * order. Empty text and nofollow are counted for every anchor, including hash, mailto and tel
     * links.
     */
    private fun analyzeLinks(html: String, pageUrl: String): LinkProfile {
        findLinks(html)
        var pageHost = ""
        try {
            pageHost = (URI(pageUrl).host ?: "").lowercase(Locale.ROOT).removePrefix("www.")
        } catch (e: Exception) {
            // unknown page host: every resolved link counts as external
        }

        val linkRegex = Regex("<a\\b[^>]*href\\s*=\\s*['\"]([^'\"]+)['\"][^>]*>([\\s\\S]*?)</a>", RegexOption.IGNORE_CASE)
        var internalCount = 0
        var externalCount = 0
        var hashCount = 0
        var mailtoCount = 0
        var telCount = 0
        var emptyTextCount = 0
        var nofollowCount = 0
        for (match in linkRegex.findAll(html)) {
            val tag = match.value
            var href = match.groupValues[1].trim()
            // Anchor text is stripped of inner tags before the blank test, so a link wrapping only
            // an image counts as empty.
            if (stripTags(match.groupValues[2]).trim().isBlank()) {
                emptyTextCount++
            }
            val nofollowRegex = Regex("\\brel\\s*=\\s*['\"][^'\"]*\\bnofollow\\b[^'\"]*['\"]", RegexOption.IGNORE_CASE)
            if (nofollowRegex.containsMatchIn(tag)) {
                nofollowCount++
            }
            if (href.startsWith("#")) {
                hashCount++
                continue
            }
            if (href.startsWith("mailto:", true)) {
                mailtoCount++
                continue
            }
            if (href.startsWith("tel:", true)) {
                telCount++
                continue
            }
            // Relative hrefs are resolved against the page URL so that "/about" gets the page
            // host; if resolving throws, the raw href is kept.
            try {
                href = URI(pageUrl).resolve(href).toString()
            } catch (e: Exception) {
                // keep the raw href
            }
            var linkHost = ""
            try {
                linkHost = (URI(href).host ?: "").lowercase(Locale.ROOT).removePrefix("www.")
            } catch (e: Exception) {
                // no host: counted as external
            }
            // A link without a host, such as an unresolved relative or javascript: href, never
            // matches and falls through to external.
            if (linkHost.isNotBlank() && linkHost == pageHost) {
                internalCount++
                continue
            }
            externalCount++
        }
        return LinkProfile(internalCount, externalCount, hashCount, mailtoCount, telCount, emptyTextCount, nofollowCount)
    }

    /**
     * Returns the href of the first link tag with rel exactly "manifest", or "" when none exists.
     */
    private fun findManifestUrl(html: String): String {
        val tag = Regex("<link\\b[^>]*rel\\s*=\\s*['\"]manifest['\"][^>]*>", RegexOption.IGNORE_CASE).find(html)
            ?: return ""
        return extractAttribute(tag.value, "href")
    }

    /**
     * Takes the first link tag whose rel value contains "icon" anywhere, so "shortcut icon"
     * matches. A touch-icon link that comes first is also returned here.
     */
    private fun findFaviconUrl(html: String): String {
        val tag = Regex("<link\\b[^>]*rel\\s*=\\s*['\"][^'\"]*icon[^'\"]*['\"][^>]*>", RegexOption.IGNORE_CASE).find(html)
            ?: return ""
        return extractAttribute(tag.value, "href")
    }

    /**
     * Matches only a rel value of exactly "apple-touch-icon"; other size or precomposed variants
     * are not matched.
     */
    private fun findAppleTouchIcon(html: String): String {
        val tag = Regex("<link\\b[^>]*rel\\s*=\\s*['\"]apple-touch-icon['\"][^>]*>", RegexOption.IGNORE_CASE).find(html)
            ?: return ""
        return extractAttribute(tag.value, "href")
    }

}
