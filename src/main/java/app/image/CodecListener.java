package app.image;

/**
 * Picture formats as an image loader sees them: CUSTOM is the one decoded by the program's own
 * decoder rather than by the toolkit.
 */
public interface CodecListener extends ImageTypes {

    /**
     * CUSTOM is the DIB instance itself, so identity tests against either agree.
     */
    ImageFormat CUSTOM = DIB;
}
