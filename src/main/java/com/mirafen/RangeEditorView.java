/*
 * Lays out and paints an edit bar made of a text editor and an optional cell-reference label.
 * flushLayout recomputes the label and editor rectangles when a layout is pending or the sheet's
 * show-cell-ref setting has flipped, commitSelection rebuilds the label text from the selected
 * cell and passes the label area to setRect only when that text changed, and paintBorder draws the
 * bar's bevel and then the label.
 */
package com.mirafen;

import com.mirafen.util.BaseValue;
import com.mirafen.util.CharBuffer;

import app.format.Canvas;
import app.format.Margins;
import app.format.Palette;
import app.format.Rectangle2;
import report.Controller;
import report.ReportComponent;

public class RangeEditorView extends ReportComponent
{
  ClippedTextField editor;
  private CellEditor sheetView;
  private SheetView sheet;
  private Rectangle2 rect;
  private Margins margins;
  private Margins editorMargins;
  private CharBuffer lastText;
  private CharBuffer currentText;
  private boolean initialized;
  private boolean wideLabel;

  public RangeEditorView(CellEditor celleditor)
  {
    super.init(celleditor.owner.getMessageQueue(), celleditor.getSheet().createSheetWidget((ReportComponent)this, (Controller)null).getUiHandler());
    sheetView = celleditor;
    sheet = celleditor.owner;
    rect = new Rectangle2();
    margins = new Margins();
    editorMargins = new Margins();
    lastText = new CharBuffer();
    currentText = new CharBuffer();
    initialized = true;
    editor = celleditor.getSheet().createTextEditor();
    celleditor.setHeightControl(editor);
    setValue(editor, false);
  }

  public final void flushLayout()
  {
    boolean flag = needsLayout;
    super.flushLayout();
    // wideLabel follows the sheet setting; a change alone forces the rectangles to be recomputed.
    if(wideLabel != sheet.getViewState().isShowEditBarCellRef())
    {
      wideLabel = !wideLabel;
      flag = true;
    }
    fillRect(new Rectangle2());
    if(flag)
    {
      fillRect(rect);
      // The label sits 3 px below rect.y and is getItemHeight() - 2 tall; without the label its
      // left and right are 0, so the editor starts at x 6, while with it and rect.x 0 the label
      // spans 3 to 84 and the editor starts at 90.
      margins.set(0, rect.y + 2 + 1, 0, rect.y + 2 + 1 + (getItemHeight() - 2));
      if(wideLabel)
      {
        margins.left = rect.x + 3;
        margins.right = rect.x + 84;
      }
      editorMargins.set(margins.right + 6, rect.y + 2, rect.x + rect.width - 3, rect.y + 2 + getItemHeight());
      // The editor is moved only when the computed box has positive width and height.
      if(editorMargins.right > editorMargins.left && editorMargins.bottom > editorMargins.top)
      {
        editor.setBounds(editorMargins.left, editorMargins.top, editorMargins.width(), editorMargins.height());
        sheetView.repaintEdit();
      }
    }
  }

  public final int getRowHeight()
  {
    // Item height plus 7 px of padding: an editor 20 px high gives 27.
    return getItemHeight() + 4 + 1 + 2;
  }

  public final int getItemHeight()
  {
    return editor.getPreferredSize().height;
  }

  public final Palette createPainter()
  {
    return sheet.getPainter();
  }

  public final void paintBorder(Canvas canvas, int i, int j, int k, int l)
  {
    flushLayout();
    canvas.drawBevel(rect.x, rect.y, rect.width, rect.height, true);
    paintBorder(canvas);
  }

  private void paintBorder(Canvas canvas)
  {
    if(wideLabel)
    {
      canvas.setFont(BaseValue.defaultFont);
      canvas.drawBevel(margins.left, margins.top, margins.width(), margins.height(), false);
      canvas.setColor(3);
      canvas.drawText(lastText, margins, 1058);
    }
  }

  public final void commitSelection()
  {
    flushLayout();
    if(wideLabel)
    {
      currentText.flush2();
      sheet.updateSelection();
      int i = sheet.getSelectedCol();
      int j = sheet.getSelectedRow();
      CharBuffer charbuffer = currentText;
      Workbook.appendColumnName(i, charbuffer);
      // The row is shown one-based, so row index 0 appears as 1.
      charbuffer.appendInt(j + 1);
      if(!lastText.copyFrom(currentText))
      {
        lastText.copy(currentText);
        setRect(margins.left, margins.top, margins.width(), margins.height());
      }
    }
  }
}
