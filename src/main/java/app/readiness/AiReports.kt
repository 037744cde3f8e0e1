/*
 * Fetches a web page with OkHttp, parses it with Jsoup and turns it into a plain-text report made
 * of three scored sections. buildFullReport does one GET, records the URL after redirects and
 * parses the body against it. It then hands the same Document, raw body, final URL and host to
 * analyzePage, analyzeStructuredData and buildReadinessReport, and joins their texts under a fixed
 * preamble. Each section adds fixed points for the signals it finds, caps the sum at 100 and maps
 * it to High (80 or more), Medium (55 or more) or Low. The request uses the synchronous execute(),
 * so the calling thread waits for the whole response.
 */
package app.readiness

import java.net.URI

import okhttp3.OkHttpClient
import okhttp3.Request

import org.json.JSONArray
import org.json.JSONObject

import org.jsoup.Jsoup
import org.jsoup.nodes.Document

/**
 * Holds no fields, so every result depends only on the arguments passed in and calls can run in
 * any order.
 */
object AiReports {

    // Adds the node and, recursively, every object found in its "@graph" array.
    fun collectGraphNodes(
        node: JSONObject,
        output: ArrayList<JSONObject>
    ) {
        // The node is added before its children, giving a pre-order list in which a wrapper
        // holding "@graph" is counted as a node too.
        output.add(node)

        // optJSONArray yields null both when the key is absent and when its value is not an array,
        // so either case ends the walk here.
        val graph = node.optJSONArray("@graph") ?: return
        for (index in 0 until graph.length()) {
            // Entries that are not objects, such as strings or nested arrays, are skipped and not
            // descended into.
            val child = graph.optJSONObject(index) ?: continue
            collectGraphNodes(child, output)
        }
    }

