package app.format;

import com.mirafen.util.Matcher2;
import com.mirafen.util.StyleUnits;

/**
 * Chart series.
 */
public interface ChartSeries extends Matcher2 {
    /**
     * Shared constant operands; every series sees the same instances.
     */
    Operand OPERAND_FIRST = new Operand();
    Operand OPERAND_SECOND = new Operand();
    Operand OPERAND_THIRD = new Operand();
    Operand OPERAND_FOURTH = new Operand();
    Operand OPERAND_FIFTH = new Operand();
    Operand OPERAND_SIXTH = new Operand();
    Operand OPERAND_SEVENTH = new Operand();
    Operand OPERAND_EIGHTH = new Operand();
    Operand OPERAND_NINTH = new Operand();
    Operand OPERAND_TENTH = new Operand();
    Operand OPERAND_ELEVENTH = new Operand();
    Operand OPERAND_TWELFTH = new Operand();
    /**
     * Kind markers built from short codes 0, 1 and 2.
     */
    CellRecordRef KIND_FIRST = new CellRecordRef((short)0);
    CellRecordRef KIND_SECOND = new CellRecordRef((short)1);
    CellRecordRef KIND_THIRD = new CellRecordRef((short)2);

    /**
     * Gets the index of this series.
     */
    int getIndex();

    /**
     * Gets the number of series.
     */
    int getCount();

    /**
     * Gets the name of this series.
     */
    String getName();

    double getValue();

    int getKind();

    CellRecordRef getRecordRef();

    boolean isVisible();

    /**
     * Returns true if smooth curves are drawn between points.
     */
    boolean isSmooth();

    /**
     * Returns true if values are inverted for this series.
     */
    boolean isInverted();

    /**
     * Returns true if this series is stacked.
     */
    boolean isStacked();

    boolean isAutoScale();

    void setVisible(boolean visible);

    void setIndex(int index);

    /**
     * Changes the number of series.
     */
    void setCount(int count);

    /**
     * Sets whether smooth curves are drawn for this series.
     */
    void setSmooth(boolean smooth);

    /**
     * Sets the name of this series.
     */
    void setName(String name);

    /**
     * Sets whether values are inverted for this series.
     */
    void setInverted(boolean inverted);

    /**
     * Sets the stack state of this series.
     */
    void setStacked(boolean stacked);

    /**
     * Throws StyleUnits when the scale is rejected.
     */
    void setScale(double scale) throws StyleUnits;

    /**
     * Throws StyleUnits when the size is rejected.
     */
    void setSize(int size) throws StyleUnits;

    /**
     * Sets the mode of automatic value scaling.
     */
    void setAutoScale(boolean autoScale);

    void setRecordRef(CellRecordRef recordRef);
}
