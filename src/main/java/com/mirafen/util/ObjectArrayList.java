/*
 * Keeps a list of objects in a typed backing array made by reflection from a component type, with
 * a logical size kept apart from the array's capacity. Growth goes through capacityFor and resize,
 * which enlarge by a bounded step and shrink the buffer only on exact requests. Removed or moved
 * slots past the live elements are set to null. Copying from another list is delegated to an
 * ArrayStrategy resolved in the constructor, or looked up in the thread's StrategyRegistry by
 * component type.
 */
package com.mirafen.util;

import java.lang.reflect.Array;
import java.util.Arrays;

/**
Growable object array whose copying is delegated to an ArrayStrategy
*/
public class ObjectArrayList extends BaseValue implements CopyableNode {
  private final ArrayStrategy accessor;
  private int size;

	protected Object[] elements;
  public ObjectArrayList(Class componentType) {
    this(componentType, newStore(componentType));
  }
  public ObjectArrayList(Class componentType, ArrayStrategy resolver) {
    this(componentType, 0, resolver); 
  }
  public ObjectArrayList(Class componentType, int initCapacity, ArrayStrategy resolver) {
    this(componentType, initCapacity, resolver, false);
  }
  public ObjectArrayList(Class componentType, int initCapacity, ArrayStrategy resolver, boolean preserveLength) {
    accessor = resolver.resolve();
    init(componentType, initCapacity);
    // With preserveLength the size equals initCapacity, so the list starts with that many null
    // slots.
    setSize(preserveLength ? initCapacity : 0);
  }
  
  private static ArrayStrategy newStore(Class componentType) {
    return ((StrategyRegistry) StrategyRegistry.threadStrategy.get()).strategyFor(componentType);
  }

  public final int add(Object value) {
    // Appends after the last element and returns its index; resize grows the capacity by a step
    // when needed.
    int index = size;
    resize(index + 1, false);
    elements[index] = value;
    return index;
  }

  public final void clearRange(int first, int count) {
      // Both ends are clamped to the array length, so a range past capacity clears nothing.
      int idx0 = Math.min(first, elements.length);
      int idx1 = Math.min(idx0+count, elements.length);
      Arrays.fill(elements, idx0, idx1, null);
  }
  public final void flush2() {
    setSize(0);
    // Replaces a non-empty buffer with a zero-length array of the same component type.
    if (elements.length <= 0) return;
    setElements(newArray(0));
  }
  
  public final void delete(int first, int count) {
      // first + count must not exceed size. Example: on size 5, delete(1, 2) moves elements 3 and
      // 4 down to 1 and 2, nulls slots 3 and 4, and leaves size 3.
      int ii = size - count;
      for (int i = first+count; i < size; i ++)
          elements[i - count] = elements[i];
      while (ii < size)
          elements[ii ++] = null;
      setSize(size - count);
  }
  
  protected final void copyInto(Copyable source, Scope context, boolean deep) {
    ObjectArrayList ozc = (ObjectArrayList) source;
    // An empty source empties this list unless the context reports it is busy.
    if (ozc.size == 0 && !context.isBusy()) {
      flush2();
      return;
    }
    // The target size comes from the strategy. Deep copies use moveElements and shallow ones
    // copyElements, each over the shorter of the two sizes.
    resize(accessor.mapIndex(ozc.size, size, context), false);
    if (deep) accessor.moveElements(ozc.elements, elements,
      Math.min(size, ozc.size), ozc, size, context);
    else accessor.copyElements(ozc.elements, elements,
      Math.min(size, ozc.size), ozc, size, context);
  }
  public final void copy(Copyable source, Scope context) {
    copyInto(source, context, true);
  }
  public final void assignFrom(Copyable source, Scope context) {
    ObjectArrayList ozc = (ObjectArrayList) source;
    // Copies references only, after resizing to the source size.
    resize(ozc.size(), false);
    //use fast copy if possible
    System.arraycopy(ozc.elements, 0, elements, 0, size());
  }
  public final
  TransientNode copyWith(Scope context) {
    // Makes an empty list of the same component type, copying no elements.
    return new ObjectArrayList(componentType());
  }
	public final Class 
  componentType() {
    return elements.getClass().getComponentType(); }
	public final Object getAt(int index) {
    // Indexes at or past size give null; a negative index throws.
    return index < size ? elements[index] : null; }
	public final void set(int index, Object value) {
    // No size check, so writing past size but within capacity does not change size.
    elements[index] = value; }
	
