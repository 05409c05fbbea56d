package app.render;

import app.format.SheetEngine;
import app.format.Markable;
import app.format.PatternDef;
import app.format.PatternProperties;
import app.format.PatternStyle;
import app.format.PatternValue;

/**
Line and fill format of a drawing object.
*/
public class ChartFormat extends SheetEngine implements ShapeProperties, Markable
{
	// color properties
	protected int lineColor;		// Line color
	protected int fillColor;		// Fill color

	protected ChartObjectKind kind;
	protected short subtype;
	
	protected double rotation;
	protected FillFormat2 fillFormat;	// Fill format
	
	protected boolean getDrawingGroup;

	protected String text;

	protected DrawingHost owner;

	// 1-based index of the pattern entry in the drawing group's value pool
	private int dataIndex;

	public ChartFormat(DrawingHost owner)
	{
		super(owner);
		this.owner = owner;
    }
    
    /**
    Returns the name of the current fill pattern.
    @return name of fill pattern or null if this is not a fill pattern.
    */
	public String getName()
	{
		// Only fill patterns have a name; every other pattern type returns null.
		if(patternType != PatternProperties.fillPattern)
		{
			return null;
		}
		
		// A pattern's position in propertyOrder is also its position in the font table. If the
		// pattern is not listed, the result is null even for a fill pattern.
		for(int i=0; i<propertyOrder.length; ++i)
		{
			if(pattern == ShapeProperties.propertyOrder[i])
			{		
				return getFontTable().getPrimary(i).getName();
			}
		}
		
		return null;
	}

	public FillFormat2 getFillRef()
	{
		return fillFormat;
	}

	public String getText()
	{
		return text;
	}

	public boolean isEnabled()
	{
		return getDrawingGroup;
	}
	    
    /**
    Sets the associated fill information.
    */
    public void setPattern(PatternDef property)
    {
        super.setPattern(property);
        
	   	// The property's font table entry goes into the drawing group's value pool, and its
	   	// 1-based pool position is kept for writeDataIndex.
	   	updateDataIndex(property);
    }
    
    /**
	Makes this format use the passed fill format and turns automatic formatting on.
	
	@param format fill format to use
	*/
	public void setFillRef(FillFormat2 format)
	{
		// This also marks autoChanged, so the flag is written with the next change set.
		setAutoFormat(true);

		this.fillFormat = format; 
        
        patternType = ShapeProperties.formatTable;

		// Both setFillRef and setText with text use formatTable. Only this flag tells them apart:
		// isEnabled is false here and true after setText.
		getDrawingGroup = false;
		setChanged(PatternProperties.patternChanged, true);
	}

	public void setProperty(ChartObjectKind kind, short typeId)
	{
		setAutoFormat(true);

		this.kind = kind;
		this.subtype = typeId;

		// Written as code 4 under key 384 by writeTo.
		patternType = ShapeProperties.fontTable; 
		
		setChanged(PatternProperties.patternChanged, true);
	}

	/**
	Sets the text of the format; null turns automatic formatting off.
	*/
	public void setText(String text)
	{
		this.text = text;

		// A null text only turns automatic formatting off. patternType and getDrawingGroup are
		// left as they were, and patternChanged is not marked.
		if (text==null)
		{			
			setAutoFormat(false);
		}
		else
		{
			getDrawingGroup = true;
			patternType = ShapeProperties.formatTable;

			setChanged(PatternProperties.patternChanged, true);
			setAutoFormat(true);
		}
	}

    /**
    Returns the color of the fill pattern.
    */
	public int getForeColor()
	{		
		return ObjectUtils.resolveColor(getPalette(), fillColor, 0xFFFFFF);
	}

    /**
    Returns the fill color resolved against the palette with option 5.
    */
	public int getDefaultForeColor()
	{
		return ObjectUtils.resolveColorIndex(getPalette(), fillColor, 5);
	}

