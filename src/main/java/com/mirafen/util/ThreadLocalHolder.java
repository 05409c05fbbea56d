package com.mirafen.util;

/**
 * Every thread gets its own new NodeRef copied from NodeRef.DEFAULT.
 */
class ThreadLocalHolder extends ThreadLocal
{
  protected final synchronized Object initialValue()
  {
    NodeRef reference = NodeRef.DEFAULT;
    return new NodeRef(NodeRef.DEFAULT);
  }
}
