/*
 * Fetches a web page from a URL the user enters, inspects its JSON-LD structured data and shows a
 * text report with a 0 to 100 readiness score. onCreateView restores the input, result and loading
 * flag from the view model's keyed state. It routes button clicks to viewModel.runCheck and sets
 * viewModel.check so a check runs schemaFetchTask with this fragment and the URL. The report text
 * appears whenever "last_result" changes in that state. analyzeUrl blocks on network I/O through
 * Jsoup's get() and sends a short summary through saveResult, which sends only while the fragment
 * is attached.
 */
package com.example.webTest.ai

import report.ReportSender
import viewmodel.AiViewModel
import audit.AuditType
import com.example.webTest.R
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.fragment.app.viewModels
import java.net.URI
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject
import org.jsoup.Jsoup
import app.readiness.schemaFetchTask
import kotlin.jvm.internal.Ref

class AiSchemaFragment : Fragment() {

    /**
     * These three views are assigned in onCreateView; reading them before that throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var inputUrl: EditText
    private lateinit var btnCheck: Button
    private lateinit var txtResult: TextView

    /**
     * Scoped to this fragment by viewModels(), so its state outlives view recreation, and
     * onCreateView reads it back.
     */
    private val viewModel: AiViewModel by viewModels()

    companion object {
        // Caps the "Types detected" list; with 62 unique types, 50 are listed followed by "... +12
        // more".
        private const val MAX_TYPES_SHOWN = 50
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val view = inflater.inflate(R.layout.fragment_ai_schema, container, false)

        inputUrl = view.findViewById(R.id.inputUrl)
        btnCheck = view.findViewById(R.id.btnCheck)
        txtResult = view.findViewById(R.id.txtResult)

        // A missing or non-String "last_input" value leaves the field empty instead of failing the
        // cast.
        inputUrl.setText(viewModel.state.get<Any>("last_input") as? String ?: "")

        // Puts back a result computed before the view was recreated.
        if (viewModel.result().isNotBlank()) {
            txtResult.text = viewModel.result()
        }

        // The button is disabled only when "is_loading" is exactly true; a missing or non-Boolean
        // value leaves it enabled.
        btnCheck.isEnabled = (viewModel.state.get<Any>("is_loading") as? Boolean) != true
        // The placeholder is shown only while loading with no result yet, so it never hides an
        // earlier report.
        if ((viewModel.state.get<Any>("is_loading") as? Boolean) == true && viewModel.result().isBlank()) {
            txtResult.text = "Checking structured data (JSON-LD)..."
        }

        // The URL is read from the field at click time, not when the listener is attached.
        btnCheck.setOnClickListener { viewModel.runCheck(inputUrl.text.toString()) }
        // The check runs as schemaFetchTask, and its result shows when it is saved.
        viewModel.check = { url -> schemaFetchTask(this@AiSchemaFragment, Ref.ObjectRef<String>().apply { element = url }) }
        // Null or blank values are ignored, so a cleared result does not wipe the text already on
        // screen.
        viewModel.state.getLiveData<String>("last_result").observe(this) { if (!it.isNullOrBlank()) txtResult.text = it }

        return view
    }

