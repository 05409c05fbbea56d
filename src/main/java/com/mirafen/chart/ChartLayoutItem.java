/*
 * Places and draws a movable layout element whose state is the canvas data format. arrange centres
 * it horizontally near the top and records that spot as its origin. moveBy applies the region's
 * stored offset to x and y, and keepInBounds turns the current displacement from the origin back
 * into an offset on the region. Both convert through the canvas size scaled from a fresh point.
 * Without saved bounds the element's size defaults to 78×48 scaled.
 */
package com.mirafen.chart;

import app.format.Canvas;
import app.format.LongRange;
import app.format.Point2;

public class ChartLayoutItem extends CellRef
{
  public int originX;
  public int originY;
  public LongRange savedBounds = new LongRange(-1, -1);

  ChartLayoutItem(ChartCanvas context)
  {
    super(context);
  }

  public void layoutBounds(Canvas oDC, LongRange oRange)
  {
    // This is the default box, used whenever savedBounds still holds its (-1, -1) marker.
    oRange.width = 78;
    oRange.height = 48;
    canvas.scaleRange(oRange);
  }

  public boolean isVisible()
  {
    return true;
  }

  public TitleLayout getState()
  {
    return canvas.getDataFormat();
  }

  public boolean isActive()
  {
    return getState().isShown();
  }

  public void shift(ChartRegion oRegion)
  {
    moveBy(oRegion);
  }

  // Region offsets are kept in 1/4000 of the canvas size
  public final void moveBy(ChartRegion oRegion)
  {
    Point2 oOffset = oRegion.getOffset();

    int nDeltaX = oOffset.x;
    int nDeltaY = oOffset.y;

    if ((nDeltaX == 0) && (nDeltaY == 0))
    {
      return;
    }

    // The point is borrowed from the canvas and must be released after the scaled size is read.
    Point2 oSize = canvas.acquirePoint();

    canvas.scalePoint(oSize);

    int nWidth = oSize.x;
    int nHeight = oSize.y;

    canvas.releasePoint();

    // The half-divisor term makes the division round half away from zero. An offset of 1000 on a
    // width of 602 gives (602000+2000)/4000 = 151 instead of truncating 150.5 to 150, and negative
    // offsets subtract the half.
    x += (nDeltaX * nWidth + ((nDeltaX >= 0) ? 4000 : -4000) / 2) / 4000;
    y += (nDeltaY * nHeight + ((nDeltaY >= 0) ? 4000 : -4000) / 2) / 4000;
  }

  public void adjustTo(ChartRegion oRegion)
  {
    keepInBounds(oRegion);
  }

  public final void keepInBounds(ChartRegion oRegion)
  {
    int nDeltaXRaw = x - originX;
    int nDeltaYRaw = y - originY;

    int nDeltaX = 0;
    int nDeltaY = 0;

    // The offset is computed only for a region that is not visible and for an element that has
    // moved; every other case stores (0, 0), because setOffset always runs.
    if ((!oRegion.isVisible()) && ((nDeltaXRaw != 0) || (nDeltaYRaw != 0)))
    {
      Point2 oSize = canvas.acquirePoint();

      canvas.scalePoint(oSize);

      int nWidth = oSize.x;
      int nHeight = oSize.y;

      canvas.releasePoint();

      // This inverts moveBy with the same rounding. A displacement of 151 on a width of 602 gives
      // (604000+301)/602 = 1003.
      nDeltaX = (nDeltaXRaw * 4000 + ((nDeltaXRaw >= 0) ? nWidth : -nWidth) / 2) / nWidth;
      nDeltaY = (nDeltaYRaw * 4000 + ((nDeltaYRaw >= 0) ? nHeight : -nHeight) / 2) / nHeight;
    }

    oRegion.setOffset(nDeltaX, nDeltaY);
  }

  final void handleSelection(Canvas oDC, SelectionHandle oHandle)
  {
    if (oDC == null)
    {
      // During a hit-test pass an idle handle tests this item directly; otherwise the item
      // registers only while active and inside the clip.
      if (oHandle.isIdle())
      {
        oHandle.hitTest((ChartItem2)this);

        return;
      }

      if ((!isActive()) || (!canvas.isInClip(this)))
      {
        return;
      }

      register(oHandle);
    }
    else
    {
      if ((!isActive()) || (!canvas.isInClip(this)))
      {
        return;
      }

      draw(oDC);
    }
  }

  protected final ChartRegion getRegion()
  {
    return getState().getBorder2();
  }

  protected final FormatHolder getFormatHolder()
  {
    return getState();
  }

  protected final FormatStore getFormatStore()
  {
    return getState();
  }

  final void arrange(Canvas oDC)
  {
    if (!isActive())
    {
      return;
    }

    if (isVisible())
    {
      prepare(oDC);
    }

    centerOrigin(oDC);
  }

  void centerOrigin(Canvas oDC)
  {
    originX = (x = (canvas.width - width) / 2);

    // The origin matches the placed position, so keepInBounds measures displacement from this
    // centred spot, h72 plus 2% of the canvas height from the top.
    originY = (y = canvas.h72 + canvas.height * 2 / 100);
  }

  public void delete()
  {
  }

  public Object getTarget()
  {
    return getState();
  }

  public short getType()
  {
    return 2;
  }

  public boolean hasOverflow(Canvas oDC)
  {
    boolean bResult = false;

    // An element that cannot show never reports overflow.
    if (!canShow())
    {
      return bResult;
    }

    LongRange oRangeActual = canvas.obtainRange();

    resolveBounds(oDC, oRangeActual);

    if ((width > oRangeActual.width) || (height > oRangeActual.height))
    {
      bResult = true;
    }

    canvas.releaseRange();

    return bResult;
  }

  public void refresh(Canvas oDC)
  {
    // The text is laid out clearing when the element cannot show, whereas draw always clears.
    drawLayout(oDC, !canShow());
  }

  private boolean canShow()
  {
    return (canvas.getChartFormat().getStyleSettings().isShowSeries()) && (getState().isAutoScale());
  }

  private void resolveBounds(Canvas oDC, LongRange oRangeOut)
  {
    if ((savedBounds.width == -1) && (savedBounds.height == -1))
    {
      layoutBounds(oDC, oRangeOut);
    }
    else
      oRangeOut.copy(savedBounds);
  }

  private void drawLayout(Canvas oDC, boolean bClear)
  {
    LongRange oRangeActual = canvas.obtainRange();

    resolveBounds(oDC, oRangeActual);

    super.layoutText(oDC, oRangeActual.width, oRangeActual.height, extent, false, bClear);

    canvas.releaseRange();
  }

  public void draw(Canvas oDC)
  {
    drawLayout(oDC, true);
  }
}
