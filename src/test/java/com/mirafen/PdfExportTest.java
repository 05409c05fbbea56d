package com.mirafen;

import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.time.Duration;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.parser.PdfTextExtractor;
import com.mirafen.util.TrialSwitch;

/**
 * Export PDF: a sheet with values, a formula and a border written through View.write(name, 14)
 * opens in iText's reader, and its page's text holds the cell values.
 */
public class PdfExportTest
{
	@BeforeAll
	static void trialOff()
	{
		TrialSwitch.off();
	}

	@AfterAll
	static void trialOn()
	{
		TrialSwitch.on();
	}

	@Test
	void writesTheSheetAsPdf(@TempDir File dir) throws Exception
	{
		View view = new View();
		view.setText(0, 0, "Quarter");
		view.setNumber(1, 0, 1250);
		view.setFormula(2, 0, "A2*2");
		CellFormat border = view.getCellFormat();
		border.setBottomBorder(CellFormat.eBorderThin);
		view.setCellFormat(border, 0, 0, 0, 0);
		File file = new File(dir, "sheet.pdf");
		// 14 is the type code that writes PDF.
		view.write(file.getPath(), (short) 14);

		PdfReader reader = new PdfReader(file.getPath());
		// iText numbers pages from 1.
		assertTrue(reader.getNumberOfPages() >= 1);
		// a new sheet prints upright
		assertTrue(reader.getPageSize(1).getHeight() > reader.getPageSize(1).getWidth(), "portrait page");
		String text = new PdfTextExtractor(reader).getTextFromPage(1);
		assertTrue(text.contains("Quarter"), text);
		assertTrue(text.contains("1250"), text);
		assertTrue(text.contains("2500"), text);
		reader.close();

		// the export hands the view's lock back: another thread (the screen's painting) takes it
		Thread other = new Thread(() -> {
			view.getLock();
			view.releaseLock();
		});
		other.start();
		// If the export still held the lock, this thread would block in getLock and still be alive
		// after the 5 second join.
		other.join(5000);
		assertTrue(!other.isAlive(), "the view stays locked after the export");
	}

	@Test
	void aHeaderAndFooterWithCodesLeaveThePageWhole(@TempDir File dir) throws Exception
	{
		View view = new View();
		view.setText(0, 0, "Quarter");
		// &D and &T are the date and time codes.
		view.setPrintFooter("&D &T");
		// a lone '&' at the end is dropped (it made the write spin for ever)
		view.setPrintHeader("&L&BBold&CTotal &");
		File file = new File(dir, "footer.pdf");
		// The write runs on a separate thread and fails after 30 seconds, instead of hanging the
		// whole run.
		assertTimeoutPreemptively(Duration.ofSeconds(30), () -> view.write(file.getPath(), (short) 14));

		PdfReader reader = new PdfReader(file.getPath());
		String text = new PdfTextExtractor(reader).getTextFromPage(1);
		reader.close();
		assertTrue(text.contains("Quarter") && text.contains("Total"), text);
		// "&B" turns bold on and writes no sheet name
		assertTrue(text.contains("Bold") && !text.contains(view.getSheetName(0)), text);
		// today as the book's built-in date format shows it: its pattern is blank, so General
		assertTrue(text.contains(String.valueOf(java.time.LocalDate.now().toEpochDay() + 25569)), text);
	}

	@Test
	void aHeaderFontCodeIsNotPrinted(@TempDir File dir) throws Exception
	{
		View view = new View();
		view.setText(0, 0, "Quarter");
		// &"Arial,Bold" is a font code and must not appear as text.
		view.setPrintHeader("&C&\"Arial,Bold\"Title");
		File file = new File(dir, "font.pdf");
		view.write(file.getPath(), (short) 14);

		PdfReader reader = new PdfReader(file.getPath());
		String text = new PdfTextExtractor(reader).getTextFromPage(1);
		reader.close();
		assertTrue(text.contains("Title") && !text.contains("Arial"), text);
	}

	@Test
	void withoutAPrintAreaThePagesTakeInTheObjectsPastTheLastCell(@TempDir File dir) throws Exception
	{
		View view = new View();
		view.setText(0, 0, "Quarter");
		// a red rectangle over rows 11 to 14, below the last cell
		GRObject box = view.addObject(GRObject.eRectangle, 1, 10, 2, 4);
		box.setPattern((short) 1);
		box.setPatternFG(0xFF0000);
		File file = new File(dir, "objects.pdf");
		view.write(file.getPath(), (short) 14);

		PdfReader reader = new PdfReader(file.getPath());
		// "1 0 0 rg" is the PDF operator that sets the fill color to RGB red. ISO-8859-1 maps each
		// content byte to one char, so the search is exact.
		assertTrue(new String(reader.getPageContent(1), "ISO-8859-1").contains("1 0 0 rg"), "the rectangle's red fill");
		reader.close();
	}
}
