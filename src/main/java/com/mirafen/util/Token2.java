package com.mirafen.util;

/**
 * Gives each thread its own pool of Scope objects.
 */
final class Token2 extends ThreadLocal
{
  protected Object initialValue()
  {
    // Runs once per thread on its first get, so each thread has its own pool and shares none.
    return new ItemPool();
  }
}
