/*
 * Holds an HTTP status code, an optional content type and the final URL.
 */
package app.readiness

data class HeadInfo(
    val statusCode: Int,
    val contentType: String?,
    val finalUrl: String
)
