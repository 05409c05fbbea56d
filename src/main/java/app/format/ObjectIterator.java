/*
 * Walks ChildItem entries found by the CellSearch base over its own NodePool. The constructor
 * assigns the given pool into that pool in the current scope. hasNext and next hand off to the
 * base's hasMatch and getCurrent, and release drops the held entry and the pool's root.
 */
package app.format;

import com.mirafen.util.Copyable;
import com.mirafen.util.Scope;

public final class ObjectIterator extends CellSearch
{
  /**
   * Created at field initialisation so the constructor has a target for assign.
   */
  private NodePool model = new NodePool();

  protected final NodePool getPlan()
  {
    return this.model;
  }

  ObjectIterator(NodePool paramNodePool)
  {
    model.assign((Copyable) paramNodePool, Scope.currentScope());
  }

  public final boolean hasNext()
  {
    return hasMatch();
  }

  public final ChildItem next()
  {
    return getCurrent();
  }

  // Lets go of the nodes and the entry this iterator holds.
  public final void release()
  {
    this.current = null;
    // After this, getPlan still returns the same pool, but with a null root.
    this.model.root = null;
  }
}
