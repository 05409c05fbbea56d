/*
 * Decodes a PNG byte stream into a Bitmap. decode checks the signature, requires IHDR first and
 * builds the Bitmap from it in readHeader, then reads chunks with readChunkHeader and dispatches
 * them in handleChunk. The IDAT chunks are inflated together in readImageData, and each scanline
 * is reversed by unfilter using two alternating row buffers before storePixels writes it into the
 * Bitmap. Decoder state lives in instance fields that decode resets, so one instance decodes one
 * image at a time.
 */
package app.codec;

import java.util.zip.Inflater;

public class PngSignature extends ImageDecoder
{
   public Bitmap decode(byte data[], int start)
   {
      input = new ByteStream(data, 0);
      input.reset();
      input.seek(start);
      Bitmap img = null;

      try
      {
         // The flags are reset on every call so a reused decoder starts clean; any exception below
         // makes the result null, and finally drops the Bitmap, row buffers and input.
         inDecode = false;
         dataSeen = false;
         headerSeen = false;
         endSeen = false;
         paletteSeen = false;
         paletteSize = 0;

         checkSignature();
         readChunkHeader();

         // A PNG must start with IHDR right after the signature; any other first chunk is
         // rejected.
         if (chunkType != CHUNK_IHDR)
            throw new Exception();

         bitmap = img = readHeader();

         // IEND has a data length of 0, so it already ends the loop through readChunkHeader
         // returning false.
         while (readChunkHeader() && !endSeen)
            handleChunk();
      }

      catch (Exception e) {img = null;}
      finally {bitmap = null; releaseRows(); input = null;}

      // An image with a valid header but no IDAT chunk yields null rather than an empty Bitmap.
      if (!dataSeen)
         img = null;

      return img;
   }

   /**
    * Returns whichever of left (a), above (b) and upper-left (c) is closest to a + b - c,
    * preferring a, then b, on ties; e.g. a=10, b=20, c=5 gives p=25 and distances 15, 5, 20, so 20
    * is returned.
    */
   final int paeth(byte aa, byte bb, byte cc)
   {
      int a = aa & 0xFF;
      int b = bb & 0xFF;
      int c = cc & 0xFF;

      int p =  a + b - c;

      int pa = p <= a ? a-p : p - a;
      int pb = p <= b ? b-p : p - b;
      int pc = p <= c ? c-p : p - c;

      if (pa <= pb && pa <= pc)
         return a;

      return (pb <= pc ? b : c);
   }