  public final int size() { return size; }
  public final void ensureCapacity(int capacity) {
    if (capacity > size) resize(capacity, false);
  }
  public final void shiftRange(int first, int count) {
    // Opens a gap of count slots at first by moving the tail up, which also grows size by count;
    // past the end it just grows.
    if (first < size) moveRange(first, first+count, size-first);
    else resize(first+count, false);
  }
  public final boolean isEmpty() { return size == 0; }

  public final int indexOf(Object value) {
    // Compares by identity, not equals, and null is never found.
    if (value != null)
      for (int i = 0; i < size; i ++)
        if (value == elements[i]) return i;
    return -1;
  }

  public final void init(Class componentType, int initCapacity) {
    // elements is still null during construction, so capacityFor starts from zero: 0 gives an
    // empty array, 1 to 4 give 4, and larger values give that value.
    setElements(createArray(componentType, capacityFor(initCapacity, false)));
    setSize(0);
  }

	protected final void setElements(Object[] a) {
    elements = a; }

  protected final Object[] newArray(int length) {
    return createArray(elements.getClass().getComponentType(), length); }
  protected final Object[] createArray(Class element, int length) {
    return (Object[]) Array.newInstance(element, length); }

  public final void moveRange(int src, int dest, int count) {
    // count is clamped to the elements present from src. Moving up calls ensureCapacity, which
    // also raises size to dest + count. Example: moveRange(1, 3, 4) on five elements makes size 7,
    // puts the elements in slots 3–6, and nulls slots 1 and 2.
    count = Math.max(0, Math.min(count, size - src));
    if (src < dest) ensureCapacity(dest + count);
    if (src < size) System.arraycopy(elements, src, elements, dest, count);
    if (src < dest) clearRange(src, Math.min(count, dest - src));
    else if (src < dest + count) clearRange(dest + count, src - dest);
    else clearRange(src, count);
  }

  public final int growthSize() {
    // The step is a sixth of the size, at least 4 and at most 1024.
    return (Math.min(1024, Math.max(4, size/6)));
  }
  protected final int capacityFor(int length, boolean preserve) {
    int bufLen = elements != null ? elements.length : 0;
    // With preserve the capacity is exactly length. Otherwise capacity only grows, by at least one
    // step: a 10-slot array at size 60 grows to 20, or to the requested length if that is larger.
    if (preserve) return length;
    if (length > bufLen) {
      int newLen = bufLen + growthSize();
      if (newLen < length) return length;
      return newLen;
    }
    return bufLen;
  }
  private void setSize(int size) {
    this.size = size;
    // onChanged runs on every size change, and its body is empty.
    onChanged();
  }
  protected final void onChanged() { }
  public final void resize(int size, boolean exact) {
    int bufLen = elements != null ? elements.length : 0;
    int newLen = capacityFor(size, exact);
    // Shrinking nulls the dropped slots before any buffer change.
    if (size < this.size) clearRange(size, this.size - size);
    if (newLen != bufLen) {
      if (newLen > bufLen) {
        Object []newBuf = newArray(newLen);
        if (bufLen > 0)
          System.arraycopy(elements, 0, newBuf, 0, bufLen);
        setElements(newBuf);
      }
      else if (newLen > 0) {
        // On an exact shrink, running out of memory keeps the larger buffer.
        try {
          Object []newBuf = newArray(newLen);
          System.arraycopy(elements, 0, newBuf, 0, newLen);
          setElements(newBuf);
        } catch (OutOfMemoryError err) { }
      } else flush2();
    }
    setSize(size);
  }
  public final void release2() {
    // Trims trailing nulls and shrinks the buffer to exactly the remaining size, ignoring any
    // exception thrown.
    int strongLen = size;
    while (strongLen > 0 && elements[strongLen - 1] == null) strongLen --;
    if (strongLen < size)
      try { resize(strongLen, true); } catch (Throwable e) { }
  }
}
