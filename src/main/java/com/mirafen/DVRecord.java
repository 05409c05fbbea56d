package com.mirafen;

import com.mirafen.util.BaseValue;
import com.mirafen.util.Copyable;
import com.mirafen.util.FormulaWriter;
import com.mirafen.util.Scope;
import formula2.ChainNode;
import formula2.Formula2;
import formula2.AbsoluteCellRef;
import formula.ops.StringConstant;
import java.io.IOException;
import java.util.Iterator;

public class DVRecord extends BaseValue{

	public static int eAny             = 0;
	public static int eInteger         = 1;
	public static int eDecimal         = 2;
	public static int eUser            = 3;
	public static int eDate            = 4;
	public static int eTime            = 5;
	public static int eTextLength      = 6;
	public static int eFormula         = 7;
	public static int eStop            = 0;
	public static int eWarning         = 1;
	public static int eInfo            = 2;
	public static int eBetween         = 0;
	public static int eNotBetween      = 1;
	public static int eEqual           = 2;
	public static int eNotEqual        = 3;
	public static int eGreater         = 4;
	public static int eLess            = 5;
	public static int eGreaterOrEqual  = 6;
	public static int eLessOrEqual     = 7;

	public int ErrorStyleBitMask = 0x70;
	public int ErrorStyleStartBit = 4;


	private AxisMetrics metrics;

	private DataViewRef areas;

	private int type;
	private int errorStyle;
	private int operator;
	public Formula2 m_FirstFormula;
    public Formula2 m_SecondFormula;
	private String errorBoxTitle;
	private String errorBoxText;
	private String promptBoxTitle;
	private String promptBoxText;

	public String StringEmpty = "\u0000";
	// raw option bits as stored in the DV record
	private int flags;

	private final transient CellArea workArea = new CellArea();

	public DVRecord(AxisMetrics metrics) {
		this();
		this.metrics = metrics;
	}

	public DVRecord() {
		this.areas = new DataViewRef(this, null);
		promptBoxTitle  = "";
		errorBoxTitle   = "";
		promptBoxText   = "";
		errorBoxText    = "";
	}
	
	/**
	 * @return Returns the metrics.
	 */
	private AxisMetrics getMetrics() {
		return metrics;
	}
	
	

	//copy method
	public final Copyable duplicate2(com.mirafen.util.Scope scope) {
		CellSpan span = (CellSpan)scope;
		DVRecord DVR = new DVRecord(span.startCell);
		DVR.copy(this, scope);
		return DVR;
	}

	public final void copy(BaseValue Source, com.mirafen.util.Scope scope) {
		super.copy(Source, scope);
		DVRecord DVR = (DVRecord)Source;
		CellSpan span = (CellSpan)scope;        
		this.m_FirstFormula  = DVR.m_FirstFormula  == null ? null : DVR.m_FirstFormula.copy(span);
        this.m_SecondFormula = DVR.m_SecondFormula == null ? null : DVR.m_SecondFormula.copy(span);
		this.errorBoxText    = DVR.errorBoxText;
		this.errorBoxTitle   = DVR.errorBoxTitle;
		this.promptBoxText   = DVR.promptBoxText;
		this.promptBoxTitle  = DVR.promptBoxTitle;
		this.type            = DVR.type;
		this.operator        = DVR.operator;
		this.errorStyle      = DVR.errorStyle;
		this.areas.copy(DVR.areas, scope);
	}    