   /**
    * Writes rows[currentRow] into the Bitmap at row y, starting at column xStart and stepping xInc
    * columns per pixel (0 and 1 when not interlaced). Grey and palette types go to bitmap.indices,
    * colour types 2, 4 and 6 to bitmap.pixels.
    */
   private final void storePixels(int y, int numBytes, int xStart, int xInc) throws Exception
   {
      try
      {
         int offset = y*width + xStart;
         // max is the first index of the next image row; the sub-byte cases stop there so padding
         // bits at a row's end are not written into the next row.
         int max = y*width + width;

         byte[] buf = rows[currentRow];

         switch (colorType)
         {
            case 4:

               switch (bitDepth)
               {
                  case 16: // only the high byte of each sample is used
                     for (int i=0; i < numBytes; i += 4)
                     {
                        // Grey goes into bits 0..7 and alpha into bits 16..23; bytes i+1 and i+3
                        // are the low bytes of the two samples.
                        bitmap.pixels[offset] =
                           (buf[i] & 0xFF) | (buf[i+2] & 0xFF) << 16;
                        offset += xInc;
                     }

                     return;

                  case 8:

                     for (int i=0; i < numBytes;)
                     {
                        bitmap.pixels[offset] =
                           (buf[i++] & 0xFF) | (buf[i++] & 0xFF) << 16;
                        offset += xInc;
                     }

                     return;

                  default:
                     throw new Exception();
               }

             // greyscale or palette, write single index

            case 0:
            case 3:

               switch (bitDepth)
               {
                  case 1:

                     int mask = 1;

                     for (int i=0; i < numBytes; i++)
                     {
                        int a = buf[i];

                        // p steps down from 8 by the bit depth, so the most significant bits hold
                        // the leftmost pixel; with depth 2 the byte 11100100 yields 3, 2, 1, 0.
                        for (int p = 8; (p -= 1) >= 0 && offset < max; offset += xInc)
                           bitmap.indices[offset] = (byte)(a >>> p & mask);
                     }

                     return;

                  case 2:

                     mask = 3;

                     for (int i=0; i < numBytes; i++)
                     {
                        int a = buf[i];

                        for (int p = 8; (p -= 2) >= 0 && offset < max; offset += xInc)
                           bitmap.indices[offset] = (byte)(a >>> p & mask);
                     }

                     return;

                   case 4:

                     mask = 15;

                     for (int i=0; i < numBytes; i++)
                     {
                        int a = buf[i];

                        for (int p = 8; (p -= 4) >= 0 && offset < max; offset += xInc)
                           bitmap.indices[offset] = (byte)(a >>> p & mask);
                     }

                     return;

                  case 8:

                     if (xInc == 1)
                     {
                        // Non-interlaced 8-bit rows already have one index byte per pixel, so the
                        // row is copied in one call.
                        System.arraycopy(buf, 0, bitmap.indices, offset, numBytes);
                        return;
                     }

                     for (int i=0; i < numBytes; i++, offset += xInc)
                        bitmap.indices[offset] = buf[i];
                     break;

                case 16:
                   for (int i=0; i < numBytes; offset += xInc)
                   {
                      bitmap.indices[offset] = buf[i++];
                      i++;
                   }

                   return;

            default:
               throw new Exception();
            }
            break;


         // full colour; calc colour info

         case 6:

            int j;

            switch (bitDepth)
            {
               case 8:

                  for (int i=0; i < numBytes;)
                  {
                     // Packs alpha into bits 24..31 with red, green and blue below it.
                     bitmap.pixels[offset] =
                         (buf[i++] & 0xFF) << 16 | // red
                         (buf[i++] & 0xFF) << 8 |  // green
                         (buf[i++] & 0xFF)         // blue
                         | (buf[i++] & 0xFF) << 24;// alpha

                     offset += xInc;
                  }

                 return;

               default: // 16 bit: only the high byte of each sample is used

                  for (int i=0; i < numBytes;)
                  {
                     j = 24;
                     int col = 0;

                     // j takes 16, 8 and 0 for red, green and blue; each i++ after a read skips a
                     // low byte, so one pixel consumes 8 bytes.
                     while ((j -= 8) >= 0)
                     {
                        col |= (buf[i++] & 0xFF) << j;
                        i++;
                     }

                     col |= (buf[i++] & 0xFF) << 24;
                     i++;

                     bitmap.pixels[offset] = col;
                     offset += xInc;
                  }
            }

            return;

         case 2:

            switch (bitDepth)
            {
               case 8:

                  for (int i=0; i < numBytes;)
                  {
                     bitmap.pixels[offset] =
                         (buf[i++] & 0xFF) << 16 | // red
                         (buf[i++] & 0xFF) << 8 |  // green
                         (buf[i++] & 0xFF);        // blue

                     offset += xInc;
                  }

                 return;

               default: // 16 bit: only the high byte of each sample is used

                  for (int i=0; i < numBytes;)
                  {
                     j = 24;
                     int col = 0;

                     // Same as colour type 6 without alpha, so one pixel consumes 6 bytes.
                     while ((j -= 8) >= 0)
                     {
                        col |= (buf[i++] & 0xFF) << j;
                        i++;
                     }

                     bitmap.pixels[offset] = col;
                     offset += xInc;
                  }
            }

            return;

         default:
            throw new Exception();
         }
      }

      finally {}
   }

   /**
    * Zeroing both buffers makes the row above the first scanline read as zeros, which the up,
    * average and paeth filters rely on.
    */
   private final void clearRows()
   {
      currentRow = 0;

      for (int i=0; i < rowBytes; i++)
         rows[0][i] = rows[1][i] = 0;
   }

   /**
    * Reverses the filter of rows[currentRow] in place, using rows[currentRow ^ 1] as the decoded
    * row above; byte additions wrap modulo 256 as the filters require.
    */
   private final void unfilter(int filter) throws Exception
   {
      try
      {
         int i, c, bpp;
         byte[] y = rows[currentRow];
         byte[] x = rows[currentRow ^ 1];

         switch (colorType)
         {
            // bpp is the byte distance to the same byte of the pixel on the left, at least 1; e.g.
            // colour type 2 at depth 16 gives 3*16/8 = 6.
            case 2: bpp = 3 * bitDepth / 8; break;
            case 4: bpp = 2 * bitDepth / 8; break;
            case 0: bpp = bitDepth == 16 ? 2 : 1; break;
            case 3: bpp = 1; break;
            case 6: bpp = 4 * bitDepth / 8; break;

            default:
               throw new Exception();
         }

         switch (filter)
         {
            case 0:
               return;

            case 1: // sub

               // Bytes of the first pixel have no left neighbour and stay as read.
               for (i=bpp; i < rowBytes; i++)
                  y[i] += y[i-bpp];

               break;

            case 2: // up

               for (i=0; i < rowBytes; i++)
                  y[i] += x[i];

               break;

            case 3: // average

               for (i=0; i < rowBytes; i++)
               {
                  c = (x[i] & 0xFF);

                  // The left byte is already decoded because i only increases; b + c is summed in
                  // int so it cannot wrap before halving, e.g. 200 and 100 give 150.
                  int b = (i >= bpp ? y[i-bpp] & 0xFF: 0);
                  y[i] += (b + c) / 2;
               }

               break;

            case 4: // paeth

               for (i=0; i < rowBytes; i++)
               {
                  byte a = 0, upperLeft = 0;

                  // For the first pixel, left and upper-left both count as 0.
                  if (i >= bpp)
                  {
                     a = y[i-bpp];
                     upperLeft = x[i-bpp];
                  }

                  y[i] +=  paeth(a, x[i], upperLeft);
              }

              break;

             default:
                throw new Exception();
         }
      }

      finally {}
   }

