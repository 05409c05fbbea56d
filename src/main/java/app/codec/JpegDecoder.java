/*
 * Decodes the image at the offset with javax.imageio into an 8-bit true-colour Bitmap, and returns
 * null when no reader accepts the bytes or reading fails.
 */
package app.codec;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import javax.imageio.ImageIO;

/**
 * JPEG decoder over javax.imageio.
 */
public class JpegDecoder extends ImageDecoder {

   public final Bitmap decode(byte[] buffer, int offset) {
      try {
         BufferedImage image = ImageIO.read(new ByteArrayInputStream(buffer, offset, buffer.length - offset));
         if (image == null)
            return null;
         Bitmap bitmap = new Bitmap(image.getWidth(), image.getHeight(), image.getColorModel().hasAlpha());
         // getRGB writes 0xAARRGGBB values row by row, with a stride of the width, into the
         // Bitmap's pixels.
         image.getRGB(0, 0, bitmap.width, bitmap.height, bitmap.pixels, 0, bitmap.width);
         return bitmap;
      } catch (java.io.IOException e) {
         return null;
      }
   }
}
