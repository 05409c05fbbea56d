/*
 * Keeps a chart border's line settings on top of the inherited fill, adding hidden, shadow and
 * rounded flags, and converts weight, dash and style codes to and from native values through
 * static tables. copy and copyFrom carry hidden and shadow across together with the inherited
 * state, and isSameAs compares the inherited match plus those same two flags. reset always returns
 * the dash to automatic and clears hidden, and it also sets the style to none when asked to.
 */
package com.mirafen.chart;

import app.format.Fill2;
import com.mirafen.util.Copyable;
import com.mirafen.util.Scope;
import com.mirafen.util.TransientNode;

public class BorderStyle extends Fill2
{
  private boolean hidden;

  public BorderStyle()
  {
  }

  protected BorderStyle(BorderStyle other, Scope s)
  {
  }

  public final TransientNode copyWith(Scope s)
  {
    return new BorderStyle(this, s);
  }

  public final void copy(Copyable o, Scope s)
  {
    // The cast throws ClassCastException when o is not a BorderStyle, before any field has
    // changed.
    BorderStyle oStyle = (BorderStyle)o;

    hidden = oStyle.hidden;
    shadow = oStyle.shadow;

    super.copy(o, s);
  }

  public final boolean isSameAs(BorderStyle other)
  {
    return (super.matches(other)) && (hidden == other.hidden) && (shadow == other.shadow);
  }

  public final void delete()
  {
    // Deleting keeps the object and only sets its style to none.
    setNone();
  }

  public final boolean isTransparent()
  {
    return false;
  }

  public final boolean isHidden()
  {
    return hidden;
  }

  public final void setHidden(boolean bValue)
  {
    hidden = bValue;
  }

  public final void resetDash()
  {
    setAutoValue(true);
  }

  public final void setNone()
  {
    setStyle(255);
  }

  /**
   * Weights 1 to 8 map through the table and any other input, including 0, yields 1. Weights 6, 7
   * and 8 share native 3 with weight 2, so fromNativeWeight(toNativeWeight(7)) gives 2, not 7.
   */
  public static final short toNativeWeight(int nWeight)
  {
    int nNativeWeight = 1;

    switch (nWeight)
    {
    case 1:
      nNativeWeight = 6;
      break;
    case 2:
      nNativeWeight = 3;
      break;
    case 3:
      nNativeWeight = 7;
      break;
    case 4:
      nNativeWeight = 8;
      break;
    case 5:
      nNativeWeight = 255;
      break;
    case 6:
    case 7:
    case 8:
      nNativeWeight = 3;
      break;
    }

    return (short)nNativeWeight;
  }

  /**
   * This is the inverse table for natives 3, 6, 7, 8 and 0xFF (255); any other native value gives
   * 0.
   */
  public static final short fromNativeWeight(int nNativeWeight)
  {
    int nWeight = 0;

    switch (nNativeWeight)
    {
    case 3:
      nWeight = 2;
      break;
    case 6:
      nWeight = 1;
      break;
    case 7:
      nWeight = 3;
      break;
    case 8:
      nWeight = 4;
      break;
    case 0xFF:
      nWeight = 5;
    }

    return (short)nWeight;
  }

  /**
   * Dash codes 0, 1 and 2 become 15, 30 and 45, and every other code becomes 0.
   */
  public static final short toNativeDash(int nDash)
  {
    int nNativeDash = 0;

    switch (nDash)
    {
    case 0:
      nNativeDash = 15;
      break;
    case 1:
      nNativeDash = 30;
      break;
    case 2:
      nNativeDash = 45;
    }

    return (short)nNativeDash;
  }

  public static final short fromNativeDash(int nNativeDash)
  {
    // Unknown native dashes give -1, so fromNativeDash(toNativeDash(9)) is -1, because 9 maps to 0
    // and 0 is not in this table.
    int nDash = -1;

    switch (nNativeDash)
    {
    case 15:
      nDash = 0;
      break;
    case 30:
      nDash = 1;
      break;
    case 45:
      nDash = 2;
    }

    return (short)nDash;
  }

  public static final short fromNativeStyle(int nNativeStyle)
  {
    // Both style conversions go through LinePattern, one looked up by native code and the other by
    // code.
    LinePattern oAttributes = LinePattern.fromNativeCode((short)nNativeStyle);

    return oAttributes.getCode();
  }

  public static final short toNativeStyle(int nStyle)
  {
    LinePattern oAttributes = LinePattern.fromCode(nStyle);

    return oAttributes.getNativeCode();
  }

  final void reset(boolean bAll)
  {
    resetDash();

    // The dash is reset in every case, but the style is set to none only for a full reset.
    if (bAll)
    {
      setNone();
    }

    hidden = false;
  }

  public final void copyFrom(BorderStyle other)
  {
    // This uses the scope-less super.copy and then copies the flags, unlike copy, which sets the
    // flags before calling super.copy with a scope.
    super.copy(other);

    hidden = other.hidden;
    shadow = other.shadow;
  }

  /**
   * The frame drawn with a shadow (FRAME type 4); a frame reset by initialize has none.
   */
  private boolean shadow;

  public final boolean hasShadow()
  {
    return shadow;
  }

  public final void setShadow(boolean bValue)
  {
    shadow = bValue;
  }

  /**
   * The frame drawn with rounded corners; a frame reset by initialize has square ones.
   */
  private boolean rounded;

  public final void setRounded(boolean bValue)
  {
    rounded = bValue;
  }
}