    /**
    Returns the color of the line format.
    */
	public int getBackColor()
	{
		return ObjectUtils.resolveColor(getPalette(), lineColor, 0xFFFFFF);
	}

    /**
    Returns the line color resolved against the palette with option 5.
    */
	public int getDefaultBackColor()
	{
		return ObjectUtils.resolveColorIndex(getPalette(), lineColor, 5);
	}

    /**
    Sets the fill color to the palette entry at the passed index and turns automatic formatting on.
    
    @param foreColor palette index of the fill color.
    */
	public void setForeColor(int foreColor)
	{
		setAutoFormat(true);	    		

        setForeColorRaw(foreColor);
	}

    /**
    Sets the line color to the palette entry at the passed index and turns automatic formatting on.
    
    @param foreColor palette index of the line color.
    */
	public void setBackColor(int foreColor)
	{
		setAutoFormat(true);	    		

        // The parameter is the line color index, despite its name.
        setBackColorRaw(foreColor);
	}


    /**
    Sets the automatic format flag.
    @param auto new value of the flag.
    */
	public void setAutoFormat(boolean auto)
	{
		autoFormat = auto;
		
		// Marked on every call, even when the value is unchanged.
		setChanged(PatternProperties.autoChanged, true);
	}


	/**
	Creates a new format with the same owner.
	*/
	public com.mirafen.util.TransientNode copyWith(com.mirafen.util.Scope manager) 
	{	
		// Only the owner is set here. copy transfers dataIndex and the two colors.
		ChartFormat copy = new ChartFormat(owner);
        
		return copy;
	}

	/**
	Manually sets the fields in the calling object to the fields
	taken from a reference object.
	*/
	public void copy(com.mirafen.util.Copyable ref, com.mirafen.util.Scope manager) 
	{
		super.copy(ref, manager);
        
		ChartFormat cf = (ChartFormat)ref;
        
		// The copy points at the same pool entry. kind, subtype, rotation, fillFormat, text and
		// getDrawingGroup are not copied in this class.
		dataIndex = cf.dataIndex;
		lineColor = cf.lineColor;
		fillColor = cf.fillColor;
	}

	/**
	Returns the drawing group of the owner of this object.
	*/
	public final WorkbookState getDrawingGroupRecord()
	{
		return owner.getDrawingGroup();
	}

	/**
	Returns the type code for the current kind and subtype.
	*/
	public final short getChartTypeCode()
	{
		// This is the inverse of kindOf and subtypeOf. For example, variantF with subtype 3 gives
		// 55, and kindOf(55) and subtypeOf(55) give back variantF and 3. Subtypes 3 and above
		// share one code, so 56 maps back to subtype 4.
		if(kind == ShapeProperties.variantF)
		{
			return (subtype >= 3) ? (short) 55 : (short) 51;  
		}
		else if(kind == ShapeProperties.variantG)
		{
			return (subtype >= 3) ? (short) 56 : (short) 52;  
		}
		else if(kind == ShapeProperties.variantB)
		{
			return  (subtype >= 3) ? (short) 57 : (short) 53;  
		}
		else if(kind == ShapeProperties.variantA)
		{
			return (subtype >= 3) ? (short) 58 : (short) 54;  
		}
		else if(kind == ShapeProperties.variantD)
		{
			// For variantD, subtypes 1 to 4 give 59, 61, 62 and 60. Any other subtype, like
			// variantC and unknown kinds, falls through to 63.
			if(subtype == 1)
			{
				return 59;
			}
			if(subtype == 2)
			{
				return 61;
			}
			if(subtype == 3)
			{
				return 62;
			}
			if(subtype == 4)
			{
				return 60;
			}
		}

   		return 63;	
    }


    /**
    Sets the fill color to the color that matches the RGB value passed in
    */
	public final void setForeColorRgb(int rgb)
	{
		fillColor = ObjectUtils.fromRgb(rgb);
		setChanged(PatternProperties.foreChanged, true);
	}
    
