/*
 * Unchecked error raised when no matching field or accessor exists for a property.
 */
package com.garberen.jackson.transform;

public class NoSuchPropertyException extends RuntimeException
{
    public NoSuchPropertyException(String msg)
    {
        super(msg);
    }
}
