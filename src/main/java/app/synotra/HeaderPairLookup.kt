package app.synotra

/**
 * Pairs the first groups of two regexes found in the matched text, using empty strings when absent.
 */
internal class HeaderPairLookup(
    private val `$primaryLookup`: Regex,
    private val `$fallbackLookup`: Regex,
    private val i: Int,
) : Function1<MatchResult, Pair<String?, String?>> {
    override fun invoke(p1: MatchResult): Pair<String?, String?> = when (i) {
        // Each regex searches only the matched text. A miss on one side gives "" for that side
        // alone, so neither value is ever null.
        0 -> (`$primaryLookup`.find(p1.value)?.groupValues?.getOrNull(1) ?: "") to (`$fallbackLookup`.find(p1.value)?.groupValues?.getOrNull(1) ?: "")
        else -> (`$primaryLookup`.find(p1.value)?.groupValues?.getOrNull(1) ?: "") to (`$fallbackLookup`.find(p1.value)?.groupValues?.getOrNull(1) ?: "")
    }
}
