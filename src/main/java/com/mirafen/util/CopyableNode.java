package com.mirafen.util;

public interface CopyableNode
extends TransientNode
{

	public abstract void copyInto (Copyable copyable, Scope scope);

}
