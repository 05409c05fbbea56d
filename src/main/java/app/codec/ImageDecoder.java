package app.codec;

/**
 * Abstract base of the image decoders; createDecoder returns the decoder
 * that belongs to a format code.
 */

public abstract class ImageDecoder
{
   static final byte jpegHeader[] =
   {
      (byte)0xFF,(byte)0xD8,(byte)0xFF,(byte)0xE0,
      (byte)0x00,(byte)0x10,0x4A, 0x46, 0x49, 0x46,
      0x00, 0x01
   };

   public abstract Bitmap decode(byte[] buffer, int offset);

   /**
    * Returns null for an unknown code, so callers must check the result.
    */
   public static final ImageDecoder createDecoder(short imageType)
   {
      switch (imageType)
      {
         case -1: return new BmpDecoder();
         case 7 : return new JpegDecoder();
         case 6 : return new PngSignature();
         default: return null;
      }
   }
}
