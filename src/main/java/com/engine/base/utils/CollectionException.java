/*
 * Unchecked exception with only a message, so callers need not declare it.
 */
package com.engine.base.utils;

public class CollectionException
  extends RuntimeException
{
  public CollectionException(String message)
  {
    super(message);
  }
}
