/*
 * Owner side of a CountedGroup: supplies its document and receives its change commits.
 */
package app.render;

import com.mirafen.util.Handle;

public interface GroupOwner extends Handle {
    public void commitChanges();

    public PaintOptions getDocument();
}