	public final void InfillInternalData(com.mirafen.BiffStreamWriter bsw) throws Exception {
		if( isStringToken() )
			flags = 0x000C0180;
		else
			flags = 0;
		flags |= type & 0x0F;
		flags |= (errorStyle << ErrorStyleStartBit) & ErrorStyleBitMask;
		flags |= ((operator & 0x0F) << 20);

		short len = (short)this.areas.size();
		if (len < 1) return;

		bsw.beginRecord(0x01BE);
		bsw.writeInt(flags);
		bsw.writeString(toStoredString(promptBoxTitle));
		bsw.writeString(toStoredString(errorBoxTitle));
		bsw.writeString(toStoredString(promptBoxText));
		bsw.writeString(toStoredString(errorBoxText));

		// each formula: its length, two zero bytes, then the formula itself
		bsw.writeShort((short)bsw.formatText(m_FirstFormula, 0, 0, 0));
		bsw.writeShort((short)0);
		bsw.commitFormula();
		bsw.writeShort((short)bsw.formatText(m_SecondFormula, 0, 0, 0));
		bsw.writeShort((short)0);
		bsw.commitFormula();

		bsw.writeShort(len);

		for (int i =0; i < len; i++) {
			CellArea cr = this.areas.getRange(i);
			bsw.writeRow(cr.getFirstRow());
			bsw.writeRow(cr.getLastRow());
			bsw.writeCol(cr.getFirstCol());
			bsw.writeCol(cr.getLastCol());
		}
		bsw.endRecord();
	}



	// Returns true when the first formula starts with a string constant.
	public final boolean isStringToken() {
		if (this.m_FirstFormula != null) {
			ChainNode cn = this.m_FirstFormula.head;
			if (cn != null) {
				if (cn instanceof StringConstant) {
					return true;
				}
			}
		}
		return false;
	}



	// Empty strings are stored as a single NUL character.
	private String toStoredString(String source) {
		if (source == null || source.length() == 0) {
			source = "\0";
		}
		return source;
	}

	private String fromStoredString(String source) {
		if (source != null && source.equalsIgnoreCase("\0")) {
			source = "";
		}
		return source;
	}





	// Reads the data validation record from the stream.
	public final void ParseStructure(com.mirafen.SheetReader sr) throws IOException, com.mirafen.CellException {

		this.flags = sr.readInt();
		this.promptBoxTitle = fromStoredString(sr.readString());
		this.errorBoxTitle  = fromStoredString(sr.readString());
		this.promptBoxText  = fromStoredString(sr.readString());
		this.errorBoxText   = fromStoredString(sr.readString());

		this.type = this.flags & 0x0F;
		this.errorStyle = (this.flags & 0x70) >> 4;
		this.operator = (this.flags & 0x00F00000) >> 20;

		short len = 0;

		len = sr.readShort();
		sr.readShort();//Skip 2 bytes
		this.m_FirstFormula = sr.createValueRecord(metrics, 0, 0, sr.offset, len, len, 0);
		sr.offset += len;

		len = sr.readShort();
		sr.readShort();//Skip 2 bytes
		this.m_SecondFormula = sr.createValueRecord(metrics, 0, 0, sr.offset, len, len, 0);
		sr.offset += len;

		len = sr.readShort();
		CellRegion2 region = new CellRegion2();
		for (int i =0; i < len; i++) {
			region.appendGd(readArea(sr));
		}
		addRanges(region,true);    
	}

	protected final CellArea readArea(SheetReader sr) throws IOException {
		CellArea sra = new CellArea();
		sra.setLeftCell(sr.readShort());
		sra.setLastRow(sr.readShort());
		sra.setTopCell(sr.readShort());
		sra.setLastCol(sr.readShort());
		return sra;
	}

	public final String getFormula1() {  	
		Workbook w = this.metrics.getWorkbook();
		w.flushBuffers();
		String temp = this.m_FirstFormula == null ? null : w.getCalc().formatRef(m_FirstFormula, w, null, 0, 0, 0).toString();
		w.finish();  	
		return temp;
	}

	public final String getFormula1(int row0, int col0) {

		Workbook w = this.metrics.getWorkbook();
		w.flushBuffers();
		String temp = this.m_FirstFormula == null ? null : w.getCalc().formatRef(m_FirstFormula, w, null, row0, col0, 0).toString();
		w.finish();  

		return temp;
	}

	public final void setFormula1(String formula) throws com.mirafen.CellException {
		Workbook w = this.metrics.getWorkbook();
		w.flushBuffers();
		this.m_FirstFormula = parseFormula(formula,0,0);
		w.finish();
	}

