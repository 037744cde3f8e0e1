/*
 * Element value whose payload is an Annotation instance; ElementValue keeps the ElementInfo, and
 * the annotation itself sits in the public final anno field.
 */
package app.reflect;

import element.ElementInfo;

import java.lang.annotation.Annotation;

import monitoring.annotations.AnnotationElement;

public final class AnnotationValue extends ElementValue implements AnnotationElement {
    public final Annotation anno;

    public AnnotationValue(final ElementInfo info, final Annotation anno) {
        super(info);
        this.anno = anno;
    }
}
