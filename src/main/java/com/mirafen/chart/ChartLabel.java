/*
 * Sizes, places and draws one label entry of the chart's series list, and the entry's position in
 * that list picks its layout. measure gives each of the data table's labels for this index the
 * same borrowed range size and sets the entry's size from them. If there are no labels, it uses a
 * placeholder size instead. position must run after measure, because it reads height, size and
 * hasNoSeries. It sets x, y and width from canvas margins, the parent bounds or the group, then
 * lays out every label's bounds and shrinks them when they overflow. The title text is drawn only
 * when there are no labels; the overflow, fit-percent and text-size methods serve an auto-size
 * pass.
 */
package com.mirafen.chart;

import app.format.Canvas;
import app.format.CellFormat3;
import app.format.LongRange;
import app.format.Margins;
import app.format.Rectangle2;
import app.render.CellContent;
import com.mirafen.util.FormulaWriter;
import com.mirafen.util.ObjectList;

public class ChartLabel extends CellRef
{
  private boolean hasNoSeries;
  private LongRange size;
  private Rectangle2 maxBounds = new Rectangle2();

  ChartLabel(ChartCanvas context)
  {
    super(context);

    size = new LongRange();
  }

  protected final ChartRegion getRegion()
  {
    return null;
  }

  protected final FormatHolder getFormatHolder()
  {
    return getFormatStore();
  }

  protected final FormatStore getFormatStore()
  {
    return getDataTable().getLabelFormat();
  }

  final void measure(Canvas oDC)
  {
    DataTable oContent = getDataTable();

    // The range is borrowed from the canvas and must be handed back with releaseRange. Every label
    // here takes that same range's width and height.
    LongRange oCurrentRange = canvas.obtainRange();

    int nWidth = 0;
    int nHeight = 0;
    int nTotalWidth = 0;
    int nTotalHeight = 0;

    int nIndex = getIndex();

    int nSize = oContent.getLabelCount(nIndex);

    for (int i = 0; i < nSize; ++i)
    {
      CellContent oString = oContent.getLabel(nIndex, i);

      int w = oCurrentRange.width;
      int h = oCurrentRange.height;

      // With 3 labels of 50×20, the active entry stacks them into 50×60, while any other entry
      // sets them side by side as 150×20.
      nWidth = Math.max(nWidth, w);
      nHeight = Math.max(nHeight, h);

      nTotalWidth += w;
      nTotalHeight += h;

      Margins oTextControl = oString.getBounds();

      // Each label's bounds start at the origin with size w×h, and placeItems moves them into
      // place later.
      oTextControl.left = 0;
      oTextControl.top = 0;
      oTextControl.right = (oTextControl.left + w);
      oTextControl.bottom = (oTextControl.top + h);

      oString.markChanged();
    }

    canvas.releaseRange();

    size.width = nTotalWidth;
    size.height = nTotalHeight;

    hasNoSeries = (nSize == 0);

    // With no labels the entry takes a fixed width of 120 and a height of 1.8 font heights scaled
    // vertically, so a font size of 10 gives scaleY(18).
    if (hasNoSeries)
    {
      width = 120;

      int nFontHeight = getFontHeight();

      height = canvas.scaleY(nFontHeight * 180 / 100);
    }
    else if (isActiveEntry())
    {
      width = nWidth;
      height = nTotalHeight;
    }
    else
    {
      width = nTotalWidth;
      height = nHeight;
    }

    // The height is capped after every branch, including the placeholder one.
    limitHeight();
  }

  final void handleSelection(Canvas oDC, SelectionHandle oHandle)
  {
    // A null Canvas means a hit-test pass: the entry registers with the handle unless the handle
    // is idle, and it draws nothing.
    if (oDC == null)
    {
      if (!oHandle.isIdle())
      {
        register(oHandle);
      }
      return;
    }

    drawLabel(oDC);
  }

  private final DataTable getDataTable()
  {
    return canvas.getDataTable();
  }

  private final ChartSeriesList getSeriesList()
  {
    return canvas.getLegendFormat();
  }

  final void position(Canvas oDC)
  {
    boolean bPlaceItemsInWidth = false;
    boolean bHasGroup = false;

    // getIndex returns -1 when this entry is not in the list, and no case matches it, so x, y and
    // width then keep their old values.
    switch (getIndex())
    {
    case 2:
      // Entry 2 fills the canvas inset by w72 and h72, and its width loses both side margins
      // (w144).
      x = canvas.w72;

      y = canvas.h72;

      width = (canvas.width - canvas.w144);
      break;
    case 1:
      Rectangle2 oReference = getParentBounds();

      x = oReference.x;

      // Entry 1 sits just above the parent bounds, separated by labelGap, and takes their width.
      y = (oReference.y - height - canvas.labelGap);

      width = oReference.width;
      break;
    case 0:
    case 3:
      // The active entry sits directly above the group and stacks its labels; otherwise the entry
      // sits at the canvas bottom above the h72 margin with its labels centred across the width.
      if (isActiveEntry())
      {
        bHasGroup = true;

        ChartGroup2 oGroup = canvas.getGroup();

        x = oGroup.x;

        y = (oGroup.y - height);

        width = oGroup.width;
      }
      else
      {
        oReference = getParentBounds();

        x = oReference.x;

        y = (canvas.height - height - canvas.h72);

        width = oReference.width;

        bPlaceItemsInWidth = true;
      }
      break;
    }

    updateBounds();

    placeItems(bPlaceItemsInWidth, bHasGroup);

    renderLabel(oDC);
  }

