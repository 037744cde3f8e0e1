/*
 * Abstract base for the element values, storing the ElementInfo that each subclass passes up
 * through its constructor.
 */
package app.reflect;

import element.ElementInfo;

import monitoring.annotations.AnnotationElement;

public abstract class ElementValue implements AnnotationElement {
    public final ElementInfo info;

    public ElementValue(final ElementInfo info) {
        super();
        this.info = info;
    }
}
