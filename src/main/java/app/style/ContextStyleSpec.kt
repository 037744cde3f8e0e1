/*
 * Wraps a StyleSpecImpl together with a class and delegates all StyleSpec members to it except
 * name. The name gets the class's simple name appended in angle brackets, for example Box<Int>.
 */
package app.style

import kotlin.reflect.KClass

internal class ContextStyleSpec(
    val original: StyleSpecImpl,
    val kClass: KClass<*>
) : StyleSpec by original {
    override val name: String = "${original.name}<${kClass.simpleName}>"

    override fun equals(other: Any?): Boolean {
        if (other !is ContextStyleSpec) return false
        return original == other.original &&
                kClass == other.kClass
    }


    /**
     * Equal wrappers have the same kClass and equal originals, which share a serial name, so their
     * hash codes agree.
     */
    override fun hashCode(): Int = kClass.hashCode() * 31 + name.hashCode()

    override fun toString(): String = "ContextDescriptor(kClass: $kClass, original: $original)"
}
