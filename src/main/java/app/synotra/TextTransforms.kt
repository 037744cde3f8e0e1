/*
 * Gathers single-argument functions chosen by the index given at construction. invoke casts its
 * argument to the type its branch expects, so passing any other type throws a ClassCastException.
 * The branches are non-blank and length filters, trims, extractors that turn regex matches into
 * strings or pairs, handling of lines that begin with "sitemap:", HTML escaping for list items and
 * email table rows, and unwrapping a ContextWrapper to its base context.
 */
package app.synotra

import android.content.ContextWrapper
import app.monitoringserver.MonitoringEmailSender
import app.viewmodel.ViewModelInit
import com.example.webTest.monitoring.base.MetricResult

/**
 * Single-argument lambdas used when parsing page content and building reports, selected by [index].
 */
internal class TextTransforms(
    private val index: Int,
) : Function1<Any?, Any?> {
    override fun invoke(p1: Any?): Any? = when (index) {
        0 -> (p1 as String).isNotBlank()
        1 -> (p1 as String).trim()
        2 -> (p1 as String).isNotBlank()
        3 -> (p1 as String).isNotBlank()
        // Keeps pairs whose second value is 1 through 6; the range excludes 7, so a level of 0 or
        // 7 is dropped.
        4 -> (p1 as Pair<*, *>).second.let { (it as Number).toInt() } in 1..<7
        // Throws if the regex has no capturing group, because groupValues[1] is indexed directly.
        5 -> (p1 as MatchResult).groupValues[1].trim()
        6 -> (p1 as String).isNotBlank()
        7 -> (p1 as String).trim()
        // The match ignores case, so "Sitemap:" and "SITEMAP:" also pass.
        8 -> (p1 as String).startsWith("sitemap:", true)
        // Value after the first colon, empty when there is none
        9 -> (p1 as String).substringAfter(":", "").trim()
        10 -> (p1 as String).isNotBlank()
        11 -> {
            val m = p1 as MatchResult
            // A non-numeric level becomes 0, which the 1 through 6 filters in branches 4 and 12
            // then reject.
            val level = m.groupValues[1].toIntOrNull() ?: 0
            val text = stripTags(m.groupValues[2]).trim()
            Pair(level, text)
        }
        12 -> (p1 as Pair<*, *>).second.let { (it as Number).toInt() } in 1..<7
        13 -> (p1 as String).trim()
        14 -> (p1 as String).isNotBlank()
        15 -> {
            val m = p1 as MatchResult
            stripTags(m.groupValues[1]).trim()
        }
        16 -> (p1 as String).isNotBlank()
        17 -> {
            val m = p1 as MatchResult
            m.groupValues[1].trim() to
                stripTags(m.groupValues[2]).trim()
        }
        18 -> (p1 as String).trim()
        19 -> (p1 as String).trim()
        // Length counts UTF-16 units, so "abc" passes and "ab" is dropped.
        20 -> (p1 as String).length >= 3
        // "&" is replaced first, so the entities added by later replacements are not escaped
        // twice. For example, a&b<c becomes a&amp;b&lt;c, used as both href and link text.
        21 -> ("<li><a href=\"" + (p1 as String)
            .replace("&", "&amp;")
            .replace("<", "&lt;")
            .replace(">", "&gt;")
            .replace("\"", "&quot;") + "\">" + p1
                .replace("&", "&amp;")
                .replace("<", "&lt;")
                .replace(">", "&gt;")
                .replace("\"", "&quot;") + "</a></li>")
        // Trailing punctuation left by the match is removed, so "word)." becomes "word".
        22 -> (p1 as MatchResult).value.trim().trimEnd('.', ',', ';', ')', ']')
        23 -> {
            val metric = p1 as MetricResult
            val label = MonitoringEmailSender.escapeHtml(metric.label)
            val status = MonitoringEmailSender.escapeHtml(metric.status.name)
            val value = MonitoringEmailSender.escapeHtml(metric.value)
            // A null message is shown as "-" so the table cell is never empty.
            val message = MonitoringEmailSender.escapeHtml(metric.message ?: "-")
            """
            <tr>
                <td style="padding:10px;border:1px solid #d9dde7;font-weight:700;">$label</td>
                <td style="padding:10px;border:1px solid #d9dde7;">$status</td>
                <td style="padding:10px;border:1px solid #d9dde7;">$value</td>
                <td style="padding:10px;border:1px solid #d9dde7;">$message</td>
            </tr>
            """.trimIndent()
        }
        // Unlike branch 5, this returns null instead of throwing when group 1 is absent.
        24 -> (p1 as MatchResult).groupValues.getOrNull(1)?.trim()
        25 -> (p1 as String).isNotBlank()
        // Anything other than a ContextWrapper yields null; branch 27 and the else branch do the
        // same.
        26 -> if (p1 is ContextWrapper) p1.baseContext else null
        27 -> if (p1 is ContextWrapper) p1.baseContext else null
        // The argument is ignored; a new ViewModelInit is built on each call.
        28 -> ViewModelInit()
        else -> (p1 as? ContextWrapper)?.baseContext
    }
}
