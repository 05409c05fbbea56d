package com.mirafen.util;

import java.awt.Font;
import java.awt.font.FontRenderContext;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

/**
 * The provider CodePageUtil uses when none is set: the platform's default locale, and the default
 * font with the width of its digit '0' for every code.
 */
public final class DefaultCodePageProvider implements FormatProvider
{
	public final FormatTable createFormat (ThreadContext group, int wait, int code)
	{
		return new FormatTable (wait, code);
	}

	/**
	 * The section carries the locale's decimal and grouping separators, which text layout reads.
	 */
	public final NumberFormatSection createOperand (ThreadContext group, int wait, int code)
	{
		NumberFormatSection section = new NumberFormatSection (wait, code);
		String language = CodePageUtil.decodeKey (code);
		// A code with no language uses the default locale's separators. Otherwise the language is
		// paired with the country decoded from the same code.
		DecimalFormatSymbols symbols = DecimalFormatSymbols.getInstance (language == null ? Locale.getDefault () : new Locale (language, CodePageUtil.decodeUpperPair (code)));
		section.decimalPart = new Token (null, symbols.getDecimalSeparator ());
		section.groupingPart = new Token (null, symbols.getGroupingSeparator ());
		return section;
	}

	/**
	 * The width in pixels of the digit '0' in the default font at the screen's resolution.
	 */
	public final double valueAt (int code)
	{
		// The font size is in twentieths of a point, and points become pixels at dpi/72. Size 200
		// is 10 pt, which at 96 dpi is 10 * 96 / 72 = 13.33 px.
		float pixels = BaseValue.defaultFont.size / 20f * BaseValue.screenDpiX / 72f;
		// The font is made at size 1 and then sized with deriveFont(float), so the fractional
		// pixel size is kept.
		Font font = new Font (textAt (code), Font.PLAIN, 1).deriveFont (pixels);
		// Identity transform, antialiased, with fractional metrics, so the width need not be a
		// whole pixel.
		return font.getStringBounds ("0", new FontRenderContext (null, true, true)).getWidth ();
	}

	public final String textAt (int code)
	{
		// The same name for every code, since count() reports a single entry.
		return BaseValue.defaultFont.fontName;
	}

	/**
	 * One entry: the default font stands for every code.
	 */
	public final int count ()
	{
		return 1;
	}

	public final int getDefaultCode ()
	{
		Locale locale = Locale.getDefault ();
		// The default locale's language and country, with 0 as the third part.
		return CodePageUtil.encodeTriple (locale.getLanguage (), locale.getCountry (), (short) 0);
	}
}
