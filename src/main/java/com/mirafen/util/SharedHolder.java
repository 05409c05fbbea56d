package com.mirafen.util;

/**
 * Every context gets its own new StrategyRegistry copied from StrategyRegistry.DEFAULT.
 */
class SharedHolder extends CachedValue
{
  protected final synchronized Object create(ThreadContext context)
  {
    StrategyRegistry reference = StrategyRegistry.DEFAULT;
    return new StrategyRegistry(StrategyRegistry.DEFAULT);
  }
}
