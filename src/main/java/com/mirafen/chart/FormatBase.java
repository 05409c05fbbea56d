/*
 * Holds a chart element's format: an offset region, a cell format for alignment and borders, a
 * number-format record with a flag that selects the style table's default record, and a font style
 * and colour index that, while unset (null style, index -1), are read from the format getParent2
 * returns. writeTo pushes everything into a FormatImpl, running the superclass first and then
 * font, alignment and number format; loadFrom reads the same parts back. setMax and setMin store a
 * value only when it differs from the parent's, so inheritance is kept. Custom fonts go through
 * finishFormat, which tags them with getFlags and resolves them against the chart model's style
 * table before they are stored.
 */
package com.mirafen.chart;

import math.MathUtil;
import app.format.CellFormat3;
import app.format.TextFormat;
import app.format.FontSpec;
import app.format.Point2;
import app.format.Rectangle2;
import app.format.Style;
import com.mirafen.util.CellFormat;
import com.mirafen.util.CellRecord;
import com.mirafen.util.CodeException;
import com.mirafen.util.Copyable;
import com.mirafen.util.FormulaWriter;
import com.mirafen.util.Scope;
import com.mirafen.util.SortedArray;

/**
 * Format of a chart element: offset, borders, fill pattern, and a style and
 * index that fall back to the parent format when not set.
 */
public abstract class FormatBase extends FormatGroup implements FormatStore {
	public ChartRegion offset;
	public CellFormat3 borders;

	public CellRecord pattern;
	/**
	 * -1 means "inherit": getWidth then returns the parent's index.
	 */
	private int customIndex;
	/**
	 * -1 makes isShown return false; initialize sets it to -1.
	 */
	public int colorIndex;
	/**
	 * Null means getPattern returns the parent's style instead.
	 */
	private Style customStyle;

	/**
	 * When isSet is true, readPattern replaces pattern with the default record; samePattern
	 * compares both fields.
	 */
	public boolean isSet, copied;

	public boolean fontColorSet;

	FormatBase(ChartCore p) {
		super(p);
		this.offset = new ChartRegion();
		this.borders = new CellFormat3();
	}

	/**
	 * Does not create offset or borders; copyFrom fills them.
	 */
	protected FormatBase(FormatBase lhs, Scope s) {
		super(lhs, s);
	}

	public void copyFrom(Copyable from, Scope s) {
		final FormatBase source = (FormatBase)from;
		offset = (ChartRegion)CopyUtil.copyOf(source.offset, s);
		borders = (CellFormat3)CopyUtil.copyOf(source.borders, s);

		this.customIndex = source.customIndex;
		this.colorIndex = source.colorIndex;
		this.copied = source.copied;
		this.fontColorSet = source.fontColorSet;
		this.isSet = source.isSet;
		this.options.copyFrom(source.options);

		super.copyFrom(from, s);

		// copyFormat reads getStyleData() from this.chart; with no model, the custom style is kept
		// as the same object.
		this.customStyle = copyFormat(source.customStyle, s);
		this.pattern = copyPattern(source.pattern, s);
	}

	// custom styles are normalized and stored again in the style table
	private Style copyFormat(Style strBuffer, Scope s) {
		// A non-custom style, or a chart with no model, is returned as is; a custom one is cloned,
		// normalized and resolved through finishFormat.
		if( strBuffer != null && strBuffer.isCustom() && getStyleData() != null ) {
			final Style fmt = cloneFormat(strBuffer);
			fmt.normalize();

			strBuffer = finishFormat(fmt);
		}
		return strBuffer;
	}

	private CellRecord copyPattern(CellRecord db, Scope s) {
		return db;
	}

	public boolean isShown()	 {
		return !this.usesDefaultColor();
	}

	public final boolean equalsFormat(FormatBase z) {
		// Styles and patterns are compared by identity, so two formats match only when they hold
		// the same resolved objects.
		return super.equalsFormat(z) && sameValues(z) && samePattern(z) && sameBorders(z);
	}

	public final boolean sameValues(FormatBase z) {
		return this.customStyle == z.customStyle && this.customIndex == z.customIndex;
	}

	public final boolean sameBorders(FormatBase z) {
		return this.borders.equalsFormat(z.borders);
	}

	public final boolean samePattern(FormatBase z) {
		return this.pattern == z.pattern && this.isSet == z.isSet;
	}

	public Style getPattern() {
		return this.hasMax() ? this.customStyle : this.parentStyle();
	}

	/**
	 * Example: customIndex -1 and a parent index of 5 give 5; with no parent the result is -1.
	 */
	public int getWidth() {
		return this.customIndex != -1 ? this.customIndex : this.getParentIndex();
	}

	public int getHeight() {
		return this.colorIndex;
	}

