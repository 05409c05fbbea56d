package app.render;

import java.awt.Image;
import java.awt.MediaTracker;
import javax.swing.ImageIcon;

/**
 * Waits until a toolkit image is fully loaded; an image that fails to load gives null.
 */
class ImageWrapper {

    final Image wrap( Image image ) {
        if (image == null)
            return null;
        // ImageIcon waits on a MediaTracker until loading ends; any status but COMPLETE gives
        // null.
        return new ImageIcon( image ).getImageLoadStatus() == MediaTracker.COMPLETE ? image : null;
    }
}
