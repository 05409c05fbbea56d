/*
 * Writes compound documents through CompoundFile's storage and stream API, then reopens the saved
 * bytes from memory and checks names and contents. The helpers make repeatable random data, read a
 * whole stream and release it, and open a byte array as a root storage. The tests cover nested
 * storages, streams of small and large size, case-insensitive names with refused duplicates or
 * missing names, overwrites that run past a stream's end, and a document laid out by hand with
 * 4096-byte sectors. Creation calls pass 18 and opening calls pass 16 throughout.
 */
package app.compound;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import app.io.ByteArrayInOut;
import app.io.FileInOut;
import app.io.RandomAccessInOut;
import app.io.Storage;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Random;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The container of .xls files: written to a file, read back from its bytes.
 */
public class CompoundFileTest
{
	@TempDir
	File folder;

	/**
	 * A fixed seed gives the same bytes on every run, so any failure repeats.
	 */
	private static byte[] bytes(int length, long seed)
	{
		byte b[] = new byte[length];
		new Random(seed).nextBytes(b);
		return b;
	}

	private static byte[] readAll(RandomAccessInOut stream)
		throws IOException
	{
		// The stream's whole length is read in one call, then the stream is released before its
		// bytes are returned.
		byte b[] = new byte[(int)stream.length()];
		stream.read(b, 0, b.length);
		stream.release();
		return b;
	}

	private static Storage open(byte data[])
		throws IOException
	{
		return CompoundFile.openStorage(new ByteArrayInOut(data), 16);
	}

	@Test
	public void nestedStoragesAndStreamsOnBothSidesOfTheCutoffReadBack()
		throws IOException
	{
		byte small[] = bytes(1000, 1L);
		byte large[] = bytes(20000, 2L);
		// The file is placed in JUnit's temporary folder, which is removed after the test.
		String name = new File(folder, "book.xls").getPath();
		FileInOut file = new FileInOut(name, true);
		Storage root = CompoundFile.createStorage(file, 18);
		Storage outer = root.createStorage("Outer", 18);
		Storage inner = outer.createStorage("Inner", 18);
		RandomAccessInOut stream = inner.createStream("Small", 18);
		stream.write(small, 0, small.length);
		stream.release();
		// Written in pieces, so the stream starts in the mini stream and moves out past the cutoff.
		stream = root.createStream("Workbook", 18);
		for(int i = 0; i < large.length; i += 1000)
			stream.write(large, i, 1000);
		stream.release();
		// Children are released before their parents and the file last; the bytes are read from
		// disk only after that.
		inner.release();
		outer.release();
		root.release();
		file.release();

		byte data[] = Files.readAllBytes(new File(name).toPath());
		assertTrue(CompoundFile.isCompoundDoc(data, 8));
		root = open(data);
		String names[] = root.getElementNames();
		// Sorting keeps the check independent of the order in which the directory lists its
		// entries.
		Arrays.sort(names);
		assertArrayEquals(new String[] {"Outer", "Workbook"}, names);
		assertArrayEquals(large, readAll(root.openStream("Workbook", 16)));
		inner = root.openStorage("Outer", 16).openStorage("Inner", 16);
		assertArrayEquals(new String[] {"Small"}, inner.getElementNames());
		assertArrayEquals(small, readAll(inner.openStream("Small", 16)));
	}

	@Test
	public void plainFileIsNotACompoundDoc()
	{
		byte data[] = "A plain text file, not a workbook".getBytes(StandardCharsets.US_ASCII);
		assertFalse(CompoundFile.isCompoundDoc(data, 8));
	}

