package app.io;

import java.io.IOException;

/**
 * Bytes written at any position: a stream of a compound file, a file or a byte array. Writing past
 * the end makes it longer.
 */
public interface RandomAccessOutput
{
	boolean isSeekable();

	long length();

	long getPosition();

	void seek(long position);

	/**
	 * Writes at the current position and moves it past the bytes written.
	 */
	void write(byte b[], int offset, int length);

	void flush()
		throws IOException;

	int addRef();

	int release()
		throws IOException;
}
