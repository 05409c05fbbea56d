package app.format;

import com.mirafen.util.StyleUnits;

public class Fill2 extends ScalarFunction
{
  private int color;
  private int style;
  private int weight;
  private boolean auto;

  /**
   * Starting in auto mode means a new instance always holds style 1, color 0, weight 0.
   */
  public Fill2()
  {
    setAutoValue(true);
  }

  public final void copy(Fill2 paramFill)
  {
    color = paramFill.color;
    style = paramFill.style;
    weight = paramFill.weight;
    auto = paramFill.auto;
  }

  public final boolean matches(Fill2 paramFill)
  {
    return (color == paramFill.color) && (style == paramFill.style) && (weight == paramFill.weight) && (auto == paramFill.auto);
  }

  /**
   * Despite its name this returns the stored color value.
   */
  public final int arity()
  {
    return color;
  }

  public final int getStyle()
  {
    return style;
  }

  public final int getWeight()
  {
    return weight;
  }

  public final boolean isAuto()
  {
    return auto;
  }

  /**
   * Styles 2 through 9 count as dashed, 1 as solid and 255 as volatile; style 0 is none of these.
   */
  public final boolean isDashed()
  {
    return (style >= 2) && (style <= 9);
  }

  public final boolean isVolatile()
  {
    return style == 255;
  }

  public final boolean isSolid()
  {
    return style == 1;
  }

  /**
   * Returns true only when at least one of the four values differs, and only then overwrites all
   * four. For example, update(1, 0, 0, true) on an instance already holding those values returns
   * false and changes nothing.
   */
  public final boolean update(int style, int color, int weight, boolean paramBoolean)
  {
    boolean bool = false;

    if ((this.style != style) || (this.color != color) || (this.weight != weight) || (auto != paramBoolean))
    {
      bool = true;

      this.style = style;
      this.color = color;
      this.weight = weight;
      auto = paramBoolean;
    }

    return bool;
  }

  /**
   * auto is assigned before update runs, so update's change test then depends only on style, color
   * and weight. Passing false only clears the flag and keeps the other values.
   */
  public final void setAutoValue(boolean paramBoolean)
  {
    auto = paramBoolean;

    if (paramBoolean)
      update(1, 0, 0, paramBoolean);
  }

  /**
   * Each explicit setter clears auto, so a value set by hand is no longer reported as automatic.
   */
  public final void setColor(int paramInt)
  {
    color = paramInt;
    auto = false;
  }

  public final void setStyle(int paramInt)
  {
    style = paramInt;
    auto = false;
  }

  public final void setWeight(int paramInt)
  {
    weight = paramInt;
    auto = false;
  }

  public final String toString()
  {
    return "Style:" + style + " Color:" + color + " Weight:" + weight + " Auto:" + auto;
  }

  /**
   * Accepts 0 through 9 and 255 and throws for anything else; for example 10 or -1 throws and 255
   * passes.
   */
  public static final void checkStyle(int paramInt)
    throws StyleUnits
  {
    if (((paramInt < 0) || (paramInt > 9)) && (paramInt != 255))
      throw new StyleUnits();
  }

  /**
   * Same body as setAutoValue.
   */
  public final void setAutoFlag(boolean paramBoolean)
  {
    auto = paramBoolean;

    if (paramBoolean)
      update(1, 0, 0, paramBoolean);
  }
}
