package com.mirafen.chart;

import app.format.BaseSlider;
import app.format.CellFormat3;
import app.format.ChartAxis;
import app.format.FormatHandle;
import app.format.PaintCache;
import app.format.PaletteProvider;
import app.format.ReadingOrder;
import com.mirafen.util.Copyable;
import com.mirafen.util.FormatObject;
import com.mirafen.util.FormatSetter;
import com.mirafen.util.Scope;
import com.mirafen.util.StyleUnits;

/**
 * Alignment format: horizontal and vertical alignment, word wrap, orientation and reading order,
 * each marked by its ChartAxis key. An orientation is a named value or CUSTOM_ORIENTATION with its
 * rotation angle. Which codes are valid is the chart format's rule (FormatImpl.isValidHorzAlign,
 * isValidVertAlign, isValidOrient). It is read from and written to a cell's CellFormat3.
 */
public abstract class TextBase extends FormatObject implements ChartAxis
{
    /**
     * Each setter replaces this object rather than changing it, so a TextBase that copied the
     * reference is not affected by a later set here.
     */
    private PaintCache horizontal;

    private FormatHandle vertical;

    private boolean wordWrap;

    private BaseSlider orientation;

    /**
     * Used only while orientation is CUSTOM_ORIENTATION. A named orientation leaves the last angle
     * here, and writeStyle ignores it.
     */
    private short rotation;

    private ReadingOrder readingOrder;

    protected TextBase(PaletteProvider owner)
    {
        super(owner);
    }

    /**
     * Defaults are the cell's: general, bottom, no wrap, no rotation, reading order by context.
     */
    public void reset()
    {
        // Nothing is marked as set here, so writeStyle writes none of these defaults.
        super.reset();
        horizontal = new PaintCache((short)0);
        vertical = new FormatHandle((short)2);
        wordWrap = false;
        orientation = NO_ORIENTATION;
        rotation = 0;
        readingOrder = new ReadingOrder((short)0);
    }

    /**
     * Only the five keys this format keeps are accepted; any other key throws StyleUnits.
     */
    public void checkSpec(FormatSetter key) throws StyleUnits
    {
        if (key != PROPERTY_9 && key != PROPERTY_10 && key != PROPERTY_11 && key != PROPERTY_12
                && key != PROPERTY_39)
            throw new StyleUnits();
    }

    public final boolean hasFlag(FormatSetter key)
    {
        return isSet(key);
    }

    public final PaintCache getHorizontalAlignment()
    {
        return horizontal;
    }

    public final void setHorizontalAlignment(short code) throws StyleUnits
    {
        // The owner must be a FormatImpl, since it decides which codes are valid; any other owner
        // fails the cast.
        if (!((FormatImpl) owner).isValidHorzAlign(code))
            throw new StyleUnits();
        horizontal = new PaintCache(code);
        // Marking the key as set is what makes writeStyle carry the value to the cell.
        setChanged(PROPERTY_9, true);
    }

    public final FormatHandle getVerticalAlignment()
    {
        return vertical;
    }

    public final void setVerticalAlignment(short code) throws StyleUnits
    {
        if (!((FormatImpl) owner).isValidVertAlign(code))
            throw new StyleUnits();
        vertical = new FormatHandle(code);
        setChanged(PROPERTY_10, true);
    }

    public final boolean isWordWrap()
    {
        return wordWrap;
    }

    public final void setWordWrap(boolean wrap)
    {
        wordWrap = wrap;
        setChanged(PROPERTY_11, true);
    }

    public final BaseSlider getOrientation()
    {
        return orientation;
    }

    public final BaseSlider getSpec()
    {
        return orientation;
    }

    /**
     * The value is not checked and rotation is left alone, so setting CUSTOM_ORIENTATION here
     * reuses the last angle.
     */
    public final void setSpec(BaseSlider value)
    {
        orientation = value;
        setChanged(PROPERTY_12, true);
    }

    /**
     * The angle of a custom orientation, -90..90.
     */
    public final short getRotation()
    {
        return rotation;
    }

    /**
     * A code that names no orientation is a custom rotation by that angle.
     */
    public final void setOrientation(short code) throws StyleUnits
    {
        if (!((FormatImpl) owner).isValidOrient(code))
            throw new StyleUnits();
        BaseSlider value = getStyleFor(code);
        // For example, code 45 gives CUSTOM_ORIENTATION and stores 45 as the angle. A named code
        // keeps the previous angle.
        if (value == CUSTOM_ORIENTATION)
            rotation = code;
        setSpec(value);
    }

    /**
     * Nothing is checked here; any code other than the four named ones maps to CUSTOM_ORIENTATION.
     */
    public BaseSlider getStyleFor(short code)
    {
        switch (code)
        {
            case 0:
                return NO_ORIENTATION;
            case 90:
                return COUNTER_CLOCKWISE;
            case -90:
                return CLOCKWISE;
            // 91 lies outside the -90..90 range of angles, so it cannot clash with a custom
            // rotation.
            case 91:
                return TOP_TO_BOTTOM;
            default:
                return CUSTOM_ORIENTATION;
        }
    }

    public final ReadingOrder getReadingOrder()
    {
        return readingOrder;
    }

    /**
     * Codes 0 context, 1 left to right, 2 right to left.
     */
    public final void setReadingOrder(short code) throws StyleUnits
    {
        // The owner is not asked about this range; it is fixed here.
        if (code < 0 || code > 2)
            throw new StyleUnits();
        readingOrder = new ReadingOrder(code);
        setChanged(PROPERTY_39, true);
    }

    /**
     * Writes the set values; an orientation goes in as its rotation code.
     */
    public void writeStyle(CellFormat3 format)
    {
        if (isSet(PROPERTY_9))
            format.setHAlign(horizontal.getCode());
        if (isSet(PROPERTY_10))
            format.setVAlign(vertical.getCode());
        if (isSet(PROPERTY_11))
            format.setWrapText(wordWrap);
        // A custom orientation writes its angle, for example 45, and a named one writes its own
        // code.
        if (isSet(PROPERTY_12))
            format.setRotationCode(orientation == CUSTOM_ORIENTATION ? rotation : orientation.getCode());
        if (isSet(PROPERTY_39))
            format.setTextDirection(readingOrder.getCode());
    }

    /**
     * Throws StyleUnits for a code that this format does not take.
     */
    public void readStyle(CellFormat3 format) throws StyleUnits
    {
        // Every property is set in turn and so marked as set. A rejected code throws at that step,
        // leaving the earlier properties already applied and the later ones unread.
        setHorizontalAlignment((short)format.getHAlign());
        setVerticalAlignment((short)format.getVAlign());
        setWordWrap(format.isWrapText());
        setOrientation((short)format.getRotationCode());
        setReadingOrder((short)format.getTextDirection());
    }

    public void copy(Copyable source, Scope scope)
    {
        // The source must be a TextBase.
        TextBase that = (TextBase)source;
        // The references are shared, which holds up because the setters never change these objects
        // in place.
        horizontal = that.horizontal;
        vertical = that.vertical;
        wordWrap = that.wordWrap;
        orientation = that.orientation;
        rotation = that.rotation;
        readingOrder = that.readingOrder;
        super.copy(source, scope);
    }
}
