package app.io;

import java.io.IOException;

/**
 * Bytes read from any position: a stream of a compound file, a file or a byte array. read() reads
 * a little-endian int.
 */
public interface RandomAccessInput
{
	boolean isSeekable();

	long length();

	long getPosition();

	void seek(long position);

	/**
	 * Four bytes, little-endian; throws when fewer remain.
	 */
	int read()
		throws IOException;

	int read(byte b[], int offset, int length);

	int addRef();

	int release()
		throws IOException;
}
