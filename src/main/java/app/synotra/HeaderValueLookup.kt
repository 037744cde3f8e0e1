package app.synotra

/**
 * Returns the first group of the captured regex found in the matched text, or null.
 */
internal class HeaderValueLookup(private val `$analysis`: Regex, private val i: Int) :
    Function1<MatchResult, String?> {
    override fun invoke(p1: MatchResult): String? = when (i) {
        // Searches only the matched text, not the whole input. Gives null when the regex or its
        // first group misses.
        0 -> `$analysis`.find(p1.value)?.groupValues?.getOrNull(1)
        else -> `$analysis`.find(p1.value)?.groupValues?.getOrNull(1)
    }
}