  private void limitHeight()
  {
    LongRange oActual = canvas.obtainRange();

    // The active entry gets a tighter cap (40 against 100) before the canvas scales the range.
    oActual.set(100, (byte)(isActiveEntry() ? 40 : 100));

    canvas.scaleRange(oActual);

    height = Math.min(height, oActual.height);

    canvas.releaseRange();
  }

  private String getTitleText()
  {
    int nId;
    // Each position index selects its own text id, and any index outside 1 to 3, including -1,
    // falls back to the default id.
    switch (getIndex())
    {
    case 2:
      nId = 1073741867;

      break;
    case 1:
      nId = 1073741866;

      break;
    case 3:
      nId = 1073741868;

      break;
    case 0:
    default:
      nId = 1073741865;
    }

    return canvas.getText(nId);
  }

  private FormulaWriter formatTitle(FormulaWriter oWriter)
  {
    oWriter.appendText(getTitleText());

    return oWriter;
  }

  private Rectangle2 getTargetBounds()
  {
    // Entry 1 draws over the parent's bounds; every other entry uses its own rectangle.
    return isOverlayPosition() ? getParentBounds() : this;
  }

  private int getFontHeight()
  {
    return canvas.getFont().size;
  }

  private Rectangle2 getParentBounds()
  {
    return canvas.getTextFormat().asBounds();
  }

  private int getIndex()
  {
    return getSeriesList().getEntries().indexOf((Object)this);
  }

  private boolean needsDraw()
  {
    // Drawing happens only in the placeholder case, when there are no labels and the target area
    // is non-empty.
    return (hasNoSeries) && (!getTargetBounds().isEmpty());
  }

  private boolean isOverlayPosition()
  {
    return getIndex() == 1;
  }

  private void placeItems(boolean bArrangeInWidth, boolean bForHole)
  {
    if (hasNoSeries)
    {
      return;
    }

    DataTable oContent = getDataTable();

    int nIndex = getIndex();

    int nCount = oContent.getLabelCount(nIndex);

    if (!bForHole)
    {
      // The leftover space is the width minus the measured total. With width 200 and a total of
      // 150, centring starts at x+25; when the leftover is negative, fitItems shrinks the labels
      // first and the row starts at x.
      int nRestSpace = width - size.width;
      int nXo;
      if (nRestSpace >= 0)
      {
        if (bArrangeInWidth)
          nXo = x + nRestSpace / 2;
        else
        {
          nXo = x;
        }
      }
      else {
        nXo = x;

        fitItems(bForHole);
      }

      for (int i = 0; i < nCount; ++i)
      {
        CellContent oString = oContent.getLabel(nIndex, i);

        Margins oTextControl = oString.getBounds();

        int nLabelWidth = oTextControl.width();

        // Each label keeps its own width, takes the entry's full height, and starts where the
        // previous one ended.
        oTextControl.left = nXo;
        oTextControl.top = y;
        oTextControl.right = (nXo + nLabelWidth);
        oTextControl.bottom = (y + height);

        nXo = oTextControl.right;

        oString.markChanged();
      }
    }
    else
    {
      // For the group case the labels stack upward from the bottom edge y+height, and each label's
      // top is its bottom minus its height.
      int nRestSpace = height - size.height;
      int nXo;
      if (nRestSpace >= 0)
      {
        if (bArrangeInWidth)
          nXo = y + height - nRestSpace / 2;
        else
        {
          nXo = y + height;
        }
      }
      else {
        nXo = y + height;

        fitItems(bForHole);
      }

      for (int i = 0; i < nCount; ++i)
      {
        CellContent oString = oContent.getLabel(nIndex, i);

        Margins oTextControl = oString.getBounds();

        // The negated height lets top equal the running bottom minus the label's height.
        int nLabelHeight = -oTextControl.height();

        oTextControl.left = x;
        oTextControl.top = (nXo + nLabelHeight);
        oTextControl.right = (x + width);
        oTextControl.bottom = nXo;

        nXo = oTextControl.top;

        oString.markChanged();
      }
    }
  }

