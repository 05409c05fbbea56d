package app.codec;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * An ImageProducer over an image file read from a stream: the PNG, JPEG or BMP decoder is chosen
 * from the file's first byte.
 */
public class StreamImageSource extends PixelProducer
{
   public StreamImageSource(InputStream in)
   {
      super(decode(in));
   }

   private static Bitmap decode(InputStream in)
   {
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      byte[] buffer = new byte[4096];
      try
      {
         // Stops once read returns 0 or -1.
         for (int n; (n = in.read(buffer)) > 0; )
            out.write(buffer, 0, n);
      }
      catch (IOException e)
      {
         throw new IllegalArgumentException(e.getMessage());
      }
      byte[] data = out.toByteArray();
      // Empty input is treated as a first byte of 0.
      int first = data.length > 0 ? data[0] & 0xFF : 0;
      // 0x89 begins the PNG signature and 0xFF the JPEG start marker; any other byte passes -1.
      return ImageDecoder.createDecoder((short)(first == 0x89 ? 6 : first == 0xFF ? 7 : -1)).decode(data, 0);
   }
}