	public final String getFormula2() {  	
		Workbook w = this.metrics.getWorkbook();
		w.flushBuffers();
		String temp = this.m_SecondFormula == null ? null : w.getCalc().formatRef(m_SecondFormula, w, null, 0, 0, 0).toString();
		w.finish();  	
		return temp;
	}

	public final String getFormula2(int row0, int col0) {

		Workbook w = this.metrics.getWorkbook();
		w.flushBuffers();
		String temp = this.m_SecondFormula == null ? null : w.getCalc().formatRef(m_SecondFormula, w, null, row0, col0, 0).toString();
		w.finish();

		return temp;
	}

	public final void setFormula2(String formula) throws com.mirafen.CellException {
		Workbook w = this.metrics.getWorkbook();
		w.flushBuffers();
		this.m_SecondFormula = parseFormula(formula, 0, 0);
		w.finish();
	}            	



	// Parses the formula text; a leading absolute cell reference gets opcode 0x25.
	protected final Formula2 parseFormula(String formula, int row0, int col0) throws com.mirafen.CellException {
		Workbook w = this.metrics.getWorkbook();
		w.flushBuffers();
		Formula2 cb = formula == null ? null : w.getCalc().compileText(formula, w, null, row0, col0, 3, -1);
        w.finish();
        if (cb != null) {
        	ChainNode cn = cb.head;
        	if (cn != null) {
        		if (cn instanceof AbsoluteCellRef) {
        			cn.opcode = 0x25;
        		}
        	}
        }
		return cb;
	}

	public final int getType() {
		return type;
	}

	public final void setType(int type) {
		this.type = type;
	}

	public final String getErrorBoxText() {
		return errorBoxText;
	}

	public final void setErrorBoxText(String errorBoxText) {
		this.errorBoxText = errorBoxText;
	}

	public final String getErrorBoxTitle() {
		return errorBoxTitle;
	}

	public final void setErrorBoxTitle(String errorBoxTitle) {
		this.errorBoxTitle = errorBoxTitle;
	}

	public final String getPromtBoxText() {
		return promptBoxText;
	}

	public final void setPromtBoxText(String promtBoxText) {
		this.promptBoxText = promtBoxText; 
	}

	public final String getPromtBoxTitle() {
		return promptBoxTitle;
	}

	public final void setPromtBoxTitle(String promtBoxTitle) {
		this.promptBoxTitle = promtBoxTitle;
	}

	public final int getOperator() {
		return operator;
	}    

	public final void setOperator(int operator) {
		this.operator = operator;
	}

	public final int getErrorStyle() {
		return errorStyle;
	}

	public final void setErrorStyle(int errorStyle) {
		this.errorStyle = errorStyle;
	}

