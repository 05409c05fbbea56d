/*
 * Keeps the allocation tables of a sector-based container file in memory as int arrays, and reads
 * and writes fixed-size sectors through the given input and output. The constructor either builds
 * an empty layout with one FAT sector or parses the header, DIFAT, FAT and mini FAT. It then opens
 * the root directory entry and its mini stream. Chains are handed out as int arrays padded with
 * -1, and they are created, resized and freed by editing fat or miniFat. flush writes every table
 * back. The header and table helpers share buffer and position, so their calls must not
 * interleave.
 */
package app.compound;

import app.io.RandomAccessInput;
import app.io.RandomAccessOutput;

import com.mirafen.util.Guid;
import com.mirafen.util.BaseValue;

import java.io.IOException;
import java.util.Arrays;

/**
 * Reads and writes a compound document: a 512-byte header in the first sector, then fixed-size
 * sectors linked through the FAT, with small streams kept in mini sectors inside the mini stream.
 * Sector n starts at byte offset (n + 1) * sectorSize.
 */
final class CompoundDocumentImpl extends BaseValue
{
	RandomAccessInput input;
	RandomAccessOutput output;

	int flags;
	boolean readable;
	boolean writable;
	short sectorShift;
	int sectorSize;
	/**
	 * One entry per sector: the next sector of its chain, -2 at a chain's end, -1 when free, -3
	 * for a FAT sector and -4 for a DIFAT sector. Its length is a whole number of FAT sectors.
	 */
	int fat[];
	int fatSectorCount;
	int intsPerSector;
	/**
	 * Sector numbers of the FAT sectors in order, with -1 where none is assigned. The first 109
	 * are kept in the header and the rest in DIFAT sectors.
	 */
	int difat[];
	int firstDifatSector;
	int difatSectorCount;
	/**
	 * Sector numbers of the DIFAT sectors in chain order, or null when there are none.
	 */
	int difatSectors[];
	int difatEntriesPerSector;
	short miniSectorShift;
	int miniSectorSize;
	int miniFat[];
	int miniFatSectors[];
	int miniFatSectorCount;
	MiniStream miniStream;
	Directory directory;
	int directorySectorCount;
	Guid classId;
	/**
	 * Scratch buffer for header and table sectors; position is the cursor that readInt, writeInt
	 * and the other helpers advance through it.
	 */
	byte buffer[];
	int position;
	byte zeroSector[];
	/**
	 * Index where allocateSector starts looking for a free FAT entry; miniFatHint does the same
	 * for miniFat.
	 */
	int fatHint;
	int miniFatHint;
	int miniStreamCutoff;
	/**
	 * Starts at 1 in the constructor; release flushes a writable document when the count drops to
	 * 0.
	 */
	private int refCount;
	private boolean flushing;
	private static final byte headerSignature[] = {
		-48, -49, 17, -32, -95, -79, 26, -31
	};

	CompoundDocumentImpl(RandomAccessInput input, RandomAccessOutput output, int flags)
		throws IOException
	{
		refCount = 1;
		flushing = false;
		try
		{
			this.input = input;
			this.output = output;
			this.flags = flags;
			// Bit 0 clear makes the document readable, and bit 0 or bit 1 makes it writable; the
			// 16 flag is required or the constructor fails.
			readable = (flags & 1) == 0 && true;
			writable = (flags & 3) != 0;
			if((this.flags & 16) == 0)
				throwUnsupportedFeature();
			fatHint = miniFatHint = 0;
			// The 4096 flag builds a fresh document instead of parsing an existing header.
			if((flags & 4096) != 0)
				createNew();
			else
				readHeader();
			directory = new Directory(this);
			// Directory entry 0 is the root, and its start sector and size locate the mini stream.
			// With no start sector or a zero size there is no mini stream until a mini sector is
			// allocated.
			DirectoryRecord root = directory.readEntry(0, null);
			if(root.startSector == -2 || root.size == 0L)
				miniStream = null;
			else
				miniStream = new MiniStream(this, root.startSector, root.size);
		}
		catch(IOException exception)
		{
			// A failed open leaves no reference held.
			refCount = 0;
			throw exception;
		}
	}

