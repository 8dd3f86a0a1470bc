package com.engine.base.utils.reflect;

import java.lang.reflect.Array;

public final class ArrayReflection
{
  /** Creates a new array with the given component type and length. */
  public static Object newInstance(Class c, int size)
  {
    return Array.newInstance(c, size);
  }
}
