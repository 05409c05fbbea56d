/*
 * Text flag format that tracks one boolean, whether a style holds a handle, under FLAG_KEY.
 * Loading styles merges their states, applying to an attached style acquires or releases the
 * handle, and capturing records the style's current state.
 */
package com.mirafen.chart;

import com.mirafen.util.FormatSetter;
import app.format.PaletteProvider;
import app.format.Style;
import app.format.TextFormat;
import com.mirafen.util.Copyable;
import com.mirafen.util.FormatException;
import com.mirafen.util.Scope;
import com.mirafen.util.TransientNode;

/**
 * Text format that can be true or false.
 */
public class ChartBoolFlag extends FlagFormatBase implements ChartTextFlag
{
  /**
   * Meaningful only while FLAG_KEY is set; setFlagValue always sets both together.
   */
  private boolean flagValue;

  public ChartBoolFlag(PaletteProvider palette)
  {
    super(palette);
  }

  public final TransientNode copyWith(Scope scope)
  {
    return new ChartBoolFlag
      ((ChartContainer2) CopyUtil.copyHandle((com.mirafen.util.Handle) owner, scope));
  }

  public final void setFlagValue(boolean value)
  {
      flagValue = value;
      setFlag(FLAG_KEY, true);
  }

  public final String toString()
  {
    return super.toString();
  }

  public final void load(FormatSetter key) throws FormatException
  {
    try
    {
      super.load(key);
    }
    catch (FormatException exception)
    {
      // Failures for flag keys are swallowed, since this class keeps that flag itself; all other
      // failures propagate.
      if (!(key instanceof FlagKey)) throw exception;
    }
  }

  public final void loadStyle(Style style)
  {
    super.loadStyle(style);

    // Over several styles the flag stays set only while each one agrees with the first: true then
    // true keeps it, true then false clears it.
    if (hasFlag(FLAG_KEY))
    {
      setFlag(FLAG_KEY, getFlag(FLAG_KEY)
        && (flagValue == style.hasHandle()));
    }
    else
      setFlagValue(style.hasHandle());
  }

  public final void applyStyle(Style style)
  {
    super.applyStyle(style);

    // Nothing is written to a detached format.
    if (isAttached())
    {
      if (getFlag(FLAG_KEY))
      {
        if (flagValue)
          style.acquireHandle();
        else
          style.releaseHandle();
      }

      if (getFlag(TextFormat.REFRESH_FLAG)
        && style.hasHandle()) style.refresh();
    }
  }

  public final void captureStyle(Style style)
  {
    super.captureStyle(style);
    setFlagValue(style.hasHandle());
  }

  public final void copy(Copyable source, Scope scope)
  {
    super.copy(source, scope);
    flagValue = ((ChartBoolFlag) source).flagValue;
  }
}
