/*
 * Links a handle to its counterpart within a Scope and records in stamp whether that pair is
 * already known to the scope. Each method first branches on the scope's state: busy, locked,
 * pending, or whether hasLong(stamp) already holds. On a first visit it registers parent and child
 * and keeps the returned id in stamp, then lets SheetOperation evaluate the pair. Later calls
 * resolve the pair through id.lookup(stamp, ...). In a busy scope, stamp instead holds
 * id.sizeInts(), so the work repeats only when that count changes.
 */
package com.mirafen.util;

public class ChainedCell extends BaseValue {
	/**
	 * Holds either the id from id.register or the scope's sizeInts at the last busy, pending or
	 * locked visit. It is 0 until then.
	 */
	private long stamp = 0;
	private Handle2 origin = null;
	public static Class[] qClasses = new Class[] {
		Scope.class
	};
	public static Class[] lookupClasses = new Class[] {
		Copyable.class, Scope.class
	};
	public static Class[] cachedClasses = new Class[] {
		Scope.class
	};
	public ChainedCell () {
	}
	protected ChainedCell (ChainedCell id2, Scope id) {
	}
	protected final Handle2 getParent () {
		return origin;
	}
	/**
	 * True when the scope already knows this stamp, or when the operation accepts id3 in that
	 * scope. Nothing is registered here.
	 */
	public final boolean checkWith ( Handle2 id3, Scope id, SheetOperation handle2 ) {
		return (id.hasLong ( stamp ) || handle2.isValid ( id3, id ));
	}
	/**
	 * Registers the position only when it is unknown and valid. The result still comes from
	 * id.lookup, even when no position was found and nothing was registered.
	 */
	public final Handle wrapWith ( Handle2 id3, Scope id, SheetOperation handle2 ) {
		if (!id.hasLong ( stamp ) && handle2.isValid ( id3, id )) {
			Handle2 handle = handle2.getPosition ( id3, id );
			if (handle != null) {
				attachWith ( id3, handle, id, false, handle2 );
			}
		}
		return id.lookup ( stamp, id3 );
	}
	/**
	 * A busy scope returns id3 unchanged. Otherwise the result is either the looked-up handle or
	 * hChild, which may be null when the operation has no position.
	 */
	public final Handle attachChildWith ( Handle2 id3, Handle remPart, Scope id, SheetOperation handle2 ) {
		if (id.isBusy ()) {
			return id3;
		}
		if (id.hasLong ( stamp )) {
			return id.lookup ( stamp, id3 );
		}
		Handle2 hChild = handle2.getPosition ( id3, id );
		if (hChild != null) {
			attachWith ( id3, hChild, id, false, handle2 );
		}
		return hChild;
	}
	/**
	 * returnValue is passed straight to evaluate. When busy, evaluate runs once for each new
	 * sizeInts value. Otherwise a pair is registered and evaluated only once, and a pair whose
	 * parent and child are the same object is skipped.
	 */
	public final void attachWith ( Handle2 parent, Handle2 child, Scope id, boolean returnValue, SheetOperation handle2 ) {
		if (id.isBusy ()) {
			if (stamp != id.sizeInts ()) {
				stamp = id.sizeInts ();
				handle2.evaluate ( parent, child, id, returnValue );
			}
		}
		else {
			if (parent != child && !id.hasLong ( stamp )) {
				stamp = id.register ( parent, child );
				handle2.evaluate ( parent, child, id, returnValue );
			}
		}
	}
	/**
	 * A locked scope reuses origin instead of calling getRange. A pending scope sets origin to id3
	 * on the object returned by createResult. evaluate runs on every path, including when id is
	 * null.
	 */
	public final Handle2 duplicateWith ( Handle2 id3, Scope id, SheetOperation handle2 ) {
		Handle2 handle;
		if (id != null && id.isLocked ()) {
			stamp = id.sizeInts ();
			handle = origin;
		}
		else {
			handle = (Handle2)handle2.getRange ( id3, id );
			if (id != null) {
				if (id.isPending ()) {
					stamp = id.sizeInts ();
					((ChainedCell)handle2.createResult ( handle )).origin = id3;
				}
				else {
					if (!id.hasLong ( stamp )) {
						stamp = id.register ( id3, handle );
					}
				}
			}
		}
		handle2.evaluate ( id3, handle, id, false );
		return handle;
	}
	/**
	 * The stamp checked and updated belongs to idCopy, not to this object. restore runs on every
	 * call, even with a null scope.
	 */
	public final void copy ( Handle2 innerHandle, Handle2 innerHandleClone, ChainedCell idCopy, Scope id, SheetOperation handle2 ) {
		if (id != null) {
			if (id.isBusy ()) {
				if (idCopy.stamp != id.sizeInts ()) {
					idCopy.stamp = id.sizeInts ();
					handle2.evaluate ( innerHandle, innerHandleClone, id, false );
					handle2.applyTo ( innerHandle, innerHandleClone, id );
				}
			}
			else {
				if (!id.hasLong ( idCopy.stamp )) {
					idCopy.stamp = id.register ( innerHandle, innerHandleClone );
					handle2.evaluate ( innerHandle, innerHandleClone, id, false );
					handle2.applyTo ( innerHandle, innerHandleClone, id );
				}
			}
		}
		handle2.restore ( innerHandle, innerHandleClone, id );
	}
	/**
	 * prepare runs only while origin is still null.
	 */
	public final void clearWith ( Handle handle, SheetOperation handle2 ) {
		if (origin == null) {
			handle2.prepare ( handle );
		}
	}
	/**
	 * Cloning is not offered; every call throws UnsupportedOperationException.
	 */
	public TransientNode cloneFor(Scope id) { 
	    throw new UnsupportedOperationException(); 
	}
	public void copy(Copyable id2, Scope id) {
		super.copy ( id2, id );
	}
}
