package resource;

import app.fill.FillPattern;
import com.mirafen.util.ThreadContext;

/**
 * The built-in fill pictures, the patterns and the textures, by resource id. Their names are the
 * labels of FillPattern; their pictures are not part of the source, so each one stands here as a
 * blank picture: an 8 by 8 white device-independent bitmap.
 */
public final class ResourceTable {

    private final ThreadContext context;

    private ResourceTable( ThreadContext context ) {
        this.context = context;
    }

    public static ResourceTable of( ThreadContext context ) {
        return new ResourceTable( context );
    }

    public String getName( int id ) {
        // Without a context the names come from FillPattern.obtain(null, 0).
        FillPattern names = context != null ? FillPattern.resolve( context ) : FillPattern.obtain( null, 0 );
        return names.lookup( id );
    }

    /**
     * A bitmap info header (40 bytes, 8 by 8 pixels, 24 bits) and eight rows of white pixels.
     */
    public byte[] getData( int id ) {
        // Eight rows of 8 pixels at 3 bytes each are 24 bytes, already a multiple of 4, so rows
        // need no padding.
        byte[] dib = new byte[40 + 8 * 24];
        // Size 40, width 8, height 8, one plane with 24 bits, no compression, 192 bytes of pixels;
        // the remaining header bytes stay zero.
        int[] header = { 40, 8, 8, 1 | 24 << 16, 0, 8 * 24 };
        for (int i = 0; i < header.length; i++)
            for (int b = 0; b < 4; b++)
                dib[i * 4 + b] = (byte) (header[i] >> (8 * b));
        // 255 in every byte makes every pixel white.
        for (int i = 40; i < dib.length; i++)
            dib[i] = (byte) 255;
        return dib;
    }
}
