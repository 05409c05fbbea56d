/*
 * Holds the format of one chart line: a color, a weight group, a pattern, a mode (default,
 * per-cell or custom) and a flag, with a change key for each. Every setter marks its key; writeTo
 * copies only the marked values into a BorderStyle, and readFrom loads them all from one and marks
 * every key. A saved color and weight, given by setDefaultColors, come back whenever the mode is
 * default or per-cell. Copying is not supported.
 */
package com.mirafen.chart;

import com.mirafen.util.FormatObject;
import com.mirafen.util.Copyable;
import com.mirafen.util.Scope;
import com.mirafen.util.FormatSetter;
import com.mirafen.util.StyleUnits;
import com.mirafen.util.TransientNode;

public class LineFormat extends FormatObject
    implements ChartStyleConstants
{

    /**
     * The saved weight and color are what restore puts back; only setDefaultColors and reset
     * change them.
     */
    private TypedKey savedGroup;
    private TypedKey group;
    private ChartOption scope;
    private ChartDefaults expression;
    private int color;
    private int savedColor;
    private boolean flagged;

    public LineFormat(ChartContainer2 container)
    {
        super(container);
    }

    /**
     * Both copy paths throw, so a line format can't be duplicated through Copyable.
     */
    public final void copy(Copyable source, Scope target)
    {
        throw new UnsupportedOperationException();
    }

    public final TransientNode copyWith(Scope target)
    {
        throw new UnsupportedOperationException();
    }

    public final void reset()
    {
        super.reset();
        // Current and saved weight start as hairline, so a restore before setDefaultColors still
        // yields a hairline.
        savedGroup = group = ChartStyleConstants.HAIRLINE;
        scope = ChartStyleConstants.SOLID;
        expression = ChartStyleConstants.DEFAULT_EXPR;
        savedColor = 0;
        color = 0;
        flagged = false;
    }

    /**
     * No pattern is saved, so the pattern always returns to solid rather than to an earlier value.
     */
    private final void restore()
    {
        color = savedColor;
        group = savedGroup;
        scope = ChartStyleConstants.SOLID;
    }

    public final int resolveColor()
    {
        return resolveColor(color);
    }

    public final int getIndex()
    {
        return getPalette().resolveColorIndex(color);
    }

    public final ChartDefaults getExpr()
    {
        return expression;
    }

    public final boolean isDefaultExpr()
    {
        return expression == ChartStyleConstants.DEFAULT_EXPR;
    }

    public final boolean isPerCell()
    {
        return expression == ChartStyleConstants.PER_CELL_EXPR;
    }

    public final boolean isFlagged()
    {
        return flagged;
    }

    public final void clearState()
    {
        // setExpr marks MODE_CHANGED, so a later writeTo writes only the automatic setting for
        // this line.
        setExpr(ChartStyleConstants.DEFAULT_EXPR);
        restore();
    }

    public final void setColor(int rgb)
    {
        // Alpha bits keep an rgb value apart from a palette index. Each color, pattern and weight
        // setter also switches the mode to custom, which writeTo needs before it writes those
        // values.
        color = rgb | 0xff000000;
        setCustomExpr();
        setChanged(ChartStyleConstants.COLOR_CHANGED, true);
    }

    public final void setRawColor(int value)
    {
        color = value;
        setCustomExpr();
        setChanged(ChartStyleConstants.COLOR_CHANGED, true);
    }

    public final void setCustomExpr()
    {
        setExpr(ChartStyleConstants.CUSTOM_EXPR);
    }

    public final void setPerCellExpr()
    {
        setExpr(ChartStyleConstants.PER_CELL_EXPR);
    }

    public final void setFlag(boolean value)
    {
        flagged = value;
        setChanged(ChartStyleConstants.FLAG_CHANGED, true);
    }

    public final void setScope(ChartOption value)
    {
        scope = value;
        setCustomExpr();
        setChanged(ChartStyleConstants.PATTERN_CHANGED, true);
    }

    public final void setGroup(TypedKey value)
    {
        group = value;
        setCustomExpr();
        setChanged(ChartStyleConstants.WEIGHT_CHANGED, true);
    }

    public final void setExpr(ChartDefaults value)
    {
        expression = value;
        setChanged(ChartStyleConstants.MODE_CHANGED, true);
    }

    public final void checkSpec(FormatSetter target)
        throws StyleUnits
    {
        // Only IdGenerator2 keys are accepted as change markers here.
        if(!(target instanceof IdGenerator2))
            throw new StyleUnits();
        else
            return;
    }

    final int groupIndex()
    {
        return group.getCode();
    }

    final void setIndex(int i)
    {
        // The number is folded into a weight group by groupFor, so 20 becomes NARROW.
        setGroup(groupFor(i));
    }

    // 255 stands for the per-cell expression
    final short getSheetId()
    {
        if(isPerCell())
            return 255;
        else
            return scope.getCode();
    }

    final void setScopeId(short code)
    {
        // 255 selects the per-cell mode; any other code goes through scopeFor, so 6 becomes DOT.
        if(code == 255)
            setPerCellExpr();
        else
            setScope(scopeFor(code));
    }

    final void setDefaultColors(int colorValue, int weightValue)
    {
        savedColor = colorValue;
        savedGroup = groupFor(weightValue);
        // In custom mode only the saved values change, and the user's color and weight stay as
        // set.
        if(isDefaultExpr() || isPerCell())
            restore();
    }

    public static final TypedKey groupFor(int i)
    {
        // Weights fall into four bands: below 15 hairline, 15 to 29 narrow, 30 to 44 medium, 45
        // and up wide; for example 44 gives MEDIUM.
        if(i < 15)
            return ChartStyleConstants.HAIRLINE;
        if(i < 30)
            return ChartStyleConstants.NARROW;
        return i >= 45 ? ChartStyleConstants.WIDE : ChartStyleConstants.MEDIUM;
    }

    public static final ChartOption scopeFor(short code)
    {
        // Codes come in pairs, 2 and 3 for dash, 4 and 6 for dot, 5 and 7 for dash-dot, 8 and 9
        // for dash-dot-dot. Every other code, 1 and 255 included, reads as solid.
        switch(code)
        {
        default:
            return ChartStyleConstants.SOLID;

        case 4:
        case 6:
            return ChartStyleConstants.DOT;

        case 5:
        case 7:
            return ChartStyleConstants.DASH_DOT;

        case 8:
        case 9:
            return ChartStyleConstants.DASH_DOT_DOT;

        case 2:
        case 3:
            return ChartStyleConstants.DASH;
        }
    }

    final void writeTo(BorderStyle style)
    {
        // Nothing is written unless some key is marked. Default mode writes only the automatic
        // setting and per-cell writes style 255; custom mode clears the automatic flag first, then
        // writes just the marked pattern, color and weight.
        if(isUsed())
        {
            if(isSet(ChartStyleConstants.MODE_CHANGED))
                if(isDefaultExpr())
                    style.setAutoValue(true);
                else
                if(isPerCell())
                    style.setStyle(255);
                else
                {
                    style.setAutoFlag(false);
                    if(isSet(ChartStyleConstants.PATTERN_CHANGED))
                        style.setStyle(scope.getCode());
                    if(isSet(ChartStyleConstants.COLOR_CHANGED))
                        style.setColor(getPalette().resolveIndex(color, 0));
                    if(isSet(ChartStyleConstants.WEIGHT_CHANGED))
                        style.setWeight(group.getCode());
                }
            // The flag is written whatever the mode.
            if(isSet(ChartStyleConstants.FLAG_CHANGED))
                style.setHidden(flagged);
        }
    }

    final void readFrom(BorderStyle style)
    {
        // Every field is marked changed so a later writeTo writes the full state back.
        setChanged(ChartStyleConstants.MODE_CHANGED, true);
        setChanged(ChartStyleConstants.PATTERN_CHANGED, true);
        setChanged(ChartStyleConstants.COLOR_CHANGED, true);
        setChanged(ChartStyleConstants.WEIGHT_CHANGED, true);
        setChanged(ChartStyleConstants.FLAG_CHANGED, true);
        // Automatic is tested before volatile. Only the custom case reads color, weight and
        // pattern, so the other modes keep the values already held.
        if(style.isAuto())
            expression = ChartStyleConstants.DEFAULT_EXPR;
        else
        if(style.isVolatile())
        {
            expression = ChartStyleConstants.PER_CELL_EXPR;
        } else
        {
            expression = ChartStyleConstants.CUSTOM_EXPR;
            color = style.arity();
            group = groupFor(style.getWeight());
            scope = scopeFor((short)style.getStyle());
        }
        flagged = style.isHidden();
    }
}
