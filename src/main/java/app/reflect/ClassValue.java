/*
 * Element value carrying a Class object as its payload, next to the ElementInfo kept by the
 * ElementValue base.
 */
package app.reflect;

import element.ElementInfo;

import monitoring.annotations.AnnotationElement;

public final class ClassValue extends ElementValue implements AnnotationElement {
    public final Class<?> type;

    public ClassValue(final ElementInfo info, final Class<?> type) {
        super(info);
        this.type = type;
    }

}
