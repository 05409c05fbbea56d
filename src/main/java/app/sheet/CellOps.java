package app.sheet;

import app.format.Palette;
import app.format.PatternProperties;
import app.render.CellContent;
import app.render.ChartFormat;
import app.render.DrawingHost;
import app.render.ShapeProperties;
import app.render.WorkbookState;

import com.mirafen.AxisMetrics;
import com.mirafen.util.ThreadContext;

/**
 * The fill pattern and the line style and weight of a drawing shape, read from and written to its
 * drawing properties in the codes the drawing objects use: pattern 0 no fill, 1 solid, 2 and up a
 * fill pattern; line style 0 no line, 1 solid, 2 to 9 dashed; line weight in twips.
 */
final class CellOps {

	private CellOps() {
	}

	/**
	 * The shape's fill format, as its properties hold it.
	 */
	private static ChartFormat fillOf(final CellContent source) {
		// The pattern is resolved against the drawing group, palette and context of the shape's
		// own workbook.
		ChartFormat format = new ChartFormat(new DrawingHost() {
			public WorkbookState getDrawingGroup() {
				return source.owner.workbook;
			}

			public Palette getPalette() {
				return AxisMetrics.of(source.owner).getWorkbook().getPalette();
			}

			public ThreadContext getGroup() {
				return source.owner.workbook.getContext();
			}
		});
		format.readFrom(source);
		return format;
	}

	/**
	 * The fill pattern: 0 when the shape is not filled, 1 for a solid fill, else the pattern's code.
	 */
	static short getFontStyle(CellContent source) {
		ChartFormat format = fillOf(source);
		if (!format.isAutoFormat())
			return 0;
		// A pattern type other than fillPattern, or no pattern object at all, reads as a solid
		// fill (1).
		if (format.getPatternType() != PatternProperties.fillPattern || format.getPattern() == null)
			return 1;
		return format.getPattern().getCode();
	}

	/**
	 * Sets the fill pattern in the same codes: 0 takes the fill away, 1 fills solid, 2 and up fill
	 * with that pattern (kept in the drawing group's pool); a code that is no pattern is refused.
	 */
	static void setVAlign(CellContent source, short pattern) throws com.mirafen.util.StyleUnits {
		// The shape's current fill format is read, only its pattern is changed, and the result is
		// written back.
		ChartFormat format = fillOf(source);
		format.setPatternId(pattern);
		format.writeChangesTo(source);
	}

	/**
	 * The line weight in twips (the drawing keeps it in EMU, 635 to a twip).
	 */
	static int getVAlign(CellContent source) {
		// Integer division truncates: 12700 EMU reads as 20 twips, and 1000 EMU as 1.
		return source.getProperty((short) 459) / 635;
	}

	static void setFillColor(CellContent source, int weight) {
		// 20 twips is written as 12700 EMU; a weight above 3381872 twips overflows the int.
		source.setProperty((short) 459, weight * 635);
	}

	/**
	 * The line style: 0 when the line is off, else 1 for a solid line and 2 to 9 for the dashings
	 * 1 to 8.
	 */
	static short getHAlign(CellContent source) {
		// With flag 508 off the line is off, whatever the dashing property holds.
		if (!source.hasFlag((short) 508))
			return 0;
		int dashing = source.getProperty((short) 462);
		// Dashings 1 to 8 give styles 2 to 9; 0, or any value outside that range, gives solid (1).
		return (short) (dashing > 0 && dashing < 9 ? dashing + 1 : 1);
	}

	static void setHAlign(CellContent source, short style) {
		// Style 0 only turns the line off and leaves the dashing as it was; 1, or any style
		// outside 2 to 9, writes dashing 0.
		source.setFlag((short) 508, style != 0);
		if (style != 0)
			source.setProperty((short) 462, style >= 2 && style <= 9 ? style - 1 : 0);
	}

	/**
	 * The pattern code of each entry of the drawing group's pattern table, in the table's order
	 * (the order of ShapeProperties.propertyOrder, which the font table of patterns keeps too).
	 */
	static final short[] patternIds = new short[ShapeProperties.propertyOrder.length];

	static {
		// Built once when the class loads; entry i matches entry i of propertyOrder.
		for (int i = 0; i < patternIds.length; i++)
			patternIds[i] = ShapeProperties.propertyOrder[i].getCode();
	}

	/**
	 * The place of a pattern code in the pattern table; a code that is not there maps to the
	 * first entry, as ChartFormat.propertyIndex does.
	 */
	static int indexOfCode(short code) {
		for (int i = 0; i < patternIds.length; i++)
			if (patternIds[i] == code)
				return i;
		// An unknown code gives 0, the same as the first entry's code, so the two cannot be told
		// apart.
		return 0;
	}
}
