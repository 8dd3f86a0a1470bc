/*
 * Iterates an ObjectList by reading its items array directly, from the cursor up to the list's
 * size, which is read again on every call.
 */
package com.engine.base.utils;

import java.util.Iterator;
import java.util.NoSuchElementException;

public class ArrayIterator
  implements Iterator
{
  int     index;
  boolean ready         = true;
  private final ObjectList array;
  private final boolean    allowRemove;

  public ArrayIterator(ObjectList array, boolean allowRemove)
  {
    this.array = array;
    this.allowRemove = allowRemove;
  }

  public boolean hasNext()
  {
    return index < array.size;
  }

  public Object next()
  {
    if (index >= array.size) throw new NoSuchElementException(String.valueOf(index));
    if (!ready) throw new CollectionException("#iterator() cannot be used nested.");
    return array.items[index++];
  }

  public void remove()
  {
    if (!allowRemove) throw new CollectionException("Remove not allowed.");
    // Moving the cursor back first means the element that removeIndex moves into this slot is the
    // next one returned.
    index -= 1;
    array.removeIndex(index);
  }
}
