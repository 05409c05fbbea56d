/*
 * TexturePaint over a BufferedImage that also serves as a cache key. setValues stores a
 * ChecksummedEntry with a height and width and precomputes the hash, while equals compares size,
 * scale and the two keys' owners through sameAs. Scale is fixed at construction and widens the
 * texture's anchor rectangle when it is above 1. assign copies another entry's key and size but
 * not its scale.
 */
package app.sheet;

import app.render.ChecksummedEntry;

import java.awt.Rectangle;
import java.awt.TexturePaint;
import java.awt.image.BufferedImage;

/**
 * Composite key used for tracking textures
 *
 */

class TextureCacheEntry
        extends TexturePaint {

    ChecksummedEntry key;
    /**
     * Actual size of the entry
     */
    int height;
    int width;

    /**
     * Texture entry scale
     */
    double scaleX;
    double scaleY;
    /**
     * Computed hash code of this key
     */
    protected int cacheHash;
    /**
     * Cache to which this entry belongs
     */
    private final PaintCache cache;

    public final void setValues(ChecksummedEntry a, int h, int w) {
        key = a;
        int hash = a.hashCode();
        height = h;
        width = w;
        // For example, key hash 256, h 3 and w 5 give 256 ^ 3 ^ 20 = 279; scale does not enter the
        // hash.
        cacheHash = hash ^ height ^ (width << 2);
    }

    public final void assign(TextureCacheEntry c) {
        setValues(c.key, c.height, c.width);
    }

    public final int hashCode() {
        // A stored value of -1 falls back to the inherited hashCode.
        return cacheHash != -1 ? cacheHash : super.hashCode();
    }

    public final boolean equals(Object obj) {
        if (obj instanceof TextureCacheEntry) {
            TextureCacheEntry other = (TextureCacheEntry) obj;
            return height == other.height &&
                    width == other.width &&
                    scaleX == other.scaleX &&
                    scaleY == other.scaleY &&
                    key.getOwner().sameAs(other.key.getOwner());
        }
        return false;
    }

    public TextureCacheEntry(PaintCache cache) {
        this(cache, 1, 1, 1, 1.0, 1.0);
    }

    public TextureCacheEntry(PaintCache cache, int imageWidth, int imageHeight, int imageType,
                        double scaleX, double scaleY) {
        this(cache, new BufferedImage(imageWidth, imageHeight, imageType), scaleX, scaleY);
    }

    public TextureCacheEntry(PaintCache cache, BufferedImage b, double scaleX, double scaleY) {
        // Scales at or below 1 keep the image size; above 1 the anchor is rounded to nearest, so
        // width 10 at scale 1.26 gives 13.
        super(b, new Rectangle(
                0,
                0,
                scaleX <= 1.0 ? b.getWidth() : (int) (b.getWidth() * scaleX + 0.5),
                scaleY <= 1.0 ? b.getHeight() : (int) (b.getHeight() * scaleY + 0.5)));
        this.cache = cache;
        this.scaleX = scaleX;
        this.scaleY = scaleY;
    }
}