	public final int addRef()
	{
		return ++refCount;
	}

	public final int release()
		throws IOException
	{
		if(--refCount == 0 && writable)
			flush();
		return refCount;
	}

	final int getSectorSize()
	{
		return sectorSize;
	}

	final void flush()
		throws IOException
	{
		// A call made while a flush is already running clears the flag and returns at once instead
		// of writing again.
		if(flushing)
		{
			flushing = false;
			return;
		}	
		flushing = true;
		if(!writable)
			throwAccessDenied();
		directory._flushChildren();
		writeHeader();
		// DIFAT entries from index 109 on go into DIFAT sectors, difatEntriesPerSector per sector.
		// Each sector ends with the next DIFAT sector number, or -2 on the last one; with 512-byte
		// sectors that is 127 entries plus one link.
		for(int i = 0, j = 109; i < difatSectorCount; i++)
		{
			position = 0;
			for(int k = 0; k < difatEntriesPerSector; k++)
				writeInt(difat[j++]);

			writeInt(i != difatSectorCount - 1 ? difatSectors[i + 1] : -2);
			writeSectorDirect(difatSectors[i], buffer);
		}

		for(int i = 0; i < fatSectorCount; i++)
			writeFatSector(i);

		// Mini FAT entries are written intsPerSector per sector into the sectors listed in
		// miniFatSectors.
		for(int i = 0, j = 0; i < miniFatSectorCount; i++)
		{
			position = 0;
			for(int k = 0; k < intsPerSector; k++)
				writeInt(miniFat[j++]);

			writeSectorDirect(miniFatSectors[i], buffer);
		}

		if(miniStream != null)
			miniStream._flush();
		directory._flush();
		// Finds the highest used sector and seeks to its end, padding a shorter file with zero
		// sectors. For example, if the last used sector is 5 and sectors are 512 bytes, output is
		// left at (5 + 2) * 512 = 3584.
		for(int i = fat.length; i-- > 0;)
			if(fat[i] != -1)
			{
				seekOutputSector(i + 1);
				break;
			}

		output.flush();
		flushing = false;
	}

	final int getChainSize(int sector)
	{
		// Counts from 1 and adds one per visited sector, so a chain of three sectors returns 4. It
		// fails on an out-of-range link, on a sector that links to itself, or on more steps than
		// fat has entries.
		int size = 1;
		for(int next = sector; next != -2; next = fat[next])
		{
			if(next < 0 || next >= fat.length || size > fat.length)
				throwCorruptFile();
			size++;
			if(next == fat[next])
				throwCorruptFile();
		}

		return size;
	}

	final int[] getSectorChain(int sector, int size)
	{
		int chunkSize;
		// Rounds the array length up to a multiple of 256 with at least 64 spare slots. For
		// example, size 200 gives 512, since 256 < 264.
		for(chunkSize = 256; chunkSize < size + 64; chunkSize += 256);
		return _getSectorChain(sector, chunkSize);
	}

	private int[] _getSectorChain(int sector, int chunkSize)
	{
		// Reads until the -2 link, not until a count, and treats an array too short for the chain
		// as corruption. Unused slots stay -1.
		int chain[] = new int[chunkSize];
		for(int i = -1; ++i < chunkSize;)
			chain[i] = -1;

		int i = 0;
		int next = sector;
		do
		{
			if(i == chunkSize || next < 0 || next >= fat.length)
				throwCorruptFile();
			chain[i++] = next;
		} while((next = fat[next]) != -2);
		return chain;
	}

	private int[] createSectorChain(int size)
	{
		return createSectorChain(size, null);
	}

	/**
	 * Allocates size linked sectors starting from a fresh one, using the same padded length as
	 * getSectorChain. When data is given, it is repeated across buffer and every new sector is
	 * written with that pattern. A size below 1 still allocates one sector.
	 */
	final int[] createSectorChain(int size, byte data[])
	{
		int chunkSize;
		for(chunkSize = 256; chunkSize < size + 64; chunkSize += 256);
		int chain[] = new int[chunkSize];
		for(int j = -1; ++j < chunkSize;)
			chain[j] = -1;

		if(data != null)
		{
			for(int j = 0; j < buffer.length; j += data.length)
				System.arraycopy(data, 0, buffer, j, data.length);

		}
		chain[0] = allocateSector(-1);
		if(data != null)
			writeSectorDirect(chain[0], buffer);
		for(int j = 0; ++j < size;)
		{
			chain[j] = allocateSector(chain[j - 1]);
			if(data != null)
				writeSectorDirect(chain[j], buffer);
		}

		return chain;
	}

