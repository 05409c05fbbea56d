package com.mirafen;

import com.mirafen.util.BaseValue;
import com.mirafen.util.CellRecord;
import com.mirafen.util.ObjectList;

/**
 * A workbook's cell format records (CellFormatRecord); a cell holds the index of its own, and
 * cells formatted alike share one record.
 */
public class CellFormatTable extends ObjectList {

	public final CellFormatRecord getFormat(int index) {
		return (CellFormatRecord) get2(index);
	}

	/**
	 * The index of a record that formats a cell as record does, added when there is none.
	 */
	public final int addFormat(CellFormatRecord record) {
		// The search is linear and the first alike record wins, so a format that is already held
		// is never added twice through this method.
		for (int i = 0; i < getSize(); i++)
			if (getFormat(i).equalsValue(record))
				return i;
		return addItem(record);
	}

	/**
	 * The index in this table (of scope's end book) of the format that record index has in from
	 * (of scope's start book); its font and number format are found or added in the end book.
	 */
	public final int remapStyle(CellFormatTable from, int index, CellSpan scope) {
		// The record is copied so that from's table is left untouched; its font and format indexes
		// still point into the start book.
		CellFormatRecord record = new CellFormatRecord();
		record.copy(from.getFormat(index), scope);
		BaseValue font = (BaseValue) scope.startPoints.fonts.get2(record.fontIndex);
		// Example: if font 5 of the start book equals font 2 of the end book, fontIndex becomes 2.
		// A font with no equal is appended to the end book.
		record.fontIndex = (short) indexOf(scope.endPoints.fonts, font);
		CellRecord format = (CellRecord) scope.startPoints.valueFormats.get2(record.valueFormat);
		int i = 0;
		while (i < scope.endPoints.valueFormats.getSize()
				&& ((CellRecord) scope.endPoints.valueFormats.get2(i)).compareValue(format, scope) != 0)
			i++;
		// When no number format compares as 0, the start book's format is appended and its new
		// index is used.
		record.valueFormat = (short) (i < scope.endPoints.valueFormats.getSize() ? i : scope.endPoints.valueFormats.addItem(format));
		return addFormat(record);
	}

	/**
	 * Appends item when no entry is equal, so the result is always a valid index of list.
	 */
	private static int indexOf(ObjectList list, BaseValue item) {
		for (int i = 0; i < list.getSize(); i++)
			if (((BaseValue) list.get2(i)).equalsValue(item))
				return i;
		return list.addItem(item);
	}

	/**
	 * Starts a format job (RecalcTask): every record's result is to be worked out again.
	 */
	public final void begin() {
		// Every record is marked, so no result from an earlier job is reused.
		for (int i = 0; i < getSize(); i++)
			getFormat(i).markDirty();
	}
}
