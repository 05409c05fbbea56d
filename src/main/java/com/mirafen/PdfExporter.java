package com.mirafen;

import font.FontRegistry;
import font.FontSpec;
import font.Java2DGraphics;
import app.ui.PdfPageRenderer;
import com.lowagie.text.Document;
import com.lowagie.text.pdf.BaseFont;
import com.lowagie.text.pdf.PdfWriter;
import com.mirafen.util.CellContext;
import com.mirafen.util.CellRecord;
import com.mirafen.util.CharBuffer;
import com.mirafen.util.CharScanner;
import com.mirafen.util.DateTimeValue;
import com.mirafen.util.FormulaWriter;
import com.mirafen.util.Scope;
import app.format.Canvas;
import app.format.FormatBase;
import app.format.Margins;
import app.format.Rectangle2;
import app.format.Style;

import java.awt.Container;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.geom.AffineTransform;
import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class PdfExporter extends FormatBase {
	private transient CellGridView grid;
	private transient Workbook workbook;
	private transient AxisMetrics sheet;
	private transient CellRegion2 rows;
	private transient CellRegion2 columns;
	private transient int pageCount;
    private transient Margins printArea = new Margins();
    private transient Margins pageBounds = new Margins();
    private transient int insetX;
    private transient int insetY;
    private transient int pageWidth;
    private transient int pageHeight;
    private transient ViewState[] states;
    private transient Style[] sectionStyles;
    private transient CharBuffer[] sections;
    SheetView view;
    private int borderPad;
    
    private static FontRegistry registry = null;
    DataOutputStream dataOut;
    private FileOutputStream fileOut;
    private BufferedOutputStream bufferedOut;
    private OutputStream out;
    private File file;
    
    public PdfExporter(SheetView sheetView, OutputStream pdfOut){
    	this(sheetView);
    	this.out = pdfOut;
    }
    
    public PdfExporter(SheetView sheetView){
    	super(sheetView.getSheet2());
    	this.view = sheetView;
    	this.workbook = sheetView.getWorkbook();
    	this.sheet = sheetView.getSheet();
    	// The page settings are read below through the field, which the sheet fills on first use.
    	this.sheet.getPrintSettings();
    }
    
    private void computePages(Canvas painter) {
    	this.prepareLayout(painter);
        if (this.printArea.left >= this.printArea.right || this.printArea.top >= this.printArea.bottom) {
            this.pageCount = 0;
            return;
        }
        
        this.grid.bounds.right = this.grid.colAxis.pixelLimit = this.printArea.right - this.printArea.left;
        this.grid.bounds.bottom = this.grid.rowAxis.pixelLimit = this.printArea.bottom - this.printArea.top;
        
        // With fit-to-page on, lower the zoom until the pages fit.
        while (true) {
        	int totalPages = 0;
            int maxHeaderCount = 0;
            int maxFooterCount = 0;
            this.states = new ViewState[this.rows.size()];
            for (int n = 0; n < this.columns.size(); ++n) {
                final CellArea cellRange = this.columns.getRange(n);
                if (cellRange.isWholeRows()) {
                	this.grid.rowAxis.setSpan(cellRange.getFirstRow(), cellRange.getLastRow() - cellRange.getFirstRow() + 1);
                }
                else if (cellRange.isWholeColumns()) {
                	this.grid.colAxis.setSpan(cellRange.getFirstColumn(), cellRange.getLastColumn() - cellRange.getFirstColumn() + 1);
                }
            }
            
            for (int k = 0; k < this.rows.size(); k++) {
            	ViewState state = this.states[k];
                if (state == null) {
                    state = (this.states[k] = new ViewState());
                }
                final CellArea cellRange2 = this.rows.getRange(k);
                this.collectSpans(this.grid.colAxis, state.headerCells, cellRange2.getFirstColumn(), cellRange2.getLastColumn());
                this.collectSpans(this.grid.rowAxis, state.footerCells, cellRange2.getFirstRow(), cellRange2.getLastRow());
                
                if (state.footerCells.count > maxHeaderCount) {
                	maxHeaderCount = state.footerCells.count;
                }
                if (state.headerCells.count > maxFooterCount) {
                	maxFooterCount = state.headerCells.count;
                }
                state.count = state.headerCells.count * state.footerCells.count;
                totalPages += state.count;
            }
            
            if (this.grid.scale <= 10 || !this.sheet.printSetup.fitToPage || (maxHeaderCount <= this.sheet.printSetup.pageHeightCount && maxFooterCount <= this.sheet.printSetup.pageWidthCount)) {
                this.pageCount = totalPages;
                return;
            }
            final CellGridView grid = this.grid;
            --grid.scale;
            this.grid.updateMetrics();
        }
    }
    
    private void collectSpans(AxisLayout axisMetrics, CellStore cellRange, int n, final int n2) {
    	axisMetrics.setLimit(n2);
        while (n <= n2) {
            if (!axisMetrics.visible(n)) {
            	n++;
            }
            else {
            	axisMetrics.requestRefresh(n);
            	axisMetrics.layout();
            	cellRange.add(axisMetrics.currentIndex, axisMetrics.lastShownIndex);
                n = axisMetrics.lastShownIndex + 1;
            }
        }
    }

    // Parses the header/footer codes into the left, center and right sections and draws them.
    private void renderText(Canvas painter, Margins margins, boolean top, int n2, String s, int n3, final int n4) {
    	
    	int pageNo = n3 + (sheet.printSetup.firstPageNumber == 0 ? 1 : sheet.printSetup.firstPageNumber);
    	CharScanner fmtScanner = workbook.getFormat().obtainText(s);
        if (this.sectionStyles == null) {
            this.sections = new CharBuffer[3];
            this.sectionStyles = new Style[3];
        }
        
        for (int i = 0; i < 3; ++i) {
            this.sections[i] = new CharBuffer();
            this.sectionStyles[i] = (Style)this.workbook.getFontFor(this.workbook.getRecord(0)).cloneFor((Scope)null);
        }
        
        int n7 = 1;
        int length = 1;
        char c2;
        do {
            c2 = fmtScanner.next();
            switch (c2) {
                case '\u0000': {
                    break;
                }
                case '&': {
                    int n5 = n7;
                    final char upperCase = Character.toUpperCase(fmtScanner.next());
                    switch (upperCase) {
                        case '\u0000': {
                            // a lone '&' ends the text: it is dropped and the loop ends
                            c2 = upperCase;
                            continue;
                        }
                        case '"': {
                            int position = fmtScanner.pos;
                            while (fmtScanner.peek() != '"' && fmtScanner.peek() != '\u0000') {
                                fmtScanner.next();
                            }
                            if (fmtScanner.peek() == '"') {
                                fmtScanner.next();
                            }
                            continue;
                        }
                        case '&': {
                            n5 = 0;
                            this.sections[length].appendChar('&');
                            break;
                        }
                        case 'O':
                        case 'X':
                        case 'Y':
                        case 'E':
                        case 'H': {
                            continue;
                        }
                        case 'P': {
                            final char peek = fmtScanner.peek();
                            int pageNumber = pageNo;
                            if ((peek == '-' || peek == '+') && fmtScanner.matchInt()) {
                                pageNumber += fmtScanner.intValue;
                            }
                            this.sections[length].appendInt(pageNumber);
                            n5 = 0;
                            break;
                        }
                        case 'N': {
                            this.sections[length].appendInt(n4);
                            break;
                        }
                        case 'B': {
                            if (n5 != 0) {
                                this.sectionStyles[length].bold = true;
                            }
                            break;
                        }
                        case 'I': {
                            if (n5 != 0) {
                                this.sectionStyles[length].italic = true;
                                break;
                            }
                            break;
                        }
                        case 'U': {
                            if (n5 != 0) {
                                this.sectionStyles[length].underline = true;
                                break;
                            }
                            break;
                        }
                        case 'S': {
                            if (n5 != 0) {
                                this.sectionStyles[length].strikethrough = true;
                                break;
                            }
                            break;
                        }
                        case 'L': {
                            length = 0;
                            n5 = 1;
                            break;
                        }
                        case 'C': {
                            length = 1;
                            n5 = 1;
                            break;
                        }
                        case 'R': {
                            length = 2;
                            n5 = 1;
                            break;
                        }
                        case 'A': {
                            n5 = 0;
                            this.sections[length].appendString(this.sheet.getName());
                            break;
                        }
                        case 'D':
                        case 'T': {
                            final DateTimeValue dateTimeValue = new DateTimeValue();
                            final CellRecord b;
                            if (upperCase == 'D') {
                                dateTimeValue.setNow(this.workbook.getFormat());
                                dateTimeValue.calcSerial();
                                b = this.workbook.getDataBlock(Workbook.mapOpcode((short)8));
                            }
                            else {
                                dateTimeValue.setCurrentTime(this.workbook.getFormat());
                                dateTimeValue.setSerialFromFields(true);
                                b = this.workbook.getDataBlock(Workbook.mapOpcode((short)9));
                            }
                            final CellContext cellContext = new CellContext();
                            final double serial = dateTimeValue.serial;
                            cellContext.type = 1;
                            cellContext.number = serial;
                            final FormulaWriter formulaWriter = new FormulaWriter();
                            b.format(this.workbook.getFormat(), cellContext, formulaWriter);
                            this.sections[length].appendText(formulaWriter);
                            n5 = 0;
                            break;
                        }
                        case 'F': {
                            final String r = this.workbook.getFileName();
                            if (r != null) {
                                this.sections[length].appendString(r);
                            }
                            n5 = 0;
                            break;
                        }
                        default: {
                            fmtScanner.retreat();
                            if (fmtScanner.matchInt() && n5 != 0) {
                                this.sectionStyles[length].size = fmtScanner.intValue * 20;
                                break;
                            }
                            break;
                        }
                    }
                    n7 = n5;
                    continue;
                }
                default: {
                    this.sections[length].appendChar(c2);
                    continue;
                }
            }
        } while (c2 != '\u0000');
        for (int j = 0; j < 3; ++j) {
            if (this.sections[j].size() != 0) {
                painter.setFont(this.sectionStyles[j], this.grid.sheet.printSetup.getScale(), this.grid.headerHeight);
                final Margins rect = new Margins(margins.left + this.borderPad, margins.top + this.borderPad, margins.right - this.borderPad, margins.bottom - this.borderPad);
                int n6 = (j == 0) ? 1 : ((j == 1) ? 2 : 4);
                if (top) {
                    rect.top = n2;
                    n6 |= 0x10;
                }
                else {
                    rect.bottom = n2;
                    n6 |= 0x40;
                }
                this.grid.painter.drawText(this.sections[j], rect, n6 | 0x100);
            }
        }
        this.workbook.getFormat().release(fmtScanner);
    }
    
    public final void writePdf(boolean saveAsFile){
        try {
            if (this.file != null) {
                this.fileOut = new FileOutputStream(this.file);
                this.bufferedOut = new BufferedOutputStream(this.fileOut);
            } else {
                this.bufferedOut = new BufferedOutputStream(this.out);
            }
            this.dataOut = new DataOutputStream(this.bufferedOut);
            this.view.lock();
            try {
                this.setUp();
                
                Rectangle rect = new Rectangle((int)this.getLeftEdge(), (int)this.getTopEdge());
                Document doc = new Document(new com.lowagie.text.Rectangle(rect.width, rect.height));
                doc.setPageSize(new com.lowagie.text.Rectangle(rect.width, rect.height));
                
                PdfWriter pdfWriter = null;
                try {
                	pdfWriter = PdfWriter.getInstance(doc, this.dataOut);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                
                doc.open();
                FontRegistry fontRegistry = getFontRegistry();
                
                Canvas painter = new PdfPageRenderer();
                Container container = view.getSheet2().container;
                
                Java2DGraphics g = new Java2DGraphics(pdfWriter.getDirectContent(), rect.width, rect.height, fontRegistry);
                Graphics2D g2d = (Graphics2D)g;
                AffineTransform transform = g2d.getTransform();
                if (transform.getScaleX() == 0.0 && transform.getScaleY() == 0.0){
                	transform.rotate(Math.PI / 2);
                }
                
                double scaleX = Math.abs(transform.getScaleX());
                double scaleY = Math.abs(transform.getScaleY());
                // The pages are drawn at 144 dpi, as a printed page is, and scaled to the PDF's
                // points: at 72 dpi a small print scale rounds the fonts, rows and lines to whole
                // points, too coarse for a header's, a cell's or a legend's text to fit its box.
                int xScale = (int)((scaleX * 144) + 0.5);
                int yScale = (int)((scaleY * 144) + 0.5);
                
                g2d.setTransform(transform);
				
                painter.init(container, g, view.getSheet2(), true, view.getBatch());
                painter.setScale(xScale, yScale);
                painter.beginPaint();
                
                int pageCount = resolveProperty(painter);
                g.dispose();
                for (int i = 0; i < pageCount; i++){
                	
                	Graphics newGraphics = new Java2DGraphics(pdfWriter.getDirectContent(), rect.width, rect.height, fontRegistry);
                	((Graphics2D) newGraphics).scale(72.0 / xScale, 72.0 / yScale);
                	painter.init(container, newGraphics, view.getSheet2(), true, view.getBatch());
                    painter.setScale(xScale, yScale);
                    painter.beginPaint();
                	
                	applyProperty(painter, i);
                	newGraphics.dispose();
                	doc.newPage();
                }
                doc.close();
            } catch (Exception e) {
                throw e;
            } finally {
                this.view.unlock();
				this.dataOut.close();
				this.bufferedOut.close();
				if (fileOut != null){
					this.fileOut.close();
				}
            }
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    /**
     * Collects the print areas and titles and sets up the grid that the pages are painted with
     * (for a PDF and for a print job); the caller holds the view's lock.
     */
    private void setUp() throws CellException {
        this.workbook.setPrinting(true);
        
        // Collect the print areas; at least one is required.
        rows = new CellRegion2();
        this.sheet.collectPrintAreas(rows);
        
        if (rows.size() == 0){
            throw new CellException((short)21);
        }
        columns = new CellRegion2();
        this.sheet.collectPrintTitles(columns);
        
        // Set up a grid view for printing.
        grid = new CellGridView();
        grid.init(this.sheet, this.view.getViewState(), this.view.getContext(), this.view, view.getSheet2(), true, true);
        grid.layoutMetrics = this.workbook.getPalette();
        grid.suppressText = this.sheet.printSetup.isNoColor();
        if (sheet.printSetup.fitToPage){
        	grid.markDirty();
        }
        view.getSheet().resetLayout();
    }

    public final void applyProperty(Canvas painter, final int n) {
    	this.view.lock();
        try {
            try {
            	this.prepareLayout(painter);
                this.setCellPosition(n);
                
                double heightFactor = this.sheet.printSetup.getHeaderMargin();
                double height = (int)(painter.getDpiY() * heightFactor + 0.5) - this.insetX;
                if (height < 0.0) {
                    height = 0.0;
                }
                
                this.renderText(painter, pageBounds, true, (int)height, this.sheet.printSetup.getHeader(), n, pageCount);
                height = this.pageHeight - (int)(painter.getDpiY() * this.sheet.printSetup.getFooterMargin() + 0.5) + this.insetY;
                
                if (height > pageHeight){
                	height = this.pageHeight;
                }
                
                this.renderText(painter, pageBounds, false, (int)height, this.sheet.printSetup.getFooter(), n, pageCount);
                this.grid.refreshPending();
                final Margins bounds = new Margins(0, 0, this.grid.colAxis.endOffset + 1, this.grid.rowAxis.endOffset + 1);
                int x = this.printArea.left;
                int y = this.printArea.top;
                
                if (this.sheet.printSetup.isHCenter()) {
                    x += (this.grid.bounds.right - bounds.right) / 2;
                }
                if (this.sheet.printSetup.centerVertically) {
                    y += (this.grid.bounds.bottom - bounds.bottom) / 2;
                }
                
                painter.setOrigin(x, y);
                // the mark's box is 100 by 10 points at the page's resolution
                painter.drawString(new CharBuffer("Evaluation Version."), new Rectangle2(0, 0, 100 * painter.getDpiX() / 72, 10 * painter.getDpiY() / 72), 34);
                this.grid.paintRegion(this.grid.bounds.left, this.grid.bounds.top, this.grid.bounds.width(), this.grid.bounds.height());
                if (this.sheet.printSetup.isGridLines() || this.sheet.printSetup.isRowHeading() || this.sheet.printSetup.isColHeading()) {
                    final int unitWidth = this.grid.unitWidth;
                    final int unitHeight = this.grid.unitHeight;
                    final int minUnitWidth = this.grid.minUnitWidth;
                    final int minUnitHeight = this.grid.minUnitHeight;
                    painter.fillRect(bounds.left - unitWidth / 2, bounds.top - unitHeight / 2, bounds.right - bounds.left + (unitWidth - minUnitWidth), unitHeight);
                    painter.fillRect(bounds.left - unitWidth / 2, bounds.bottom - minUnitHeight, bounds.right - bounds.left + (unitWidth - minUnitWidth), unitHeight);
                    painter.fillRect(bounds.left - unitWidth / 2, bounds.top - unitHeight / 2, unitWidth, bounds.bottom - bounds.top + (unitHeight - minUnitHeight));
                    painter.fillRect(bounds.right - minUnitWidth, bounds.top - unitHeight / 2, unitWidth, bounds.bottom - bounds.top + (unitHeight - minUnitHeight));
                }
                this.grid.releasePainter();
                
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }
        finally {
            this.view.unlock();
        }
    }
    
    public final double getFontWeight() {
        this.view.lock();
        try {
            return this.sheet.printSetup.bottomMargin * 72.0;
        }
        finally {
            this.view.unlock();
        }
    }
    
    public final double getRowHeight() {
        this.view.lock();
        try {
            return this.sheet.printSetup.leftMargin * 72.0;
        }
        finally {
            this.view.unlock();
        }
    }
    
    public final int getBorderStyle() {
        this.view.lock();
        try {
            return this.sheet.printSetup.copies;
        }
        finally {
            this.view.unlock();
        }
    }

    public final int resolveProperty(Canvas painter) {
        this.view.lock();
        try {
            if (this.grid == null) {
                this.setUp();
            }
            this.grid.scale = this.sheet.printSetup.getScale();
            this.computePages(painter);
        }
        catch (Throwable t) {
            this.pageCount = 0;
        }
        finally {
            this.view.unlock();
        }
        return this.pageCount;
    }
    
    public final int getAlignCode() {
        this.view.lock();
        try {
            return this.sheet.printSetup.landscape ? 1 : 0;
        }
        finally {
            this.view.unlock();
        }
    }
    
    public final double getTopEdge() {
        this.view.lock();
        try {
            return this.sheet.printSetup.getPaperHeight() / 20.0;
        }
        finally {
            this.view.unlock();
        }
    }

    public final double getLeftEdge() {
        this.view.lock();
        try {
            return this.sheet.printSetup.getPaperWidth() / 20.0;
        }
        finally {
            this.view.unlock();
        }
    }
    
    public final double getBorderWidth() {
        this.view.lock();
        try {
            return this.sheet.printSetup.rightMargin * 72.0;
        }
        finally {
            this.view.unlock();
        }
    }

    public final double getIndentWidth() {
        this.view.lock();
        try {
            return this.sheet.printSetup.topMargin * 72.0;
        }
        finally {
            this.view.unlock();
        }
    }
    
    public final void setFontWeight(final double n) {
        this.view.lock();
        try {
            super.setFontWeight(n);
            this.sheet.printSetup.bottomMargin = n / 72.0;
        }
        finally {
            this.view.unlock();
        }
    }
    
    public final void setRowHeight(final double n) {
        this.view.lock();
        try {
            super.setRowHeight(n);
            this.sheet.printSetup.leftMargin = n / 72.0;
        }
        finally {
            this.view.unlock();
        }
    }
    
    public final void setWrapEnabled(final boolean b) {
        this.view.lock();
        try {
            super.setWrapEnabled(b);
            this.sheet.printSetup.wrapDisabled = !b;
        }
        finally {
            this.view.unlock();
        }
    }
    
    public final void setBorderStyle(final int n) {
        this.view.lock();
        try {
            super.setBorderStyle(n);
            this.sheet.printSetup.copies = n;
        }
        finally {
            this.view.unlock();
        }
    }
    
    public final void setAlignCode(final int n) {
        this.view.lock();
        try {
            super.setAlignCode(n);
            this.sheet.printSetup.landscape = ( n == 1 );
        }
        finally {
            this.view.unlock();
        }
    }
    
    public final void setTopEdge(final double n) {
        this.view.lock();
        try {
            super.setTopEdge(n);
            this.sheet.printSetup.setCustomSize(this.sheet.printSetup.getPaperWidth(), (int)(n * 20.0 + 0.5));
        }
        finally {
            this.view.unlock();
        }
    }
    
    public final void setLeftEdge(final double n) {
        this.view.lock();
        try {
            super.setLeftEdge(n);
            this.sheet.printSetup.setCustomSize((int)(n * 20.0 + 0.5), this.sheet.printSetup.getPaperHeight());
        }
        finally {
            this.view.unlock();
        }
    }
    
    private void setCellPosition(final int n) {
        int i = 0;
        int cellCol;
        int cellRow;
        int n2 = n;
        for (; n2 >= this.states[i].count; n2 -= this.states[i].count, ++i) {}
        
        final ViewState state = this.states[i];
        if (this.sheet.printSetup.leftToRight) {
            cellCol = n2 % state.headerCells.count;
            cellRow = n2 / state.headerCells.count;
        }
        else {
            cellCol = n2 / state.footerCells.count;
            cellRow = n2 % state.footerCells.count;
        }
        
        final IndexPair indexObj = state.headerCells.get(cellCol);
        this.grid.colAxis.requestRefresh(indexObj.row);
        this.grid.colAxis.setLimit(indexObj.col);
        final IndexPair indexObj2 = state.footerCells.get(cellRow);
        this.grid.rowAxis.requestRefresh(indexObj2.row);
        this.grid.rowAxis.setLimit(indexObj2.col);
    }

    private void prepareLayout(Canvas painter) {
    	this.borderPad = (int)(painter.getDpiX() * 0.75 + 0.5);
        final double leftEdge = this.getLeftEdge();
        this.pageWidth = (int)(painter.getDpiX() * leftEdge / 72.0 + 0.5);
        final double topEdge = this.getTopEdge();
        this.pageHeight = (int)(painter.getDpiY() * topEdge / 72.0 + 0.5);
        this.insetX = 0;
        this.insetY = 0;
        this.pageBounds.set(0, 0, this.pageWidth, this.pageHeight);
        final double rowHeight = this.getRowHeight();
        this.printArea.left = (int)(painter.getDpiX() * rowHeight / 72.0 + 0.5) - this.insetX;
        final double indentWidth = this.getIndentWidth();
        this.printArea.top = (int)(painter.getDpiY() * indentWidth / 72.0 + 0.5) - this.insetY;
        final double borderWidth = this.getBorderWidth();
        this.printArea.right = this.pageWidth - (int)(painter.getDpiX() * borderWidth / 72.0 + 0.5) + this.insetX;
        final double fontWeight = this.getFontWeight();
        this.printArea.bottom = this.pageHeight - (int)(painter.getDpiY() * fontWeight / 72.0 + 0.5) + this.insetY;
        if (this.printArea.left < 0) {
            this.printArea.left = 0;
        }
        if (this.printArea.top < 0) {
            this.printArea.top = 0;
        }
        if (this.printArea.right > this.pageWidth) {
            this.printArea.right = this.pageWidth;
        }
        
        if (this.printArea.bottom > this.pageHeight) {
            this.printArea.bottom = this.pageHeight;
        }
        
        this.grid.setPainter(painter);
        this.grid.updateMetrics();
        this.grid.bounds.right = this.grid.colAxis.pixelLimit = this.printArea.right - this.printArea.left;
        this.grid.bounds.bottom = this.grid.rowAxis.pixelLimit = this.printArea.bottom - this.printArea.top;
    }
    
    public final void setBorderWidth(final double n) {
        this.view.lock();
        try {
            super.setBorderWidth(n);
            this.sheet.printSetup.rightMargin = n / 72.0;
        }
        finally {
            this.view.unlock();
        }
    }
    
    public final void setIndentWidth(final double n) {
        this.view.lock();
        try {
            super.setIndentWidth(n);
            this.sheet.printSetup.topMargin = n / 72.0;
        }
        finally {
            this.view.unlock();
        }
    }
    
    private static FontRegistry getFontRegistry() {
    	if (registry != null) {
    		return registry;
    	}
    	
    	registry = new FontRegistry();
    	String os = System.getProperty("os.name").toLowerCase();
    	
		String cjk;
		FontSpec spec;
    	if (os.startsWith("windows")) {
    		
    		// Use library path to find the font folder.
			String[] paths = split(System.getProperty("java.library.path"), ";");
    		for (int i = 0; i < paths.length; ++i) {
    			File file = new File(paths[i]);
    			addFontDirectory(registry, new File(file, "Fonts"));
    		}
    		
    		// Fall back to Windows default font paths.
    		if (registry.getFonts().isEmpty() || registry.getFonts().size() <= 8) {
    			addFontDirectory(registry, new File("C:\\WINNT\\Fonts"));
    			addFontDirectory(registry, new File("C:\\windows\\Fonts"));
    			addFontDirectory(registry, new File("D:\\WINNT\\Fonts"));
    			addFontDirectory(registry, new File("D:\\windows\\Fonts"));
    		}
    		
			cjk = System.getProperty("java.home");
			if (cjk != null) {
				File lib = new File(cjk + File.separator + "lib" + File.separator + "fonts");
				if (lib.exists() && lib.isDirectory()) {
					addFontDirectory(registry, lib);
				}
			}
			
			spec = registry.findFont("Arial");
			if (spec != null) {
				try {
					FontRegistry.defaultFont = BaseFont.createFont(spec.name, spec.encoding, spec.embedded, spec.cached, spec.ttfAfm,
							spec.pfb);
				} catch (Exception ex) {}
			}
			
    	} else {
    		
    		addFontDirectory(registry, new File("/usr/X11R6/lib/X11/fonts"));
    		addFontDirectory(registry, new File("/usr/share/fonts"));
    		spec = registry.findFont("Arial");
    		if (spec != null) {
    			try {
    				FontRegistry.defaultFont = BaseFont.createFont(spec.name, spec.encoding, spec.embedded, spec.cached, spec.ttfAfm, spec.pfb);
    			} catch (Exception ex) {}
    		}
    		
    		// Without Arial, fall back to a font whose name starts with a non-Latin character,
    		// preferring one that contains U+5B8B.
    		cjk = null;
			String name = null;
			for (Iterator<?> it = registry.getFontMap().keySet().iterator(); it.hasNext();) {
				String key = (String) it.next();
				if (key != null && key.charAt(0) > 256) {
					name = key;
					if (key.indexOf(23435) > 0) {
						cjk = key;
					}
				}
			}
			
			if (spec == null) {
				if (cjk != null) {
					name = cjk;
				}

				spec = registry.findFont(name);
				if (spec != null) {
					try {
						FontRegistry.defaultFont = BaseFont.createFont(spec.name, spec.encoding, spec.embedded, spec.cached, spec.ttfAfm,
								spec.pfb);
					} catch (Exception ex) {}
				}
			}
    	}
    	
    	return registry;
    }
    
    private static void addFontDirectory(FontRegistry fr, File file) {
    	if (file != null && file.exists() && file.isDirectory()) {
    		fr.addDirectory(file.getAbsolutePath());
    		File[] files = file.listFiles();
    		if (files == null) {
    			return;
    		}
    		for (int i = 0; i < files.length; ++i) {
    			addFontDirectory(fr, files[i]);
    		}
    	}
    }

    public static final String[] split(String input, String delimiter) {
	   	if (input == null || input.length() == 0) {
	   		return new String[0];
	   	}
	   	
		final List<String> list = new ArrayList<String>();
		int delimLen = delimiter.length();
		int tokenEnd = -1;
		while ((tokenEnd = input.indexOf(delimiter)) >= 0) {
			list.add(input.substring(0, tokenEnd));
			input = input.substring(tokenEnd + delimLen);
		}
		
		list.add(input);
		
		String[] toks = new String[list.size()];
		list.toArray(toks);
		
		return toks;
    }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
