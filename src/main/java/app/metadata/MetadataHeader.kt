/*
 * Holds a metadata kind with an optional version, optional string arrays, a package name and
 * integer flags.
 */
package app.metadata

import version.MetadataVersion

class MetadataHeader(
    val kind: MetadataKind,
    val version: MetadataVersion?,
    val data: Array<String>?,
    val strings: Array<String>?,
    val extraStrings: Array<String>?,
    val packageName: String?,
    val extraFlags: Int,
) {

    /**
     * Prints only kind and version, leaving the arrays and flags out.
     */
    override fun toString(): String = "$kind version=$version"
}