	private int[] setChainSize(int chain[], int size)
	{
		return setChainSize(chain, size, null);
	}

	/**
	 * Resizes a chain to size sectors, where size is at least 1 and chain[0] is already set; the
	 * array first grows in steps of 256 until it exceeds size + 64. If chain[size] is -1, sectors
	 * are allocated and linked from the first -1 slot up to index size - 1, and data's pattern is
	 * written when given. Otherwise the tail from chain[size] on is freed and chain[size - 1]
	 * becomes the end.
	 */
	final int[] setChainSize(int chain[], int size, byte data[])
	{
		if(size >= chain.length)
		{
			int newLength;
			for(newLength = chain.length; newLength <= size + 64; newLength += 256);
			int newChain[] = new int[newLength];
			System.arraycopy(chain, 0, newChain, 0, chain.length);
			Arrays.fill(newChain, chain.length, newChain.length, -1);
			chain = newChain;
		}
		if(chain[size] == -1)
		{
			if(data != null)
			{
				for(int i = 0; i < buffer.length; i += data.length)
					System.arraycopy(data, 0, buffer, i, data.length);

			}
			if(chain[size - 1] == -1)
			{
				int i = size - 1;
				// Example: a chain filling indices 0 to 2, resized to 5, walks back from index 4
				// to 3 and allocates entries 3 and 4. Resizing the same chain to 2 instead frees
				// from chain[2] and ends it at chain[1].
				for(; i > 0 && chain[i - 1] == -1; i--);
				do
				{
					if(i >= size)
						break;
					chain[i] = allocateSector(chain[i - 1]);
					if(data != null)
						writeSectorDirect(chain[i], buffer);
					i++;
				} while(true);
			}
		} else
		{
			freeChain(chain[size]);
			fat[chain[size - 1]] = -2;
			Arrays.fill(chain, size, chain.length, -1);
		}
		return chain;
	}

	/**
	 * Marks each sector of the chain from sector on as free, stopping after the entry whose link
	 * was -2. sector must start a valid chain.
	 */
	final void freeChain(int sector)
	{
		int next;
		do
		{
			next = fat[sector];
			fat[sector] = -1;
		} while((sector = next) != -2);
	}

	/**
	 * Counts like getChainSize but over miniFat, again returning one more than the sectors
	 * visited, without the self-link check.
	 */
	private int getMiniChainSize(int sector)
	{
		int size = 1;
		for(int next = sector; next != -2; next = miniFat[next])
		{
			if(next < 0 || next >= miniFat.length || size > miniFat.length)
				throwCorruptFile();
			size++;
		}

		return size;
	}

	final int[] getMiniSectorChain(int sector, int size)
	{
		int chunkSize;
		for(chunkSize = 256; chunkSize < size + 64; chunkSize += 256);
		return _getMiniSectorChain(sector, chunkSize);
	}

	private int[] _getMiniSectorChain(int sector, int chunkSize)
	{
		int chain[] = new int[chunkSize];
		for(int i = -1; ++i < chunkSize;)
			chain[i] = -1;

		int i = 0;
		int next = sector;
		do
		{
			if(i == chunkSize || next < 0 || next >= miniFat.length)
				throwCorruptFile();
			chain[i++] = next;
		} while((next = miniFat[next]) != -2);
		return chain;
	}

	/**
	 * Allocates size linked mini sectors. Each allocation may create the mini stream or the mini
	 * FAT, and grows the mini stream to cover the new sector.
	 */
	final int[] createMiniSectorChain(int size)
	{
		int chunkSize;
		for(chunkSize = 256; chunkSize < size + 64; chunkSize += 256);
		int chain[] = new int[chunkSize];
		for(int j = -1; ++j < chunkSize;)
			chain[j] = -1;

		chain[0] = allocateMiniSector(-1);
		for(int j = 0; ++j < size;)
			chain[j] = allocateMiniSector(chain[j - 1]);

		return chain;
	}

