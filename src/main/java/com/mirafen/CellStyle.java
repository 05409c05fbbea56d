/*
 * Holds a cell's formatting settings as plain fields, most of them boolean flags, together with a
 * BorderSpec and the AxisMetrics it was created for, and turns them into a CellFormat. Callers
 * fill the fields through the setters. toCellFormat then reads them inside a workbook batch, where
 * some flags act as gates deciding which values reach the CellFormat, and int indexes are resolved
 * to colors through the workbook palette. copy and copyFrom assign a fixed group of fields from
 * another instance, and equalsValue compares that same group. The workbook is reached through the
 * AxisMetrics, so getContext and toCellFormat need a non-null table.
 */
package com.mirafen;

import com.mirafen.util.BaseValue;

public class CellStyle extends com.mirafen.util.BaseValue
{
	/**
	 * The table passed to the constructor; getBottomBorder returns it and getContext reaches the
	 * workbook through it. Being transient, default Java serialization skips it.
	 */
	private final transient AxisMetrics t;
	/**
	 * Per-side border styles and palette color indexes, read by toCellFormat only when
	 * shrinkEnabled is set. The instance is created once and never replaced, so copy and copyFrom
	 * overwrite its contents in place.
	 */
	private final app.format.BorderSpec borderColor;

	/**
	 * In toCellFormat, fontBold gates the alignment group, where fontColor, fontItalic and
	 * fontSize each enable one setter; hidden and horizontalAlignment are not read there.
	 */
	private boolean fontBold, fontColor, fontItalic, fontSize, fontStrikeout, fontUnderline, hidden, horizontalAlignment;
	/**
	 * Narrowed to short when passed to the CellFormat as horizontal (leftBorder) and vertical
	 * (leftBorderColor) alignment, so values outside the short range wrap.
	 */
	private int leftBorder, leftBorderColor;
	private boolean locked;
	private int pattern, patternBG;
	private boolean patternFG, rightBorder, rightBorderColor;
	/**
	 * Passed as the value format of the CellFormat when rightBorder is true; it is null until
	 * setTopBorder is called.
	 */
	private com.mirafen.util.CellRecord topBorder;
	/**
	 * topBorderColor gates the font group of toCellFormat; inside it valueFormat gates italic and
	 * bold, with verticalAlignment and boldEnabled choosing which of the two is applied.
	 */
	private boolean topBorderColor, valueFormat, verticalAlignment, wordWrap, boldEnabled;
	private boolean boldValue, strikeoutEnabled, underlineEnabled, colorEnabled, fontEnabled;
	private boolean bgEnabled, gridEnabled, dataEnabled, printEnabled, shadowEnabled, outlineEnabled;
	private boolean shrinkEnabled, protectedEnabled, hiddenEnabled, lockedEnabled, wrapEnabled;
	/**
	 * Handed to the CellFormat as the font size when topBorderColor and fontEnabled are both set.
	 */
	private int rotation;
	/**
	 * Only compared with zero: any nonzero value turns font underline on in toCellFormat, and zero
	 * turns it off.
	 */
	private short borderStyle;
	/**
	 * Palette index for the font color, used when wrapEnabled is set in the font group.
	 */
	private int indentLevel;
	/**
	 * horizontalMode becomes the fill pattern (under bgEnabled); verticalMode and orientation are
	 * palette indexes for the pattern foreground (gridEnabled) and background (dataEnabled).
	 */
	private byte horizontalMode, verticalMode, orientation;
	/**
	 * Under lockedEnabled, hiddenSet decides whether lockedValue is applied as the locked state,
	 * and protectedSet whether hiddenValue is applied as the hidden state.
	 */
	private boolean hiddenSet, protectedSet, lockedValue, hiddenValue;
	
	public CellStyle(final AxisMetrics table)
	{
		borderColor = new app.format.BorderSpec();
		t = table;
	}
	
	/**
	 * Throws NullPointerException if the table given to the constructor was null.
	 */
	public final Workbook getContext() { return getBottomBorder().getWorkbook(); }
	
	public final AxisMetrics getBottomBorder()
	{
		return t;
	}

	public final app.format.BorderSpec getBottomBorderColor()
	{
		return borderColor;
	}
	public final void setFontBold(final boolean b)
	{
		fontBold = b;
	}

