package app.image;

/**
 * What a picture's header tells: where its data lies in the bytes and its size in pixels.
 */
public final class ImageHeader {

    private final int offset, length, width, height;

    public ImageHeader( int offset, int length, int width, int height ) {
        this.offset = offset;
        this.length = length;
        this.width = width;
        this.height = height;
    }

    public int offset() {
        return offset;
    }

    public int length() {
        return length;
    }

    /**
     * start gives the width in pixels and end gives the height, as readHeader passes them.
     */
    public int start() {
        return width;
    }

    public int end() {
        return height;
    }
}
