package app.image;

/**
 * The bitmap formats that ImageFormat.detect tells apart.
 */
public interface ImageTypes {

    /**
     * Each format is a single instance compared by identity, so a new ImageFormat never equals one
     * of these.
     */
    ImageFormat PNG = new ImageFormat(), JPEG = new ImageFormat(), DIB = new ImageFormat(),
            CONVERTIBLE = new ImageFormat();
}
