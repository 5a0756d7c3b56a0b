/*
 * Callback that stores one decoded property value into a builder object.
 */
package com.garberen.jackson.transform;

public interface FromProperty<T, U>
{
    void fromProperty(T builder, U property);
}