	/**
	 * 
	 * Returns the Excel formula for the validation conditional formatting.
	 * 
	 */  
	public final String getValidationFormula1(int firstRow0, int firstCol0) {
		String ef1 = this.getFormula1();
		String ef2 = this.getFormula2();
		String returnValue = null;
		String aRef = this.formatRCNr(firstRow0, firstCol0, false);

		if (type == DVRecord.eInteger || type == DVRecord.eDecimal || type == DVRecord.eDate 
				|| type == DVRecord.eTime) {
			if (operator == DVRecord.eBetween) {                   
				returnValue = "AND(" + aRef + ">=" + ef1 + "," + aRef + "<=" + ef2 + ")";
			}
			else if (operator == DVRecord.eNotBetween) {
				returnValue = "OR(" + aRef+ "<" + ef1 + "," + aRef + ">" + ef2 + ")"; 
			}
			else if (operator == DVRecord.eEqual) {                 
				returnValue = aRef + "=" + ef1;
			}
			else if (operator == DVRecord.eNotEqual) {
				returnValue = aRef + "<>" + ef1;
			}
			else if (operator == DVRecord.eGreater) {
				returnValue = aRef + ">" + ef1; 
			}
			else if (operator == DVRecord.eLess) {               
				returnValue = aRef + "<" + ef1;                      
			}
			else if (operator == DVRecord.eGreaterOrEqual) {
				returnValue = aRef + ">=" + ef1;
			}
			else if (operator == DVRecord.eLessOrEqual) {
				returnValue = aRef + "<=" + ef1;
			}
		}
		else if (type == DVRecord.eTextLength) {  
			if (operator == DVRecord.eBetween) {                
				returnValue = "AND(LEN(" + aRef+ ")>=" + ef1 + ",LEN(" + aRef + ")<=" + ef2 + ")";
			}
			else if (operator == DVRecord.eNotBetween) {
				returnValue = "OR(LEN(" + aRef+ ")<" + ef1 + ",LEN(" + aRef + ")>" + ef2 + ")"; 
			}
			else if (operator == DVRecord.eEqual) {                 
				returnValue = "LEN(" + aRef+ ")=" + ef1;
			}
			else if (operator == DVRecord.eNotEqual) {
				returnValue = "LEN(" + aRef + ")<>" + ef1;
			}
			else if (operator == DVRecord.eGreater) {
				returnValue = "LEN(" + aRef + ")>" + ef1; 
			}
			else if (operator == DVRecord.eLess) {               
				returnValue = "LEN(" + aRef + ")<" + ef1;                      
			}
			else if (operator == DVRecord.eGreaterOrEqual) {
				returnValue = "LEN(" + aRef + ")>=" + ef1;
			}
			else if (operator == DVRecord.eLessOrEqual) {
				returnValue = "LEN(" + aRef + ")<=" + ef1;
			}                
		}
		else if (type == DVRecord.eFormula) {
			returnValue = ef1;
		} 
		return returnValue; 
	}  

	/**
	 * 
	 * Formats a zero-based row and column as an A1 style reference,
	 * absolute when fixed is true.
	 * 
	 */  
	public final String formatRCNr(int row, int col, boolean fixed) {
		FormulaWriter sb = new FormulaWriter();
		if (fixed) {
			sb.appendChar('$');
		}
		Workbook.appendColumnName(col,sb);
		if (fixed) {
			sb.appendChar('$');
		}
		sb.appendInt(row + 1); //Row number starts at 1. 
		return sb.toString();
	} 


	// Returns 0 when both records match, 1 otherwise.
	public final int compareWith(BaseValue bv, com.mirafen.util.Scope scope) {


		DVRecord dv = (DVRecord)bv;

		boolean formulas = true;

		if (this.m_FirstFormula != null && dv.m_FirstFormula != null) {
			formulas = this.m_FirstFormula.equalTo(dv.m_FirstFormula);
		}

		if (this.m_SecondFormula != null && dv.m_SecondFormula != null) {
			formulas = formulas && this.m_SecondFormula.equalTo(dv.m_SecondFormula);
		}    

		if (this.type == dv.type &&
			this.operator == dv.operator &&
			this.errorStyle == dv.errorStyle &&
            (this.m_FirstFormula == null) == (dv.m_FirstFormula == null) &&
            (this.m_SecondFormula == null) == (dv.m_SecondFormula == null) &&
					this.errorBoxText.equalsIgnoreCase(dv.errorBoxText) &&
					this.errorBoxTitle.equalsIgnoreCase(dv.errorBoxTitle) &&
					this.promptBoxText.equalsIgnoreCase(dv.promptBoxText) &&
					this.promptBoxTitle.equalsIgnoreCase(dv.promptBoxTitle) &&
					formulas){return 0;}
		else {return 1;}
	}

	protected final boolean contains(int row0, int col0) {
		return areas.containsCell(row0, col0);
	}

	// Check if any/all areas intersect/contained in the CellRegion.
	protected final boolean intersects(int row1, int col1, int row2, int col2) {
		return areas.containsAllCells(row1, col1, row2, col2);
	}

	public final void remove(int row1, int col1, int row2, int col2) {
		remove(new CellArea(row1, col1, row2, col2), true);
	}



	public final int getAreaCount() {
		return areas.size();
	}

