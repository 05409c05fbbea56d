package com.mirafen.util;

/**
 * Collects counts one after another into an int array: start with the most counts there can be,
 * add each, finish, and build.
 */
public final class CountBuilder
{
  private int[] counts;
  private int size;

  /**
   * Capacity must be at least the number of adds to come. Adding past it throws
   * ArrayIndexOutOfBoundsException.
   */
  public final void start(int capacity)
  {
    counts = new int[capacity];
    size = 0;
  }

  public final void add(int count)
  {
    // Counts keep the order they were added in.
    counts[size++] = count;
  }

  /**
   * Cuts the array to the counts added.
   */
  public final void finish()
  {
    // When exactly capacity counts were added, the array is kept as it is and not copied.
    if (size < counts.length)
	{
      int[] trimmed = new int[size];
      System.arraycopy(counts, 0, trimmed, 0, size);
      counts = trimmed;
	}

  }

  public final int[] build()
  {
    // Before finish this is the full capacity array, with zeros past the added counts.
    return counts;
  }
}
