/*
 * Runs a print job for a sheet through the AWT PrinterJob. update gets the job, sizes the page
 * from the sheet's edges and align code, can show the system print dialog, and then prints on a
 * new thread or through a PrintDialog that starts that thread once it is shown. The same object is
 * both the Printable and the Pageable, so the printer calls print for each page index. print
 * rescales the graphics, lays the sheet out through a PdfPageRenderer and maps the index into the
 * sheet's page range. run and cancel both end in reportError, which drops the job, layout and
 * dialog and tells the sheet the final status.
 */
package app.ui;

import app.format.Canvas;
import app.format.CellFormat4;
import app.format.TextLayout2;

import com.mirafen.CellException;
import com.mirafen.util.ThreadContext;

import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.awt.print.PageFormat;
import java.awt.print.Pageable;
import java.awt.print.Paper;
import java.awt.print.Printable;
import java.awt.print.PrinterJob;

public class CellPrintJob extends TextLayout2 implements Printable, Pageable, Runnable {

	/**
	 * The pixel size seen on the first print call is stored here, and -1 means none has been seen
	 * yet. If a later call reports a different width and height, print recomputes the page range
	 * once more, and sizeStable then stays false so it is not recomputed again.
	 */
	private boolean sizeStable = true;
	private int lastPixelWidth = -1;
	private int lastPixelHeight = -1;
	private PrinterJob printerJob;
	private PageFormat pageFormat;
	protected PrintDialog dialog;
	protected Component component;
	/**
	 * Set when the sheet's end page comes before its start page, so that print counts pages
	 * backward.
	 */
	protected boolean reversed;
	protected boolean cancelled;

	public CellPrintJob(CellFormat4 sheet, Object component, Palette palette, ThreadContext context) {
		super(sheet, palette, context);
		this.component = (Component) component;
		reversed = false;
		cancelled = false;
	}
	
	public final Component getComponent() {
		return component;
	}
	
	/**
	 * Clears the job, the layout and the dialog before the sheet is notified, then throws a
	 * CellException that carries the code.
	 */
	protected final void reportError(int error) throws CellException {
		if(printerJob != null) 
			printerJob = null;
		if(layout != null) 
			layout = null;
		if(dialog != null) {
			dialog.dispose();
			dialog = null;
		}
		sheet.onChanged(error);
		if(error <= 0 && error == 23) 
			return;
		throw new CellException((short) error);
	}
	
	/**
	 * Must run before any print call, because it sets the printerJob and pageFormat that print,
	 * measure and applyPageFormat read. With readyDialog it shows the native print dialog and
	 * returns early if the user declines. With alertDone, printing goes through a modal
	 * PrintDialog instead of a thread started here.
	 */
	public final void update(boolean readyDialog, boolean alertDone) throws CellException {
		printerJob = PrinterJob.getPrinterJob();
		if (isCancelled() || printerJob == null) {
			reportError(24);
		}
		applyCopies(printerJob);
		
		pageFormat = printerJob.defaultPage();
		if(pageFormat == null) 
			reportError(24);
		Paper paper = pageFormat.getPaper();
		// Each right and bottom margin is the paper size minus the imageable size minus the
		// imageable origin; for example, paper 612 wide with imageable X 36 and width 540 gives
		// 36. The last argument is 1 when the orientation is 0 and 0 otherwise.
		layoutBox(
				paper.getWidth(), paper.getHeight(), 
				paper.getImageableX(), paper.getImageableY(), 
				paper.getWidth() - paper.getImageableWidth() - paper.getImageableX(), 
				paper.getHeight() - paper.getImageableHeight() - paper.getImageableY(), 
				-1, -1, 1, 
				pageFormat.getOrientation() != 0 ? 0 : 1);
		applyPageFormat(pageFormat);
		printerJob.setPrintable(this, pageFormat);
		printerJob.setPageable(this);
		if(isCancelled()) 
			return;		
		// show dialog
		if(readyDialog) {
			// The style is marked as updating and the context hold is released while the blocking
			// dialog is open. The finally block restores both even if the dialog throws.
			boolean updating = style.updating;
			style.updating = true;
			style.resetDrag();			
			boolean show;
			int holds = style.getContext().releaseHold();
			try {
				show = printerJob.printDialog();
			} finally {
				style.getContext().restoreHold(holds);
				style.updating = updating;
				style.syncRepaintFlag();
			}
			if(!show) {
				return;
			}
			if(!sheet.isWrapEnabled()) 
				sheet.setWrapEnabled(true);
			// The copy count chosen in the dialog is written back to the sheet, so applyCopies
			// reuses it on the next run.
			maxLines = printerJob.getCopies();
			if(maxLines != sheet.getBorderStyle()) 
				sheet.setBorderStyle(maxLines);
		}
		// Reset so that the first print call records a fresh pixel size.
		sizeStable = true;
		lastPixelWidth = -1;
		lastPixelHeight = -1;
		if(alertDone) {
			dialog = new PrintDialog(this, style);
			style.showModalDialog(dialog);
			return;
		}
		(new Thread(this)).start();
	}
	
