package app.codec;

/**
 * Abstract base of the image encoders: encodes a Bitmap, or the image that a
 * decoder of the given format code reads from the bytes.
 */
public abstract class ImageEncoder {

   public abstract byte[] encode(Bitmap image);

   public final byte[] encode(byte[] data, int offset, short imageType) {
      ImageDecoder decoder = ImageDecoder.createDecoder(imageType);
      Bitmap image = decoder == null ? null : decoder.decode(data, offset);
      // Null when no decoder exists for the type or decoding fails.
      return image == null ? null : encode(image);
   }
}
