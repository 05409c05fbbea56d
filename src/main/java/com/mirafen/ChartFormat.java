package com.mirafen;

import com.mirafen.b.ad;
import com.mirafen.b.ah;
import com.mirafen.b.aw;
import com.mirafen.k.N;
import com.mirafen.k.o;

/**
 * The ChartFormat provides the interface to the formatting properties of a
 * chart.
 */
public class ChartFormat {

    /**
     * Place legend at the bottom.
     */
    public static final short LegendPlacementBottom = 0;
    /**
     * Place legend in the corner.
     */
    public static final short LegendPlacementCorner = 1;
    /**
     * Place legend at the top.
     */
    public static final short LegendPlacementTop = 2;
    /**
     * Place legend at the right.
     */
    public static final short LegendPlacementRight = 3;
    /**
     * Place legend at the left.
     */
    public static final short LegendPlacementLeft = 4;
    /**
     * No marker.
     */
    public static final short MarkerNone = 0;
    /**
     * Square marker.
     */
    public static final short MarkerSquare = 1;
    /**
     * Diamond marker.
     */
    public static final short MarkerDiamond = 2;
    /**
     * Triangle marker.
     */
    public static final short MarkerTriangle = 3;
    /**
     * 'X' marker.
     */
    public static final short MarkerX = 4;
    /**
     * '*' marker.
     */
    public static final short MarkerStar = 5;
    /**
     * Dow Jones Close marker.
     */
    public static final short MarkerDowJonesClose = 6;
    /**
     * Standard deviation marker.
     */
    public static final short MarkerStdDeviation = 7;
    /**
     * Circle marker.
     */
    public static final short MarkerCircle = 8;
    /**
     * '+' marker.
     */
    public static final short MarkerPlus = 9;
    /**
     * Down Triangle marker.
     */
    public static final short MarkerDownTriangle = 10;
    /**
     * Dow Jones Open marker.
     */
    public static final short MarkerDowJonesOpen = 11;
    /**
     * The default location of data label.
     */
    public static final short DataLabelPositionDefault = 0;
    /**
     * Place data label outside.
     */
    public static final short DataLabelPositionOutside = 1;
    /**
     * Place data label inside.
     */
    public static final short DataLabelPositionInside = 2;
    /**
     * Center data label.
     */
    public static final short DataLabelPositionCenter = 3;
    /**
     * Place data label along the axis.
     */
    public static final short DataLabelPositionAxis = 4;
    /**
     * Place data label above.
     */
    public static final short DataLabelPositionAbove = 5;
    /**
     * Place data label below.
     */
    public static final short DataLabelPositionBelow = 6;
    /**
     * Place data label at left.
     */
    public static final short DataLabelPositionLeft = 7;
    /**
     * Place data label at right.
     */
    public static final short DataLabelPositionRight = 8;
    /**
     * Automatically determine the location.
     */
    public static final short DataLabelPositionAuto = 9;
    /**
     * No data labels will be shown.
     */
    public static final short DataLabelNone = 0;
    /**
     * Y value will be shown.
     */
    public static final short DataLabelValue = 1;
    /**
     * Y value percentage will be shown.
     */
    public static final short DataLabelPercent = 2;
    /**
     * Data labels will be derived from category.
     */
    public static final short DataLabelCategory = 3;
    /**
     * Y value percentage and category will be shown.
     */
    public static final short DataLabelCategoryAndPercent = 4;
    /**
     * Bubble size value will be shown. Only valid for bubble chart.
     */
    public static final short DataLabelBubbleSize = 5;

    /**
     * Data label mask value indicating series name.
     */
    public static final short DataLabelSeriesNameMask = 0x01;
    /**
     * Data label mask value indicating x value.
     */
    public static final short DataLabelXValueMask = 0x02;
    /**
     * Data label mask value indicating Y value.
     */
    public static final short DataLabelYValueMask = 0x04;
    /**
     * Data label mask value indicating percentage value.
     */
    public static final short DataLabelPercentageMask = 0x08;
    /**
     * Data label mask value indicating bubble size value. Only valid for
     * bubble chart.
     */
    public static final short DataLabelSizeValueMask = 0x10;

