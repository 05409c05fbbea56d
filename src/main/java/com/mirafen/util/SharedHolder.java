package com.mirafen.util;

/**
 * Every context gets its own new NodeRef copied from NodeRef.DEFAULT.
 */
class SharedHolder extends CachedValue
{
  protected final synchronized Object create(ThreadContext context)
  {
    NodeRef reference = NodeRef.DEFAULT;
    return new NodeRef(NodeRef.DEFAULT);
  }
}
