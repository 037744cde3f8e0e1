/*
 * Appends an Int and a suffix to the builder and returns the whole text.
 */
package text

/** The closing step of a generated toString: the last value and the suffix. */
object ToStringHelper {
    @JvmStatic
    fun finish(builder: StringBuilder, value: Int, suffix: String): String =
        builder.append(value).append(suffix).toString()
}