   /**
    * Reads a 4-byte length, 4-byte type, the data into chunkData and a 4-byte CRC. A length of
    * zero or less returns false and ends the chunk loop; a short stream or CRC mismatch throws.
    */
   private final boolean readChunkHeader() throws Exception
   {
      try
      {
         if (input.available() < 4)
            throw new Exception();

         chunkLength = input.readInt(4);

         if (chunkLength <= 0)
            return false;

         // Room is needed for type and CRC too: chunkLength + 8 bytes.
         if (input.available() < chunkLength + 8)
            throw new Exception();

         chunkType = input.readInt(4);

         input.readStream(chunkData, chunkLength);

         // A PNG chunk CRC covers its type and data, the chunkLength + 4 bytes just read.
         if ((int)input.crc(-chunkLength-4) != input.readInt(4))
            throw new Exception();
      }

      finally {}

      return true;
   }

   private final void handleChunk() throws Exception
   {
      try
      {
         switch (chunkType)
         {
            case CHUNK_IHDR:
               // A second IHDR is an error, since decode already read the header.
               throw new Exception();

            case CHUNK_PLTE:
               readPalette();
               break;

            case CHUNK_IDAT:
               readImageData();
               break;

            case CHUNK_IEND:
               endSeen = true;
               break;

            case CHUNK_BKGD:
            case CHUNK_CHRM:
            case CHUNK_GAMA:
            case CHUNK_HIST:
            case CHUNK_PHYS:
            case CHUNK_SBIT:
            case CHUNK_TEXT:
            case CHUNK_TIME:
            case CHUNK_TRNS:
            case CHUNK_ZEXT: // known ancillary chunks are ignored
               break;

            default:

               // Bit 0x20000000 is the lowercase bit of the first type letter, which PNG uses to
               // mark ancillary chunks; unknown chunks without it are critical and fail the
               // decode.
               if ((chunkType & 0x20000000) == 0)
                  throw new Exception();

               // else discard this chunk
         }
      }

      finally {}
   }

   /**
    * Each row is one filter byte followed by rowBytes filtered bytes; after storing, the buffers
    * swap so this row becomes the one above the next.
    */
   private final void readNonInterlaced() throws Exception
   {
      try
      {
         clearRows();

         for (int y=0; y < height; y++)
         {
            if (chunkData.available() < rowBytes+1)
               throw new Exception();

            int filter = chunkData.readInt(1);
            chunkData.readBytes(rows[currentRow], rowBytes);

            unfilter(filter);
            storePixels(y, rowBytes, 0, 1);

            currentRow ^= 1;
         }
      }

      finally {}
   }

   /**
    * Decodes the Adam7 pass selected by the pass field; each pass is filtered as its own
    * sub-image, so clearRows runs before it.
    */
   private final void readAdam7() throws Exception
   {
      try
      {
         int rowBytes;
         int idx = pass * 4;
         int yInc   = adam7Table[idx++];
         int xInc   = adam7Table[idx++];
         int yStart = adam7Table[idx++];
         int xStart = adam7Table[idx];

         // Small images leave some passes empty; e.g. with width 4 the pass starting at column 4
         // is skipped.
         if (yStart >= height || xStart >= width)
            return;

         clearRows();

         // width2 is this pass's column count, rounded up; e.g. width 10, xStart 4, xInc 8 gives
         // (10-4+7)/8 = 1.
         int width2 = (width - xStart + xInc - 1) / xInc;

         switch (colorType)
         {
            case 2: rowBytes = (int)((long)width2 * 3 * bitDepth / 8); break;
            case 4: rowBytes = (int)((long)width2 * 2 * bitDepth / 8); break;

            case 0:
            // Sub-byte depths round up to whole bytes: 5 pixels at depth 2 take (10+7)/8 = 2
            // bytes.
            case 3: rowBytes = (int)(((long)width2 * bitDepth + 8 - 1) / 8);
                    break;

            case 6: rowBytes = (int)((long)width2 * 4 * bitDepth / 8); break;

            default:
               throw new Exception();
         }

         for (int y=yStart; y < height; y += yInc)
         {
            int filter = chunkData.readInt(1);
            chunkData.readBytes(rows[currentRow], rowBytes);
            unfilter(filter);
            storePixels(y, rowBytes, xStart, xInc);

            currentRow ^= 1;
         }
      }

      finally {}
   }

