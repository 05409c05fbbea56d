/*
 * Line settings of a chart element: weight, pattern index, color index and line style. A dirty
 * flag is set by loadPreset and markDirty and cleared by each single-field setter. Two dirty
 * formats compare equal whatever their values, and a dirty format matches any preset; otherwise
 * all fields are compared. applyTo and saveTo move the settings to and from a FormatImpl's marker
 * format.
 */
package com.mirafen.chart;

import com.mirafen.util.BaseValue;
import com.mirafen.util.Copyable;
import com.mirafen.util.Scope;
import com.mirafen.util.StyleUnits;
import com.mirafen.util.TransientNode;

public class PatternFormat extends BaseValue
{
    public PatternFormat()
    {
    }

    protected PatternFormat(PatternFormat source, Scope scope)
    {
    }

    public final TransientNode copyWith(Scope scope)
    {
        return new PatternFormat(this, scope);
    }

    public final void copy(Copyable value, Scope scope)
    {
        PatternFormat patternFormat1 = (PatternFormat)value;
        colorIndex = patternFormat1.colorIndex;
        lineStyle = patternFormat1.lineStyle;
        weight = patternFormat1.weight;
        patternIndex = patternFormat1.patternIndex;
        dirty = patternFormat1.dirty;
    }

    public final boolean sameAs(PatternFormat other)
    {
        // Example: if only one side is dirty, the dirty fields differ, so the result is false even
        // when the other four values agree.
        return dirty && other.dirty ? true : colorIndex == other.colorIndex && lineStyle == other.lineStyle &&
            weight == other.weight && patternIndex == other.patternIndex && dirty == other.dirty;
    }

    public final boolean isNoLine()
    {
        return lineStyle == 0;
    }

    public final void setAll(int pattern, int lineWeight, int color, short style, boolean auto)
    {
        patternIndex = pattern;
        weight = lineWeight;
        colorIndex = color;
        lineStyle = style;
        dirty = auto;
    }

    public final void markDirty()
    {
        dirty = true;
    }

    /**
     * Line style 0 is what isNoLine tests for, and setting it also clears dirty.
     */
    public final void resetLineStyle()
    {
        setLineStyle((short) 0);
    }

    public final void setLineStyle(short style)
    {
        lineStyle = style;
        dirty = false;
    }

    public final void setColorIndex(int color)
    {
        colorIndex = color;
        dirty = false;
    }

    public final void setWeight(int lineWeight)
    {
        weight = lineWeight;
        dirty = false;
    }

    public final void setPatternIndex(int pattern)
    {
        patternIndex = pattern;
        dirty = false;
    }

    /**
     * Takes every value from the CopyUtil defaults for the preset and marks the format dirty, so
     * matchesPreset then accepts any preset.
     */
    final void loadPreset(int preset)
    {
        colorIndex = CopyUtil.getDefaultLimit();
        lineStyle = CopyUtil.mapKind(preset);
        patternIndex = CopyUtil.getDefaultValue(preset);
        weight = CopyUtil.getValueFor(preset);
        dirty = true;
    }

    public final void copyFrom(PatternFormat other)
    {
        copy(other, null);
    }

    final boolean matchesPreset(int preset)
    {
        return dirty ? true : colorIndex == CopyUtil.getDefaultLimit() && lineStyle == CopyUtil.mapKind(preset) &&
            patternIndex == CopyUtil.getDefaultValue(preset) && weight == CopyUtil.getValueFor(preset);
    }

    final void applyTo(FormatImpl format, int preset) throws StyleUnits
    {
        format.markerFormat.loadFrom(this);
        // After loading, the marker index is updated with the preset's default value and kind.
        format.markerFormat.updateIndex(CopyUtil.getDefaultValue(preset), CopyUtil.mapKind(preset));
    }

    final void saveTo(FormatImpl format)
    {
        format.markerFormat.saveTo(this);
    }

    public int weight;
    public int patternIndex;
    public int colorIndex;
    public short lineStyle;
    public boolean dirty;
}
