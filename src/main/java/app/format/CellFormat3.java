/*
 * Keeps one cell's formatting. A single int packs bold, italic, protection, wrap, shrink-to-fit,
 * alignment, rotation and text direction, while indent, spacing and auto rotation have fields of
 * their own and the runs sit in a Fill created on demand. Setters of packed values return true
 * only when the stored value changed. The pattern type has no bits of its own and is read from and
 * written to the rotation code, and the static helpers translate between numbering schemes.
 */
package app.format;

import com.mirafen.util.BaseValue;
import com.mirafen.util.Copyable;
import com.mirafen.chart.CopyUtil;
import com.mirafen.util.Scope;
import com.mirafen.util.TransientNode;

/**
 * Layout of flags: bit 0 bold, bit 1 italic, bit 5 formula hidden, bit 6 wrap, bit 7 locked, bits
 * 8–11 horizontal alignment (0xF00), bits 12–15 vertical alignment (0xF000), bits 16–23 rotation
 * plus 90 (0xFF0000), bits 24–25 text direction (0x3000000), bit 26 shrink to fit (0x4000000).
 */
public class CellFormat3 extends BaseValue {
	/**
	 * Null until first needed; flush2 drops it again.
	 */
	private Fill formatData;

	// packed alignment, rotation, text direction and protection bits
	private int flags;
	private int tag = 0;

	public CellFormat3() {
		// Starting from flags 0, this stores 1 in the horizontal alignment bits (0x100).
		// setPatternType(0) then writes 90 into the rotation byte, because a zero byte reads back
		// as rotation -90, which is pattern type 3.
		setHAlign(1);
		setVAlign(0);
		setPatternType(0);
		setTextDirection(0);
	}

	protected CellFormat3(CellFormat3 other, Scope scope) {
	}

	public final void setFormatData(Fill fill) {

		formatData = fill;
	}

	/**
	 * Creates an empty Fill on first call, so every run accessor below allocates one even when the
	 * format had none; isEmpty and getFormatDataId read the field directly and allocate nothing.
	 */
	public final Fill getFormatData() {
		if (formatData == null) {
			formatData = new Fill();
		}

		return formatData;
	}

	public final TransientNode copyWith(Scope scope) {

		return new CellFormat3(this, scope);
	}

	public final void copy(Copyable source, Scope scope) {
		CellFormat3 other = (CellFormat3) source;

		// The Fill goes through CopyUtil with the caller's scope, while the other fields are plain
		// values.
		formatData = (Fill) CopyUtil.copyOf(other.formatData, scope);
		flags = other.flags;
		tag = other.tag;
		spacing = other.spacing;
		autoRotation = other.autoRotation;
	}

	public final int getHAlign() {
		return ((flags & 3840) >>> 8);
	}

	/**
	 * The value is shifted in unmasked, so it should lie in 0..15; a larger one would also set
	 * vertical alignment or rotation bits. -3841 is ~0xF00, which clears the old value first.
	 */
	public final boolean setHAlign(final int newHAlign) {
		if (getHAlign() != newHAlign) {
			flags &= -3841;
			flags |= newHAlign << 8;

			return true;
		}

		return false;
	}

	public final int getTextDirection() {
		return (flags & 50331648) >>> 24;
	}

	/**
	 * Only two bits are reserved, so values should be 0..3; 4 << 24 would land on the
	 * shrink-to-fit bit.
	 */
	public final boolean setTextDirection(final int textDirection) {
		if (getTextDirection() != textDirection) {
			flags &= -50331649;
			flags |= textDirection << 24;

			return true;
		}

		return false;
	}

	public final boolean isWrapText() {
		return (flags & 64) != 0;
	}

	public final boolean setWrapText(final boolean wrapText) {
		if (wrapText == isWrapText()) {
			return false;
		}

		if (wrapText) {
			flags |= 64;
		} else {
			flags &= -65;
		}

		return true;
	}

	public final boolean isShrinkToFit() {
		return (flags & 67108864) != 0;
	}

	public final boolean setShrinkToFit(final boolean shrinkToFit) {
		if (shrinkToFit == isShrinkToFit()) {
			return false;
		}

		if (shrinkToFit) {
			flags |= 67108864;
		} else {
			flags &= -67108865;
		}

		return true;
	}

	public final int getIndent() {
		return tag;
	}

	public final void setIndent(int indent) {
		tag = indent;
	}

	public final boolean isLocked() {
		return (flags & 128) != 0;
	}

	public final boolean setLocked(final boolean locked) {
		if (locked == isLocked()) {
			return false;
		}

		if (locked) {
			flags |= 128;
		} else {
			flags &= -129;
		}

		return true;
	}

	public final int getVAlign() {

		return ((flags & 61440) >>> 12);
	}

	/**
	 * Same scheme as setHAlign on bits 12–15; -61441 is ~0xF000, and values above 15 would spill
	 * into the rotation byte.
	 */
	public final boolean setVAlign(int newVAlign) {
		if (getVAlign() != newVAlign) {
			flags &= -61441;
			flags |= newVAlign << 12;

			return true;
		}

		return false;
	}

	/**
	 * True for pattern types 0 to 3, meaning rotation codes 0, 91, 90 and -90; any other angle
	 * gives type 4 and false.
	 */
	public final boolean isStandardBorder() {
		int d = getPatternType();
		return (d == 0) || (d == 2) || (d == 3) || (d == 1);
	}

	// Stacked letters, rotation code 91.
	public final boolean isVerticalText() {
		return getPatternType() == 1;
	}

	public final boolean isFormulaHidden() {
		return (flags & 32) != 0;
	}

