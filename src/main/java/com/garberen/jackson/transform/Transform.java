/*
 * Serializes and deserializes one target type through named properties, each read from an instance
 * by a ToProperty and stored into a builder by a FromProperty. The constructor registers a
 * serializer and a deserializer for the raw target class in the owning module. The put overloads
 * fill the property map and resolve fields, getters and setters by reflection when no lambdas are
 * given. Output writes one JSON object from this transform's properties and then from each
 * transform up the extend chain. Input creates a builder with newInstance, feeds each JSON field
 * to the matching property, and turns the builder into the result with buildInstance.
 */
package com.garberen.jackson.transform;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.JsonToken;
import com.fasterxml.jackson.core.JsonTokenId;
import com.fasterxml.jackson.core.ObjectCodec;
import com.fasterxml.jackson.core.TreeNode;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.JsonSerializer;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.fasterxml.jackson.databind.node.TreeTraversingParser;

import java.io.IOException;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.GenericArrayType;
import java.lang.reflect.Method;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

public class Transform<T, B>
{
    /**
     * Target type as registered, possibly parameterized; rawType is its erased Class, used for
     * reflection and as the key for the registered serializer and deserializer.
     */
    private Type type;
    private Class rawType;
    /**
     * Type the deserializer fills; when it equals type, the decoded object is the builder itself
     * and buildInstance returns it with no build step.
     */
    private Type builderType;
    private Class rawBuilderType;
    private TransformModule module;
    /**
     * Insertion-ordered, so JSON fields are written in the order of the put calls; a later put
     * under the same name replaces the Property but keeps the first position.
     */
    private Map<String, Property<T, Object, B>> properties;
    /**
     * When null, builders come from the no-argument constructor of rawBuilderType and the JSON is
     * streamed; when set, the whole value is first read as a tree so the callback can see it.
     */
    private NewInstance<B> constructor = null;
    private Function<B, T> build = null;
    /**
     * Transform of a supertype whose properties are written and looked up after this one's;
     * extend() checks that its raw types are assignable from ours.
     */
    private Transform<? super T, ? super B> extend;

    /**
     * Registration happens here, so the transform is active in the module as soon as it is
     * created, before any property is put.
     */
    protected Transform(Type type, Type builderType, TransformModule module)
    {
        this.type = type;
        this.builderType = builderType;
        this.module = module;
        this.rawType = getRawType(type);
        this.rawBuilderType = getRawType(builderType);
        this.properties = new LinkedHashMap();
        module.addSerializer(this.rawType, new CustomSerializer());
        module.addDeserializer(this.rawType, new CustomDeserializer());
    }

    public Transform<T, B> constructor(NewInstance<B> constructor)
    {
        this.constructor = constructor;
        return this;
    }

    public Transform<T, B> build(Function<B, T> build)
    {
        this.build = build;
        return this;
    }

    /**
     * Only raw classes are compared, so generic arguments are not checked; e.g. a Transform<Dog,
     * Dog> may extend a Transform<Animal, Animal> when Dog subclasses Animal.
     */
    public Transform<T, B> extend(Transform<? super T, ? super B> extend)
    {
        if(!extend.rawType.isAssignableFrom(rawType)) {
            throw new IllegalArgumentException(extend.type+" is not a superclass of "+type);
        }
        if(!extend.rawBuilderType.isAssignableFrom(rawBuilderType)) {
            throw new IllegalArgumentException(extend.builderType+" is not a superclass of "+builderType);
        }
        this.extend = extend;
        return this;
    }

    /**
     * The shorter overloads default the accessor name to the property name and wrap a Class in
     * ClassTypeReference, so every form ends in the four-argument put.
     */
    public <U> Transform<T, B> put(String propertyName, Class<U> propertyType)
    {
        return put(propertyName, propertyType, propertyName);
    }

    public <U> Transform<T, B> put(String propertyName,
                                   TypeReference<U> propertyType)
    {
        return put(propertyName, propertyType, propertyName);
    }

