/*
 * Callback that reads one property value from an instance for JSON output.
 */
package com.garberen.jackson.transform;

public interface ToProperty<T, U>
{
    U toProperty(T instance);
}
