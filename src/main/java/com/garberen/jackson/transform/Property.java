/*
 * Holds one property's reader, writer and declared type. Transform calls toProperty only after
 * hasToProperty returns true. fromProperty does nothing when no writer was given, so a JSON value
 * for a read-only property is decoded and then discarded.
 */
package com.garberen.jackson.transform;

import com.fasterxml.jackson.core.type.TypeReference;

class Property<T, U, B>
{
    private ToProperty<T, U> toProperty;
    private FromProperty<B, U> fromProperty;
    /**
     * Declared type the deserializer uses to decode this property's JSON value before handing it
     * to the writer.
     */
    private TypeReference<U> type;

    public Property(ToProperty<T, U> toProperty,
                    FromProperty<B, U> fromProperty,
                    TypeReference<U> type)
    {
        this.toProperty = toProperty;
        this.fromProperty = fromProperty;
        this.type = type;
    }

    public U toProperty(T inst)
    {
        return toProperty.toProperty(inst);
    }

    public boolean hasToProperty()
    {
        return null != toProperty;
    }

    public void fromProperty(B builder, U property)
    {
        if(null == fromProperty) return;
        fromProperty.fromProperty(builder, property);
    }

    public ToProperty<T, U> getToProperty()
    {
        return toProperty;
    }

    public FromProperty<B, U> getFromProperty()
    {
        return fromProperty;
    }

    public TypeReference<U> getType()
    {
        return type;
    }
}