    /**
     * Collects content, structure, link and image metrics from the parsed page and scores them.
     * The twelve point awards add up to exactly 100.
     */
    private fun analyzePage(
        document: Document,
        finalUrl: String,
        host: String
    ): String {
        val title = document.title().trim()

        val metaDescription = document.selectFirst("meta[name=description]")
            ?.attr("content")
            ?.trim()
            .orEmpty()

        // "abs:href" resolves the attribute against the document's base URI, which buildFullReport
        // sets to the final URL, so a relative canonical becomes absolute.
        val canonical = document.selectFirst("link[rel=canonical]")
            ?.attr("abs:href")
            ?.trim()
            .orEmpty()

        val lang = document.selectFirst("html")
            ?.attr("lang")
            ?.trim()
            .orEmpty()

        val h1 = document.select("h1").size
        val h2 = document.select("h2").size
        val h3 = document.select("h3").size
        val h4 = document.select("h4").size

        val mainCount = document.select("main").size
        val articleCount = document.select("article").size
        val sectionCount = document.select("section").size

        val listCount = document.select("ul, ol").size
        val listItemCount = document.select("li").size
        val tableCount = document.select("table").size

        val paragraphElements = document.select("p")
        val paragraphCount = paragraphElements.size
        // Only paragraphs whose trimmed text has at least 40 characters count here; a 10-character
        // "Contact us" paragraph does not.
        val realParagraphCount = paragraphElements.count { it.text().trim().length >= 40 }

        val anchors = document.select("a[href]")
        var internalLinks = 0
        var externalLinks = 0
        var emptyAnchors = 0

        anchors.forEach { anchor ->
            val href = anchor.attr("href").trim()
            val anchorText = anchor.text().trim()

            // An anchor is counted as empty before the href check, so a link with blank text is
            // counted even when its href is blank. A link wrapping only an image also counts,
            // because text() ignores alt attributes.
            if (anchorText.isBlank()) {
                emptyAnchors++
            }

            if (href.isBlank()) return@forEach

            // Branches are tried in order. Hrefs starting with "/" include protocol-relative ones
            // like "//cdn.host/x", and anything with no known prefix, such as "page.html" or
            // "javascript:", falls to the last branch and counts as internal.
            when {
                href.startsWith("#") || href.startsWith("/") -> {
                    internalLinks++
                }

                href.startsWith("mailto:", ignoreCase = true) ||
                        href.startsWith("tel:", ignoreCase = true) -> {
                    // ne brojimo kao internal/external
                }

                href.startsWith("http://", ignoreCase = true) ||
                        href.startsWith("https://", ignoreCase = true) -> {
                    // A malformed URI or one with no host gives an empty linkHost. If the page
                    // host is also empty, the equality check below then counts the link as
                    // internal.
                    val linkHost = runCatching { URI(href).host.orEmpty() }.getOrDefault("")
                    if (
                        linkHost.equals(host, ignoreCase = true) ||
                        linkHost.equals("www.$host", ignoreCase = true) ||
                        host.equals("www.$linkHost", ignoreCase = true)
                    ) {
                        internalLinks++
                    } else {
                        externalLinks++
                    }
                }

                else -> internalLinks++
            }
        }

        val images = document.select("img")
        val imageCount = images.size
        // An alt attribute that is absent or only whitespace counts as missing, so alt="" images
        // lower the coverage.
        val imagesMissingAlt = images.count { !it.hasAttr("alt") || it.attr("alt").trim().isEmpty() }
        // A page with no images reports 100% coverage and so earns the full image points. With 5
        // images and 1 missing alt, coverage is 4/5*100 = 80.0, which still earns 10 points.
        val imageAltCoverage = if (imageCount <= 0) {
            100.0
        } else {
            (((imageCount - imagesMissingAlt).toDouble() / imageCount.toDouble()) * 100.0)
        }

        // The clone keeps the removal of scripts away from the caller's document, which
        // analyzeStructuredData reads afterwards for its JSON-LD script tags.
        val cleanedDocument = document.clone()
        cleanedDocument.select("script, style, noscript, svg").remove()
        val visibleText = cleanedDocument.body().text().orEmpty().trim()

        val words = if (visibleText.isBlank()) {
            emptyList()
        } else {
            // Words are whitespace-separated tokens of the visible body text, so headings,
            // navigation and footer text are counted along with the paragraphs.
            visibleText.split(Regex("\\s+")).filter { it.isNotBlank() }
        }

        val wordCount = words.size
        val characterCount = visibleText.length

        val sentenceCount = if (visibleText.isBlank()) {
            0
        } else {
            // Sentences are pieces between runs of ".", "!" or "?". "Hi. How are you?" splits into
            // "Hi", " How are you" and an empty tail, giving 2. Text with no such marks counts as
            // one sentence, and "3.5" splits in two.
            visibleText.split(Regex("[.!?]+")).count { it.trim().isNotBlank() }
        }

        val avgWordsPerSentence = if (sentenceCount <= 0) 0.0 else {
            wordCount.toDouble() / sentenceCount.toDouble()
        }

        // The numerator is all visible words, not only words inside p elements, so the average can
        // exceed any real paragraph length.
        val avgWordsPerParagraph = if (paragraphCount <= 0) 0.0 else {
            wordCount.toDouble() / paragraphCount.toDouble()
        }

        // These are plain substring checks on the visible text, so the letters "faq" inside a
        // longer word also set the flag.
        val hasFaqSignals =
            visibleText.contains("faq", ignoreCase = true) ||
                    visibleText.contains("\u010desta pitanja", ignoreCase = true) ||
                    visibleText.contains("frequently asked", ignoreCase = true)

        val hasHowToSignals =
            visibleText.contains("how to", ignoreCase = true) ||
                    visibleText.contains("kako", ignoreCase = true) ||
                    visibleText.contains("korak", ignoreCase = true)

        val stopWords = setOf(
            "the", "and", "for", "with", "that", "this", "from", "you", "your",
            "are", "was", "have", "has", "not", "but", "will", "can", "all",
            "how", "why", "what", "when",
            "gde", "kako", "ovo", "ono", "nije", "jesu", "ima",
            "koji", "koja", "koje", "sve", "ali", "ili", "za", "od", "do",
            "na", "u", "sa", "po", "se", "je", "su", "da", "ne"
        )

        val lowerText = visibleText.lowercase()

        val topicFrequency = mutableMapOf<String, Int>()
        // Tokens are runs of letters and digits from the lowercased text. Only tokens of three or
        // more characters that are not stop words are counted.
        lowerText
            .split(Regex("[^\\p{L}\\p{N}]+"))
            .map { it.trim() }
            .filter { it.length >= 3 }
            .filter { it !in stopWords }
            .forEach { word ->
                topicFrequency[word] = (topicFrequency[word] ?: 0) + 1
            }

        // mutableMapOf keeps insertion order and the sort is stable, so terms with equal counts
        // appear in the order they first occurred.
        val topTerms = topicFrequency.entries
            .sortedByDescending { it.value }
            .take(10)
            .map { it.key to it.value }

        // The page is thin below 250 words. A page with 250 or more words therefore earns both the
        // 18-point and the 8-point awards, 26 in total.
        val thinContent = wordCount < 250
        val hasArticleStructure = articleCount > 0 || mainCount > 0 || realParagraphCount >= 3

        var score = 0

        if (!title.isBlank()) score += 10
        if (!metaDescription.isBlank()) score += 8
        if (!canonical.isBlank()) score += 8
        if (!lang.isBlank()) score += 6
        if (h1 > 0) score += 10
        if (wordCount >= 250) score += 18
        if (!thinContent) score += 8
        // Coverage of 80% or more earns 10 points, 50% up to just under 80% earns 5, and anything
        // lower earns none.
        if (imageAltCoverage >= 80.0) score += 10 else if (imageAltCoverage >= 50.0) score += 5
        // More than three internal links is needed, so exactly three earns nothing.
        if (internalLinks > 3) score += 8
        if (externalLinks > 0) score += 3
        if (hasArticleStructure) score += 6
        if (realParagraphCount >= 3) score += 5

        // The awards already total at most 100, so the cap only guards the shared 0–100 range used
        // by the level thresholds.
        score = score.coerceAtMost(100)
        val level = when {
            score >= 80 -> "High"
            score >= 55 -> "Medium"
            else -> "Low"
        }

        return buildString {
            appendLine("AI CONTENT")
            appendLine()
            appendLine("URL:")
            appendLine("• $finalUrl")
            appendLine("Host:")
            appendLine("• ${if (host.isBlank()) "Unknown" else host}")
            appendLine()
            appendLine("Reliable content signals:")
            appendLine("• Word count: $wordCount")
            appendLine("• Character count: $characterCount")
            appendLine("• Title present: ${if (!title.isBlank()) "YES" else "NO"}")
            appendLine("• Meta description present: ${if (!metaDescription.isBlank()) "YES" else "NO"}")
            appendLine("• Canonical present: ${if (!canonical.isBlank()) "YES" else "NO"}")
            appendLine("• HTML lang present: ${if (!lang.isBlank()) "YES" else "NO"}")
            appendLine()
            appendLine("Structure:")
            appendLine("• H1: $h1")
            appendLine("• H2: $h2")
            appendLine("• H3: $h3")
            appendLine("• H4: $h4")
            appendLine("• Main elements: $mainCount")
            appendLine("• Article elements: $articleCount")
            appendLine("• Section elements: $sectionCount")
            appendLine("• Paragraphs: $paragraphCount")
            appendLine("• Content paragraphs (40+ chars): $realParagraphCount")
            appendLine("• Lists: $listCount")
            appendLine("• List items: $listItemCount")
            appendLine("• Tables: $tableCount")
            appendLine()
            appendLine("Links and media:")
            appendLine("• Internal links: $internalLinks")
            appendLine("• External links: $externalLinks")
            appendLine("• Empty anchor links: $emptyAnchors")
            appendLine("• Images: $imageCount")
            appendLine("• Images missing ALT: $imagesMissingAlt")
            appendLine("• ALT coverage: ${imageAltCoverage.formatDecimal()}%")
            appendLine()
            appendLine("AI-friendly content signals:")
            appendLine("• FAQ-like content: ${if (hasFaqSignals) "YES" else "NO"}")
            appendLine("• How-to content: ${if (hasHowToSignals) "YES" else "NO"}")
            appendLine("• Avg words per sentence: ${avgWordsPerSentence.formatDecimal()}")
            appendLine("• Avg words per paragraph: ${avgWordsPerParagraph.formatDecimal()}")
            appendLine()

            // The section is left out entirely when no token survived the length and stop-word
            // filters.
            if (topTerms.isNotEmpty()) {
                appendLine("Top topic terms:")
                topTerms.forEach { (term, count) ->
                    appendLine("• $term ($count)")
                }
                appendLine()
            }

            appendLine("Score:")
            appendLine("• $score/100")
            appendLine("Overall:")
            appendLine("• $level AI content readiness")
        }
    }