	/**
	 * Applies the same resize rules as setChainSize to miniFat, without writing any data.
	 */
	final int[] setMiniChainSize(int chain[], int size)
	{
		if(size >= chain.length)
		{
			int newLength;
			for(newLength = chain.length; newLength <= size + 64; newLength += 256);
			int newChain[] = new int[newLength];
			System.arraycopy(chain, 0, newChain, 0, chain.length);
			Arrays.fill(newChain, chain.length, newChain.length, -1);
			chain = newChain;
		}
		if(chain[size] == -1)
		{
			if(chain[size - 1] == -1)
			{
				int i = size - 1;
				for(; i > 0 && chain[i - 1] == -1; i--);
				do
				{
					if(i >= size)
						break;
					chain[i] = allocateMiniSector(chain[i - 1]);
					i++;
				} while(true);
			}
		} else
		{
			freeMiniChain(chain[size]);
			miniFat[chain[size - 1]] = -2;
			Arrays.fill(chain, size, chain.length, -1);
		}
		return chain;
	}

	final void freeMiniChain(int sector)
	{
		int next;
		do
		{
			next = miniFat[sector];
			miniFat[sector] = -1;
		} while((sector = next) != -2);
	}

	private int allocateSector(int previousSector)
	{
		int candidate;
		// Scans forward from fatHint for a -1 entry, wrapping to 0. A full lap back to the hint
		// means nothing is free, so the FAT grows and its first free new entry is used. The entry
		// found is linked after previousSector when that is not negative, marked -2, and the hint
		// moves just past it.
		if(fat[candidate = fatHint] != -1)
		do
		{
			if(++candidate == fat.length)
				candidate = 0;
			if(candidate == fatHint)
			{
				candidate = growFat();
				break;
			}
		} while(fat[candidate] != -1);
		if(previousSector >= 0)
			fat[previousSector] = candidate;
		fat[candidate] = -2;
		if((fatHint = candidate + 1) == fat.length)
			fatHint = 0;
		return candidate;
	}

	/**
	 * Rounds up to whole sectors after narrowing size to int; 1000 bytes with 512-byte sectors
	 * gives (1000 + 511) / 512 = 2.
	 */
	final int getSectorsRequired(long size)
	{
		return ((int)size + sectorSize - 1) / sectorSize;
	}

	/**
	 * A short read, such as one past the end of the file, counts as corruption; b must hold at
	 * least sectorSize bytes.
	 */
	final void readSectorDirect(int sector, byte b[])
	{
		seekInputSector(sector);
		if(input.read(b, 0, sectorSize) < sectorSize)
			throwCorruptFile();
	}

	final void writeSectorDirect(int sector, byte b[])
	{
		if(!writable)
			throwAccessDenied();
		seekOutputSector(sector);
		output.write(b, 0, sectorSize);
	}

	private int allocateMiniSector(int sector)
	{
		// The mini stream and the mini FAT are created on first use.
		if(miniStream == null)
			miniStream = new MiniStream(this, sectorSize);
		if(miniFat == null)
		{
			growMiniFat();
			miniFatHint = 0;
		}
		int next;
		if(miniFat[next = miniFatHint] != -1)
		do
		{
			if(++next == miniFat.length)
				next = 0;
			if(next == miniFatHint)
			{
				next = growMiniFat();
				break;
			}
		} while(miniFat[next] != -1);
		if(sector >= 0)
			miniFat[sector] = next;
		miniFat[next] = -2;
		if((miniFatHint = next + 1) == miniFat.length)
			miniFatHint = 0;
		// Gives the byte end of the new mini sector inside the mini stream, which grows by whole
		// sectors until it covers that end. For example, mini sector 10 of 64 bytes ends at 704,
		// so a stream of size 0 grows to 1024 with 512-byte sectors.
		long offset = (long)((long)next * (long)miniSectorSize) + (long)miniSectorSize;
		if(miniStream.size < offset)
		{
			long newSize = miniStream.size;
			for(; newSize < offset; newSize += sectorSize);
			miniStream.setSize(newSize);
		}
		return next;
	}

