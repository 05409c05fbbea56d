/*
 * Encodes a Bitmap as PNG bytes, returning null if any step throws. encode picks a PNG color type
 * and bit depth, then writes the signature, header, optional palette, pixel data and end chunks in
 * that order. Each chunk body is built from position 0 in the shared chunk buffer, and writeChunk
 * wraps it into output with its length, type code and CRC. The fields hold state only for one
 * encode call and are cleared in finally, so concurrent calls on one instance would overwrite each
 * other.
 */
package app.codec;

public class PngEncoder extends ImageEncoder {

   ByteStream output, chunk;
   Bitmap image;
   int colorType, bitDepth;

   public final byte[] encode(Bitmap img) {
      image = img;
      try {
         output = new ByteStream(256, 256);
         output.reset();
         chunk = new ByteStream(8192, 65536);
         chunk.reset();
         chooseColorType();
         writeSignature();
         writeHeader();
         writePalette();
         writeData();
         writeEnd();
         output.setLength(output.position());

         return output.toByteArray();
      } catch (Exception e) {
         // Any exception yields null instead of partial bytes, so callers must check for null.
         return null;
      } finally {
         chunk = null;
         output = null;
         image = null;
      }
   }

   // PNG color types: 0 = grayscale, 2 = truecolor, 3 = indexed, 4 = grayscale with alpha, 6 = truecolor with alpha
   private final void chooseColorType() {
      // Images with alpha are expanded and others converted; the result's type then selects the
      // color type: 0 for truecolor, 1 for indexed, 2 for grayscale.
      Bitmap img = image.hasAlpha ? image.expand() : image.convert();

      switch (img.type) {
      case 0:
         colorType = img.hasAlpha ? 6 : 2;
         break;
      case 1:
         colorType = 3;
         // Picks the smallest depth that fits the palette: for example, 5 entries need 4 bits.
         // More than 256 entries fall back to truecolor.
         if (img.red.length <= 2)
            bitDepth = 1;
         else if (img.red.length <= 4)
            bitDepth = 2;
         else if (img.red.length <= 16)
            bitDepth = 4;
         else if (img.red.length <= 256)
            bitDepth = 8;
         else
            colorType = 2;
         // Never uses more bits than the source: a 10-entry palette gives 4, but a source depth of
         // 2 lowers it to 2.
         if (colorType == 3 && bitDepth > img.bitDepth)
            if (img.bitDepth <= 2)
               bitDepth = img.bitDepth;
            else if (img.bitDepth <= 4)
               bitDepth = 4;
         break;
      case 2:
         colorType = 0;
         bitDepth = img.bitDepth;
         break;
      default:
         break;
      }

      // Truecolor output writes the expanded original pixels; other types keep the converted image
      // for its indices or palette.
      if (colorType == 2 || colorType == 6) {
         image = image.expand();
      } else {
         image = img;
      }
   }

   private final void writeChunk(int chunkType) {
      int dataLength = chunk.position();

      output.write(dataLength, 4);
      output.write(chunkType, 4);

      output.append(chunk, 0, dataLength);

      // The CRC covers the chunk type and data, the dataLength + 4 bytes just appended, hence the
      // negative offset.
      output.write((int)output.crc(-dataLength - 4), 4);
   }

   private final void writeEnd() {
      chunk.seek(0);
      writeChunk(0x49454E44);
   }

   private final void writeHeader() {
      chunk.seek(0);
      chunk.write(image.width, 4);
      chunk.write(image.height, 4);
      chunk.write(colorType == 3 ? bitDepth : image.bitDepth, 1);
      chunk.write(colorType, 1);
      // Compression, filter and interlace methods are all 0.
      chunk.write(0, 1);
      chunk.write(0, 1);
      chunk.write(0, 1);
      writeChunk(0x49484452);
   }

   private final void writePalette() {
      if (colorType == 3) {
         chunk.seek(0);
         for (int i = 0; i < image.red.length; i++) {
            chunk.write(image.red[i], 1);
            chunk.write(image.green[i], 1);
            chunk.write(image.blue[i], 1);
         }
         writeChunk(0x504C5445);
      }
   }

   private final void writeData() {
      chunk.seek(0);
      for (int i = 0; i < image.height; i++) {
         writeRow(i);
      }
      // All rows are compressed together and written as one data chunk.
      chunk.deflate(chunk.position());
      writeChunk(0x49444154);
   }

   private final void writeRow(int row) {

      // Every scanline starts with filter type 0.
      chunk.write(0, 1); // write filter (no filtering)

      int x = row * image.width;
      int endx = x + image.width;

      switch (colorType) {
      case 2:
         while (x < endx) {
            int pixel = image.pixels[x++];
            chunk.write(pixel >>> 16, 1); // red
            chunk.write(pixel >>> 8, 1); // green
            chunk.write(pixel, 1); // blue
         }
         break;
      case 0:
      case 3:
         if (bitDepth == 8) {
            while (x < endx) {
               chunk.write(image.indices[x++], 1);
            }
         } else {
            // Packs pixels into bytes with the first pixel in the high bits: at depth 2, shifts
            // run 6, 4, 2, 0, so a 5-pixel row takes 2 bytes and the unused low bits of the last
            // byte stay 0.
            int shift, bitMask = (1 << bitDepth) - 1;
            while (x < endx) {
               shift = 8;
               int value = 0;
               while ((shift -= bitDepth) >= 0 && x < endx) {
                  value |= (image.indices[x++] & bitMask) << shift;
               }
               chunk.write(value, 1);
            }
         }
         break;
      case 6:
         while (x < endx) {
            int pixel = image.pixels[x++];
            chunk.write(pixel >>> 16, 1); // red
            chunk.write(pixel >>> 8, 1); // green
            chunk.write(pixel, 1); // blue
            chunk.write(pixel >>> 24, 1); // alpha
         }
         break;
      case 4:
         while (x < endx) {
            int pixel = image.pixels[x++];
            chunk.write(pixel, 1); // gray
            chunk.write(pixel >>> 16, 1); // alpha
         }
         break;
      }
   }

   /**
    * The signature must precede every chunk.
    */
   private final void writeSignature() {
      for (int i = 0; i < PngSignature.signature.length; i++) {
         output.write(PngSignature.signature[i], 1);
      }
   }
}
