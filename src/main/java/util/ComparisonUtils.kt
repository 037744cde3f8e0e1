package util

/** Number helpers of the AI checks. */
object ComparisonUtils {
    /** [value], or [max] when it is larger (an upper bound only). */
    @JvmStatic
    fun limitTo(value: Int, max: Int): Int = value.coerceAtMost(max)
}