	public final boolean getFontBold()
	{
		return fontBold;
	}

	public final void setFontColor(final boolean b)
	{
		fontColor = b;
	}

	public final boolean getFontColor()
	{
		return fontColor;
	}

	public final void setFontItalic(final boolean b)
	{
		fontItalic = b;
	}

	public final boolean getFontItalic()
	{
		return fontItalic;
	}

	public final void setFontSize(final boolean b)
	{
		fontSize = b;
	}

	public final boolean getFontSize()
	{
		return fontSize;
	}

	public final void setFontStrikeout(final boolean b)
	{
		fontStrikeout = b;
	}

	public final boolean getFontStrikeout()
	{
		return fontStrikeout;
	}

	public final void setFontUnderline(final boolean b)
	{
		fontUnderline = b;
	}

	public final boolean getFontUnderline()
	{
		return fontUnderline;
	}

	public final void setHidden(final boolean b)
	{
		hidden = b;
	}

	public final boolean getHidden()
	{
		return hidden;
	}

	public final void setHorizontalAlignment(final boolean b)
	{
		horizontalAlignment = b;
	}

	public final boolean getHorizontalAlignment()
	{
		return horizontalAlignment;
	}

	public final void setLeftBorder(final int i)
	{
		leftBorder = i;
	}

	public final int getLeftBorder()
	{
		return leftBorder;
	}

	public final void setLeftBorderColor(final int i)
	{
		leftBorderColor = i;
	}

	public final int getLeftBorderColor()
	{
		return leftBorderColor;
	}

	public final void setLocked(final boolean b)
	{
		locked = b;
	}

	public final boolean getLocked()
	{
		return locked;
	}

	public final void setPattern(final int i)
	{
		pattern = i;
	}

	public final int getPattern()
	{
		return pattern;
	}

	public final void setPatternBG(final int i)
	{
		patternBG = i;
	}

	public final int getPatternBG()
	{
		return patternBG;
	}

	public final void setPatternFG(final boolean b)
	{
		patternFG = b;
	}

	public final boolean isPatternFG()
	{
		return patternFG;
	}

	public final void setRightBorder(final boolean b)
	{
		rightBorder = b;
	}

	public final boolean getRightBorder()
	{
		return rightBorder;
	}

	public final void setRightBorderColor(final boolean b)
	{
		rightBorderColor = b;
	}

	public final boolean getRightBorderColor()
	{
		return rightBorderColor;
	}

	public final void setTopBorder(final com.mirafen.util.CellRecord r)
	{
		topBorder = r;
	}

	public final com.mirafen.util.CellRecord getTopBorder()
	{
		return topBorder;
	}

	public final void setTopBorderColor(final boolean b)
	{
		topBorderColor = b;
	}

	public final boolean getTopBorderColor()
	{
		return topBorderColor;
	}

	public final void setValueFormat(final boolean b)
	{
		valueFormat = b;
	}

	public final boolean getValueFormat()
	{
		return valueFormat;
	}

	public final void setVerticalAlignment(final boolean b)
	{
		verticalAlignment = b;
	}

	public final boolean getVerticalAlignment()
	{
		return verticalAlignment;
	}

	public final void setWordWrap(final boolean b)
	{
		wordWrap = b;
		// Sets verticalAlignment, which toCellFormat uses as the gate for sending wordWrap as
		// italic, so the stored value is applied once valueFormat and topBorderColor are also set.
		setVerticalAlignment(true);
	}

	public final boolean getWordWrap()
	{
		return wordWrap;
	}

	public final void setBoldEnabled(final boolean b)
	{
		boldEnabled = b;
	}

	public final boolean isBoldEnabled()
	{
		return boldEnabled;
	}

	public final void setBoldValue(final boolean b)
	{
		boldValue = b;
		// Enabling bold together with the value lets toCellFormat pass boldValue on, provided
		// valueFormat and topBorderColor are set; a later setBoldEnabled(false) disables it again.
		setBoldEnabled(true);
	}

	public final boolean isBoldValue()
	{
		return boldValue;
	}

	public final void setStrikeoutEnabled(final boolean b)
	{
		strikeoutEnabled = b;
	}

