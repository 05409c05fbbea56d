/*
 * A copyable view host that owns a CountedGroup, can be prepared or assigned from a source, and
 * releases shape states.
 */
package app.render;

import com.mirafen.util.Copyable;
import com.mirafen.util.Scope;
import com.mirafen.util.TransientNode;
import report.ViewHost;

public interface Holder extends ViewHost, TransientNode {
    public void assign(Copyable source, Scope scope);

    public void prepare();

    public CountedGroup getGroup();

    public void release(ShapeState token);
}
