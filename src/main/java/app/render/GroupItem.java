/*
 * Group node over a linked chain of child ShapeState objects, starting at firstChild and followed
 * through getNext. markVisible marks every child before the group itself, and markValid descends
 * into children that report isDirty before setting valid.
 */
package app.render;

public class GroupItem extends ShapeState {
    private ShapeState firstChild;
    boolean valid = true;

    public GroupItem() {
    }

    public final void markVisible() {
        for(ShapeState child = this.firstChild; child != null; child = child.getNext()) {
            child.markVisible();
        }

        super.markVisible();
    }

    public final boolean isDirty() {
        return true;
    }

    final void markValid() {
        for(ShapeState shape = this.firstChild; shape != null; shape = shape.getNext()) {
            if (shape.isDirty()) {
                ((GroupItem) shape).markValid();
            }
        }

        this.valid = true;
    }
}
