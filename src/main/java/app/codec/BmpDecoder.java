/*
 * Decodes a BMP image held in a byte array into a Bitmap, either as palette indices (1, 4 and 8
 * bits per pixel, uncompressed or run-length encoded) or as packed 24-bit RGB ints. decode skips
 * an optional 14-byte file header, parses a 40- or 12-byte info header, validates it, reads the
 * palette, checks sizes against the remaining data and hands off to one pixel reader. Every reader
 * works through the shared reader field, which decode creates at the start of a call and clears at
 * the end, so the readers only work while decode is running. Invalid input, unsupported formats
 * and any exception all give null.
 */
package app.codec;

public class BmpDecoder extends ImageDecoder {
   public static final long serialVersionUID = 1L;
   /**
    * Read cursor shared by decode and every pixel reader. It is non-null only for the duration of
    * a decode call.
    */
   private ByteStream reader;

   /**
    * offset is where the BMP data begins inside input. The stream is opened at 0 and then seeks,
    * so positions stay absolute within input.
    */
   public final Bitmap decode(byte input[], int offset) {
      Bitmap img = null;
      reader = new ByteStream(input, 0);
      try {
         reader.seek(offset);
         // The bytes 0x42 0x4d mark a file header, whose 14 bytes are skipped. Without them,
         // offset is taken to point straight at the info header. If the first byte is not 0x42,
         // the second is never read, and the seek back to offset restores the position either way.
         if (reader.readLittleEndian(1) == 0x42 && reader.readLittleEndian(1) == 0x4d) {
            reader.seek(offset + 14);
         } else {
            reader.seek(offset);
         }
         int headerSize = reader.readLittleEndian(4);
         if (headerSize != 40 && headerSize != 12)
            return null;
         int width, height, bitsPerPixel, planes;
         int compression = 0, dataSize = 0, hRes = 0, vRes = 0;
         int colorCount = 0, colorUsed = 0;
         width = bitsPerPixel = height = 0;
         bitsPerPixel = 24;
         planes = 1;
         if (headerSize == 40) {
            width = reader.readLittleEndian(4); // read width
            height = reader.readLittleEndian(4); // read height
            planes = reader.readLittleEndian(2); // read number of color planes
            bitsPerPixel = reader.readLittleEndian(2); // read bits per pixel
            compression = reader.readLittleEndian(4); // read compression
            dataSize = reader.readLittleEndian(4); // read data size
            hRes = reader.readLittleEndian(4); // read horizontal resolution
            vRes = reader.readLittleEndian(4); // read vertical resolution
            colorCount = reader.readLittleEndian(4); // read number of palette colors
            colorUsed = reader.readLittleEndian(4); // read number of important colors
         } else {
            // A 12-byte header stores width and height as 16-bit fields and has no compression,
            // resolution or palette-size fields. Those values therefore stay 0, which means
            // uncompressed with a palette size taken from the depth.
            width = reader.readLittleEndian(2); // read width
            height = reader.readLittleEndian(2); // read height
            planes = reader.readLittleEndian(2); // read number of color planes
            bitsPerPixel = reader.readLittleEndian(2); // read bits per pixel
         }
         // A depth of 0, 16 or 32 passes this check but matches no case in the dispatch below, so
         // img stays null. Compression 3 passes here and is rejected by the next check.
         if (width <= 0 || height <= 0 || // bad dimensions
               planes != 1 || // bad color planes
               (bitsPerPixel != 0 && bitsPerPixel != 1 && bitsPerPixel != 4 && bitsPerPixel != 8 && bitsPerPixel != 16 && bitsPerPixel != 24 && bitsPerPixel != 32) || // bad
               // bit
               // depth
               compression < 0 || compression > 3 || // bad compression method
               dataSize < 0 || hRes < 0 || vRes < 0 || // bad physical dimensions
               // data
               colorCount < 0 || colorUsed < 0 // bad color specifications
         )
            return null;
         if (compression < 0 || compression > 2) {
            return null; // unsupported compression method
         }
         // When the header gives no palette size, it is derived from the depth, e.g. 4 bits gives
         // 16 entries. A 24-bit image keeps 0 and reads no palette.
         if (colorCount == 0) {
            switch (bitsPerPixel) {
            case 8: // 256 color palette
               colorCount = 256;
               break;
            case 4: // 16 color palette
               colorCount = 16;
               break;
            case 1: // 2 color palette
               colorCount = 2;
               break;
            };
         }
         // read color indices
         byte red[] = null, green[] = null, blue[] = null;
         // Palette entries take 4 bytes (blue, green, red, one unused byte) after a 40-byte header
         // and 3 bytes after a 12-byte one. The long product keeps a huge colorCount from wrapping
         // into a small or negative value.
         int entrySize = (headerSize != 12) ? 4 : 3;
         if ((long) colorCount * entrySize > input.length - reader.position())
            return null; // palette larger than the remaining data
         if (colorCount > 0) {
            red = new byte[colorCount];
            green = new byte[colorCount];
            blue = new byte[colorCount];
            for (int i = 0; i < colorCount; i++) {
               blue[i] = (byte) reader.readLittleEndian(1);
               green[i] = (byte) reader.readLittleEndian(1);
               red[i] = (byte) reader.readLittleEndian(1);
               if (headerSize != 12)
                  reader.readLittleEndian(1);
            }
         }
         // Pixel arrays are sized width * height, so a product above the int range is refused
         // before any allocation.
         if ((long) width * height > Integer.MAX_VALUE)
            return null; // image too large for a pixel array
         // Only the start of the last row is checked, because rows are stored at fixed padded
         // offsets. For example, width 10 at 8 bits gives 12-byte rows, so with height 5 the last
         // row starts 48 bytes in, and 48 must be less than the remaining length.
         if (compression == 0 && (bitsPerPixel == 1 || bitsPerPixel == 4 || bitsPerPixel == 8 || bitsPerPixel == 24)
               && rowBytes(width, bitsPerPixel) * (height - 1) >= input.length - reader.position())
            return null; // pixel rows extend past the end of the data
         if (compression == 0) {
            switch (bitsPerPixel) {
            case 24: // 24-bit
               img = readTrueColor24(width, height).convert();
               break;
            case 8: // 8-bit
               img = readIndexed8(width, height, red, green, blue);
               break;
            case 4: // 4-bit
               img = readIndexed4(width, height, red, green, blue);
               break;
            case 1: // 1-bit
               img = readIndexed1(width, height, red, green, blue);
               break;
            default: // unknown format
               break;
            }
         } else if (compression == 2) { // 4 bit rle
            img = readRle4(width, height, red, green, blue);
         } else if (compression == 1) { // 8 bit rle
            img = readRle8(width, height, red, green, blue);
         }
      } catch (Exception ex) {
         // there was an error, return null instead
         img = null;
      }
      // Drops the stream so the instance does not keep input after the call.
      reader = null;
      return img;
   }

