package util

/** String and hash helpers that the generated toString and hashCode methods share. */
object HashMixer {
    @JvmStatic
    fun finish(builder: StringBuilder, value: String?, suffix: String): String =
        builder.append(value).append(suffix).toString()
}
