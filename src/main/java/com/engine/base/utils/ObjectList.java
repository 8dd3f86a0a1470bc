/*
 * Growable object array whose backing items array and size are public and are read directly by
 * ArrayIterator. Removal either shifts later items left when ordered, or fills the gap with the
 * last item. Each freed slot is set to null. iterator builds one ArrayIterable per list on first
 * use and reuses it on later calls.
 */
package com.engine.base.utils;

import com.engine.base.utils.reflect.ArrayReflection;

import java.util.Iterator;

public class ObjectList implements Iterable
{
  public Object[]  items;
  public boolean   ordered;
  public int       size;
  private ArrayIterable cachedIterator;

  public ObjectList()
  {
    this(true, 16);
  }

  public ObjectList(boolean ordered, int capacity)
  {
    this.ordered = ordered;
    items = new Object[capacity];
  }

  public Object pop()
  {
    size--;
    Object item = items[size];
    items[size] = null;
    return item;
  }

  public Object removeIndex(int index)
  {
    if (index >= size) throw new IndexOutOfBoundsException(String.valueOf(index));
    Object[] items = this.items;
    Object value = items[index];
    size--;
    // Example with size 5 and index 1: size becomes 4. Ordered mode copies items 2..4 to 1..3.
    // Unordered mode moves items[4] into slot 1, which takes constant time but changes the order.
    if (ordered)
      System.arraycopy(items, index + 1, items, index, size - index);
    else
      items[index] = items[size];
    // Clears the last slot so it no longer holds a reference to the element that moved out of it.
    items[size] = null;
    return value;
  }

  public void add(Object value)
  {
    Object[] items = this.items;
    // The new capacity is at least 8. At size 16 it becomes (int)(16 * 1.75) = 28.
    if (size == items.length) items = resize(Math.max(8, (int)(this.size * 1.75f)));
    items[size] = value;
    size++;
  }

  protected Object[] resize(int newSize)
  {
    Object[] items = this.items;
    // The new array keeps the old array's runtime component type, so a typed backing array stays
    // typed.
    Object[] newItems = (Object[])ArrayReflection.newInstance(items.getClass().getComponentType(), newSize);
    System.arraycopy(items, 0, newItems, 0, Math.min(size, newItems.length));
    this.items = newItems;
    return newItems;
  }
  
  public boolean equals(Object object)
  {
    if (object == this) return true;
    if (object instanceof ObjectList == false) return false;
    ObjectList array = (ObjectList)object;
    int n = size;
    if (n != array.size) return false;
    Object[] items1 = this.items;
    Object[] items2 = array.items;
    for (int i = 0; i < n; i++)
    {
      Object o1 = items1[i], o2 = items2[i];
      // Elements are compared with null-safe equals. The ordered flag and capacity are not part of
      // equality.
      if (!(o1 == null ? o2 == null : o1.equals(o2))) return false;
    }
    return true;
  }

  public Iterator iterator()
  {
    if (cachedIterator == null)
      cachedIterator = new ArrayIterable(this);
    return cachedIterator.iterator();
  }

  public String toString()
  {
    if (size == 0) return "[]";
    Object[] items = this.items;
    StringBuilder buffer = new StringBuilder(32);
    buffer.append('[');
    buffer.append(items[0]);
    for (int i = 1; i < size; i++)
    {
      buffer.append(", ");
      buffer.append(items[i]);
    }
    buffer.append(']');
    return buffer.toString();
  }
}
