package app.sheet;

import app.render.CellContent;

/**
 * Reference to a chart object on a sheet. The fill, line and font setters of CellRef apply to the
 * chart object itself; DelegatingSheet adds the chart's data and type.
 */
public abstract class FormatSetter extends CellRef {

	protected FormatSetter(CellContent source) {
		// source is the chart object's shape, which CellRef's setters format.
		super(source);
	}
}
