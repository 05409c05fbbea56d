package com.mirafen;

import com.mirafen.util.BaseValue;
import java.awt.Dimension;

/**
	Describes printed page layout settings, margins, headers, footers and scaling.
*/
public class PageStyle
	extends BaseValue
	implements FlagHolder
{
	/** Paper size index used when A4 is the default. */
	public static short								A4_PAPER_SIZE = 9;
	/** Paper size index used otherwise. */
	public static short								DEFAULT_PAPER_SIZE = 1;

	/*
		Paper dimensions, indexed by the paper size index minus one.
	*/
	public static Dimension paperSizes[] =
		{
			new Dimension(12240, 15840),
			new Dimension(12240, 15840),
			new Dimension(15840, 24480),
			new Dimension(24480, 15840),
			new Dimension(12240, 20160),
			new Dimension(7920, 12240),
			new Dimension(10440, 15120),
			new Dimension(16838, 23811),
			new Dimension(11906, 16838),
			new Dimension(11906, 16838),
			new Dimension(8391, 11906),
			new Dimension(14173, 20069),
			new Dimension(10318, 14750),
			new Dimension(12240, 18720),
			new Dimension(12189, 15591),
			new Dimension(14400, 20160),
			new Dimension(15840, 24480),
			new Dimension(12240, 15840),
			new Dimension(5580, 12780),
			new Dimension(5940, 13680),
			new Dimension(6480, 14940),
			new Dimension(6840, 15840),
			new Dimension(7200, 16560),
			new Dimension(24480, 31680),
			new Dimension(31680, 48960),
			new Dimension(48960, 63360),
			new Dimension(6236, 12472),
			new Dimension(9184, 12983),
			new Dimension(18369, 25965),
			new Dimension(12983, 18369),
			new Dimension(6463, 9184),
			new Dimension(6463, 12983),
			new Dimension(14173, 20013),
			new Dimension(9978, 14173),
			new Dimension(9978, 7087),
			new Dimension(6236, 13039),
			new Dimension(5580, 10800),
			new Dimension(5220, 9360),
			new Dimension(21420, 15840),
			new Dimension(12240, 17280),
			new Dimension(12240, 18720)
		};

	/*
		General paper settings.
	*/
	boolean					headersVisible;
	boolean					printBorders;
	boolean					centered;
	public boolean					fitToPage, blackAndWhite;
	public boolean					drawBorders, landscape, autoPaperSize;
	public boolean					printComments;
	boolean					centerVertically;
	boolean					leftToRight;
	double					footerMargin;
	public boolean					printEnabled;
	public short					paperSizeIndex, zoomPercent;
	public int						copies;
	public int						pageWidthCount, pageHeightCount;
	public short					firstPageNumber, startRow;
	public int						scaleMode;
	/*
		Header and footer text, margins and scale.
	*/
	String					headerText, footerText;
	public double							topMargin, bottomMargin, leftMargin, scaleX, rightMargin, headerMargin;
	// The header
	BreakMap					headerSection;
	// The footer
	BreakMap					footerSection;
	AxisMetrics						metrics;
	/**
	 * -1 means no custom size. Each getter falls back to the paperSizes entry separately for each
	 * dimension.
	 */
	private int							customWidth = -1, customHeight = -1;
	/**
	 * The header and footer maps are created once here and only cleared later, so getHeaderSection
	 * and getFooterSection never return null.
	 */
	public PageStyle(AxisMetrics metrics)
	{
		this.metrics = metrics;
		headerSection = new BreakMap(this);
		footerSection = new BreakMap(this);
	}
	/**
	 * Clears both texts and both section maps. setDefaults and copyFrom call this first so nothing
	 * from the previous settings survives.
	 */
	public void flush2()
	{
		// Flush out the header and footer map
		footerText = headerText = null;
		headerSection.clear();
		footerSection.clear();
	}
	final void copyFrom(PageStyle source)
	{
		// Clearing first means the header and footer maps start empty before the source texts are
		// set again.
		flush2();
		headersVisible = source.headersVisible;
		printBorders = source.printBorders;
		centered = source.centered;
		fitToPage = source.fitToPage;
		blackAndWhite = source.blackAndWhite;
		// setHeaderText and setFooterText each go through resetScale, so copying marks the
		// workbook modified.
		setHeader(source.headerText);
		setFooter(source.footerText);
		topMargin = source.topMargin;
		bottomMargin = source.bottomMargin;
		leftMargin = source.leftMargin;
		rightMargin = source.rightMargin;
		headerMargin = source.headerMargin;
		scaleX = source.scaleX;
		paperSizeIndex = source.paperSizeIndex;
		customWidth = source.customWidth;
		customHeight = source.customHeight;
		zoomPercent = source.zoomPercent;
		copies = source.copies;
		pageWidthCount = source.pageWidthCount;
		pageHeightCount = source.pageHeightCount;
		drawBorders = source.drawBorders;
		landscape = source.landscape;
		autoPaperSize = source.autoPaperSize;
		printComments = source.printComments;
		centerVertically = source.centerVertically;
		firstPageNumber = source.firstPageNumber;
		startRow = source.startRow;
		scaleMode = source.scaleMode;
		printEnabled = source.printEnabled;
		footerMargin = source.footerMargin;
		leftToRight = source.leftToRight;
	}
/**
	Horizontal scale.
*/
public final double getScaleX()
{
	return scaleX;
}
/**
	Footer section map.
*/
public final BreakMap getColBreaks()
{
	return footerSection;
}
/**
	Number of pages in height.
*/
public final int getFitVPages()
{
	return pageHeightCount;
}
/**
	Number of pages in width.
*/
public final int getFitHPages()
{
	return pageWidthCount;
}
/**
	Footer text.
*/
public final String getFooter()
{
	return (footerText);
}
/**
	Header margin.
*/
public final double getHeaderMargin()
{
	return (headerMargin);
}
/**
	Header text.
*/
public final String getHeader()
{
	return (headerText);
}
/**
	Right margin.
*/
public final double getRightMargin()
{
	return (rightMargin);
}
/**
	Top margin.
*/
public final double getTopMargin()
{
	return (topMargin);
}
/**
	Paper width, using the custom size when one is set.
*/
public final int getPaperWidth()
{
	// Without a custom size, paperSizeIndex must be in 1..paperSizes.length. An index of 0 or past
	// the end throws ArrayIndexOutOfBoundsException. A landscape page is as wide as the paper is
	// high.
	if (!isLandscape())
		if (customWidth == -1)
			return (paperSizes[paperSizeIndex - 1].width);
		else
			return customWidth;
	else
		if (customHeight == -1)
			return (paperSizes[paperSizeIndex - 1].height);
		else
			return customHeight;
}
/**
	Paper size index.
	@see com.mirafen.PageStyle#setPaperSizeIndex(short)
*/
public final int getPaperSizeIndex()
{
	return (paperSizeIndex);
}
/**
	Paper height, using the custom size when one is set.
*/
public final int getPaperHeight()
{
	if (!isLandscape())
		if (customHeight == -1)
			return (paperSizes[paperSizeIndex - 1].height);
		else
			return customHeight;
	else
		if (customWidth == -1)
			return (paperSizes[paperSizeIndex - 1].width);
		else
			return customWidth;
}
/**
	Bottom margin.
*/
public final double getBottomMargin()
{
	return (bottomMargin);
}
/**
	Header section map.
*/
public final BreakMap getRowBreaks()
{
	return (headerSection);
}
/**
	Print zoom percent value.
*/
public final int getScale()
{
	return (zoomPercent);
}
/**
	Number of copies to print.
*/
public final int getCopies()
{
	return (copies);
}
/**
	Left margin.
*/
public final double getLeftMargin()
{
	return (leftMargin);
}
/*
	Set the paper settings to their defaults.
*/
final void setDefaults()
{
	flush2();
	firstPageNumber = startRow = 0;
	printBorders = centered = fitToPage = blackAndWhite = drawBorders = landscape = printComments = centerVertically = false;
	// The start index comes from the application settings read through AppContext.current at the
	// time of this call.
	paperSizeIndex = AppContext.current.getSettings().defaultA4 ? A4_PAPER_SIZE : DEFAULT_PAPER_SIZE;
	customWidth = customHeight = -1;
	copies = 1;
	printEnabled = true;
	scaleMode = 1;
	pageHeightCount = pageWidthCount = 1;
	autoPaperSize = headersVisible = true;
	headerMargin = 0.5;
	footerMargin = 0.5;
	leftToRight = false;
	rightMargin = 0.5;
	bottomMargin = 0.75;
	topMargin = 0.75;
	scaleX = 1.0;
	leftMargin = 1.0;
	zoomPercent = 100;
	// These go through the setters, so restoring defaults also marks the workbook modified.
	setHeader("&A");
	setFooter("Page &P");
}
/**
	Is printing enabled?
*/
public final boolean isPrintEnabled()
{
	return printEnabled;
}
/**
	Center the sheet vertically.
*/
public final boolean isVCenter()
{
	return centerVertically;
}
/**
	Fit the sheet to the page.
*/
public final boolean isFitToPage()
{
	return (fitToPage);
}
/**
	Is landscape print orientation enabled?
*/
public final boolean isLandscape()
{
	return (landscape);
}
/**
	Is the drawing of grid borders enabled?
*/
public final boolean isGridLines()
{
	return (drawBorders);
}
/**
	Print comments.
*/
public final boolean isPrintComments()
{
	return (printComments);
}
/**
	Is the sheet to be centered?
*/
public boolean isHCenter()
{
	return (centered);
}
/**
	Are the row and column headers to be printed.
*/
public boolean isRowHeading()
{
	return (headersVisible);
}
/**
	Are the borders to be printed.
*/
public boolean isColHeading()
{
	return (printBorders);
}
/**
	Is black and white printing enabled.
*/
public final boolean isNoColor()
{
	return (blackAndWhite);
}
/**
 * Every setter that calls this marks the owning workbook modified.
 */
private final void resetScale()
{
	applyScaleLock(false);
}
/**
 * With lock false, the workbook is marked modified and no refresh happens. With lock true, the
 * modified flag is cleared and the metrics are refreshed. With no metrics, nothing happens.
 */
final void applyScaleLock(boolean lock)
{
	if (metrics == null) {
		return;
	}
	metrics.getWorkbook().setModified(!lock);
	if (lock) {
		metrics.refresh(false, false, false);
	}
}
/**
	Set whether printing is enabled.
*/
public final void setPrintEnabled(boolean printEnabled)
{
	this.printEnabled = printEnabled;
	resetScale();
}
/**
	Sets the horizontal scale.
*/
public final void setScaleX(double scaleX)
{
	this.scaleX = scaleX;
	resetScale();
}
/**
	Sets the number of pages in height.
*/
public final void setFitVPages(int pageHeightCount)
{
	this.pageHeightCount = (short) pageHeightCount;
	resetScale();
}
/**
	Set whether the sheet is centered vertically.
*/
public final void setVCenter(boolean drawBorders)
{
	this.centerVertically = drawBorders;
	resetScale();
}
/**
	Sets the number of pages in width.
*/
public final void setFitHPages(int pageWidthCount)
{
	this.pageWidthCount = (short) pageWidthCount;
	resetScale();
}
/**
	Set the footer text.
*/
public final void setFooter(String footerText)
{
	this.footerText = footerText;
	resetScale();
}
/**
	Sets the header margin.
*/
public final void setHeaderMargin(double headerMargin)
{
	this.headerMargin = headerMargin;
	resetScale();
}
/**
	Set whether the sheet is fitted to the page.
*/
public final void setFitToPage(boolean printComments)
{
	this.fitToPage = printComments;
	resetScale();
}
/**
	Set the header text.
	@see com.mirafen.PageStyle#getHeaderText()
*/
public final void setHeader(String headerText)
{
	this.headerText = headerText;
	resetScale();
}
/**
	Sets the right margin.
*/
public final void setRightMargin(double rightMargin)
{
	this.rightMargin = rightMargin;
	resetScale();
}
/**
	Sets landscape print orientation.
	<p>
	This method disables "autoPaperSize".
*/
public final void setLandscape(boolean landscape)
{
	this.landscape = landscape;
	// Any explicit orientation choice turns off automatic paper sizing, even if the value is
	// unchanged.
	autoPaperSize = false;
	resetScale();
}
/**
	Sets the top margin.
*/
public final void setTopMargin(double topMargin)
{
	this.topMargin = topMargin;
	resetScale();
}
/**
	Set whether grid borders are to be drawn.
*/
public final void setGridLines(boolean fitToPage)
{
	this.drawBorders = fitToPage;
	resetScale();
}
/**
	Set whether comments are printed.
*/
public final void setPrintComments(boolean blackAndWhite)
{
	this.printComments = blackAndWhite;
	resetScale();
}
/**
	Allows a custom paper size to be set.
	The index of the closest matching paper size is found and used.
*/
public final void setCustomSize(int width, int height)
{
	// The custom values are stored as given and override the table in the getters. The index is
	// still set to the nearest table entry.
	customWidth = width;
	customHeight = height;
		// Find the closest match
	int min = Math.abs(paperSizes[0].width-width)+Math.abs(paperSizes[0].height-height);
	int closestIndex = 0;
	// Distance is the sum of the absolute width and height differences. Because the test is
	// strict, a tie keeps the earlier entry. For example, 11906 by 16838 matches entries 9 and 10
	// exactly, and 9 is kept.
	for (int i=1;i<paperSizes.length;i++)
	{
		int dist = Math.abs(paperSizes[i].width-width)+Math.abs(paperSizes[i].height-height);
		if (dist < min)
		{
			min = dist;
			closestIndex = i;
		}
	}
	// The table is zero-based but the index is one-based, so one is added. This also disables
	// autoPaperSize.
	setPaperSizeIndex((short) (closestIndex+1));
}
/**
	Paper size index.
	<p>
	This method disables "autoPaperSize".
*/
public final void setPaperSizeIndex(short paperSizeIndex)
{
	this.paperSizeIndex = paperSizeIndex;
	// Like setLandscape and setZoomPercent, an explicit paper choice turns off automatic paper
	// sizing.
	autoPaperSize = false;
	resetScale();
}
/**
	Sets the bottom margin.
*/
public final void setBottomMargin(double scaleY)
{
	this.bottomMargin = scaleY;
	resetScale();
}
/**
	Print zoom percent value.
	<p>
	This method disables "autoPaperSize".
*/
public final void setScale(int zoomPercent)
{
	// The cast to short wraps values above 32767 instead of rejecting them.
	this.zoomPercent = (short) zoomPercent;
	autoPaperSize = false;
	resetScale();
}
/**
	Center the sheet?
*/
public final void setHCenter(boolean centred)
{
	this.centered = centred;
	resetScale();
}
/**
	Set whether the row and column headers are to be drawn.
*/
public final void setRowHeading(boolean headersVisible)
{
	this.headersVisible = headersVisible;
}
/**
	Set whether the borders are to be printed.
*/
public final void setColHeading(boolean printBorders)
{
	this.printBorders = printBorders;
}
/**
	Number of copies to print.
*/
public final void setCopies(int copies)
{
	this.copies = copies;
	resetScale();
}
/**
	Sets the left margin.
*/
public final void setLeftMargin(double leftMargin)
{
	this.leftMargin = leftMargin;
	resetScale();
}
/**
	Set black and white printing enabled.
*/
public final void setNoColor(boolean blackAndWhite)
{
	this.blackAndWhite = blackAndWhite;
	resetScale();
}
/**
	The footer margin.
*/
public final double getFooterMargin()
{
	return (footerMargin);
}
/**
	Set the footer margin.
*/
public final void setFooterMargin(double footerMargin)
{
	this.footerMargin = footerMargin;
	resetScale();
}
/**
	Are the pages printed left to right, then down?
*/
public final boolean isLeftToRight()
{
	return (leftToRight);
}
/**
	Set whether the pages are printed left to right, then down.
*/
public final void setLeftToRight(boolean leftToRight)
{
	this.leftToRight = leftToRight;
	resetScale();
}
/** The negation of the page setup's wrap setting that PdfExporter.setWrapEnabled writes. */
public boolean wrapDisabled;
/**
 * Restores the default print setup (a chart's, when the chart is reset), on the paper of the
 * given machine settings.
 */
public final void init(AppContext settings)
{
	setDefaults();
	paperSizeIndex = settings.defaultA4 ? A4_PAPER_SIZE : DEFAULT_PAPER_SIZE;
}
}