   /**
    * Only one IDAT sequence is accepted, and a palette image needs its PLTE before it.
    */
   private final void readImageData() throws Exception
   {
      try
      {
         if (dataSeen)
            throw new Exception();

         dataSeen = true;

         if (colorType == 3 && !paletteSeen)
            throw new Exception();

         long rowSize;

         switch (colorType)
         {
            case 2:
               // rowSize is the byte length of one unfiltered row; e.g. width 3, colour type 2,
               // depth 8 gives 9.
               rowSize = (long)width * 3 * bitDepth / 8;
               break;

            case 4:
               rowSize = 2L * width * bitDepth / 8;
               break;

            case 0:
            case 3:
               rowSize = ((long)width * bitDepth + 8 - 1) / 8;
               break;

            case 6:
               rowSize = (long)width * 4 * bitDepth / 8;
               break;

            default:
               throw new Exception();
         }

         // The limit keeps (rowBytes + 1) * height, the inflate buffer size below, within int
         // range.
         if (rowSize <= 0 || (rowSize + 1) * height > Integer.MAX_VALUE)
            throw new Exception();

         rowBytes = (int)rowSize;

         rows[0] = new byte[rowBytes];
         rows[1] = new byte[rowBytes];

         Inflater decoder = new Inflater();
         decoder.setInput(chunkData.buffer(), chunkData.offset(), chunkData.available());

         // One filter byte plus the row bytes per row; e.g. 9-byte rows and height 2 give 20. The
         // buffer grows by this amount whenever it fills before the stream ends.
         int inflatedBytes = (rowBytes + 1) * height;
         byte[] newData = new byte[inflatedBytes];
         int offset = 0;

         for (;;)
         {
            offset += decoder.inflate(newData, offset, newData.length - offset);

            if (decoder.finished())
               break;

            if (offset == newData.length)
            {
               byte[] tmp = new byte[newData.length + inflatedBytes];
               System.arraycopy(newData, 0, tmp, 0, offset);
               newData = tmp;
            }

            // When the current chunk's data is used up the next chunk must be another IDAT, so
            // compressed data may be split over consecutive chunks.
            if (decoder.needsInput())
            {
               if (!readChunkHeader() || chunkType != CHUNK_IDAT || endSeen)
                  throw new Exception();

               decoder.setInput(chunkData.buffer(), chunkData.offset(), chunkData.available());
            }
         }

         byte[] b = newData;

         // From here chunkData reads the inflated scanlines instead of chunk data.
         chunkData = new ByteStream(b, 16);

         try
         {
            if (interlace == 0)
               readNonInterlaced();
            else
               for (pass=0; pass < 7; pass++)
                  readAdam7();
         }
         finally
         {
            inDecode = false;
         }
      }

      finally {}
   }