	protected final CellArea getArea(int index) {
		return this.areas.getRange(index);
	}

	protected final void add(CellRegion2 rgn) {
		addRanges(rgn,true);
	}



	private void addRanges(CellRegion2 rgn, boolean divide) { 
		Iterator i = rgn.getRanges().iterator();
		while (i.hasNext()) {
			CellArea ca = (CellArea)i.next();
			addRange(ca.getFirstRow(), ca.getFirstCol(), ca.getLastRow(), ca.getLastCol(), divide);	
		}	
	}

	// Adds an area. Existing areas touching it (searched one cell wider on each side)
	// are removed and re-added together with the new area.
	private void addRange(int s_row, int s_col, int e_row, int e_col, boolean divide) {

		CellRegion2 conflicts = null; 

		if ( divide && areas.size() > 0) {
			conflicts = collectAreas(s_row != 0 ? s_row - 1 : 0, s_col != 0 ? s_col - 1 : 0,
					e_row != 1073741823 ? e_row + 1 : 1073741823, e_col != 32767 ? e_col + 1 : 32767);
		}

		// No Conflicts found, just add the rectangle
		if (conflicts == null || conflicts.size() == 0) {
			((RecordCopy)this.areas.addCellWith(s_row,s_col,e_row,e_col,Direction.NONE)).addTo(this.metrics,true);
		}
		// Conflicts found, remove the conflicts and fill the holes.
		else {
			removeRanges(conflicts);
			conflicts.addCellWith(s_row,s_col,e_row,e_col, Direction.ADJACENT);
			addRanges(conflicts, false);
		}          
	}

	//-----------------------------------------------
	//Used in AddRanges/AddRange. Remove the areas in the conflicts.
	//-----------------------------------------------

	private void removeRanges(CellRegion2 rgn) { 
		Iterator i = rgn.getRanges().iterator();
		while (i.hasNext()) {
			this.remove((CellArea)i.next(), true);	
		}
	}

	protected final void remove(CellArea rgn, boolean all) {

		RecordCopy area = this.findArea(rgn);

		// If the rectangle is one of the ranges then remove that range.
		if (area != null) {
			if (area.isAttached() && all) {
				area.removeFrom(this.metrics, all);
			}
			areas.removeCell(area);
		}
		// If the rectangle in not one of the ranges then
		// find all CellArea areas within the rectangle and 
		// remove them and then fill the holes.
		else {
			CellRegion2 region = collectAreas(rgn.getFirstRow(),rgn.getFirstCol(),rgn.getLastRow(),rgn.getLastCol());          
			removeRanges(region);
			region.subtract(rgn);
			addRanges(region,false);
		}
	}


	// Find a range that is exactly equal to the rectangle. Returns null
	// if there is none.
	private RecordCopy findArea(CellArea rgn) {   
		for (int i = 0; i < getAreaCount(); i++) {
			RecordCopy area =  (RecordCopy)getArea(i);
			if (area.sameAs(rgn)) {
				return area;
			}
		}
		return null;
	}

	// Returns the areas that contain, overlap or are contained by the rectangle.
	private CellRegion2 collectAreas(int startRow, int startCol, int endRow, int endCol) {
		DataViewRef r = new DataViewRef(this,null);
		AreaIterator it = new AreaIterator(this);
		while (it.advance()) {
			RecordCopy area = it.current(); 
			if (area.intersects(startRow, startCol, endRow, endCol)) {
				r.appendGd(area); 
			}
		}
		it.release();
		return r;
	}

	
	private CellArea createArea(int row1, int col1, int row2,
			int col2) {
		return areas.addCellWith(row1,col1,row2,col2,Direction.NONE);
	}
	
	protected final CellArea set(int row1, int col1, int row2,
			int col2) {
		return areas.selectRange(row1,col1,row2,col2);
	}
	
	
	protected final boolean contains(CellArea rgn) {
		return areas.containsAnyGd(rgn);
	}
	
