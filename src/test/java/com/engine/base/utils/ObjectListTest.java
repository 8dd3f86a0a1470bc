/*
 * Unit tests pinning ObjectList's growth sizes, ordered and unordered removal, slot clearing,
 * iterator reuse and removal, the nested-iterator guard, and equality over live items only. They
 * read the public items and size fields directly, so they depend on the backing array layout.
 */
package com.engine.base.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Iterator;

import org.junit.Test;

public class ObjectListTest
{
  private static ObjectList listOf(boolean ordered, Object... values)
  {
    ObjectList list = new ObjectList(ordered, 0);
    for (Object value : values) list.add(value);
    return list;
  }

  @Test
  public void addGrowsPastCapacityKeepingItemsAndComponentType()
  {
    ObjectList empty = new ObjectList(true, 0);
    empty.add("a");
    // The expected lengths, 8 after growing from empty and 28 after growing from a full 16, pin
    // the growth rule, so change them together with it.
    assertEquals(8, empty.items.length);
    ObjectList list = new ObjectList(true, 16);
    for (int i = 0; i < 16; i++) list.add(i == 0 ? "a" : "x" + i);
    assertEquals(16, list.items.length);
    list.add("last");
    assertEquals(28, list.items.length);
    assertEquals(17, list.size);
    assertEquals("a", list.items[0]);
    assertEquals("last", list.items[16]);

    ObjectList typed = new ObjectList();
    // Replacing items with a String[] checks that growth keeps the array's component type. The
    // first add fills the single slot, and the second forces growth.
    typed.items = new String[1];
    typed.add("s");
    typed.add("t");
    assertEquals(String.class, typed.items.getClass().getComponentType());
  }

  @Test
  public void removeIndexShiftsWhenOrderedAndFillsFromTheEndWhenNot()
  {
    ObjectList ordered = listOf(true, "a", "b", "c", "d");
    assertEquals("b", ordered.removeIndex(1));
    assertEquals("[a, c, d]", ordered.toString());
    assertNull(ordered.items[3]);

    ObjectList unordered = listOf(false, "a", "b", "c", "d");
    assertEquals("b", unordered.removeIndex(1));
    // Unordered removal moves the last item into the gap: removing index 1 from a, b, c, d puts d
    // there, giving a, d, c. Both modes null the freed slot.
    assertEquals("[a, d, c]", unordered.toString());
    assertNull(unordered.items[3]);

    try
    {
      // After the removal the size is 3, so index 3 is out of range even though the array still
      // has that slot.
      unordered.removeIndex(3);
      fail();
    }
    catch (IndexOutOfBoundsException expected)
    {
    }
  }

  @Test
  public void popReturnsTheLastItemAndClearsItsSlot()
  {
    ObjectList list = listOf(true, "a", "b");
    assertEquals("b", list.pop());
    assertEquals(1, list.size);
    // The popped slot is nulled, so the list keeps no reference to the removed item.
    assertNull(list.items[1]);
  }

  @Test
  public void iteratorRemovalVisitsEveryItem()
  {
    for (boolean ordered : new boolean[] {true, false})
    {
      ObjectList list = listOf(ordered, 1, 2, 3, 4, 5);
      int visited = 0;
      for (Iterator it = list.iterator(); it.hasNext();)
      {
        int value = (Integer)it.next();
        visited++;
        // Both modes must still visit all five values. Removing 2 and 4 leaves size 3, including
        // in unordered mode, where the last item is moved into the removed slot.
        if (value % 2 == 0) it.remove();
      }
      assertEquals(5, visited);
      assertEquals(3, list.size);
      // A fresh iterator starts again at index 0.
      assertEquals(list.items[0], list.iterator().next());
    }
  }

  @Test
  public void nestedIterationThrows()
  {
    ObjectList list = listOf(true, "a", "b");
    Iterator outer = list.iterator();
    outer.next();
    // Starting a second iterator makes the first unusable: the new one begins again at "a", and
    // the next call on the old one throws.
    Iterator inner = list.iterator();
    assertEquals("a", inner.next());
    try
    {
      outer.next();
      fail();
    }
    catch (CollectionException e)
    {
      assertEquals("#iterator() cannot be used nested.", e.getMessage());
    }
  }

  @Test
  public void equalsComparesOnlyTheLiveItems()
  {
    ObjectList a = listOf(true, "a", null, "c");
    // b has a different order flag, a larger capacity and a stale popped value beyond its size,
    // yet it equals a. Only the first size items count, nulls compare equal, and the ordered flag
    // is ignored.
    ObjectList b = new ObjectList(false, 32);
    b.add("a");
    b.add(null);
    b.add("c");
    b.add("stale");
    b.pop();
    assertTrue(a.equals(b));
    // Direct writes into items are seen by equals.
    b.items[1] = "b";
    assertFalse(a.equals(b));
    // A shorter list and a non-ObjectList both compare unequal, and an empty list prints as "[]".
    assertFalse(a.equals(listOf(true, "a", null)));
    assertFalse(a.equals("[a, null, c]"));
    assertEquals("[]", new ObjectList().toString());
  }
}
