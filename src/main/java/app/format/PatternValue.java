package app.format;

import com.mirafen.util.FormatSetter;

/**
 * Key of a drawing format property beyond the fill's (app.render.ShapeProperties.propertyTable,
 * the rotation). SheetEngine's check rejects it; the drawing format (app.render.ChartFormat)
 * accepts it.
 */
public final class PatternValue extends FormatSetter {
}