   private static long rowBytes(int width, int bitsPerPixel) {
      // Example: width 10 at 4 bits is 40 bits; (40 + 31) / 32 = 2 blocks, which is 8 bytes per
      // row.
      return ((long) width * bitsPerPixel + 31) / 32 * 4; // rows are padded to 32 bit blocks
   }

   /**
    * BMP rows are stored bottom-up, so stream row y fills image row height - y - 1. Each pixel is
    * one bit, most significant bit first.
    */
   private Bitmap readIndexed1(int width, int height, byte[] red, byte[] green, byte[] blue) {
      int mark = reader.position();

      Bitmap img = new Bitmap(width, height, 1, red, green, blue, null);
      final byte pixels[] = img.indices;

      int n; // current byte from stream
      int b; // bit in the byte
      int i; // 32 bit blocks per row
      int k; // note the rows are flipped upside down
      int x; // current column to paint

      // Example: width 33 needs 2 blocks, which is 8 bytes per row.
      i = (width + 31) / 32; // rows are padded to 32 bit blocks

      // iterate over each row
      for (int y = 0; y < height; y++) {
         k = (height - y - 1) * width;
         // Seeking to each row's padded start skips the padding, no matter how many bytes the loop
         // consumed. The loop may read one byte past the row's last pixel when width is a multiple
         // of 8.
         reader.seek(mark + i * y * 4);
         x = 0;
         b = 7;
         n = reader.readLittleEndian(1);
         // iterate over x
         while (x < width) {
            pixels[k] = (byte)((n >> b) & 0x0001);
            k++;
            x++;
            if (b-- == 0) {
               b = 7;
               n = reader.readLittleEndian(1);
            }
         }
      }
      return img;
   }

