package font;

import com.lowagie.text.pdf.BaseFont;
import com.lowagie.text.pdf.DefaultFontMapper;
import java.awt.Font;
import java.util.Collection;
import java.util.Map;

/**
 * The fonts a PDF export can use: iText's DefaultFontMapper over the font folders added to it,
 * and a default font (defaultFont, set by the exporter) for any font it has no file for.
 */
public class FontRegistry extends DefaultFontMapper
{
    /**
     * Static, so shared by every registry; while it is null, every font goes through the mapper.
     */
    public static BaseFont defaultFont;

    public final void addDirectory(String path)
    {
        insertDirectory(path);
    }

    /** The fonts found so far, by name. */
    public final Map getFontMap()
    {
        return getMapper();
    }

    public final Collection getFonts()
    {
        return getMapper().values();
    }

    /** The font named name, or null when no folder holds it. */
    public final FontSpec findFont(String name)
    {
        // A null name returns null without a lookup.
        BaseFontParameters parameters = name == null ? null : getBaseFontParameters(name);
        return parameters == null ? null : new FontSpec(parameters);
    }

    public BaseFont awtToPdf(Font font)
    {
        // Only fonts with no file in the added folders get the default font.
        if (defaultFont != null && getBaseFontParameters(font.getFontName()) == null)
            return defaultFont;
        return super.awtToPdf(font);
    }
}
