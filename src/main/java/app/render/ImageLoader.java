/*
 * Turns a byte buffer into an AWT image at construction and keeps the result for getImage and
 * hasImage. The custom format goes through the internal decoder and a pixel producer, and any
 * other format goes to the default toolkit.
 */
package app.render;

import app.codec.Bitmap;
import app.codec.PixelProducer;
import app.codec.ImageDecoder;
import java.awt.Image;
import java.nio.ByteBuffer;
import app.image.CodecListener;
import app.image.ImageFormat;

/**
 * Loads an image from a byte buffer, either through the internal decoder
 * or through the AWT toolkit.
 */
public class ImageLoader implements CodecListener {

    private Image image;

    public ImageLoader( ByteBuffer bytes, ImageFormat codec ) {
        load( bytes, codec );}

    public final Image getImage() {
        return image;
    }


    public final boolean hasImage() {
        return image != null;
    }

    private Image decodeImage( short typeId, byte[] bytes ) {
        // When no decoder exists for the type id, no image is produced.
        final ImageDecoder decoder = ImageDecoder.createDecoder( typeId );
        if (decoder == null)
            return null;

        final Bitmap bitmap = decoder.decode( bytes, 0);
        return bitmap != null ?
                java.awt.Toolkit.getDefaultToolkit().createImage( new PixelProducer( bitmap ) ) : null;
    }

    public final void load( ByteBuffer bytes, ImageFormat codec ) {

        // Cleared first, so a null buffer or a failed decode leaves null to be wrapped.
        image = null;

        try {
            if (bytes != null) {
                if (codec == CodecListener.CUSTOM) {

                    // Passes the whole backing array, so decoding starts at the array's first byte
                    // and ignores the buffer's offset.
                    image = decodeImage( (short) 7, bytes.array());
                }
                else {
                    image = java.awt.Toolkit.getDefaultToolkit().
                            createImage( bytes.array(), bytes.arrayOffset(), bytes.limit() );
                }
            }
        }

        catch (Throwable t) {
            // Any throwable, including errors from the toolkit, yields null instead of
            // propagating.
            image = null;
        }

        // Every path, failure included, passes its result through the wrapper.
        image = new ImageWrapper().wrap( image );

    }

}