	public final boolean isStrikeoutEnabled()
	{
		return strikeoutEnabled;
	}

	public final void setUnderlineEnabled(final boolean b)
	{
		underlineEnabled = b;
	}

	public final boolean isUnderlineEnabled()
	{
		return underlineEnabled;
	}

	public final void setColorEnabled(final boolean b)
	{
		colorEnabled = b;
	}

	public final boolean isColorEnabled()
	{
		return colorEnabled;
	}

	public final void setFontEnabled(final boolean b)
	{
		fontEnabled = b;
	}

	public final boolean isFontEnabled()
	{
		return fontEnabled;
	}

	public final void setRotation(final int i)
	{
		rotation = i;
	}

	public final int getRotation()
	{
		return rotation;
	}

	public final void setBorderStyle(final short i)
	{
		borderStyle = i;
	}

	public final short getBorderStyle()
	{
		return borderStyle;
	}

	public final void setWrapEnabled(final boolean b)
	{
		wrapEnabled = b;
	}

	public final boolean isWrapEnabled()
	{
		return wrapEnabled;
	}

	public final void setIndentLevel(final int i)
	{
		indentLevel = i;
	}

	public final int getIndentLevel()
	{
		return indentLevel;
	}

	public final void setShrinkEnabled(final boolean b)
	{
		shrinkEnabled = b;
	}

	public final boolean isShrinkEnabled()
	{
		return shrinkEnabled;
	}

	public final void setProtectedEnabled(final boolean b)
	{
		protectedEnabled = b;
	}

	public final boolean isProtectedEnabled()
	{
		return protectedEnabled;
	}

	public final void setHiddenEnabled(final boolean b)
	{
		hiddenEnabled = b;
	}

	public final boolean isHiddenEnabled()
	{
		return hiddenEnabled;
	}

	public final void setPrintEnabled(final boolean b)
	{
		printEnabled = b;
	}

	public final boolean isPrintEnabled()
	{
		return printEnabled;
	}

	public final void setShadowEnabled(final boolean b)
	{
		shadowEnabled = b;
	}

	public final boolean isShadowEnabled()
	{
		return shadowEnabled;
	}

	public final void setOutlineEnabled(final boolean b)
	{
		outlineEnabled = b;
	}

	public final boolean isOutlineEnabled()
	{
		return outlineEnabled;
	}

	public final void setBgEnabled(final boolean b)
	{
		bgEnabled = b;
	}

	public final boolean isBgEnabled()
	{
		return bgEnabled;
	}

	public final void setGridEnabled(final boolean b)
	{
		gridEnabled = b;
	}

	public final boolean isGridEnabled()
	{
		return gridEnabled;
	}

	public final void setDataEnabled(final boolean b)
	{
		dataEnabled = b;
	}

	public final boolean isDataEnabled()
	{
		return dataEnabled;
	}

	public final void setHorizontalMode(final byte i)
	{
		horizontalMode = i;
	}

	public final byte getHorizontalMode()
	{
		return horizontalMode;
	}

	public final void setVerticalMode(final byte i)
	{
		verticalMode = i;
	}

	public final byte getVerticalMode()
	{
		return verticalMode;
	}

	public final void setOrientation(final byte i)
	{
		orientation = i;
	}

	public final byte getOrientation()
	{
		return orientation;
	}

	public final void setLockedEnabled(final boolean b)
	{
		lockedEnabled = b;
	}

	public final boolean isLockedEnabled()
	{
		return lockedEnabled;
	}

	public final void setLockedValue(final boolean b)
	{
		lockedValue = b;
	}

	public final boolean isLockedValue()
	{
		return lockedValue;
	}

	public final void setHiddenValue(final boolean b)
	{
		hiddenValue = b;
	}

	public final boolean isHiddenValue()
	{
		return hiddenValue;
	}

	public final void setHiddenSet(final boolean b)
	{
		hiddenSet = b;
	}

	public final boolean isHiddenSet()
	{
		return hiddenSet;
	}

	public final void setProtectedSet(final boolean b)
	{
		protectedSet = b;
	}

	public final boolean isProtectedSet()
	{
		return protectedSet;
	}
	
