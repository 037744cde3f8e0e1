package app.annotation;

import descriptors.AnnotationMarker;

import java.lang.annotation.Annotation;

/**
 * Wraps an {@link Annotation} instance as an {@link AnnotationMarker}.
 */
public final class AnnotationHolder implements AnnotationMarker {

    /** The annotation instance. */
    public final Annotation annotation;

    /**
     * Stores the annotation as given; null is not checked here.
     */
    public AnnotationHolder(Annotation annotation) {
        this.annotation = annotation;
    }
}
