package com.mirafen.chart;

import app.format.PaletteProvider;
import app.format.Style;
import app.format.TextFormat;
import com.mirafen.util.Copyable;
import com.mirafen.util.FormatException;
import com.mirafen.util.FormatObject;
import com.mirafen.util.FormatSetter;
import com.mirafen.util.Scope;
import com.mirafen.util.StyleUnits;

/**
 * Font format: name, size in twentieths of a point, color, bold, italic, underline, strikeout,
 * outline, shadow and character set, each marked by its TextFormat key. The color is a palette
 * index 0..85 or an rgb value with its alpha bits set. It is read from and written to a Style.
 */
public abstract class FlagFormatBase extends FormatObject implements TextFormat
{
    private String name;

    private int size;

    private int color;

    private boolean bold;

    private boolean italic;

    private byte underline;

    private boolean strikeout;

    private boolean outline;

    private boolean shadow;

    private int charset;

    protected FlagFormatBase(PaletteProvider palette)
    {
        super(palette);
    }

    public void reset()
    {
        super.reset();
        name = null;
        size = 0;
        color = 0;
        bold = false;
        italic = false;
        underline = NO_UNDERLINE;
        strikeout = false;
        outline = false;
        shadow = false;
        charset = 0;
    }

    /**
     * Only FlagKey keys are accepted as change markers.
     */
    public void checkSpec(FormatSetter key) throws StyleUnits
    {
        if (!(key instanceof FlagKey))
        {
            throw new StyleUnits();
        }
    }

    /**
     * Marks one of the font's own keys as set; any other key throws.
     */
    public void load(FormatSetter key) throws FormatException
    {
        if (!isFontKey(key))
        {
            throw new FormatException();
        }
        setChanged(key, true);
    }

    private static boolean isFontKey(FormatSetter key)
    {
        // REFRESH_FLAG is accepted with the property keys, although no field of this class is tied
        // to it.
        return key == PROPERTY_0 || key == PROPERTY_1 || key == PROPERTY_2 || key == PROPERTY_3
            || key == PROPERTY_4 || key == PROPERTY_5 || key == PROPERTY_6 || key == PROPERTY_7
            || key == PROPERTY_8 || key == PROPERTY_19 || key == REFRESH_FLAG;
    }

    public final boolean hasFlag(FormatSetter key)
    {
        return isDefined(key);
    }

    public final boolean getFlag(FormatSetter key)
    {
        return isSet(key);
    }

    public final void setFlag(FormatSetter key, boolean on)
    {
        setChanged(key, on);
    }

    /**
     * The format takes part only while one of its keys is set.
     */
    public final boolean isAttached()
    {
        return isUsed();
    }

    public final String getName()
    {
        return name;
    }

    public final void setName(String name)
    {
        this.name = name;
        setChanged(PROPERTY_0, true);
    }

    public final int getSize()
    {
        return size;
    }

    public final void setSize(int sizeIn20th)
    {
        size = sizeIn20th;
        setChanged(PROPERTY_1, true);
    }

    public final double getSizeInPoints()
    {
        // Twentieths of a point: a size of 240 reads as 12.0 points.
        return size / 20.0;
    }

    public final void setSizeInPoints(double points)
    {
        // Rounded to the nearest twentieth: 10.53 points gives 210.6, stored as 211.
        setSize((int) Math.round(points * 20));
    }

    public final boolean isBold()
    {
        return bold;
    }

    public final void setBold(boolean bold)
    {
        this.bold = bold;
        setChanged(PROPERTY_2, true);
    }

    public final boolean isItalic()
    {
        return italic;
    }

    public final void setItalic(boolean italic)
    {
        this.italic = italic;
        setChanged(PROPERTY_3, true);
    }

    public final byte getUnderline()
    {
        return underline;
    }

    public final void setUnderline(byte underline)
    {
        this.underline = underline;
        setChanged(PROPERTY_4, true);
    }

    public final boolean isStrikeout()
    {
        return strikeout;
    }

    public final void setStrikeout(boolean strikeout)
    {
        this.strikeout = strikeout;
        setChanged(PROPERTY_5, true);
    }

    /**
     * The color itself, a palette index resolved through the palette.
     */
    public final int getColor()
    {
        return resolveColor(color);
    }

    public final int getColorIndex()
    {
        // The stored value may be an index or an rgb value; either one resolves to a palette index
        // here.
        return getPalette().resolveColorIndex(color);
    }

