/*
 * Binds a URL input screen to saved view-model state and, on a button press, starts an analysis
 * that turns one fetched web page into a text report. The click handler normalizes the input,
 * stores it and a loading flag under the keys "last_input" and "is_loading", disables the button
 * and launches analyzeResultCoroutine in the view's lifecycle scope. analyzeContent, in the
 * companion, does the blocking Jsoup fetch, counts head, structure, link, image and text signals,
 * turns them into a score and returns the report string. As a side effect it sends a shorter
 * summary through ReportSender while the fragment is still attached.
 */
package com.example.webTest.ai

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.fragment.app.viewModels
import androidx.lifecycle.lifecycleScope
import app.readiness.analyzeResultCoroutine
import kotlinx.coroutines.launch
import audit.AuditType
import com.example.webTest.R
import org.jsoup.Jsoup
import report.ReportSender
import app.readiness.ResultViewModel
import java.net.URI
import kotlin.math.roundToInt

class AiContentFragment : Fragment() {

    /**
     * Scoped to this fragment, so savedState and lastResult outlive view recreation, such as on
     * rotation, and the restore code below can read them back.
     */
    val viewModel: ResultViewModel by viewModels()

    private lateinit var inputUrl: EditText
    lateinit var btnAnalyze: Button
    lateinit var txtResult: TextView

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val view = inflater.inflate(R.layout.fragment_ai_content, container, false)

        inputUrl = view.findViewById(R.id.inputUrl)
        btnAnalyze = view.findViewById(R.id.btnAnalyze)
        txtResult = view.findViewById(R.id.txtResult)

        // restore saved UI state
        val saved = viewModel.savedState.get<Any>("last_input") as? String
        // The safe cast means a missing value, or one of another type, leaves the field empty
        // instead of throwing.
        inputUrl.setText(saved ?: "")

        val lastResult = viewModel.lastResult
        // A blank lastResult leaves the layout's default text in place.
        if (lastResult.isNotBlank()) txtResult.text = lastResult

        // Comparing with true treats a missing or non-Boolean value as not loading, so the button
        // starts enabled.
        val loading = (viewModel.savedState.get<Any>("is_loading") as? Boolean) == true
        btnAnalyze.isEnabled = !loading

        // Still loading with no result yet: show progress text
        if (loading && viewModel.lastResult.isBlank()) {
            txtResult.text = "Fetching and analyzing content..."
        }

        btnAnalyze.setOnClickListener {
            // AiInputProcessor.normalizeUrl returns null for input it rejects; a null blank text
            // becomes an empty string before the call.
            val url = AiInputProcessor.normalizeUrl(inputUrl.text?.toString().orEmpty())
            if (url == null) {
                txtResult.text = "Invalid URL. Please enter a valid http(s) URL."
                return@setOnClickListener
            }

            // store input for restore
            viewModel.savedState.set("last_input", url)

            // The button is disabled and the flag set before the launch, so a second tap cannot
            // start a parallel fetch. If the view is recreated mid-request, onCreateView reads the
            // flag back.
            btnAnalyze.isEnabled = false
            viewModel.savedState.set("is_loading", true)
            txtResult.text = "Fetching and analyzing content..."

            // Jsoup's get() does blocking network I/O, so it runs off the main thread. Views are
            // touched only inside runOnUiThread.
            // The fetch runs on IO; a failed fetch comes back as its error text.
            viewLifecycleOwner.lifecycleScope.launch { analyzeResultCoroutine(this@AiContentFragment, url) }
        }