	/**
	 * Rounds up like getSectorsRequired but with miniSectorSize; 100 bytes with 64-byte mini
	 * sectors gives 2.
	 */
	final int getMiniSectorsRequired(long size)
	{
		return ((int)size + miniSectorSize - 1) / miniSectorSize;
	}

	private void readMiniSectorDirect(int sector, byte b[])
	{
		readMiniSectorDirect(sector, b, 0);
	}

	final void readMiniSectorDirect(int sector, byte b[], int offset)
	{
		// Copies one mini sector out of the mini stream's buffer, at the index that seekExisting
		// returns for byte offset sector * miniSectorSize.
		int position = miniStream.seekExisting(sector * miniSectorSize);
		System.arraycopy(miniStream.buffer, position, b, offset, miniSectorSize);
	}

	private void writeMiniSectorDirect(int sector, byte b[])
	{
		writeMiniSectorDirect(sector, b, 0);
	}

	final void writeMiniSectorDirect(int sector, byte b[], int offset)
	{
		int position = miniStream.seekExisting(sector * miniSectorSize);
		System.arraycopy(b, offset, miniStream.buffer, position, miniSectorSize);
		// Flags the mini stream as changed after copying into its buffer.
		miniStream.setDirty();
	}

	private void throwCorruptFile()
	{
		// sneakyThrow lets this method, which declares no checked exception, raise an IOException.
		throw sneakyThrow(new IOException("Corrupt compound document"));
	}

	private void checkSector(int sector, long sectorLimit)
	{
		if(sector < 0 || sector >= sectorLimit)
			throwCorruptFile();
	}

	private void throwUnsupportedByteOrder()
		throws IOException
	{
		throw new IOException("Unsupported byte order");
	}

    private void throwAccessDenied() {
        throw sneakyThrow(new IOException("Access denied"));
    }

	private void throwUnsupportedFeature()
		throws IOException
	{
		throw new IOException("Unsupported feature");
	}

	private void updateDif()
	{
		// Each FAT sector needs one DIFAT entry, so fat.length / intsPerSector entries are
		// required. When difat is too small, DIFAT sectors marked -4 are added until it fits, each
		// giving difatEntriesPerSector more entries. With 512-byte sectors, a FAT of 110 sectors
		// needs one DIFAT sector, giving 236 entries.
		int entriesRequired = fat.length / intsPerSector;
		if(entriesRequired > difat.length)
		{
			int entryCount = difat.length;
			int sectorCount = difatSectorCount;
			for(; entryCount < entriesRequired; sectorCount++)
				entryCount += difatEntriesPerSector;

			int newDifat[] = new int[entryCount];
			System.arraycopy(difat, 0, newDifat, 0, difat.length);
			Arrays.fill(newDifat, difat.length, newDifat.length, -1);
			difat = newDifat;
			int newDifatSectors[] = new int[sectorCount];
			if(difatSectors != null)
				System.arraycopy(difatSectors, 0, newDifatSectors, 0, difatSectors.length);
			for(int i = difatSectorCount; i < sectorCount; i++)
			{
				int sector;
				fat[sector = allocateSector(-1)] = -4;
				newDifatSectors[i] = sector;
			}

			difatSectorCount = sectorCount;
			difatSectors = newDifatSectors;
			firstDifatSector = difatSectors[0];
		}
		// Walks back from the last required entry and gives each unassigned one a newly allocated
		// sector marked -3, stopping at the first entry already set.
		int entryCount = entriesRequired;
		for(; entryCount > 0 && difat[--entryCount] == -1;)
		{
			int sector;
			fat[sector = allocateSector(-1)] = -3;
			difat[entryCount] = sector;
		}

	}

	/**
	 * Extends fat in whole sectors until it has at least size entries, counting each added sector
	 * in fatSectorCount; growing 128 entries to reach 129 adds one sector of 128. updateDif may
	 * then claim new entries for FAT and DIFAT sectors. So the returned sector is the first entry
	 * from the old length that is still free.
	 */
	private int growFat(int size)
	{
		int newLength = fat.length;
		for(; newLength < size; fatSectorCount++)
			newLength += intsPerSector;

		int newFat[] = new int[newLength];
		System.arraycopy(fat, 0, newFat, 0, fat.length);
		Arrays.fill(newFat, fat.length, newFat.length, -1);
		int sector = fat.length;
		fat = newFat;
		updateDif();
		while(fat[sector] != -1) 
			sector++;
		return sector;
	}

