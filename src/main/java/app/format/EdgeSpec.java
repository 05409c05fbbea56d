package app.format;

/**
 * The diagonal strokes anchored at one corner of a BorderRenderer grid. The top stroke runs down
 * from the corner, the bottom stroke up; a pattern of BorderSpec.NONE is not drawn. The offsets
 * lead to the row and column of the corner the stroke ends at.
 */
public class EdgeSpec {

    public final BorderRenderer owner;
    /**
     * BorderSpec.NONE here means the top stroke is skipped.
     */
    public byte topPattern;
    public byte topWeight;
    /**
     * The offsets count grid rows and columns from this corner, not device units.
     */
    public int topOffsetX;
    public int topOffsetY;
    public byte bottomPattern;
    public byte bottomWeight;
    public int bottomOffsetX;
    public int bottomOffsetY;

    public EdgeSpec(BorderRenderer owner) {
        this.owner = owner;
    }
}