	public ChartRegion getBorder2() {
		return this.offset;
	}

	public CellFormat3 getFill() {
		return this.borders;
	}

	public void initialize(boolean visible, boolean shown) {
		super.setAll(visible);
		offset.setFlags(shown);

		// In the base class resetToDefault leaves a null style and index -1, so both are
		// inherited.
		this.resetToDefault();
		this.pattern = defaultPattern();
		this.isSet = true;

		this.borders.setHAlign(2);
		this.borders.setVAlign(1);
		this.borders.setFormulaHidden(false);
		this.borders.setPatternType(0);
		this.borders.setTextDirection(0);
		this.borders.setLocked(true);

		this.colorIndex = -1;
		this.copied = true;
		this.fontColorSet = true;
	}

	public final void assign(FormatBase z) {
		super.assign(z);

		this.offset.assign(z.offset);
		this.borders.copy(z.borders, null);
		this.customStyle = copyFormat(z.customStyle, null);
		this.pattern = copyPattern(z.pattern, null);
		this.isSet = z.isSet;
		this.customIndex = z.customIndex;
		this.colorIndex = z.colorIndex;
		this.copied = z.copied;
		this.fontColorSet = z.fontColorSet;
	}

	public boolean isAutoScale() { return this.copied; }

	public boolean isReversed() { return this.fontColorSet; }

	public final boolean isMinDefault() { return this.customIndex == getDefaultIndex(); }

	public final boolean hasMax() {	return customStyle != null; }

	public boolean isAutomatic() { return true; }

	// only a style differing from the parent's is kept
	public final void setMax(Style width) {
		// Passing the parent's own style stores null, so getPattern keeps following the parent if
		// the parent later changes.
		this.customStyle = width != parentStyle() ? width : null;
	}

	// only an index differing from the parent's is kept
	public final void setMin(int vlines) {
		this.customIndex = vlines != this.getParentIndex() ? vlines : -1;
	}

	public FormulaWriter formatTo(FormulaWriter writer) { return writer; }

	abstract FormatBase getParent2();

	final void addItems(SortedArray dest) {
		if( this.hasMax() ) dest.insertSorted((Copyable) this.customStyle);
	}

	final void writeEffective(FormatImpl impl) {
		// The style may belong to the parent or the style table, so its colorIndex is swapped for
		// the effective index only while it is captured, then restored.
		Style f = this.getPattern();
		final int i = f.colorIndex;
		f.colorIndex = this.getWidth();
		impl.fontFormat.captureStyle(f);
		f.colorIndex = i;
	}

	// recomputes the size of a scaled custom font, or its scale otherwise
	final void normalizeFont() {
		if ( hasMax() && this.customStyle.isCustom() ) {
			FontSpec x = this.customStyle.getExtension();
			if( x.isScaled() ) {
				final short sx = x.scaleX;
				final short sy = x.scaleY;
				final short ps = x.points;
				// The size is points times the fit ratio over 100. For sizes 160 to 240, a ratio
				// from 120 to 280 is pulled into 160..240: size 200 with ratio 130 gives 160,
				// ratio 260 gives 240, and ratios 100 or 300 stay unchanged.
				double ratio = (double)ps * Rectangle2.fitPointToRatio(getPattern(x), sx, sy) / 100.0;
				if( ps >= 160 && ps <= 240 ) {
					if( ratio >= 120 ) ratio = Math.max(ratio, 160);
					if( ratio <= 280 ) ratio = Math.min(ratio, 240);
				}
				// A new resolved clone is stored only when the rounded size differs from the
				// current size.
				int points = MathUtil.roundToMultipleOfFive(ratio);
				if( points != this.customStyle.size ) {
					final Style clone = cloneFormat(this.customStyle);
					clone.setSize((short)points);
					this.setMax(finishFormat(clone));
				}
			}	else {
				// An unscaled custom font gets the current extents as its scaleX and scaleY, again
				// through a resolved clone when they differ.
				final Point2 extents = getPattern(x);
				final int width = extents.x;
				final int height = extents.y;
				if( x.scaleX != width || x.scaleY != height ) {
					final Style clone = this.cloneFormat(this.customStyle);
					final FontSpec x2 = clone.getExtension();
					x2.scaleX = (short)width;
					x2.scaleY = (short)height;
					this.setMax(finishFormat(clone));
				}
			}
		}
	}

	final Style cloneFormat(Style v) {
		Style r = new Style();
		r.copy(v);
		return r;
	}

	final void resetToDefault() {
		this.customStyle = createDefaultFormat();
		this.customIndex = getDefaultIndex();
	}

	final ChartDataSource getSheet() { return this.chart.getDataModel(); }

	Style createDefaultFormat() { return null; }

	int getDefaultIndex() { return -1; }

