/*
 * Extends Copyable with cloning and copying within a Scope, plus two no-argument calls, flush2 and
 * release2.
 */
package com.mirafen.util;

public interface TransientNode
extends Copyable
{

	public abstract void flush2 ();

	public abstract TransientNode cloneFor (Scope scope);

	public abstract void copy (Copyable copyable, Scope scope);

	public abstract void release2 ();

}
