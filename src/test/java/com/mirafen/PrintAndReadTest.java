package com.mirafen;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import java.awt.GraphicsEnvironment;
import java.awt.Window;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

import javax.swing.JDialog;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.mirafen.util.TrialSwitch;

/**
 * Printing with the dialog, and reading by the extension given: filePrint's job asks the dialog
 * for the print setup's copies; read(stream, "xlsx") and read(stream, "xml") take the .xlsx and XML
 * readers; an XML book's R1C1 references without brackets stay absolute.
 */
public class PrintAndReadTest
{
	private static final String XML_HEAD = "<?xml version=\"1.0\"?>\n<?mso-application progid=\"Excel.Sheet\"?>\n"
			+ "<Workbook xmlns=\"urn:schemas-microsoft-com:office:spreadsheet\""
			+ " xmlns:ss=\"urn:schemas-microsoft-com:office:spreadsheet\">";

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
	void printDialogIsAskedForOneCopy() throws Exception
	{
		// The print dialog needs a display.
		assumeFalse(GraphicsEnvironment.isHeadless());
		View view = new View();
		view.setText(0, 0, "Quarter");
		// With no printer the JDK's print dialog only says so; it is closed as soon as it shows.
		Thread closer = new Thread(() -> {
			// Polls every 20 ms and disposes the first showing dialog, which closes it so
			// filePrint can return.
			while (true)
			{
				for (Window window : Window.getWindows())
					if (window instanceof JDialog && window.isShowing())
					{
						window.dispose();
						return;
					}
				try
				{
					Thread.sleep(20);
				}
				catch (InterruptedException e)
				{
					return;
				}
			}
		});
		// A daemon thread, so a dialog that never shows does not keep the JVM running.
		closer.setDaemon(true);
		closer.start();
		// A copies count of 0 makes the dialog throw IllegalArgumentException.
		view.filePrint(true);
		// The setup's copies are 1 once the dialog has been asked.
		assertEquals(1, view.getSSView().getSheet().getPrintSettings().getCopies());
	}

	@Test
	void streamsReadAsTheirExtensionSays() throws Exception
	{
		View saved = new View();
		saved.setNumber(1, 1, 42);
		ByteArrayOutputStream xlsx = new ByteArrayOutputStream();
		saved.writeXLSX(xlsx);
		View view = new View();
		// The extension string, not the bytes, picks the reader.
		view.read(new ByteArrayInputStream(xlsx.toByteArray()), "xlsx");
		assertEquals(42, view.getNumber(1, 1), 0);

		String xml = XML_HEAD + "<Worksheet ss:Name=\"Sheet1\"><Table><Row><Cell><Data ss:Type=\"String\">text</Data>"
				+ "</Cell></Row></Table></Worksheet></Workbook>";
		view.read(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)), "xml");
		assertEquals("text", view.getText(0, 0));
	}

	@Test
	void xmlReferencesWithoutBracketsAreAbsolute() throws Exception
	{
		// R3C2 without brackets is the absolute row 3, column 2, which is $B$3.
		String xml = XML_HEAD + "<Names><NamedRange ss:Name=\"Total\" ss:RefersTo=\"=Sheet1!R3C2\"/></Names>"
				+ "<Worksheet ss:Name=\"Sheet1\"><Table>"
				+ "<Row><Cell ss:Index=\"2\"><Data ss:Type=\"Number\">7</Data></Cell></Row>"
				+ "<Row/><Row><Cell ss:Index=\"2\"><Data ss:Type=\"Number\">12.5</Data></Cell></Row><Row/><Row/>"
				+ "<Row><Cell ss:Index=\"2\" ss:Formula=\"=Total\"><Data ss:Type=\"Number\">0</Data></Cell>"
				+ "<Cell ss:Formula=\"=R1C2+R[-5]C[-1]\"><Data ss:Type=\"Number\">0</Data></Cell></Row>"
				+ "</Table></Worksheet></Workbook>";
		View view = new View();
		view.readXML(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
		assertEquals("Sheet1!$B$3", view.getDefinedName("Total"));
		assertEquals(12.5, view.getNumber(5, 1), 0);
		// In C6, R1C2 becomes $B$1, and R[-5]C[-1] is 5 rows up and 1 column left, which is B1.
		// Both read 7, so the value is 14.
		assertEquals("$B$1+B1", view.getFormula(5, 2));
		assertEquals(14, view.getNumber(5, 2), 0);
	}
}
