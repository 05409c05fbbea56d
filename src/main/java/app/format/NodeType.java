package app.format;

/**
 * Kind of the entries in the spatial index; a search may be limited to the entries of one kind.
 * A kind of a sheet's areas (CellRangeView's styles) tells whether it is a text or alignment
 * style (textStyle).
 */
public class NodeType {
    public final boolean textStyle;

    /**
     * The default kind is not a text style.
     */
    public NodeType() {
        this(false);
    }

    public NodeType(boolean textStyle) {
        this.textStyle = textStyle;
    }
}
