/*
 * Holds one picture value of a cell, either as its own bytes in a ByteBuffer or as a shared
 * ChecksummedEntry taken from the sheet's CellRegistry; hasData() tells which, and most accessors
 * check it first to prefer the entry's data and owner over the local buffer and ids. Raw bytes are
 * sniffed with ImageFormat.detect, some formats are re-encoded to PNG, and init then parses the
 * header and stores a CRC32 checksum that hashCode and compareValue use. copy, compareValue and
 * copyWith serve the node framework, while typeIndex, typeCode, typeFlags and writeTo produce the
 * record form that RecordReader reads back.
 */
package app.render;

import app.codec.PngEncoder;
import app.image.ImageFormat;
import app.image.ImageHeader;
import app.image.ImageTypes;
import app.io.Buffers;
import app.io.RecordExporter;
import com.mirafen.util.TransientNode;
import com.mirafen.util.Guid;
import com.mirafen.util.Copyable;
import com.mirafen.util.ThreadContext;
import com.mirafen.util.Scope;
import com.mirafen.util.IndexedNode;
import java.nio.ByteBuffer;
import java.util.zip.CRC32;

public class CellValue extends IndexedNode implements ImageTypes, RecordTypes {
	/***********************************************************************************************************
	 * STATIC PROPERTIES
	 */

	public static final ImageFormat EMF = new MetafileFormat(), WMF = new MetafileFormat(), PICT = new MetafileFormat(),
			EMPTY_TYPE = new ImageFormat(), DEFAULT_TYPE = new ImageFormat();

	/***********************************************************************************************************
	 * PROPERTIES
	 */

	ImageFormat type;
	/**
	 * Set from the stream offset passed to init, and compared in compareValue.
	 */
	short flags;
	/**
	 * Starts as the index given to init or attach rather than zero; addRef raises it and hasRefs
	 * tests it.
	 */
	int refCount;
	boolean compressed;
	int dataOffset;
	int arrayLen;
	int bufferStart;
	int bufferEnd;
	/**
	 * The single byte that writeTo emits for non-metafile types 2 to 7; it comes from compManager
	 * in init (255 when built from raw bytes) or from the entry's kind in attach.
	 */
	int slot;
	private String formatName;
	private Guid valueGuid = new Guid();
	private Guid hashGuid = new Guid();
	/**
	 * CRC32 of the current bytes, kept by updateChecksum; 0 when there are none.
	 */
	private long checksum;
	private ByteBuffer buffer;
	private ImageLoader loader;
	/**
	 * When set, its data and owner take the place of buffer, valueGuid and hashGuid.
	 */
	private ChecksummedEntry entry;

	/***********************************************************************************************************
	 * CONSTRUCTORS
	 */

	CellValue(byte[] bytes, boolean table2) {
		// A null array gives a blank value of EMPTY_TYPE.
		if (bytes == null)
			flush2();
		else {
			ImageFormat format = null;
			ByteBuffer buf = Buffers.wrap(bytes);

			format = ImageFormat.detect(buf);
			// Formats that need conversion are re-encoded to PNG, and buf is switched to the new
			// bytes; a failed encode (null) ends as DEFAULT_TYPE below.
			if (format == CONVERTIBLE) {
				byte[] png = new PngEncoder().encode(bytes, 0, (short) -1);
				if (png == null)
					format = null;
				else {
					format = PNG;
					buf = Buffers.wrap(bytes = png);
				}
			} else if (format == DIB) {
				// With table2 a DIB is also turned into PNG; otherwise a full bitmap file starting
				// with 'BM' keeps its DIB type.
				if (table2) {
					byte[] png = new PngEncoder().encode(bytes, 0, (short) 7);
					if (png == null)
						format = null;
					else {
						format = PNG;
						buf = Buffers.wrap(bytes = png);
					}
				} else if (bytes.length > 14 && bytes[0] == 'B' && bytes[1] == 'M') {
					// skip the 14-byte bitmap file header
					byte[] bmp = new byte[bytes.length - 14];
					System.arraycopy(bytes, 14, bmp, 0, bmp.length);
					buf = Buffers.wrap(bmp);
				}
			}
			if (format == null)
				format = DEFAULT_TYPE;
			// Fresh ids are generated for both guids, with slot 255 and with flags and refCount at
			// 0.
			init(buf, format, null, (short) 0, 0, Guid.generate(), Guid.generate(), false, 255);
		}
	}

	/**
	 * Reuses a picture already held by the sheet's registry when one matches storageId, and falls
	 * back to the given bytes only when none does.
	 */
	CellValue(byte[] bytes, ImageFormat format, String formatName, short streamOffset, int index, Guid storageId, Guid streamId,
			boolean compressed, ThreadContext infoHint, int compManager) {
		if (bytes != null) {
			CellRegistry workbookData = CellRegistry.forSheet(infoHint);
			// The entry at slot compManager is accepted only when its owner guid equals storageId;
			// otherwise the registry is searched by storageId.
			ChecksummedEntry old = workbookData.getCell(compManager);
			if (old == null || !old.getOwner().equalsGuid(storageId))
				old = workbookData.findCell(storageId);
			if (old != null)
				attach(old, format, index);
		}


		// attach sets entry, so this is true exactly when no shared entry was found; with null
		// bytes nothing is looked up and init runs with a null buffer.
		if (!hasData())
			init(bytes != null ? Buffers.wrap(bytes) : null, format, formatName, streamOffset, index, storageId, streamId,
					compressed, compManager);
	}

