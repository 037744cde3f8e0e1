/*
 * Static string and hash helpers for generated methods. combine adds the value to the hash and
 * then multiplies: value 5, hash 2, multiplier 31 gives (2 + 5) × 31 = 217, since an Int's hash is
 * itself.
 */
package util

/** String and hash helpers that the generated toString and hashCode methods share. */
object HashMixer {
    /**
     * A null value is appended as the text "null", as is a null text in wrapText.
     */
    @JvmStatic
    fun finish(builder: StringBuilder, value: String?, suffix: String): String =
        builder.append(value).append(suffix).toString()

    /** One step of a generated hashCode: adds [value]'s hash to [hash], then multiplies. */
    @JvmStatic
    fun combine(value: Int, hash: Int, multiplier: Int): Int = (hash + Integer.hashCode(value)) * multiplier

    /** [prefix], [text] and [suffix] joined. */
    @JvmStatic
    fun wrapText(prefix: String, text: String?, suffix: String): String = prefix + text + suffix

    /** [prefix], [number] and [suffix] joined. */
    @JvmStatic
    fun wrapNumber(number: Int, prefix: String, suffix: String): String = prefix + number + suffix
}
