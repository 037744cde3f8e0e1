/*
 * Defines a file-private holder for a list of untyped, nullable metrics.
 */
package app.uptime

private data class HttpMeasureResult(
    val metrics: List<Any?>
)
