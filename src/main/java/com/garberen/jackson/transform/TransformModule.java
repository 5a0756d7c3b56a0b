/*
 * Jackson module that creates Transforms and keeps them by the Type they were created for; each
 * Transform registers its own serializer and deserializer here when it is created. The single-type
 * overloads use the type as its own builder.
 */
package com.garberen.jackson.transform;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.module.SimpleModule;

import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.Map;

public class TransformModule extends SimpleModule
{
    private Map<Type, Transform> _transforms;

    public TransformModule()
    {
        super("JacksonTransform");
        _transforms = new HashMap();
    }

    /**
     * Synchronized so two callers cannot both register the same type; a second transform for an
     * equal Type throws DuplicateTransformException and leaves the first in place.
     */
    private synchronized <T, B> Transform<T, B> createTransform(Type type, Type builderType)
    {
        Transform<T, B> result = _transforms.get(type);
        if(null != result) {
            throw new DuplicateTransformException("Transform for "+type+" already exists");
        }
        result = new Transform(type, builderType, this);
        _transforms.put(type, result);
        return result;
    }

    public <T> Transform<T, T> createTransform(Class<T> type)
    {
        return createTransform(type, type);
    }

    public <T> Transform<T, T> createTransform(TypeReference<T> type)
    {
        return createTransform(type.getType(), type.getType());
    }

    public <T, B> Transform<T, B> createTransform(TypeReference<T> type, TypeReference<B> builderType)
    {
        return createTransform(type.getType(), builderType.getType());
    }

    public <T, B> Transform<T, B> createTransform(Class<T> type, Class<B> builderType)
    {
        return createTransform((Type)type, (Type)builderType);
    }

    public Transform getTransform(Type type)
    {
        return _transforms.get(type);
    }
    /**
     * Exact lookup; a subclass with no transform of its own gets null.
     */
    public <T> Transform<T, Object> getTransform(Class<T> type)
    {
        return _transforms.get(type);
    }
}