    public <U> Transform<T, B> put(String propertyName, Class<U> propertyType,
                                   String fromPropertyName)
    {
        return put(propertyName, new ClassTypeReference(propertyType), fromPropertyName);
    }

    public <U> Transform<T, B> put(String propertyName,
                                   TypeReference<U> propertyType,
                                   String fromPropertyName)
    {
        // We also need to set up mirroring field setter on the builder:
        Class rawPropertyType = getRawType(propertyType.getType());
        // Both accessors are resolved at this point, so a missing field, getter or setter throws
        // NoSuchPropertyException from put rather than during JSON processing; the erased property
        // type decides which members qualify.
        return put(propertyName, propertyType,
                   getToProperty(fromPropertyName, rawPropertyType),
                   getFromProperty(fromPropertyName, rawPropertyType));
    }

    /**
     * Read-only forms: with no FromProperty, a JSON value under this name is still parsed on input
     * but then dropped by Property.fromProperty.
     */
    public <U> Transform<T, B> put(String propertyName,
                                   Class<U> propertyType,
                                   ToProperty<T, U> toProperty)
    {
        return put(propertyName, propertyType, toProperty, null);
    }

    public <U> Transform<T, B> put(String propertyName,
                                   TypeReference<U> propertyType,
                                   ToProperty<T, U> toProperty)
    {
        return put(propertyName, propertyType, toProperty, null);
    }

    public <U> Transform<T, B> put(String propertyName,
                                   Class<U> propertyType,
                                   ToProperty<T, U> toProperty,
                                   FromProperty<B, U> fromProperty)
    {
        return put(propertyName, new ClassTypeReference(propertyType),
                   toProperty, fromProperty);
    }

    /**
     * Stores the lambdas as given without checks; a null ToProperty makes the property input-only,
     * because writeProperties skips it.
     */
    public <U> Transform<T, B> put(String propertyName,
                                   TypeReference<U> propertyType,
                                   ToProperty<T, U> toProperty,
                                   FromProperty<B, U> fromProperty)
    {
        properties.put(propertyName, new Property(toProperty, fromProperty,
                                                  propertyType));
        return this;
    }

    /**
     * The deserializer passes the JSON tree only when a constructor callback is set, otherwise
     * null. The default path needs an accessible no-argument constructor, and its exceptions reach
     * the caller.
     */
    public B newInstance(TreeNode json, ObjectCodec codec) throws Exception
    {
        if(null == constructor) {
            return (B)rawBuilderType.newInstance();
        } else {
            return constructor.newInstance(json,
                                           new WrappedObjectCodec(codec));
        }
    }

    /**
     * Uses the build function if set, otherwise a public no-argument method named build found by
     * reflection; the deserializer wraps any exception from either as an instantiation error.
     */
    public T buildInstance(B builder) throws Exception
    {
        if(type.equals(builderType)) return (T)builder;
        if(null == build) {
            Method buildMethod = rawBuilderType.getMethod("build");
            return (T)buildMethod.invoke(builder);
        }
        return build.apply(builder);
    }

    /**
     * The visited set is null when there is no extend chain, so every readable property is
     * written. With a chain, a name already claimed by a more specific transform is skipped. Null
     * values are omitted rather than written as JSON null.
     */
    private void writeProperties(T value, JsonGenerator gen, Set<String> visited) throws IOException
    {
        for (Map.Entry<String, Property<T, Object, B>> entry : properties.entrySet()) {
            if(!entry.getValue().hasToProperty()) continue;
            if(null != visited) {
                // Already written by a more specific transform:
                if(!visited.add(entry.getKey())) continue;
            }
            Object propertyValue = entry.getValue().toProperty(value);
            if(null == propertyValue) continue;
            gen.writeObjectField(entry.getKey(), propertyValue);
        }
    }

