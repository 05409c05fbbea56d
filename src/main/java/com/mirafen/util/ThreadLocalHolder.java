package com.mirafen.util;

/**
 * Every thread gets its own new StrategyRegistry copied from StrategyRegistry.DEFAULT.
 */
class ThreadLocalHolder extends ThreadLocal
{
  protected final synchronized Object initialValue()
  {
    StrategyRegistry reference = StrategyRegistry.DEFAULT;
    return new StrategyRegistry(StrategyRegistry.DEFAULT);
  }
}
