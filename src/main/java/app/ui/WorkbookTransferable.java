/*
 * Moves spreadsheet selections to and from a clipboard in two forms at once: plain tab-separated
 * text and a marker flavor standing for one shared static workbook that holds the copied cells or
 * object. copy4 fills that workbook and puts a new transferable on the clipboard, cut2 copies and
 * then clears the source, and paste2 reads back whichever flavor is present. The clipboard, the
 * shared workbook and its reference count are all guarded by one static lock.
 */
package app.ui;

import com.mirafen.AxisMetrics;
import com.mirafen.CellArea;
import com.mirafen.CellEditor;
import com.mirafen.CellException;
import com.mirafen.GRObject;
import com.mirafen.RangeRef;
import com.mirafen.Selection;
import com.mirafen.SheetView;
import com.mirafen.Workbook;

import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.ClipboardOwner;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.StringSelection;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.io.IOException;

public class WorkbookTransferable extends StringSelection implements Transferable, ClipboardOwner {
    /**
     * Marker flavor whose transfer data is the transferable itself; the copied content lives in
     * clipWorkbook.
     */
    private static DataFlavor workbookFlavor;
    private static DataFlavor[] flavors;
    private static Clipboard clipboard;
    /**
     * Single workbook shared by every copy, created lazily by copy4 with updates disabled.
     */
    private static Workbook clipWorkbook;
    /**
     * Counts the holders of clipWorkbook's content; lostOwnership calls flush2 on the workbook
     * when the count reaches zero.
     */
    private static int refCount;
    private static Object lock;
    static Class workbookClass;

    public WorkbookTransferable(String val) {
        super(val);
        return;
    }

    /**
     * Throws code 14 unless the selection is exactly one range with no selected object, or no
     * range with one selected object; while editing, the check is skipped.
     */
    private static final void checkSingleCell(CellEditor p) throws CellException {
        Selection src;
        int n;
        GRObject obj;

        if (p.isEditing())
            return;

        src = p.getTableState();
        obj = src.firstSelectedObject();
        n   = src.getRangeCount();

        // need either a single range or a selected object, not both
        if (n > 1 || (n == 0) == (obj == null))
            throw new CellException((short) 14);
    }

    static {
        lock = new Object();
        workbookFlavor = new DataFlavor(Workbook.class, "Mirafen 2.0 Workbook");
    }

    public static final void copy4(CellEditor lm) throws CellException {
        Selection   src;
        Workbook   wb2;
        String      str;
        AxisMetrics   sh;
        Workbook   wb1;
        GRObject  obj;
        CellArea    ar;
        AxisMetrics   sh2;

        synchronized(lock) {
            if (lm.isEditing()) {
                // While a cell is being edited, copy acts only on the edit control's text.
                lm.getSheet().copy(lm.getEditControl(), getClipboard());
                return;
            }

            wb1 = lm.getTextState();
            src = lm.getTableState();
            wb1.checkRecalc(true);

            // Clearing templateSheet means a plain copy never carries the sheet recorded by an
            // earlier cut; cut2 sets it again after calling this method.
            Workbook.templateSheet = null;
            checkSingleCell(lm);

            if (getClipboard() == null)
                throw new CellException((short) 27);

            if ((wb2 = clipWorkbook) == null) {
                wb2 = clipWorkbook = new Workbook();
                wb2.updatesDisabled = true;
            }

            try {
                wb2.flushBuffers();
                try {
                    // The count rises before setContents and again after it, with one decrement in
                    // finally, so a successful copy leaves it one higher (0, 1, 2, then 1). If a
                    // CellException escapes first, the count returns to its earlier value and the
                    // catch calls flush2.
                    refCount++;
                    wb2.flush2();

                    wb2.initWorkbook();

                    sh = wb2.getSheet(0);
                    // An object copy carries an empty string, so only the workbook flavor has
                    // content.
                    str = "";
                    obj   = src.firstSelectedObject();
                    if (obj != null) {
                        lm.copyObjectTo(sh);
                    } else {
                        // For a range, the selection is stored in the clip sheet so that paste2
                        // can find the source range. The cells are copied to the same address
                        // there, and the same range is rendered as tab-separated text.
                        sh.getDesignSettings().selection.copy(src);
                        ar = src.getRange(0);
                        sh2 = lm.getCellContext();
                        sh2.copy(ar, sh, ar, null, (short)0, false, (short)7);
                        str = sh2.getTabbedText(ar.getRow1(), ar.getCol1(), ar.getRow2(), ar.getCol2(), false);
                    }

                    WorkbookTransferable wht = new WorkbookTransferable(str);
                    // The transferable is also its own owner, so it receives lostOwnership when it
                    // is replaced.
                    getClipboard().setContents(wht, wht);

                    refCount++;
                } finally {
                    refCount--;
                    wb2.finish();
                }
            } catch(CellException x) {
                wb2.flush2();
                throw x;
            }
        }
    }