    /**
     * Builds the full report text for one URL and returns it. With ignoreHttpErrors, 4xx and 5xx
     * pages are parsed like any other page. Connection failures and the 12-second timeout throw
     * out of this method, because nothing here catches them.
     */
    fun analyzeUrl(input: String): String {
        val doc = Jsoup.connect(input)
            .userAgent("Mozilla/5.0 (Android) webTest/1.0")
            .ignoreHttpErrors(true)
            .timeout(12000)
            .get()

        // location() is the address after redirects; if it fails, the typed input is reported
        // instead.
        val finalUrlResolved = runCatching { doc.location() }.getOrDefault(input)
        // An unparsable URI or one without a host gives an empty string, which the report prints
        // as "Unknown".
        val host = runCatching { URI(finalUrlResolved).host.orEmpty() }.getOrDefault("")

        val scripts = doc.select("script[type=application/ld+json]")
        // With no JSON-LD scripts, a one-line summary is saved and the method returns early, with
        // no score computed.
        if (scripts.isEmpty()) {
            saveResult(finalUrlResolved, "Schemas found: 0\n")
            return buildString {
                append("❌ No JSON-LD structured data found!\n\n")
                append("Recommendations:\n")
                append("• Add JSON-LD for Organization and WebSite.\n")
                append("• Add WebPage/Article/Product schema depending on page type.\n")
                append("• Use valid @context and @type values.\n")
            }
        }

        var objectBlocks = 0
        var arrayBlocks = 0
        var invalidBlocks = 0
        var emptyBlocks = 0

        // Collects every schema object found across all blocks; all counts and types below are
        // taken from this list.
        val nodes = ArrayList<JSONObject>(64)

        // A non-empty @graph stands in for its wrapper: only its object entries are added, so a
        // wrapper holding @context plus two graph items adds 2 nodes, and the wrapper's own
        // @context is not counted. An empty or missing @graph adds the object itself.
        fun addNode(obj: JSONObject) {
            // support @graph
            val graph = obj.optJSONArray("@graph")
            if (graph != null && graph.length() > 0) {
                for (i in 0 until graph.length()) {
                    val g = graph.optJSONObject(i) ?: continue
                    nodes.add(g)
                }
            } else {
                nodes.add(obj)
            }
        }

        for (s in scripts) {
            // Whitespace-only scripts count as empty, not invalid, and are reported separately.
            val raw = s.data().trim()
            if (raw.isEmpty()) {
                emptyBlocks++
                continue
            }

            // Only text starting with "{" or "[" is parsed. Anything else, and any parse
            // exception, yields null.
            val json = run {
                val t = raw.trim()
                if (t.isBlank()) {
                    null
                } else {
                    runCatching {
                        when {
                            t.startsWith("{") -> JSONObject(t)
                            t.startsWith("[") -> JSONArray(t)
                            else -> null
                        }
                    }.getOrNull()
                }
            }

            // Unparsable blocks are skipped here but still lower the score further down.
            if (json == null) {
                invalidBlocks++
                continue
            }

            when (json) {
                is JSONObject -> {
                    objectBlocks++
                    addNode(json)
                }
                is JSONArray -> {
                    // Each object element of a top-level array also goes through addNode, so
                    // arrays of @graph wrappers are flattened too; non-object elements are
                    // skipped.
                    arrayBlocks++
                    for (i in 0 until json.length()) {
                        val o = json.optJSONObject(i) ?: continue
                        addNode(o)
                    }
                }
            }
        }

        // A key counts as present only with a usable value: blank strings, empty objects and empty
        // arrays count as missing, while numbers and booleans count as present.
        fun jsonHasField(o: JSONObject, key: String): Boolean {
            if (!o.has(key)) return false
            val v = o.opt(key)
            return when (v) {
                null -> false
                is String -> v.trim().isNotEmpty()
                is JSONObject -> v.length() > 0
                is JSONArray -> v.length() > 0
                else -> true
            }
        }

        // Extract @type values
        val allTypes = nodes
            .mapNotNull { n ->
                val t = n.opt("@type")
                // @type may be a single string or an array; array entries are trimmed and blanks
                // dropped, and any other form contributes no types. distinct keeps first-seen
                // order and is case-sensitive, so "Person" and "person" are both listed.
                when (t) {
                    is String -> listOf(t)
                    is JSONArray -> buildList {
                        for (i in 0 until t.length()) {
                            val v = t.optString(i, "").trim()
                            if (v.isNotEmpty()) add(v)
                        }
                    }
                    else -> emptyList()
                }
            }
            .flatten()
            .map { it.trim() }
            .filter { it.isNotEmpty() }
            .distinct()

        // Field coverage (simple and reliable)
        var nodesWithName = 0
        var nodesWithUrl = 0
        var nodesWithId = 0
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
        var nodesWithContext = 0

        for (n in nodes) {
            if (jsonHasField(n, "@context")) nodesWithContext++
            if (jsonHasField(n, "@id")) nodesWithId++
            if (jsonHasField(n, "url")) nodesWithUrl++
            if (jsonHasField(n, "name")) nodesWithName++
            if (jsonHasField(n, "description")) nodesWithDescription++
            if (jsonHasField(n, "image")) nodesWithImage++
            if (jsonHasField(n, "author")) nodesWithAuthor++
            if (jsonHasField(n, "publisher")) nodesWithPublisher++
            if (jsonHasField(n, "headline")) nodesWithHeadline++
            if (jsonHasField(n, "mainEntityOfPage")) nodesWithMainEntity++
            if (jsonHasField(n, "datePublished")) nodesWithDatePublished++
            if (jsonHasField(n, "dateModified")) nodesWithDateModified++
            if (jsonHasField(n, "brand")) nodesWithBrand++
            if (jsonHasField(n, "sku")) nodesWithSku++
            if (jsonHasField(n, "offers")) nodesWithOffers++
            if (jsonHasField(n, "aggregateRating")) nodesWithAggregateRating++
        }

        // Matching is case-insensitive but exact, so a type is only recognised under these literal
        // names.
        val lowerTypes = allTypes.map { it.lowercase(Locale.ROOT) }.toSet()
        val hasOrganization = lowerTypes.contains("organization")
        val hasWebSite = lowerTypes.contains("website")
        // Any one of these four page-like types satisfies the WebPage check.
        val hasWebPage =
            lowerTypes.contains("webpage") ||
                lowerTypes.contains("article") ||
                lowerTypes.contains("blogposting") ||
                lowerTypes.contains("newsarticle")
        val hasBreadcrumb = lowerTypes.contains("breadcrumblist")
        val hasProduct = lowerTypes.contains("product")
        val hasFAQ = lowerTypes.contains("faqpage")
        val hasHowTo = lowerTypes.contains("howto")
        val hasLocalBusiness = lowerTypes.contains("localbusiness")
        val hasPerson = lowerTypes.contains("person")

        // Score, capped at 100
        var score = 0
        // Node count earns a tiered base, e.g. 5 nodes give 18 and 1 node gives 8.
        score += when {
            nodes.size >= 8 -> 24
            nodes.size >= 4 -> 18
            nodes.size >= 2 -> 12
            nodes.size >= 1 -> 8
            else -> 0
        }
        // Each invalid block costs 8, up to 24 in total. No lower bound is applied, so 3 invalid
        // blocks and no nodes give -24.
        if (invalidBlocks > 0) score -= (invalidBlocks * 8).coerceAtMost(24)
        // Example: 8 nodes with Organization, WebSite, WebPage and BreadcrumbList, plus @context,
        // @id and name, score 24+12+10+10+10+5+4+5 = 80.
        if (hasOrganization) score += 12
        if (hasWebSite) score += 10
        if (hasWebPage) score += 10
        if (hasBreadcrumb) score += 10
        if (hasProduct) score += 10
        if (hasFAQ) score += 8
        if (hasHowTo) score += 6
        if (hasLocalBusiness) score += 6
        if (nodesWithContext > 0) score += 5
        if (nodesWithId > 0) score += 4
        if (nodesWithName > 0) score += 5
        // Only an upper cap is applied, after all bonuses are added.
        score = score.coerceAtMost(100)

        // A score of 80 or more counts as High and 55 to 79 as Medium; anything below, including
        // negative scores, counts as Low.
        fun level(score: Int): String =
            when {
                score >= 80 -> "✅ High schema readiness"
                score >= 55 -> "⚠️ Medium schema readiness"
                else -> "❌ Low schema readiness"
            }

        return buildString {
            append("📦 AI Schema Report (JSON-LD)\n\n")
            append("URL: $finalUrlResolved\n")
            append("Host: ${if (host.isBlank()) "Unknown" else host}\n\n")

            append("Reliable checks:\n")
            // This count includes empty and invalid blocks, so it can exceed the object and array
            // counts combined.
            append("• JSON-LD blocks found: ${scripts.size}\n")
            append("• Object blocks: $objectBlocks\n")
            append("• Array blocks: $arrayBlocks\n")
            append("• Parsed JSON-LD nodes: ${nodes.size}\n")
            append("• Invalid JSON-LD blocks: $invalidBlocks\n")
            if (emptyBlocks > 0) append("• Empty JSON-LD blocks: $emptyBlocks\n")
            append("• Unique schema types: ${allTypes.size}\n\n")

            append("Types detected:\n")
            if (allTypes.isEmpty()) {
                append("• (No @type detected)\n")
            } else {
                val clipped = allTypes.take(MAX_TYPES_SHOWN)
                for (t in clipped) append("• $t\n")
                if (allTypes.size > MAX_TYPES_SHOWN) append("• ... +${allTypes.size - MAX_TYPES_SHOWN} more\n")
            }

            append("\nCoverage (reliable signals):\n")
            append("• Organization: ${if (hasOrganization) "Yes ✅" else "No ⚠️"}\n")
            append("• WebSite: ${if (hasWebSite) "Yes ✅" else "No ⚠️"}\n")
            append("• WebPage/Article: ${if (hasWebPage) "Yes ✅" else "No ⚠️"}\n")
            append("• BreadcrumbList: ${if (hasBreadcrumb) "Yes ✅" else "No ⚠️"}\n")
            append("• Product: ${if (hasProduct) "Yes ✅" else "No"}\n")
            append("• FAQPage: ${if (hasFAQ) "Yes ✅" else "No"}\n")
            append("• HowTo: ${if (hasHowTo) "Yes ✅" else "No"}\n")
            append("• LocalBusiness: ${if (hasLocalBusiness) "Yes ✅" else "No"}\n")
            append("• Person: ${if (hasPerson) "Yes ✅" else "No"}\n\n")

            append("Field coverage (reliable):\n")
            append("• Nodes with @context: $nodesWithContext\n")
            append("• Nodes with @id: $nodesWithId\n")
            append("• Nodes with url: $nodesWithUrl\n")
            append("• Nodes with name: $nodesWithName\n")
            append("• Nodes with description: $nodesWithDescription\n")
            append("• Nodes with image: $nodesWithImage\n")
            append("• Nodes with author: $nodesWithAuthor\n")
            append("• Nodes with publisher: $nodesWithPublisher\n")
            append("• Nodes with headline: $nodesWithHeadline\n")
            append("• Nodes with mainEntityOfPage: $nodesWithMainEntity\n")
            append("• Nodes with datePublished: $nodesWithDatePublished\n")
            append("• Nodes with dateModified: $nodesWithDateModified\n")
            append("• Nodes with brand: $nodesWithBrand\n")
            append("• Nodes with sku: $nodesWithSku\n")
            append("• Nodes with offers: $nodesWithOffers\n")
            append("• Nodes with aggregateRating: $nodesWithAggregateRating\n\n")

            append("Score: $score / 100\n")
            append("Overall: ${level(score)}\n\n")

            // Reaching here with no nodes means scripts existed, but none yielded an object: all
            // were empty, invalid, or arrays without objects.
            if (nodes.isEmpty()) {
                append("Recommendations:\n")
                append("• Add JSON-LD. Start with Organization + WebSite.\n")
                append("• Add WebPage, Article, Product, FAQPage or LocalBusiness depending on page purpose.\n")
            } else {
                append("Recommendations:\n")
                // The remaining advice is built from the same flags and counters shown in the
                // coverage section above.
                if (invalidBlocks > 0) append("• Fix invalid JSON-LD blocks ($invalidBlocks). Invalid blocks are ignored by crawlers.\n")
                if (nodesWithContext == 0) append("• Add valid @context declarations.\n")
                if (nodesWithName == 0) append("• Add name fields to main entities where relevant.\n")
                if (!hasOrganization) append("• Add Organization schema with name, url, logo and sameAs.\n")
                if (!hasWebSite) append("• Add WebSite schema with url and SearchAction if relevant.\n")
                if (!hasBreadcrumb) append("• Add BreadcrumbList on category, product and article pages.\n")
                if (!hasProduct) append("• If the page sells products, add Product schema.\n")
                if (hasProduct && nodesWithOffers == 0) append("• Product schema should include offers when applicable.\n")
                if (!hasFAQ) append("• If the page contains FAQs, add FAQPage schema.\n")
                if (!hasHowTo) append("• If the page explains steps, add HowTo schema.\n")
                if (!hasLocalBusiness) append("• If the site represents a physical business, add LocalBusiness schema.\n")
                append("• Keep types and fields consistent across templates.\n")
                append("• Prefer one maintainable JSON-LD graph per page when possible.\n")
            }
        }.also {
            // Only a compact summary is saved, not the full report. The joined type list is cut at
            // 300 characters, which can split a type name.
            val reportText = buildString {
                append("Score: $score/100\n")
                append("Overall: ${level(score)}\n")
                append("Blocks: ${scripts.size}\n")
                append("Nodes: ${nodes.size}\n")
                append("Invalid: $invalidBlocks\n")
                append("Unique types: ${allTypes.size}\n")
                append("Types: ${allTypes.joinToString(", ").take(300)}\n")
            }
            saveResult(finalUrlResolved, reportText)
        }
    }

    /**
     * Sends nothing if the fragment is detached or has no context. Any exception from ReportSender
     * is swallowed, so analyzeUrl still returns its report.
     */
    private fun saveResult(url: String, summary: String) {
        try {
            if (!isAdded) return
            context?.let { ctx ->
                ReportSender.send(
                    ctx,
                    AuditType.AI,
                    "AI Schema",
                    url,
                    summary
                )
            }
        } catch (e: Throwable) {
            // saving the report is best-effort
        }
    }
}