	private RecordCopy newRecordCopy(int row1, int col1, int row2, int col2) {
		return new RecordCopy(this, this.getMetrics(), row1,col1,row2,col2,null);
	}
	
	private RecordCopy newEmptyRecordCopy() {
		return newRecordCopy(0,0,0,0);
	}
	
	/**
	 * Returns the area containing the region, or null if there is none.
	 */
	private RecordCopy findAreaFor(CellArea rgn) {   
		for (int i = 0; i < getAreaCount(); i++) {
			RecordCopy area =  (RecordCopy)getArea(i);
			if (area.encloses(rgn)) {
				return area;
			}
		}
		return null;
	}
	

	
	protected final DVRecord getDVRecord(Scope scope) throws CellException {
		CellSpan span = (CellSpan)scope;
		AxisMetrics s = !span.isSingleCell() && !span.isEmpty3() ? this.getMetrics() : span.getStartCell();
		DVRecord d = new DVRecord(s);
		d.copy(this,span);
		return d;
	}

	static final AxisMetrics ownerOf(DVRecord record) {
		return record.metrics;
	}

	static final AxisMetrics resolveMetrics(DVRecord record) {
		return record.getMetrics();
	}

	static final CellArea regionOf(DVRecord record) {
		return record.workArea;
	}

	static final RecordCopy newRange(DVRecord record, CellArea rgn) {
		return record.findAreaFor(rgn);
	}

	static final DataViewRef rangesOf(DVRecord record) {
		return record.areas;
	}

	static final CellArea newRangeAt(DVRecord record, int row1, int col1, int row2, int col2) {
		return record.createArea(row1, col1, row2, col2);
	}

	static final RecordCopy emptyRecordCopyOf(DVRecord record) {
		return record.newEmptyRecordCopy();
	}

	// A record left with no areas checks no cell any more (RecordCopy drops it from its sheet).
	public final boolean isEmpty() {
		return areas.size() == 0;
	}

	/**
	 * Whether text may be entered in the cell at row0, col0: a list (eUser) takes one of its
	 * items, ignoring case (the texts of the cells its reference names, or the items of its
	 * quoted text); the whole number, decimal, date, time and text length rules compare the
	 * entry's number (or its length) with their formulas' values by the operator; a rule that
	 * cannot be worked out refuses. Any other rule takes every entry.
	 */
	public final boolean accepts(String text, int row0, int col0) {
		if (type != eUser && (type < eInteger || type > eTextLength))
			return true;
		Workbook w = this.metrics.getWorkbook();
		w.flushBuffers();
		try {
			if (type == eUser) {
				String formula = getFormula1(row0, col0);
				String items = formula.replace('"', '\0').replace(',', '\0');
				try {
					formula2.CellRange list = w.getCalc().calcFormulaText(formula, metrics, row0, col0, false, 256);
					for (int r = list.left; list.isCellOrRange() && list.model != null && r <= list.right; r++)
						for (int c = list.top; c <= list.bottom; c++)
							items = (r == list.left && c == list.top ? "" : items + "\0") + list.model.getCellText(r, c);
				} catch (CellException e) {
					// not a reference: the quoted items themselves
				}
				return ("\0" + items + "\0").toLowerCase().indexOf("\0" + text.toLowerCase() + "\0") >= 0;
			}
			double v = type == eTextLength ? text.length() : Double.parseDouble(text.trim());
			double a = w.getCalc().calcFormula(m_FirstFormula, metrics, row0, col0, true).getNumber();
			double b = m_SecondFormula == null ? a : w.getCalc().calcFormula(m_SecondFormula, metrics, row0, col0, true).getNumber();
			if (type == eInteger && v != Math.floor(v))
				return false;
			switch (operator) {
			case 0: return v >= a && v <= b;
			case 1: return v < a || v > b;
			case 2: return v == a;
			case 3: return v != a;
			case 4: return v > a;
			case 5: return v < a;
			case 6: return v >= a;
			default: return v <= a;
			}
		} catch (RuntimeException e) {
			return false;
		} finally {
			w.finish();
		}
	}
}