	/**
	 * Casts the source to CellStyle, so any other BaseValue raises ClassCastException; it assigns
	 * the same fields as copyFrom.
	 */
	public void copy(BaseValue other, com.mirafen.util.Scope to)
	{
		final CellStyle cs = (CellStyle)other;
		topBorderColor = cs.topBorderColor;
		valueFormat = cs.valueFormat;
		verticalAlignment = cs.verticalAlignment;
		wordWrap = cs.wordWrap;
		boldEnabled = cs.boldEnabled;
		boldValue = cs.boldValue;
		strikeoutEnabled = cs.strikeoutEnabled;
		underlineEnabled = cs.underlineEnabled;
		colorEnabled = cs.colorEnabled;
		borderStyle = cs.borderStyle;
		wrapEnabled = cs.wrapEnabled;
		indentLevel = cs.indentLevel;
		shrinkEnabled = cs.shrinkEnabled;
		protectedEnabled = cs.protectedEnabled;
		hiddenEnabled = cs.hiddenEnabled;
		printEnabled = cs.printEnabled;
		shadowEnabled = cs.shadowEnabled;
		// borderColor is final, so the source's border values are transferred into this style's
		// own BorderSpec instead of sharing the reference.
		borderColor.copy(cs.borderColor);
		outlineEnabled = cs.outlineEnabled;
		bgEnabled = cs.bgEnabled;
		gridEnabled = cs.gridEnabled;
		dataEnabled = cs.dataEnabled;
		horizontalMode = cs.horizontalMode;
		verticalMode = cs.verticalMode;
		orientation = cs.orientation;
	}
	
	/**
	 * Builds a new CellFormat inside a workbook batch. endBatch sits in finally, so every
	 * beginBatch is paired even on failure. Any Throwable is passed on to the caller, wrapped in a
	 * RuntimeException when it is a checked exception.
	 */
	public CellFormat toCellFormat()
	{
		final Workbook wb = getContext();
		wb.beginBatch();
		CellFormat fmt = null;
		try
		{
			// The format starts as a CellFormat for the same table with four zero arguments; every
			// later change is conditional, so a style whose gates are all false returns this
			// starting format.
			fmt = new CellFormat(t, 0,0,0,0);
			// Fetched once; each int color index below (indentLevel, the four border colors,
			// verticalMode, orientation) is resolved through it.
			final app.format.Palette pal = wb.getPalette();
			if( getRightBorder() )
			{
				fmt.setValueFormat( getTopBorder() );
			}
			if( getTopBorderColor() )
			{
				if( isFontEnabled() )
					fmt.setFontSize( getRotation() );
				if( getValueFormat() )
				{
					if( getVerticalAlignment() )
						fmt.setFontItalic( getWordWrap() );
					if( isBoldEnabled() )
						fmt.setFontBold( isBoldValue() );
				}
				if( isStrikeoutEnabled() )
					fmt.setFontStrikeout( isUnderlineEnabled() );
				if( isColorEnabled() )
					fmt.setFontUnderline( getBorderStyle() != 0 );
				if( isWrapEnabled() )
					fmt.setFontColor( pal.getColor( getIndentLevel() ) );
			}
				
			
			if( getFontBold() )
			{
				if( getFontColor() )
					fmt.setHorizontalAlignment( ( short )getLeftBorder() );
				if( getFontItalic() )
					fmt.setVerticalAlignment( ( short )getLeftBorderColor() );
				if( getFontSize() )
					fmt.setWordWrap( getLocked() );
			}
			// Each border side sets both its style and its palette color, gated by
			// protectedEnabled (top), hiddenEnabled (left), printEnabled (bottom) and
			// shadowEnabled (right).
			if( isShrinkEnabled() )
			{
				final app.format.BorderSpec bspec = getBottomBorderColor();
				if( isProtectedEnabled() )
				{
					fmt.setTopBorder( ( short )bspec.topStyle );
					fmt.setTopBorderColor( pal.getColor( bspec.topColor ) );
				}
				if( isHiddenEnabled() )
				{
					fmt.setLeftBorder( ( short )bspec.leftStyle );
					fmt.setLeftBorderColor( pal.getColor( bspec.leftColor ) );
				}
				if( isPrintEnabled() )
				{
					fmt.setBottomBorder( ( short )bspec.bottomStyle );
					fmt.setBottomBorderColor( pal.getColor( bspec.bottomColor ) );
				}
				if( isShadowEnabled() )
				{
					fmt.setRightBorder( ( short )bspec.rightStyle );
					fmt.setRightBorderColor( pal.getColor( bspec.rightColor ) );
				}
			}
			if( isBgEnabled() )
				fmt.setPattern( ( short )getHorizontalMode() ); 
			if( isGridEnabled() )
				fmt.setPatternFG( pal.getColor( getVerticalMode() ) );
			if( isDataEnabled() )
				fmt.setPatternBG( pal.getColor( getOrientation() ) );
			// lockedEnabled is the outer gate; while it is false, hiddenSet and protectedSet have
			// no effect.
			if( isLockedEnabled() )
			{
				if( isHiddenSet() )
					fmt.setLocked( isLockedValue() );
				if( isProtectedSet() )
					fmt.setHidden( isHiddenValue() );
			}
		}
		catch( final Throwable t )
		{
			if( t instanceof RuntimeException )
				throw ( RuntimeException )t;
			if( t instanceof Error )
				throw ( Error )t;
			throw new RuntimeException( t );
		}
		finally
		{
			wb.endBatch();
		}
		return fmt;
	}

