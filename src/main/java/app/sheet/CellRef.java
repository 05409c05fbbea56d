/*
 * Wraps one sheet object (a CellContent) with the AxisMetrics of its owner, and exposes its type
 * code, bounds and line, fill and text format properties. Only the one-argument constructor sets
 * source and context, which every instance method reads. Each format accessor first checks that
 * the source has the needed format and throws CodeException 37 if not. It then reads or writes
 * between lock and unlock on the owner's workbook, translating public style codes to stored
 * property values and back.
 */
package app.sheet;

import app.render.CellContent;
import app.render.LayoutBox;
import app.render.Resettable;
import app.render.SheetData;

import com.mirafen.CellSpan;
import com.mirafen.AxisMetrics;
import com.mirafen.util.BaseValue;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.URL;

public class CellRef extends BaseValue implements Resettable {

	/** The object that is referenced */
	private CellContent source;

	/**
	 * Metrics of the source's owner; its workbook supplies the lock and the colour palette.
	 */
	private AxisMetrics context;
	
	public CellRef() {
	}

	public CellRef(CellContent source) {
		this.source = source;
		this.context = AxisMetrics.of( source.owner );
	}
	
	public final CellContent getSource() {
		 return source;
	}

	/**
	 * Copies the object referenced by the given reference into this one.
	 *
	 */
	public final void copy(CellRef n) throws com.mirafen.util.CodeException {
		// Copying needs equal public type codes; a mismatch throws code 37 before either workbook
		// is locked.
		if (getType() != n.getType()) {
			throw new com.mirafen.util.CodeException( (short) 37 );
		}
		// Both contexts are locked, and both are unlocked at the end.
		lock();
		n.lock();
		AxisMetrics otherContext = n.context;
		CellContent other = n.getSource();
		// The span maps positions from this context to the other's. References in the other owner
		// are remapped into this owner before the content is copied with the same mapping.
		CellSpan mapping = new CellSpan( context,otherContext );
		app.render.ObjectUtils.remapReferences( mapping,other.owner,source.owner );
		source.copy( other,mapping );
		n.unlock();
		unlock();
	}

	/**
	 * Accepts exactly the codes 0 to 13, which covers every value getType can return.
	 */
	public static final boolean isValidType(short type) {
		switch(type) {
			case 0:
			case 1:
			case 2:
			case 3:
			case 4:
			case 5:
			case 6:
			case 7:
			case 8:
			case 9:
			case 10:
			case 11:
			case 12:
			case 13: return true;
		}
		return false;
	}

	/**
	 * Returns the index of the referenced object
	 */
	public final int getIndex() {
		lock();
		int n = getData().id;
		unlock();
		return n;
	}

	/**
	 * Maps objectType, and for shapes shapeType, to a public type code; an unknown objectType
	 * throws NotSupportedException.
	 */
	public final short getType() {
		// Only the kind is read under the lock; source.type and the chart kind below are read
		// after unlock.
		lock();
		short t1 = source.kind;
		unlock();
		// Example: kind 1 with type 3 gives 5, while kind 1 with type 4 has no inner case and
		// continues into the kind 2 block. There a SheetEngine gives 4 and a non-chart gives 7. A
		// ChartBase maps its kinds 7, 11, 20, 18 and 12 to 6, 10, 9, 11 and 13, and any other kind
		// to 7. Kind 3 gives 7, kind 4 gives 12, and any other kind throws.
		switch (t1) {
			case 1:
				switch (source.type){
					case 0: {
						return 1;
					}
					case 1: {
						return 2;
					}
					case 2: {
						return 0;
					}
					case 3: {
						return 5;
					}
					case 9: {
						return 8;
					}
					case 19: {
						return 3;
					}
				}
				// other shape types fall through to the chart handling
				
			case 2: {
				if (source instanceof SheetEngine) {
					return 4;
				}
				if (!(source instanceof ChartBase)) {
					return 7;
				}
				short s = ( (ChartBase) source).kind;
				if (s == 7) {
					return 6;
				}
				if (s == 11) {
					return 10;
				}
				 if (s == 20) {
					return 9;
				 }
				 else if ( s == 18) {
					 return 11;
				 }
				 if ( s == 12) {
					 return 13;
				}
				return 7;
			}
			case 3: {
				return 7;
			}
			case 4: {
				return 12;
			}
		}
		throw new com.mirafen.util.NotSupportedException();
	}

	public final boolean isBlank() {
		// True only for kind 1 whose cell data type is 25; read without the lock.
		if ( source.kind == 1) {
			if ( source.cellData.type == 25 ) {
				return true;
			}
		}
		return false;
	}

	public final SheetData getSheetData() {
		return source.getSheetData();
	}

	public final void setPatternColor(int c) throws com.mirafen.util.CodeException {
		if (!source.hasFillFormat()) {
			throw new com.mirafen.util.CodeException( (short) 37 );
		}
		lock();
		// Stores the colour converted by ObjectUtils.fromRgb in property 387, which getPatternFG
		// reads back through the palette.
		source.setProperty((short) 387, app.render.ObjectUtils.fromRgb(c));
		unlock();
	}