    private void serialize(T value,
                           JsonGenerator gen,
                           SerializerProvider serializers)
        throws IOException, JsonProcessingException
    {
        if(null == value) {
            gen.writeNull();
            return;
        }
        // Hands the value to the transform registered for its exact runtime class, so a field
        // declared as a supertype still gets the subtype's properties; a transform registered
        // under a parameterized Type never matches this Class lookup.
        Transform delegate = module.getTransform(value.getClass());
        if(null != delegate && this != delegate) {
            delegate.serialize(value, gen, serializers);
            return;
        }
        gen.writeStartObject();
        // Example: the child has id and name, and its extended parent has name and age. The child
        // pass adds id and name to visited, so the parent pass writes only age.
        Set<String> visited = null;
        if(null != extend) {
            visited = new HashSet();
        }
        // i counts hops along the extend chain; past 100 hops the chain is treated as cyclic and
        // writing stops with an exception.
        int i=0;
        for(Transform transform = this;
            null != transform;
            transform = transform.extend, i ++)
        {
            transform.writeProperties(value, gen, visited);
            if(i > 100) {
                throw new IllegalStateException("Recursive extend in transform of type "+type+"?");
            }
        }
        gen.writeEndObject();
    }

    /**
     * Adapter that lets Jackson reach the outer serialize for the raw target class.
     */
    private class CustomSerializer extends JsonSerializer<T>
    {
        public void serialize(T value,
                              JsonGenerator gen,
                              SerializerProvider serializers)
            throws IOException, JsonProcessingException
        {
            Transform.this.serialize(value, gen, serializers);
        }
    }

    /**
     * Reads one JSON object into a builder, then builds the result; returns null for JSON null or
     * when the constructor callback returns null.
     */
    private class CustomDeserializer extends JsonDeserializer<T>
    {
        @Override
        public T deserialize(JsonParser parser, DeserializationContext ctxt)
            throws IOException, JsonProcessingException
        {
            // At the root the parser may not yet sit on a token, so it is advanced once before the
            // current token is inspected.
            if(!parser.hasCurrentToken()) {
                parser.nextToken();
            }
            if(JsonToken.VALUE_NULL == parser.getCurrentToken()) {
                return null;
            }
            B builder = null;
            // With a constructor callback the whole value is consumed as a tree first, so the
            // callback can read any field; the fields are then replayed from that tree below.
            TreeNode treeNode = (null != Transform.this.constructor) ? parser.readValueAsTree() : null;
            try {
                builder = Transform.this.newInstance(treeNode, parser.getCodec());
            } catch (Exception ex) {
                // A failure of either the callback or the reflective constructor is reported as an
                // instantiation error for the builder class.
                throw ctxt.instantiationException(Transform.this.rawBuilderType, ex);
            }
            if(null == builder) return null;

            Transform transform = null;
            // Only when the builder is the target itself can its runtime class select a more
            // specific transform, so properties of a subtype returned by the constructor callback
            // are recognised.
            if(Transform.this.builderType.equals(Transform.this.type)) {
                transform = Transform.this.module.getTransform(builder.getClass());
            }
            if(null == transform) {
                transform = Transform.this;
            }

            // nextToken moves the new tree parser onto the object's START_OBJECT, matching the
            // position of the streaming parser.
            if(null != treeNode) {
                parser = new TreeTraversingParser((JsonNode)treeNode,
                                                  parser.getCodec());
                parser.nextToken();
            }

            if(!parser.isExpectedStartObjectToken()) {
                throw ctxt.wrongTokenException(parser, JsonToken.START_OBJECT, "Expected JSON object");
            }
            // Steps past START_OBJECT; an empty object lands on END_OBJECT, skips the loop and
            // leaves the builder as created.
            parser.nextToken();
            if(parser.hasTokenId(JsonTokenId.ID_FIELD_NAME)) {
                String propertyName = parser.getCurrentName();
                // Each pass moves to the field's value and decodes it with the property's declared
                // type; unknown names have their value skipped, including nested objects or
                // arrays. nextFieldName returns null at END_OBJECT, which ends the loop.
                do {
                    parser.nextToken();
                    Property<T, Object, B> property = transform.getProperty(propertyName);
                    if(null != property) {
                        property.fromProperty(builder, parser.readValueAs(property.getType()));
                    } else {
                        parser.skipChildren();
                    }
                } while( (propertyName = parser.nextFieldName()) != null );
            }
            try {
                // The build step always uses this transform's settings, even when a subtype
                // transform supplied the properties.
                return Transform.this.buildInstance(builder);
            } catch (Exception ex) {
                throw ctxt.instantiationException(Transform.this.rawType, ex);
            }
        }
    }