    public static final void cut2(CellEditor lm) throws CellException {
        synchronized(lock) {
            if (lm.isEditing()) {
                lm.getSheet().cut(lm.getEditControl(), getClipboard());
                return;
            }

            checkSingleCell(lm);

            // The selection check and clear mode come before copying, and clearContents runs only
            // if copy4 did not throw.
            lm.getActions().setClearMode((short)7);
            copy4(lm);
            lm.clearContents((short)3, (short)0);

            // This is set after copy4, which resets templateSheet, so the next paste2 can pass the
            // cut's source sheet to the sheet copy.
            Workbook.templateSheet = lm.getCellContext();
            return;
        }
    }

    public static final Clipboard getClipboard() {
        synchronized(lock) {
            if (clipboard == null) {
                try {
                    clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
                } catch(Throwable x) {
                }
                // Falls back to a private in-process clipboard when the toolkit throws or gives
                // none, so this method never returns null.
                if (clipboard == null)
                    clipboard = new Clipboard("com.mirafen");
            }
            return clipboard;
        }
    }

    public final Object getTransferData(DataFlavor flavor) throws UnsupportedFlavorException, IOException {
        if (!flavor.equals(getTransferDataFlavors()[0])) {
            return super.getTransferData(flavor);
        }
        // return this pointer
        return this;
    }

    public final DataFlavor[] getTransferDataFlavors() {
        synchronized(lock) {
            DataFlavor[] fl;

            // Built once and shared by all instances: the superclass flavors are shifted one place
            // right, with the workbook flavor at index 0.
            if (flavors == null) {
                fl = super.getTransferDataFlavors();
                WorkbookTransferable.flavors = new DataFlavor[fl.length + 1];

                System.arraycopy(fl, 0, flavors, 1, fl.length);
                // workbook flavor comes first
                flavors[0] = workbookFlavor;
            }
            return flavors;
        }
    }

    public static final boolean canPaste(CellEditor lm) {
        boolean       canPaste;
        Transferable trans;

        if ((trans = getClipboard().getContents(lm)) == null)
            return false;

        // ask if string data is supported
        canPaste = trans.isDataFlavorSupported(DataFlavor.stringFlavor);
        if (!lm.isEditing()) {
            // the workbook flavor takes precedence over plain text
            canPaste = (trans.isDataFlavorSupported(workbookFlavor) ? canPasteWorkbook(lm) : (canPaste && lm.getTableState().getRangeCount() == 1));
        }
        return canPaste;
    }

    public static final boolean canPasteWorkbook(CellEditor lm) {
        Transferable trans;
        Workbook wb;
        WorkbookTransferable wht;

        try {
            if ((trans = getClipboard().getContents(lm)) == null)
                return false;

            // check first if OK to paste
            if (!trans.isDataFlavorSupported(workbookFlavor))
                return false;

            // get the clip
            wht = (WorkbookTransferable)trans.getTransferData(workbookFlavor);

            wb = clipWorkbook;
            wb.flushBuffers();
            try {
                if (lm.isEditing())
                    return false;

                // a copied object or a single target range is needed
                return (wb.getSheet(0).getFirstObject() != null || lm.getTableState().getRangeCount() == 1);
            } finally {
                wb.finish();
            }
        } catch(Throwable x) {
        }
        return false;
    }

