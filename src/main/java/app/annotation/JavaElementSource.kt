package app.annotation

import app.descriptors.AnnotationMarker
import app.reflect.ValueBase

/**
 * Marks an annotation source by the Java element it wraps, shown in toString.
 */
class JavaElementSource(val javaElement: ValueBase) : AnnotationMarker {
    override fun toString() =
        "${JavaElementSource::class.java.name}: $javaElement"
}
