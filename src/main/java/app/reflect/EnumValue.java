/*
 * Element value carrying an enum constant as its payload, next to the ElementInfo kept by the
 * ElementValue base.
 */
package app.reflect;

import element.ElementInfo;

import monitoring.annotations.AnnotationElement;

public final class EnumValue extends ElementValue implements AnnotationElement {
    public final Enum<?> value;

    public EnumValue(final ElementInfo info, final Enum<?> value) {
        super(info);
        this.value = value;
    }

}