   private Bitmap readIndexed4(int width, int height, byte[] red, byte[] green, byte[] blue) {
      int mark = reader.position();
      final Bitmap img = new Bitmap(width, height, 4, red, green, blue, null);
      final byte pixels[] = img.indices;

      // Example: width 5 is 20 bits, which fits in one block, so each row takes 4 bytes.
      int rowBlocks = (width * 4 + 31) / 32; // rows are padded to 32 bit blocks

      int n, k, x;
      for (int y = 0; y < height; y++) {
         k = (height - y - 1) * width;
         reader.seek(mark + rowBlocks * y * 4);
         x = 0;
         int bits = 4;
         n = reader.readLittleEndian(1);
         while (x < width) {
            // The high nibble holds the left pixel and the low nibble the right one.
            pixels[k] = (byte) ((n >> bits) & 0x0F);
            k++;
            x++;
            if (bits == 0) {
               bits = 4;
               n = reader.readLittleEndian(1);
            } else
               bits -= 4;
         }
      }
      return img;
   }

   /**
    * RLE4 is a stream of byte pairs. A nonzero first byte repeats the two nibbles of the second
    * byte. A zero first byte introduces an escape code: end of row, end of image, a jump, or an
    * absolute run. x is an absolute index into the indices, and stream row y begins at data.length
    * - (y + 1) * width, so decoding starts on the last image row.
    */
   private Bitmap readRle4(int width, int height, byte[] red, byte[] green, byte[] blue) {
      try {
         int x = 0, y = 0, n, k;
         Bitmap img = new Bitmap(width, height, 4, red, green, blue, null);
         final byte data[] = img.indices;
         x = data.length - width;
         do {
            n = reader.readLittleEndian(1);
            k = reader.readLittleEndian(1);
            if (n != 0) { // this is a repetition
               // A repeated pair alternates nibbles, e.g. n = 5, k = 0x3A writes 3, A, 3, A, 3.
               byte hi = (byte) ((k & 0xF0) >> 4);
               byte lo = (byte) (k & 0xF);
               boolean flip = true;
               while (n-- > 0) {
                  data[x++] = (flip) ? hi : lo;
                  flip = !flip;
               }
            } else { // absolute indices
               switch (k) {
               case 0x00: // end of row
                  y++;
                  // The next stream row is the image row above, and the column returns to 0.
                  x = data.length - (y + 1) * width;
                  break;
               case 0x01: // end of image
                  return img;
               case 0x02: { // jump to position
                  int dx = reader.readLittleEndian(1);
                  k = reader.readLittleEndian(1);
                  // n recovers the current column. The jump moves k rows up in the image and dx
                  // columns right, keeping the column already reached.
                  n = x - (data.length - (y + 1) * width);
                  y += k;
                  x = data.length - (y + 1) * width + n + dx;
                  break;
               }
               default: {
                  // An absolute run of k nibbles fills ceil(k / 2) bytes, which is padded to an
                  // even count. For k = 5, 3 bytes are read and (2 + 1) % 2 = 1 pad byte follows.
                  // For k = 4, 2 bytes are read and no pad follows.
                  n = ((k / 2) + (k % 2)) % 2; // padding to a 16 bit boundary
                  boolean high = true;
                  byte lo = 0;
                  while (k-- > 0) {
                     if (high) {
                        int value = reader.readLittleEndian(1);
                        data[x++] = (byte) ((value & 0xF0) >> 4);
                        lo = (byte) (value & 0xF);
                     } else {
                        data[x++] = lo;
                     }
                     high = !high;
                  }
                  reader.skip(n);
                  break;
               }
               }
            }
         } while (true);
      } catch (Exception ex) {
         return null;
      }
   }