    /**
     * No line style.
     */
    public static final short LineNull = 0xFF;
    /**
     * Solid line style.
     */
    public static final short LineSolid = 0x01;
    /**
     * Dash line style.
     */
    public static final short LineDash = 0x06;
    /**
     * Dots line style.
     */
    public static final short LineDot = 0x03;
    /**
     * Line which consists of a dash then a dot, repeated.
     */
    public static final short LineDashDot = 0x07;
    /**
     * Line which consists of a dash then 2 dots, repeated.
     */
    public static final short LineDashDotDot = 0x08;
    /**
     * Hairline line weight.
     */
    public static final short Hairline = 0x0;
    /**
     * Narrow line weight.
     */
    public static final short Narrow = 0xF;
    /**
     * Medium line weight.
     */
    public static final short Medium = 0x1E;
    /**
     * Wide line weight.
     */
    public static final short Wide = 0x2D;

    /**
     * This is the only state in the class. Every accessor reads or writes through this object, so
     * nothing is cached here, and two wrappers around one object see each other's changes.
     */
    private ah format;

    /**
     * Construct a new ChartFormat wrapping the given format.
     *
     * @param format the underlying chart format.
     */
    ChartFormat(ah format) {
        // Package-private with no null check. A null argument surfaces as a NullPointerException
        // on the first accessor call, not here.
        this.format = format;
    }

    /**
     * Package-private access to the wrapped object for code in this package.
     */
    ah getFormat() {
        return format;
    }

    /**
     * Return the data label position. One of the DataLabelPosition constants.
     *
     * @return The method returns position.
     */
    public short getDataLabelPosition() {
        return format.g();
    }

    /**
     * Specify the data label position. One of the DataLabelPosition constants.
     *
     * @param sPosition the value to be assigned to the property.
     * @throws Exception if there is error.
     */
    public void setDataLabelPosition(short sPosition) throws Exception {
        // Takes the DataLabelPosition constants, 0 through 9. The marker, data label and position
        // constants are all shorts with overlapping values, so passing a constant from the wrong
        // group compiles without complaint.
        format.a(sPosition);
    }

    /**
     * Return the data label separator.
     *
     * @return The method returns data separator.
     */
    public String getDataLabelSeparator() {
        return format.h();
    }

    /**
     * Specify the data label separator string.
     *
     * @param separator the data separator.
     */
    public void setDataLabelSeparator(String separator) {
        format.a(separator);
    }

    /**
     * Return the data label type. One of the DataLabel constants.
     *
     * @return The method returns data label type.
     */
    public short getDataLabelType() {
        // Returns a single type code from the DataLabel constants, 0 through 5. Combinations are
        // read and written as bit masks through getDataLabelTypes and setDataLabelTypes.
        return format.i();
    }

    /**
     * Specify the data label type. One of the DataLabel constants.
     *
     * @param sType the value to be assigned to the property.
     * @throws Exception if there is error.
     */
    public void setDataLabelType(short sType) throws Exception {
        format.b(sType);
    }

    /**
     * Return the data label. Refer to the DataLabelXXXMask constants.
     *
     * @return The method returns data label type.
     */
    public int getDataLabelTypes() {
        // Returns the mask bits OR-ed together. To test one bit, use &, for example (types &
        // DataLabelPercentageMask) != 0.
        return format.j();
    }

    /**
     * Specify the data label type. Refer to the DataLabelXXXMask constants.
     *
     * @param iType the value to be assigned to the property.
     * @throws Exception if there is error.
     */
    public void setDataLabelTypes(int iType) throws Exception {
        // Keep this parameter an int. setDataLabelPosition passes a short to the same-named call,
        // and a short argument here could bind to that one instead. The value is an OR of the mask
        // constants. For example, series name plus Y value is 0x01 | 0x04 = 0x05.
        format.a(iType);
    }

    /**
     * Return the background color of the marker.
     *
     * @return The method returns marker's background color.
     */
    public int getMarkerBackground() {
        return format.o().b();
    }

    /**
     * Specify the background color of the marker.
     *
     * @param iBackground the value to be assigned to the property.
     */
    public void setMarkerBackground(int iBackground) {
        // The same value fills both constructor arguments, as in every color setter in this class.
        // No method here sets the two separately.
        format.b(new N(iBackground, iBackground));
    }

    /**
     * Return the foreground color of the marker.
     *
     * @return The method returns marker's foreground color.
     */
    public int getMarkerForeground() {
        return format.p().b();
    }

    /**
     * Specify the foreground color of the marker.
     *
     * @param iForeground the value to be assigned to the property.
     */
    public void setMarkerForeground(int iForeground) {
        format.d(new N(iForeground, iForeground));
    }