    /**
    Sets the fill color to the color at the index specified in the current color
    palette.
    */
	public final void setForeColorRaw(int index)
	{
		fillColor = ObjectUtils.fromIndex(getPalette(), index);
		setChanged(PatternProperties.foreChanged, true);
	}

    /**
    Sets the color of the line to the color that matches the RGB value passed in
    */
	public final void setBackColorRgb(int rgb)
	{
		lineColor = ObjectUtils.fromRgb(rgb);
		setChanged(PatternProperties.backChanged, true);
	}
    
    /**
    Sets the color of the line to the color at the index specified in the current color
    palette.
    */
	public final void setBackColorRaw(int index)
	{
		lineColor = ObjectUtils.fromIndex(getPalette(), index);
		setChanged(PatternProperties.backChanged, true);
	}

	public final void setPatternId(short id) throws com.mirafen.util.StyleUnits
	{
		// Ids 65 to 88 select a fill reference, 89 clears the text, the hatch range selects a kind
		// and subtype, and everything else goes to the superclass. kindOf and subtypeOf accept
		// only 51 to 64 and throw UI for any other id.
		if(PatternStyle.isCode65To88(id))
		{
			setFillRef(fillRefFor(id));
		}
		else if(PatternStyle.isCode89(id))
		{
			setText(null);
		}
		else if(PatternStyle.isHatchRange(id))
		{
			setProperty(kindOf(id), subtypeOf(id));
		}
		else
		{
			super.setPatternId(id);
		}
	}

	public void checkSpec(com.mirafen.util.FormatSetter value) throws com.mirafen.util.StyleUnits
	{		
		try
		{
			super.checkSpec(value);
		}
		catch(com.mirafen.util.StyleUnits ex)
		{
			// The rejection is ignored only for PatternValue values; any other value gets the
			// exception rethrown.
			if(!(value instanceof PatternValue))
				throw ex;
		}
		
	}
	
	protected void updateDataIndex(PatternDef property)
	{
		CellValue existing = new CellValue(getFontTable().getPrimary(propertyIndex(property)));

		// Stored 1-based: a pool position of 0 becomes dataIndex 1.
		dataIndex = 1+getDrawingGroupRecord().images.add(existing);
	}

	public static final int propertyIndex(PatternDef property)
	{
		for(int i=0; i<ShapeProperties.propertyOrder.length; ++i)
		{
			if(property == propertyOrder[i])
			{
				return i;
			}
		}

		// A property not found maps to index 0, the first font table entry.
		return 0;
	}

	/**
	Loads the dataIndex field of this format from the passed PropertyStore
	and sets the pattern from the referenced pool entry.
	*/
    protected void readDataIndex(PropertyStore values)
    {
        // Same key that writeDataIndex uses.
        dataIndex = values.getRaw((short) 390);

		// Converts the 1-based index back to a pool position, so the stored value must be at least
		// 1.
		CellValue od = getDrawingGroupRecord().images.getAt(dataIndex-1);
        
		// The font table position of the pooled buffer selects the pattern in propertyOrder. This
		// relies on both lists keeping the same order.
		pattern = ShapeProperties.propertyOrder[ getFontTable().indexOf(od.getValueBuffer()) ];        
    }
    
	/**
	Saves the dataIndex field of this format to the passed PropertyStore.
	*/
    protected void writeDataIndex(PropertyStore values)
    {
        values.setInt((short) 390, dataIndex);
    }
	

	/**
	Returns the font table of the drawing group.
	*/
	protected final CellRegistry getFontTable()
	{
		return CellRegistry.forSheet(getDrawingGroupRecord().getContext());
	}

	protected final ChartObjectKind kindOf(short id) throws com.mirafen.util.StyleUnits
	{
		switch(id)
		{
			case 51:
			case 55:
				return variantF;
			case 52:
			case 56:
				return variantG;
			case 53:
			case 57:
				return variantB;
			case 54:
			case 58:
				return variantA;
			case 59:
			case 60:
			case 61:
			case 62:
				return variantD;
			case 63:
			case 64:
				return variantC;		
		}

		// Only ids 51 to 64 have a kind.
		throw new com.mirafen.util.StyleUnits();
	}