   private Bitmap readIndexed8(int width, int height, byte[] red, byte[] green, byte[] blue) {
      final Bitmap img = new Bitmap(width, height, 8, red, green, blue, null);
      final byte[] data = img.indices;

      // y is the start offset of the image row being filled. It counts down from the end, so the
      // first stored row lands in the last image row.
      int y = width * height;
      // n is the number of 4-byte blocks per row. For width 5, n = 2, so 8 - 5 = 3 pad bytes are
      // skipped after each row.
      int n = (width + 3) / 4;
      for (int i = 0; i < height; i++) {
         y -= width;
         reader.readBytes(data, y, width);
         reader.skip(n * 4 - width);
      }
      return img;
   }

   /**
    * Uses the same pair and escape scheme and row addressing as readRle4, but each index is a
    * whole byte.
    */
   private Bitmap readRle8(int width, int height, byte[] red, byte[] green, byte[] blue) {
      try {
         int x = 0, y = 0, n, k;
         Bitmap img = new Bitmap(width, height, 8, red, green, blue, null);
         final byte[] data = img.indices;
         x = data.length - width;
         do {
            n = reader.readLittleEndian(1);
            k = reader.readLittleEndian(1);
            if (n != 0) { // this is a repetition
               byte lo = (byte) k;
               while (n-- > 0)
                  data[x++] = lo;
            } else { // absolute indices
               switch (k) {
               case 0x00: // end of row
                  y++;
                  x = data.length - (y + 1) * width;
                  break;
               case 0x01: // end of image
                  return img;
               case 0x02: { // jump to position
                  int dx = reader.readLittleEndian(1);
                  k = reader.readLittleEndian(1);
                  n = x - (data.length - (y + 1) * width);
                  y += k;
                  x = data.length - (y + 1) * width + n + dx;
                  break;
               }
               default:
                  // An absolute run of k bytes is padded to an even length, so an odd k skips one
                  // byte.
                  n = k & 0x01;
                  while (k-- > 0)
                     data[x++] = (byte) reader.readLittleEndian(1);
                  reader.skip(n);
                  break;
               }
            }
         } while (true);
      } catch (Exception ex) {
         return null;
      }
   }

   /**
    * Pixels are packed as 0xRRGGBB ints with nothing set in the top byte.
    */
   private Bitmap readTrueColor24(int width, int height) {
      int mark = reader.position();
      final Bitmap img = new Bitmap(width, height, false);
      final int data[] = img.pixels;

      // Example: width 5 is 120 bits, which takes 4 blocks or 16 bytes, leaving 1 pad byte after
      // the 15 pixel bytes.
      int n = (width * 24 + 31) / 32; // rows are padded to 32 bit blocks

      int k, x, r, g, b;
      for (int y = 0; y < height; y++) {
         k = (height - y - 1) * width;
         reader.seek(mark + n * y * 4);
         x = 0;
         while (x < width) {
            // Each pixel is stored as blue, green, red.
            b = reader.readLittleEndian(1);
            g = reader.readLittleEndian(1);
            r = reader.readLittleEndian(1);
            data[k] = (b | (g << 8) | (r << 16));
            k++;
            x++;
         }
      }
      return img;
   }
}
