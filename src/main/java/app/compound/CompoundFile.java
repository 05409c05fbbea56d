/*
 * Opens or creates a compound document over random-access data and returns a Storage for its root
 * entry, and tests a buffer's leading bytes against two signatures. Each factory builds a
 * CompoundDocumentImpl and wraps its directory as entry 0 in a StorageImpl with the document's
 * access rights. It then drops the reference the constructor took.
 */
package app.compound;

import app.io.RandomAccessInOut;
import app.io.RandomAccessInput;
import app.io.Storage;

import com.mirafen.util.BaseValue;

import java.io.IOException;

public final class CompoundFile extends BaseValue
{
	final static byte[][] signatures = {{ -48, -49, 17, -32, -95, -79, 26, -31}, { 14, 17, -4, 13, -48, -49, 17, -32}};

	private CompoundFile() {
	}

	public static final Storage openStorage(RandomAccessInOut data, int flags)
		throws IOException
	{
		CompoundDocumentImpl document = new CompoundDocumentImpl(data, data, flags);
		return _createStorage(document);
	}

	public static final Storage openStorage(RandomAccessInput data, int flags)
		throws IOException
	{
		CompoundDocumentImpl document = new CompoundDocumentImpl(data, null, flags);
		return _createStorage(document);
	}

	public static final Storage createStorage(RandomAccessInOut data, int flags)
		throws IOException
	{
		CompoundDocumentImpl document = new CompoundDocumentImpl(data, data, flags | 0x1000);
		return _createStorage(document);
	}

	private static Storage _createStorage(CompoundDocumentImpl document) throws IOException
	{
		Storage storage = new StorageImpl(document.directory, document, 0, document.readable, document.writable);
		// Drops the constructor's reference; if nothing else holds one, the count reaches zero and
		// a writable document is flushed.
		document.release();
		return storage;
	}

	/**
	 * Compares the first signature_length bytes with the first signature and then the second.
	 * signature_length must be at most 8, and 0 always matches.
	 */
	public static final boolean isCompoundDoc(byte buffer[], int signature_length)
	{
		int signature_index = 0;
		do
		{
			int entry_index = 0;
			while(entry_index != signature_length)
			{
				if(signatures[signature_index][entry_index] != buffer[entry_index])
					break;
				entry_index++;
			}
			if(entry_index == signature_length)
				return true;
			if(signature_index++ > 0)
				return false;
		} while(true);
	}
}