	protected final short subtypeOf(short id) throws com.mirafen.util.StyleUnits
	{
		switch(id)
		{
			case 51:
			case 52:
			case 53:
			case 59:
				return 1;
			case 54:
			case 61:
			case 63:
			case 64:
				return 2;
			case 55:
			case 62:
				return 3;
			case 56:
			case 57:
			case 58:
			case 60:
				return 4;		
		}
		
		throw new com.mirafen.util.StyleUnits();
	}

    /**
    Returns the PatternDef instance that manages the property with the passed id
    */
    public final PatternDef patternForId(short id) throws com.mirafen.util.StyleUnits
	{
		switch(id)
		{
			case 19:                    return ShapeProperties.borderWidthProp;                    
			case 20:               return ShapeProperties.borderStyleProp;
			case 21:               return ShapeProperties.borderColorProp;
			case 22:               return ShapeProperties.fontSizeProp;
			case 23:               return ShapeProperties.fontBoldProp;
			case 24:               return ShapeProperties.fontItalicProp;
			case 25:               return ShapeProperties.textProp;
			case 26:               return ShapeProperties.fillProp;
			case 27:                 return ShapeProperties.anchorProp;
			case 28:              return ShapeProperties.zOrderProp;
			case 29:               return ShapeProperties.hiddenProp;
			case 30:            return ShapeProperties.widthProp;
			case 31:            return ShapeProperties.visibleProp;
			case 32:          return ShapeProperties.lineWidthProp;
			case 33:                   return ShapeProperties.flipProp;
			case 34:                   return ShapeProperties.leftProp;
			case 35:                   return ShapeProperties.topProp;
			case 36:                   return ShapeProperties.shadowProp;
			case 37:                   return ShapeProperties.rotationProp;
			case 38:                   return ShapeProperties.gradientProp;
			case 39:                   return ShapeProperties.heightProp;
			case 40:                   return ShapeProperties.alignProp;
			case 41:                   return ShapeProperties.linkProp;
			case 42:                   return ShapeProperties.opacityProp;
			case 43:                   return ShapeProperties.colorProp;
			case 44:                   return ShapeProperties.lockedProp;
			case 45:                   return ShapeProperties.arrowProp;
			case 46:                   return ShapeProperties.offsetYProp;
			case 47:                   return ShapeProperties.dashProp;
			case 48:                   return ShapeProperties.offsetXProp;
			case 49:                   return ShapeProperties.textureProp;
						
		}
		
        // Ids 19 to 49 are handled here; other ids are resolved by the superclass.
        return super.patternForId(id);
	}

	protected final FillFormat2 fillRefFor(short id) throws com.mirafen.util.StyleUnits
	{
		switch(id)
		{
			case 65:               return ShapeProperties.idRef;
			case 66: 			   return ShapeProperties.dataRef;
			case 67:            return ShapeProperties.styleRef;
			case 68:                return ShapeProperties.formulaRef;
			case 69:     return ShapeProperties.scriptRef;
			case 70:            return ShapeProperties.ownerRef;
			case 71:       return ShapeProperties.hyperlinkRef;
			case 72:              return ShapeProperties.sizeRef;
			case 73: 		   return ShapeProperties.commentRef;
			case 74:              return ShapeProperties.valueRef;
			case 75:              return ShapeProperties.groupRef;
			case 76:     return ShapeProperties.contentRef;
			case 77: return ShapeProperties.rangeRef;
			case 78:        return ShapeProperties.labelRef;
			case 79: return ShapeProperties.captionRef;
			case 80:    return ShapeProperties.chartRef;  
			case 81:             return ShapeProperties.pictureRef;
			case 82:		   return ShapeProperties.indexRef;
			case 83: return ShapeProperties.macroRef;
			case 84: 			   return ShapeProperties.panelRef;
			case 85:        return ShapeProperties.tooltipRef;
			case 86:           return ShapeProperties.frameRef;
			case 87:          return ShapeProperties.targetRef;
			case 88:          return ShapeProperties.sourceRef;
		}
		
        // Only ids 65 to 88 have a fill reference.
        throw new com.mirafen.util.StyleUnits();
	}

