package app.io;

import com.mirafen.util.Guid;

import java.io.IOException;

/**
 * A storage of a compound file: named streams and storages below it. In mode, bit 0 clear allows
 * reading, bit 0 or 1 set allows writing, and bit 16 must be set: 16 opens read-only, 18 for
 * reading and writing.
 */
public interface Storage
{
	int addRef();

	int release()
		throws IOException;

	void flush()
		throws IOException;

	/**
	 * Like every call with a mode, this needs bit 16 set, and a write bit for writing.
	 */
	Storage createStorage(String name, int mode)
		throws IOException;

	RandomAccessInOut createStream(String name, int mode)
		throws IOException;

	Storage openStorage(String name, int mode)
		throws IOException;

	RandomAccessInOut openStream(String name, int mode)
		throws IOException;

	String[] getElementNames();

	void copyTo(Storage target)
		throws IOException;

	void moveElementTo(String name, Storage target, String newName, int mode)
		throws IOException;

	void setClass(Guid clsid)
		throws IOException;
}