	/**
	 * Wraps an existing entry as a DIB with refCount 1.
	 */
	public CellValue(ChecksummedEntry value) {
		attach(value, DIB, 1);
	}

	/**
	 * Leaves every field at its default; copyWith hands out such instances.
	 */
	private CellValue() {
	}

	/**
	 * A picture read whole from a stream; one that cannot be read is empty.
	 */
	static final CellValue readValue(java.io.InputStream input) {
		try {
			java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream();
			byte[] chunk = new byte[4096];
			// Reads 4096-byte chunks until read returns zero or less; an IOException at any point
			// yields an empty value instead of a partial one.
			for (int n; (n = input.read(chunk)) > 0;)
				bytes.write(chunk, 0, n);
			return new CellValue(bytes.toByteArray(), false);
		} catch (java.io.IOException err) {
			return new CellValue(null, false);
		}
	}

	public final int addRef() {
		// Returns the count after the increment.
		return ++refCount;
	}

	public final void flush2() {
		type = EMPTY_TYPE;
		flags = 0;
		refCount = 0;
		valueGuid.flush2();
		hashGuid.flush2();
		formatName = null;
		buffer = null;
		compressed = false;
		arrayLen = 0;
		dataOffset = 0;
		checksum = 0;
		// An attached entry is flushed too but stays attached, so hasData() is still true
		// afterwards.
		if (hasData())
			entry.flush2();
	}

	public final TransientNode copyWith(Scope scope) {
		return new CellValue();
	}

	/**
	 * Returns 0 for equal and 1 otherwise, never a negative order. Two attached values match on
	 * their entry owners' guids alone; in every other case type, flags and buffer content must all
	 * match.
	 */
	public final int compareValue(Copyable box) {
		CellValue other = ((CellValue) box);
		if (hasData() && other.hasData())
			return entry.owner.equalsGuid(other.entry.owner) ? 0 : 1;
		if (!(type == other.type && flags == other.flags && sameBuffer(other)))
			return 1;
		return 0;
	}

	/**
	 * Every field is taken over except loader; the buffer is duplicated so position and limit are
	 * independent while the content is shared, and the entry is shared by reference.
	 */
	public final void copy(Copyable box, Scope scope) {
		CellValue other = ((CellValue) box);

		type = other.type;
		flags = other.flags;
		refCount = other.refCount;
		valueGuid.copy(other.valueGuid);
		hashGuid.copy(other.hashGuid);
		compressed = other.compressed;
		formatName = other.formatName;
		dataOffset = other.dataOffset;
		arrayLen = other.arrayLen;
		bufferStart = other.bufferStart;
		bufferEnd = other.bufferEnd;
		checksum = other.checksum;
		setBuffer(other.buffer);
		entry = other.entry;
	}

	/**
	 * Attached values hash like their entry; the others use the low 32 bits of the CRC32 checksum.
	 */
	public final int hashCode() {
		if (hasData())
			return entry.hashCode();
		return (int) checksum;
	}

	/***********************************************************************************************************
	 * DATA VALUES
	 */


	public final ImageLoader getLoader(RenderHook infoHint) {
		// Built on the first call and kept, so later changes of buffer or entry do not reach it.
		if (loader == null)
			loader = new ImageLoader(hasData() ? Buffers.wrap(entry.data) : buffer, type);
		return loader;
	}

	public final byte[] getBytes() {
		if (hasData())
			return entry.data;
		// Returns the whole backing array, whatever the buffer's position or offset.
		if (buffer != null)
			return buffer.array();
		return null;
	}

	public final Guid getValueBuffer() {
		// Attached values return the entry owner from both this and getHashBuffer.
		if (hasData())
			return entry.owner;
		return valueGuid;
	}

	public final Guid getHashBuffer() {
		if (hasData())
			return entry.owner;
		return hashGuid;
	}

	public final boolean isBlank() {
		return type == EMPTY_TYPE;
	}

	public final boolean isSpecial() {
		return isMetafileType(type);
	}

	/**
	 * True for any MetafileFormat, such as EMF, WMF and PICT.
	 */
	public final static boolean isMetafileType(ImageFormat type) {
		return type instanceof MetafileFormat;
	}

	/***********************************************************************************************************
	 * REFERENCE COUNTING
	 */

	public final boolean hasRefs() {
		return refCount > 0;
	}

	public final void resetRefs() {
		refCount = 0;
	}

	public final String toString() {
		return super.toString();
	}

	/***********************************************************************************************************
	 * INTERNAL PROCEDURES
	 */

	final String getText() {
		// Attached values have no format name.
		if (hasData())
			return null;
		return formatName;

	}

	final ChecksummedEntry getData() {
		if (hasData()) {
			return entry;
		}
		return null;
	}

