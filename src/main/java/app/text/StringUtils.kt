package app.text

object StringUtils {
    fun isBlank(text: String): Boolean = text.isBlank()
}