    /**
     * Parses every JSON-LD script, flattens the objects it finds, and counts which schema types
     * and common fields appear. It also looks for microdata and RDFa markers in the raw body.
     */
    private fun analyzeStructuredData(
        document: Document,
        body: String,
        finalUrl: String,
        host: String
    ): String {
        val jsonLdScripts = document.select("script[type=application/ld+json]")

        val allNodes = arrayListOf<JSONObject>()

        var invalidJsonLdBlocks = 0
        var emptyJsonLdBlocks = 0
        var objectBlocks = 0
        var arrayBlocks = 0

        jsonLdScripts.forEach { script ->
            val raw = script.data().trim().ifBlank { script.html().trim() }

            // A script with only whitespace is counted as empty and is not counted as invalid.
            if (raw.isBlank()) {
                emptyJsonLdBlocks++
                return@forEach
            }

            // The first character picks the parser. Text starting with anything else becomes null,
            // and a parse exception also becomes null through getOrNull, so both cases are counted
            // as invalid.
            val parsed = runCatching {
                val text = raw.trim()
                when {
                    text.startsWith("{") -> JSONObject(text)
                    text.startsWith("[") -> JSONArray(text)
                    else -> null
                }
            }.getOrNull()

            when (parsed) {
                null -> {
                    invalidJsonLdBlocks++
                }

                is JSONObject -> {
                    objectBlocks++
                    collectGraphNodes(parsed, allNodes)
                }

                is JSONArray -> {
                    // Each object element of a top-level array is walked like a single object
                    // block; non-object elements are skipped without being counted.
                    arrayBlocks++
                    for (index in 0 until parsed.length()) {
                        val child = parsed.optJSONObject(index) ?: continue
                        collectGraphNodes(child, allNodes)
                    }
                }
            }
        }

        // Insertion order is kept and exact duplicates are dropped. "Product" and "product" stay
        // separate here but merge in normalizedTypes below.
        val allTypes = linkedSetOf<String>()
        var nodesWithContext = 0
        var nodesWithId = 0
        var nodesWithUrl = 0
        var nodesWithName = 0
        var nodesWithDescription = 0
        var nodesWithImage = 0
        var nodesWithAuthor = 0
        var nodesWithPublisher = 0
        var nodesWithHeadline = 0
        var nodesWithMainEntity = 0
        var nodesWithDatePublished = 0
        var nodesWithDateModified = 0
        var nodesWithBrand = 0
        var nodesWithSku = 0
        var nodesWithOffers = 0
        var nodesWithAggregateRating = 0

        // has() tests only for key presence, so a key whose value is empty or JSON null is still
        // counted.
        allNodes.forEach { node ->
            if (node.has("@context")) nodesWithContext++
            if (node.has("@id")) nodesWithId++
            if (node.has("url")) nodesWithUrl++
            if (node.has("name")) nodesWithName++
            if (node.has("description")) nodesWithDescription++
            if (node.has("image")) nodesWithImage++
            if (node.has("author")) nodesWithAuthor++
            if (node.has("publisher")) nodesWithPublisher++
            if (node.has("headline")) nodesWithHeadline++
            if (node.has("mainEntityOfPage")) nodesWithMainEntity++
            if (node.has("datePublished")) nodesWithDatePublished++
            if (node.has("dateModified")) nodesWithDateModified++
            if (node.has("brand")) nodesWithBrand++
            if (node.has("sku")) nodesWithSku++
            if (node.has("offers")) nodesWithOffers++
            if (node.has("aggregateRating")) nodesWithAggregateRating++

            when (val typeValue = node.opt("@type")) {
                is String -> {
                    // A "@type" value that is neither a string nor an array, for example an
                    // object, adds no type.
                    if (!typeValue.isBlank()) {
                        allTypes.add(typeValue.trim())
                    }
                }

                is JSONArray -> {
                    for (index in 0 until typeValue.length()) {
                        val typeItem = typeValue.optString(index).trim()
                        if (typeItem.isNotBlank()) {
                            allTypes.add(typeItem)
                        }
                    }
                }
            }
        }

        // Matching is case-insensitive on whole type names. A type written with a prefix or as a
        // full URL does not equal the plain names checked below.
        val normalizedTypes = allTypes.map { it.lowercase() }.toSet()

        val hasOrganization = normalizedTypes.contains("organization")
        val hasWebsite = normalizedTypes.contains("website")
        // Article, BlogPosting and NewsArticle also set the WebPage flag.
        val hasWebPage = normalizedTypes.contains("webpage") || normalizedTypes.contains("article") ||
                normalizedTypes.contains("blogposting") || normalizedTypes.contains("newsarticle")
        val hasBreadcrumb = normalizedTypes.contains("breadcrumblist")
        val hasProduct = normalizedTypes.contains("product")
        val hasFaq = normalizedTypes.contains("faqpage")
        val hasHowTo = normalizedTypes.contains("howto")
        val hasLocalBusiness = normalizedTypes.contains("localbusiness")
        // Person is shown in the report but earns no points.
        val hasPerson = normalizedTypes.contains("person")

        // The awards can total 104, so a page with every type and field listed here is capped to
        // 100.
        var score = 0
        if (allNodes.isNotEmpty()) score += 20
        // A page with no JSON-LD at all still gets these 8 points, because it has zero invalid
        // blocks. Such a page scores 8 and is rated Low.
        if (invalidJsonLdBlocks == 0) score += 8
        if (hasOrganization) score += 8
        if (hasWebsite) score += 8
        if (hasWebPage) score += 10
        if (hasBreadcrumb) score += 8
        if (hasProduct) score += 6
        if (hasFaq) score += 6
        if (hasHowTo) score += 6
        if (hasLocalBusiness) score += 6
        if (nodesWithContext > 0) score += 8
        if (nodesWithId > 0) score += 5
        if (nodesWithName > 0) score += 5

        score = score.coerceAtMost(100)
        val level = when {
            score >= 80 -> "High"
            score >= 55 -> "Medium"
            else -> "Low"
        }

        // The microdata words are searched in the raw HTML, so words in text or scripts also set
        // that flag. RDFa needs an attribute in a tag: a meta tag with property="og:..." matches
        // the RDFa pattern.
        val hasMicrodata = Regex("\\bitemscope\\b|\\bitemtype\\b|\\bitemprop\\b", RegexOption.IGNORE_CASE)
            .containsMatchIn(body)

        // The pattern needs a tag opening, then any attributes, then whitespace before typeof,
        // property, vocab or prefix followed by "=".
        val hasRdfa = Regex("<[a-z][^>]*\\s(typeof|property|vocab|prefix)\\s*=", RegexOption.IGNORE_CASE)
            .containsMatchIn(body)

        return buildString {
            appendLine("AI SCHEMA")
            appendLine()
            appendLine("URL:")
            appendLine("• $finalUrl")
            appendLine("Host:")
            appendLine("• ${if (host.isBlank()) "Unknown" else host}")
            appendLine()
            appendLine("Structured data blocks:")
            appendLine("• JSON-LD blocks found: ${jsonLdScripts.size}")
            appendLine("• Object blocks: $objectBlocks")
            appendLine("• Array blocks: $arrayBlocks")
            appendLine("• Parsed nodes: ${allNodes.size}")
            appendLine("• Invalid JSON-LD blocks: $invalidJsonLdBlocks")
            appendLine("• Empty JSON-LD blocks: $emptyJsonLdBlocks")
            appendLine("• Microdata present: ${if (hasMicrodata) "YES" else "NO"}")
            appendLine("• RDFa present: ${if (hasRdfa) "YES" else "NO"}")
            appendLine()
            appendLine("Schema coverage:")
            appendLine("• Organization: ${if (hasOrganization) "YES" else "NO"}")
            appendLine("• WebSite: ${if (hasWebsite) "YES" else "NO"}")
            appendLine("• WebPage/Article: ${if (hasWebPage) "YES" else "NO"}")
            appendLine("• BreadcrumbList: ${if (hasBreadcrumb) "YES" else "NO"}")
            appendLine("• Product: ${if (hasProduct) "YES" else "NO"}")
            appendLine("• FAQPage: ${if (hasFaq) "YES" else "NO"}")
            appendLine("• HowTo: ${if (hasHowTo) "YES" else "NO"}")
            appendLine("• LocalBusiness: ${if (hasLocalBusiness) "YES" else "NO"}")
            appendLine("• Person: ${if (hasPerson) "YES" else "NO"}")
            appendLine()
            appendLine("Field coverage:")
            appendLine("• Nodes with @context: $nodesWithContext")
            appendLine("• Nodes with @id: $nodesWithId")
            appendLine("• Nodes with url: $nodesWithUrl")
            appendLine("• Nodes with name: $nodesWithName")
            appendLine("• Nodes with description: $nodesWithDescription")
            appendLine("• Nodes with image: $nodesWithImage")
            appendLine("• Nodes with author: $nodesWithAuthor")
            appendLine("• Nodes with publisher: $nodesWithPublisher")
            appendLine("• Nodes with headline: $nodesWithHeadline")
            appendLine("• Nodes with mainEntityOfPage: $nodesWithMainEntity")
            appendLine("• Nodes with datePublished: $nodesWithDatePublished")
            appendLine("• Nodes with dateModified: $nodesWithDateModified")
            appendLine("• Nodes with brand: $nodesWithBrand")
            appendLine("• Nodes with sku: $nodesWithSku")
            appendLine("• Nodes with offers: $nodesWithOffers")
            appendLine("• Nodes with aggregateRating: $nodesWithAggregateRating")
            appendLine()
            appendLine("Detected schema types:")
            if (allTypes.isEmpty()) {
                appendLine("• N/A")
            } else {
                // Only the first 30 distinct types, in the order they were found, are listed.
                allTypes.take(30).forEach { typeName ->
                    appendLine("• $typeName")
                }
            }
            appendLine()
            appendLine("Score:")
            appendLine("• $score/100")
            appendLine("Overall:")
            appendLine("• $level AI schema readiness")
        }
    }

