/*
 * Carries a flags value and forwards index, range, recalculation and offset requests to a bound
 * SharedData. The data constructors bind the SharedData before storing flags. The copy constructor
 * and copyFrom carry only flags, so a copy gets shared data only through bindShared. Every
 * forwarding method needs bound shared data.
 */
package app.sheet;

import com.mirafen.util.TransientNode;
import com.mirafen.util.ObjectBase;

public class SharedValue extends ObjectBase {

	private short flags;

	/** The shared data this value reads from */
	private SharedData sharedCopy;

	protected SharedValue( SharedValue value,com.mirafen.util.Scope scope ) {
		super( value,scope );
	}

	protected SharedValue(SharedData m,short flags) {
		bindShared( m );
		this.flags = flags;
	}

	protected SharedValue(SharedData m) {
		// Flags default to 0.
		this( m,(short)0 );
	}

	public final TransientNode createCopy( com.mirafen.util.Scope scope ) {
		return new SharedValue( this,scope );
	}

	public final void copyFrom( com.mirafen.util.Copyable v,com.mirafen.util.Scope scope ) {
		flags = ((SharedValue)v).flags;
		super.copyFrom( v,scope );
	}

	protected final void bindShared(SharedData s) {
		sharedCopy = s;
	}

	protected final int getFirstIndex() {
		return sharedCopy.getFirstIndex();
	}

	protected final int getLastIndex() {
		return sharedCopy.getLastIndex();
	}
	
	protected final int getStart() {
		return sharedCopy.getStart();
	}
	protected final int getEnd() {
		return sharedCopy.getEnd();
	}
	public final short getFlags() {
		return flags;
	}
	
	public final void setFlags(short i) {
		flags = i;
	}
	
	protected final void recalc() {
		sharedCopy.recalcBase();
	}
	
	protected final void setRawValue(int m,boolean s) {
		sharedCopy.applyOffset(m,s);
	}
	
}