  private void fitItems(boolean bForHole)
  {
    DataTable oContent = getDataTable();

    // The labels are split in rounds. Labels that already fit an even share keep their width, and
    // that width comes off the space left for the rest. Rounds stop when one removes nothing or
    // fewer than two labels remain, and the labels still left then get equal shares. For a width
    // of 300 with labels of 50, 200 and 200, the share is 100, so the 50 stays and 250 is left;
    // the next share is 125, nothing fits, and both wide labels become 125.
    ObjectList labels = oContent.getLabels(getIndex());

    if (labels.getSize() > 1)
    {
      int nTriedCount;
      int nResultantCount;
      // The working copy is borrowed from the canvas and handed back with releaseList; the labels
      // are removed from this copy, not from the table's list.
      ObjectList removed = canvas.copyList(labels);

      int nTriedSpace = bForHole ? height : width;
      do
      {
        nTriedCount = removed.getSize();

        nTriedSpace = shrinkItems(removed, nTriedSpace, false, bForHole);

        nResultantCount = removed.getSize();

        if (nResultantCount < 2) {
          break;
        }
      }
      while (nResultantCount != nTriedCount);

      shrinkItems(removed, nTriedSpace, true, bForHole);

      canvas.releaseList();
    }
    else
    {
      // A single label simply receives the whole available width or height.
      shrinkItems(labels, bForHole ? height : width, true, bForHole);
    }
  }

  private int shrinkItems(ObjectList objects, int targetSpace, boolean shrinking, boolean useHeight)
  {
    int nSize = objects.getSize();

    // This is integer division, so any remainder of targetSpace is left unassigned.
    int nPerWidth = targetSpace / nSize;

    int i = nSize;
    // Walking from the end lets removeItem drop the current label without shifting the labels
    // still to be visited.
    while (i-- > 0)
    {
      CellContent oString = (CellContent)objects.get2(i);

      Margins oTextControl = oString.getBounds();

      if (shrinking)
      {
        if (useHeight)
          oTextControl.bottom = (oTextControl.top + nPerWidth);
        else
        {
          oTextControl.right = (oTextControl.left + nPerWidth);
        }
      }
      else
      {
        int nWidth = useHeight ? oTextControl.height() : oTextControl.width();

        // In the measuring pass, a label that fits the share leaves the list and its size comes
        // off the space returned to the caller.
        if (nWidth <= nPerWidth)
        {
          targetSpace -= nWidth;

          objects.removeItem(oString);
        }

      }

      oString.markChanged();
    }

    return targetSpace;
  }

  private void renderLabel(Canvas oDC)
  {
    if (needsDraw())
      prepare(oDC);
  }

  private boolean isActiveEntry()
  {
    return getSeriesList().getActiveEntry() == this;
  }

  public final Object getTarget()
  {
    return null;
  }

  public final short getType()
  {
    return 1000;
  }

  public final boolean isSelectable()
  {
    return false;
  }

  public final boolean hasOverflow(Canvas oDC)
  {
    Rectangle2 oTarget = getTargetBounds();

    // Overflow needs both rectangles non-empty; then either dimension of the text bounds exceeding
    // the target counts.
    return (!oTarget.isEmpty()) && (!maxBounds.isEmpty()) && ((maxBounds.width > oTarget.width) || (maxBounds.height > oTarget.height));
  }

  public final int getMinimumSize()
  {
    return 0;
  }

  public final int getFitPercent()
  {
    int nPct = 100;

    Rectangle2 oTarget = getTargetBounds();

    // The smaller ratio wins. For a target of 80×30 and text of 100×20, only the width overflows,
    // so the result is 80.
    if (maxBounds.width > oTarget.width)
    {
      nPct = oTarget.width * 100 / maxBounds.width;
    }

    if (maxBounds.height > oTarget.height)
    {
      nPct = Math.min(nPct, oTarget.height * 100 / maxBounds.height);
    }

    return nPct;
  }

  public final void adjustSize(Canvas oDC, int nPct)
  {
    // The percentage is not used: the text size becomes the target height converted to twips,
    // never below 0.
    setTextSize(Math.max(0, oDC.toTwipsY(getTargetBounds().height)));
  }

  public final boolean isAutoSized()
  {
    return true;
  }

  public final void refresh(Canvas oDC)
  {
    FormatStore oCellFormat = getFormatStore();

    canvas.drawFormatAt(oDC, oCellFormat, extent);

    oDC.drawText(formatTitle(canvas.getWriter()), maxBounds, oCellFormat.getFill(), 32768L);
  }

  private void drawLabel(Canvas oDC)
  {
    if (needsDraw())
    {
      // The rectangle is borrowed from the canvas, so releaseRect runs even when the target lies
      // outside the clip.
      Rectangle2 oTarget = canvas.newRectFrom(getTargetBounds());

      if (canvas.isInClip(oTarget))
      {
        // The overlay entry sits on the parent's area and is drawn without its own frame.
        if (!isOverlayPosition()) {
          drawFrame(oDC);
        }
        FormatStore oCellFormat = getFormatStore();

        CellFormat3 oInterior = oCellFormat.getFill();

        canvas.applyTextFormat(oDC, oCellFormat, extent);

        // The text rectangle is raised by the canvas text offset before the title is drawn.
        oTarget.y -= canvas.textOffset;

        oDC.drawText(formatTitle(canvas.getWriter()), oTarget, oInterior);
      }

      canvas.releaseRect();
    }
  }
}
