package app.annotation

import app.metadata.MetadataHeader

class LoadedClass(val clazz: Class<*>, val header: MetadataHeader) {
    /**
     * Resource path of the class file, for example a.b.C becomes a/b/C.class.
     */
    val classFilePath: String
            @JvmName("getClassFilePath")
            get() = "${clazz.name.replace('.', '/')}.class"

    // Identity depends on the loaded class only, not on its header
    override fun equals(other: Any?): Boolean =
        other is LoadedClass && clazz == other.clazz

    /**
     * Hashes the class alone, consistent with equals.
     */
    override fun hashCode(): Int = clazz.hashCode()

    override fun toString(): String =
        "${LoadedClass::class.java.name}: $clazz"
}
