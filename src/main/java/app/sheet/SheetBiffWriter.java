/*
 * Serializes a chart model into a sequence of tagged records on the output stream, with writeChart
 * as the entry point. It writes page setup values, font basis records and the chart area first.
 * Then come series data, error bars and the items of writeDataPointRecords, then each axis group
 * with its axes and chart groups, the title and labels, and optionally cached cell values. Each
 * record is opened by writeRecordHeader or writeRecordStart and closed by flushRecord, and nested
 * groups are bracketed by an empty 4147 record and a matching empty 4148 record. Two flags fixed
 * in the constructor steer the layout: ready, copied from output.W, adds optional fields and
 * records, and dirty, true when output.R is false, routes values through the map and convert
 * helpers and adds or drops fields.
 */
package app.sheet;

import app.format.CellFormat3;
import app.format.ChartFont;
import app.format.FontBasis;
import app.format.Point2;
import app.format.Rectangle2;

import app.formula.ChartTypeGroup;
import app.formula.Operand;

import app.io.FormatSpec;

import app.render.CellContent;
import app.render.CellStorage;
import app.render.ColorTable;
import app.render.ObjectFactory;
import app.render.ObjectWriter;
import app.render.PropertyStore;
import app.render.RecordEncoder;

import com.mirafen.chart.AF;
import com.mirafen.chart.AZ;
import com.mirafen.chart.CJ;
import com.mirafen.chart.DF;
import com.mirafen.chart.FZ;
import com.mirafen.chart.HF;
import com.mirafen.chart.IF;
import com.mirafen.chart.JD;
import com.mirafen.chart.LF;
import com.mirafen.chart.NC;
import com.mirafen.chart.OC;
import com.mirafen.chart.OF;
import com.mirafen.chart.QC;
import com.mirafen.chart.SB;
import com.mirafen.chart.TF;
import com.mirafen.chart.VZ;
import com.mirafen.chart.WD;
import com.mirafen.chart.XB;
import com.mirafen.chart.XI;
import com.mirafen.chart.ZC;
import com.mirafen.util.BB;
import com.mirafen.util.CellContext;

import java.io.IOException;
import java.nio.ByteBuffer;

