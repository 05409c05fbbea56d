package app.sheet;

import com.mirafen.AxisMetrics;
import com.mirafen.CellException;
import com.mirafen.chart.ChartCore;
import com.mirafen.util.CodeException;
import com.mirafen.util.EvaluationException;
import app.render.CellStorage;
import report.ChartModel;
import formula2.Formula2;

/**
 * The chart object on a sheet: holds the chart document, the sheet it stands on, its series data
 * and the title links. DelegatingSheet forwards to these methods, which hand on to the data part.
 * Its document sees the sheet through a SheetDocumentAdapter.
 */
public class SheetEngine extends ChartBase {

	/** The chart document*/
	public ChartCore document;

	/** The sheet the chart stands on*/
	public AxisMetrics sheet;

	/** The series data, linked to the sheet's cells*/
	ArrayFormula data;

	/**
	 * Null until initialize runs.
	 */
	private ChartTitleLinks titleLinks;

	/** The document side of the chart, as the chart document sees it */
	SheetChartView layout;

	/** Only visible cells are plotted*/
	public boolean plotVisibleOnly = true;

	/** The chart is sized with the window (chart sheets)*/
	public boolean sizeWithWindow;

	public SheetEngine(AxisMetrics sheet, CellStorage rect) {
		super(sheet, rect, (short)2);
		this.sheet = sheet;
	}

	/**
	 * Creates the document and the data part; called once before the engine is added to a sheet.
	 */
	public final void initialize() {
		// The layout comes first, since the document is built on it; the title links are built on
		// data, so they come after it.
		layout = new SheetChartView(this);
		document = new ChartCore(layout);
		data = new ArrayFormula(this);
		titleLinks = new ChartTitleLinks(data);
		// As ChartObject sets up a chart without a sheet.
		document.reinitialize(true);
	}

	/**
	 * The chart document is the model the part paints from.
	 */
	public final ChartModel getStyle() {
		return document;
	}

	public final ChartCore getChart() {
		return document;
	}

	public final String getTitle() {
		// The document's own text, without its cell link; getSubtitle resolves the link.
		return document.axisLayer.getText();
	}

	public final ChartTitleLinks getTitleLinks() {
		return titleLinks;
	}

	/**
	 * Series read from a file are linked to the sheet's cells through the data part, which every
	 * initialized chart on a sheet has.
	 */
	public final boolean isLinkEnabled() {
		// False only before initialize; every method that goes to data needs initialize to have
		// run first.
		return data != null;
	}

	public final void refresh() throws CodeException {
		data.setCalcFlags();
	}
	/**
	 * From here on each accessor hands straight on to the data part, and its exceptions pass
	 * through unchanged.
	 */
	public final String getCellText(short formulaId, int n) throws RangeException {
		return data.formatValue(formulaId, n);
	}
	public final String getLabel() throws EvaluationException {
		return data.getMainFormula();
	}
	public final String getDescription() throws EvaluationException {
		return data.getMainText();
	}
	/**
	 * The chart's type, as setKind or the file set it.
	 */
	public final short getKind() {
		return document.getChartType();
	}
	/**
	 * A type the chart has (0 to 10, as ChartCore.applyChartType checks them) and nothing else.
	 */
	public final void setKind(short kind) throws CodeException {
		// A kind that isValidKind refuses throws StyleUnits before the document is touched.
		if (!com.mirafen.chart.CopyUtil.isValidKind(kind))
			throw new com.mirafen.util.StyleUnits();
		document.changeType(kind, true, true);
	}
	public final String getCategoryAt(int n) throws RangeException {
		return data.getRowFormula(n);
	}
	public final String getValueAt(int n) throws RangeException {
		return data.getRowText(n);
	}
	public final String getSource2() {
		return data.getText();
	}
	public final String getNameAt(int n) throws RangeException, EvaluationException {
		return data.getSecondFormula(n);
	}
	public final String getTitleAt(int n) throws RangeException, EvaluationException {
		return data.getSecondText(n);
	}
	public final String getFormulaAt(int n) throws RangeException {
		return data.getFirstFormula(n);
	}
	public final String getUnitAt(int n) throws RangeException {
		return data.getFirstText(n);
	}
	public final String getNoteAt(int n) throws RangeException, EvaluationException {
		return data.getThirdFormula(n);
	}
	public final String getColorAt(int n) throws RangeException, EvaluationException {
		return data.getThirdText(n);
	}
	public final boolean isEnabled() {
		return data.isTransposed();
	}
	public final void activateAt(int n) throws RangeException, EvaluationException {
		data.removeRow(n);
	}
	public final void setCellText(short formulaId, int n, String text) throws RangeException {
		data.setValue(formulaId, n, text);
	}
	public final void setFormula(String formula) throws CellException, RangeException, EvaluationException {
		data.setMainFormula(formula);
	}
	public final void setName(String formula) throws CellException, RangeException, EvaluationException {
		data.setMainArrayFormula(formula);
	}
	public final void setFormulaFlag(String formula, boolean flag) throws CellException {
		data.applyFormula(formula, flag);
	}
	public final void setNameFlag(String formula, boolean flag) throws CellException {
		data.applyFormulaToSheet(formula, flag);
	}
	public final void setTextAt(int n, String text) throws RangeException {
		data.setRowFormula(n, text);
	}
	public final void setValueAt(int n, String text) throws RangeException {
		data.setRowFormulaArray(n, text);
	}
	public final void clearFormula(String name) {
		data.setName(name);
	}
	public final void setNameAt(int n, String formula) throws CellException, RangeException, EvaluationException {
		data.setSecondFormula(n, formula);
	}
	public final void setTitleAt(int n, String formula) throws CellException, RangeException, EvaluationException {
		data.setSecondFormulaArray(n, formula);
	}
	public final void setFormulaAt(int n, String formula) throws CellException, RangeException {
		data.setFirstFormula(n, formula);
	}
	public final void setUnitAt(int n, String formula) throws CellException, RangeException {
		data.setFirstFormulaArray(n, formula);
	}
	public final void setNoteAt(int n, String formula) throws CellException, RangeException, EvaluationException {
		data.setThirdFormula(n, formula);
	}
	public final void setColorAt(int n, String formula) throws CellException, RangeException, EvaluationException {
		data.setThirdFormulaArray(n, formula);
	}

	/**
	 * The chart's automatic title (the title layer), from its cell link or else its own text.
	 */
	public final String getSubtitle() {
		// The title link reads cells, so it runs between the workbook lock and its release.
		data.refreshSheet();
		String result = titleLinks.defaultTitle.textOrDefault(false);
		data.updateSheet();
		return result;
	}

	/**
	 * The cell links are the data part's (the same walk as its formulaAt, shapeAt, getLinkCount),
	 * and a recalculation of the sheet has the chart read its cells again.
	 */
	public final Formula2 getSeries(int i) {
		// i runs from 0 to getCount() - 1, and getSeries(i) and getItem(i) name the same link.
		return data.formulaAt(i);
	}
	public final ShapeObject getItem(int i) {
		return data.shapeAt(i);
	}
	public final int getCount() {
		return data.getLinkCount();
	}
	public final void recalc() {
		data.recalc();
	}

	/**
	 * The chart that a control shape read from a file stands for (its OBJ record names a chart):
	 * it takes the shape's place, id and anchor; initialize then gives it its document.
	 */
	public SheetEngine(AxisMetrics sheet, app.render.StreamShape shape) {
		// document, data and the title links stay null until initialize runs.
		super(sheet, shape, (short)2);
		this.sheet = sheet;
	}
}