	public final void setBackColor(int c) throws com.mirafen.util.CodeException {
		if (!source.hasFillFormat()) {
			throw new com.mirafen.util.CodeException( (short) 37 );
		}
		lock();
		// Property 385 is the one getPatternBG reads back.
		source.setProperty((short) 385, app.render.ObjectUtils.fromRgb(c));
		unlock();
	}

	/**
	 * Guarded by fill format, while getPenWeight, which reads the same value through
	 * CellOps.getVAlign, is guarded by text format.
	 */
	public final void setVAlign(short a) throws com.mirafen.util.CodeException {
		if (!source.hasFillFormat()) {
			throw new com.mirafen.util.CodeException( (short) 37 );
		}
		lock();
		CellOps.setVAlign( source,a );
		unlock();
	}

	/**
	 * Guarded by text format, not fill format, and delegated to CellOps.setFillColor.
	 */
	public final void setFillColor(int c) throws com.mirafen.util.CodeException {
		if (!source.hasTextFormat()) {
			throw new com.mirafen.util.CodeException( (short) 37 );
		}
		lock();
		CellOps.setFillColor( source,c );
		unlock();
	}

	public final void setHAlign(short a) throws com.mirafen.util.CodeException {
		if (!source.hasTextFormat()) {
			throw new com.mirafen.util.CodeException( (short) 37 );
		}
		lock();
		CellOps.setHAlign( source,a );
		unlock();
	}

	public final void setForeColor(int c) throws com.mirafen.util.CodeException {
		if (!source.hasTextFormat()) {
			throw new com.mirafen.util.CodeException( (short) 37 );
		}
		lock();
		// Property 448 is read back by getPenColor, which passes 0 as the third argument to
		// resolveColor.
		source.setProperty((short) 448, app.render.ObjectUtils.fromRgb(c));
		unlock();
	}

	public final void setLineStyle(short val) throws com.mirafen.util.CodeException {
		if (!source.hasLineFormat()) {
			throw new com.mirafen.util.CodeException( (short) 37 );
		}
		lock();
		// Codes 0 and 2 are stored as is, and any other code, 1 included, stores 1, so
		// getLineStyle returns 0, 1 and 2 unchanged after a set.
		switch(val) {
			case 0: {
				source.setProperty((short) 469, 0);
				break;
			}
			case 2: {
				source.setProperty((short) 469, 2);
				break;
			}
			default: {
				source.setProperty((short) 469, 1);
			}
		}
		unlock();
	}

	public final void setFillStyle(short val) throws com.mirafen.util.CodeException {
		if (!source.hasLineFormat()) {
			throw new com.mirafen.util.CodeException( (short) 37 );
		}
		lock();
		// Codes 0 and 1 are stored as is and any other stores 2. getFillStyle reads 2 back as 3,
		// so setFillStyle(2) followed by getFillStyle() gives 3.
		switch(val) {
			case 0: {
				source.setProperty((short) 468, 0);
				break;
			}
			case 1: {
				source.setProperty((short) 468, 1);
				break;
			}
			default: {
				source.setProperty((short) 468, 2 );
			}
		}
		unlock();
	}

	public final void setBorderStyle(short val) throws com.mirafen.util.CodeException {
		if (!source.hasLineFormat()) {
			throw new com.mirafen.util.CodeException( (short) 37 );
		}
		lock();
		// Public 1 stores 5, public 2 stores 1 and anything else stores 0. getBorderStyle maps 5
		// back to 1 and 1 back to 2, so codes 0, 1 and 2 survive a round trip.
		switch(val) {
			case 1: {
				source.setProperty((short) 465, 5);
				break;
			}
			case 2: {
				source.setProperty((short) 465, 1);
				break;
			}
			default: {
				source.setProperty((short) 465, 0);
			}
		}
		unlock();
	}

	public final void loadUrl(String url) throws com.mirafen.util.CodeException {
		// Only kind 3 sources are cast to LayoutBox here.
		if (source.kind != 3) {
			throw new com.mirafen.util.CodeException( (short) 37 );
		}
		lock();
		// If opening or reading the URL throws an IOException, the box is loaded from null bytes
		// instead; both paths unlock.
		try {
			((LayoutBox)source).loadFromStream(new URL(url).openStream());
			unlock();
		}
		catch (IOException e) {
			((LayoutBox) source).loadFromBytes( (byte[])null );
			unlock();
		}
	}


	public final void loadFile(String path) throws com.mirafen.util.CodeException {
		if (source.kind != 3) {
			throw new com.mirafen.util.CodeException( (short) 37 );
		}
		lock();
		// Only a missing file takes the fallback of loading null bytes.
		try {

			((LayoutBox)source).loadFromStream(new FileInputStream(path));
			unlock();
		}	catch (FileNotFoundException e) {
			((LayoutBox) source).loadFromBytes( (byte[])null );
			unlock();
		}
	}

	/**
	 * The edit handle of the object: its anchor is read with getSelection and set back with
	 * setContent.
	 */
	public final app.render.Container2 getResultPool() {
		// A new handle is made on each call, and no lock is taken.
		return new app.render.EditHandleImpl( source );
	}