	private int growFat()
	{
		return growFat(fat.length + 1);
	}

	/**
	 * Extends miniFat in whole sectors of intsPerSector entries and fills the new entries with -1.
	 * Through allocateSector, it links the new mini FAT sectors onto the end of the existing
	 * chain. Returns the first free entry at or past the old length.
	 */
	private int growMiniFat(int size)
	{
		int oldLength = miniFat == null ? 0 : miniFat.length;
		int newLength = oldLength;
		for(; newLength < size; miniFatSectorCount++)
			newLength += intsPerSector;

		int newMiniFat[] = new int[newLength];
		if(miniFat == null)
			Arrays.fill(newMiniFat, -1);
		else
		{
			System.arraycopy(miniFat, 0, newMiniFat, 0, miniFat.length);
			Arrays.fill(newMiniFat, miniFat.length, newMiniFat.length, -1);
		}
		miniFat = newMiniFat;
		int newMiniFatSectors[] = new int[miniFatSectorCount];
		int entryCount = 0;
		// -1 makes the first new mini FAT sector start a chain when none existed.
		int sectorCount = -1;
		if(miniFatSectors != null)
		{
			System.arraycopy(miniFatSectors, 0, newMiniFatSectors, 0, miniFatSectors.length);
			entryCount = miniFatSectors.length;
			sectorCount = newMiniFatSectors[entryCount - 1];
		}
		while(entryCount < miniFatSectorCount) 
			sectorCount = newMiniFatSectors[entryCount++] = allocateSector(sectorCount);
		miniFatSectors = newMiniFatSectors;
		int sector;
		for(sector = oldLength; miniFat[sector] != -1; sector++);
		return sector;
	}

	private int growMiniFat()
	{
		return growMiniFat(miniFat == null ? 1 : miniFat.length + 1);
	}

	/**
	 * Builds the smallest layout, with 512-byte sectors and 64-byte mini sectors. Sector 0 is the
	 * only FAT sector: difat[0] records it and its own entry is marked -3. The header is written
	 * before fat exists, since writeHeader reads only difat and the counts.
	 */
	private void createNew()
	{
		if(!writable)
			throwAccessDenied();
		buffer = new byte[512];
		position = 0;
		classId = new Guid();
		sectorShift = 9;
		sectorSize = 1 << sectorShift;
		intsPerSector = sectorSize / 4;
		difatEntriesPerSector = intsPerSector - 1;
		zeroSector = new byte[sectorSize];
		Arrays.fill(zeroSector, (byte)0);
		miniSectorShift = 6;
		miniSectorSize = 1 << miniSectorShift;
		fatSectorCount = 1;
		// -2 until Directory creates the first directory sector, whose number the header keeps here.
		directorySectorCount = -2;
		miniStreamCutoff = 4096;
		miniFatSectorCount = 0;
		miniFatSectors = null;
		miniFat = null;
		firstDifatSector = -2;
		difatSectorCount = 0;
		difatSectors = null;
		difat = new int[109];
		Arrays.fill(difat, -1);
		difat[0] = 0;
		writeHeader();
		fat = new int[intsPerSector];
		Arrays.fill(fat, -1);
		fat[0] = -3;
		writeFatSector(0);
	}

