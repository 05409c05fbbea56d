/*
 * TexturePaint subclass used as a hash key by image width, type, height and scale, over a newly
 * allocated image built from the constructor's dimensions and type. setValues overwrites the three
 * integers and recomputes the hash, and assign copies them from another key, leaving scale as
 * constructed.
 */
package app.sheet;

import java.awt.Rectangle;
import java.awt.TexturePaint;
import java.awt.image.BufferedImage;

/**
 * Composite key used for tracking textures
 *
 */

class TextureCacheKey
        extends TexturePaint {

    int width, type, height;

    /**
     * Texture entry scale
     */
    double scaleX;
    double scaleY;

    /**
     * Computed hash code of this key
     */
    protected int hash;

    /**
     * Cache to which this entry belongs
     */
    private final PaintCache owner;

    public final void setValues(int a, int h, int i) {
        width = a;
        type = h;
        height = i;
        // For example, width 4, type 2 and height 3 give 16 ^ 4 ^ 3 = 23; scale is compared in
        // equals but not hashed.
        hash = (width << 2) ^ (type << 1) ^ height;
    }

    public final void assign(TextureCacheKey a) {
        setValues(a.width, a.type, a.height);
    }

    public final int hashCode() {
        return hash != -1 ? hash : super.hashCode();
    }

    public final boolean equals(Object obj) {
        return (obj instanceof TextureCacheKey) &&
                width == ((TextureCacheKey) obj).width &&
                type == ((TextureCacheKey) obj).type &&
                height == ((TextureCacheKey) obj).height &&
                scaleX == ((TextureCacheKey) obj).scaleX &&
                scaleY == ((TextureCacheKey) obj).scaleY;

    }

    public TextureCacheKey(PaintCache cache) {
        this(cache, 1, 1, 1, 1.0, 1.0);
    }

    public TextureCacheKey(PaintCache cache, int imageWidth, int imageHeight, int imageType,
                        double scaleX, double scaleY) {
        // The anchor rectangle grows with scale above 1, rounded to nearest: 10 wide at scale 1.5
        // gives 15.
        super(new BufferedImage(imageWidth, imageHeight, imageType), new Rectangle(
                0,
                0,
                scaleX <= 1.0 ? imageWidth : (int) (imageWidth * scaleX + 0.5),
                scaleY <= 1.0 ? imageHeight : (int) (imageHeight * scaleY + 0.5)));
        owner = cache;
        this.scaleX = scaleX;
        this.scaleY = scaleY;
    }
}