    /**
     * Walks this transform and then its extend chain, returning the first match, so a property put
     * on a subtype shadows one of the same name on a supertype; returns null when no transform in
     * the chain knows the name.
     */
    private Property<? super T, Object, ? super B> getProperty(String propertyName)
    {
        int i=0;
        for(Transform<? super T, ? super B> transform = this;
            null != transform;
            transform = transform.extend, i++)
        {
            Property<? super T, Object, ? super B> prop = transform.properties.get(propertyName);
            if(null != prop) return prop;
            if(i > 100) {
                throw new IllegalStateException("Recursive extend in transform of type "+type+"?");
            }
        }
        return null;
    }

    /**
     * Looks first for a field declared directly on rawType, since getDeclaredField ignores
     * inherited fields. It then tries a public getter, inherited ones included, named get plus the
     * capitalised name. E.g. "count" with int.class tries field count, then getCount().
     */
    private <U> ToProperty<T, U> getToProperty(String fromPropertyName, Class rawPropertyType)
    {
        // First try to get the field:
        String fieldCause;
        try {
            Field field = rawType.getDeclaredField(fromPropertyName);
            // The member's type must accept the property type, and a primitive member also accepts
            // its wrapper; e.g. an int field accepts Integer.class.
            if(isAssignableFrom(field.getType(), rawPropertyType)) {
                field.setAccessible(true);
                // Checked reflection errors are wrapped in RuntimeException because ToProperty
                // declares none; runtime exceptions pass through unchanged.
                return obj -> {
                    try {
                        return (U)field.get(obj);
                    } catch (RuntimeException ex) {
                        throw ex;
                    } catch (Exception ex) {
                        throw new RuntimeException(ex);
                    }
                };
            } else {
                fieldCause = "Type of field '"+fromPropertyName+"' is not assignable from '"+rawPropertyType.getSimpleName()+"'";
            }
        } catch (Exception ex) {
            fieldCause = String.format("%s: %s", ex.getClass().getSimpleName(), ex.getMessage());
        }

        // Second try to get the getter:
        String getterName = "get" + ucfirst(fromPropertyName);
        String methodCause;
        try {
            Method getter = rawType.getMethod(getterName);
            if(isAssignableFrom(getter.getReturnType(), rawPropertyType)) {
                getter.setAccessible(true);
                return obj -> {
                    try {
                        return (U)getter.invoke(obj);
                    } catch (RuntimeException ex) {
                        throw ex;
                    } catch (Exception ex) {
                        throw new RuntimeException(ex);
                    }
                };
            } else {
                methodCause = "Return type of '"+getterName+"' is not assignable from '"+rawPropertyType.getSimpleName()+"'";
            }
        } catch (Exception ex) {
            methodCause = String.format("%s: %s", ex.getClass().getSimpleName(), ex.getMessage());
        }
        // The message carries both failure reasons, the field's first and the getter's second, so
        // either lookup can be diagnosed.
        throw new NoSuchPropertyException(
            "Unable to find property named '"+fromPropertyName+"' in class '"+rawType.getTypeName()+"': ["+
            fieldCause+"] ["+
            methodCause+"]");
    }