public	class			SheetBiffWriter
						extends SheetState
						implements ObjectWriter
{
/**********************************************************************************************************************
*	Variables.                                                                                                        *
**********************************************************************************************************************/
	com.mirafen.L_2 		output;
	/**
	 * Created on first use by getHelper and reused for every later gel-frame encoding.
	 */
	RecordEncoder 		helper;
	/**
	 * Running number handed to writeSizeRecord. writeSeriesData advances it once per series, and
	 * writeErrorBars and writeDataPointRecords once per item, so blocks are numbered in the order
	 * writeChart writes them.
	 */
	int 				counter;

/**********************************************************************************************************************
*	Initialize object.                                                                                                *
**********************************************************************************************************************/
	public				SheetBiffWriter(SheetEngine _provider, com.mirafen.L_2 _output, boolean _embedded)
	{
	super(_provider, _embedded);
	output = _output;
	// ready and dirty are read by most write methods, so both are fixed from the output's flags
	// here, before anything can be written.
	ready = output.W;
	counter = 0;
	dirty = output.R == false;

	// document.prepare() runs only after the flags and counter are set, and before any write
	// method can be called.
	document.prepare();
	}

/**********************************************************************************************************************
*	Convert a value to 16.16 fixed point.                                                                             *
**********************************************************************************************************************/
	private final int		toFixedPoint(double value)
	{
	// The whole part goes into the upper 16 bits and the fraction, scaled by 65536, into the lower
	// 16. For 2.5: 2 << 16 = 131072 and 0.5 * 65536 = 32768, giving 163840.
	return ((int) value << 16) | (int) (((value - (int) value) * 65536));
	}

/**********************************************************************************************************************
*	Write chart object records.                                                                                    *
**********************************************************************************************************************/
	public final void		writeChartObject(FormatSpec record, Object provider, CellStorage values, ObjectFactory styler)
	{
	// values must be this chart type; any other CellStorage fails the cast with a
	// ClassCastException.
	final com.mirafen.chart.EI handler = (com.mirafen.chart.EI) values;
	int temp = 0;

	// The leading short carries a single flag, bit 2.
	if (handler.I)
		temp |= 2;

	record.writeShort((short) temp);
	record.write(handler.O);
	record.write(handler.Q);
	record.write(handler.P);
	record.write(handler.N);
	}

	/**
	 * Formula and value encoding are handed straight to output; this class adds nothing to either.
	 */
	public final void		writeFormula(FormatSpec record, Object provider, CellContent content)
	{
	output.I(record, provider, content);
	}

	public final void		writeValue(FormatSpec record, Object provider, CellContent content)
	{
	output.Z(record, provider, content);
	}

/**********************************************************************************************************************
*	Get the helper subsystem.                                                                                          *
**********************************************************************************************************************/
	private final RecordEncoder	getHelper()
	{
	// Only writeGelFrame calls this, so a chart without gel data never builds a RecordEncoder.
	if (helper == null)
		helper = new RecordEncoder(this);

	return helper;
	}

/**********************************************************************************************************************
*	Write objects out.                                                                                                 
**********************************************************************************************************************/
	final void	writeRecordHeader(int tag)
	{
	// Every record in this class starts through this method or writeRecordStart, and must be
	// closed with flushRecord before the next record starts.
	output.I(tag);
	}

	final void	writeRecordStart(int tag, int version)
	{
	output.I(tag, version);
	}

/**********************************************************************************************************************
*	User mapping convenience methods.                                                                                  *
**********************************************************************************************************************/
	private final int		mapIndex(int index, int format)
	{
	// Called with 64, 65 or 77 as the second argument to produce the extra colour index fields
	// that are written when ready.
	return output.Z(index, format);
	}

	private final short		normalizeType(short mode)
	{
	// Values are folded only when dirty: 5 and 6 become 3, 8 and 9 become 4. writeLegend uses this
	// for its position byte.
	if (dirty)
		{
		switch (mode)
			{
			case 5:
			case 6:
				return 3;

			case 8:
			case 9:
				return 4;
			}
		}
	return mode;
	}

	private final int		convertWeight(int value)
	{
	// Weight and dash values pass through unchanged unless dirty, in which case they go through NC
	// first. writeFontDetails uses both methods.
	return (dirty == true) ? (int) NC.Z(value) : value;
	}

	private final int		convertDash(int value)
	{
	return (dirty == true) ? (int) NC.B(value) : value;
	}

	private final short		mapSeriesType(short mode)
	{
	// Unchanged unless dirty. Then 10 becomes 3, 11 becomes 7, and every other value passes
	// through; writeMarkerFormat writes the result.
	if ((dirty) == false)
		return mode;
	switch (mode)
		{
		case 10:
			mode = 3;
			break;
		case 11:
			mode = 7;
			break;
		}
	return mode;
	}

	private final int		mapAlignment(CellFormat3 format)
	{
	int 		align = format.getHorizontalAlignment();

	// Alignment 4 is resolved from the rotation: strictly between 45 and 90 gives 2, strictly
	// between -90 and -45 gives 3, anything else gives 0. So 60 yields 2, -60 yields 3, and 90 or
	// 30 yields 0. Other alignments are returned as they are.
	if (align == 4)
		{
		align = format.getRotation();

		if (align < 90 && align > 45)
			return 2;
		if ((int) align > -90 && align < -45)
			return 3;
		align = 0;
		}

	return align;
	}

	private final int		mapRotation(CellFormat3 format)
	{
	int 	rotate = format.getRotation();

	// 91 becomes 255, and negative values are folded above 90, so -30 becomes 120 and -90 becomes
	// 180. Values from 0 through 90 are kept.
	if (rotate == 91)
		rotate = 255;
	else
	if (rotate < 0)
		rotate = 90 + Math.abs(rotate);

	return rotate;
	}

	private final short		mapLineType(short mode)
	{
	// Unchanged unless dirty. Then 0 to 4 collapse to 0, 5 and 6 to 1, and 7 to 2; values above 7
	// pass through.
	if (dirty == false)
		return mode;
	switch (mode)
		{
		case 0:
		case 1:
		case 2:
		case 3:
		case 4:
			mode = 0;
			break;

		case 5:
		case 6:
			mode = 1;
			break;

		case 7:
			mode = 2;
			break;
		}
	return mode;
	}

	private final double	convertDate(double value, short axisType)
	{
	com.mirafen.util.DateTimeValue 	buffer;

	// The value is rewritten only when dirty, and only for axis types 1 and 2, after DateTimeValue
	// splits it. Type 1 gives (B - 1900) * 12 + (I - 1) and type 2 gives B - 1900, so B = 1901 and
	// I = 3 yield 14 and 1. Any other type returns the value untouched.
	if (dirty)
		{
		switch (axisType)
			{
			case 1:
				buffer = new com.mirafen.util.DateTimeValue();
				buffer.I(value, 0);
				value = ((buffer.B - 1900) * 12) + (buffer.I - 1);
				break;

			case 2:
				buffer = new com.mirafen.util.DateTimeValue();
				buffer.I(value, 0);
				value = buffer.B - 1900;
				break;
			}
		}

	return value;
	}

/**********************************************************************************************************************
*	Write chart to stream.                                                                                             *
**********************************************************************************************************************/
	public final void	writeChart()
	throws IOException
	{
	// output.L is saved and cleared for the whole chart and put back at the end, so every record
	// below is written with it false.
	final boolean 	temp = output.L;

	output.L = false;

	// The chart info record is written only when enabled is false. The empty 10 record at the end
	// uses the same test, so both appear or neither does.
	if (enabled == false)
		writeChartInfo();

	final JD list = document.pageSetup;

	// The page setup goes out first: two shorts, four doubles under tags 38 to 41, the property
	// block, and then tag 51.
	writeRecordHeader(131);
	output.C((short) com.mirafen.L_2.I(list.B));
	flushRecord();

	writeRecordHeader(132);
	output.C((short) com.mirafen.L_2.I(list.D));
	flushRecord();

	writeDoubleRecord(38, list.U);
	writeDoubleRecord(39, list.V);
	writeDoubleRecord(40, list.W);
	writeDoubleRecord(41, list.X);

	writeChartProperties(list);

	writeRecordHeader(51);
	output.C(list.b);
	flushRecord();

	// Only when not ready, output.I() writes the owner's resources here, between the page setup
	// and the font basis records.
	if (ready == false)
		output.I().I(owner.resources, output);

	writeCellStyles();

	// Other optional chart records
	writeChartExtras();

	writeRecordHeader(4098);

	// The bounds are divided by 20 before the fixed-point conversion. A width of 7200 becomes
	// 360.0 and then 360 << 16 = 23592960; the origin is always 0,0.
	Rectangle2 area = document.bounds;
	int x1 = toFixedPoint(0);
	int y1 = toFixedPoint(0);
	int x2 = toFixedPoint(area.width / 20.0);
	int y2 = toFixedPoint(area.height / 20.0);
	output.C(x1);
	output.C(y1);
	output.C(x2);
	output.C(y2);
	flushRecord();

	writeEmptyRecord(4147);

	writeRecordHeader(4196);
	// growthX and growthY use the same 16.16 conversion.
	output.C(toFixedPoint(plot.growthX));
	output.C(toFixedPoint(plot.growthY));
	flushRecord();

	// The chart area frame is written only when chartArea.Z(true) is false.
	if (document.chartArea.Z(true) == false)
		writeFrame(document.chartArea, false, true);

	// These three all advance the counter field, in this order, before the axis groups are
	// written.
	writeSeriesData();
	writeErrorBars();
	writeDataPointRecords();

	writeRecordHeader(4164);

	int 		counter = plot.getAxisGroupCount();
	short 	temp2 = 0;

	// Bit 1 is set for more than one axis group or a nonzero series allocation, bit 2 for
	// plotVisibleOnly, and bit 4 when sizeWithWindow is off. Bits 8 and 16 are set together when
	// auto layout is off, so two axis groups with auto layout off give 1 | 8 | 16 = 25.
	if (counter > 1 || document.getSeriesAllocation() != 0)
		temp2 |= 1;
	if (owner.plotVisibleOnly)
		temp2 |= 2;
	if ((owner.sizeWithWindow) == false)
		temp2 |= 4;
	if (document.isAutoLayout() == false)
		temp2 |= 8 | 0x10;

	output.C(temp2);
	output.C(plot.blankMode);
	flushRecord();

	// The chart-area and plot-area ref records are written here only when ready; when not ready,
	// writeSeries writes the chart-area one for the first chart group instead. The formula and
	// link state come from the data source only when not dirty.
	if (ready)
		{
		ChartTypeGroup 	group = null;
		boolean 		state = false;

		if (dirty == false && owner.hasDataSource() == true)
			{
			group = owner.getDataSource().defaultText.formula;
			state = owner.getDataSource().defaultTextLinked;
			}
		writeRefRecord(2, document.chartArea, group, state);
		writeRefRecord(3, plot.area, null, false);
		}

	writeRecordHeader(4166);

	com.mirafen.chart.B_2 		series;

	// This local counter shadows the field, so the axis group count never touches the series
	// numbering. Under dirty it is capped at 2, and exactly 2 becomes 1 when the second group's
	// C() is true; three groups under dirty therefore become 2 and then 1 or 2.
	if (dirty)
		counter = Math.min(2, counter);
	if (counter == 2)
		{
		series = plot.getAxisGroup(1);
		counter = (series.C() == true) ? 1 : 2;
		}
	output.C((short) counter);
	flushRecord();

	OC 			region = plot.area.D;
	Rectangle2 	bounds = plot.getAxisGroupBounds(0);

	// Each axis group gets its own index and the bounds of group 0. The primary group (assoc)
	// writes the plot area position and its first axis; under dirty the other groups write a fresh
	// rectangle and that axis too. Only the primary group writes the plot frame.
	for (int t = 0; t < counter; t++)
		{
		final boolean 	assoc = t == 0;

		writeRecordHeader(4161);
		output.C((short) t);
		output.C(bounds.x);
		output.C(bounds.y);
		output.C(bounds.width);
		output.C(bounds.height);
		flushRecord();

		writeEmptyRecord(4147);
		final com.mirafen.chart.B_2 	seriesGroup = plot.getAxisGroup(t);

		// Write out axis limits.
		if (dirty | assoc)
			{
			writePosition((assoc) ? region : createRect(), 2, 2);
			writeAxisRecord(seriesGroup.S(), assoc);
			}
		writeAxisRecord(seriesGroup.A(), assoc);

		if (plot.is3D() == true)
			writeAxisRecord(seriesGroup.E(), assoc);

		if (assoc)
			{
			if ((plot.area.Z(true)) == false)
				{
				writeEmptyRecord(4149);
				writeFrame(plot.area, true, true);
				}
			}

		// Every chart group of the axis group is written inside the block before the 4148 record
		// closes it.
		for (int t2 = 0, temp3 = seriesGroup.F(); t2 < temp3; t2++)
			writeSeries(seriesGroup.I(t2));
		writeEmptyRecord(4148);
		}

	LF 	format = document.title;

	// A title is written with configA 1 when R() is true. Otherwise, under dirty, a placeholder
	// block with no formula, no comment and showText set is written; with neither, nothing is
	// written.
	if (format.R())
		{
		ChartTypeGroup 	group = null;

		if (owner.hasDataSource() == true)
			group = owner.getDataSource().title.formula;

		writeFormatBlock(format, null, group, format.z(), document.isAutoLayout(), false, false, 1, 0, 0);
		}
	else
	if (dirty)
		writeFormatBlock(format, null, null, null, true, false, true, 1, 0, 0);

	writeLabelsForSeries();
	writeEmptyRecord(4148);

	writeSeriesCountRecord();

	// Cached cell values are written only when writeChartBody() is true, in dimension order 2, 1,
	// 3, each preceded by its index record.
	if (writeChartBody() == true)
		{
		int 	temp3 = document.getPointCount();
		counter = owner.dataRange.getSeriesCount();

		// Write out the cached cell values of each data dimension.
		writeSeriesIndex(2);
		writeCellValues((short) 2, counter, temp3);
		writeSeriesIndex(1);
		writeCellValues((short) 1, counter, temp3);
		writeSeriesIndex(3);
		writeCellValues((short) 3, counter, temp3);
		}

	/////
	//	Finish the chart.
	/////

	if (enabled == false)
		writeEmptyRecord(10);

	output.L = temp;
	}

	private final void	flushRecord()
	{
	// output.L is cleared only around output.Z() and restored in finally, so even a failing flush
	// leaves the caller's value in place.
	final boolean 	temp = output.L;

	output.L = false;

	try
		{
		output.Z();
		}
	finally
		{
		output.L = temp;
		}
	}

	private final void	writeDataRecord(int target, int reference, boolean custom, int style, ChartTypeGroup types)
	{
	// Passes no operand, so the reference byte always comes from the caller.
	writeDataRecordWithValue(target, reference, custom, style, types, null);
	}

	private final void	writeDataRecordWithValue(int target, int reference, boolean custom, int style, ChartTypeGroup types, Operand value)
	{
	writeDataRecordFull(target, reference, custom, style, types, false, value, 0);
	}

	private final void	writeDataRecordFull(int target, int reference, boolean custom, int style, ChartTypeGroup types, boolean embed, Operand value, int version)
	{
	writeRecordStart(4177, version);

	// actual is true only for a literal operand, and then the reference byte is forced to 1
	// whatever the caller passed.
	boolean actual = (value != null) ? value.isLiteral() : false;

	output.Z((byte) target);
	output.Z((byte) ((actual == true) ? 1 : reference));

	int blanks = 0;

	// Bit 1 marks custom and bit 2 embed. writeFormatBlock passes custom as handler.B == false,
	// and writeFormatRecord passes layered as embed.
	if (custom)
		blanks |= 1;
	if (embed)
		blanks |= 2;

	output.C((short) blanks);
	output.C((short) style);

	// When writeChartBody() holds and the operand is literal, a single zero short is written. In
	// every other case the types group goes through output.I, whose result is written as a short,
	// followed by output.C().
	if ((writeChartBody() == true) && (actual == true))
		output.C((short) 0);
	else
		{
		output.C((short) output.I(types, 0, 0, 0));
		output.C();
		}

	flushRecord();
	}

	private final void	writeTextElement(AZ handler)
	{
	writeRecordHeader(4106);

	// isXBR is read from output.R at call time. Only when it is true can the stored properties
	// override the two colours and the mode.
	boolean 	isXBR = output.R;
	String 	temp = null;
	int 		temp2 = handler.C();
	int 		temp3 = handler.Z();
	short 	mode = handler.D();
	short 	flags = 0;

	if (handler.F())
		flags |= 1;
	if (handler.S())
		flags |= 2;
	// Property 385 replaces temp3 and 387 replaces temp2, each resolved through ColorTable with
	// 16777215 as the fallback. When property 384 is 1, mode is taken from CellOps.patternIds at
	// the position, in the device's pattern list, of the GUID read from buffer 390 at offset 8.
	if ((handler.J()) == true && isXBR == true)
		{
		PropertyStore 		events = handler.B();
		int 				temp7 = events.getInt((short) 384);

		temp3 = ColorTable.resolve(settings, events.getInt((short) 385), 16777215);
		temp2 = ColorTable.resolve(settings, events.getInt((short) 387), 16777215);

		switch (temp7)
			{
			case 1:
				byte[] 							handle = events.getBuffer((short) 390).array();
				com.mirafen.util.Guid 				guid = new com.mirafen.util.Guid(handle, 8);
				mode = CellOps.patternIds[document.getBook().getDevice().patterns.indexOf(guid)];
				break;
			}
		}

	// Both colours are written first as four-byte RGB values and again as mapped indexes: temp2
	// with 65 and temp3 with 64.
	writeColor(temp2);
	writeColor(temp3);

	output.C((short) mode);
	output.C((short) flags);
	output.C((short) mapIndex(temp2, 65));
	output.C((short) mapIndex(temp3, 64));

	if (temp != null)
		output.D(temp);

	flushRecord();
	}

	private final void	writeCellValues(short dimension, int columnCount, int cellCount)
	{
	// Nothing is written without a data source. A first pass looks for any series whose range in
	// this dimension holds a literal operand; if none does, no records follow.
	DataSource 	tempRef = owner.getDataSource();

	if (tempRef != null)
		{
		boolean 	require = false;

		for (int t = 0; t < columnCount; t++)
			{
			if (tempRef.getSeries(t).getRange(dimension).operand.isLiteral())
				{
				require = true;
				break;
				}
			}

		if (require)
			{
			// Rows are the outer loop and series the inner one, so records come out row by row.
			// With two literal series of 3 values each, the order is (0,0), (0,1), (1,0), (1,1),
			// (2,0), (2,1).
			for (int r = 0; r < cellCount; r++)
				{
				for (int c = 0; c < columnCount; c++)
					{
					if (tempRef.getSeries(c).getRange(dimension).operand.isLiteral() == false)
						continue;
					// The handler is the grid of values that the series' literal operand holds.
					BB 	handler = tempRef.getSeries(c).getRange(dimension).operand.getBlock();
					// A series shorter than the current row is skipped rather than padded, so
					// ragged series write fewer records.
					if (r >= handler.I[0].length)
						continue;
					final CellContext content = handler.I[0][r];

					// Content passing M() is written as a number and content passing N() as text;
					// any other cell produces no record.
					if (content.M())
						writeValueRecord(content.K(), r, c);
					else
					if (content.N())
						{
						final com.mirafen.util.CharBuffer buffer = new com.mirafen.util.CharBuffer();
						content.I(buffer, output.A.I());
						writeStringRecord(buffer.toString(), r, c);
						}
					}
				}
			}
		return;
		}
	}

	private final void	writeDataPointStyle(short data)
	{
	// Zero writes nothing. Otherwise one bit is chosen in priority order: exactly 10 gives 4, then
	// bit 8 gives 2, bit 4 gives 1, bit 2 gives 16, and bit 16 gives 32 only when ready. So 12
	// gives 2 and 6 gives 1, while 10 takes its own case ahead of the bit-8 branch. A value
	// matching none writes a zero short.
	if (data != 0)
		{
		writeRecordHeader(4108);

		short	tags = 0;

		if (data == 10)
			tags |= 4;
		else
		if ((data & 8) != 0)
			tags |= 2;
		else
		if ((data & 4) != 0)
			tags |= 1;
		else
		if ((data & 2) != 0)
			tags |= 16;
		else
		if ((data & 0x10) != 0)
			{
			if (ready)
				tags |= 32;
			}
		output.C(tags);

		flushRecord();
		}
	}

	private final void	writeAxisRecord(com.mirafen.chart.J_2 handler, boolean hideGrids)
	{
	// Without axes the whole axis block, including its title, is skipped.
	if (document.hasAxes())
		{
		writeRecordHeader(4125);

		// K() selects the branches below. 1 adds the height and autofit fields unless dirty, and
		// picks the floor in 3D; 0 picks the walls and makes the axis hidden outside the primary
		// group.
		short 	temp3 = handler.K();
		boolean 		temp4 = temp3 == 1;
		boolean 		temp5 = temp3 == 0;
		// Category axis outside the primary axis group.
		final boolean 	hidden = temp5 && hideGrids == false;
		output.C(temp3);
		output.S(16);

		if (temp4)
			{
			CJ 				handler2 = (CJ) handler;
			int 			height = handler2.H;
			boolean 		autofit = handler2.G;

			if ((dirty) == false)
				{
				output.C((short) height);
				output.C((short) ((autofit == true) ? 1 : 0));
				}
			}

		flushRecord();

		writeEmptyRecord(4147);

		// The value of handler.C.B() picks the scale records. 0 writes bar options, a default
		// scale record under dirty, and the category record; 1 writes value limits; 2 writes bar
		// options, a full scale record and the category record; 3 writes only bar options; any
		// other value writes none.
		switch (handler.C.B())
			{
			case 0:
				{
				com.mirafen.chart.CI 	scale = handler.R();
				writeBarOptions(scale, hidden);

				if (dirty)
					writeScaleRecord(null);
				writeAxisCategory(scale);
				break;
				}
			case 1:
				writeAxisLimits(handler.V(), hidden);
				break;
			case 2:
				{
				HF 		range = handler.U();
				writeBarOptions(range, hidden);
				writeScaleRecord(range);
				writeAxisCategory(range);
				break;
				}
			case 3:
				writeBarOptions(handler.T(), hidden);
				break;
			}

		// The 4174 record is written only when handler.Z.B is false.
		if ((handler.Z.B) == false)
			{
			writeRecordHeader(4174);
			output.C((short) handler.Z.F.e());
			flushRecord();
			}

		writeAxisLabelData(handler);
		writeFontIndex(handler.Z);

		final boolean 	temp8 = (handler.z() & !hidden);
		if ((temp8 == false) || (handler.W() == false))
			writeDataRecordWithLine(4129, 0, handler.E, temp8, temp8);
		if ((handler.F.l()) == false)
			writeDataRecordDefault(4129, 1, handler.F.E);
		if ((handler.J.l()) == false)
			writeDataRecordDefault(4129, 2, handler.J.E);

		// In 3D the walls go with K() 0 and the floor with K() 1; any other value adds nothing
		// here.
		if (plot.is3D() == true)
			{
			if (temp5)
				{
				writeDataRecordDefault(4129, 3, plot.walls.Z);
				writeTextElement(plot.walls.I);
				writeGelFrame(plot.walls.I);
				}
			else
			if (temp4)
				{
				writeDataRecordDefault(4129, 3, plot.floor.Z);
				writeTextElement(plot.floor.I);
				writeGelFrame(plot.floor.I);
				}
			}
		writeEmptyRecord(4148);

		// A hidden axis writes no title. A failure while fetching the title formula is printed,
		// and the title is then written without a formula; configA is 2 for a nonzero K() and 3
		// otherwise.
		if (hidden == false)
			{
			com.mirafen.chart.Q_2 	handler2 = handler.I;

			if (handler2.R())
				{
				ChartTypeGroup 	group = null;
				if (owner.hasDataSource() == true)
					{
					try
						{
						group = owner.getDataSource().getAxisTitle(temp3, handler.C()).formula;
						}
					catch (RenderContext handler3)
						{
						handler3.printStackTrace();
						}
					}

				writeFormatBlock(handler2, null, group, handler2.z(), true, false, false, (temp3 != 0) ? 2 : 3, 0, 0);
				}
			}
		}
	}

	private final void	writeAxisLimits(TF range, boolean useDefaults)
	{
	// Each of the five auto flags sets its bit and writes 0.0 in place of its value, so a set G
	// writes 0.0 instead of range.I. Bit 128 is set when useDefaults differs from range.D: true
	// with D false sets it, both true leaves it clear.
	writeRecordHeader(4127);

	short 	flags = 0;

	if (range.G)
		flags |= 1;
	if (range.H)
		flags |= 2;
	if (range.K_3)
		flags |= 4;
	if (range.L)
		flags |= 8;
	if (range.C)
		flags |= 16;
	if (range.M)
		flags |= 32;
	if (range.J)
		flags |= 64;
	if ((useDefaults) != range.D)
		flags |= 128;

	output.I((range.G) ? 0D : range.I);
	output.I((range.H) ? 0D : range.Z);
	output.I((range.K_3) ? 0D : range.A);
	output.I((range.L) ? 0D : range.E);
	output.I((range.C) ? 0D : range.B);
	output.C(flags);
	flushRecord();
	}

	private final void	writeBarOptions(IF handler, boolean hideGrids)
	{
	writeRecordHeader(4128);

	output.C((short) handler.B);
	output.C((short) handler.A);
	output.C((short) handler.E);

	short 	flags = 0;

	if (handler.I())
		flags |= 1;
	// Bit 2 is the exclusive or of hideGrids and handler.D, the same rule as bit 128 in
	// writeAxisLimits.
	if ((hideGrids) != handler.D)
		flags |= 2;
	if (handler.J)
		flags |= 4;

	output.C(flags);
	flushRecord();
	}

	private final void	writeAxisCategory(com.mirafen.chart.CI handler)
	{
	// Written only when handler.G is false, with the fixed values 0, 100 and 2.
	if (handler.G == false)
		{
		writeRecordHeader(2134);

		short 	flags = 0;

		output.C((short) 0);
		output.C((short) 100);
		output.C((short) 2);

		if (handler.G)
			flags |= 1;

		output.C(flags);
		flushRecord();
		}
	}

	private final void	writeScaleRecord(HF handler)
	{
	// Nothing is written unless ready. A null handler, passed under dirty for the 0 case of
	// writeAxisRecord, writes a fixed set of nine shorts.
	if (ready)
		{
		writeRecordHeader(4194);

		if (handler == null)
			{
			output.C((short) 0);
			output.C((short) 0);
			output.C((short) 1);
			output.C((short) 0);
			output.C((short) 1);
			output.C((short) 0);
			output.C((short) 0);
			output.C((short) 0);
			output.C((short) 111);
			}
		else
			{
			// oldMode, mapped from Q, is written last and also chooses how convertDate rewrites O
			// and P. temp, mapped from R, is written twice, each time after V.
			final short oldMode = (short) mapLineType(handler.Q);
			final short temp = (short) mapLineType(handler.R);
			mapLineType(handler.T);
			double x = handler.O;
			double y = handler.P;
			x = convertDate(x, oldMode);
			y = convertDate(y, oldMode);

			// Under dirty the two bounds and B are truncated to shorts, so 44.9 is written as 44;
			// otherwise they are written as doubles.
			if (dirty)
				{
				output.C((short) x);
				output.C((short) y);
				}
			else
				{
				output.I(x);
				output.I(y);
				}

			output.C((short) handler.V);
			output.C((short) temp);
			output.C((short) handler.V);
			output.C((short) temp);
			output.C((short) oldMode);

			if (dirty)
				output.C((short) handler.B);
			else
				output.I(handler.B);

			short flags = 0;

			if (handler.H)
				flags |= 1;
			if (handler.K_3)
				flags |= 2;
			if (handler.M)
				flags |= 4;
			if (handler.N)
				flags |= 8;
			// Bit 16 is always set. Bits 1, 2, 4, 8, 32 and 64 follow H, K_3, M, N, L and C.
			flags |= (1 << 4);
			if (handler.L)
				flags |= (1 << 5);
			if (handler.C)
				flags |= (1 << 6);

			output.C(flags);

			// U is appended only when not dirty.
			if ((dirty) == false)
				output.C(handler.U);
			}

		flushRecord();
		}
	}

	private final void	writeAxisLabelData(com.mirafen.chart.J_2 handler)
	{
	writeRecordHeader(4126);

	output.Z((byte) handler.B.Z());
	output.Z((byte) handler.D.Z());
	output.Z((byte) handler.B.I());
	output.Z((byte) 1);

	int type = handler.Z.L();

	writeColor(type);

	output.S(16);

	// Flags start at 2. Bit 1 marks colour 0, and bit 32 follows J.E().
	short flags = 2;

	if (type == 0)
		flags |= 1;

	if (handler.Z.J.E())
		flags |= 32;

	// mapAlignment is packed into bits 2 to 4 (mask 28) and J.C() into bits 14 and 15 (mask
	// 49152), each after clearing its bits. Alignment 3 gives 3 << 2 = 12, so base flags of 2
	// become 14.
	flags = (short) (((flags & ~(28)) | ((short) mapAlignment(handler.Z.J) << 2 & 28)));
	flags = (short) (((flags & ~(49152)) | ((short) handler.Z.J.C() << 14 & 49152)));
	output.C(flags);

	// The mapped colour index and the rotation are added only when ready.
	if (ready)
		{
		output.C((short) mapIndex(type, 77));
		output.C((short) mapRotation(handler.Z.J));
		}

	flushRecord();
	}

	private final void	writeChartInfo()
	{
	// temp is true only when not dirty and output.L is set. writeChart clears output.L before
	// calling this, so on that path temp is always false.
	boolean 	temp = false;

	if (dirty == false && output.L)
		temp = true;

	writeRecordHeader(2057);

	// When ready, three or five ints are written, the middle two only when temp is false.
	// Otherwise key is passed to output with a length of 4 when temp is true and 8 when false.
	if (ready)
		{
		output.C(2098688);

		if (temp == false)
			{
			output.C(130813371);
			output.C(0);
			}

		output.C(6);
		}
	else
		output.I(key, 0, (temp == true) ? 4 : 8);
	flushRecord();
	}

	private final void	writeSeries(XB handler2)
	{
	// The index written is the group's position from indexOfSeries, which under dirty first
	// removes the groups whose c() is above 1.
	writeRecordHeader(4116);
	output.S(16);

	final int counter = indexOfSeries(handler2);

	short flags = 0;
	if (handler2.C)
		flags |= 1;

	output.C((short) flags);
	output.C((short) counter);

	flushRecord();

	writeEmptyRecord(4147);

	writeElementType(handler2);
	// Only the group at index 0 writes the 3D frame and the legend. When not ready, it also writes
	// the chart-area ref record that writeChart writes itself when ready.
	if (counter == 0)
		{
		writeChartFrame();
		writeLegend();
		if (ready == false)
			writeRefRecord(2, document.chartArea, null, false);
		}

	final DF 	range = handler2.L;

	// When DF.D is set both drop bars are written, up first and then down.
	if (range.D)
		{
		writeDropBar(handler2, true);
		writeDropBar(handler2, false);
		}

	// Each of the three line records is written only when its z() is true, at indexes 0, 1 and 2.
	if (range.I.z())
		writeDataRecordDefault(4124, 0, range.I.E);

	if (range.Z.z())
		writeDataRecordDefault(4124, 1, range.Z.E);
	if (handler2.H.z())
		writeDataRecordDefault(4124, 2, handler2.H.E);
	writeEmptyRecord(4148);
	}

	private final void	writeElementType(XB handler2)
	{
	// The group's P() value picks one record; 5, negative values and values above 13 write
	// nothing.
	final short type = handler2.P();

	switch (type)
		{
		case 0:
		case 4:
			{
			writeRecordHeader(4119);

			output.C((short) handler2.S);
			output.C((short) handler2.J);

			short flags = 0;

			if (type == 4)
				flags |= 1;
			if (handler2.I || handler2.Z)
				flags |= 2;
			if (handler2.Z)
				flags |= 4;

			output.C(flags);
			flushRecord();
			break;
			}

		case 1:
			{
			writeRecordHeader(4120);

			short flags = 0;
			if (handler2.I || handler2.Z)
				flags |= 1;
			if (handler2.Z)
				flags |= 2;

			output.C(flags);
			flushRecord();
			break;
			}

		case 2:
		case 3:
			{
			writeRecordHeader(4122);

			short flags = 0;
			if (handler2.I || handler2.Z)
				flags |= 1;
			if (handler2.Z)
				flags |= 2;
			output.C(flags);
			// The type itself follows only when not dirty.
			if ((dirty) == false)
				output.C(type);

			flushRecord();
			break;
			}

		case 6:
		case 7:
			writeRecordHeader(4121);
			output.C((short) handler2.E);
			// The second short is G for type 7 and 0 for type 6. Flags follow only when ready,
			// with bit 4 taken from F only when not dirty.
			output.C((short) ((type != 6) ? handler2.G : 0));
			if (ready)
				{
				short flags = 0;

				if (plot.shadow.z())
					flags |= 2;
				if ((dirty) == false)
					{
					if (handler2.F)
						flags |= 4;
					}

				output.C(flags);
				}
			flushRecord();
			break;

		case 8:
		case 9:
			writeRecordHeader(4123);
			// When not ready this record has no payload.
			if (ready)
				{
				short flags = 0;
				output.C((short) handler2.A);
				output.C((short) 2);

				if (type == 9)
					flags |= 1;
				output.C(flags);
				}
			flushRecord();
			break;

		case 10:
			{
			writeRecordHeader(4193);
			SB handler3 = handler2.K;
			// The first byte is 2 when J is set and 1 otherwise; the second is 1 when S is set and
			// 0 otherwise.
			int ptr = 1;

			if (handler3.J)
				ptr = 2;

			output.Z((byte) ptr);
			ptr = 0;

			if (handler3.S)
				ptr = 1;
			output.Z((byte) ptr);
			output.C(handler3.I);
			output.C((short) handler3.C);
			output.C((short) handler3.B);
			output.C((short) handler3.D);
			output.C((short) handler3.F);
			output.I(handler3.Z);
			output.C((short) 0);
			flushRecord();

			if (handler3.I == 3)
				{
				writeRecordHeader(4199);
				short count = (short) handler2.B(0).D();
				output.C(count);

				// One bit per point, rounded up to whole bytes. For example, 10 points need (9 /
				// 8) + 1 = 2 bytes. The bits are filled from the first byte on, starting
				// from point 0.
				ptr = (int) ((count - 1) / 8) + 1;
				// With a count of 0 the integer division gives (-1 / 8) + 1 = 1, so one byte is
				// still written and point 0 is tested before the loop stops.
				byte[] 	temp = new byte[ptr];

				int i = 0;
				for (int t = 0; t < ptr; t++)
					{
					for (int t2 = 0; t2 < 8; t2++)
						{
						// Math.pow(2, t2) is bit t2 of the current byte, so point 9 lands in bit 1
						// of the second byte.
						if (handler3.I(i))
							temp[t] |= (int) Math.pow(2, t2);
						i++;
						// Stops once the last point is done, so a partial byte keeps its unused
						// high bits at zero.
						if (i >= count)
							break;
						}
					}

				for (int t = 0; t < ptr; t++)
					output.Z(temp[t]);
				flushRecord();
				}
			break;
			}

		case 11:
			{
			// Cases 11 and 12 share the flag from B and differ only in tag; case 13 takes its flag
			// from D.
			writeRecordHeader(4158);

			short flags = 0;
			if (handler2.B)
				flags |= 1;

			output.C(flags);

			flushRecord();
			break;
			}

		case 12:
			{
			writeRecordHeader(4160);

			short flags = 0;
			if (handler2.B)
				flags |= 1;

			output.C(flags);

			flushRecord();
			break;
			}

		case 13:
			{
			writeRecordHeader(4159);

			short flags = 0;
			if (handler2.D)
				flags |= 1;

			output.C(flags);

			flushRecord();
			break;
			}
		}
	}

	private final void	writeSizeRecord(int size, int record, int reserved)
	{
	// Callers pass 65535 as size for a whole series, error bar or item, and the point index for
	// per-point blocks. record is the counter value, and reserved is the series index or 0; a zero
	// short always ends the record.
	writeRecordHeader(4102);

	output.C((short) size);
	output.C((short) record);
	output.C((short) reserved);
	output.C((short) 0);

	flushRecord();
	}

	private final void	writeLabelsForSeries()
	{
	final int seriesCount = plot.getSeriesCount();
	for (int s = 0; s< seriesCount; s++)
		{
		final WD 					series = plot.getSeries(s);
		final com.mirafen.chart.QI 	labelGroup = series.Z;
		final int 					pointCount = series.D();

		// Write out data point labels here.
		for (int p = 0; p < pointCount; p++)
			{
			final com.mirafen.chart.QI label = series.B(p).Z;

			// A point label is written when E() or G() holds, with configA 4, configB the series
			// index and configC the point index.
			if (label.E() || label.G() == true)
				{
				final com.mirafen.chart.RZ 	format = label.H();
				final com.mirafen.chart.VI	properties = label.K();
				writeFormatBlock(format, properties, null, properties.B(), format.D.I(), properties.D(), false, 4, s, p);
				}
			}

		// Write out category label here.
		if (labelGroup.K().Z != 0)
			{
			final com.mirafen.chart.RZ	format = labelGroup.H();
			final com.mirafen.chart.VI properties = labelGroup.K();
			format.D.C(true);
			writeFormatBlock(format, properties, null, null, true, true, false, 4, s, 65535);
			}
		}
	}

	private final void	writeRefRecord(int storage, com.mirafen.chart.RZ wrapper, ChartTypeGroup group, boolean	inline)
	{
	// The storage code goes in its own record, followed at once by the full format record for
	// wrapper.
	writeRecordHeader(4132);
	output.C((short) storage);
	flushRecord();

	writeFormatRecord(wrapper, group, inline);
	}

	private final void	writeSeriesCountRecord()
	{
	// Write out series count and number of categories
	final int 		temp = owner.dataRange.getSeriesCount();
	final int 		temp2 = document.getPointCount();

	// When ready, the point count is written as an int under tag 512. Otherwise tag 0 writes
	// shorts with the point count doubled, so 5 points write 10. Both forms end with the series
	// count and a zero short.
	if (ready)
		{
		writeRecordHeader(512);
		output.C(0);
		output.C(temp2);
		output.C((short) 0);
		}
	else
		{
		writeRecordHeader(0);
		output.C((short) 0);
		output.C((short) temp2 * 2);
		}

	output.C((short) temp);
	output.C((short) 0);
	flushRecord();
	}

	private final void	writeDropBar(XB handler, boolean up)
	{
	writeRecordHeader(4157);

	final DF 					range = handler.L;
	// up picks range.C and otherwise range.B. The J short heads the record, ahead of the nested
	// font, text and gel records.
	final com.mirafen.chart.BB 	ref = (up) ? range.C : range.B;

	output.C((short) handler.J);
	flushRecord();

	writeEmptyRecord(4147);
	writeFontRecord(ref.Z);
	writeTextElement(ref.I);
	writeGelFrame(ref.I);
	writeEmptyRecord(4148);
	}

	private final void	writeEmptyRecord(int tag)
	{
	writeEmptyVersionedRecord(tag, 0);
	}

	private final void	writeEmptyVersionedRecord(int tag, int version)
	{
	writeRecordStart(tag, version);

	// A nonzero version adds a zero int as payload; writeFormatBlock passes 10 in its alerts case.
	if (version > 0)
		output.C(0);

	flushRecord();
	}

	private final void	writeErrorBars()
	{
	final int 	seriesCount = plot.getSeriesCount();

	for (int s = 0; s < seriesCount; s++)
		{
		final com.mirafen.util.ObjectList 	bars = plot.getSeries(s).H();
		final int 					barCount = bars.bI();

		for (int t = 0; t < barCount; t++)
			{
			final FZ 	bar = (FZ) bars.d(t);

			// Each error bar is written as its own series block, with fixed types and counts of 1
			// and no bubbles.
			writeSeriesHeader(1, 1, 1, 1, 1, 0);
			writeEmptyRecord(4147);

			// Under dirty, empty data records are written for dimensions 0 to 2, and for 3 as well
			// when ready.
			if (dirty)
				{
				writeDataRecord(0, 1, false, 0, null);
				writeDataRecord(1, 1, false, 0, null);
				writeDataRecord(2, 1, false, 0, null);

				if (ready)
					writeDataRecord(3, 1, false, 0, null);
				}
			// counter++ gives each error bar the next number after the series blocks.
			writeSizeRecord(65535, counter++, 0);

			writeEmptyRecord(4147);
			if ((bar.l()) == false)
				writeFontRecord(bar.E);
			writeEmptyRecord(4148);

			writeRecordHeader(4170);
			// Writes the series position plus one, so series 0 writes 1.
			output.C((short) (s + 1));
			flushRecord();

			writeRecordHeader(4187);
			output.Z((byte) bar.I);
			output.Z((byte) bar.Z);
			output.Z((byte) ((bar.B) ? 1 : 0));
			output.Z((byte) 1);
			output.I(bar.C);
			output.C((short) 1);
			flushRecord();

			writeEmptyRecord(4148);
			}
		}
	}

	private final void	writeChartExtras()
	throws IOException
	{
	// Nothing is written without attachments.
	if (document.attachments != null)
		output.I(document.attachments, null, document);
	}

	private final void	writeCellStyles()
	{
	final com.mirafen.util.ObjectList 	fonts = document.getFonts();
	final int 					fontCount = fonts.bI();

	for (int t = 0; t < fontCount; t++)
		{
		final ChartFont 	font = (ChartFont) fonts.d(t);

		// Only fonts with a basis produce a record, each ending with the font's index.
		if (font.hasBasis())
			{
			final FontBasis 	basis = font.getBasis();

			writeRecordHeader(4192);
			output.C(basis.widthBasis);
			output.C(basis.heightBasis);
			output.C(basis.heightTwips);
			output.C(basis.scale);
			output.C((short) font.getIndex());
			flushRecord();
			}
		}
	}

	private final void	writeFontIndexRecord(com.mirafen.chart.RZ format, int version)
	{
	// The index record is written when U() is true or T() is false.
	if (format.U() || format.T() == false)
		{
		writeRecordStart(4134, version);

		final ChartFont 	font = format.K();

		output.C((short) font.getIndex());
		flushRecord();
		}
	}

	private final void	writeFontIndex(com.mirafen.chart.RZ format)
	{
	writeFontIndexRecord(format, 0);
	}

	private final void	writeFrameRecord(com.mirafen.chart.U_2 frame, boolean autoSize, boolean autoPosition, int version)
	{
	writeRecordStart(4146, version);
	// The first short is 4 when frame.Z.Z() holds and 0 otherwise. Bit 1 is autoSize and bit 2 is
	// autoPosition.
	output.C((short) ((frame.Z.Z()) ? 4 : 0));

	short flags = 0;

	if (autoSize)
		flags |= 1;
	if (autoPosition)
		flags |= 2;

	output.C(flags);
	flushRecord();

	writeEmptyRecord(4147);
	writeFontRecord(frame.Z);
	writeTextElement(frame.I);
	writeGelFrame(frame.I);
	writeEmptyRecord(4148);
	}

	private final void	writeFrame(com.mirafen.chart.U_2 frame, boolean autoSize, boolean autoPosition)
	{
	writeFrameRecord(frame, autoSize, autoPosition, 0);
	}

	private final void	writeGelFrame(AZ handler)
	{
	final boolean 	isXBR = output.R;

	// This runs only when output.R is false, the opposite of the override branch in
	// writeTextElement. For a given output.R value, gel data goes either into encoded records here
	// or into colour and mode overrides there.
	if (handler.J() && isXBR == false)
		{
		final ByteBuffer 	buffer = getHelper().encode(handler.B(), document);

		// Split the encoded data over as many records as needed.
		while (buffer.hasRemaining())
			{
			writeRecordHeader(4198);
			// Each chunk is the smaller of what remains and output.c() - output.z(). With 10000
			// bytes and room for 8000, the first record takes 8000 and a second takes the last
			// 2000.
			output.I(buffer, Math.min(buffer.remaining(), output.c() - output.z()));
			flushRecord();
			}
		}
	}

	private final void	writeStringRecord(String text, int row, int column)
	{
	writeRecordHeader(516);

	// Row, column, a zero short, then the text; writeValueRecord uses the same layout with a
	// double in place of the text.
	output.C((short) row);
	output.C((short) column);
	output.C((short) 0);
	output.D(text);

	flushRecord();
	}

	private final void	writeLegend()
	{
	final VZ 	legend = document.legend;

	if (legend.R())
		{
		writeRecordHeader(4117);

		final boolean 	automatic = document.isAutoLayout();
		// The position is 7 whenever auto layout is off. Otherwise the legend's own value goes
		// through normalizeType, so under dirty 5 becomes 3.
		final short 	position = (automatic) ? normalizeType(legend.z()) : (short) 7;
		final OC 		rect = legend.D;

		output.C(rect.x);
		output.C(rect.y);
		output.C(rect.CI);
		output.C(rect.ZI);
		output.Z((byte) position);
		output.Z((byte) 1);

		// Flags start at 2. Bits 1, 4 and 8 all follow automatic, and bit 16 follows e().
		short flags = 2;

		if (automatic)
			flags |= 1;
		if (automatic)
			flags |= 4;
		if (automatic)
			flags |= 8;
		if (legend.e())
			flags |= 16;

		output.C(flags);
		flushRecord();

		writeEmptyRecord(4147);

		final boolean 		anchored = rect.Z();
		final Rectangle2 	r = createRect();

		// An unanchored legend takes its size from G divided by 20, so 1440 by 720 becomes 72 by
		// 36, and its bottom-right mode is 1 instead of 2.
		if (anchored == false)
			{
			final Rectangle2 	size = legend.G;
			r.setSize(size.width / 20, size.height / 20);
			}

		r.setLocation(rect.x, rect.y);
		writePosition(r, 5, (anchored) ? 2 : 1);
		writeFormatRecord(legend, null, false);

		// The frame is written when Z(false) is false or the legend is unanchored, with anchored
		// passed as autoSize.
		if (legend.Z(false) == false || anchored == false)
			writeFrame(legend, anchored, true);

		writeEmptyRecord(4148);
		}
	}

	private final void	writeFormatGroup(ZC handler)
	{
	// Nothing is written when P() is true. Bit 1 is set when Q() is false and bit 2 when custom;
	// only a custom group nests a format record inside its own block.
	if (handler.P() == false)
		{
		writeRecordHeader(4163);
		output.C((short) handler.K());

		final boolean 	custom = handler.N();
		short 			flags = 0;

		if (handler.Q() == false)
			flags |= 1;
		if (custom)
			flags |= 2;

		output.C(flags);
		output.Z();

		if (custom)
			{
			writeEmptyRecord(4147);
			writeFormatRecord(handler.O(), null, false);
			writeEmptyRecord(4148);
			}
		}
	}

	private final void	writeDataRecordDefault(int target, int index, NC font)
	{
	// The default form: inferred is true and visible is false.
	writeDataRecordWithLine(target, index, font, true, false);
	}

	private final void	writeDataRecordWithLine(int target, int temp2, NC font, boolean inferred, boolean visible)
	{
	writeRecordHeader(target);
	output.C((short) temp2);

	flushRecord();
	writeFontDetails(font, inferred, visible);
	}

	private final void	writeFontRecord(NC font)
	{
	writeFontDetails(font, true, false);
	}

	private final void	writeFontDetails(NC font, boolean inferred, boolean visible)
	{
	writeRecordHeader(4103);

	int temp = font.D();

	writeColor(temp);

	// A non-inferred line writes weight 5 and flags 8. An inferred one writes the converted
	// weight, bit 1 from A() and bit 4 from visible.
	if (inferred == false)
		output.C((short) 5);
	else
		output.C((short) convertWeight(font.J()));

	output.C((short) convertDash(font.S()));

	short flags = 0;

	if (inferred)
		{
		if (font.A())
			flags |= 1;
		if (visible)
			flags |= 4;
		}
	else
		flags = 8;
	output.C(flags);
	// The mapped colour index is added only when ready.
	if (ready)
		output.C((short) mapIndex(temp, 77));
	flushRecord();
	}

	private final void	writeDoubleRecord(int target, double value)
	{
	writeRecordHeader(target);

	output.I(value);

	flushRecord();
	}

	private final void	writeMarkerFormat(QC handler)
	{
	writeRecordHeader(4105);

	short 	flags = 0;
	int 	foreground = handler.C;

	if (foreground == -1)
		{
		foreground = 0;
		flags |= 0x20;
		}

	int 	background = handler.Z;

	if (background == -1)
		{
		background = 1;
		flags |= 0x10;
		}

	if (handler.I)
		flags |= 1;

	writeColor(foreground);
	writeColor(background);
	output.C(mapSeriesType(handler.D));
	output.C(flags);

	// The two colour values and B follow only when ready.
	if (ready)
		{
		output.C((short) foreground);
		output.C((short) background);
		output.C(handler.B);
		}

	flushRecord();
	}

	private final void	writeValueRecord(double value, int row, int column)
	{
	writeRecordHeader(515);

	output.C((short) row);
	output.C((short) column);
	output.C((short) 0);
	output.I(value);

	flushRecord();
	}

	private final void	writePieFormat(int explosion)
	{
	writeRecordHeader(4107);
	output.C((short) explosion);
	flushRecord();
	}

	private final void	writePositionRecord(Rectangle2 rect, int topLeft, int bottomRight, int version)
	{
	writeRecordStart(4175, version);

	output.C((short) topLeft);
	output.C((short) bottomRight);
	output.C(rect.x);
	output.C(rect.y);
	output.C(rect.width);
	output.C(rect.height);

	flushRecord();
	}

	private final void	writePosition(Rectangle2 rect, int topLeft, int bottomRight)
	{
	writePositionRecord(rect, topLeft, bottomRight, 0);
	}

	private final void	writeColor(int index)
	{
	// Bits 16 to 23 go first, then 8 to 15, then 0 to 7, then a zero byte, so 0x123456 is written
	// as 12 34 56 00.
	final int 	rgb = settings.toRgb(index);

	output.Z((byte) (rgb >> 16 & 0xff));
	output.Z((byte) (rgb >> 8 & 0xff));
	output.Z((byte) (rgb & 0xff));
	output.Z((byte) 0);
	}

	private final void	writeSeriesHeader(int categoryType, int valueType, int categoryCount, int valueCount, int bubbleType, int bubbleCount)
	{
	writeRecordHeader(4099);

	output.C((short) categoryType);
	output.C((short) valueType);
	output.C((short) categoryCount);
	output.C((short) valueCount);

	// Bubble type and count follow only when ready.
	if (ready)
		{
		output.C((short) bubbleType);
		output.C((short) bubbleCount);
		}

	flushRecord();
	}

	private final void	writeSeriesData()
	{
	// The loop covers the larger of the plot's and the data source's series counts. When the
	// source has more, plot.getSeries(s) can return null, and s itself is then used as the index.
	int 	seriesCount = plot.getSeriesCount();

	if (owner.hasDataSource())
		seriesCount = Math.max(seriesCount, owner.getDataSource().getSeriesCount());

	for (int s = 0; s < seriesCount; s++)
		{
		final WD 		series = plot.getSeries(s);
		final int 		seriesIndex = (series == null) ? s : series.J();

		short 			categoryType = 1;
		short 			valueType = 1;
		short 			bubbleType = 1;
		int 			categoryCount = 0;
		int 			valueCount = 0;
		int 			bubbleCount = 0;
		String 			name = null;
		ChartTypeGroup 	nameFormula = null;
		ChartTypeGroup 	valueFormula = null;
		ChartTypeGroup 	categoryFormula = null;
		ChartTypeGroup 	bubbleFormula = null;
		Operand 		categoryValue = null;
		Operand 		valueValue = null;
		Operand 		bubbleValue = null;
		boolean 		linked = true;

		if (owner.hasDataSource())
			{
			final SeriesSource 	source = owner.getDataSource().getSeries(seriesIndex);

			// A missing source series keeps every default, and its data records are written only
			// under dirty.
			if (source != null)
				{
				final RangeSource 	nameRange = source.getRange(0);
				final RangeSource 	categoryRange = source.getRange(2);
				final RangeSource 	valueRange = source.getRange(1);
				final RangeSource 	bubbleRange = source.getRange(3);

				categoryType = categoryRange.type;
				valueType = valueRange.type;
				// When not ready, bubble type is 0 and bubble count 3; writeSeriesHeader writes
				// both only when ready.
				bubbleType = (ready) ? bubbleRange.type : (short) 0;
				categoryCount = categoryRange.getCount();
				valueCount = valueRange.getCount();
				bubbleCount = (ready) ? bubbleRange.getCount() : 3;
				// A default name stays null, so no text record is written for it.
				name = (source.hasDefaultName(seriesIndex)) ? null : source.getName();
				nameFormula = nameRange.formula;
				valueFormula = valueRange.formula;
				categoryFormula = categoryRange.formula;
				bubbleFormula = bubbleRange.formula;
				valueValue = valueRange.operand;
				categoryValue = categoryRange.operand;
				bubbleValue = bubbleRange.operand;
				}
			else
				linked = dirty;
			}
		else
			{
			// Without a data source, every count comes from owner.dataRange for this series index.
			categoryType = 1;
			valueType = 1;
			bubbleType = (ready) ? (short) 1 : (short) 0;
			categoryCount = owner.dataRange.getValueCount(seriesIndex);
			valueCount = owner.dataRange.getValueCount(seriesIndex);
			bubbleCount = (ready) ? owner.dataRange.getValueCount(seriesIndex) : 3;
			}

		// An empty category range falls back to the value count, so 0 categories and 12 values
		// give 12 for both.
		if (categoryCount == 0)
			categoryCount = valueCount;

		writeSeriesHeader(categoryType, valueType, categoryCount, valueCount, bubbleType, bubbleCount);
		writeEmptyRecord(4147);

		if (linked)
			{
			// The name, value and bubble references are 2 with a formula and 1 without; the
			// category reference is 0 without one. Bubbles are written only when ready.
			writeDataRecord(0, (nameFormula != null) ? 2 : 1, false, 0, nameFormula);

			if (name != null)
				writeSeriesText(name);

			writeDataRecordWithValue(1, (valueFormula != null) ? 2 : 1, false, 0, valueFormula, valueValue);
			writeDataRecordWithValue(2, (categoryFormula != null) ? 2 : 0, false, 0, categoryFormula, categoryValue);

			if (ready)
				writeDataRecordWithValue(3, (bubbleFormula != null) ? 2 : 1, false, 0, bubbleFormula, bubbleValue);
			}

		// The series block and all of its point blocks share one counter value, which advances
		// only after the points are written.
		writeSizeRecord(65535, counter, seriesIndex);
		writeEmptyRecord(4147);

		// Formatting records are written only for a plot series whose s() is false.
		if (series != null && series.s() == false)
			{
			final com.mirafen.chart.U_2 	frame = series.I;

			writeChartSize(series.A, series.S);
			writeFontRecord(frame.Z);
			writeTextElement(frame.I);
			writePieFormat(plot.explosion);
			writeSeriesFormat(series);
			writeGelFrame(frame.I);
			writeMarkerFormat(series.C);
			writeDataPointStyle(series.Z.K().Z);
			}

		writeEmptyRecord(4148);

		if (series != null)
			{
			final int 	pointCount = series.D();

			for (int p = 0; p < pointCount; p++)
				{
				final XI 	point = series.B(p);

				// A point gets its own block only when U(), V(), X() or W() holds. An explosion of
				// -1 falls back to the plot default.
				if (point.U() || point.V() || point.X() || point.W())
					{
					writeSizeRecord(p, counter, seriesIndex);
					writeEmptyRecord(4147);

					final com.mirafen.chart.U_2 	frame = point.z();

					writeFontRecord(frame.Z);
					writeTextElement(frame.I);

					final int 	explosion = point.J();

					writePieFormat((explosion != -1) ? explosion : plot.getDefaultExplosion());
					writeGelFrame(frame.I);
					writeMarkerFormat(point.E());
					writeDataPointStyle(point.Z.K().Z);
					writeEmptyRecord(4148);
					}
				}
			}

		counter++;
		writeSeriesToChart(series);

		if (series != null)
			{
			// Legend mode 0 writes one format group for the series, mode 1 one per point, and any
			// other value none.
			switch (document.legend.j())
				{
				case 0:
					writeFormatGroup(series.B);
					break;

				case 1:
					{
					final int 	pointCount = series.D();

					for (int p = 0; p < pointCount; p++)
						writeFormatGroup(series.B(p).I);
					break;
					}
				}
			}

		writeEmptyRecord(4148);
		}
	}

	private final void	writeSeriesFormat(WD series)
	{
	writeRecordHeader(4189);

	short 	flags = 0;

	if (series.j())
		flags |= 1;

	output.C(flags);

	final boolean 	bubbles3D = series.D;

	// The second flags short, holding D as bit 1, exists only when not dirty.
	if (dirty == false)
		{
		short 	flags2 = 0;

		if (bubbles3D)
			flags2 |= 1;

		output.C(flags2);
		}

	flushRecord();
	}

	private final void	writeSeriesIndex(int dimension)
	{
	writeRecordHeader(4197);
	output.C((short) dimension);
	flushRecord();
	}

	private final void	writeSeriesTextRecord(String text, int version)
	{
	// Null text writes nothing, which is how default series names are skipped.
	if (text != null)
		{
		writeRecordStart(4109, version);
		output.C((short) 0);
		output.Z((byte) output.Z(text, 255));
		output.B();
		flushRecord();
		}
	}

	private final void	writeSeriesText(String text)
	{
	writeSeriesTextRecord(text, 0);
	}

	private final void	writeSeriesToChart(WD series)
	{
	writeRecordHeader(4165);

	int 	index = 0;

	if (series != null)
		{
		// Under dirty, a series with R() above 1 refers to the chart group of axis group 0, or of
		// axis group 1 when the first has none. Otherwise the series uses its own Y() group. A
		// null series, or no group found, writes 0.
		if (dirty && series.R() > 1)
			{
			XB 	group = plot.getAxisGroup(0).J();

			if (group == null)
				group = plot.getAxisGroup(1).J();
			if (group != null)
				index = indexOfSeries(group);
			}
		else
			index = indexOfSeries(series.Y());
		}

	output.C((short) index);
	flushRecord();
	}

	private final void	writeChartProperties(JD handler)
	{
	// Bits 1, 4 and 8 follow F, S and A; bits 2 and 128 are set when J and G are false.
	short flags = 0;
	if (handler.F)
		flags |= 1;
	if ((handler.J) == false)
		flags |= 2;
	if (handler.S)
		flags |= 4;
	if (handler.A)
		flags |= 8;
	if ((handler.G) == false)
		flags |= 128;

	writeRecordHeader(161);
	output.C(handler.H_3);
	output.C(handler.K);
	output.C((short) handler.L);
	output.C((short) handler.M);
	output.C((short) handler.N);
	output.C(flags);
	output.C(handler.O);
	output.C(handler.P);
	output.I(handler.Y);
	output.I(handler.i);
	output.C((short) handler.Q);
	flushRecord();
	}

	private final void	writeFormatRecord(com.mirafen.chart.RZ format, ChartTypeGroup group, boolean layered)
	{
	// A short form of writeFormatBlock: fixed alignment bytes 2 and 2, zero position ints, bits 16
	// and 32 always set, and bit 1 only for colour 0.
	writeRecordHeader(4133);
	output.Z((byte) 2);
	output.Z((byte) 2);

	output.C((short) 1);

	int cid = format.L();
	writeColor(cid);

	output.C(0);
	output.C(0);
	output.C(0);
	output.C(0);

	short flags = 0;

	if (cid == 0)
		flags |= 1;
	flags |= (1 << 4);
	flags |= (1 << 5);
	output.C(flags);
	if (ready)
		{
		output.C((short) mapIndex(cid, 77));
		output.C((short) 0);
		output.C((short) 0);
		}

	flushRecord();
	writeEmptyRecord(4147);
	// Under dirty, a default position record is nested before the font index.
	if (dirty)
		writePosition(createRect(), 2, 2);

	writeFontIndex(format);
	// layered is passed as the embed argument, so bit 2 of the data record's flags follows it.
	writeDataRecordFull(0, 1, false, 0, group, layered, null, 0);
	writeEmptyRecord(4148);
	}

	private final void	writeFormatBlock(com.mirafen.chart.RZ handler, com.mirafen.chart.VI properties, ChartTypeGroup target, String commentBuffer, boolean outlined, boolean omitBack, boolean showText, int configA, int configB, int configC)
	{
	// alerts is true only for properties whose Z equals 1, and then every nested record below uses
	// version 10 instead of 0.
	final boolean 	alerts = properties != null && properties.Z == 1;

	writeRecordStart(4133, (alerts) ? 10 : 0);

	output.Z((byte) CellFormat3.toHorizontalCode(handler.J.Z()));
	output.Z((byte) CellFormat3.toVerticalCode(handler.J.S()));
	output.C((short) 1);

	int type = handler.L();
	writeColor(type);

	final OC rect = handler.D;

	output.C(rect.x);
	output.C(rect.y);
	output.C(rect.CI);
	output.C(rect.ZI);

	short flags = 0;

	// Bit 128 is always set. Bit 1 marks colour 0, bit 16 omitBack, and bit 64 showText.
	flags |= (1 << 7);

	if (type == 0) flags |= 1;
	if (omitBack) flags |= 16;
	if (showText == true) flags |= 64;

	if (properties != null)
		{
		// A properties value of 10 sets bit 2048 alone. Otherwise one bit is chosen by priority: 8
		// gives 4096, 4 gives 4, 2 gives 16384 and 16 gives 8192, the last two only when ready. A
		// value of 12 therefore gives 4096.
		final short type2 = properties.Z;

		if (type2 == 0xA)
			flags |= (1 << 11);
		else
			{

			if ((type2 & 0x8) != 0)
				flags |= (1 << 12);
			else
			if ((type2 & 4) != 0)
				flags |= 4;
			else
			if ((type2 & 2) != 0)
				{
				if (ready)
					flags |= (1 << 14);
				}
			else
			if ((type2 & 0x10) != 0)
				{
				if (ready)
					flags |= (1 << 13);
				}
			}
		}

	// The alignment goes into bits 8 to 10 (mask 1792), so alignment 2 adds 512.
	flags = (short) ((flags & ~(1792)) | ((short) mapAlignment(handler.J) << 8 & 1792));
	output.C(flags);
	if (ready)
		{
		output.C((short) (mapIndex(type, 77)));

		int temp2 = 0;
		// When not outlined the low four bits are 10. When outlined they are properties.I, or 0
		// without properties.
		short temp3 = (outlined) ? ((properties == null) ? (short) 0 : properties.I) : 0xA;

		output.C((short) (temp2 | (temp3 & 0xF)));
		output.C((short) mapRotation(handler.J));
		}

	flushRecord();

	writeEmptyVersionedRecord(4147, (alerts == true) ? 0xA : 0);
	final Rectangle2 r = createRect();
	// The document converts the stored rectangle into r. Its location is then replaced by the
	// anchor point when B() holds, or by 0,0 otherwise.
	document.convertPosition(rect, r);

	// Write out anchor point
	if (rect.B())
		{
		final Point2 p = rect.C();
		r.setLocation(p.x, p.y);
		}
	else
		r.setLocation(0, 0);

	writePositionRecord(r, 2, 2, (alerts) ? 0xA : 0);
	writeFontIndexRecord(handler, (alerts == true) ? 0xA : 0);
	// Under dirty the formula is dropped, so the reference code becomes 1.
	if (dirty)
		target = null;
	writeDataRecordFull(0, (target != null) ? 2 : 1, handler.B == false, handler.F.e(), target, false, null, (alerts == true) ? 0xA : 0);
	// The comment text is skipped when omitBack is set, as it is for the series-wide label from
	// writeLabelsForSeries.
	if (omitBack == false)
		writeSeriesTextRecord(commentBuffer, (alerts == true) ? 0xA : 0);

	if ((handler.Z(true)) == false)
		writeFrameRecord(handler, true, true, (alerts == true) ? 0xA : 0);

	// Callers pass 1 for the title, 2 or 3 for axis titles, and 4 with the series and point
	// indexes for labels.
	writeRecordStart(4135, (alerts == true) ? 0xA : 0);
	output.C((short) configA);
	output.C((short) configB);
	output.C((short) configC);
	flushRecord();

	if (properties != null)
		{
		if (ready)
			{
			final short type2 = properties.Z;
			// The 2155 record appears only when ready, for properties values other than 2, 4, 8
			// and 16, and for 10 only when C is set. Its text is a zero short when C is null or
			// the value is 1.
			if ((type2 == 2) == false && (type2 == 4) == false && (type2 == 8) == false && (type2 == 0x10) == false &&
				((type2 == 0xA) == false || properties.C != null))
				{
				writeRecordHeader(2155);
				output.C((short) 0);
				output.C(0);
				output.C(0);
				output.C(type2);

				if (properties.C == null || type2 == 1)
					output.C((short) 0);
				else
					output.D(properties.C);
				flushRecord();
				}
			}
		}

	writeEmptyVersionedRecord(4148, (alerts == true) ? 0xA : 0);
	}

	private final void	writeChartFrame()
	{
	if (plot.is3D() == true)
		{
		writeRecordHeader(4154);

		final AF 	handler = plot.view3D;

		output.C((short) handler.I);
		output.C((short) handler.Z);
		output.C((short) handler.C);
		output.C((short) handler.B);
		output.C((short) handler.D);
		output.C((short) handler.F);

		// Bit 16 is always set. C() adds 1, Z() adds 2, S adds 4 and A adds 32.
		short temp = (short) 0x10;

		if (handler.C())
			temp |= 1;
		if (handler.Z())
			temp |= 2;
		if (handler.S)
			temp |= 4;
		if ((handler.A) == true)
			temp |= 32;
		output.C(temp);
		flushRecord();
		}
	}

	private final void	writeChartSize(int x, int y)
	{
	if (plot.is3D())
		{
		writeRecordHeader(4191);
		// Under dirty only two flag bytes are written, telling whether x differs from 4 and
		// whether y differs from 100. Otherwise both values go out as shorts.
		if (dirty)
			{
			output.Z((byte) ((x != 4) ? 1 : 0));
			output.Z((byte) ((y != 100) ? 1 : 0));
			}
		else
			{
			output.C((short) x);
			output.C((short) y);
			}
		flushRecord();
		}
	}

	private final void	writeDataPointRecords()
	{
	final int 	temp = plot.getSeriesCount();
	final int 	temp4 = temp;

	for (int s = 0; s < temp; s++)
		{
		final WD 		series = plot.getSeries(s);
		// Each item of the series is written as its own series block and numbered by counter++
		// after the error bars.
		final int 	temp5 = series.M();
		for (int t = 0; t < temp5; t++)
			{
			final OF 	trendline = series.F(t);

			writeSeriesHeader(1, 1, 1, 1, 1, 0);
			writeEmptyRecord(4147);

			// When active, which means S() is false, the item's text record is added; under dirty
			// it sits between the name record and the value records.
			boolean active = (trendline.S() == false);

			// Write out text and trendline information here.
			if (dirty)
				{
				writeDataRecord(0, 1, false, 0, null);
				if (active)
					writeSeriesText(trendline.F());
				writeDataRecord(1, 1, false, 0, null);
				writeDataRecord(2, 1, false, 0, null);

				if (ready)
					writeDataRecord(3, 1, false, 0, null);
				}
			else
			if (active)
				writeSeriesText(trendline.F());
			writeSizeRecord(65535, counter++, 0);

			writeEmptyRecord(4147);
			if ((trendline.l()) == false)
				writeFontRecord(trendline.E);
			writeEmptyRecord(4148);

			writeRecordHeader(4170);
			output.C((short) (s + 1));
			flushRecord();

			writeRecordHeader(4171);

			short type = (short) trendline.S;
			short clear = 2;

			// Type -1 is written as 0 with a second byte of 1. Type 0 takes that byte from J, type
			// 4 from F, and any other type writes 2.
			switch (type)
				{
				case -1:
					type = 0;
					clear = 1;
					break;
				case 0:
					clear = (short) trendline.J;
					break;
				case 4:
					clear = (short) trendline.F;
					break;
				}

			output.Z((byte) type);
			output.Z((byte) clear);

			// Under dirty with J() set, two fixed ints replace the double I.
			if ((dirty == true) && trendline.J())
				{
				output.C(-1);
				output.C(-65280);
				}
			else
				output.I(trendline.I);

			output.Z((byte) ((trendline.B) ? 1 : 0));
			output.Z((byte) ((trendline.D) ? 1 : 0));
			output.I(trendline.C);
			output.I(trendline.Z);
			flushRecord();

			// Format groups follow only in legend mode 0.
			if ((document.legend.j()) == 0)
				writeFormatGroup(trendline.A);

			writeEmptyRecord(4148);
			}
		}
	}

/**********************************************************************************************************************
*	Return the index of a series from a reference to the series.                                                  *
**********************************************************************************************************************/
	private int	indexOfSeries(XB handler)
	{
	// Without dirty, the index is simply the group's position in getChartGroups(true). Under
	// dirty, groups whose c() is above 1 are deleted first, walking from the end so that each
	// deletion leaves the lower, unvisited indexes unchanged. With groups A, B and C and B
	// removed, C moves from 2 to 1.
	final com.mirafen.util.ObjectList series = plot.getChartGroups(true);

	if (dirty == false)
		return series.F(handler);

	for (int t = series.bI(); t-- > 0;)
		{
		final XB 	temp;

		if ((temp = (XB) series.d(t)).c() > 1)
			series.delete(t, 1);
		}

	return series.F(handler);
	}
	}