    /**
     * Scores indexing, metadata and social markup. Most checks are substring searches over the raw
     * HTML rather than over parsed elements, so words in text, comments or scripts can also set
     * them.
     */
    fun buildReadinessReport(
        document: Document,
        html: String,
        targetUrl: String,
        host: String
    ): String {
        // Any appearance of the MIME string in the markup sets the flag, even if the script
        // holding it is empty or invalid.
        val hasJsonLd = html.contains("application/ld+json", ignoreCase = true)
        // The word-boundary "og:" regex matches anywhere in the markup and already covers both
        // quoted property forms tested before it.
        val hasOpenGraph = html.contains("property=\"og:", ignoreCase = true) ||
                html.contains("property='og:", ignoreCase = true) ||
                Regex("\\bog:", RegexOption.IGNORE_CASE).containsMatchIn(html)
        val hasTwitterCard = html.contains("twitter:", ignoreCase = true)
        val hasSchemaOrg = html.contains("schema.org", ignoreCase = true)

        // Unlike analyzePage, this reads the raw href without resolving it, but only blankness is
        // used.
        val canonical = document.selectFirst("link[rel=canonical]")?.attr("href")?.trim().orEmpty()
        val robots = document.selectFirst("meta[name=robots]")
            ?.attr("content")
            ?.trim()
            .orEmpty()

        // The robots content is searched as a substring. A page with no robots meta has neither
        // flag and earns the 14 points awarded for their absence.
        val noIndex = robots.contains("noindex", ignoreCase = true)
        val noFollow = robots.contains("nofollow", ignoreCase = true)

        val title = document.title().trim()
        val metaDescription = document.selectFirst("meta[name=description]")
            ?.attr("content")
            ?.trim()
            .orEmpty()

        val h1Count = document.select("h1").size
        // The search ignores case, so "faqpage" anywhere in the HTML, for example inside a URL,
        // also counts.
        val hasFaqSignals = html.contains("FAQPage", ignoreCase = true) ||
                html.contains("frequently asked", ignoreCase = true) ||
                html.contains("\u010desta pitanja", ignoreCase = true)
        val hasHowToSignals = html.contains("HowTo", ignoreCase = true) ||
                html.contains("how to", ignoreCase = true) ||
                html.contains("kako", ignoreCase = true)
        val lang = document.selectFirst("html")?.attr("lang")?.trim().orEmpty()

        // The thirteen awards add up to exactly 100. For example, title, description, canonical,
        // lang, H1 and JSON-LD alone give 10+8+8+6+8+15 = 55, which is Medium.
        var score = 0
        if (!title.isBlank()) score += 10
        if (!metaDescription.isBlank()) score += 8
        if (!canonical.isBlank()) score += 8
        if (!lang.isBlank()) score += 6
        if (h1Count > 0) score += 8
        if (hasJsonLd) score += 15
        if (hasSchemaOrg) score += 10
        if (hasOpenGraph) score += 8
        if (hasTwitterCard) score += 5
        if (!noIndex) score += 10
        if (!noFollow) score += 4
        if (hasFaqSignals) score += 4
        if (hasHowToSignals) score += 4
        score = score.coerceAtMost(100)

        val level = when {
            score >= 80 -> "High"
            score >= 55 -> "Medium"
            else -> "Low"
        }

        val hostLabel = if (host.isBlank()) "Unknown" else host

        return buildString {
            appendLine("AI READINESS")
            appendLine()
            appendLine("URL:")
            appendLine("• $targetUrl")
            appendLine("Host:")
            appendLine("• $hostLabel")
            appendLine()
            appendLine("Structured and social signals:")
            appendLine("• JSON-LD: ${if (hasJsonLd) "YES" else "NO"}")
            appendLine("• Open Graph: ${if (hasOpenGraph) "YES" else "NO"}")
            appendLine("• Twitter Cards: ${if (hasTwitterCard) "YES" else "NO"}")
            appendLine("• Schema.org found: ${if (hasSchemaOrg) "YES" else "NO"}")
            appendLine()
            appendLine("Indexing and page signals:")
            appendLine("• Canonical present: ${if (!canonical.isBlank()) "YES" else "NO"}")
            appendLine("• Robots meta present: ${if (!robots.isBlank()) "YES" else "NO"}")
            appendLine("• noindex: ${if (noIndex) "YES" else "NO"}")
            appendLine("• nofollow: ${if (noFollow) "YES" else "NO"}")
            appendLine("• Title present: ${if (!title.isBlank()) "YES" else "NO"}")
            appendLine("• Meta description present: ${if (!metaDescription.isBlank()) "YES" else "NO"}")
            appendLine("• H1 present: ${if (h1Count > 0) "YES" else "NO"}")
            appendLine("• HTML lang present: ${if (!lang.isBlank()) "YES" else "NO"}")
            appendLine("• FAQ signals: ${if (hasFaqSignals) "YES" else "NO"}")
            appendLine("• How-to signals: ${if (hasHowToSignals) "YES" else "NO"}")
            appendLine()
            appendLine("Score:")
            appendLine("• $score/100")
            appendLine("Overall:")
            appendLine("• $level AI readiness")
        }
    }

