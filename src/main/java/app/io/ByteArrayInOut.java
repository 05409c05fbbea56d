package app.io;

import java.io.IOException;
import java.util.Arrays;

/**
 * A compound file held in memory: the bytes of a blob or of a stream that is read whole, or the
 * bytes being written, taken with toByteArray.
 */
public final class ByteArrayInOut implements RandomAccessInOut
{
	byte data[];
	int size;
	int position;
	int refCount = 1;

	public ByteArrayInOut()
	{
		// Starts with 4096 bytes of room and grows as it is written; size stays 0 until then.
		data = new byte[4096];
	}

	public ByteArrayInOut(byte data[])
	{
		// The array is taken as it is, not copied, and its whole length counts as content.
		this.data = data;
		size = data.length;
	}

	public final byte[] toByteArray()
	{
		return Arrays.copyOf(data, size);
	}

	public final boolean isSeekable()
	{
		return true;
	}

	public final long length()
	{
		return size;
	}

	public final long getPosition()
	{
		return position;
	}

	public final void seek(long position)
	{
		this.position = (int)position;
	}

	public final int read()
		throws IOException
	{
		// Fewer than four bytes left throws before the position moves.
		if(position + 4 > size)
			throw new IOException("Read past end");
		// Little-endian: the bytes 01 02 03 04 give 0x04030201.
		return data[position++] & 0xff | (data[position++] & 0xff) << 8 | (data[position++] & 0xff) << 16 | (data[position++] & 0xff) << 24;
	}

	// Returns the number of bytes read, which is less than length at the end.
	public final int read(byte b[], int offset, int length)
	{
		// Clamped to what is left, and to 0 when the position is past the end.
		length = Math.max(0, Math.min(length, size - position));
		System.arraycopy(data, position, b, offset, length);
		position += length;
		return length;
	}

	public final void write(byte b[], int offset, int length)
	{
		int end = position + length;
		// The array at least doubles, so writing sector by sector copies it only a few times.
		if(end > data.length)
			data = Arrays.copyOf(data, Math.max(end, data.length * 2));
		System.arraycopy(b, offset, data, position, length);
		position = end;
		// Writing inside the content overwrites it; size only grows. A gap left by seeking past
		// the end reads as zeros.
		if(end > size)
			size = end;
	}

	// The bytes are in the array as soon as they are written.
	public final void flush()
	{
	}

	public final int addRef()
	{
		return ++refCount;
	}

	public final int release()
	{
		return --refCount;
	}
}
