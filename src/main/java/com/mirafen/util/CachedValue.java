package com.mirafen.util;

/**
 * Holds a lazily-created value behind a {@link ThreadContext} slot.&nbsp; The
 * value is created the first time it is requested from a given context and
 * cached there for reuse.
 */
public abstract class CachedValue
{
  private int cacheKey;
  
  protected CachedValue()
  {
    cacheKey = ThreadContext.nextId();
  }

  /**
   * Returns the value for the given context, creating it on demand.
   */
  public final Object get(ThreadContext context)
  {
    Object value = context.getSlot(cacheKey);
	if (value == null)
	{
      value = context.setSlot(cacheKey, create(context));
	}

	return value;
  }

  protected abstract Object create(ThreadContext context);
}
