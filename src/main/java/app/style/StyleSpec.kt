/*
 * Describes a named spec with a size, plus index-based lookups for element names, nested specs and
 * flags.
 */
package app.style

import document.DocumentParser

interface StyleSpec {

    val name: String

    fun getString(index: Int): String?

    val isEnabled: Boolean
    fun withLevel(index: Int): StyleSpec?

    fun hasFlag(index: Int): Boolean

    val size: Int

    val base: DocumentParser?
}