	/**
	 * Assigns field by field, so a null argument raises NullPointerException at the first read.
	 * Fields not assigned here, such as fontBold, topBorder, rotation and the lock settings, keep
	 * this instance's values.
	 */
	public final void copyFrom( final CellStyle from )
	{
		topBorderColor = from.topBorderColor;
		valueFormat = from.valueFormat;
		verticalAlignment = from.verticalAlignment;
		wordWrap = from.wordWrap;
		boldEnabled = from.boldEnabled;
		boldValue = from.boldValue;
		strikeoutEnabled = from.strikeoutEnabled;
		underlineEnabled = from.underlineEnabled;
		colorEnabled = from.colorEnabled;
		borderStyle = from.borderStyle;
		wrapEnabled = from.wrapEnabled;
		indentLevel = from.indentLevel;
		shrinkEnabled = from.shrinkEnabled;
		protectedEnabled = from.protectedEnabled;
		hiddenEnabled = from.hiddenEnabled;
		printEnabled = from.printEnabled;
		shadowEnabled = from.shadowEnabled;
		borderColor.copy( from.borderColor );
		outlineEnabled = from.outlineEnabled;
		bgEnabled = from.bgEnabled;
		gridEnabled = from.gridEnabled;
		dataEnabled = from.dataEnabled;
		horizontalMode = from.horizontalMode;
		verticalMode = from.verticalMode;
		orientation = from.orientation;
	}

	/**
	 * Returns false for null or any non-CellStyle; otherwise compares exactly the fields copyFrom
	 * assigns, using BorderSpec.equalsSpec for the border values.
	 */
	public boolean equalsValue( BaseValue other )
	{
		if( !( other instanceof CellStyle) )
			return false;
		final CellStyle cs = ( CellStyle )other;
		return topBorderColor == cs.topBorderColor &&
			valueFormat == cs.valueFormat &&
			verticalAlignment == cs.verticalAlignment &&
			wordWrap == cs.wordWrap &&
			boldEnabled == cs.boldEnabled &&
			boldValue == cs.boldValue &&
			strikeoutEnabled == cs.strikeoutEnabled &&
			underlineEnabled == cs.underlineEnabled &&
			colorEnabled == cs.colorEnabled &&
			borderStyle == cs.borderStyle &&
			wrapEnabled == cs.wrapEnabled &&
			indentLevel == cs.indentLevel &&
			shrinkEnabled == cs.shrinkEnabled &&
			protectedEnabled == cs.protectedEnabled &&
			hiddenEnabled == cs.hiddenEnabled &&
			printEnabled == cs.printEnabled &&
			shadowEnabled == cs.shadowEnabled &&
			borderColor.equalsSpec( cs.borderColor ) &&
			outlineEnabled == cs.outlineEnabled &&
			bgEnabled == cs.bgEnabled &&
			gridEnabled == cs.gridEnabled &&
			dataEnabled == cs.dataEnabled &&
			horizontalMode == cs.horizontalMode &&
			verticalMode == cs.verticalMode &&
			orientation == cs.orientation;
	}
}
