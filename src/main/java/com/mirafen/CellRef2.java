/*
 * Holds a cell's value, through CellContext, together with the AxisMetrics sheet it belongs to and
 * a packed 16-bit style word. The low 12 bits of styleIndex select the workbook's format and
 * record. Bits 12 to 15 are flags: setStyle keeps them, and the flag setters change them.
 * readBytes and writeBytes turn the value into an 8-byte record and back; in that record, bytes 6
 * and 7 equal to 0xFF mark a boolean or an error rather than text. duplicate2 and copy take the
 * style from the source cell and may remap it between the scope's two format tables.
 */
package com.mirafen;

public class CellRef2 extends com.mirafen.util.CellContext {
	public  short styleIndex;
	public  AxisMetrics sheet;

	public CellRef2(AxisMetrics sheet) {
		this.sheet = sheet;
		// Style 15 is the index used when none is given.
		this.setStyle(15);
	}
	public CellRef2(AxisMetrics sheet, int localStyleIndex) {
		this.sheet = sheet;
		this.setStyle(localStyleIndex);
	}
	public final void refresh() {
		flush2();
	}
	public com.mirafen.util.Copyable duplicate2(com.mirafen.util.Scope scope) {
		// The scope must be a CellSpan, since the cast throws otherwise; its startCell becomes the
		// new cell's sheet.
		CellSpan span = (CellSpan) scope;
		CellRef2 result = new CellRef2(span.startCell);
		result.copy(this, scope);
		return result;
	}
	public void copy(com.mirafen.util.BaseValue from, com.mirafen.util.Scope scope) {
		CellRef2 _from = (CellRef2) from;
		super.assign(_from);
		copyStyleFrom(_from, (CellSpan) scope);
	}
	/**
	 * Only the low 12 bits of the source index are taken, and setStyle leaves this cell's own flag
	 * bits alone. When isEmpty3 reports true, remapStyle translates the index from the start
	 * cellFormats to the end one; otherwise the index is reused as it is.
	 */
	public final void copyStyleFrom(CellRef2 from, CellSpan scope) {
		if (!scope.isEmpty3()) {
			this.setStyle(from.styleIndex & 0xFFF);
		} else {
			this.setStyle(
				scope.endPoints.cellFormats.remapStyle(
					scope.startPoints.cellFormats,
					from.styleIndex & 0xFFF, scope));
		}
	}
	public final void assignBase(com.mirafen.util.CellContext baseFrom) {
		super.assign(baseFrom);
	}
	public int getIndex() {
		return -1;
	}
	public formula2.Formula2 getContext() {
		return null;
	}
	public int getCol() {
		return -1;
	}
	private final ValidationRecord lookupProps(AxisMetrics sheet) {
		Workbook workbook = sheet.getWorkbook();
		return workbook.getValidation(
			workbook.formatOf(this).validationIndex);
	}
	public final com.mirafen.util.CellRecord getCellData() {
		Workbook workbook = this.sheet.getWorkbook();
		// The flag bits are masked off, so only the 12-bit index selects the record.
		return workbook.getDataBlockForRecord(workbook.getRecord(styleIndex & 0xFFF));
	}
	public boolean hasValue() {
		return false;
	}
	final boolean hasLink(AxisMetrics sheet) {
		return lookupProps(sheet).link != null;
	}
	public final boolean isMerged() {
		// Bit 12 gates the check; while it is clear, the context is never consulted.
		if ((this.styleIndex & 0x1000) != 0) {
			return this.getContext().isRowArray();
		} else {
			return false;
		}
	}
	public final boolean isProtected() {
		return this.sheet.calculating;
	}
	/**
	 * Sets bit 13 and clears bit 14. clearFlagX clears both bits, and setFlagY sets bit 14 without
	 * touching bit 13.
	 */
	public final void setHiddenFlag() {
		this.styleIndex =
			(short) ((this.styleIndex & ~(1 << 14) | (1 << 13)));
	}
	public final void clearFlagX() {
		this.styleIndex &= ~(1 << 13 | 1 << 14);
	}
	public final void setFlagY() {
		this.styleIndex |= 1 << 14;
	}
	/**
	 * When bytes 6 and 7 are both 0xFF, byte 0 picks the kind (1 for boolean, 2 for error) and
	 * byte 2 holds its value. Any other byte 0 leaves the cell unchanged. Without the marker, the
	 * bytes are read as text.
	 */
	public final void readBytes(byte[] flags) {
		if ((flags[6] & 0xFF) == 0xFF && (flags[7] & 0xFF) == 0xFF) {
			switch (flags[0]) {
				case 1 :
					boolean _value = flags[2] != 0;
					type = 3;
					number = _value ? 1.0 : 0.0;
					return;
				case 2 :
					this.setError(flags[2]);
					return;
				default :
			}
		} else {
			readText(flags);
			return;
		}
	}
	/**
	 * Mirrors readBytes. A type-3 number of 3.5 writes byte 0 = 1 and byte 2 = 1, which reads back
	 * as 1.0. Type 2 leaves byte 0 at 0, which readBytes passes over.
	 */
	public final void writeBytes(byte[] buffer, int offset) {

		if (type == 1) {
			writeText(buffer, offset);
			return;
		}

		// Clears offsets 5 down to 0 before the 0xFF marker is written. type 2 writes only
		// the marker.
		for (int i = 6; i-- > 0;) {
			buffer[offset + i] = 0;
		}
		buffer[offset + 7] = -1;
		buffer[offset + 6] = -1;

		if (type == 2) {
		} else if (type == 3) {
			buffer[offset] = 1;
			buffer[offset + 2] =
				(byte) (this.number == 0 ? 0 : 1);
		} else if (type == 4) {
			buffer[offset] = 2;
			buffer[offset + 2] = (byte) getErrorCode();
		}
	}
	/**
	 * Replaces only the low 12 bits. The argument is not masked, so it has to lie in 0..0xFFF, or
	 * its higher bits reach the flags.
	 */
	final void setStyle(int localStyleIndex) {
		styleIndex =
			(short) ((this.styleIndex & ~0x0fff) | localStyleIndex);
	}
	public void setContext(formula2.Formula2 context) {
	}
	public void onChange(int left, int right) {
		// Do nothing.
	}
	/**
	 * Flushes and reuses an existing buffer, or makes a new one with the given capacity; either
	 * way the cell becomes type 2.
	 */
	public final com.mirafen.util.CharBuffer getOrCreateBuffer(int initialCapacity) {
		if (text == null) {
			text =
				new com.mirafen.util.CharBuffer(
					initialCapacity);
		} else {
			text.flush2();
		}
		this.type = 2;
		return text;
	}
	public final void setRichText(app.format.CellFormat value) {
		this.text = value;
		this.type = 2;
		// Bit 15 lies outside the 12-bit style range, so later setStyle calls keep it.
		this.styleIndex |= (1 << 15);
	}
}