	private void readHeader()
		throws IOException
	{
		buffer = new byte[512];
		classId = new Guid();
		input.seek(0L);
		input.read(buffer, 0, 512);
		// After the 8-byte signature the fields follow in order: a 16-byte class id, 4 skipped
		// bytes, a byte-order value that must be -2, and the two shifts. Ten more bytes are
		// skipped before the counts.
		position = 8;
		read(classId.bytes, 0, 16);
		position += 4;
		if(readShort() != -2)
			throwUnsupportedByteOrder();
		sectorShift = readShort();
		// Accepts sector sizes from 128 to 65536 bytes.
		if(sectorShift < 7 || sectorShift > 16)
			throwCorruptFile();
		sectorSize = 1 << sectorShift;
		intsPerSector = sectorSize / 4;
		difatEntriesPerSector = intsPerSector - 1;
		zeroSector = new byte[sectorSize];
		Arrays.fill(zeroSector, (byte)0);
		miniSectorShift = readShort();
		if(miniSectorShift < 0 || miniSectorShift > sectorShift)
			throwCorruptFile();
		miniSectorSize = 1 << miniSectorShift;
		position += 10;
		fatSectorCount = readInt();
		directorySectorCount = readInt();
		position += 4;
		miniStreamCutoff = readInt();
		int miniFatDirectoryEntry = readInt();
		miniFatSectorCount = readInt();
		firstDifatSector = readInt();
		difatSectorCount = readInt();
		// Gives the number of sectors after the 512-byte header, counting a partial last one; a
		// 2048-byte file with 512-byte sectors gives 3. Counts and sector numbers beyond this
		// limit are corrupt.
		long sectorLimit = (input.length() - 512L + sectorSize - 1) / sectorSize;
		if(fatSectorCount < 0 || fatSectorCount > sectorLimit
			|| miniFatSectorCount < 0 || miniFatSectorCount > sectorLimit
			|| difatSectorCount < 0 || difatSectorCount > sectorLimit)
			throwCorruptFile();
		long difatLength = 109L + (long)difatSectorCount * difatEntriesPerSector;
		// fat gets difatLength * intsPerSector entries, so that product must fit an int, and there
		// cannot be more FAT sectors than DIFAT entries.
		if(difatLength * intsPerSector > Integer.MAX_VALUE
			|| (long)miniFatSectorCount * intsPerSector > Integer.MAX_VALUE
			|| fatSectorCount > difatLength)
			throwCorruptFile();
		difat = new int[(int)difatLength];
		difatSectors = difatSectorCount <= 0 ? null : new int[difatSectorCount];
		int sectorId = firstDifatSector;
		int dif_index = 0;
		int dif_id = 0;
		// the header holds the first 109 DIFAT entries, the rest follow in chained sectors
		while(dif_index < 109)
			difat[dif_index++] = readInt();
		if(sectorSize != 512)
			buffer = new byte[sectorSize];

		for(; dif_id < difatSectorCount; dif_id++)
		{
			checkSector(sectorId, sectorLimit);
			difatSectors[dif_id] = sectorId;
			readSectorDirect(sectorId, buffer);
			position = 0;
			for(int i = 0; i < difatEntriesPerSector; i++)
				difat[dif_index++] = readInt();

			sectorId = readInt();
		}

		// Sized for every FAT sector the DIFAT can name; entries past the ones read are marked
		// free.
		fat = new int[difat.length * intsPerSector];
		int sat_index = 0;
		for(int sat_id = 0; sat_id < fatSectorCount; sat_id++)
		{
			checkSector(difat[sat_id], sectorLimit);
			readSectorDirect(difat[sat_id], buffer);
			position = 0;
			for(int i = 0; i < intsPerSector; i++)
				fat[sat_index++] = readInt();

		}

		Arrays.fill(fat, sat_index, fat.length, -1);
		if(miniFatSectorCount != 0)
		{
			// The chain array is exactly miniFatSectorCount long, so a mini FAT chain longer than
			// the header count is rejected.
			miniFatSectors = _getSectorChain(miniFatDirectoryEntry, miniFatSectorCount);
			miniFat = new int[miniFatSectorCount * intsPerSector];
			sat_index = 0;
			for(int ssat_id = 0; ssat_id < miniFatSectorCount; ssat_id++)
			{
				readSectorDirect(miniFatSectors[ssat_id], buffer);
				position = 0;
				for(int i = 0; i < intsPerSector; i++)
					miniFat[sat_index++] = readInt();

			}

		} else
		{
			// Without a mini FAT, the header's mini FAT start must be -2.
			if(miniFatDirectoryEntry != -2)
				throwCorruptFile();
			miniFatSectors = null;
			miniFat = null;
		}
	}

