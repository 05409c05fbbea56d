/*
 * Pools Scope objects as a stack linked through each scope's parent link: acquire pops the head,
 * or returns null when empty, and release pushes.
 */
package com.mirafen.util;

public class ItemPool
{
  private Scope head;

  public final Scope acquire()
  {
    if (head == null)
	{
      return null;
	}
    else
	{
      Scope scope = head;
      head = Scope.parentOf(scope);
      // Clears the link so a handed-out scope no longer points into the pool.
      Scope.setParent(scope, null);
      return scope;
	}

  }

  public final void release(Scope scope)
  {
    Scope.setParent(scope, head);
    head = scope;
  }

  protected ItemPool()
  {
  }

}
