package com.mirafen;

import report.ViewState;

/**
 * View state that follows the hyperlink of a cell.
 */
class HyperlinkFollower extends ViewState implements SheetState
{

    private GridPoint p = new GridPoint();
    private int row;
    private int col;

    /**
     * Creates the state for the given editor.
     * @param td editor associated with this state
     */
    HyperlinkFollower(CellEditor td)
    {
        super(td, (short) 12, true);
    }

    /**
     * Follows the hyperlink of the cell found by canSelect.
     */
    public final boolean applyChanges()
    {
        SheetView sv = (SheetView) getComponent();
        // Hyperlinks are looked up by "row,col", so row 3, column 7 is "3,7". This relies on row
        // and col set by canSelect.
        HLinkRecord hlink = sv.getSheet().findHyperlink(row + "," + col);
        String address = hlink.getAddress();
        int linkType = hlink.getLinkType();
        if (linkType == 4)
        {
            // link to a cell reference: select it
            System.out.println("url:" + address);
            try
            {
                Selection region = sv.findCell(address, 256);
                int n = region.sheet.getSheetIndex();
                CellArea record = region.getRange(0);
                int row = record.getFirstRow();
                int col = record.getFirstCol();
                sv.setActiveSheet(n);
                Selection selection = sv.getSelection();
                selection.setActiveCell(row, col);
            }
            catch (CellException ex)
            {
            }
            return true;
        }
        if (linkType == 2)
        {
            // file link without a drive: use the workbook's drive, or c:
            String wbkName = ((SheetView) getComponent()).getWorkbook().getFileName();
            String disk = null;
            // Only an address without a drive is changed. A workbook "d:\\data\\book.xls" with
            // address "notes.txt" gives "d:\\notes.txt". A workbook name without a colon leaves
            // the address as it is.
            if (address.indexOf(":") == -1)
            {
                if (wbkName != null)
                {
                    int d = wbkName.indexOf(":");
                    if (d != -1)
                        disk = wbkName.substring(0, d);
                    if (disk != null)
                        address = disk + ":\\" + address;
                }
                else
                {
                    address = "c:\\" + address;
                }

            }
        }
        // Every other link type, including a file link, is opened externally.
        launchBrowser(address);
        return true;
    }

    /**
     * Checks whether the cell under the cursor has a hyperlink.
     */
    public final boolean canSelect()
    {
        CellEditor spread = (CellEditor) controller;
        SheetView sv = (SheetView) getComponent();
        // Nothing is followed while a cell is being edited. The cell under the pointer is kept for
        // applyChanges.
        if (spread.isEditing() == false)
        {
            spread.getCellSpace().setRangeSize(getX(), getY(), p, false, false);
            row = p.getRow();
            col = p.getColumn();
            if (sv.getSheet().findHyperlink(row + "," + col) != null)
                return true;
        }

        return false;
    }

    /**
     * Opens the given address with the system's handler or a browser.
     * @param helpFile The address to open.
     */
    private void launchBrowser(String helpFile)
    {
        String osName = System.getProperty("os.name");
        boolean windows = osName != null && osName.startsWith("Windows");
        try
        {
            if (windows == true)
            {
                // On Windows, url.dll's FileProtocolHandler opens the address with its associated
                // program. An argument array keeps an address with spaces as one argument.
                String[] command = {"rundll32", "url.dll,FileProtocolHandler", helpFile};
                Runtime.getRuntime().exec(command);
            }
            else
            {
                String browserName = new String("netscape");
                String openURLOptions = new String("openURL(");
                Runtime rt = Runtime.getRuntime();
                String[] command = {browserName, "-remote", openURLOptions + helpFile + ")"};
                Process proc = rt.exec(command);
                try
                {
                    // A nonzero exit from the -remote call starts a new browser with the address.
                    if (proc.waitFor() != 0)
                    {
                        command = new String[] {browserName, helpFile};
                        rt.exec(command);
                    }
                }
                catch (InterruptedException e)
                {
                    System.err.println("Error launching browser");
                }
            }

        }
        catch (Exception e)
        {
        }
    }
}
