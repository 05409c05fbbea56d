package app.image;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * A picture format; formats are compared by identity. detect tells the bitmap formats apart by
 * their signatures.
 */
public class ImageFormat {

    public ImageFormat() {
    }

    /**
     * PNG, JPEG and DIB (a BMP file or a bare BITMAPINFOHEADER) are stored as they are; GIF is
     * CONVERTIBLE, to be turned into PNG; anything else gives null.
     */
    public static ImageFormat detect( ByteBuffer buf ) {
        // Only the limit counts: the signatures are read at absolute indexes, so the buffer's
        // position is neither used nor moved.
        int n = buf.limit();
        if (n >= 8 && buf.get( 0 ) == (byte) 0x89 && buf.get( 1 ) == 'P' && buf.get( 2 ) == 'N' && buf.get( 3 ) == 'G')
            return ImageTypes.PNG;
        // A JPEG starts with the start-of-image marker FF D8.
        if (n >= 3 && (buf.get( 0 ) & 0xFF) == 0xFF && (buf.get( 1 ) & 0xFF) == 0xD8)
            return ImageTypes.JPEG;
        if (n >= 2 && buf.get( 0 ) == 'B' && buf.get( 1 ) == 'M')
            return ImageTypes.DIB;
        // A bare header starts with its own size, 40, as a little-endian int. The duplicate takes
        // that order without changing the caller's buffer.
        if (n >= 40 && buf.duplicate().order( ByteOrder.LITTLE_ENDIAN ).getInt( 0 ) == 40)
            return ImageTypes.DIB;
        if (n >= 6 && buf.get( 0 ) == 'G' && buf.get( 1 ) == 'I' && buf.get( 2 ) == 'F')
            return ImageTypes.CONVERTIBLE;
        return null;
    }

    /**
     * Reads where the picture's data lies and its size in pixels; fails on a header that is not
     * of this format.
     */
    public ImageHeader readHeader( ByteBuffer buf ) {
        // Working on a duplicate keeps the caller's position and byte order as they were.
        buf = buf.duplicate();
        if (this == ImageTypes.PNG) {
            buf.order( ByteOrder.BIG_ENDIAN );
            // After the 8-byte signature, the IHDR chunk's length (4) and type (4) come first, so
            // width and height are big-endian ints at 16 and 20.
            return new ImageHeader( 8, buf.limit() - 8, buf.getInt( 16 ), buf.getInt( 20 ));
        }
        if (this == ImageTypes.DIB) {
            buf.order( ByteOrder.LITTLE_ENDIAN );
            // A BMP file has a 14-byte file header before the info header; a bare header starts at
            // 0.
            int info = buf.get( 0 ) == 'B' && buf.get( 1 ) == 'M' ? 14 : 0;
            // Width is at +4 and height at +8. A negative height marks a top-down bitmap, so its
            // absolute value is the size.
            return new ImageHeader( info, buf.limit() - info, buf.getInt( info + 4 ), Math.abs( buf.getInt( info + 8 )));
        }
        if (this == ImageTypes.JPEG) {
            buf.order( ByteOrder.BIG_ENDIAN );
            int pos = 2;
            // Each segment has a 2-byte marker, then a 2-byte length. The bound keeps the frame
            // fields up to pos+8 inside the buffer.
            while (pos + 9 < buf.limit()) {
                int marker = buf.getShort( pos ) & 0xFFFF;
                // C4, C8 and CC lie in this range but are not frame headers.
                if (marker >= 0xFFC0 && marker <= 0xFFCF && marker != 0xFFC4 && marker != 0xFFC8 && marker != 0xFFCC)
                    return new ImageHeader( 0, buf.limit(), buf.getShort( pos + 7 ) & 0xFFFF, buf.getShort( pos + 5 ) & 0xFFFF );
                // The length counts itself but not the marker. Length 16 at pos 2 moves pos to 20.
                pos += 2 + (buf.getShort( pos + 2 ) & 0xFFFF);
            }
        }
        // Reached for CONVERTIBLE and any other format, and for a JPEG with no frame header before
        // the end.
        throw new IllegalArgumentException();
    }
}
