package app.render;

import app.image.ImageFormat;

/**
 * A vector picture format (EMF, WMF, PICT): stored without the slot byte that bitmaps carry.
 */
public class MetafileFormat extends ImageFormat {
}
