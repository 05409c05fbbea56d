/*
 * A TransientNode that can also take its state from a Copyable within a given Scope.
 */
package com.mirafen.util;

public interface CopyableNode
extends TransientNode
{

	public abstract void assignFrom (Copyable copyable, Scope scope);

}
