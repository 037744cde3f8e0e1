package app.synotra

import app.sort.TopicSorter
import java.util.Comparator

/**
 * Comparators that break ties between map entries by key, or order items by the string
 * form of a selector's result.
 */
internal class EntryComparator(private val i: Int, private val `$descending`: Any?) :
    Comparator<Any?> {
    /**
     * In the else branch, `$descending` must be a selector. Its results compare as strings, so 10
     * orders before 9.
     */
    override fun compare(o1: Any?, o2: Any?): Int = when (i) {
        0 -> {
            val d = (`$descending` as TopicSorter).compare(o1, o2)
            // Key order decides only when the sorter reports a tie. Keys must be mutually
            // Comparable, and null keys sort first.
            if (d != 0) d
            else compareValues((o1 as Map.Entry<*, *>).key as Comparable<*>?, (o2 as Map.Entry<*, *>).key as Comparable<*>?)
        }
        1 -> {
            val d = (`$descending` as TopicSorter).compare(o1, o2)
            if (d != 0) d
            else compareValues((o1 as Map.Entry<*, *>).key as Comparable<*>?, (o2 as Map.Entry<*, *>).key as Comparable<*>?)
        }
        else -> compareValues(
            (`$descending` as (Any?) -> Any)((o1 as Any)).toString(),
            (`$descending` as (Any?) -> Any)((o2 as Any)).toString(),
        )
    }
}
