package com.mirafen.chart;

/**
 * Margins with a flag that allows the size to be scaled down.
 *
 */
public class ColorBuffer extends app.format.Margins implements app.render.CellStorage {

    /** Whether {@link #setScale(double, double)} changes the size. */
    public boolean flag;

    /** Default constructor for ColorBuffer. */
    public ColorBuffer() {
    }

    /**
     * Constructs a ColorBuffer copied from the specified
     * {@link com.mirafen.chart.FlagSettings flag settings}.
     *
     * @param flag the settings to copy.
     */
    public ColorBuffer(FlagSettings flag) {
        // Takes the margins and the enabled flag from the settings.
        this();
        this.copy(flag);
    }

    public com.mirafen.util.TransientNode createCopy(com.mirafen.util.Scope scope) {
        // Returns a default instance; its state arrives only through copy().
        return new ColorBuffer();
    }

    public void copy(com.mirafen.util.Copyable arg, com.mirafen.util.Scope scope) {
        ColorBuffer inode = (ColorBuffer) arg;
        super.copy(inode);
        this.flag = inode.flag;
    }

    public final void copy(FlagSettings flag) {
        super.copy(flag);
        this.flag = flag.enabled;
    }

    /**
     * Divides the width and height by the given factors when the flag is set.
     */
    public final void setScale(double scaleX, double scaleY) {
        // Acts only when flag is set. left and top stay fixed while right and bottom move. For
        // example, width 200 with scaleX 2 gives right = left + 100.
        if (this.flag) {
            int w = (int) (width() / scaleX);
            int h = (int) (height() / scaleY);
            this.right = left + w;
            this.bottom = top + h;
        }
    }

}