        return view
    }

    companion object {
        /**
         * Runs top to bottom: fetch, count signals, score, build the report, then send a summary.
         * ctx is used only for the isAdded and context checks before sending. A failed fetch or an
         * error status makes get() throw, so the caller must handle exceptions.
         */
        fun analyzeContent(ctx: AiContentFragment, urlRaw: String): String {
            // Timeout is in milliseconds (12 s), and redirects are followed, so the parsed
            // document may come from a different URL than urlRaw.
            val doc = Jsoup.connect(urlRaw)
                .userAgent("Mozilla/5.0 (Android) webTest/1.0")
                .timeout(12000)
                .followRedirects(true)
                .get()

            // location() gives the URL after redirects; if it throws, the requested URL is
            // reported instead.
            val finalUrl = doc.runCatching { location() }.getOrElse { urlRaw }
            // An empty host turns off same-host matching below, so every absolute link then counts
            // as external.
            val host = runCatching { URI(finalUrl).host.orEmpty() }.getOrElse { "" }

            // --- Head signals ---
            val title = doc.title().trim()

            val description = doc.selectFirst("meta[name=description]")
                ?.attr("content")
                .orEmpty()
                .trim()

            val canonical = doc.selectFirst("link[rel=canonical]")
                ?.attr("abs:href")
                .orEmpty()
                .trim()

            val htmlLang = doc.selectFirst("html")
                ?.attr("lang")
                .orEmpty()
                .trim()

            // --- Headings + semantic containers ---
            val h1Count = doc.select("h1").size
            val h2Count = doc.select("h2").size
            val h3Count = doc.select("h3").size
            val h4Count = doc.select("h4").size

            val mainCount = doc.select("main").size
            val articleCount = doc.select("article").size
            val sectionCount = doc.select("section").size

            // --- Lists / tables ---
            val listCount = doc.select("ul, ol").size
            val liCount = doc.select("li").size
            val tableCount = doc.select("table").size

            // --- Paragraph & text volume ---
            val pTags = doc.select("p")
            val paragraphCount = pTags.size

            // Counts paragraphs, not words: only p elements whose trimmed text has at least 40
            // characters. For example, a 12-character caption is left out.
            val pWords = pTags.count { it.text().trim().length >= 40 }

            // --- Links ---
            val links = doc.select("a[href]")
            var emptyAnchorLinks = 0
            var internalLinks = 0
            var externalLinks = 0

            // Blank hrefs, in-page fragments, mailto: and tel: links are skipped before any
            // counting, so they affect neither the empty-anchor count nor the internal/external
            // totals.
            for (a in links) {
                val href = a.attr("href").trim()
                val text = a.text().trim()

                if (href.isBlank()) continue
                if (href.startsWith("#")) continue
                if (href.startsWith("mailto:", true)) continue
                if (href.startsWith("tel:", true)) continue

                if (text.isEmpty()) emptyAnchorLinks++

                val isRelative = href.startsWith("/")
                val isAbs = href.startsWith("http://", true) || href.startsWith("https://", true)

                if (isRelative) {
                    internalLinks++
                } else if (isAbs) {
                    val linkHost = runCatching { URI(href).host.orEmpty() }.getOrElse { "" }
                    if (linkHost.isNotBlank() && host.isNotBlank() && linkHost.equals(host, ignoreCase = true)) {
                        internalLinks++
                    } else {
                        externalLinks++
                    }
                } else {
                    // other schemes and paths without a leading slash count as external
                    externalLinks++
                }
            }

            // --- Images / ALT accessibility ---
            val imgs = doc.select("img")
            val imgCount = imgs.size
            val missingAlt = imgs.count { !it.hasAttr("alt") || it.attr("alt").trim().isEmpty() }
            // A page with no images scores full coverage. With 10 images and 3 missing ALT,
            // coverage is 70.0, which earns 6 points below.
            val altCoverage = if (imgCount == 0) 100.0 else ((imgCount - missingAlt).toDouble() / imgCount.toDouble()) * 100.0

            // --- Body text extraction (cleaned) ---
            val docClone = doc.clone()
            docClone.select("script,style,noscript,svg,canvas,iframe").remove()
            docClone.select("nav,footer,header,aside,form").remove() // remove common non-content zones

            val bodyText = docClone.body().text().orEmpty().trim()

            // Words are runs of non-whitespace in the cleaned body text; blank text counts as
            // zero.
            val wordCount = if (bodyText.isBlank()) 0 else bodyText
                .split(Regex("\\s+"))
                .asSequence()
                .map { it.trim() }
                .count { it.isNotEmpty() }

            val charCount = bodyText.length

            // Every '.', '!' or '?' counts as a sentence end, so "e.g." adds two. Non-blank text
            // without any of them still counts as one sentence, which keeps the average from
            // dividing by zero.
            val sentenceCount = if (bodyText.isBlank()) 0 else bodyText
                .count { it == '.' || it == '!' || it == '?' }
                .coerceAtLeast(1)

            val avgWordsPerSentence =
                if (sentenceCount > 0) wordCount.toDouble() / sentenceCount.toDouble() else 0.0

            val avgWordsPerParagraph =
                if (paragraphCount > 0) wordCount.toDouble() / paragraphCount.toDouble() else 0.0

            // --- Topic focus (top 10 frequent keywords) ---
            val keywords: List<Pair<String, Int>> = if (bodyText.isBlank()) emptyList() else {
                val stop = setOf(
                    "i","a","da","je","su","se","u","na","za","od","do","sa","bez","ili","kao",
                    "the","and","or","to","of","in","on","for","with","is","are","be","as","at","by","an","a"
                )

                val tokens = bodyText
                    .lowercase()
                    .replace(Regex("[^\\p{L}\\p{N}\\s]"), " ")
                    .split(Regex("\\s+"))
                    .asSequence()
                    .map { it.trim() }
                    .filter { it.length >= 4 }
                    .filter { it !in stop }
                    .toList()

                if (tokens.isEmpty()) emptyList() else {
                    val freq = HashMap<String, Int>()
                    for (token in tokens) {
                        freq[token] = (freq[token] ?: 0) + 1
                    }
                    // Ties in frequency come out in HashMap iteration order, so which of several
                    // equal-count terms make the top 10 is not fixed.
                    freq.entries
                        .sortedByDescending { it.value }
                        .take(10)
                        .map { it.key to it.value }
                }
            }

            // --- Derived signals ---
            val isThin = wordCount < 250
            // Three or more paragraphs of at least 40 characters count as semantic structure even
            // without main or article elements.
            val hasSemanticContainer = (mainCount > 0 || articleCount > 0 || pWords >= 3)

            // --- Missing detection ---
            val missingTitle = title.isBlank()
            val missingDesc = description.isBlank()
            val missingCanonical = canonical.isBlank()
            val missingLang = htmlLang.isBlank()

            // --- Score (capped at 100, core signals) ---
            var score = 0
            score += when {
                wordCount >= 1200 -> 28
                wordCount >= 600  -> 20
                wordCount >= 250  -> 10
                else -> 0
            }
            if (!missingTitle) score += 8
            if (!missingDesc) score += 7
            if (!missingCanonical) score += 6
            if (!missingLang) score += 5

            score += when {
                h1Count == 1 -> 10
                h1Count > 1  -> 4
                else -> 0
            }

            score += when {
                altCoverage >= 90.0 -> 10
                altCoverage >= 70.0 -> 6
                altCoverage >= 40.0 -> 3
                else -> 0
            }

            score += when {
                internalLinks >= 20 -> 10
                internalLinks >= 8  -> 6
                internalLinks >= 3  -> 3
                else -> 0
            }

            if (hasSemanticContainer) score += 6

            score += when {
                pWords >= 8 -> 10
                pWords >= 4 -> 6
                pWords >= 2 -> 3
                else -> 0
            }

            // The same condition drives the matching recommendation line below, so the penalty and
            // its advice always appear together.
            if (externalLinks > internalLinks * 2 && externalLinks > 20) score -= 5
            if (isThin) score -= 10
            score = score.coerceAtMost(100)

            val overall = when {
                score >= 80 -> "✅ High content readiness"
                score >= 55 -> "⚠️ Medium content readiness"
                else -> "❌ Low content readiness"
            }

            // --- Recommendations ---
            val reco = buildString {
                appendLine("Recommendations:")
                if (missingTitle) appendLine("• Add a clear, specific <title>.")
                if (missingDesc) appendLine("• Add meta description.")
                if (missingCanonical) appendLine("• Add rel=canonical.")
                if (missingLang) appendLine("• Add html lang attribute.")
                if (h1Count == 0) appendLine("• Add exactly one H1 describing the page topic.")
                if (h1Count > 1) appendLine("• Reduce to a single H1 and keep other headings as H2/H3.")
                if (h2Count == 0 && wordCount > 400) appendLine("• Add H2 sections to structure the content.")
                if (mainCount == 0 && articleCount == 0 && wordCount > 250) appendLine("• Add semantic main/article structure for clearer content parsing.")
                if (isThin) appendLine("• Content seems thin (<250 words). Expand with concrete info, examples, or FAQs.")
                if (paragraphCount > 0 && pWords < 2 && wordCount > 250) appendLine("• Add more real content paragraphs with substantial text.")
                if (imgCount > 0 && missingAlt > 0) appendLine("• Add ALT text to images ($missingAlt missing).")
                if (internalLinks < 3 && wordCount > 300) appendLine("• Add internal links to related pages.")
                if (externalLinks > internalLinks * 2 && externalLinks > 20) appendLine("• Review very high external link count compared to internal links.")
                if (emptyAnchorLinks > 0) appendLine("• Some links have empty anchor text ($emptyAnchorLinks). Add descriptive link text.")
                if (paragraphCount > 0 && avgWordsPerParagraph > 180.0) appendLine("• Paragraphs are long. Split them into shorter paragraphs.")
                if (avgWordsPerSentence > 28.0) appendLine("• Sentences are long on average. Shorten them for clarity.")
                appendLine("• Add a short FAQ section when the page targets questions.")
            }

            // --- Final report ---
            val report = buildString {
                appendLine("🧠 AI Content Report")
                appendLine("")
                appendLine("URL: $finalUrl")
                appendLine("Host: ${if (host.isBlank()) "Unknown" else host}")
                appendLine("")

                appendLine("Core content signals (reliable):")
                appendLine("• Word count (main content approx): $wordCount")
                appendLine("• Character count (visible text approx): $charCount")
                appendLine("• Title: ${if (!missingTitle) "OK ✅" else "Missing ❌"}")
                appendLine("• Meta description: ${if (!missingDesc) "OK ✅" else "Missing ⚠️"}")
                appendLine("• Canonical: ${if (!missingCanonical) "OK ✅" else "Missing ⚠️"}")
                appendLine("• HTML lang: ${if (!missingLang) "$htmlLang ✅" else "Missing ⚠️"}")
                appendLine("")

                appendLine("Structure (reliable):")
                appendLine("• Headings: H1=$h1Count, H2=$h2Count, H3=$h3Count, H4=$h4Count")
                appendLine("• Main elements: $mainCount")
                appendLine("• Article elements: $articleCount")
                appendLine("• Section elements: $sectionCount")
                appendLine("• Paragraphs: $paragraphCount")
                appendLine("• Content paragraphs (40+ chars): $pWords")
                appendLine("• Lists: $listCount")
                appendLine("• List items: $liCount")
                appendLine("• Tables: $tableCount")
                appendLine("")

                appendLine("Links + media (reliable):")
                appendLine("• Links: internal=$internalLinks, external=$externalLinks")
                appendLine("• Empty anchor-text links: $emptyAnchorLinks")
                appendLine("• Images: $imgCount, missing ALT: $missingAlt (ALT coverage ${altCoverage.roundToInt()}%)")
                appendLine("")

                appendLine("Readability (simple measurable signals):")
                appendLine("• Sentences (approx): $sentenceCount")
                appendLine("• Avg words/sentence: ${avgWordsPerSentence.roundToInt()}")
                appendLine("• Avg words/paragraph: ${avgWordsPerParagraph.roundToInt()}")
                appendLine("")

                // The keyword block is left out when the body text is blank or every token was
                // filtered out.
                if (keywords.isNotEmpty()) {
                    appendLine("Top terms (topic focus):")
                    keywords.forEach { appendLine("• ${it.first} (${it.second})") }
                    appendLine("")
                }

                appendLine("Score: $score / 100")
                appendLine("Overall: $overall")
                appendLine("")
                append(reco)
            }

            // --- Summary for ReportSender (errors here never change the returned report) ---
            runCatching {
                if (ctx.isAdded) {
                    val c = ctx.context ?: return report
                    val summary = buildString {
                        appendLine("Score: $score/100")
                        appendLine("Overall: $overall")
                        appendLine("Words: $wordCount")
                        appendLine("Chars: $charCount")
                        appendLine("H1/H2: $h1Count/$h2Count")
                        appendLine("Title: ${if (!missingTitle) "Yes" else "No"}")
                        appendLine("MetaDesc: ${if (!missingDesc) "Yes" else "No"}")
                        appendLine("Canonical: ${if (!missingCanonical) "Yes" else "No"}")
                        appendLine("Lang: ${if (!missingLang) htmlLang else "No"}")
                        appendLine("Images: $imgCount, MissingAlt: $missingAlt")
                        appendLine("Links: in=$internalLinks ex=$externalLinks empty=$emptyAnchorLinks")
                        appendLine("Thin: ${if (isThin) "Yes" else "No"}")
                    }
                    // The summary goes out together with AuditType.AI, the label "AI Content" and
                    // the post-redirect URL.
                    ReportSender.send(c, AuditType.AI, "AI Content", finalUrl, summary)
                }
            }

            return report
        }
    }
}