    public final boolean isDataFlavorSupported(DataFlavor flavor) {
        DataFlavor[] lst;
        int n;

        lst = getTransferDataFlavors();
        for (n = 0; n < lst.length; n++) {
            if (lst[n].equals(flavor))
                return true;
        }
        return false;
    }

    public final void lostOwnership(Clipboard clipboard, Transferable contents) {
        synchronized(lock) {
            clipWorkbook.flushBuffers();
            try {
                // Only the last release calls flush2; earlier ones just decrement.
                if (--refCount == 0)
                    clipWorkbook.flush2();
            } finally {
                clipWorkbook.finish();
            }
            return;
        }
    }

    public static final void paste2(short optn, CellEditor lm) throws CellException {
        Selection                 dst;
        Selection                 src;
        AxisMetrics sh;
        SheetView                        mb;
        Transferable                trans;
        String                      str;
        RangeRef                range;
        WorkbookTransferable      wht;
        Workbook                   wb;

        try {
            mb = lm.getOwner();

            // if editing we do simple stuff
            if (lm.isEditing()) {
                lm.getSheet().paste(lm.getEditControl(), getClipboard());
                return;
            }

            synchronized(lock) {
                // Option 7 accepts plain text through canPaste, while any other option requires
                // canPasteWorkbook, so the string branch below runs only for option 7.
                if (optn == 7 ? !canPaste(lm) : !canPasteWorkbook(lm))
                    throw new CellException((short) 15);

                trans = getClipboard().getContents(lm);
                if (trans == null)
                    throw new CellException((short) 15);

                dst = lm.getTableState();
                if (trans.isDataFlavorSupported(workbookFlavor)) {
                    wb = clipWorkbook;
                    wht = (WorkbookTransferable)trans.getTransferData(workbookFlavor);

                    sh = clipWorkbook.getSheet(0);
                    src = sh.getDesignSettings().selection;
                    if (dst.getRangeCount() == 1) {
                        wb.flushBuffers();
                        try {
                            sh.copy(src.getRange(0), mb.getSheet(), dst.getRange(0), Workbook.templateSheet, (short)7, true, optn);
                        } finally {
                            wb.finish();
                        }

                        // This is cleared after use so that a cut's source sheet reaches only one
                        // paste.
                        Workbook.templateSheet = null;
                    } else {
                        throw new CellException((short) 14);
                    }
                } else {
                    if (trans.isDataFlavorSupported(DataFlavor.stringFlavor)) {
                        str = (String)trans.getTransferData(DataFlavor.stringFlavor);
                        // Plain text is pasted starting at the owner's current cell, and the
                        // resulting range is then selected with its top-left cell as anchor.
                        range = new RangeRef(mb.getSelectedRow(), mb.getSelectedCol());
                        mb.getSheet().pasteTabbedText(str, range, (optn == 2));
                        mb.getSelection().select(range.getRow1(), range.getCol1(), range.getRow2(), range.getCol2(), range.getRow1(), range.getCol1());
                    }
                }
            }
            return;
        } catch(UnsupportedFlavorException x) {
            throw new CellException((short) 15);
        } catch(IOException x) {
            throw new CellException((short) 15);
        }
    }

    public static final void setClipboard(Clipboard clip) {
        synchronized(lock) {
            clipboard = clip;
        }
    }

    private static final Class classForName(String clsName) {
        try {
            return Class.forName(clsName);
        } catch(ClassNotFoundException x) {
            throw new NoClassDefFoundError(x.getMessage());
        }
    }
}