    public final void writeChangesTo(PropertyStore values)
    {
        writeTo(values, false);
    }
    
	/**
	Writes the format to the passed PropertyStore.
    
	@param values PropertyStore to write to.
	@param copy true to include all properties
	*/
    public final void writeTo(PropertyStore values, boolean copy) 
    {
        // With copy true every field is written whatever its change flag. writeChangesTo passes
        // false so that only marked fields are written.
        if (copy || isSet(PatternProperties.autoChanged))
        {
            values.setFlag((short) 443, autoFormat);
        }
        
        if (copy || isSet(PatternProperties.patternChanged))
        {            
            // Codes under key 384: fillNone 0, fillPattern 1, formatTable 2, colorTable 3,
            // fontTable 4, anything else 0. readFrom maps them back.
            if(patternType == PatternProperties.fillNone) 
            {
                values.setRaw((short) 384, 0);
            }
            else if(patternType == PatternProperties.fillPattern)
            {
                // Only fill patterns write the pool index under 390 and the name under 391. The
                // name is null when the pattern is not in propertyOrder.
                writeDataIndex(values);

                values.setRaw((short) 384, 1);
                values.setString((short) 391, getName());
            }
            else if(patternType == ShapeProperties.fontTable) 
            {
                values.setRaw((short) 384, 4);
            }
            else if(patternType == ShapeProperties.formatTable) 
            {
                values.setRaw((short) 384, 2);
            }
            else if(patternType == ShapeProperties.colorTable) 
            {
                values.setRaw((short) 384, 3);
            }
            else
            {
                values.setRaw((short) 384, 0);
            }            
        }

        if (copy || isSet(PatternProperties.backChanged))
        {
            values.setRaw((short) 385, lineColor);
        }

        if (copy || isSet(PatternProperties.foreChanged))
        {
            values.setRaw((short) 387, fillColor);
        }
        
        // Rotation goes to both 386 and 388, but readFrom reads only 386.
        if (copy || isSet(ShapeProperties.propertyTable))
        {
            values.setDouble((short) 386, rotation);
            values.setDouble((short) 388, rotation);
        }
    }


	/**
	Loads the format from the passed PropertyStore.
	*/
    public final void readFrom(PropertyStore props)
    {
        // Every change flag is marked, so a later writeChangesTo writes all loaded fields.
        setChanged(PatternProperties.autoChanged, true);
        setChanged(PatternProperties.patternChanged, true);
        setChanged(PatternProperties.changeAll, true);
        
        setChanged(PatternProperties.foreChanged, true);
        setChanged(PatternProperties.backChanged, true);
        setChanged(ShapeProperties.propertyTable, true);
        
        autoFormat = props.hasFlag((short) 443);
		
		lineColor = props.getRaw((short) 385);
		fillColor = props.getRaw((short) 387);
        
        // Codes 5, 6 and any other unknown code leave patternType unchanged. Code 7 loads as
        // fontTable, which is written back as 4.
        switch(props.getRaw((short) 384))
        {
            case 0:
                patternType = PatternProperties.fillNone;
                break;
            case 1:
                // The pool index is read only for fill patterns, and it needs the owner's drawing
                // group to be available.
                readDataIndex(props);
                patternType = PatternProperties.fillPattern;
                break;
            case 2:
                patternType = ShapeProperties.formatTable;
                break;
            case 3:
                patternType = ShapeProperties.colorTable;
                break;
            case 4:
            case 7:
                patternType = ShapeProperties.fontTable;
                break;
        }

		rotation = props.getDouble((short) 386);        
    }
}
