package com.mirafen;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.mirafen.util.TrialSwitch;
import java.io.ByteArrayOutputStream;
import org.junit.jupiter.api.Test;

/**
 * A worksheet's view records (WINDOW2, SCL, PANE) read into the sheet's view settings: gridlines
 * off, a 3/4 zoom and two rows and one column frozen.
 */
public class SheetViewRecordsTest
{
	/**
	 * Bytes build up here in file order, so the records must be written in the order a reader
	 * meets them.
	 */
	private final ByteArrayOutputStream out = new ByteArrayOutputStream();

	/**
	 * Writes one record: its type, the length of its body in bytes (two per value), then each
	 * value as a 16-bit little-endian word.
	 */
	private void record(int type, int... shorts)
	{
		writeShort(type);
		writeShort(shorts.length * 2);
		for (int value : shorts)
			writeShort(value);
	}

	private void writeShort(int value)
	{
		// Low byte first, as BIFF stores every word.
		out.write(value & 0xff);
		out.write(value >> 8 & 0xff);
	}

	@Test
	public void viewSettingsAreRead() throws Exception
	{
		TrialSwitch.off();
		// The workbook globals' BOF, 8 bytes in all with its 4-byte header.
		record(0x809, 0x600, 5);
		// BOUNDSHEET: the sheet's BOF follows the globals' BOF, BOUNDSHEET and EOF (8, 18 and 4 bytes)
		writeShort(0x85);
		// Body of 14 bytes: 4 for the sheet's position, 2 for the option word, 1 for the name's
		// length, 1 for its flag and 6 for "Sheet1".
		writeShort(14);
		// Position 30 is 8 + 18 + 4, low word first, then the high word 0.
		writeShort(30);
		writeShort(0);
		writeShort(0);
		out.write(6);
		// Flag 0: the name follows as one byte per character, hence ISO-8859-1.
		out.write(0);
		out.write("Sheet1".getBytes("ISO-8859-1"));
		record(0x0A);
		record(0x809, 0x600, 0x10);
		record(0x23E, 0x1C, 0, 0, 0, 0, 0, 0, 0, 0);
		// 3 over 4 is the 75 % zoom asserted below.
		record(0xA0, 3, 4);
		record(0x41, 1, 2, 2, 1, 0);
		record(0x0A);
		Workbook book = new Workbook();
		new SheetReader(out.toByteArray()).read(book);
		ObjectProperties view = book.getSheet(0).getDesignSettings();
		assertEquals("Sheet1", book.getSheet(0).getName());
		assertFalse(view.showGridLines);
		assertEquals(75, view.getViewScale());
		assertEquals(2, view.getFixedRows());
		assertEquals(1, view.getFixedCols());
	}
}
