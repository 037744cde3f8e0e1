/*
 * Maps a class id to a binary class name, loads it through the given loader, and returns a
 * resolver only when both the class and its metadata header are found, else null.
 */
package app.annotation

import app.classloading.DocumentParser
import app.common.ClassResolver
import app.jvm.MetadataVersion
import app.naming.ClassId
import app.runtime.MetadataReader

class ClassLoaderFinder(val classLoader: ClassLoader) {
    fun findKotlinClass(classId: ClassId, jvmMetadataVersion: MetadataVersion): ClassResolver? {
        // Nested classes use '$' in binary names, so relative name A.B becomes A$B.
        val topLevelClassName = classId.relativeClassName.asString().replace('.', '$')
        val fqName = if (!classId.packageFqName.isRoot) {
            "${classId.packageFqName}.$topLevelClassName"
        } else {
            topLevelClassName
        }

        val clazz = DocumentParser.tryLoadClass(classLoader, fqName)

        return clazz?.let { MetadataReader.readHeader(it)?.let { loadedClass -> ClassResolver(15, loadedClass) } }
    }
}
