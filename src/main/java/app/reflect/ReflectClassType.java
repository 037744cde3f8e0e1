/*
 * Class-element view of one Class object: getType returns the wrapped class itself, which works
 * because Class implements Type, and getAnnotations always returns EmptyCollections.LIST, so no
 * annotations are ever reported.
 */
package app.reflect;

import collections.EmptyCollections;

import java.lang.reflect.Type;
import java.util.Collection;

import monitoring.annotations.ClassElement;

public final class ReflectClassType extends Feature implements ClassElement {
    public final Class<?> type;

    public ReflectClassType(final Class<?> type) {
        super();
        this.type = type;
    }

    @Override
    public Type getType() {
        return this.type;
    }

    @Override
    public Collection getAnnotations() {
        return EmptyCollections.LIST;
    }
}
