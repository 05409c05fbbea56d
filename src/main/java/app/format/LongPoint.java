/*
 * A pair of longs that can be set directly or copied from another LongPoint or from a LongRange's
 * width and height; copyWith returns a new point with both values zero rather than a copy.
 */
package app.format;

import com.mirafen.util.BaseValue;
import com.mirafen.util.Copyable;
import com.mirafen.util.Scope;
import com.mirafen.util.TransientNode;

public class LongPoint extends BaseValue {
    public long first;
    public long second;
    
    @Override
    public final TransientNode copyWith(Scope scope) {
	return new LongPoint();
    }
    
    @Override
    public final void copy(Copyable proto, Scope scope) {
	copy((LongPoint)proto);
    }
    
    public final void copy(LongPoint focal) {
	set(focal.first, focal.second);
    }
    
    public final void copy(LongRange longRange) {
	set(longRange.width, longRange.height);
    }
    
 
    public final void set(long p1, long p2) {
        first=p1; second=p2;
    }
}