	/**
	 * Builds a renderer on a 1x1 offscreen image scaled to the screen DPI, and returns the number
	 * of pages in the selected range without printing anything.
	 */
	protected final int measure() {
		if(layout == null) 
			layout = new PdfPageRenderer();
		applyPageFormat(pageFormat);
		int dpi = component.getToolkit().getScreenResolution();
		pageFormat.getImageableWidth();
		pageFormat.getImageableHeight();
		Graphics g = (new BufferedImage(1, 1, BufferedImage.TYPE_BYTE_BINARY)).getGraphics();
		layout.init(component, g, style, true, this.metrics);
		layout.setScale(dpi, dpi);
		layout.beginPaint();
		return computePageRange(layout);
	}

	/**
	 * -1 is Pageable.UNKNOWN_NUMBER_OF_PAGES, so printing goes on until print returns
	 * NO_SUCH_PAGE.
	 */
	public final int getNumberOfPages() {
		return -1;
	}
	
	/**
	 * rangeStart holds the sheet's total page count. The start and end anchors are clamped into 0
	 * to total-1 and swapped if they are out of order, and the inclusive count is returned. For
	 * example, 10 pages with start 7 and end 2 swap to 2..7, set reversed, and return 6.
	 */
	private int computePageRange(Canvas canvas) {
		rangeEnd = rangeStart = sheet.resolveProperty(canvas);
		anchorRow = sheet.getColorIndex();
		if(anchorRow < 0) 
			anchorRow = 0;
		anchorCol = sheet.getRotation();
		if(anchorCol < 0 || anchorCol >= rangeStart) 
			anchorCol = rangeStart - 1;
		if(anchorCol < anchorRow) {
			int v = anchorRow;
			anchorRow = anchorCol;
			anchorCol = v;
			reversed = true;
		}
		rangeEnd = (anchorCol - anchorRow) + 1;
		return rangeEnd;
	}
	
	public final PageFormat getPageFormat(int pageIndx) {
		return pageFormat;
	}
	
	/**
	 * A sheet edge that is zero or less falls back to the paper's own size. Align code 1 swaps
	 * width and height and sets orientation 0; every other code keeps them and sets orientation 1.
	 * The imageable area covers the whole paper, and validatePage may adjust it.
	 */
	private void applyPageFormat(PageFormat pageFormat) {
		Paper paper = pageFormat.getPaper();
		double x = sheet.getLeftEdge();
		if(x <= 0) 
			x = paper.getWidth();
		double y = sheet.getTopEdge();
		if(y <= 0) 
			y = paper.getHeight();
		switch (sheet.getAlignCode()) {
			case 1:
				paper.setSize(y, x);
				paper.setImageableArea(0, 0, y, x);
				pageFormat.setPaper(paper);
				pageFormat.setOrientation(0);
				break;
			case 0:
			default:
				paper.setSize(x, y);
				paper.setImageableArea(0, 0, x, y);
				pageFormat.setPaper(paper);
				pageFormat.setOrientation(1);
		}
		this.pageFormat = printerJob.validatePage(pageFormat);
	}
	