   /**
    * Parses the 13-byte IHDR data: 4-byte width and height, then one byte each for bit depth,
    * colour type, compression, filter and interlace method.
    */
   private final Bitmap readHeader() throws Exception
   {
      try
      {
         if (headerSeen)
            throw new Exception();

         headerSeen = true;

         Bitmap result = null;

         if (chunkData.available() != 13)
            throw new Exception();

         width       = chunkData.readInt(4);
         height      = chunkData.readInt(4);
         bitDepth    = chunkData.readInt(1);
         colorType   = chunkData.readInt(1);
         compression = chunkData.readInt(1);
         filter      = chunkData.readInt(1);
         interlace   = chunkData.readInt(1);

         // width*height must fit in an int because storePixels indexes pixels as y*width + x.
         if (width <= 0 || height <= 0 || (long)width * height > Integer.MAX_VALUE)
            throw new Exception();

         if (compression != 0 || filter != 0 ||
             !(interlace == 0 || interlace == 1) ||
             !(bitDepth == 1 || bitDepth == 2 || bitDepth == 4 || bitDepth == 8 || bitDepth == 16))
             throw new Exception();

         // Grey is allowed at any depth, types 2, 4 and 6 only at 8 or 16, palette up to 8.
         switch (colorType)
         {
            case 0:
               break;

            case 2:
            case 4:
            case 6:

               if (bitDepth != 8 && bitDepth != 16)
                  throw new Exception();

               break;

            case 3:
               if (bitDepth == 16)
                  throw new Exception();

               break;

            default:
               throw new Exception();
         }

         switch (colorType)
         {
            case 0:
            case 4:
               // Grey images become index Bitmaps with depth capped at 8, matching storePixels,
               // which keeps only the high byte of 16-bit samples.
               result = new Bitmap(width, height, bitDepth <= 8 ? bitDepth : 8, colorType == 4);
               break;

            case 2:
            case 6:
               result = new Bitmap(width, height, colorType == 6);
               break;

            case 3:
               result = new Bitmap(width, height, bitDepth, paletteRed, paletteGreen, paletteBlue, null);
               break;
         }

         return result;
      }

      finally {}
   }

   /**
    * Reads up to 256 three-byte entries into the Bitmap's red, green and blue arrays; for colour
    * types 2 and 6 the palette is only counted.
    */
   private final void readPalette() throws Exception
   {
      try
      {
         if (paletteSeen)
            throw new Exception();

         paletteSeen = true;

         // A palette is refused for grey types; e.g. 768 bytes give 256 entries, while 769 fail
         // the multiple-of-3 test.
         if (colorType == 0 || colorType == 4 || chunkLength % 3 != 0 || chunkLength > 256*3)
            throw new Exception();

         paletteSize = chunkLength/3;

         if (colorType == 2 || colorType == 6)
            return;

         for (int i=0; i < paletteSize; i++)
         {
            bitmap.red[i] = (byte)chunkData.readInt(1);
            bitmap.green[i] = (byte)chunkData.readInt(1);
            bitmap.blue[i]  = (byte)chunkData.readInt(1);
         }

         bitmap.setPaletteSize(paletteSize);
      }

      finally {}
   }

   private final void releaseRows()
   {
      rows[0] = rows[1] = null;
   }

   private final void checkSignature() throws Exception
   {
      try
      {
         for (int i=0; i < signature.length; i++)
            if (signature[i] != (byte)input.readInt(1))
               throw new Exception();
      }

      finally {}
   }

   /**
    * Holds the data of the chunk read last; readImageData replaces it with the inflated scanlines.
    */
   ByteStream chunkData = new ByteStream(256, 256);
   static final byte signature[] =
   {
      (byte)0x89, 0x50, 0x4E, 0x47, 0x0D, 0x0A, 0x1A, 0x0A
   };

   int colorType;
   int bitDepth;
   int filter;
   int compression;
   int interlace;
   int chunkLength;
   int chunkType;

   ByteStream input;

   int rowBytes;
   int pass;
   /**
    * currentRow (0 or 1) selects the buffer being decoded; the other holds the previous row.
    */
   int currentRow;

   int width;
   int height;

   Bitmap bitmap;

   byte[][] rows = new byte[2][];

   boolean endSeen;
   boolean inDecode;
   boolean headerSeen;
   boolean paletteSeen;
   boolean dataSeen;

   // per pass: row increment, column increment, first row, first column
   static final int[] adam7Table =
   {
      8, 8, 0, 0,
      8, 8, 0, 4,
      8, 4, 4, 0,
      4, 4, 0, 2,
      4, 2, 2, 0,
      2, 2, 0, 1,
      2, 1, 1, 0
   };

   static final int CHUNK_IHDR = 0x49484452;
   static final int CHUNK_PLTE = 0x504C5445;
   static final int CHUNK_IDAT = 0x49444154;
   static final int CHUNK_IEND = 0x49454E44;
   static final int CHUNK_BKGD = 0x624B4744;
   static final int CHUNK_CHRM = 0x6348524D;
   static final int CHUNK_GAMA = 0x67414D41;
   static final int CHUNK_HIST = 0x68495354;
   static final int CHUNK_PHYS = 0x70485973;
   static final int CHUNK_SBIT = 0x73424954;
   static final int CHUNK_TEXT = 0x74455874;
   static final int CHUNK_TIME = 0x74494D45;
   static final int CHUNK_TRNS = 0x74524E53;
   static final int CHUNK_ZEXT = 0x7A455874;

   int paletteSize;

   byte paletteRed[]   = new byte[256];
   byte paletteGreen[] = new byte[256];
   byte paletteBlue[]  = new byte[256];
}
