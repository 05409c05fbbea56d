/*
 * Measures, paints and hit-tests one chart entry made of a symbol box (pointsX) and a text label
 * (textBounds) for the ChartNode given to setSeries. measure computes both rectangles relative to
 * the entry's origin and sets the entry's size, and place then shifts them by the entry's
 * position. paintElement paints when it is given a Canvas; with a null Canvas it runs a hit test
 * through the SelectionHandle, which can target this entry or the canvas group. Fonts and formats
 * come from the series' style source.
 */
package com.mirafen.chart;

import com.mirafen.util.FormulaWriter;

import app.format.CellFormat3;
import app.format.CellRegion;
import app.format.Canvas;
import app.format.Rectangle2;

class ChartElementRenderer extends CellRef implements ChartItem2
{
  ChartElementRenderer(ChartCanvas var1)
  {
    super(var1);
    this.pointsX = new Rectangle2();
    this.textBounds = new Rectangle2();
  }

  /**
   * Both inner rectangles move with the entry so that they stay in the same coordinates as its
   * bounds.
   */
  public final void translate(int var1, int var2)
  {
    super.translate(var1, var2);
    this.pointsX.translate(var1, var2);
    this.textBounds.translate(var1, var2);
  }

  protected final FormatStore getFormatStore()
  {
    return this.chartSeries.getStyleSource();
  }

  protected final FormatHolder getFormatHolder()
  {
    return this.chartSeries.getStyleSource();
  }

  protected final ChartRegion getRegion()
  {
    return null;
  }

  final boolean hitTest(SelectionHandle var1)
  {
    if (this.containsPoint(var1.owner, var1.anchorX))
    {
      this.dispatchRender(var1);
      return true;
    }
    else
    {
      return false;
    }
  }

  /**
   * The entry itself stays the target only while the handle is editing and is either unconfirmed
   * or the canvas settings report available. In every other case the canvas group is targeted.
   */
  private final void dispatchRender(SelectionHandle var1)
  {
    CellRef var2 = this;

    if (var1.isEditing())
    {
      if (var1.isConfirmed())
      {
        if (!this.canvas.getSettings().isAvailable())
        {
          var2 = this.getGroup();
        }
      }
    }
    else
    {
      var2 = this.getGroup();
    }

    var1.setTarget((ChartItem2)var2);
  }

  final void paintElement(Canvas var1, SelectionHandle var2)
  {
    // A null Canvas marks a hit-test pass: an idle handle tests this entry, and otherwise this
    // entry tests the handle's point.
    if (var1 == null)
    {
      if (var2.isIdle())
      {
        var2.hitTest(this);
      }
      else
      {
        this.hitTest(var2);
      }
    }
    else
    {
      if (this.chartSeries.isVisible())
      {
        int var3 = this.pointsX.x;
        int var4 = var1.addHalf(this.pointsX.x, this.pointsX.width, false);
        int var5 = var1.addHalfScaled(this.pointsX.y, this.pointsX.height, false);
        // The line across the symbol runs from the box's left edge to its right edge at the
        // vertical position var5.
        int var6 = this.pointsX.right();
        BorderStyle var7 = this.chartSeries.getBorderStyle();
        int var8 = var7.getWeight();
        // Border width is capped at 45 while the symbol is drawn
        boolean var9 = var8 > 45;

        if (var9)
        {
          var7.setWeight(45);
        }

        this.canvas.drawFill(var1, var7, this.chartSeries.getFormatIndex(), this.chartSeries.getFillIndex());

        // The shared BorderStyle was lowered only for the fill call and is set back here, so the
        // series keeps its own weight.
        if (var9)
        {
          var7.setWeight(var8);
        }

        var1.drawLine(var3, var5, var6, var5);

        if (this.chartSeries.hasPattern())
        {
          // The pattern is sized from the smaller side of the symbol box so that it fits inside
          // it.
          int var12 = Math.min(this.pointsX.width, this.pointsX.height);
          int var14 = this.chartSeries.getPatternIndex();
          PatternFormat var11 = this.chartSeries.getPattern();
          ShapePainter var10 = this.canvas.getShapePainter();
          Rectangle2 var13 = this.canvas.newRect();
          ShapePainter.layoutCell(var1, var11, var13, var14, var4, var5, var12);
          var10.paintShape(var1, var11, var13, var14);
          // The rectangle taken with newRect is handed back once the shape is painted.
          this.canvas.release();
        }
      }
      else
      {
        // A series that is not visible gets only an outline of the symbol box, drawn with its
        // border style and pattern stroke.
        var1.setPen(this.chartSeries.getBorderStyle());
        var1.setStroke(this.chartSeries.getFormatData().getPatternAt(this.chartSeries.getFormatIndex()));
        ChartCanvas.drawBounds(var1, this.pointsX, true);
      }

      // The label text is drawn whether or not the series is visible.
      FormatStore var15 = this.getFormatStore();
      this.canvas.applyTextFormat(var1, var15, this.fontIndex);
      var1.drawText(this.formatText(true), this.textBounds, this.chartSeries.getCellFormat());
    }
  }

  private final ChartSeriesSet getSeriesSet()
  {
    return this.getGroup().getContext();
  }

