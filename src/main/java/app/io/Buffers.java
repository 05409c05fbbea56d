package app.io;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Byte buffers in little-endian order, the order of every record in the files.
 */
public final class Buffers
{
	private Buffers()
	{
	}

	public static ByteBuffer allocate(int size)
	{
		// Every buffer handed out is little-endian, while ByteBuffer starts big-endian.
		return ByteBuffer.allocate(size).order(ByteOrder.LITTLE_ENDIAN);
	}

	public static ByteBuffer wrap(byte b[])
	{
		// The array is wrapped, not copied, so writes through the buffer change b.
		return ByteBuffer.wrap(b).order(ByteOrder.LITTLE_ENDIAN);
	}

	// Skips count bytes, which are filled in later by an absolute put.
	public static void reserve(ByteBuffer buffer, int count)
	{
		buffer.position(buffer.position() + count);
	}
}