	public final Bounds getBounds() {
		// Sources without bounds throw NotSupportedException before the workbook is locked.
		if ( !source.hasBounds() ) {
			throw new com.mirafen.util.NotSupportedException();
		}
		lock();
		// The anchor cells are copied into a new Bounds, so later edits to the area
		// do not change it.
		com.mirafen.CellArea f = source.getSheetData().getArea();
		Bounds d = new Bounds(f.getCol1(),f.getRow1(),f.getCol2(),f.getRow2());
		unlock();
		return d;
	}

	public final short getFillStyle() throws com.mirafen.util.CodeException {
		if (!source.hasLineFormat()) {
			throw new com.mirafen.util.CodeException( (short) 37 );
		}
		lock();
		int i = source.getProperty((short) 468);
		unlock();
		// Stored 0 and 1 return as is; 2 and any other stored value return 3.
		switch (i) {
			case 0:
				return 0;
			case 1:
				return 1;
			case 2:
				return 3;
			default:
				return 3;
		}

	}

	public final int getPenWeight() throws com.mirafen.util.CodeException {
		if (!source.hasTextFormat()) {
			throw new com.mirafen.util.CodeException( (short) 37 );
		}
		lock();
		// Returns the value CellOps.getVAlign reads, the same one setVAlign writes.
		int f = CellOps.getVAlign( source );
		unlock();
		return f;
	}

	public final int getPatternFG() throws com.mirafen.util.CodeException {
		if (!source.hasFillFormat()) {
			throw new com.mirafen.util.CodeException( (short) 37 );
		}
		lock();
		// The stored property is resolved against the workbook palette, with 16777215 passed as
		// the third argument.
		int f = app.render.ObjectUtils.resolveColor( context.getWorkbook().getPalette(),source.getProperty( (short) 387 ),16777215 );
		unlock();
		return f;
	}

	public final int getPatternBG() throws com.mirafen.util.CodeException {
		if (!source.hasFillFormat()) {
			throw new com.mirafen.util.CodeException( (short) 37 );
		}
		lock();
		int i = app.render.ObjectUtils.resolveColor( context.getWorkbook().getPalette(),source.getProperty( (short) 385 ),16777215 );
		unlock();
		return i;
	}

	public final short getPattern() throws com.mirafen.util.CodeException {
		if (!source.hasFillFormat()) {
			throw new com.mirafen.util.CodeException( (short) 37 );
		}
		lock();
		short f = CellOps.getFontStyle( source );
		unlock();
		return f;
	}
	
	public final CellRef getSibling() {
		lock();
		// Asks the context for the reference registered under this object's cell data id.
		CellRef sibling = context.getObjectRef(getData().id);
		unlock();
		return sibling;
	}

	public final int getPenColor() throws com.mirafen.util.CodeException {
		if (!source.hasTextFormat()) {
			throw new com.mirafen.util.CodeException( (short) 37 );
		}
		lock();
		int f = app.render.ObjectUtils.resolveColor( context.getWorkbook().getPalette(),source.getProperty( (short) 448 ),0 );
		unlock();
		return f;
	}

	public final short getPenStyle() throws com.mirafen.util.CodeException {
		if (!source.hasTextFormat()) {
			throw new com.mirafen.util.CodeException( (short) 37 );
		}
		lock();
		// Reads the value setHAlign writes, through CellOps.getHAlign.
		short f = CellOps.getHAlign( source );
		unlock();
		return f;
	}

	public final short getLineStyle() throws com.mirafen.util.CodeException {
		if (!source.hasLineFormat()) {
			throw new com.mirafen.util.CodeException( (short) 37 );
		}
		lock();
		int i = source.getProperty( (short) 469 );
		unlock();
		// Stored 0, 1 and 2 return as is; anything else returns 1, as setLineStyle's default also
		// stores 1.
		switch (i) {
			case 0: {
				return 0;
			}
			case 1: {
				return 1;
			}
			case 2: {
				return 2;
			}
			default: {
				return 1;
			}
		}

	}

	public final short getBorderStyle() throws com.mirafen.util.CodeException {
		if (!source.hasLineFormat()) {
			throw new com.mirafen.util.CodeException( (short) 37 );
		}
		lock();
		int i = source.getProperty( (short) 465 );
		unlock();
		// Stored 1 to 4 all return 2 and 5 returns 1; 0 and unknown values return 0.
		switch (i) {
			case 0: {
				return 0;
			}
			case 1:
			case 2:
			case 3:
			case 4: {
				return 2;
			}
			case 5: {
				return 1;
			}
			default: {
				return 0;
			}
		}
	}

	/**
	 * Locks the workbook reached through context; each caller in this class pairs it with unlock.
	 */
	private void lock() {
		context.getWorkbook().lock();
	}
	
	private void unlock() {
		context.getWorkbook().unlock();
	}
	
	/**
	 * The cell data whose id identifies the object for getIndex and getSibling.
	 */
	private CellData getData() {
		return source.cellData;
	}

}