  private final ChartGroup2 getGroup()
  {
    return this.canvas.getGroup();
  }

  final void setSeries(ChartNode var1)
  {
    this.chartSeries = var1;
    // A new series clears the truncated state, so its own text shows until isFull sets the state
    // again.
    this.truncated = false;
  }

  public final void place(int var1, int var2, int var3, int var4)
  {
    super.setBounds(var1, var2, var3, var4);
    // setBounds takes the absolute position, and the inner rectangles, which measure made relative
    // to the origin, are shifted by the same x and y.
    this.textBounds.translate(var1, var2);
    this.pointsX.translate(var1, var2);
  }

  final void isFull(boolean var1)
  {
    this.truncated = var1;
  }

  final void measure(Canvas var1, int var2, int var3, int var4, boolean var5)
  {
    FormatStore var6 = this.getFormatStore();
    // The symbol is sized under font var4, and the stored font is then restored for the text, so
    // fontIndex is the same after the call as before it.
    int var7 = this.fontIndex;
    this.fontIndex = var4;
    this.canvas.drawFormatAt(var1, var6, this.fontIndex);
    int var8 = var1.getLineHeight();
    int var9 = 0;
    int var10 = var1.scaleYWith(64 | 1, false);

    // With var5 set the symbol width is the canvas fixedWidth; otherwise it equals the symbol
    // height, which makes the box square.
    if (var5)
    {
      var9 = this.canvas.fixedWidth;
    }
    else
    {
      var9 = var10;
    }

    int var11 = var1.scaleYWith(128 | 16 | 2 | 4, false);
    // var12 is the width of the symbol column: the base width var11 widened by however much the
    // symbol exceeds its height. For example, var11 20, height 12 and fixed width 16 give 24.
    int var12 = var11 + (var9 - var10);
    this.pointsX.x = var1.addHalf(0, var12 - var9, false);
    this.pointsX.y = var1.addHalfScaled(0, var8 - var10, false) + this.canvas.gapX + this.canvas.getHeightUnits();
    this.pointsX.width = var9;
    this.pointsX.height = var10;
    this.fontIndex = var7;
    this.canvas.drawFormatAt(var1, var6, this.fontIndex);
    int var13 = var1.getBaseline();
    // The text may use the space left of width var2 after the symbol column and one gap, and all
    // of height var3.
    int var15 = var2 - (var12 + this.canvas.gapX);
    int var16 = var3;
    FormulaWriter var17 = this.formatText(true);
    CellFormat3 var18 = this.chartSeries.getCellFormat();
    this.textBounds.width = var15;
    this.textBounds.height = var16;
    // textBounds is compared with the limits right after this call, so this call leaves the text's
    // extent in it.
    var1.drawText(var17, this.textBounds, var18, 32768L);

    // Text that does not fit is measured again within the available space
    if (this.textBounds.width > var15 || this.textBounds.height > var16)
    {
      this.textBounds.width = Math.min(this.textBounds.width, var15);
      this.textBounds.height = Math.min(this.textBounds.height, var16);
      var1.drawText(var17, this.textBounds, var18, 67108864L);
    }

    this.textBounds.x = var12 - this.canvas.gapX;
    // The text is placed so that its baseline meets the bottom of the symbol box, offset by the
    // canvas height units.
    this.textBounds.y = this.pointsX.bottom() - var13 + this.canvas.getHeightUnits();
    this.x = 0;
    this.y = 0;
    this.width = var12 + this.textBounds.width + this.canvas.gapX;
    this.height = this.textBounds.height + this.canvas.gapY;

    // Style 3 mirrors the entry horizontally by reflecting both x positions within the entry
    // width. For example, in a 100-wide entry a symbol spanning 0 to 12 moves to start at 88.
    if (this.getSeriesSet().getStyle() == 3)
    {
      this.pointsX.x = this.width - this.pointsX.right();
      this.textBounds.x = this.width - this.textBounds.right();
    }
  }

  private FormulaWriter formatText(boolean var1)
  {
    FormulaWriter var2 = this.canvas.getWriter();

    // A truncated entry shows an ellipsis instead of the series text when var1 is set.
    if (var1 && this.truncated)
    {
      var2.appendText("...");
    }
    else
    {
      this.chartSeries.writeText(var2);
    }

    return var2;
  }

  public final void delete()
  {
    this.chartSeries.delete();
  }

  public final void fillPoints(int[] var1)
  {
    // Only slot 0 is written, with the series position.
    var1[0] = this.chartSeries.getPosition();
  }

  public final Object getTarget()
  {
    return this.chartSeries;
  }

  public final short getType()
  {
    return 22;
  }

  public final void visit(CellRegion var1)
  {
    SelectionHandle.drawSelectionFrame(var1, this);
  }

  public final boolean isDisplayed()
  {
    // The entry counts as displayed only while the canvas group contains it.
    return this.getGroup().containsElement(this);
  }

  private ChartNode chartSeries;
  // the font the entry is drawn in, set by measure
  private int fontIndex;
  private Rectangle2 pointsX;
  private Rectangle2 textBounds;
  private boolean truncated;
}