    /**
     * Runs the whole pipeline for one URL and returns the combined text. Network failures thrown
     * by execute() reach the caller.
     */
    fun buildFullReport(
        client: OkHttpClient,
        targetUrl: String
    ): String {
        val request = Request.Builder()
            .url(targetUrl)
            .header("User-Agent", "Mozilla/5.0 (Android) WebTest/1.0")
            .get()
            .build()

        // Starts as the requested URL and is replaced inside the response block by the URL OkHttp
        // actually ended on.
        var redirectedUrl = targetUrl
        // use() closes the response after the body is read. The status code is not checked, so an
        // error page's body is analyzed like any other page.
        val body = client.newCall(request).execute().use { response ->
            redirectedUrl = response.request.url.toString()
            // A missing body becomes an empty string, which Jsoup parses into an empty document,
            // so every report still renders, with low scores.
            response.body?.string().orEmpty()
        }
        // Passing the final URL as base URI is what lets "abs:href" in analyzePage resolve
        // relative canonical links.
        val document: Document = Jsoup.parse(body, redirectedUrl)

        // Jsoup.parse was given the URL after redirects as its base URI, and location() reports
        // that base URI. The fallback covers an exception.
        val finalUrl = runCatching { document.location() }.getOrDefault(targetUrl)
        // A URL with no host gives an empty string, which every section prints as "Unknown".
        val host = runCatching { URI(finalUrl).host.orEmpty() }.getOrDefault("")

        // analyzePage works on a clone for its text extraction, so the document passed on to the
        // next two sections keeps its script tags.
        val pageReport = analyzePage(document, finalUrl, host)
        // The raw body, not the parsed document, is what the microdata and RDFa patterns search.
        val structuredDataReport = analyzeStructuredData(document, body, finalUrl, host)

        return buildString {
            appendLine("AI FULL REPORT")
            appendLine()
            appendLine("What this analysis measures:")
            appendLine("• This AI report analyzes the tested page for content quality, structured data and AI-readiness signals.")
            appendLine("• Most checks are page based because they inspect the final HTML, visible content, headings, metadata and schema on the tested URL.")
            appendLine("• Some signals also reflect wider site quality, such as canonical usage, robots instructions and social graph support.")
            appendLine("• The goal is to estimate how understandable, extractable and reusable the page is for AI systems, search engines and answer engines.")
            appendLine()
            appendLine(pageReport)
            appendLine()
            appendLine(structuredDataReport)
            appendLine()
            // append, not appendLine, is used because the section already ends with a newline.
            append(buildReadinessReport(document, body, finalUrl, host))
        }
    }
}