    /**
     * Return the size of marker.
     *
     * @return The method returns marker's size.
     */
    public int getMarkerSize() {
        return format.q();
    }

    /**
     * Specify the size of marker.
     *
     * @param iSize the value to be assigned to the property.
     * @throws Exception if there is error.
     */
    public void setMarkerSize(int iSize) throws Exception {
        // Keep iSize an int. setDataLabelType passes a short to the same-named call, and a short
        // argument here could bind to that one instead.
        format.b(iSize);
    }

    /**
     * Return the style of marker. One of the Marker constants.
     *
     * @return The method returns marker's style.
     */
    public short getMarkerStyle() {
        return format.r();
    }

    /**
     * Specify the style of marker. One of the Marker constants.
     *
     * @param sStyle the value to be assigned to the property.
     * @throws Exception if there is error.
     */
    public void setMarkerStyle(short sStyle) throws Exception {
        format.d(sStyle);
    }

    /**
     * Return true if the shadow of fill is highlighted; otherwise false.
     *
     * @return The method returns fill shadow.
     */
    public boolean isFillShadow() {
        return format.w();
    }

    /**
     * Specify whether to highlight the shadow of fill area.
     *
     * @param shadow whether to hilight shadow of the fill.
     */
    public void setFillShadow(boolean shadow) {
        format.c(shadow);
    }

    /**
     * Return true if the marker size and style is automatic; otherwise false.
     *
     * @return The method returns automatic marker.
     */
    public boolean isMarkerAuto() {
        return format.x();
    }

    /**
     * Specify whether to generate the marker automatically or not.
     *
     * @param auto the value to be assigned to the property.
     */
    public void setMarkerAuto(boolean auto) {
        format.e(auto);
    }

    /**
     * Return true if the number format of value axis is linked to the
     * datasource; otherwise false.
     *
     * @return The method returns format linked to data source.
     */
    public boolean isValueFormatLinkedToDataSource() {
        // Reached through a different call than isLinkedToDataSource. Nothing in this class keeps
        // the two flags in step.
        return format.z();
    }

    /**
     * Specify whether the number format of value axis is linked to the
     * datasource; otherwise not.
     *
     * @param link whether to link to the datasource.
     */
    public void setValueFormatLinkedToDataSource(boolean link) {
        format.g(link);
    }

    /**
     * Return true if the fill color of selected objects is automatic; otherwise false.
     *
     * @return The method returns fill auto to determine whether the fill color of selected objects is automatic.
     */
    public boolean isFillAuto() {
        return format.c().b();
    }

    /**
     * Specify whether the fill color of selected objects is automatic.
     *
     * @param auto the value to be assigned to the property.
     */
    public void setFillAuto(boolean auto) {
        format.c().a(auto);
    }

    /**
     * Return the fill color of selected objects.
     *
     * @return The method returns fill color.
     */
    public int getBackColor() {
        return format.c().i().b();
    }

    /**
     * Specify the fill color of selected objects.
     *
     * @param bg the value to be assigned to the property.
     */
    public void setBackColor(int bg) {
        format.c().a(new N(bg, bg));
    }

    /**
     * Return the foreground color of the pattern used to fill the
     * selected objects.
     *
     * @return The method returns the foreground color.
     */
    public int getForeColor() {
        return format.c().k().b();
    }

    /**
     * Specify the foreground color of the pattern used to fill the
     * selected objects.
     *
     * @param fg the value to be assigned to the property.
     */
    public void setForeColor(int fg) {
        format.c().c(new N(fg, fg));
    }

    /**
     * Return the transparency of fill of selected objects.
     *
     * @return The method returns fill alpha.
     */
    public double getFillAlpha() {
        return format.c().e();
    }

    /**
     * Specify the transparency of fill of selected objects.
     *
     * @param alpha the value to be assigned to the property.
     */
    public void setFillAlpha(double alpha) {
        format.c().a(alpha);
    }

    /**
     * Return the fill pattern applied to the selected objects.
     * Refer to the Format.PatternXyz constants.
     *
     * @return The method returns the fill pattern.
     */
    public int getPattern() {
        // Returns an int even though setPattern takes a short, so passing a value read here back
        // to setPattern needs a cast.
        return format.t();
    }

