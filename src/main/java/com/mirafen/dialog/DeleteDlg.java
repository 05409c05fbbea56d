/*
 * Builds the "Delete" dialog, which offers four radio options and then deletes the first selected
 * range from the sheet model. The constructor runs checkAllowed for a protected context and for a
 * selection type other than 1, then lays out the options label, the buttons, OK and Cancel in a
 * grid. applySelection turns the chosen option into a shift code and hands it to applyDelete.
 */
package com.mirafen.dialog;

import com.mirafen.CellException;
import com.mirafen.CellArea;
import com.mirafen.UndoableCellEdit;
import com.mirafen.View;

import java.awt.Container;

import javax.swing.JComponent;
import javax.swing.JRadioButton;

/**
 * Standard Delete Dialog.
 */

public class DeleteDlg
    extends com.mirafen.ComponentOwner {

  JRadioButton[] optionButtons;

  public DeleteDlg(View sheet) throws CellException {
    super(sheet, "Delete", true);

    if (getContext().isProtected()) {
      checkAllowed((short) 29);
    }

    if (getSelectionType() != 1) {
      checkAllowed((short) 14);
    }

    // Options are separated by apostrophes and each label by a semicolon from one letter; their
    // order fixes the indices that applySelection switches on.
    optionButtons = createRadioButtons("Shift Cells Left;L'Shift Cells Up;U" +
                       "'Entire Row;R'Entire Column;C");

    LayoutKit.Label optionsLabel = new LayoutKit.Label("Options");
    Container contentPane = getContentPane();
    com.mirafen.GridLayoutHelper layout = new com.mirafen.GridLayoutHelper();
    layout.addSpanned(this, contentPane, optionsLabel, 0, 0, 1, 2);
    layout.addAllRow(this, optionsLabel, optionButtons);
    layout.addSimple(this, contentPane, okButton, 2, 0);
    layout.addSimple(this, contentPane, cancelButton, 2, 1);
  }

  void applyDelete(com.mirafen.CellArea border, short shiftSetting) throws CellException {

    // Undo is registered only when createUndo returns one; deleteRange is called either way and
    // may receive null.
    UndoableCellEdit undo = createUndo(71303192);
    if (undo != null) {
      registerUndo(undo);
    }

    getModel().deleteRange(border.getFirstRow(),border.getFirstColumn(),
                   border.getLastRow(),border.getLastColumn(),
                   shiftSetting,undo);
  }

  protected final JComponent getDefaultFocus() {
    // Index 1 is "Shift Cells Up", which is also the button onShow selects.
    return optionButtons[1];
  }

  protected final void onShow() {
    optionButtons[1].setSelected(true);
  }

  protected final void applySelection() throws CellException {  
    int delete;

    switch(getSelectedIndex(optionButtons)){
    case 0: // shift left
      delete = 1;
      break;

    case 1: // shift up
      delete = 2;
      break;

    case 2: // entire row
      delete = 3;
      break;

    // Index 3 and any index outside 0 to 2 both map to code 4.
    default: // entire column
      delete = 4;
      break;
    }

    applyDelete(getSelectedRange(0), (short)delete);

  }
}