	@Test
	public void namesMatchWithoutCaseAndMissingOrRepeatedNamesAreRefused()
		throws IOException
	{
		ByteArrayInOut data = new ByteArrayInOut();
		Storage root = CompoundFile.createStorage(data, 18);
		RandomAccessInOut stream = root.createStream("Workbook", 18);
		stream.write(new byte[] {1, 2, 3}, 0, 3);
		stream.release();
		// A second name that differs only in case counts as the same name, so creating it throws.
		assertThrows(IOException.class, () -> root.createStream("WORKBOOK", 18));
		root.release();

		Storage copy = open(data.toByteArray());
		assertArrayEquals(new byte[] {1, 2, 3}, readAll(copy.openStream("workbook", 16)));
		assertThrows(IOException.class, () -> copy.openStream("Book", 16));
	}

	@Test
	public void writingPastTheEndFromAnEarlierSectorKeepsTheData()
		throws IOException
	{
		byte first[] = bytes(10000, 3L);
		byte second[] = bytes(10000, 4L);
		ByteArrayInOut data = new ByteArrayInOut();
		Storage root = CompoundFile.createStorage(data, 18);
		RandomAccessInOut stream = root.createStream("Workbook", 18);
		stream.write(first, 0, first.length);
		// From byte 100, in the first sector, on past the old end.
		stream.seek(100L);
		stream.write(second, 0, second.length);
		stream.release();
		root.release();

		// The first 100 bytes come from the first write and the rest from the second: 100 + 10000
		// = 10100 bytes in all.
		byte expected[] = new byte[10100];
		System.arraycopy(first, 0, expected, 0, 100);
		System.arraycopy(second, 0, expected, 100, second.length);
		assertArrayEquals(expected, readAll(open(data.toByteArray()).openStream("Workbook", 16)));
	}

	/**
	 * A document with 4096-byte sectors, as another program writes one: the header fills the
	 * first sector, then the FAT, the directory and a two-sector stream.
	 */
	@Test
	public void documentWithLargeSectorsReadsBack()
		throws IOException
	{
		byte workbook[] = bytes(5000, 5L);
		ByteBuffer data = ByteBuffer.allocate(5 * 4096).order(ByteOrder.LITTLE_ENDIAN);
		// These are the header's fixed fields, written at their set offsets in the first 4096
		// bytes.
		data.putLong(0xE11AB1A1E011CFD0L).putLong(24, 0x000CFFFE0004003EL).putShort(32, (short)6);
		data.putInt(44, 1).putInt(48, 1).putInt(56, 4096).putInt(60, -2).putInt(68, -2);
		// This loop runs before the FAT is written, so the FAT entries written next replace any of
		// its bytes that fall past the header.
		for(int i = 0; i < 1024; i++)
			data.putInt(76 + 4 * i, i == 0 ? 0 : -1);
		// the FAT: its own sector, the directory's, and the stream's two
		data.putInt(4096, -3).putInt(4100, -2).putInt(4104, 3).putInt(4108, -2);
		for(int i = 0; i < 32; i++)
			data.putInt(8192 + 128 * i + 68, -1).putInt(8192 + 128 * i + 72, -1).putInt(8192 + 128 * i + 76, -1);
		String names[] = {"Root Entry", "Workbook"};
		for(int i = 0; i < 2; i++)
		{
			int entry = 8192 + 128 * i;
			byte name[] = names[i].getBytes(StandardCharsets.UTF_16LE);
			data.position(entry);
			data.put(name);
			// The stored name length counts its two-byte terminator; the root gets type 5 and the
			// stream type 2.
			data.putShort(entry + 64, (short)(name.length + 2)).put(entry + 66, (byte)(i == 0 ? 5 : 2)).put(entry + 67, (byte)1);
			// The root's child is entry 1. Workbook starts at sector 2 with 5000 bytes, which is
			// at least the 4096-byte cutoff, so it is read through the FAT, not the mini stream.
			data.putInt(entry + 76, i == 0 ? 1 : -1).putInt(entry + 116, i == 0 ? -2 : 2).putInt(entry + 120, i == 0 ? 0 : workbook.length);
		}
		data.position(12288);
		data.put(workbook);
		assertArrayEquals(workbook, readAll(open(data.array()).openStream("Workbook", 16)));
	}
}
