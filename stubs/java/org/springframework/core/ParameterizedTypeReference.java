// Stand-in for Spring for Android 2.0's REST client (not served): only what net/ calls.
package org.springframework.core;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;

/** Subclass anonymously ({@code new ParameterizedTypeReference<List<Foo>>() {}}) to capture a generic type. */
public abstract class ParameterizedTypeReference<T> {

    private final Type type;

    protected ParameterizedTypeReference() {
        Class<?> c = getClass();
        while (c.getSuperclass() != ParameterizedTypeReference.class) {
            c = c.getSuperclass();
        }
        Type parent = c.getGenericSuperclass();
        if (!(parent instanceof ParameterizedType)) {
            throw new IllegalArgumentException("Type argument missing on " + getClass().getName());
        }
        this.type = ((ParameterizedType) parent).getActualTypeArguments()[0];
    }

    public Type getType() {
        return type;
    }

    @Override
    public String toString() {
        return "ParameterizedTypeReference<" + type.getTypeName() + ">";
    }
}
