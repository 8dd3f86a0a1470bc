/*
 * Builds an ObjectList, ordered unless the first argument is "unordered", and adds 1 to 10. It
 * then removes the multiples of 3 through the iterator, followed by removeIndex(0) and pop. It
 * prints the list and its items array length after the steps, so ordered and unordered runs can be
 * compared.
 */
package examples;

import com.engine.base.utils.ObjectList;

import java.util.Iterator;

/** Example: grows an ObjectList, removes through its iterator, pops, and prints each step. */
public class ObjectListExample
{
  public static void main(String[] args)
  {
    ObjectList list = new ObjectList(args.length == 0 || !args[0].equals("unordered"), 2);
    for (int i = 1; i <= 10; i++) list.add(i);
    System.out.println("added 1..10: " + list + " (capacity " + list.items.length + ")");
    for (Iterator it = list.iterator(); it.hasNext();)
      if ((Integer)it.next() % 3 == 0) it.remove();
    System.out.println("removed multiples of 3: " + list);
    System.out.println("removeIndex(0): " + list.removeIndex(0) + " -> " + list);
    System.out.println("pop(): " + list.pop() + " -> " + list);
  }
}
