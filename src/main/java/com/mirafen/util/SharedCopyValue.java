package com.mirafen.util;

/**
 * Value holding a shared copy that is created on demand.
 */
public abstract class SharedCopyValue extends ObjectBase implements CompositeSpec {
	/**
	 * Shared copy, or null if not created yet.
	 */
	private Container2 sharedCopy;

	/**
	 * Obtains the shared copy, creating it if needed.
	 * @return Shared copy.
	 */
	public final Container2 getOrCreateCopy() {
		// Created on first request and kept until reset, setCopy or assignFrom replaces it.
		if (sharedCopy == null)
			sharedCopy = createCopy();

		return sharedCopy;
	}

	/**
	 * Determines whether the shared copy exists.
	 * @return true If it exists.
	 */
	public final boolean hasCopy() {
		return (sharedCopy != null);
	}

	/**
	 * Obtains the shared copy if it exists.
	 * @return Shared copy or null.
	 */
	public final Container2 peekCopy() {
		return sharedCopy;
	}

	/**
	 * Template method.
	 * @return New shared copy.
	 */
	protected abstract Container2 createCopy();

	/**
	 * @see ObjectBase#reset
	 */
	public void reset() {
		sharedCopy = null;

		super.reset();
	}

	/**
	 * @see ObjectBase#touchBase
	 */
	protected final void touchBase() {
		// Clears the copy's value only when no owner is set or the owner is the copy's child cell.
		// Without a copy there is nothing to clear.
		if ((sharedCopy == null) ||
			(hasOwner() && (getOwner() != sharedCopy.getChildCell())))
			return;

		sharedCopy.clearValue();
	}

	/**
	 * @see ObjectBase#copyStateFrom
	 */
	protected final void onAttach(
		Handle source,
		Scope    index,
		boolean        depth
	)
	{
		SharedCopyValue value = (SharedCopyValue)source;

		// Without depth or a copy of its own, only base state is copied. With no owner, or a copy
		// not flagged for the scope, this copy is filled from the source's copy, which is created
		// on the source if absent. Otherwise the source receives this copy wrapped for the scope.
		if (!depth || (sharedCopy == null))
			;
		else if (!hasOwner() || !sharedCopy.isFlagged(index))
			sharedCopy.copy(value.getOrCreateCopy(), index);
		else
			value.sharedCopy = (Container2)sharedCopy.wrapFor(
													index);

		super.onAttach(source, index, depth);
	}

	/**
	 * @see ObjectBase#propagateTo
	 */
	protected final void applyTo(Copyable value, Scope index) {
		SharedCopyValue highlight = (SharedCopyValue)value;

		// Pushes into the target only when it already has a copy and this value has no owner.
		if ((highlight.sharedCopy != null) && 
			!hasOwner())
		{
			highlight.sharedCopy.copy(
									getOrCreateCopy(), index);
		}

		super.applyTo(value, index);
	}

	/**
	 * @see ObjectBase#assignFrom
	 */
	protected final void copyFrom(Copyable value, Scope index) {
		SharedCopyValue event = (SharedCopyValue)value;
		// The old copy is remembered so it can be released after the base assignment, once
		// replaced.
		Container2   copy = sharedCopy;

		// A source without a copy clears ours. With an owner, the source's copy is attached to
		// that owner. Otherwise our own copy, created if needed, takes the source's contents and
		// keeps its identity.
		if (event.sharedCopy == null)
			sharedCopy = null;
		else if (hasOwner())
			sharedCopy = 
				(Container2)event.sharedCopy.attach(getOwner(),
											  index);
		else
		{
			getOrCreateCopy().copy(
						event.getOrCreateCopy(),
						index
						);
		}

		super.copyFrom(value, index);

		// The in-place path keeps the same object, so nothing is released then.
		if (copy != sharedCopy)
			CopyHelper.release(copy, index);
	}

	/**
	 * Determine whether ownership has been set.
	 * @return true If getOwner() is not null.
	 */
	protected final boolean hasOwner() {
		return (getOwner() != null);
	}

	/**
	 * Obtains owner handle of this object.
	 * 
	 * @return Null or handle for owner.
	 */
	protected Handle getOwner() {
		// Returns null here, so hasOwner is false unless a subclass overrides this.
		return null;
	}

	/**
	 * Takes over the state and the shared copy of the passed source.
	 * @param source Source to share.
	 * @param index Scope of the copy.
	 */
	public void shareFrom(Copyable source, Scope index) {
		onAttach((SharedCopyValue)source, index, false);
		// Assigned after copyState so the source's copy object itself is shared, whatever
		// copyState left in the field.
		sharedCopy = ((SharedCopyValue)source).sharedCopy;
	}

	/**
	 * Sets the shared copy.
	 * @param copyValue Shared copy.
	 */
	public final void setCopy(Container2 copyValue) {
		sharedCopy = copyValue;
	}

	/**
	 * Unsupported.
	 * @throws UnsupportedOperationException Always.
	 */
	protected final TransientNode unsupportedFetch(Scope index) {
		throw new UnsupportedOperationException();
	}
}
