/*
 * Callback that creates a builder from the whole JSON value and the codec reading it.
 */
package com.garberen.jackson.transform;

import com.fasterxml.jackson.core.ObjectCodec;
import com.fasterxml.jackson.core.TreeNode;

public interface NewInstance<T>
{
    T newInstance(TreeNode json, ObjectCodec codec) throws Exception;
}
