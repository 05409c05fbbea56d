package com.mirafen;

/**
 * The stored format of a cell (an XF record): its font and number format by index, alignment,
 * borders, pattern and protection. The workbook keeps them in a table; a cell holds the index of
 * its record in the low 12 bits of styleIndex.
 */
public class CellFormatRecord extends com.mirafen.util.BaseValue {
	/** Index of the font in the workbook's font table. */
	public short fontIndex;
	/** Index of the number format in the workbook's number format table. */
	public short valueFormat;
	/** 0 general, 1 left, 2 centre, 3 right, 4 fill, 5 justify, 6 centre across the selection. */
	public short horizontalAlignment;
	/** 0 top, 1 centre, 2 bottom. */
	public short verticalAlignment = 2;
	public boolean wordWrap;
	public short rotation;
	/** 0 by the text, 1 left to right, 2 right to left. */
	public byte textDirection;
	public int indent;
	public final app.format.BorderSpec borders = new app.format.BorderSpec();
	/** The fill pattern (0 none, 1 solid), its colour and its background colour. */
	public byte patternType;
	public byte patternColor = 64;
	public byte patternBackground = 65;
	public boolean locked = true;
	public boolean hidden;
	public int validationIndex;
	/** Which parts this record sets itself rather than taking them from its style. */
	public boolean hasNumberFormat, hasFont, hasAlignment, hasBorders, hasBackground;

	public CellFormatRecord() {
	}

	/**
	 * The copy starts as a new record does (style 0, changed true, used false), because copy
	 * leaves those fields alone.
	 */
	public final com.mirafen.util.Copyable duplicate2(com.mirafen.util.Scope scope) {
		CellFormatRecord copy = new CellFormatRecord();
		copy.copy(this, scope);
		return copy;
	}

	/**
	 * Copies every formatting field and the has-flags, but not used, style or changed: those
	 * belong to the current walk or format job, not to the format.
	 */
	public final void copy(com.mirafen.util.BaseValue from, com.mirafen.util.Scope scope) {
		CellFormatRecord r = (CellFormatRecord) from;
		fontIndex = r.fontIndex;
		valueFormat = r.valueFormat;
		horizontalAlignment = r.horizontalAlignment;
		verticalAlignment = r.verticalAlignment;
		wordWrap = r.wordWrap;
		rotation = r.rotation;
		textDirection = r.textDirection;
		indent = r.indent;
		// borders is final, so its values are copied into this record's own BorderSpec rather than
		// sharing the other one.
		borders.copy(r.borders);
		setFill(r.patternType, r.patternColor, r.patternBackground);
		locked = r.locked;
		hidden = r.hidden;
		validationIndex = r.validationIndex;
		hasNumberFormat = r.hasNumberFormat;
		hasFont = r.hasFont;
		hasAlignment = r.hasAlignment;
		hasBorders = r.hasBorders;
		hasBackground = r.hasBackground;
		hasProtection = r.hasProtection;
	}

	/**
	 * 0 when both records format a cell alike, else 1.
	 */
	public final int compareWith(com.mirafen.util.BaseValue other, com.mirafen.util.Scope scope) {
		// used, style and changed are left out, so two records that differ only in job state still
		// count as alike. The result is never negative, so it gives no order.
		CellFormatRecord r = (CellFormatRecord) other;
		app.format.BorderSpec b = r.borders;
		return fontIndex == r.fontIndex && valueFormat == r.valueFormat
				&& horizontalAlignment == r.horizontalAlignment && verticalAlignment == r.verticalAlignment
				&& wordWrap == r.wordWrap && rotation == r.rotation && textDirection == r.textDirection && indent == r.indent
				&& borders.leftStyle == b.leftStyle && borders.topStyle == b.topStyle && borders.rightStyle == b.rightStyle
				&& borders.bottomStyle == b.bottomStyle && borders.leftColor == b.leftColor && borders.topColor == b.topColor
				&& borders.rightColor == b.rightColor && borders.bottomColor == b.bottomColor
				&& borders.diagonalUp == b.diagonalUp && borders.diagonalDown == b.diagonalDown
				&& patternType == r.patternType && patternColor == r.patternColor && patternBackground == r.patternBackground
				&& locked == r.locked && hidden == r.hidden && validationIndex == r.validationIndex
				&& hasNumberFormat == r.hasNumberFormat && hasFont == r.hasFont && hasAlignment == r.hasAlignment
				&& hasBorders == r.hasBorders && hasBackground == r.hasBackground
				&& hasProtection == r.hasProtection ? 0 : 1;
	}

	public final short getAlignment() {
		return horizontalAlignment;
	}

	public final void setHorizontalAlignment(short alignment) {
		horizontalAlignment = alignment;
	}

	public final int getIndent() {
		return indent;
	}

	/**
	 * Only the low 16 bits of index are kept.
	 */
	public final void setFontIndex(int index) {
		fontIndex = (short) index;
	}

	public final void setNumberFormat(int index) {
		valueFormat = (short) index;
	}

	/**
	 * Each value is cast to byte, keeping its low 8 bits: 200 is stored as -56.
	 */
	public final void setFill(int pattern, int color, int background) {
		this.patternType = (byte) pattern;
		this.patternColor = (byte) color;
		this.patternBackground = (byte) background;
	}

	/**
	 * Whether text too wide for the cell runs on into the cell to the right: left-aligned and
	 * general text, centred text and text centred across the selection, unless it wraps.
	 */
	public final boolean spillsRight() {
		// Alignments 0, 1, 2 and 6 can spill to the right; 3 (right), 4 (fill) and 5 (justify)
		// cannot.
		return !wordWrap && (horizontalAlignment <= 2 || horizontalAlignment == 6);
	}

	/**
	 * Whether text too wide for the cell runs on into the cell to the left: right-aligned and
	 * centred text, unless it wraps.
	 */
	public final boolean spillsLeft() {
		// Centred (2) and centred across the selection (6) spill both ways, right-aligned (3) only
		// to the left, and wrapped text never spills.
		return !wordWrap && (horizontalAlignment == 2 || horizontalAlignment == 3 || horizontalAlignment == 6);
	}

	/** Whether the record sets the cell's protection. */
	public boolean hasProtection;
	/** Set once CellFormat has read the record during one walk over a range. */
	public boolean used;

	/**
	 * Marks the record as read in the current walk, so that the columns it formats are passed
	 * over.
	 */
	public final void refresh() {
		// Nothing in this class clears used, so each walk has to reset it itself.
		used = true;
	}

	// A format job (RecalcTask) works out each record's result once: the index of the record the
	// job makes of it, kept here until the job marks the record changed again.

	/** The index of the record a format job made of this one. */
	int style;
	/** Whether the job has still to work out style. */
	boolean changed = true;

	/**
	 * The next format job works out style for this record again.
	 */
	final void markDirty() {
		changed = true;
	}

	final boolean isChanged() {
		return changed;
	}

	final int getStyle() {
		return style;
	}

	/**
	 * Clears changed, so the job reuses style until markDirty is called.
	 */
	final void setStyle(int style) {
		this.style = style;
		changed = false;
	}
}
