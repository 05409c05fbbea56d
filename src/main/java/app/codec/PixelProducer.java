package app.codec;

import java.awt.image.ColorModel;
import java.awt.image.DirectColorModel;
import java.awt.image.ImageConsumer;
import java.awt.image.ImageProducer;
import java.awt.image.IndexColorModel;
import java.util.Hashtable;

/**
 * A <b>PixelProducer</b> hands over the pixel data of a Bitmap as an ImageProducer.
 */

public class PixelProducer implements ImageProducer
{
   /** Creates a new PixelProducer, using the supplied Bitmap as input. The Bitmap data
    *  will be processed and may be converted to an alternative format.
    *  @param bitmap a valid Bitmap providing the pixel data to hand over to the ImageProducer
    */

   public PixelProducer(Bitmap bitmap)
   {
      width  = bitmap.width;
      height = bitmap.height;

      // An indexed bitmap of type 2 with alpha goes through convert() first. The switch below then
      // uses the type of the result.
      if (bitmap.type == 2 && bitmap.hasAlpha)
         bitmap = bitmap.convert();

      // A type other than 0, 1 or 2 leaves colorModel null, and consumers then get only the
      // completion signal.
      switch (bitmap.type)
      {
         case 0:

            // Pixels are packed as 0xAARRGGBB. The 24-bit model ignores the top byte.
            colorModel = (bitmap.hasAlpha ? (ColorModel)new DirectColorModel(32, 0x00FF0000, 0x0000FF00, 0x000000FF, 0xFF000000) :
                                          (ColorModel)new DirectColorModel(24, 0x00FF0000, 0x0000FF00, 0x000000FF));
            intPixels = bitmap.pixels;
            bytePixels = null;
            return;

         case 1:
         case 2:

            // The palette length is taken from the red array.
            colorModel = (bitmap.hasAlpha ? (ColorModel)new IndexColorModel(bitmap.bitDepth, bitmap.red.length, bitmap.red, bitmap.green, bitmap.blue, bitmap.alpha) :
                                          (ColorModel)new IndexColorModel(bitmap.bitDepth, bitmap.red.length, bitmap.red, bitmap.green, bitmap.blue));
            bytePixels = bitmap.indices;
            intPixels = null;
      }
   }

   /**
    * Only one consumer is kept, and a new one replaces the previous. The whole image is sent
    * synchronously in one setPixels call with scan width equal to width.
    */
   public final synchronized void addConsumer (ImageConsumer ci)
   {
      consumer = ci;
      
      if (ci != null)
      {
         if (colorModel != null)
         {
            consumer.setDimensions(width, height);
            consumer.setProperties(new Hashtable<Object,Object>());

            if (intPixels == null)
               consumer.setPixels(0, 0, width, height, colorModel, bytePixels, 0, width);
            else
               consumer.setPixels(0, 0, width, height, colorModel, intPixels, 0, width);
         }

         // Sent even when no pixels went out, so the consumer never waits for data.
         consumer.imageComplete(ImageConsumer.STATICIMAGEDONE);
      }
   }

   public final synchronized boolean isConsumer(ImageConsumer ci)
   {
      return (ci == consumer);
   }

   public final synchronized void removeConsumer(ImageConsumer ci)
   {
      if (consumer == ci)
         consumer = null;
   }

   /**
    * Nothing to do, because addConsumer always sends the image top-down in one piece.
    */
   public final void requestTopDownLeftRightResend(ImageConsumer ic)
   {
   }

   public final void startProduction(ImageConsumer ci)
   {
      addConsumer(ci);
   }

   private ImageConsumer consumer;
   private int width;
   private int height;
   private ColorModel colorModel;

   private byte[] bytePixels;
   private int[]  intPixels;
}
