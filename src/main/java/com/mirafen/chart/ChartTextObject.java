/*
 * Chart text that ties the formula-hidden cell flag to the default format spec. Writing sets the
 * flag when PROPERTY_12 is present, based on whether the spec is the default; reading a set flag
 * restores the default spec; key 92 always resolves to that spec.
 */
package com.mirafen.chart;

import com.mirafen.util.Copyable;
import com.mirafen.util.Scope;
import com.mirafen.util.StyleUnits;
import com.mirafen.util.TransientNode;
import app.format.CellFormat3;
import app.format.PaletteProvider;
import app.format.BaseSlider;

public class ChartTextObject extends TextBase implements
		FormatSpec
{

	public ChartTextObject(PaletteProvider fg)
	{
		super(fg);

	}

	public final TransientNode copyWith(Scope q)
	{
		// The copy is built around the owner's handle as copied within the scope.
		return new ChartTextObject((ChartContainer2)CopyUtil.copyHandle((com.mirafen.util.Handle)owner, q));
	}

	public final void copy(Copyable other, Scope scope)
	{
		super.copy(other, scope);
	}

	
	final public void writeStyle(CellFormat3 format)
	{
		super.writeStyle(format);
		if (hasFlag(PROPERTY_12))
		{
			BaseSlider spec = getSpec();

			format.setFormulaHidden(spec == FormatSpec.DEFAULT_SPEC);
		}
	}

	public final void readStyle(CellFormat3 format)
			throws StyleUnits
	{
		super.readStyle(format);

		if (format.isFormulaHidden())
		{
			setSpec(FormatSpec.DEFAULT_SPEC);
		}
	}

	final public BaseSlider getStyleFor(short key)
	{

		BaseSlider result;

		switch (key)
		{
			case 92:
				result = FormatSpec.DEFAULT_SPEC;
				break;
			default:
				result = super.getStyleFor(key);
				break;
		}
		return result;
	}
}
