package com.mirafen;

import app.ui.CellPrintJob;

/**
 * Prints the sheet a view shows (View.filePrint): the pages are laid out and drawn by the sheet's
 * page source (PdfExporter, the one that exports the same pages to PDF) and sent to the printer
 * by CellPrintJob.
 */
class PrintJob extends CellPrintJob {

    PrintJob(SheetView view) {
        super(new PdfExporter(view), view.getSheet2().container, view.getSheet2(), view.getBatch());
    }

    /**
     * With withDialog, the printer dialog is shown first and cancelling it prints nothing.
     */
    final void print(boolean withDialog) throws CellException {
        update(withDialog, false);
    }
}
