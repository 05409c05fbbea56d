package app.codec;

import java.util.zip.CRC32;
import java.util.zip.Deflater;

/**
 * Growable byte buffer read and written at a position: big-endian and
 * little-endian integers of 1 to 4 bytes, CRC-32 over the bytes just passed,
 * and zlib compression of its contents (the PNG encoder and decoders).
 */
public class ByteStream {

   byte[] data;
   int length, position, growBy;

   public ByteStream(int capacity, int growBy) {
      this(new byte[capacity], growBy);
      // The fresh array is only capacity, so the stream starts empty.
      length = 0;
   }

   /** Wraps the bytes, which become the stream's contents. */
   public ByteStream(byte[] bytes, int growBy) {
      // The array is used directly; writes change it until a growth replaces it.
      data = bytes;
      length = bytes.length;
      this.growBy = growBy;
   }

   public final void reset() {
      position = 0;
   }

   public final void seek(int pos) {
      position = pos;
   }

   public final int position() {
      return position;
   }

   /** Offset of the position in buffer(). */
   public final int offset() {
      return position;
   }

   public final byte[] buffer() {
      // Valid bytes end at length; after growth this is a different array.
      return data;
   }

   public final int available() {
      return length - position;
   }

   public final void setLength(int newLength) {
      ensure(newLength);
      length = newLength;
      if (position > length)
         position = length;
   }

   public final byte[] toByteArray() {
      byte[] bytes = new byte[length];
      System.arraycopy(data, 0, bytes, 0, length);
      return bytes;
   }

   public final void skip(int count) {
      position += count;
   }

   /** Reads a big-endian unsigned integer of count bytes. */
   public final int readInt(int count) {
      check(count);
      int value = 0;
      while (--count >= 0)
         value = value << 8 | data[position++] & 0xFF;
      return value;
   }

   /** Reads a little-endian unsigned integer of count bytes. */
   public final int readLittleEndian(int count) {
      check(count);
      int value = 0;
      for (int shift = 0; shift < count * 8; shift += 8)
         value |= (data[position++] & 0xFF) << shift;
      return value;
   }

   public final void readBytes(byte[] target, int count) {
      readBytes(target, 0, count);
   }

   public final void readBytes(byte[] target, int offset, int count) {
      check(count);
      System.arraycopy(data, position, target, offset, count);
      position += count;
   }

   /** Moves count bytes into target, which then holds just those bytes, read from its start. */
   public final void readStream(ByteStream target, int count) {
      check(count);
      target.position = 0;
      target.length = 0;
      target.ensure(count);
      System.arraycopy(data, position, target.data, 0, count);
      target.length = count;
      position += count;
   }

   /** CRC-32 of the bytes from position + relative up to the position (relative is negative). */
   public final long crc(int relative) {
      CRC32 crc = new CRC32();
      // Used as crc(-n) to cover the n bytes just read or written.
      crc.update(data, position + relative, -relative);
      return crc.getValue();
   }

   /** Writes the low count bytes of value, most significant first. */
   public final void write(int value, int count) {
      ensure(position + count);
      while (--count >= 0)
         data[position++] = (byte)(value >>> count * 8);
      if (position > length)
         length = position;
   }

   public final void append(ByteStream source, int offset, int count) {
      ensure(position + count);
      // Reads source's array directly, without checking it against source's length.
      System.arraycopy(source.data, offset, data, position, count);
      position += count;
      if (position > length)
         length = position;
   }

   /** Replaces the first count bytes by their zlib stream; the position ends after it. */
   public final void deflate(int count) {
      Deflater deflater = new Deflater();
      // The input is copied first, since the compressed output overwrites data from the start.
      deflater.setInput(toByteArray(), 0, count);
      deflater.finish();
      length = position = 0;
      while (!deflater.finished()) {
         // Keeps at least 4096 free bytes for each deflate call.
         ensure(position + 4096);
         position += deflater.deflate(data, position, data.length - position);
      }
      // Frees the deflater's native memory.
      deflater.end();
      length = position;
   }

   private final void check(int count) {
      if (count < 0 || count > length - position)
         throw new ArrayIndexOutOfBoundsException(position + count);
   }

   private final void ensure(int size) {
      if (size > data.length) {
         // Grows by at least max(growBy, 16): capacity 100, growBy 0 and size 101 give 116.
         byte[] bytes = new byte[Math.max(size, data.length + Math.max(growBy, 16))];
         // Only bytes up to length are carried over.
         System.arraycopy(data, 0, bytes, 0, length);
         data = bytes;
      }
   }
}
