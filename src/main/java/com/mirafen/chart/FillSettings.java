/*
 * Describes a chart fill in one of three states: active (automatic), gradient (backed by a
 * PropertyStore), or a kind of 0 or 1 with two values. getPatternAt turns that state into a
 * FormatFlags and caches it. Every state change made through setValues, and both copy paths,
 * clears the cache, so the next call builds the pattern again. Two static PatternStyle objects
 * serve all fills in the automatic and the kind-0 states.
 */
package com.mirafen.chart;

import app.format.FormatFlags;
import app.format.PatternStyle;
import app.render.ShapeFormat;
import app.render.PropertyStore;
import com.mirafen.util.BaseValue;
import com.mirafen.util.Copyable;
import com.mirafen.util.Scope;
import com.mirafen.util.TransientNode;

public class FillSettings extends BaseValue
{
  private boolean active;
  private boolean inverted;
  private int firstValue;
  private int secondValue;
  private short kind;
  private ChartCore model;
  private FormatFlags cachedPattern;
  private PropertyStore gradient;
  /**
   * Shared by every fill, so they must never be changed for one fill. getPatternAt drops
   * opaquePattern before it sets any color.
   */
  private static final PatternStyle opaquePattern = new PatternStyle();
  private static final PatternStyle transparentPattern = new PatternStyle();

  static
  {
    opaquePattern.setAuto(true);
    transparentPattern.setPattern(0);
  }

  public FillSettings()
  {
  }

  public FillSettings(ChartCore core)
  {
    this.model = core;
  }

  protected FillSettings(FillSettings source, Scope scope)
  {
  }

  public final TransientNode copyWith(Scope scope)
  {
    return new FillSettings(this, scope);
  }

  /**
   * The gradient is copied through the scope, and the model is remapped through
   * CopyUtil.copyHandle. The cache is then dropped so this fill builds its own pattern.
   */
  public final void copy(Copyable source, Scope scope)
  {
    FillSettings other = (FillSettings)source;
    this.active = other.active;
    this.inverted = other.inverted;
    this.firstValue = other.firstValue;
    this.secondValue = other.secondValue;
    this.kind = other.kind;
    this.gradient = ((PropertyStore)CopyUtil.copyOf(other.gradient, scope));
    super.copy(source, scope);
    this.model = ((ChartCore)CopyUtil.copyHandle(other.model, scope));
    invalidatePattern();
  }

  public final boolean isSameAs(FillSettings other)
  {
    return (this.kind == other.kind) && (this.active == other.active) && (this.inverted == other.inverted) && (this.firstValue == other.firstValue) && (this.secondValue == other.secondValue) && (gradientMatches(other.gradient));
  }

  private boolean gradientMatches(PropertyStore otherGradient)
  {
    if ((this.gradient != null) && (otherGradient != null))
      return true;
    return this.gradient == otherGradient;
  }

  public final void delete()
  {
    setNone();
  }

  public final FormatFlags getPattern()
  {
    return getPatternAt(-1);
  }

  /**
   * A color of -1 means no color. Example for an active fill: getPattern() returns the shared
   * opaquePattern. getPatternAt(5) then drops it and builds createPattern(5, 9). A later
   * getPatternAt(7) recolors that private pattern to 7.
   */
  public final FormatFlags getPatternAt(int color)
  {
    // The shared automatic pattern takes no color: asked for one, the fill builds its own
    if ((color != -1) && (this.cachedPattern == opaquePattern))
      this.cachedPattern = null;
    if (this.cachedPattern == null)
      this.cachedPattern = buildPattern(color);
    else if ((color != -1) && (isActive()))
      // An active fill follows the requested color on its cached pattern
      ((PatternStyle)this.cachedPattern).setFillColor(color);
    return this.cachedPattern;
  }

  private FormatFlags buildPattern(int color)
  {
    // Active takes priority over gradient, and gradient takes priority over kind. The gradient
    // branch needs model, which the no-argument constructor leaves null.
    FormatFlags pattern;
    if (isActive())
    {
      if (color != -1)
        pattern = createPattern(color, 9);
      else
        pattern = opaquePattern;
    }
    else if (hasGradient())
    {
      ShapeFormat gradientFill = new ShapeFormat();
      gradientFill.initialize(this.model.getModel().getWorkbookState(), this.gradient);
      pattern = gradientFill;
    }
    else
      switch (this.kind)
      {
      // Kind 0 returns the shared pattern 0. Kind 1, and any other kind, builds a pattern from
      // firstValue and secondValue.
      case 0:
        pattern = transparentPattern;
        break;
      case 1:
      default:
        pattern = createPattern(this.firstValue, this.secondValue);
      }
    return pattern;
  }

  private PatternStyle createPattern(int first, int second)
  {
    PatternStyle patternStyle = new PatternStyle();
    patternStyle.setAll(1, first, second, false);
    return patternStyle;
  }

  public final int getFirstValue()
  {
    return this.firstValue;
  }

  public final int getSecondValue()
  {
    return this.secondValue;
  }

  public final PropertyStore getGradient()
  {
    return this.gradient;
  }

  public final short getKind()
  {
    return this.kind;
  }

  public final boolean isActive()
  {
    return this.active;
  }

  public final boolean hasGradient()
  {
    return this.gradient != null;
  }

  public final boolean isInverted()
  {
    return this.inverted;
  }

  public final boolean isSolid()
  {
    return this.kind == 0;
  }

  public final boolean isPattern()
  {
    return this.kind == 1;
  }

  public final void setInverted(boolean value)
  {
    // buildPattern never reads inverted, so the cached pattern stays valid.
    this.inverted = value;
  }

  public final void setActive()
  {
    // First resets to kind 1 with values 1 and 0 and no gradient, then marks the fill active.
    setDefault();
    this.active = true;
  }

  public final void setGradientKind()
  {
    setDefault();
    ensureGradient();
  }

  public final void setNone()
  {
    // firstValue and secondValue stay 1 and 0 from setDefault. Only the kind changes.
    setDefault();
    this.kind = 0;
  }

  /**
   * This is the one reset path. It clears active, gradient and the cache together.
   */
  public final void setValues(int first, int second)
  {
    this.kind = 1;
    this.firstValue = first;
    this.secondValue = second;
    this.active = false;
    this.gradient = null;
    invalidatePattern();
  }

  private void setDefault()
  {
    setValues(1, 0);
  }

  private final void invalidatePattern()
  {
    this.cachedPattern = null;
  }

  /**
   * With clear set to true, setNone undoes the activation: it calls setValues, which sets active
   * back to false and leaves kind 0. inverted is always cleared.
   */
  final void activate(boolean clear)
  {
    setActive();
    if (clear)
      setNone();
    this.inverted = false;
  }

  /**
   * Unlike copy, this reuses or creates this fill's own gradient store and copies the contents
   * into it. model and the base-class state are left as they are.
   */
  public final void copyFrom(FillSettings other)
  {
    this.active = other.active;
    this.inverted = other.inverted;
    this.firstValue = other.firstValue;
    this.secondValue = other.secondValue;
    this.kind = other.kind;
    if (other.gradient == null)
      this.gradient = null;
    else
    {
      ensureGradient();
      this.gradient.copyFrom(other.gradient);
    }
    invalidatePattern();
  }

  private void ensureGradient()
  {
    if (this.gradient == null)
      this.gradient = new PropertyStore();
  }
}
