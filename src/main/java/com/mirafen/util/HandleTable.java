package com.mirafen.util;

import java.util.Arrays;

/**
 * Internal table that assigns ids to {@link Handle} instances.&nbsp; Entries
 * added after {@link #mark} can be discarded again with {@link #rollback}.
 */
final class HandleTable
{
  private Handle[] handles;
  private int count;
  private int markIndex;
  private long currentBase;

  private HandleTable()
  {
	  handles = new Handle[32];
	  count = 0;
	  markIndex = Integer.MAX_VALUE;
	  markedBase = 0L;
	  initialBase = nextBase();
	  currentBase = initialBase;
  }

  // Ids combine the current base (high 32 bits) with the slot index.
  final long register(Handle them, Handle us)
  {
    if (them == us)
    {
      return 0L;
    }

    long result;
    if (count == handles.length)
    {
      Handle[] old = handles;
      handles = new Handle[2 * handles.length];
      System.arraycopy(old, 0, handles, 0, old.length);
    }

    handles[count] = us;
    // For example, with base 1<<32 and count 5 the id is 0x100000005.
    result = currentBase | (long)count++;
    return result;
  }

  final int size()
  {
    return count;
  }

  final Handle lookup(long handleId, Handle defaultValue)
  {
    return isCurrent(handleId) ? handles[(int)handleId] : defaultValue;
  }

  /**
   * Marks the current state of the table.&nbsp; Calling {@link
   * #rollback} will restore the table to the last marked state.
   */
  final void mark()
  {
    // Each mark gets a new base, so ids from earlier marks stop matching.
    markedBase = nextBase();
    markIndex = count;
    currentBase = markedBase;
  }

  final void rollback()
  {
    // Clears the slots added since the mark so the handles can be collected. Ids issued after the
    // mark no longer match because currentBase goes back to initialBase.
    Arrays.fill(handles, markIndex, count, null);
    count = markIndex;
    markIndex = 2147483647;
    currentBase = initialBase;
  }

  final boolean isCurrent(long handleId)
  {
    // Slots at or after the mark must carry markedBase; earlier slots must carry initialBase.
    long expected = (int)handleId >= markIndex ? markedBase : initialBase;
    return (handleId & 0xFFFFFFFF00000000L) == expected;
  }

  private static synchronized long nextBase()
  {
    // The base counter is shared by all tables and is synchronized.
    long result = (long)nextId++ << 32;
    return result;
  }

  private static int nextId = 1;
  private long markedBase;
  private long initialBase;

  HandleTable(Token2 undefined)
  {
    this();
  }
}