	/**
	 * A null value leaves the object unchanged. The index becomes refCount, the entry's kind
	 * becomes slot, and the checksum is taken from the entry's data.
	 */
	private final void attach(ChecksummedEntry value, ImageFormat format, int index) {
		if (value != null) {
			entry = value;
			type = format;
			refCount = index;
			slot = value.kind;
			updateChecksum();
		}
	}

	final void setEntry(ChecksummedEntry value) {
		entry = value;
	}

	private boolean sameBuffer(CellValue other) {
		// The checksum is compared first as a quick filter; two null buffers are equal, a null and
		// a non-null are not, and ByteBuffer.equals compares the remaining bytes.
		if (checksum != other.checksum)
			return false;
		if (buffer != null && other.buffer != null)
			return buffer.equals(other.buffer);
		return buffer == other.buffer;
	}

	private void setBuffer(ByteBuffer buf) {
		if (buf == null)
			buffer = null;
		else
			buffer = buf.duplicate();
	}

	private void updateChecksum() {
		// Attached values checksum the entry data; otherwise limit bytes of the backing array
		// starting at arrayOffset are used.
		if (hasData()) {
			CRC32 val = new CRC32();
			val.update(entry.data, 0, entry.data.length);
			checksum = val.getValue();
		} else if (buffer != null) {
			CRC32 val = new CRC32();
			val.update(buffer.array(), buffer.arrayOffset(), buffer.limit());
			checksum = val.getValue();
		} else
			checksum = 0;
	}

	public final boolean hasData() {
		return entry != null;
	}

	private void init(ByteBuffer buf, ImageFormat format, String formatName, short streamOffset, int index, Guid storageId,
			Guid streamId, boolean compressed, int compManager) {
		// Stored before updateChecksum, which reads it.
		buffer = buf;
		updateChecksum();
		type = format;
		// Any exception from readHeader leaves dataOffset and arrayLen at zero, while bufferStart
		// and bufferEnd keep their earlier values.
		try {
			ImageHeader header = format.readHeader(buf);
			dataOffset = header.offset();
			arrayLen = header.length();
			bufferStart = header.start();
			bufferEnd = header.end();
		} catch (Exception err) {
			arrayLen = dataOffset = 0;
		}

		this.formatName = formatName;
		flags = streamOffset;
		refCount = index;
		valueGuid = storageId;
		hashGuid = streamId;
		this.compressed = compressed;
		slot = compManager;
	}

	/**
	 * Searches FORMAT_TYPES from the end and returns the index of the entry that is type; when
	 * none is, 1 is returned.
	 */
	public final int typeIndex() {
		int len = RecordTypes.FORMAT_TYPES.length;
		while (len-- > 0)
			if (RecordTypes.FORMAT_TYPES[len] == type)
				return len;
		return 1;
	}

	/**
	 * Formats 1 to 7 each map to their own code; any other value, including 0, gives 0xF018.
	 */
	public final short typeCode(int format) {
		switch (format) {
			case 1:
				return (short) 0xF019;
			case 2:
				return (short) 0xF01A;
			case 3:
				return (short) 0xF01B;
			case 4:
				return (short) 0xF01C;
			case 5:
				return (short) 0xF01D;
			case 6:
				return (short) 0xF01E;
			case 7:
				return (short) 0xF01F;
		}
		return (short) 0xF018;
	}

	/**
	 * Each format has a fixed base, 0 for anything outside 2 to 7, and bit 0 is set when
	 * compressed; for example format 2 compressed gives 980 | 1 = 981.
	 */
	public final short typeFlags(int format) {
		short ret = 0;
		switch (format) {
			case 1:
				ret = 0;
				break;
			case 2:
				ret = 980;
				break;
			case 3:
				ret = 534;
				break;
			case 4:
				ret = 1346;
				break;
			case 5:
				ret = 1130;
				break;
			case 6:
				ret = 1760;
				break;
			case 7:
				ret = 1960;
				break;
		}
		if (compressed)
			ret |= 1;
		return ret;
	}


	/**
	 * For formats 2 to 7 the bytes are preceded by the hash id, then the value id when compressed,
	 * then the slot byte unless the type is a metafile, the same order readFormatRecords reads;
	 * other formats write the bytes alone.
	 */
	public final void writeTo(int format, ByteBuffer writer) {
		switch (format) {
			case 2:
			case 3:
			case 4:
			case 5:
			case 6:
			case 7:
				writer.put(getHashBuffer().bytes);

				if (compressed)
					writer.put(getValueBuffer().bytes);

				if (!isSpecial())
					writer.put((byte) slot);

				break;
		}
		writer.put(getBytes());
	}

	public final void writeSizedTo(int format, RecordExporter exporter) {
		// 33 covers the largest prefix writeTo can add, two 16-byte ids and one slot byte;
		// getBytes() must not return null here.
		exporter.reserve(33 + getBytes().length);
		writeTo(format, exporter.getBuffer());
	}

	/**
	 * Reports the compressed flag, which decides whether writeTo adds the value id.
	 */
	public final boolean isArray() {
		return compressed;
	}

}