	private void applyCopies(PrinterJob printerJob) {
		int copies = sheet.getBorderStyle();
		if(copies >= 0) 
			printerJob.setCopies(copies);
	}
	
	public final Printable getPrintable(int pageIndx) {
		return this;
	}
	
	/**
	 * The device transform's scale is pixels per point, so times 72 gives the device DPI; a scale
	 * of about 4.1667 gives 300. The transform is scaled back to unit pixels so that the renderer
	 * draws in device pixels, and the original transform is put back before returning.
	 */
	public final int print(Graphics g, PageFormat pageFormat, int pageIndx) {
		Graphics2D g2 = (Graphics2D) g;
		AffineTransform transform = g2.getTransform();
		AffineTransform original = new AffineTransform(transform);
		boolean rotated = false;
		if(pageFormat.getOrientation() == 0) {
			// A landscape transform can be a pure quarter turn with a zero diagonal. Rotating
			// first brings the scale onto the diagonal, and the turn is undone after scaling.
			if(transform.getScaleX() == 0 && transform.getScaleY() == 0) {
				transform.rotate(Math.PI / 2);
				rotated = true;
			}
		}
	    double scaleX = Math.abs(transform.getScaleX());
	    double scaleY = Math.abs(transform.getScaleY());
		int width = (int) (scaleX * 72 + 0.5);
		int height = (int) (scaleY * 72 + 0.5);
		transform.scale(1 / scaleX, 1 / scaleY);
	    if(rotated) 
	    	transform.rotate(-Math.PI / 2);
		g2.setTransform(transform);
		layout.init(component, g, style, false, metrics);
		layout.setScale(width, height);
		layout.beginPaint();
		if(lastPixelWidth == -1 && lastPixelHeight == -1) {
			lastPixelWidth = width;
			lastPixelHeight = height;
			computePageRange(layout);
		} else if(sizeStable && lastPixelWidth != width && lastPixelHeight != height) {
			// inconsistent, recompute
			sizeStable = false;
			computePageRange(layout);
		}
		// When the range is narrower than the whole sheet, the printer's zero-based index is
		// shifted. Index 0 becomes anchorRow when counting forward, or anchorCol when reversed.
		if(rangeStart != rangeEnd) 
			if(reversed) 
				pageIndx = anchorCol - pageIndx;
			else 
				pageIndx += anchorRow;
		if(pageIndx < 0 || pageIndx >= rangeEnd) {
			return Printable.NO_SUCH_PAGE;
		}
		showPageStatus(pageIndx);
		sheet.applyProperty(layout, pageIndx);
		g2.setTransform(original);
		return Printable.PAGE_EXISTS;
	}
	
	/**
	 * Status is 23 if cancelled, 24 if print throws, otherwise 0. The exception from reportError is discarded on
	 * this thread.
	 */
	public final void run() {
		int status = 0;
		try {
			printerJob.print();
		} catch (Exception e) {
			status = 24;
		}
		if(cancelled) 
			status = 23;
		try {
			reportError(status);
		} catch (Throwable e) {
		}
	}
	
	/**
	 * If a job exists, it is cancelled and the printing thread's run reports status 23. Otherwise
	 * the cancellation is reported here directly.
	 */
	public final void cancel() {
		cancelled = true;
		PrinterJob job = printerJob;
		if(job != null) {
			job.cancel();
			return;
		}
		try {
			reportError(23);
		} catch (Throwable e) {
		}
	}
	
	/**
	 * Only updates an open PrintDialog. The total is added only when the range starts at the first
	 * page, for example "Printing Page 3 of 10".
	 */
	protected final void showPageStatus(int page) {
		if(dialog != null) {
			String message = "Printing Page " + (page + 1);
			if(anchorRow <= 0 && (anchorCol < 0 || anchorCol >= rangeEnd - 1)) 
				message += " of " + rangeEnd;
			dialog.setMessage(message);
		}
	}
	
	public final boolean isCancelled() {
		return cancelled;
	}
	
}
