/*
 * Holds four flags of one robots meta tag. The camel-cased getters return the same values under
 * other names, so both spellings read the same state.
 */
package app.readiness

/** The directives of one robots meta tag that limit indexing or quoting. */
data class RobotsMetaDirectives(
    val noindex: Boolean,
    val nosnippet: Boolean,
    val maxSnippetZero: Boolean,
    val maxImagePreviewNone: Boolean
) {
    // The names the readiness report reads.
    val noIndex get() = noindex
    val noSnippet get() = nosnippet
    val maxSnippet get() = maxSnippetZero
    val maxImagePreview get() = maxImagePreviewNone
}
