package app.format;

import com.mirafen.util.Copyable;
import com.mirafen.util.Scope;

public final class ModelHolder extends CellSearch
{
  private NodePool model = new NodePool();

  protected final NodePool getPlan()
  {
    return this.model;
  }

  ModelHolder(NodePool paramNodePool)
  {
    // The argument is not kept; its content is assigned into this holder's own pool in the current
    // scope.
    model.assign((Copyable) paramNodePool, Scope.currentScope());
  }

}