	/**
	 * Writes low byte first, matching readInt; 1 is stored as 01 00 00 00.
	 */
	private void writeInt(int i)
	{
		buffer[position++] = (byte)i;
		buffer[position++] = (byte)(i >>> 8);
		buffer[position++] = (byte)(i >>> 16);
		buffer[position++] = (byte)(i >>> 24);
	}

	private void writeShort(short i)
	{
		buffer[position++] = (byte)i;
		buffer[position++] = (byte)(i >>> 8);
	}

	private void write(byte b[], int offset, int length)
	{
		System.arraycopy(b, offset, buffer, position, length);
		position += length;
	}

	private int readInt()
	{
		return (buffer[position++] & 0xff) | (buffer[position++] & 0xff) << 8 | (buffer[position++] & 0xff) << 16 | (buffer[position++] & 0xff) << 24;
	}

	private short readShort()
	{
		int firstByte = buffer[position++] & 0xff;
		int secondByte = buffer[position++] & 0xff;
		return (short)(firstByte | secondByte << 8);
	}

	private void read(byte b[], int offset, int length)
	{
		System.arraycopy(buffer, position, b, offset, length);
		position += length;
	}

	/**
	 * Lays out the header as readHeader expects it: 76 bytes of fixed fields, then the first 109
	 * DIFAT entries at 4 bytes each, filling exactly 512 bytes at offset 0.
	 */
	private void writeHeader()
	{
		if(!writable)
			throwAccessDenied();
		position = 0;
		write(headerSignature, 0, 8);
		write(classId.bytes, 0, 16);
		writeShort((short)33);
		writeShort((short)3);
		writeShort((short)-2);
		writeShort(sectorShift);
		writeShort(miniSectorShift);
		writeShort((short)0);
		writeInt(0);
		writeInt(0);
		writeInt(fatSectorCount);
		writeInt(directorySectorCount);
		writeInt(0);
		writeInt(miniStreamCutoff);
		writeInt(miniFatSectors == null ? -2 : miniFatSectors[0]);
		writeInt(miniFatSectorCount);
		writeInt(firstDifatSector);
		writeInt(difatSectorCount);
		for(int i = 0; i < 109; i++)
			writeInt(difat[i]);
		
		output.seek(0L);
		output.write(buffer, 0, 512);
	}

	/**
	 * FAT sector i holds entries from i * intsPerSector onward and is written to the sector that
	 * difat[i] names.
	 */
	private void writeFatSector(int sectorIndex)
	{
		position = 0;
		int size = sectorIndex * intsPerSector;
		for(int i = 0; i < intsPerSector; i++)
			writeInt(fat[size++]);

		flushSector(difat[sectorIndex]);
	}

	private void flushSector(int sectorId)
	{
		writeSectorDirect(sectorId, buffer);
		position = 0;
	}

	private void seekInputSector(int sector)
	{
		// On a writable document, a file too short to contain the whole sector is first padded
		// with zero sectors through output. For example, sector 3 of 512 bytes needs a file of
		// 2560 bytes before input seeks to 2048.
		long offset = (long)((long)(sector + 1) * (long)sectorSize);
		long cFileSize = offset + sectorSize;
		long fileSize = input.length();
		if(fileSize < cFileSize && writable)
		{
			output.seek(fileSize);
			do
			{
				output.write(zeroSector, 0, sectorSize);
				fileSize += sectorSize;
			} while(fileSize < cFileSize);
		}
		input.seek(offset);
	}

	/**
	 * Pads the file with zero sectors until it reaches the sector's start, so writing past the end
	 * leaves no gap; sector 3 of 512 bytes needs at least 2048 bytes.
	 */
	private void seekOutputSector(int sector)
	{
		if(!writable)
			throwAccessDenied();
		long offset = (long)((long)(sector + 1) * (long)sectorSize);
		long fileSize = output.length();
		if(fileSize < offset)
		{
			output.seek(fileSize);
			do
			{
				output.write(zeroSector, 0, sectorSize);
				fileSize += sectorSize;
			} while(fileSize < offset);
		}
		output.seek(offset);
	}

	// throws a checked exception from a method that does not declare it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T
	{
		throw (T)thrown;
	}
}
