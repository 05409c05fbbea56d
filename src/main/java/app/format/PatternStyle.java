/*
 * Describes a fill: a pattern code, fill and pattern colours, an auto flag, and a value object
 * that some special codes inspect. Each explicit colour or pattern setter clears auto, while
 * switching auto on resets pattern 1, fill colour 1 and pattern colour 0. The predicates sort
 * pattern codes into 0, 1, 2–49, 51–64 and 65–88, and the single codes 89, 90 and 91.
 */
package app.format;

public class PatternStyle extends FormatFlags {
	private int fillColor;
	private int patternColor;
	private int pattern;
	private boolean auto;

	private Object value;

	/**
	 * With auto on and all fields still zero, setAll sees a change and stores pattern 1, fill 1
	 * and pattern colour 0.
	 */
	public PatternStyle() {
		setAutoReset(true);
	}

	public PatternStyle(int newPattern, int newFillColor, int newPatternColor,
			boolean newAuto) {
		setAll(newPattern, newFillColor, newPatternColor, newAuto);
	}

	/**
	 * Copies the four fill fields only; value keeps its current content.
	 */
	public final void copy(PatternStyle other) {
		fillColor = other.fillColor;
		patternColor = other.patternColor;
		pattern = other.pattern;
		auto = other.auto;
	}

	public final int getFillColor() {

		return fillColor;
	}

	public final int getPattern() {
		return pattern;
	}

	public final int getPatternColor() {
		return patternColor;
	}

	public final boolean isAuto() {
		return auto;
	}

	public final boolean isPatternRange51To64() {
		return (pattern >= 51) && (pattern <= 64);
	}

	public final boolean isGlobalFlag() {
		return pattern == 0;
	}

	/**
	 * Within 51–64 only 55 to 64 count, so 51 to 54 are in the hatch range but are not hatch
	 * patterns.
	 */
	public final boolean isHatchPattern() {
		return isPatternRange51To64()
				&& ((pattern == 55) || (pattern == 56) || (pattern == 57)
				|| (pattern == 58) || (pattern == 59) || (pattern == 60)
				|| (pattern == 61) || (pattern == 62) || (pattern == 64) || (pattern == 63));
	}

	public final boolean isNormalPattern() {
		return (pattern >= 2) && (pattern <= 49);
	}

	public final boolean isSetFlag() {
		return pattern == 1;
	}

	/**
	 * Writes all four fields and returns true only when at least one differs; equal input leaves
	 * the object unchanged.
	 */
	public final boolean setAll(int newPattern, int newFillColor,
								int newPatternColor, boolean newAuto) {
		boolean changed = (pattern != newPattern)
				|| (fillColor != newFillColor) || (patternColor != newPatternColor)
				|| (auto != newAuto);

		if (changed) {
			pattern = newPattern;
			fillColor = newFillColor;
			patternColor = newPatternColor;
			auto = newAuto;
		}

		return changed;
	}

	/**
	 * Enabling resets pattern and colours to 1, 1 and 0; disabling only clears the flag and keeps
	 * the current values. setAuto works the same way.
	 */
	public final void setAutoReset(boolean autoReset) {
		auto = autoReset;

		if (auto) {
			setAll(1, 1, 0, autoReset);
		}
	}

	public final void setFillColor(int color) {
		fillColor = color;
		auto = false;
	}

	public final void setPattern(int pattern) {
		this.pattern = pattern;
		auto = false;
	}

	public final void setPatternColor(int patternColor) {
		this.patternColor = patternColor;
		auto = false;
	}

	// swaps fill and pattern colours for normal patterns
	public final void resetFlags() {
		if (isNormalPattern()) {
			int patternColor = this.patternColor;
			this.patternColor = fillColor;
			fillColor = patternColor;
		}
	}

	public final String toString() {
		return new StringBuffer().append("Style:").append(pattern).append(" FillClr:")
				.append(fillColor).append(" PattClr:").append(patternColor).append(" Auto:")
				.append(auto).toString();
	}

	/**
	 * With its helpers this accepts exactly 0 to 91; negative codes and codes above 91 fail.
	 */
	public static final boolean isValid(int pattern) {
		return ((pattern >= 0) && (pattern <= 89))
				|| isSpecialCode(pattern) || isStandardPattern(pattern);
	}

	public static final boolean isSpecialCode(int pattern) {
		return isCode65To88(pattern) || isCode89(pattern) || isCode91(pattern);
	}

	public static final boolean isCode90(int pattern) {
		return pattern == 90;
	}

	public static final boolean isStandardPattern(int pattern) {
		return ((pattern >= 2) && (pattern <= 49)) || isCode90(pattern);
	}

	public static final boolean isCode65To88(int pattern) {
		return (pattern >= 65) && (pattern <= 88);
	}

	public static final boolean isCode89(int pattern) {
		return pattern == 89;
	}

	public static final boolean isCode91(int pattern) {
		return pattern == 91;
	}

	public static final boolean isHatchRange(int pattern) {
		return (pattern >= 51) && (pattern <= 64);
	}

	public final void setAuto(boolean enabled) {
		auto = enabled;

		if (auto) {
			setAll(1, 1, 0, enabled);
		}
	}

	/**
	 * Returns false only when the colour already matches and auto is off; a matching colour with
	 * auto on still clears auto and returns true. hasFlagIn does the same for the fill colour.
	 */
	public final boolean hasFlagOut(int color) {
		if ((patternColor == color) && !auto) {
			return false;
		}

		auto = false;
		patternColor = color;

		return true;
	}

	public final boolean hasFlagIn(int color) {
		if ((fillColor == color) && !auto) {
			return false;
		}

		auto = false;
		fillColor = color;

		return true;
	}

	public final boolean isNoneFlag() {
		return isHatchRange(pattern);
	}

	public final int getLeftFlag() {
		return fillColor;
	}

	public final int getMiddleFlag() {
		return patternColor;
	}

	/**
	 * True for codes 65–88, for 89 with a String value, and for 91 with a byte array value.
	 */
	public final boolean isEndFlag() {
		return hasSpecialRangeValue() || isOtherFlag() || hasBinaryValue91();
	}

	public final boolean hasSpecialRangeValue() {
		return isCode65To88(pattern);
	}

	public final boolean hasBinaryValue91() {
		return (pattern == 91) && (value != null) && (value instanceof byte[]);
	}

	/**
	 * True for codes 2–49 and for 90, whatever the value holds.
	 */
	public final boolean isAutoFlag() {
		return isStandardPattern(pattern) || hasBinaryValue90();
	}

	public final boolean hasBinaryValue90() {
		return (pattern == 90) && (value != null) && (value instanceof byte[]);
	}

	public final boolean isOtherFlag() {
		return (pattern == 89) && (value != null)
				&& (value instanceof String);
	}

	public final void finishFlags() {
		pattern = 1;
	}

	/**
	 * Returns the value only under code 89 with a String value; otherwise null.
	 */
	public final String getStringValue() {
		return isOtherFlag() ? (String) value : null;
	}
}