	public final boolean setFormulaHidden(final boolean formulaHidden) {
		if (formulaHidden == isFormulaHidden()) {
			return false;
		}

		if (formulaHidden) {
			flags |= 32;
		} else {
			flags &= -33;
		}

		return true;
	}

	// the rotation is stored offset by 90 so that it fits an unsigned byte
	public final int getRotationCode() {
		// Example: a stored byte of 181 gives 181 - 90 = 91; a byte of 0 gives -90.
		return ((flags & 16711680) >>> 16) - 90;
	}

	/**
	 * rotCode should lie in -90..165 so that rotCode + 90 fits eight bits; -16711681 is ~0xFF0000.
	 */
	public final boolean setRotationCode(int rotCode) {
		if (rotCode != getRotationCode()) {
			rotCode += 90;
			flags &= -16711681;
			flags |= rotCode << 16;
			return true;
		}

		return false;
	}

	/**
	 * Rotation 0 gives 0, 91 gives 1, 90 gives 2 and -90 gives 3; any other angle, such as 45,
	 * gives 4.
	 */
	public final int getPatternType() {
		switch (getRotationCode()) {
			case 0:
				return 0;

			case -90:
				return 3;

			case 90:
				return 2;

			case 91:
				return 1;
			default:
				return 4;
		}
	}

	/**
	 * Inverse of getPatternType for types 0 to 3. Type 4 or any other number returns false and
	 * leaves the rotation as it is, since no single angle stands for it.
	 */
	public final boolean setPatternType(int pattern) {
		switch (pattern) {
			case 3:
				return setRotationCode(-90);
			case 0:
				return setRotationCode(0);
			case 1:
				return setRotationCode(91);
			case 2:
				return setRotationCode(90);
		}

		return false;
	}

	public final boolean setBold(boolean bold) {
		if (bold == isBold()) {
			return false;
		}

		if (bold) {
			flags |= 1;
		} else {
			flags &= -2;
		}

		return true;
	}

	public final boolean isBold() {
		return (flags & 1) != 0;
	}

	public final boolean setItalic(boolean italic) {
		if (isItalic() == italic) {
			return false;
		}

		if (italic) {
			flags |= 2;
		} else {
			flags &= -3;
		}

		return true;
	}

	public final boolean isItalic() {
		return (flags & 2) != 0;
	}

	final int lookupIndex(int index) {
		return getFormatData().runIndexAt(index);
	}

	public final boolean containsFormat(Style style) {
		return getFormatData().setFont(style);
	}

	public final boolean applyMultiple(Style[] table, int[] indices) {
		return getFormatData().setRuns(table, indices);
	}

	public final boolean equalsFormat(CellFormat3 other) {
		// Formats with the same bits, indent, spacing and auto rotation match when they share one
		// Fill or have equal Fills; a null Fill matches only another null Fill.
		if ((flags != other.flags) || (tag != other.tag) || (spacing != other.spacing)
				|| (autoRotation != other.autoRotation)) {
			return false;
		}

		if (formatData == other.formatData) {
			return true;
		}

		if ((formatData != null) && (other.formatData != null)) {
			return formatData.equalsRuns(other.formatData);
		}

		return false;
	}

	public final boolean equalsValue(Copyable value) {
		return equalsFormat((CellFormat3) value);
	}

	/**
	 * The Fill flushes itself before it is dropped; a later getFormatData call starts over with a
	 * new empty Fill.
	 */
	public final void flush2() {
		if (formatData != null) {
			formatData.flush2();
			formatData = null;
		}
	}

	public final boolean isEmpty() {
		return (formatData == null) || formatData.isEmpty();
	}

	public final int getFormatDataId() {
		return (formatData != null) ? formatData.runCount() : 0;
	}

	public final Style getItem(int index) {
		return getFormatData().getFont(index);
	}

	public final int getItemCode(int index) {
		return getFormatData().getStart(index);
	}

	public final String toString() {
		return super.toString();
	}

	/**
	 * Maps 1, 2 and 3 to themselves and 4 to 5; anything else, including 0 and 5, falls back to 1.
	 */
	public static final int toBorderStyle(int lineStyle) {
		switch (lineStyle) {
			case 1:
				return 1;
			case 3:
				return 3;
			case 4:
				return 5;
			case 2:
				return 2;
			default:
				return 1;
		}
	}

	/**
	 * Maps 3 to 3, 5 to 4, 2 and 6 to 2, and 0, 1, 4 and every unlisted value to 1.
	 */
	public static final int mapLineStyle(int lineStyle) {
		switch (lineStyle) {
			case 3:
				return 3;
			case 5:
				return 4;
			case 2:
			case 6:
				return 2;
			case 1:
			case 4:
			case 0:
				return 1;
		}

		return 1;
	}

	/**
	 * Shifts 1..4 down to 0..3 and sends any other value to 0; toOneBased below reverses this,
	 * shifting 0..3 up to 1..4 and sending anything else to 1.
	 */
	public static final int toZeroBased(int pattern) {
		switch (pattern) {
			case 1:
				return 0;
			case 2:
				return 1;
			case 3:
				return 2;
			case 4:
				return 3;
			default:
				return 0;
		}
	}

	public static final int toOneBased(int pattern) {
		switch (pattern) {
			case 1:
				return 2;
			case 2:
				return 3;
			case 3:
				return 4;
			case 0:
				return 1;
			default:
				return 1;
		}
	}

	/** The space between the text and its frame, in points. */
	private int spacing;

	/**
	 * spacing and autoRotation have setters only here; their values take part in copy and
	 * equalsFormat.
	 */
	public final void setSpacing(int spacing) {
		this.spacing = spacing;
	}

	/** The labels are turned as far as they need to fit. */
	private boolean autoRotation;

	public final void setAutoRotation(boolean autoRotation) {
		this.autoRotation = autoRotation;
	}
}
