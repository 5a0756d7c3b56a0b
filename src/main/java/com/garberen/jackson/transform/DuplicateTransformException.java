/*
 * Unchecked error raised when a transform is created for a type that already has one.
 */
package com.garberen.jackson.transform;

public class DuplicateTransformException extends RuntimeException
{
    public DuplicateTransformException(String msg)
    {
        super(msg);
    }
}
