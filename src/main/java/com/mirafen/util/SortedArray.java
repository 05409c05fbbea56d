/*
 * Extends ObjectList with a flags byte and a cursor so lookups bisect when the F1 bit is set and
 * scan linearly otherwise. binarySearch probes the cursor first and leaves it at the match or, on
 * a sorted miss, at the insertion point, which insertSorted then uses. Clearing F3 through
 * configure removes duplicates at once; with F3 clear and F4 set, insertSorted returns an equal
 * item's index instead of adding.
 */
package com.mirafen.util;

public class SortedArray extends ObjectList
{
  private static final byte F3;
  private static final byte F4;
  private static final byte F2;
  private static final byte F1;
  private ItemState comparator;
  private byte flags;
  private int cursor; //last sorted insert point else last find position
  private Copyable[] items2;

  public SortedArray(Class type)
  {
    comparator = null;
	flags = F1;//sorted
	cursor = 0;
  }

  protected final void setArray(BaseValue[] values)
  {
    super.setArray(values);
    // items2 gets the same array reference given to super.setArray; binarySearch and
    // removeDuplicatesCounted read elements through it.
    items2 = (Copyable[])values;
  }

  public final void setOptions(boolean sorted, boolean reversed, ItemState comparator)
  {
    // Any non-null comparator makes this branch run even when nothing changed.
    if (sorted != isSorted() || reversed != isReversed() || comparator != this.comparator || comparator != null)
	{
      setFlag(sorted, F1);
      setFlag(reversed, F2);
      this.comparator = comparator;
	}

  }

  private void setFlag(boolean condition, int val)
  {
    if (condition)
	{
      flags |= val;
	}
    else
	{
      flags &= ~val;
	}

  }

  public final void configure(boolean allowDuplicates, boolean requireUnique)
  {
    if (isDeduplicating() != allowDuplicates)
	{
      setFlag(allowDuplicates, F3);
      if (!allowDuplicates)
	  {
        compact2();
	  }

	}

    setFlag(requireUnique, F4);
  }

  public final int[] removeDuplicatesCounted(boolean freq)
  {
    CountBuilder counter = null;
    if (freq)
	{
      counter = new CountBuilder();
      counter.start(getSize());
	}

    if (getSize() > 1)
	{
		int i = 0;
      // Equal items sit together, so each run collapses to its first element. Example: [a, a, a,
      // b] deletes two a's, moves i back to 1 and records counts 3, then 1.
      if (isSorted())
	  {
        while (i < getSize())
		{
          Copyable prevKey = items2[i];
          int start = i++;
          while ((i < getSize()) && compareItems(prevKey, items2[i]) == 0)
		  {
            i++;
		  }

          int count = i - start;
          if (count > 1)
		  {
            delete(start + 1, count - 1);
            i -= count - 1;
		  }

          if (freq)
		  {
            counter.add(count);
		  }

		}

	  }
      else
	  {
        // Each later equal item is found by binarySearch, which scans linearly here, and deleted
        // one at a time, so i only points at kept items.
        while (i < getSize())
		{
          Copyable item = items2[i];
          int pos = binarySearch(item, i + 1, getSize() - 1);
          int count = 1;
          while (pos >= 0)
		  {
            count++;
            delete(pos, 1);
            pos = binarySearch(item, i + 1, getSize() - 1);
		  }

          if (freq)
		  {
            counter.add(count);
		  }

          i++;
		}

	  }

      if (freq)
	  {
        counter.finish();
	  }

	}
    else
	{
      if (getSize() == 1)
	  {
        if (freq)
		{
          counter.add(1);
		}

	  }

	}

    if (freq)
	{
      return counter.build();
	}
    else
	{
      return null;
	}

  }

  private void compact2()
  {
    removeDuplicatesCounted(false);
  }

  public final void setSorted(boolean sorted)
  {
    configure(sorted, true);
  }

  public final boolean isSorted()
  {
    return (flags & F1) != 0;
  }

  public final boolean isReversed()
  {
    return (flags & F2) != 0;
  }

  public final boolean isDeduplicating()
  {
    return (flags & F3) != 0;
  }

  public final boolean isCaseFolded()
  {
    return (flags & F4) != 0;
  }

  public final int insertSorted(Copyable Copyable)
  {
    if (getSize() <= 0)
	{
      return super.addItem((BaseValue)Copyable);
	}

	// -79 marks that no search has run; binarySearch returns only -1 or an index.
	int pos = -79;// not searched yet

	boolean replace = isDeduplicating();

    if (!replace && isCaseFolded())
	{
      pos = this.indexOf(Copyable);
      if (pos >= 0)
	  {
        return pos;
	  }

	}

    if (isSorted())
	{
      // The result is unused; the search runs to move cursor to the match or insertion point the
      // insert uses.
      if (pos == -79)
	  {
        pos = this.indexOf(Copyable);
	  }

      insert(Copyable, cursor);
      return cursor;
	}
    else
	{
      // Unsorted inserts always append; with F3 set the new slot is written directly after growing
      // by one.
      if (replace)
	  {
        int pos1 = getSize();
        resize(pos1 + 1, false);
        items[pos1] = (BaseValue)Copyable;
        return pos1;
      } else{
          pos= super.addItem((BaseValue)Copyable);
      }
        
        return pos;
	}

  }

  public final TransientNode copyWith(Scope scope) {
      return null;
  }

  private int compareItems(Copyable a, Copyable b)
  {
      return 0;
  }

  public final void sort()
  {
    setOptions(true, false, null);
    super.sort();
  }

  public final int indexOf(Copyable Copyable)
  {
    return binarySearch(Copyable, 0, getSize() - 1);
  }

  // Searches [first, last], trying the cursor position first
  private int binarySearch(Copyable key, int first, int last)
  {
    // On a sorted miss the cursor splits the range, so bisection covers only the side where key
    // can lie.
    if (cursor >= first && cursor <= last)
	{
      int comparison = compareItems(key, items2[cursor]);
      if (comparison == 0)
	  {
        return cursor;
	  }

      if (isSorted())
	  {
        if (isReversed())
		{
          comparison = -comparison;
		}

        if (comparison < 0)
		{
          last = cursor - 1;
		}
        else
		{
          first = cursor + 1;
		}

	  }

	}

    if (isSorted())
	{
      boolean reversed = isReversed();
	  while (first <= last)
	  {
        int mid = (first + last) / 2;
        int comparison = compareItems(key, items2[mid]);
        if (comparison == 0)
		{
          cursor = mid;
          return mid;
		}

        if (reversed)
		{
          comparison = -comparison;
		}

        if (comparison < 0)
		{
          last = mid - 1;
		}
        else
		{
          first = mid + 1;
		}

	  }

      // The loop ends with last below first, so cursor becomes first, the insertion point: [10,
      // 20, 30] with key 25 probes 20, then 30, leaving cursor 2.
      cursor = ((last >= first) ? last : first);
	}
    else
	{
      for (; first <= last; first++)
	  {
        if (compareItems(key, items2[first]) == 0)
		{
          cursor = first;
          return first;
		}

	  }

      cursor = 0;
	}

    return -1;
  }

  static
  {
    // Bit values: F1 tested by isSorted, F2 by isReversed, F3 by isDeduplicating, F4 by
    // isCaseFolded.
    F3 = 4;
    F4 = 8;
	F2 = 2;
	F1 = 1;
  }

}