    /**
     * Specify the fill pattern applied to the selected objects.
     * Refer to the Format.PatternXyz constants.
     *
     * @param pattern the value to be assigned to the property.
     * @throws Exception if there is error.
     */
    public void setPattern(short pattern) throws Exception {
        format.i(pattern);
    }

    /**
     * Return the fill pattern foreground color applied to the selected objects.
     *
     * @return The method returns the fill pattern foreground color.
     */
    public int getPatternFG() {
        return format.M().b();
    }

    /**
     * Specify the fill pattern foreground color applied to the selected objects.
     *
     * @param fg the value to be assigned to the property.
     */
    public void setPatternFG(int fg) {
        format.i(new N(fg, fg));
    }

    /**
     * Return true if the fill pattern is solid; otherwise false.
     *
     * @return The method returns fill pattern.
     */
    public boolean isSolid() {
        return format.c().q();
    }

    /**
     * Set fill to single-color.
     */
    public void setSolid() {
        format.c().c();
    }

    /**
     * Set fill type to a gradient type.
     */
    public void setGradient() {
        format.c().a(ad.R, (short) 1);
    }

    /**
     * Return the color of border of the selected objects.
     *
     * @return The method returns line color.
     */
    public int getLineColor() {
        return format.A().b().b();
    }

    /**
     * Specify the color of border of the selected objects.
     *
     * @param color the value to be assigned to the property.
     */
    public void setLineColor(int color) {
        format.A().a(new N(color, color));
    }

    /**
     * Return true if the line is automatic mode; otherwise false.
     *
     * @return The method returns line auto.
     */
    public boolean isLineAuto() {
        return format.A().f();
    }

    /**
     * Set the line to automatic.
     */
    public void setLineAuto() {
        format.A().i();
    }

    /**
     * Return true if the line is none; otherwise false.
     *
     * @return The method returns line none.
     */
    public boolean isLineNone() {
        return format.A().g();
    }

    /**
     * Set the line to none.
     */
    public void setLineNone() {
        format.A().k();
    }

    /**
     * Set the line to custom.
     */
    public void setLineCustom() {
        format.A().j();
    }

    /**
     * Return the style of the line. One of the Line constants.
     *
     * @return The method returns line style.
     */
    public short getLineStyle() {
        return format.A().c().c();
    }

    /**
     * Define the style of border of the selected objects.  One of the
     * Line constants.
     *
     * @param estyle line style.
     */
    public void setLineStyle(short estyle) {
        // Takes the Line constants. Their values are not in visual order: LineDot is 0x03, below
        // LineDash at 0x06, and LineNull is 0xFF, far above the rest.
        format.A().a(new aw.b(estyle));
    }

    /**
     * Return the weight of the line.
     *
     * @return The method returns line weight.
     */
    public int getLineWeight() {
        return format.A().e().c();
    }

    /**
     * Define the weight of the line.
     *
     * @param eweight line weight.
     */
    public void setLineWeight(int eweight) {
        // Takes the weight constants, which are spaced 15 apart: Hairline 0, Narrow 15, Medium 30
        // and Wide 45. This method does no range check of its own.
        format.A().a(new aw.d(eweight));
    }

    /**
     * Return true if the border is shadow; otherwise false.
     *
     * @return The method returns is line shadow.
     */
    public boolean isLineShadow() {
        return format.A().h();
    }

    /**
     * Specify whether to hilight the shadow of the border.
     *
     * @param shadow whether to hilight shadow of the border.
     */
    public void setLineShadow(boolean shadow) {
        format.A().a(shadow);
    }

    /**
     * Return the name of the font.
     *
     * @return The method returns font name.
     */
    public String getFontName() {
        return format.d().e();
    }

    /**
     * Specify the name of the font.
     *
     * @param name the value to be assigned to the property.
     */
    public void setFontName(String name) {
        format.d().a(name);
    }

    /**
     * Return the size of the font.
     *
     * @return The method returns font size.
     */
    public int getFontSize() {
        return format.d().g();
    }

