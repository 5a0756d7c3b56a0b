package com.garberen.jackson.transform;

import com.fasterxml.jackson.core.type.TypeReference;

import java.lang.reflect.Type;

/**
 * Used to wrap a Class supplied to Transform's put(name, class) method.
 */
public class ClassTypeReference<T> extends TypeReference<T>
{
    private Class<T> type;

    public ClassTypeReference(Class<T> type)
    {
        this.type = type;
    }

    /**
     * The generic type captured by TypeReference would only be the variable T here, so the wrapped
     * Class is returned instead.
     */
    public Type getType()
    {
        return type;
    }
}
