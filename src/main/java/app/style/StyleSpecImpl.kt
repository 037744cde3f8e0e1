/*
 * Freezes an ElementBuilder's lists into arrays and answers the StyleSpec lookups by index:
 * getString gives the element name, withLevel gives the element's spec, and hasFlag gives its
 * optionality. isEnabled is always false. Equality checks the serial name, type parameters, size
 * and each element's name and base. The hash uses only the serial name, so equal specs hash alike.
 */
package app.style

import support.DescriptorMarker
import document.DocumentParser

internal class StyleSpecImpl(
    val serialName: String,
    override val base: DocumentParser,
    override val size: Int,
    typeParameters: List<StyleSpec>,
    builder: ElementBuilder
) : StyleSpec, DescriptorMarker {
    override val elementNameSet: Set<String> = HashSet(builder.elementNames)
    val elementNames: Array<String> = builder.elementNames.toTypedArray()
    val elementDescriptors: Array<StyleSpec> = builder.elementDescriptors.toTypedArray()
    private val elementAnnotations: Array<List<Annotation>> = builder.elementAnnotations.toTypedArray()
    val elementOptional: BooleanArray = builder.elementOptionality.toBooleanArray()
    /**
     * Maps each element name to its position; for example, the names [a, b] give {a=0, b=1}.
     */
    private val indexedNames = elementNames.withIndex().associate { it.value to it.index }

    override val name: String
        get() = serialName

    override fun getString(index: Int): String {
        return elementNames[index]
    }

    override val isEnabled: Boolean
        get() = false

    override fun withLevel(index: Int): StyleSpec {
        return elementDescriptors[index]
    }

    override fun hasFlag(index: Int): Boolean {
        return elementOptional[index]
    }


    val typeParameters = typeParameters.toTypedArray()
    /**
     * Computed once, on the first hashCode call, without synchronization; only serialName feeds
     * it.
     */
    private val hashCodeValue by lazy(LazyThreadSafetyMode.NONE) {
        buildString {
            append(serialName)
        }.hashCode()
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is StyleSpecImpl) return false
        if (serialName != other.serialName) return false
        if (!typeParameters.contentEquals(other.typeParameters)) return false
        if (size != other.size) return false
        // Elements are compared through other.withLevel by each nested spec's name and base, not
        // by full equality.
        for (i in 0 until size) {
            if (elementDescriptors[i].name != other.withLevel(i).name) return false
            if (elementDescriptors[i].base != other.withLevel(i).base) return false
        }

        return true
    }

    override fun hashCode(): Int = hashCodeValue

    override fun toString(): String =
        (0 until size).joinToString(prefix = "$serialName(", postfix = ")") { i -> "${withLevel(i).name}" }
}