    /**
     * Mirrors getToProperty on the builder class: a declared field first, then a public
     * one-argument setter named set plus the capitalised name, whose parameter type must exactly
     * equal the erased property type.
     */
    private <U> FromProperty<B, U> getFromProperty(String fromPropertyName, Class rawPropertyType)
    {
        // First try to get the field:
        String fieldCause;
        try {
            Field field = rawBuilderType.getDeclaredField(fromPropertyName);
            if(isAssignableFrom(field.getType(), rawPropertyType)) {
                field.setAccessible(true);
                return (builder, val) -> {
                    try {
                        field.set(builder, val);
                    } catch (RuntimeException ex) {
                        throw ex;
                    } catch (Exception ex) {
                        throw new RuntimeException(ex);
                    }
                };
            } else {
                fieldCause = "Type of field '"+fromPropertyName+"' is not assignable from '"+rawPropertyType.getSimpleName()+"'";
            }
        } catch (Exception ex) {
            fieldCause = String.format("%s: %s", ex.getClass().getSimpleName(), ex.getMessage());
        }

        String setterName = "set" + ucfirst(fromPropertyName);
        try {

            Method setter = null;
            try {
                setter = rawBuilderType.getMethod(setterName, rawPropertyType);
            } catch (NoSuchMethodException ex) {
                // Try to check lombok setter name:
                if(rawBuilderType.equals(rawType)) throw ex;
                // A separate builder class may use builder-style methods named after the property,
                // e.g. name(String) instead of setName(String); when the target is its own
                // builder, the first miss is final.
                setter = rawBuilderType.getMethod(fromPropertyName, rawPropertyType);
            }
            setter.setAccessible(true);
            Method finalSetter = setter;
            // Only reflective failures are wrapped; an exception thrown inside the setter arrives
            // as InvocationTargetException, which is a ReflectiveOperationException.
            return (builder, val) -> {
                try {
                    finalSetter.invoke(builder, val);
                } catch (ReflectiveOperationException ex) {
                    throw new RuntimeException(ex);
                }
            };
        } catch (Exception ex) {
            String methodCause = String.format("%s: %s", ex.getClass().getSimpleName(), ex.getMessage());
            // Only a failed setter lookup reaches this throw; the earlier field failure is
            // reported alongside it.
            throw new NoSuchPropertyException(
                "Unable to find property named '"+fromPropertyName+"' in class '"+rawBuilderType.getTypeName()+"': ["+
                fieldCause+"] ["+
                methodCause+"]");
        }
    }

    /**
     * Returns null or empty input unchanged; e.g. "name" becomes "Name".
     */
    private static String ucfirst(String str)
    {
        if(null == str || str.length() < 1) return str;
        return str.substring(0, 1).toUpperCase() + str.substring(1);
    }

    /**
     * Reduces a generic Type to the Class used for reflection. E.g. List<String>[] becomes
     * List[].class: the component type is erased and a zero-length array is created to obtain its
     * class. Type variables and wildcards throw IllegalArgumentException.
     */
    private static Class<?> getRawType(Type type)
    {
        if (type instanceof Class) {
            return (Class)type;
        } else if (type instanceof ParameterizedType) {
            return (Class<?>)((ParameterizedType)type).getRawType();
        } else if (type instanceof GenericArrayType) {
            Class<?> rawType = getRawType(((GenericArrayType)type).getGenericComponentType());
            return Array.newInstance(rawType, 0).getClass();
        } else {
            throw new IllegalArgumentException("Unexpected type="+type+" can not be converted to raw Class type.");
        }
    }

    /**
     * A primitive target also accepts its wrapper class through TO_WRAPPER, but a wrapper target
     * does not accept a primitive; e.g. Integer against int.class gives false.
     */
    private static boolean isAssignableFrom(Class type, Class from)
    {
        if(type.isAssignableFrom(from)) return true;
        if(!type.isPrimitive()) return false;
        return TO_WRAPPER.get(type).isAssignableFrom(from);
    }

    /**
     * Maps each of the eight primitive value classes to its wrapper class for isAssignableFrom.
     */
    public static final Map<Class<?>, Class<?>> TO_WRAPPER = new HashMap<Class<?>, Class<?>>();
    static {
        TO_WRAPPER.put(boolean.class, Boolean.class);
        TO_WRAPPER.put(byte.class, Byte.class);
        TO_WRAPPER.put(short.class, Short.class);
        TO_WRAPPER.put(char.class, Character.class);
        TO_WRAPPER.put(int.class, Integer.class);
        TO_WRAPPER.put(long.class, Long.class);
        TO_WRAPPER.put(float.class, Float.class);
        TO_WRAPPER.put(double.class, Double.class);
    }
}