    public final void setColor(int rgb)
    {
        // Alpha bits keep the value outside 0..85, so it is not read as an index.
        color = rgb | 0xFF000000;
        setChanged(PROPERTY_6, true);
    }

    public final void setColorIndex(int index)
    {
        color = index;
        setChanged(PROPERTY_6, true);
    }

    public final boolean isOutline()
    {
        return outline;
    }

    public final void setOutline(boolean outline)
    {
        this.outline = outline;
        setChanged(PROPERTY_7, true);
    }

    public final boolean isShadow()
    {
        return shadow;
    }

    public final void setShadow(boolean shadow)
    {
        this.shadow = shadow;
        setChanged(PROPERTY_8, true);
    }

    /**
     * Turns an rgb color into the nearest palette index.
     */
    public final void valuesToIndexes()
    {
        // No key is marked; only the stored color changes from rgb to the nearest index.
        color = getPalette().resolveColorIndex(color);
    }

    /**
     * Takes every value of the style and marks each key set.
     */
    public void captureStyle(Style style)
    {
        takeValues(style);
    }

    private void takeValues(Style style)
    {
        setName(style.fontName);
        setSize(style.size);
        setBold(style.bold);
        setItalic(style.italic);
        // The style knows only underlined or not, so only the single underline is taken.
        setUnderline(style.underline ? SINGLE_UNDERLINE : NO_UNDERLINE);
        setStrikeout(style.strikethrough);
        setColorIndex(style.colorIndex);
        setOutline(style.outline);
        setShadow(style.shadow);
        // Charset has no setter, so its key is marked by hand on the next line.
        charset = style.charset;
        setChanged(PROPERTY_19, true);
    }

    /**
     * The first style gives the values; each later one keeps a key set only while its value
     * agrees, so a property that differs among the styles ends up unset.
     */
    public void loadStyle(Style style)
    {
        // The name key not yet being defined marks the first style. An earlier setName counts too,
        // so after one every style is only compared.
        if (!isDefined(PROPERTY_0))
        {
            takeValues(style);
            return;
        }
        // Two null names agree; a null and a non-null name do not.
        keep(PROPERTY_0, name == null ? style.fontName == null : name.equals(style.fontName));
        keep(PROPERTY_1, size == style.size);
        keep(PROPERTY_2, bold == style.bold);
        keep(PROPERTY_3, italic == style.italic);
        // Any underline kind other than none matches an underlined style.
        keep(PROPERTY_4, (underline != NO_UNDERLINE) == style.underline);
        keep(PROPERTY_5, strikeout == style.strikethrough);
        // Colors compare as palette indexes, so an rgb value that resolves to the style's index
        // counts as the same.
        keep(PROPERTY_6, getColorIndex() == style.colorIndex);
        keep(PROPERTY_7, outline == style.outline);
        keep(PROPERTY_8, shadow == style.shadow);
        keep(PROPERTY_19, charset == style.charset);
    }

    private void keep(FormatSetter key, boolean same)
    {
        // A key once unset stays unset for every later style, whatever it holds.
        setChanged(key, isSet(key) && same);
    }

    /**
     * Writes the values whose keys are set into the style.
     */
    public void applyStyle(Style style)
    {
        if (isSet(PROPERTY_0))
            style.fontName = name;
        if (isSet(PROPERTY_1))
            style.size = size;
        if (isSet(PROPERTY_2))
            style.bold = bold;
        if (isSet(PROPERTY_3))
            style.italic = italic;
        // Any underline kind but none is written as underlined.
        if (isSet(PROPERTY_4))
            style.underline = underline != NO_UNDERLINE;
        if (isSet(PROPERTY_5))
            style.strikethrough = strikeout;
        // An rgb color is written as its nearest palette index.
        if (isSet(PROPERTY_6))
            style.colorIndex = getColorIndex();
        if (isSet(PROPERTY_7))
            style.outline = outline;
        if (isSet(PROPERTY_8))
            style.shadow = shadow;
        if (isSet(PROPERTY_19))
            style.charset = charset;
    }

    public void copy(Copyable source, Scope scope)
    {
        // The source must be a FlagFormatBase, or the cast below throws. The keys come from the
        // superclass copy and the values from the fields here.
        super.copy(source, scope);
        FlagFormatBase that = (FlagFormatBase) source;
        name = that.name;
        size = that.size;
        color = that.color;
        bold = that.bold;
        italic = that.italic;
        underline = that.underline;
        strikeout = that.strikeout;
        outline = that.outline;
        shadow = that.shadow;
        charset = that.charset;
    }
}
