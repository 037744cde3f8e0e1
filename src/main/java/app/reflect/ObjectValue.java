/*
 * Element value carrying an arbitrary Object as its payload, next to the ElementInfo kept by the
 * ElementValue base.
 */
package app.reflect;

import element.ElementInfo;

import monitoring.annotations.AnnotationElement;

public final class ObjectValue extends ElementValue implements AnnotationElement {
    public final Object value;

    public ObjectValue(final ElementInfo info, final Object value) {
        super(info);
        this.value = value;
    }

}