	short getFlags() { return this.getParent2().getFlags(); }

	final void copyFormatTo(FormatImpl impl) {
		Style f = this.getPattern();
		final int i = f.colorIndex;
		f.colorIndex = this.getWidth();
		impl.fontFormat.loadStyle(f);
		f.colorIndex = i;
	}

	private final void applyFontColor(FormatImpl impl) {
		// A CodeException from readStyle is dropped, so writeTo still goes on to applyMax.
		try	{
			impl.alignFormat.readStyle(this.borders);
		}	catch( CodeException ignored ) {
		}
	}

	private final void applyMax(FormatImpl impl) {
		final ChartValue value = impl.numberFormat;
		value.setFormatInfo(this.pattern);
		value.setFlagged(this.isSet);
	}

	void writeTo(FormatImpl impl) {
		// The superclass writes first, then font, alignment and number format; loadFrom reads the
		// parts in the same order.
		super.writeTo(impl);
		this.copyFormatTo(impl);
		this.applyFontColor(impl);
		this.applyMax(impl);
	}

	final ChartModelView getStyleData() { return this.chart.getModel(); }

	private final Style parentStyle() {
		final FormatBase source = getParent2();
		return source != null ? source.getPattern() : null;
	}

	private final int getParentIndex() {
		final FormatBase source = getParent2();
		return source != null ? source.getWidth() : -1;
	}

	public void reset()
	{
	}

	private final boolean usesDefaultColor() { return this.colorIndex == -1; }

	// stores the style in the style table, tagging custom fonts first
	final Style finishFormat(Style strBuffer) {
		// The extension unit is set on the passed style itself, so callers pass clones, never a
		// stored style.
		if( strBuffer.isCustom() ) strBuffer.getExtension().unit = getFlags();
		return getStyleData().resolveStyle(strBuffer);
	}

	final void refreshMax() {
		if( this.hasMax() ) this.customStyle.refresh();
	}

	void readFormat(FormatImpl impl)
	{
		final ChartBoolFlag options = impl.fontFormat;
		if( options.isUsed() )
		{
			// The current effective style, possibly the parent's, is cloned, the used options are
			// applied and its index is kept; setMax then drops it again if it equals the parent's.
			final Style strBuffer = this.getPattern();

			final Style v = cloneFormat(strBuffer);

			options.applyStyle(v);
			v.setIndex(strBuffer.getIndex());

			this.setMax(finishFormat(v));

			// The font colour index is taken only when PROPERTY_6 is flagged.
			if( options.getFlag(TextFormat.PROPERTY_6) ) this.setMin(impl.getFontColorIndex());
			// An unscaled custom font makes the whole chart refresh.
			if( v.isCustom() && !v.getExtension().isScaled() ) {
				this.chart.refresh(true);
			}
		}
	}

	private final void readBorders(FormatImpl impl) {
		impl.alignFormat.writeStyle(this.borders);
	}

	private final void readPattern(FormatImpl impl) {
		final ChartValue value = impl.numberFormat;
		if( value.isUsed() ) {
			// The DEFAULTS bit updates isSet; when isSet is true, the pattern is reset to the
			// default record whatever the value holds, otherwise it changes only when FORMAT_FLAG
			// is set.
			if( value.isSet(ChartConstants2.DEFAULTS) ) {
				this.isSet = value.isFlagged();
			}
			if( this.isSet ) {
				this.pattern = defaultPattern();
			} else {
				if( value.isSet(CellFormat.FORMAT_FLAG) )
				{
					this.pattern = value.getFormatInfo();
				}
			}
		}
	}

	void loadFrom(FormatImpl impl) {
		super.loadFrom(impl);

		this.readFormat(impl);
		this.readBorders(impl);
		this.readPattern(impl);
	}

	private CellRecord defaultPattern() {
		return getStyleData().getCellRecord();
	}

	// point size of the chart, scaled by the parent model for unit 1
	private Point2 getPattern(FontSpec x) {
		// Fills and returns the chart's cached point, so the result is shared and is read right
		// away by normalizeFont.
		Point2 extents = this.chart.getCachedPoint();
		this.chart.readChartBounds(extents);
		switch( x.unit ) {
			case 1: {
				ChartModel3 ad = this.getChartModel();
				// For unit 1 the extents are multiplied by the model's offsets and truncated by
				// the cast, e.g. 400 * 1.5 gives 600.
				extents.x = (int) ((extents).x * ad.offsetX);
				extents.y = (int) ((extents).y * ad.offsetY);
				}	break;

			default:
				break;
		}

		return extents;
	}

	/**
	 * The text options; the chart's default text (ChartCore.resetTitleLayer) sets the label
	 * rotation step.
	 */
	public final TextOptions options = new TextOptions();
}