    /**
     * Specify the size of the font.
     *
     * @param size the value to be assigned to the property.
     */
    public void setFontSize(int size) {
        // Unlike setFontSizeInPoints, a failure here is printed to standard error and swallowed.
        // The caller cannot tell whether the size took effect.
        try {
            format.d().a(size);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Return true if the font is italic; otherwise false.
     *
     * @return The method returns font italic.
     */
    public boolean getFontItalic() {
        return format.d().j();
    }

    /**
     * Specify whether the font is italic.
     *
     * @param italic the value to be assigned to the property.
     */
    public void setFontItalic(boolean italic) {
        format.d().c(italic);
    }

    /**
     * Return true if the text is underlined; otherwise false.
     *
     * @return The method returns font underline.
     */
    public boolean getFontUnderline() {
        // Any value other than o.n reads as underlined. An underline kind set elsewhere that
        // differs from o.o still returns true.
        return (format.d().h() != o.n);
    }

    /**
     * Specify whether the text is underline.
     *
     * @param underline the value to be assigned to the property.
     */
    public void setFontUnderline(boolean underline) {
        // True always writes o.o. A value read back as true may differ from it, so reading and
        // then writing back can change the underline kind.
        format.d().a(underline ? o.o : o.n);
    }

    /**
     * Return true if the text is bold; otherwise false.
     *
     * @return The method returns font bold.
     */
    public boolean getFontBold() {
        return format.d().i();
    }

    /**
     * Specify whether the font is bold.
     *
     * @param bold the value to be assigned to the property.
     */
    public void setFontBold(boolean bold) {
        format.d().b(bold);
    }

    /**
     * Return the color of the font.
     *
     * @return The method returns font color.
     */
    public int getFontColor() {
        return format.d().c().b();
    }

    /**
     * Specify the color of the font.
     *
     * @param color the value to be assigned to the property.
     */
    public void setFontColor(int color) {
        format.d().a(new N(color, color));
    }

    /**
     * Return true if the text is scaled automatically.
     *
     * @return The method returns font auto scale.
     */
    public boolean isFontAutoScale() {
        return format.d().b();
    }

    /**
     * Specify whether the text is scaled automatically.
     *
     * @param autoscale the value to be assigned to the property.
     */
    public void setFontAutoScale(boolean autoscale) {
        format.d().a(autoscale);
    }

    /**
     * Return true if the number format is linked to the data source; false if
     * the custom format is used.
     *
     * @return The method returns the linked to data source.
     */
    public boolean isLinkedToDataSource() {
        return format.C().b();
    }

    /**
     * Specify whether the number format use the custom format.
     *
     * @param link false to use the custom format.
     */
    public void setLinkedToDataSource(boolean link) {
        format.C().a(link);
    }

    /**
     * Return custom number format for the cells.
     *
     * @return The method returns the format code string.
     */
    public String getCustomFormat() {
        return format.C().a();
    }

    /**
     * Specify the custom number format for the cells. It is not enabled until LinkToDataSource
     * is set to false.
     *
     * @param customFormat the format code string.
     * @throws Exception if there is error.
     */
    public void setCustomFormat(String customFormat) throws Exception {
        format.C().a(customFormat);
    }

    /**
     * Set the text rotation.
     *
     * @param rotation the text rotation value.
     * @throws Exception if there was an error.
     */
    public void setTextRotation(int rotation) throws Exception {
        // The int is narrowed to short, so values outside -32768..32767 wrap. For example, 40000
        // becomes -25536.
        format.a().b((short) rotation);
    }

    /**
     * Set the font size.
     *
     * @param point the font size in points.
     * @throws CellException if the font size is invalid.
     */
    public void setFontSizeInPoints(double point) throws CellException {
        // An invalid size raises CellException instead of being printed as in setFontSize. This
        // setter also accepts fractional points.
        format.a(point);
    }

    /**
     * Return the text orientation. One of the Format.Orientation constants.
     *
     * @return The method returns the text orientation.
     */
    public int getOrientation() {
        return format.J();
    }

    /**
     * Specify the text orientation. One of the Format.Orientation constants.
     *
     * @param orientation the text orientation to be assigned.
     * @throws CellException if the orientation is an invalid value.
     */
    public void setOrientation(int orientation) throws CellException {
        // The int is narrowed to short as in setTextRotation, so an int outside the short range
        // wraps before it is passed on.
        format.h((short) orientation);
    }

    /**
     * Returns true if the pattern is set automatically, false otherwise.
     *
     * @return The method returns true if the pattern is set automatically.
     */
    public boolean isPatternAuto() {
        return format.y();
    }

    /**
     * Specify whether the pattern is set automatically.
     *
     * @param auto true to set the pattern automatically, false if not.
     */
    public void setPatternAuto(boolean auto) {
        format.f(auto);
    }
}
