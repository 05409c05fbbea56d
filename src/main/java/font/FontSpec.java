package font;

import com.lowagie.text.pdf.DefaultFontMapper;

/**
 * A font file found by a FontRegistry, with what BaseFont.createFont takes to load it.
 */
public class FontSpec
{
    public String name;
    public String encoding;
    public boolean embedded;
    public boolean cached;
    public byte[] ttfAfm;
    public byte[] pfb;

    /**
     * The byte arrays are the ones held by the parameters, not copies.
     */
    FontSpec(DefaultFontMapper.BaseFontParameters parameters)
    {
        name = parameters.fontName;
        encoding = parameters.encoding;
        embedded = parameters.embedded;
        cached = parameters.cached;
        ttfAfm = parameters.ttfAfm;
        pfb = parameters.pfb;
    }
}
