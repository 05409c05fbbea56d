/*
 * Loads an XML spreadsheet into a View, after checking that the document's first node is an
 * mso-application processing instruction with the expected progid. read turns each Style into a
 * CellFormat kept by ID in the styles map, and takes the default font from the style named
 * Default. It then walks each Worksheet, writing column widths, row heights, values, formulas,
 * merges and styles into the view, and reads the workbook names last. References arrive in R1C1
 * form and append rewrites them to A1 form. The file counts rows and columns from 1, while the
 * view calls get 0-based indices.
 */
package com.mirafen;

import com.mirafen.zip.Tool;

import java.awt.Color;
import java.io.IOException;
import java.io.InputStream;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class SpreadsheetXmlLoader
	{
	private View view;
	/**
	 * Maps each Style ID to its CellFormat; readStyles fills it before applyDefaultFont or any
	 * cell StyleID lookup reads it.
	 */
	private HashMap styles;

	public SpreadsheetXmlLoader(View view)
		{
		this.view=view;
		styles = new HashMap();
		}

	public final void read(InputStream inp)
		throws CellException,IOException,ParserConfigurationException,SAXException
		{
		Document doc = Tool.parseDocument(inp);
		
		// DOM gives a processing instruction's target as its node name and its data as its value,
		// so any other first node fails the check.
		Node n = doc.getFirstChild();
		
		String name = n.getNodeName();
		String value = n.getNodeValue();
		if( !(name != null && name.equalsIgnoreCase("mso-application")
		    && value != null &&  value.equalsIgnoreCase("progid=\"Excel.Sheet\"")))
			throw new ParserConfigurationException("Invalide xml,File is corrupt");

		Element root = doc.getDocumentElement();

		Element styles = Tool.getChildElement(root,"Styles");
		readStyles(styles);

		applyDefaultFont();

			// Sheets are read after the styles so that cell StyleID lookups find every style
			// already in the map, and before the names, which refer to the sheets by name.
			NodeList sheets = Tool.getChildElements(root,"Worksheet");
		readSheets(sheets);

		Element names  = Tool.getChildElement(root,"Names");
		readNamedRanges(names);
		}

	/**
	 * Copies the font name and size of the style with ID Default to the view; without that style
	 * the view's defaults stay.
	 */
	private void applyDefaultFont()
		{
		CellFormat format = (CellFormat)styles.get("Default");
		if( format != null)
			{
			String fontName = format.getFontName();
			view.setDefaultFontName(fontName);
				
			int fontSize = format.getFontSize();
			view.setDefaultFontSize(fontSize);
			}
		}


	/**
	 * Serves both the workbook's Names element and each sheet's Names; a null element is ignored
	 * and an entry without Name or RefersTo is skipped.
	 */
	private void readNamedRanges(Element root) throws CellException
		{
		if( root == null )
			return;

		NodeList namedRanges = Tool.getChildElements(root,"NamedRange");
		for(int i=0 ; i < namedRanges.getLength(); i++)
			{
			Element rangeEl = (Element)namedRanges.item(i);

			String name = Tool.getAttribute(rangeEl,"Name");
			String refersTo = Tool.getAttribute(rangeEl,"RefersTo");
			if( name == null || refersTo == null )
				continue;
			
			// assume not relative 
			String str = append(refersTo,0,0);

			// A reference marked #REF is dropped; RefersTo =Sheet1!R1C1:R2C3 passes as
			// Sheet1!$A$1:$C$2 and is kept.
			if( str.indexOf("#REF") != -1)
				continue; // incorrect range
				
			// Print_Area becomes the print area of the view's current sheet: the sheet itself for
			// sheet-level Names, the active sheet for workbook Names.
			if( name.equalsIgnoreCase("Print_Area"))
				{
				// handle print range
				view.setActiveCell(0,0);
				view.setSelection(str);
				view.setPrintArea();
				continue;
				}

			view.setDefinedName(name,str);
			}
		}


	/**
	 * Makes sheet i current with setSheet before writing to it, since the view calls below carry
	 * no sheet index. The active sheet is the last one with a WorksheetOptions/Selected element,
	 * or else sheet 0.
	 */
	private void readSheets(NodeList sheets) throws CellException
		{
		int activeSheet = 0;
		int numSheets = sheets.getLength();
		view.setNumSheets(numSheets);

		for(int i=0 ; i < sheets.getLength(); i++)
			{
			Element sheetEl = (Element)sheets.item(i);

			String name = Tool.getAttribute(sheetEl,"Name");
			view.setSheet(i);
			view.setSheetSelected(i,true);
			view.setSheetName(i,name);

			NodeList names = Tool.getChildElements(sheetEl,"Names");
			if( names != null )
				{
				for(int j=0 ; j < names.getLength(); j++)
					readNamedRanges((Element)names.item(j));
				}

			Element table = Tool.getChildElement(sheetEl,"Table");
			NodeList cols = Tool.getChildElements(table,"Column");
			if( cols != null )
				{
				// Columns count from 1; an Index attribute jumps to that column, each Column
				// element then advances by one, and an unparsable Index keeps the running count.
				int col = 1;
				for(int j=0 ; j < cols.getLength(); j++)
					{
					Element colEl = (Element)cols.item(j);
					String sIndex = Tool.getAttribute(colEl,"Index");
					if( sIndex != null ) 
						try{
						col = Integer.parseInt(sIndex);
						} catch(NumberFormatException e ){ }
					
					String sWidth = Tool.getAttribute(colEl,"Width");
					if( sWidth != null ) 
						try
							{
							double points = Double.parseDouble(sWidth);
							// Points become inches (points/72) rounded to the nearest 1/256, then
							// 1/1440-inch units: Width 48 gives 171/256 inch and 962.
							double chars = Math.floor(points/72.0*256.0+0.5)/256.0;
							view.setColWidthUnits((short)1);
							view.setColWidth(col-1, (int)(chars*1440.+0.5));
							} catch(NumberFormatException e ){ }

					col++;
					}
				}
			
			NodeList rows = Tool.getChildElements(table,"Row");
			int row = 1;
			for(int j=0 ; j < rows.getLength(); j++)
				{
				Element rowEl = (Element)rows.item(j);
				// An Index attribute sets the row number, and later rows without one continue
				// from there.
				String sRowIndex = Tool.getAttribute(rowEl,"Index");
				if( sRowIndex != null )
					try{ row = Integer.parseInt(sRowIndex); } catch (NumberFormatException e) {}

				String sHeight = Tool.getAttribute(rowEl,"Height");
				if( sHeight != null )
					try
						{
						double points = Double.parseDouble(sHeight);
						// Height 15 gives (15/72*256+0.5)/256*1440, about 302.8, stored as 303.
						double chars = (points/72.0*256.0+0.5)/256.0;
						view.setRowHeight(row-1,(int)(chars*1440.+0.5));
						} catch(NumberFormatException e ) { }

				// Cell columns restart at 1 in each row; Index jumps, and each cell then advances
				// the count by one plus its MergeAcross.
				int col = 1;
				NodeList cells = Tool.getChildElements(rowEl,"Cell");
				for(int k=0 ; k < cells.getLength(); k++)
					{
					Element cellEl = (Element)cells.item(k);

					String sIndex = Tool.getAttribute(cellEl,"Index");
					if( sIndex != null )
						try{ col = Integer.parseInt(sIndex); } catch (NumberFormatException e) {}

					Element dataEl = Tool.getChildElement(cellEl,"Data");
					if( dataEl == null) 
						dataEl = Tool.getChildElement(cellEl,"ss:Data");
					if( dataEl != null)
						{
						String value = Tool.getText(dataEl);
						Element fontEl = Tool.getChildElement(dataEl,"Font");
						
						if( fontEl != null)
							{
							String fntVal = Tool.getText(fontEl);
							value =  value + fntVal;
							}
						
						String type = Tool.getAttribute(dataEl,"Type");

						// A Number value that Double.parseDouble rejects throws
						// NumberFormatException out of read; any other Type sets no value.
						if( type.equalsIgnoreCase("String"))
							{
							view.setText(row-1,col-1,value);
							}
						else if( type.equalsIgnoreCase("Number"))
							{
							double d = Double.parseDouble(value);
							view.setNumber(row-1,col-1,d);
							}
						else if( type.equalsIgnoreCase("DateTime"))
							{
							// 1977-10-25T13:00:00.000
							SimpleDateFormat sd = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS");
							// The DateTime value is reformatted as "M/d/yyyy HH:mm:ss" and
							// handed over as text, so the view does the value conversion.
							Date d = sd.parse(value, new ParsePosition(0));
							
							sd = new SimpleDateFormat("M/d/yyyy HH:mm:ss");
							view.setTextAsValue(row-1,col-1,sd.format(d));
							}
						}
					
					String formula = Tool.getAttribute(cellEl,"Formula");
					if( formula != null )
						{
						// Relative parts resolve against this cell: =R[-1]C in the third row,
						// second column becomes B2.
						formula = append(formula,row-1,col-1);
						view.setFormula(row-1,col-1,formula);
						}

					String mergeDown = Tool.getAttribute(cellEl,"MergeDown");
					String mergeAcross = Tool.getAttribute(cellEl,"MergeAcross");
					int down = 0, across=0;
					// Integer.parseInt(null) throws NumberFormatException, so a missing count
					// stays 0. MergeAcross=2 in the first cell of row 1 merges (0,0) to (0,2), and
					// the column count then jumps to 4.
					if( mergeDown != null || mergeAcross != null)
						{
						try{ down = Integer.parseInt(mergeDown); } catch (NumberFormatException e) {}
						try{ across = Integer.parseInt(mergeAcross); } catch (NumberFormatException e) {}

						view.setSelection(row-1,col-1,row+down-1,col+across-1);
						view.mergeCell();
						}
						
					String styleId = Tool.getAttribute(cellEl,"StyleID");
					if( styleId != null )
						{
						CellFormat format = (CellFormat)styles.get(styleId);
						view.setActiveCell(row-1,col-1);
						// down and across widen the styled block too, so a merged cell's style
						// covers the whole merge.
						view.setCellFormat(format,row-1,col-1,row+down-1,col+across-1);
						}

					col += across;
					col++;	
					}
				
				String span = Tool.getAttribute(rowEl,"Span");
				// Span counts extra rows this Row stands for: Span=2 on row 5 makes the next
				// unindexed row 8. A non-numeric Span throws out of read.
				if( span != null )
					{
					int spanv = Integer.parseInt(span);
					row += spanv;
					}

				row++;
				}

			Element wsoptions = Tool.getChildElement(sheetEl,"WorksheetOptions");
			if( wsoptions != null)
				{
				Element el = Tool.getChildElement(wsoptions,"Selected");
				if( el != null )
					activeSheet = i;
				}
			}

		// Leaves the active sheet current, which a workbook-level Print_Area read afterwards
		// relies on.
		view.setSheet(activeSheet);
		view.saveWindowInfo();	
		}


	/**
	 * Rewrites each R1C1 reference in str as A1 against the 0-based cell (row, col) and returns
	 * the text after the first '='. A bracketed or empty part is relative and added to row or col;
	 * a bare number is absolute and lowered by one. With no '=' indexOf gives -1, so the whole
	 * string returns.
	 */
	private String append(String str,int row, int col) throws CellException
		{
		// Matches R then C, each optionally followed by a bracketed, signed number, so R, R3 and
		// R[-2] are all row parts.
		Pattern pattern =Pattern.compile("([R][\\[]?[\\-]?[0-9]*[\\]]?)([C][\\[]?[\\-]?[0-9]*[\\]]?)");
		Matcher matcher = pattern.matcher(str);
		// shift of positions in str caused by earlier replacements
		int delta = 0;

		while(matcher.find())
			{
			String sub = matcher.group();

			String cstr = sub.substring(sub.indexOf("R")+1,sub.indexOf("C"));
			String rstr = sub.substring(sub.indexOf("C")+1);

			// cstr holds the text between R and C and rstr the text after C; a '[' in either marks
			// that part as relative.
			boolean isCellRowRel = ( cstr.indexOf("[") != -1 ) ;
			boolean isCellColRel = ( rstr.indexOf("[") != -1);

			// drop a trailing '-' matched by the pattern
			if( sub.endsWith("-") )
				sub = sub.substring(0,sub.length()-1);

			// In =RC-R[1]C the first match is RC-, whose '-' is the minus operator; once trimmed
			// it stays in str, and at cell (0,0) the result is A1-A2.
			int idx1 = sub.indexOf("R");
			int idx2 = sub.indexOf("C");
			String subr = sub.substring(idx1+1,idx2);
			String subc = sub.substring(idx2+1,sub.length());

			if( subr != null) subr = subr.replaceAll("\\[?\\]?","");
			if( subc != null) subc = subc.replaceAll("\\[?\\]?","");
				
			// A part with no number, as in RC, means the same row or column: relative with offset
			// 0.
			if( subr == null || subr.length() ==0 )
				isCellRowRel = true;
			
			if( subc == null || subc.length() == 0)
				isCellColRel = true;
				
			int subRow = 0;
			try{ subRow = Integer.parseInt(subr); } catch (NumberFormatException e ) { }

			int subCol = 0;
			try{ subCol =Integer.parseInt(subc); } catch (NumberFormatException e )  { }

			int cellCol,cellRow;
			if( isCellRowRel )
				cellRow = row+subRow;
			else
				cellRow = subRow - 1;

			if( isCellColRel )
				cellCol = col+subCol;
			else
				cellCol = subCol - 1;

			String colString = view.formatRCNr(cellRow,cellCol,false);
			// A part without brackets is absolute, so it gets its '$': R3C2 becomes $B$3.
			int rowAt = colString.length() - String.valueOf(cellRow + 1).length();
			colString = (isCellColRel ? "" : "$") + colString.substring(0, rowAt) + (isCellRowRel ? "" : "$") + colString.substring(rowAt);

			// Only the current occurrence is replaced, at its own position.
			int at = matcher.start()+delta;
			str = str.substring(0,at) + colString + str.substring(at+sub.length());
			// Replacing R10C10 (6 characters) by $J$10 (5) moves later matches back by one.
			delta += colString.length() - sub.length();
			}
			return str.substring(str.indexOf("=")+1);
		}

	/**
	 * Replaces each occurrence of pattern, scanning on from just past each hit: compile("a-b-c",
	 * "-", "+") gives a+b+c. A null str returns null.
	 */
	public final static String compile(String str,String pattern,String replace)
		{
		if( str == null )
			return str;

		int s = 0;
		int e = 0;
		StringBuffer result = new StringBuffer();

		int sl = pattern.length();

		while ((e = str.indexOf(pattern, s)) >= 0) {
			result.append(str.substring(s, e));
			result.append(replace);
			s = e+sl;
		}
		result.append(str.substring(s));
		return new String(result);
		}


	/**
	 * Each Style gets a view CellFormat cleared with setAllDefined(false), filled by the five read
	 * methods and stored by ID; a repeated ID replaces the earlier entry.
	 */
	private void readStyles(Element root) throws CellException
		{
		NodeList styles = Tool.getChildElements(root,"Style");
		for(int i =0 ; i < styles.getLength(); i++)
			{
			Element styleEl = (Element)styles.item(i);

			String styleID = Tool.getAttribute(styleEl,"ID");
			CellFormat format = view.getCellFormat();
			format.setAllDefined(false);

			readAlignment(styleEl,format);
			readFont(styleEl,format);
			readBorders(styleEl,format);
			readNumberFormat(styleEl,format);
			readInterior(styleEl,format);

			this.styles.put(styleID,format);
			}
		}


	/**
	 * Color sets the pattern foreground and PatternColor the background; only Pattern=Solid sets a
	 * pattern, as 1.
	 */
	private void readInterior(Element styleEl,CellFormat format) throws CellException
		{
		Element interiorEl = Tool.getChildElement(styleEl,"Interior");
		if( interiorEl == null)
			return;

		String color =Tool.getAttribute(interiorEl,"Color");
		String pattern = Tool.getAttribute(interiorEl,"PatternColor");
		String patternType = Tool.getAttribute(interiorEl,"Pattern");

		if( color != null)
			format.setPatternFG(parseColor(color));

		if( pattern != null)
			format.setPatternBG(parseColor(pattern));
		
		if( "Solid".equalsIgnoreCase(patternType))
			format.setPattern((short)1);
		}

	// #RRGGBB
	private Color parseColor(String value)
		{
		int idx = value.indexOf("#");
		if( idx != -1)
			{
			int color = Integer.parseInt(value.substring(idx+1),16);
			return new Color(color);
			}

		if( value.equalsIgnoreCase("RED"))
			return Color.RED;

		return Color.BLACK;
		}


	/**
	 * Three named formats become patterns, e.g. Fixed becomes 0.00; any other Format string is
	 * passed on as written.
	 */
	private void readNumberFormat(Element styleE,CellFormat format) throws CellException
		{
		Element numberFormatEl = (Element)Tool.getChildElement(styleE,"NumberFormat");
		if( numberFormatEl == null )
			return;

		String formatStr =Tool.getAttribute(numberFormatEl,"Format");
			
		if( formatStr != null)
			{
			if( formatStr.equalsIgnoreCase("Fixed"))
				formatStr = "0.00";
			else if( formatStr.equalsIgnoreCase("General Date"))
				formatStr = "yyyy-m-d h:mm";
			else if( formatStr.equalsIgnoreCase("Short Date"))
				formatStr = "yyyy-m-d";

			format.setNumberFormat(formatStr);
			}
		}


	/**
	 * Style comes from the LineStyle and Weight strings, so Weight 1.0 matches no weighted case;
	 * Dash with Weight 2 gives 8, Continuous without Weight 7, None 0, and anything unmatched
	 * keeps 1. Only the side named by Position is set.
	 */
	private void readBorders(Element styleEl,CellFormat format) throws CellException
		{
		Element borderEl = Tool.getChildElement(styleEl,"Borders");
		if( borderEl == null )
			return;
		
		NodeList borders = Tool.getChildElements(borderEl,"Border");
		if( borders == null )
			return;
		
		for(int i=0 ; i < borders.getLength(); i++)
			{
			Element borderE = (Element)borders.item(i);
			String position =Tool.getAttribute(borderE,"Position");
			String lineStyle =Tool.getAttribute(borderE,"LineStyle");
			String weightSty =Tool.getAttribute(borderE,"Weight");
			
			int weight = 0;
			if( weightSty != null) weight = (int)Double.parseDouble(weightSty);
			int style = 1;

			if( lineStyle != null )
				{
				if( "None".equalsIgnoreCase(lineStyle))
					style = 0;
				else	if( "Continuous".equalsIgnoreCase(lineStyle) && ( weightSty == null ))
					style = 7;
				else	if( "Dot".equalsIgnoreCase(lineStyle) && ("1".equalsIgnoreCase(weightSty)))
					style = 4;
				else	if( "DashDotDot".equalsIgnoreCase(lineStyle) && ("1".equalsIgnoreCase(weightSty)))
					style = 11;
				else	if( "DashDot".equalsIgnoreCase(lineStyle) && ("1".equalsIgnoreCase(weightSty)))
					style = 9;
				else	if( "Dash".equalsIgnoreCase(lineStyle) && ("1".equalsIgnoreCase(weightSty)))
					style = 3;
				else	if( "Continuous".equalsIgnoreCase(lineStyle) && ("1".equalsIgnoreCase(weightSty)))
					style = 1;
				else	if( "DashDotDot".equalsIgnoreCase(lineStyle) && ("2".equalsIgnoreCase(weightSty)))
					style = 12;
				else	if( "SlantDashDot".equalsIgnoreCase(lineStyle) && ("2".equalsIgnoreCase(weightSty)))
					style = 13;
				else	if( "DashDot".equalsIgnoreCase(lineStyle) && ("2".equalsIgnoreCase(weightSty)))
					style = 10;
				else	if( "Dash".equalsIgnoreCase(lineStyle) && ("2".equalsIgnoreCase(weightSty)))
					style = 8;
				else	if( "Continuous".equalsIgnoreCase(lineStyle) && ("2".equalsIgnoreCase(weightSty)))
					style = 2;
				else 	if( "Continuous".equalsIgnoreCase(lineStyle) && ("3".equalsIgnoreCase(weightSty)))
					style = 5;
				else 	if( "Double".equalsIgnoreCase(lineStyle) && ("3".equalsIgnoreCase(weightSty)))
					style = 6;
				};

			String color = Tool.getAttribute(borderE,"Color");
		
			if( position != null )
				{
				if( position.equalsIgnoreCase("Top"))
					{
					format.setTopBorder((short)style);
					if( color != null) 
						format.setTopBorderColor(parseColor(color));
					}
				else if( position.equalsIgnoreCase("Bottom"))
					{
					format.setBottomBorder((short)style);
					if( color != null) 
						format.setBottomBorderColor(parseColor(color));
					}
				else if( position.equalsIgnoreCase("Left"))
					{
					format.setLeftBorder((short)style);
					if( color != null) 
						format.setLeftBorderColor(parseColor(color));
					}
				else if( position.equalsIgnoreCase("Right"))
					{
					format.setRightBorder((short)style);
					if( color != null)
						format.setRightBorderColor(parseColor(color));
					}
				}
			}
		}


	private void readFont(Element styleE,CellFormat format) throws CellException
		{
		Element fontEl = (Element)Tool.getChildElement(styleE,"Font");
		if( fontEl == null )
			return;

		String fontName = Tool.getAttribute(fontEl,"FontName");
		if( fontName != null )
			format.setFontName(fontName);
			
		String size = Tool.getAttribute(fontEl,"Size");
		if( size != null )
			{
			// The cast applies before the multiply, so Size 10.5 becomes 10*20 = 200.
			int fsize  = (int)Double.parseDouble(size)*20;
			format.setFontSize(fsize);
			}		

		String color = Tool.getAttribute(fontEl,"Color");
		if( color != null )
			format.setFontColor(parseColor(color));
				
		String bold = Tool.getAttribute(fontEl,"Bold");
		// Bold counts only when it is 1, while any Underline value turns underline on.
		if( bold != null)
			if( bold.equalsIgnoreCase("1"))
				format.setFontBold(true);
			
		String underline = Tool.getAttribute(fontEl,"Underline");
		if( underline != null )
			format.setFontUnderline(true);
		}

	/**
	 * Vertical maps Top, Center, Bottom to 0 to 2; Horizontal maps General, Left, Center, Right,
	 * Justify, Across to 0, 1, 2, 3, 5, 6; other values set nothing.
	 */
	private void readAlignment(Element styleE,CellFormat format) throws CellException
		{
		Element align = (Element)Tool.getChildElement(styleE,"Alignment");
		if( align != null)
			{
			String verticalStr = Tool.getAttribute(align,"Vertical");

			if( verticalStr != null )
				{
				if( verticalStr.equalsIgnoreCase("Top"))
					format.setVerticalAlignment((short)0);
				else if( verticalStr.equalsIgnoreCase("Center"))
					format.setVerticalAlignment((short)1);
				else if( verticalStr.equalsIgnoreCase("Bottom"))
					format.setVerticalAlignment((short)2);
				};

			String horizontalStr = Tool.getAttribute(align,"Horizontal");
			if( horizontalStr != null ) 
				{
				if( horizontalStr.equalsIgnoreCase("General"))
					format.setHorizontalAlignment((short)0);
				else	if( horizontalStr.equalsIgnoreCase("Left"))
					format.setHorizontalAlignment((short)1);
				else	if( horizontalStr.equalsIgnoreCase("Center"))
					format.setHorizontalAlignment((short)2);
				else	if( horizontalStr.equalsIgnoreCase("Right"))
					format.setHorizontalAlignment((short)3);
				else	if( horizontalStr.equalsIgnoreCase("Justify"))
					format.setHorizontalAlignment((short)5);
				else	if( horizontalStr.equalsIgnoreCase("Across"))
					format.setHorizontalAlignment((short)6);
				}
			}
		}
	}
