package app.io;

import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * A compound file on disk. Errors of the file are thrown as the IOException they are, also from
 * the methods that do not declare it.
 */
public final class FileInOut implements RandomAccessInOut
{
	RandomAccessFile file;
	int refCount = 1;

	/**
	 * Opens the file for reading or, with write, creates it; a file that stands there already is
	 * emptied first.
	 */
	public FileInOut(String fileName, boolean write)
		throws IOException
	{
		// Mode "rw" creates the file when it does not exist.
		file = new RandomAccessFile(fileName, write ? "rw" : "r");
		if(write)
			file.setLength(0L);
	}

	public final boolean isSeekable()
	{
		return true;
	}

	public final long length()
	{
		try
		{
			return file.length();
		}
		catch(IOException e)
		{
			// rethrow never returns; the throw only lets the method end without a value.
			throw rethrow(e);
		}
	}

	public final long getPosition()
	{
		try
		{
			return file.getFilePointer();
		}
		catch(IOException e)
		{
			throw rethrow(e);
		}
	}

	public final void seek(long position)
	{
		try
		{
			file.seek(position);
		}
		catch(IOException e)
		{
			throw rethrow(e);
		}
	}

	public final int read()
		throws IOException
	{
		// RandomAccessFile reads big-endian, so the bytes are reversed. Fewer than four bytes left
		// throw EOFException.
		return Integer.reverseBytes(file.readInt());
	}

	// Returns the number of bytes read, which is less than length at the end of the file.
	public final int read(byte b[], int offset, int length)
	{
		try
		{
			int count = 0;
			// RandomAccessFile.read may return fewer bytes than asked, so it loops. It stops at
			// length, or at -1 or 0 at the end of the file.
			for(int n; count < length && (n = file.read(b, offset + count, length - count)) > 0;)
				count += n;
			return count;
		}
		catch(IOException e)
		{
			throw rethrow(e);
		}
	}

	public final void write(byte b[], int offset, int length)
	{
		try
		{
			file.write(b, offset, length);
		}
		catch(IOException e)
		{
			throw rethrow(e);
		}
	}

	// RandomAccessFile keeps nothing back: each write is in the file already.
	public final void flush()
	{
	}

	public final int addRef()
	{
		return ++refCount;
	}

	// The last release closes the file.
	public final int release()
		throws IOException
	{
		// Calls after the last one take the count below zero and do not close again.
		if(--refCount == 0)
			file.close();
		return refCount;
	}

	// throws a checked exception without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown)
		throws T
	{
		// The unchecked cast lets the IOException pass as it is, unwrapped.
		throw (T)thrown;
	}
}
