/*
 * Carries a fetch outcome as a success flag, the fetched HTML, or an error message.
 */
package app.monitoring

data class FetchResult(
    val success: Boolean,
    val html: String?,
    val errorMessage: String?
)
