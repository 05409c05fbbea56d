package app.format;

/**
 * Font basis of a chart font: the chart size (scaleX, scaleY) and the point size at which the font
 * was set, and the area it is measured against (unit 1: the plot area). A scaled font grows and
 * shrinks with the chart.
 */
public class FontSpec
{
  public short scaleX;
  public short scaleY;
  public short points;
  public int unit;
  /**
   * When false the font keeps its point size whatever the chart size.
   */
  public boolean scaled;

  public FontSpec()
  {
  }

  public FontSpec(FontSpec other)
  {
    // Every field is copied; the new basis is independent of other.
    this.scaleX = other.scaleX;
    this.scaleY = other.scaleY;
    this.points = other.points;
    this.unit = other.unit;
    this.scaled = other.scaled;
  }

  public final boolean isScaled()
  {
    return this.scaled;
  }
}
