package com.engine.base.utils;

import java.util.Iterator;

public class ArrayIterable
  implements Iterable
{
  private final ObjectList array;
  private ArrayIterator iterator1, iterator2;

  public ArrayIterable(ObjectList array)
  {
    this.array = array;
  }

  /**
   * Two iterators are reused in turn. Handing out one marks the other as not ready, so a loop whose
   * iterator was overtaken by a nested iterator() call throws on its next step.
   */
  public Iterator iterator()
  {
    if (iterator1 == null)
    {
      iterator1 = new ArrayIterator(array, true);
      iterator2 = new ArrayIterator(array, true);
    }
    if (!iterator1.ready)
    {
      iterator1.index = 0;
      iterator1.ready = true;
      iterator2.ready = false;
      return iterator1;
    }
    iterator2.index = 0;
    iterator2.ready = true;
    iterator1.ready = false;
    return iterator2;
  }
}
