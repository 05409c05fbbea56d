/*
 * Describes a font by size, style flags, charset and name. It supports equality testing, copying
 * and cloning within a Scope. acquireHandle creates a FontHandle on first use and updates it on
 * every call, and releaseHandle drops it. An optional FontSpec extension marks a chart font;
 * getBasis creates it, copies carry their own instance, and normalize uses it to restore a scaled
 * size. fromMetrics and scaleToPixels build a Style from a ThreadContext's code page.
 */
package app.format;

import com.mirafen.util.BaseValue;
import com.mirafen.util.CodePageUtil;
import com.mirafen.util.Copyable;
import com.mirafen.util.IndexedNode;
import com.mirafen.util.Scope;
import com.mirafen.util.ThreadContext;
import com.mirafen.util.TransientNode;

public class Style extends IndexedNode
{
  public int size;
  public boolean bold;
  public boolean italic;
  public boolean underline;
  public boolean shadow;
  public boolean strikethrough;
  public boolean outline;
  public String fontName;
  public int colorIndex;
  /**
   * Starts at 4, but setFont and both font constructors set it to 0.
   */
  public int charset = 4;

  /**
   * Null until acquireHandle; it is not copied by copy or cloneFor.
   */
  private FontHandle handle;

  public Style()
  {
  }

  public Style(String fontName, int size, boolean bold, boolean italic)
  {
    setFont(size, fontName, bold, italic);
  }

  /**
   * The scope does not affect the result; copy gives the clone its own FontSpec when one exists.
   */
  public final TransientNode cloneFor(Scope scope)
  {
    Style localW = new Style();
    localW.copy(this);
    return localW;
  }

  /**
   * Returns 0 when equal and 1 otherwise. colorIndex and extension are not compared, and fontName
   * must be non-null on this side or equals throws NullPointerException.
   */
  public final int compareWith(BaseValue paramJMZ, Scope scope)
  {
    Style oth = (Style)paramJMZ;
    return (size == oth.size) && (bold == oth.bold) && (italic == oth.italic) && (underline == oth.underline) && (strikethrough == oth.strikethrough) && (outline == oth.outline) && (shadow == oth.shadow) && (charset == oth.charset) && (fontName.equals(oth.fontName)) ? 0 : 1;
  }

  /**
   * colorIndex and the handle are not copied; the extension becomes a new FontSpec built from the
   * source's.
   */
  public final void copy(BaseValue paramJMZ)
  {
    Style localW = (Style)paramJMZ;
    size = localW.size;
    bold = localW.bold;
    italic = localW.italic;
    underline = localW.underline;
    strikethrough = localW.strikethrough;
    outline = localW.outline;
    shadow = localW.shadow;
    charset = localW.charset;
    fontName = localW.fontName;
    extension = localW.extension == null ? null : new FontSpec(localW.extension);
  }

  public final boolean isBold()
  {
    return bold;
  }

  public final int getCharset()
  {
    return charset;
  }

  public final boolean isItalic()
  {
    return italic;
  }

  public final String getFontName()
  {
    return fontName;
  }

  /**
   * Scales paramInt by size over 2000 with rounding to nearest. For example, size 200 and paramInt
   * 96 give (19200 + 1000) / 2000 = 10.
   */
  public final int toPixels(int paramInt)
  {
    return (size * paramInt + 1000) / 2000;
  }

  public final boolean isUnderline()
  {
    return underline;
  }

  /**
   * Leaves colorIndex, the handle and the extension untouched.
   */
  public final void setAllFields(int size, boolean paramBoolean1, boolean italic, boolean underline, boolean strikethrough, boolean outline, boolean shadow, int charset, String fontName)
  {
    this.size = size;
    this.bold = paramBoolean1;
    this.italic = italic;
    this.underline = underline;
    this.strikethrough = strikethrough;
    this.outline = outline;
    this.shadow = shadow;
    this.charset = charset;
    this.fontName = fontName;
  }

  /**
   * Clears underline, strikethrough, outline and shadow and sets charset to 0.
   */
  public final void setFont(int size, String fontName, boolean bold, boolean italic)
  {
    setAllFields(size, bold, italic, false, false, false, false, 0, fontName);
  }

  public final void setFontName(String fontName)
  {
    this.fontName = fontName;
  }

  public final void setSize(short size)
  {
    this.size = size;
  }

  public final String toString()
  {
    return super.toString();
  }

  /**
   * Updates the handle on every call, not only when it is first created.
   */
  public final FontHandle acquireHandle()
  {
    if (!hasHandle())
      handle = new FontHandle(this);

    handle.update();

    return handle;
  }

  public final void releaseHandle()
  {
    handle = null;
  }

  public final void refresh()
  {
    if (hasHandle())
      handle.update();
  }

  public final boolean hasHandle()
  {
    return handle != null;
  }

  public final FontHandle getHandle()
  {
    return handle;
  }

  public final int getSize()
  {
    return size;
  }

	public Style(ThreadContext context, String fontName, int size,
			boolean bold, boolean italic) {
		super();
		setFont(size, fontName, bold, italic);
	}
	
	/**
	 * The code page selects both the font name and the width scale, but the Style's charset is
	 * still set to 0 by setFont.
	 */
	public final static Style fromMetrics(ThreadContext context, int size, boolean bold, boolean italic)
	{
		
		int charset = context.getCodePage();
		Style style = new Style(context, CodePageUtil.getText(charset),
				scaleToPixels(size, charset), bold, italic);
		return style;
	}
	
	/**
	 * Rounds half up for non-negative widths; for example, 3 characters at scale 2.5 give 7.5,
	 * which becomes 8.
	 */
	public final static int scaleToPixels(int widthInChars, int charset)
	{
		double charScale = CodePageUtil.measureWidth(charset);
		double width = widthInChars * (double)charScale;
		return (int)(width + 0.5);
	}

	/**
	 * The font basis of a chart font; a plain cell style has none.
	 */
	private FontSpec extension;

	public final boolean isCustom()
	{
		return extension != null;
	}

	public final FontSpec getExtension()
	{
		return extension;
	}
	/**
	 * The font basis, made on first use: the font is then a chart font that its copies carry.
	 */
	public final FontSpec getBasis()
	{
		if (extension == null)
		{
			extension = new FontSpec();
		}
		return extension;
	}

	/**
	 * A scaled chart font goes back to the point size it was set at, so the chart it is stored
	 * into again sizes it to its own extent (FormatBase.normalizeFont).
	 */
	public final void normalize()
	{
		if (extension != null && extension.isScaled())
			size = extension.points;
	}
}
