/*
 * Parses little-endian records, each an 8-byte header of flag and argument, opcode and length
 * followed by its body, from a byte window that can be refilled through an ImageCodec. Three entry
 * points share the cursor fields: readBlock fills workbookState from the workbook block,
 * readObjectStream then builds one sheet's PaintOptions with its nested groups and shapes, and
 * readRecords handles a single property record. Containers are walked recursively: pushLimit
 * narrows the limit to the current record and seekRecordEnd jumps past it and restores the outer
 * limit, so each recursive reader pairs the two. Malformed input is rejected through
 * throwFormatError.
 */
package app.render;

import app.image.ImageFormat;
import app.io.Buffers;
import com.mirafen.util.CharBuffer;
import com.mirafen.util.Guid;
import com.mirafen.util.BaseValue;
import com.mirafen.util.FormatException;
import com.mirafen.util.LoadContext;
import java.io.IOException;
import java.nio.ByteBuffer;
import app.format.Margins;

public class RecordReader extends BaseValue implements LoadContext, RecordTypes, Resettable {

	/**
	 * Set by readBlock and required by readObjectStream, so readBlock must run first.
	 */
	public WorkbookState workbookState;
	public PaintOptions sheetState;
	public CellContent currentObject;
	public CellList cellList;
	byte[] bytes;
	/**
	 * bufferStart to bufferEnd bound the valid bytes, bufferPos is the cursor, and recordLimit is
	 * the end of the enclosing container, all relative to the current window.
	 */
	int bufferStart, bufferEnd, bufferPos, recordLimit;
	int recordArg, recordFlag;
	short opcode;
	int recordLength;
	/**
	 * End of the current record's body, which is also where the next header starts.
	 */
	int dataEnd;
	/**
	 * Total bytes dropped by refills since setInput; adding it to recordLimit gives a limit that
	 * survives refills.
	 */
	int consumed;
	ImageCodec source;
	public Object input;

	public RecordReader(ImageCodec decoder) {
		this.source = decoder;
	}

	/**
	 * Shares another reader's workbook state, so object streams can be read without a fresh
	 * readBlock.
	 */
	public RecordReader(RecordReader other, ImageCodec decoder) {
		this.workbookState = other.workbookState;
		this.source = decoder;
	}

	/**
	 * Reads the workbook-level block, whose first record must have opcode -4096. It may run once
	 * only, since a set workbookState is refused and kept; on any failure of the read itself the
	 * state is cleared so a later call can try again.
	 */
	public final void readBlock(WorkbookState workbook, Object stream, byte[] bytes, int offset, int lenght) throws FormatException,
			IOException {
		if (workbookState != null)
			throwFormatError();
		try {
			setInput(stream, bytes, offset, lenght);
			workbookState = workbook;
			if (!nextRecord() || opcode != -4096)
				throwFormatError();
			readDrawingRecords();
		} catch (Exception err) {
			workbookState = null;
			throw err;
		}
		release();
	}

	/**
	 * Requires a prior readBlock, and the first record must have opcode -4094; on failure
	 * sheetState is cleared and the exception passed on.
	 */
	public final PaintOptions readObjectStream(Object stream, ObjectFactory streamHint, byte[] bytes, int offset, int lenght)
			throws FormatException, IOException {
		PaintOptions result;
		try {
			if (workbookState == null)
				throwFormatError();
			setInput(stream, bytes, offset, lenght);
			if (!nextRecord() || opcode != -4094)
				throwFormatError();
			result = readObjectRecords(streamHint);
		} catch (Exception err) {
			sheetState = null;
			throw err;
		}
		release();
		return result;
	}

	/**
	 * Looks only at the first record: recordLimit is set to its end, and when its opcode is -4085
	 * its whole body goes to the container.
	 */
	public final void readRecords(PropertyStore container, Object stream, byte[] bytes, int offset, int lenght)
			throws FormatException, IOException {
		setInput(stream, bytes, offset, lenght);
		recordFlag = 15;
		if (nextRecord()) {
			recordLimit = dataEnd;
			switch (opcode) {
				case -4085:
					ByteBuffer buf = Buffers.wrap(readRemaining());
					container.readRecords(buf, workbookState, recordArg);
					break;
			}
		}
		release();
	}

	/**
	 * The last argument becomes bufferEnd, an end position rather than a count from offset;
	 * recordLimit starts unbounded so the top-level record is not limited.
	 */
	protected final void setInput(Object stream, byte[] bytes, int offset, int lenght) {
		input = stream;
		this.bytes = bytes;
		dataEnd = offset;
		bufferPos = offset;
		bufferStart = offset;
		bufferEnd = lenght;
		recordLimit = Integer.MAX_VALUE;
		consumed = 0;
	}

	/**
	 * Without a source the window cannot grow, so reading past it fails. Positions are shifted
	 * down by the span just used to stay relative to the new window; with bufferStart 0, bufferEnd
	 * 1000 and dataEnd 1200, dataEnd becomes 200 and consumed grows by 1000.
	 */
	protected final void refill() throws FormatException, IOException {
		if (source == null)
			throwFormatError();
		int usedBuffer = bufferEnd - bufferStart;
		dataEnd -= usedBuffer;
		recordLimit -= usedBuffer;
		consumed += usedBuffer;
		// The new end comes from source.sizeOf(input), and reading restarts at bufferStart.
		bufferEnd = source.sizeOf(input);
		bufferPos = bufferStart;
	}

	protected final void release() {
		bytes = null;
		bufferEnd = 0;
		input = null;
	}

	/**
	 * Moves to the header after the current record, skipping any unread part of its body. Returns
	 * false when that point is exactly the container limit; a header or length running past the
	 * limit is an error.
	 */
	private final boolean nextRecord() throws FormatException, IOException {
		while (dataEnd > bufferEnd)
			refill();
		bufferPos = dataEnd;
		if (dataEnd == recordLimit)
			return false;
		// every record starts with an 8-byte header
		dataEnd += 8;
		if (dataEnd > recordLimit)
			throwFormatError();
		readRecordHeader();
		if (recordLength < 0 || recordLength > recordLimit - bufferPos)
			throwFormatError();
		dataEnd = bufferPos + recordLength;
		return true;
	}

	final void readRecordHeader() throws FormatException, IOException {
		short head = readShort();
		// low 4 bits hold the flag, the upper 12 bits the argument
		recordFlag = head & 15;
		// Masking before the shift keeps the argument in 0..4095 despite sign extension: head
		// 0xFFFF (-1) gives flag 15 and argument 4095.
		recordArg = (head & 0xFFF0) >>> 4;
		opcode = readShort();
		recordLength = readInt();
	}

	/**
	 * Only container records (flag 15) may be entered. The outer limit is returned as an absolute
	 * offset so refills inside the container cannot spoil it, and dataEnd is pulled back to
	 * bufferPos so the next nextRecord reads the first child.
	 */
	final int pushLimit() throws FormatException {
		if (recordFlag != 15)
			throwFormatError();
		int old = recordLimit + consumed;
		recordLimit = dataEnd;
		dataEnd = bufferPos;
		return old;
	}

	/**
	 * Refills until the container end is in the window, places the cursor there and turns the
	 * saved limit back into a window offset; if pushLimit returned 500 with consumed 0 and a
	 * refill inside consumed 200, the restored recordLimit is 300.
	 */
	final void seekRecordEnd(int old) throws FormatException, IOException {
		while (recordLimit > bufferEnd)
			refill();
		bufferPos = dataEnd = recordLimit;
		recordLimit = old - consumed;
	}

	private final void readFormatRecords() throws FormatException, IOException {
		// The container's argument goes to prepare before its children are read.
		workbookState.images.prepare(recordArg);
		int length = pushLimit();
		while (nextRecord()) {
			switch (opcode) {
				case -4089:
					byte type = readByte();
					// readByte is signed, so values above 127 come out negative and are rejected
					// with the others out of range.
					if (type < 0 || type >= FORMAT_TYPES.length)
						throwFormatError();
					ImageFormat formatType = FORMAT_TYPES[type];
					Guid streamId = new Guid(), storageId = new Guid();
					skipBytes(1);
					readBytes(streamId.bytes, 16);
					skipBytes(2);
					int streamSize = readInt();
					int streamIndex = readInt();
					skipBytes(4);
					short streamOffset = (short) readByte();
					byte cchName = readByte();
					skipBytes(2);
					String streamName = null;
					char compManager = '\u00ff';
					boolean compressed = false;
					// The name is read as 16-bit chars up to a zero char; cchName only decides
					// whether one is present.
					if (cchName > 0) {
						CharBuffer buf = new CharBuffer();
						char c;
						while ((c = (char) readShort()) != 0)
							buf.appendChar(c);
						streamName = buf.toString();
					}
					byte[] streamBytes = null;
					if (streamSize > 0) {
						// The picture data carries its own record header, read inline, and bit 0
						// of its argument marks it compressed; its length is not used, because
						// remaining() still measures to the end of the enclosing -4089 record.
						readRecordHeader();
						compressed = (recordArg & 1) != 0;
						switch (type) {
							case 2:
							case 3:
							case 4:
							case 5:
							case 6:
							case 7:
								readBytes(storageId.bytes, 16);
								if (compressed)
									readBytes(streamId.bytes, 16);
								if (!CellValue.isMetafileType(formatType))
									compManager = (char) readByte();
								streamBytes = new byte[remaining()];
								readBytes(streamBytes, remaining());
								break;
							default:
								streamBytes = new byte[remaining()];
								readBytes(streamBytes, remaining());
								break;
						}
					} else
						formatType = CellValue.EMPTY_TYPE;
					// Without data the value is built from a null array with EMPTY_TYPE, and char
					// 255 is the slot when none was read. streamId and storageId are passed in
					// this order, so storageId becomes the hash id that writeTo emits first.
					CellValue value = new CellValue(streamBytes, formatType, streamName, streamOffset, streamIndex,
							streamId, storageId, compressed, workbookState.getThreadContext(), compManager);
					workbookState.images.add(value);
					break;
			}
		}
		seekRecordEnd(length);
	}

	private final void readDrawingRecords() throws FormatException, IOException {
		int recordsEnded = pushLimit();
		// Set by the -4090 record, which must be present or the block is rejected.
		boolean empty = false;
		while (nextRecord()) {
			switch (opcode) {
				case -4095:
					readFormatRecords();
					break;
				case -4090:
					empty = true;
					// With a cache the id is read and dropped so the cursor still advances.
					if (ImageCache.hasCache(this))
						readInt();
					else
						workbookState.maxId = readInt();
					int columns = readInt();
					skipBytes(4);
					skipBytes(4);
					workbookState.ranges.flush2();
					workbookState.sheets.flush2();
					workbookState.groups.flush2();
					// Pairs are read for col 1 to columns - 1, so a count of 3 reads two range/id
					// pairs; with a cache they are read but not applied.
					for (int col = 1; col < columns; col++) {
						int range = readInt();
						int id = readInt();
						if (!ImageCache.hasCache(this)) {
							RangeModel shapeState = workbookState.getRange(range, this);
							workbookState.getSlot(shapeState, col, this).setId(id, this);
						}
					}
					break;
				case -3814:
					// The argument counts ints and may not exceed the capacity of listValues.
					if (recordArg > workbookState.listValues.length)
						throwFormatError();
					workbookState.listCount = recordArg;
					for (int z = 0; z < recordArg; z++)
						workbookState.listValues[z] = readInt();
					// For example 19 entries give an offset of 3.
					workbookState.listOffset = workbookState.listCount % 8;
					break;
			}
		}
		if (!empty)
			throwFormatError();
		seekRecordEnd(recordsEnded);
	}

	private final PaintOptions readObjectRecords(ObjectFactory streamHint) throws FormatException, IOException {
		// A -4088 record must create sheetState before any -4093 or -3816 record, and at least one
		// must appear.
		sheetState = null;
		int recordsEnded = pushLimit();
		while (nextRecord()) {
			switch (opcode) {
				case -4093:
					if (sheetState == null)
						throwFormatError();
					readSection(true);
					break;
				case -4088:
					sheetState = streamHint.createNode(workbookState, recordArg, this);
					skipBytes(4);
					if (ImageCache.hasCache(this))
						readInt();
					else
						sheetState.lastId = readInt();
					// Each new sheet is registered and handed to source before its shapes are
					// read.
					workbookState.registerSheet(sheetState, recordArg, this);
					source.setup(streamHint, sheetState);
					break;
				case -3816:
					if (sheetState == null)
						throwFormatError();
					// The argument counts pairs of shorts, each added to the sheet as a rect.
					for (int i = 0; i < recordArg; i++) {
						ShortPair shape = new ShortPair(readShort(), readShort());
						sheetState.addRect(shape, this);
					}
					break;
			}
		}
		if (sheetState == null)
			throwFormatError();
		seekRecordEnd(recordsEnded);
		return sheetState;
	}

	private final void readRootGroup() throws FormatException, IOException {
		// The root section must start with a -4092 container holding a -4087 record before a
		// -4086; the -4086 creates the top-level CellList, whose following flags int must have 5
		// in its low three bits.
		if (nextRecord() && opcode == -4092) {
			int readLimit = pushLimit();
			boolean hasBounds = false;
			boolean hasShape = false;
			while (nextRecord()) {
				switch (opcode) {
					case -4087:
						hasBounds = true;
						break;
					case -4086:
						if (!hasBounds)
							throwFormatError();
						hasShape = true;
						int id = readInt();
						cellList = new CellList(sheetState, id, null, this);
						sheetState.addGroup(cellList, this);
						if ((readInt() & 7) != 5)
							throwFormatError();
						break;
				}
			}
			if (!hasShape)
				throwFormatError();
			seekRecordEnd(readLimit);
			return;
		}
		throwFormatError();
	}

	private final void readSection(boolean root) throws FormatException, IOException {
		int readLimit = pushLimit();
		// Root sections start with the root group, other sections with a -4092 container read as a
		// group. The later children are nested sections, after which cellList is restored so
		// siblings keep the right parent, and shape containers.
		if (root) {
			readRootGroup();
		} else {
			if (nextRecord()) {
				if (opcode != -4092)
					throwFormatError();
				readShapeRecords(true);
			}
		}
		while (true) {
			if (!nextRecord())
				break;
			switch (opcode) {
				case -4093:
					CellList old = cellList;
					readSection(false);
					cellList = old;
					break;
				case -4092:
					readShapeRecords(false);
					break;
			}
		}
		seekRecordEnd(readLimit);
	}

	/**
	 * With root true the container describes a group: -4087 bounds must come first, and -4086
	 * creates a CellList. Otherwise -4086 creates a shape by its type; unknown types, refused flag
	 * values and stream shapes cause the rest of the container to be skipped with no error.
	 */
	private final void readShapeRecords(boolean root) throws FormatException, IOException {
		currentObject = null;
		int readLimit = pushLimit();
		Margins shapeRect = null;
		while (true) {
			if (!nextRecord())
				break;
			switch (opcode) {
				case -4087:
					shapeRect = new Margins(readInt(), readInt(), readInt(), readInt());
					break;
				case -4086:
					if (root && shapeRect == null)
						throwFormatError();
					int id = readInt();
					if (!root) {
						currentObject = createObject(recordArg, id);
						if (currentObject == null) {
							seekRecordEnd(readLimit);
							return;
						}
						int sFlags = readInt();
						if ((sFlags & 4) != 0)
							throwFormatError();
						// Bit 0 must be set exactly for the root shape, and bit 2 exactly for
						// shapes that are not top-level.
						if (((sFlags & 1) != 0) ^ root)
							throwFormatError();
						if (((sFlags & 2) != 0) ^ !currentObject.isTopLevel())
							throwFormatError();
						// A shape is kept only with mask 8 and mask 1280 both clear; masks 64 and
						// 128 give its flips.
						if ((sFlags & 8) == 0) {
							currentObject.flipH = (sFlags & 64) != 0;
							currentObject.flipV = (sFlags & 128) != 0;
							if ((sFlags & 1280) == 0)
								break;
						}
						currentObject = null;
						seekRecordEnd(readLimit);
						return;
					}
					// The new group becomes both the current object and the parent of the shapes
					// that follow.
					currentObject = cellList = createForm(id);
					cellList.setProps(shapeRect);
					break;
				case -4085:
					if (currentObject == null)
						throwFormatError();
					ByteBuffer buf = Buffers.wrap(readRemaining());
					currentObject.readRecords(buf, workbookState, recordArg);
					break;
				case -4083:
					if (currentObject == null)
						throwFormatError();
					// A body lying wholly in the window is passed in place; otherwise it is first
					// copied out across refills.
					if (dataEnd <= bufferEnd)
						source.encodeInto(input, currentObject, bytes, bufferPos, dataEnd - bufferPos);
					else {
						byte[] rem = readRemaining();
						source.encodeInto(input, currentObject, rem, 0, rem.length);
					}
					break;
				case -4081:
					if (currentObject == null)
						throwFormatError();
					currentObject.setAnchor(new Margins(readInt(), readInt(), readInt(), readInt()));
					break;
				case -4080:
					if (currentObject == null)
						throwFormatError();
					if (dataEnd <= bufferEnd)
						currentObject.setData(source.decodeBlock(input, bytes, bufferPos, dataEnd - bufferPos));
					else {
						byte[] rem = readRemaining();
						currentObject.setData(source.decodeBlock(input, rem, 0, rem.length));
					}
					break;
				case -4079:
					if (currentObject == null)
						throwFormatError();
					if (dataEnd <= bufferEnd)
						currentObject = source.decodeInto(input, currentObject, bytes, bufferPos, dataEnd - bufferPos);
					else {
						byte[] rem = readRemaining();
						currentObject = source.decodeInto(input, currentObject, rem, 0, rem.length);
					}
					// decodeInto may replace the object; a null result or a StreamShape drops the
					// shape.
					if (currentObject == null || currentObject instanceof StreamShape) {
						currentObject = null;
						seekRecordEnd(readLimit);
						return;
					}
					break;
			}
		}
		// A container that ends without an object is an error; otherwise the object is added to
		// its container.
		if (currentObject == null)
			throwFormatError();
		currentObject.getContainer().appendChild(currentObject, false);
		seekRecordEnd(readLimit);
	}

	final int remaining() {
		return dataEnd - bufferPos;
	}

	final void readBytes(byte[] array, int length) throws FormatException, IOException {
		// Fails unless the record has length bytes left, then copies across refills one window at
		// a time.
		if (dataEnd - bufferPos < length)
			throwFormatError();
		int off = 0;
		while (bufferEnd - bufferPos < length) {
			int avail = bufferEnd - bufferPos;
			System.arraycopy(bytes, bufferPos, array, off, avail);
			off += avail;
			bufferPos += avail;
			length -= avail;
			refill();
		}
		System.arraycopy(bytes, bufferPos, array, off, length);
		bufferPos += length;
	}

	final int readUnsigned(int length) throws FormatException, IOException {
		// Assembles length bytes least significant first, refilling when the window runs out;
		// bytes 0x01 0x02 give 513.
		int ret = 0;
		for (int i = 0; i < length; i++) {
			if (bufferPos == bufferEnd)
				refill();
			ret |= (bytes[bufferPos++] & 0xFF) << (8 * i);
		}
		return ret;
	}

	final byte readByte() throws FormatException, IOException {
		if (dataEnd - bufferPos < 1)
			throwFormatError();
		if (bufferEnd - bufferPos >= 1)
			return (byte) (bytes[bufferPos++] & 0xFF);
		return (byte) readUnsigned(1);
	}

	final int readInt() throws FormatException, IOException {
		if (dataEnd - bufferPos < 4)
			throwFormatError();
		// The fast path reads in place when 4 bytes are in the window; both paths are
		// little-endian.
		if (bufferEnd - bufferPos >= 4)
			return bytes[bufferPos++] & 0xFF | ((bytes[bufferPos++] & 0xFF) << 8) | ((bytes[bufferPos++] & 0xFF) << 16)
					| ((bytes[bufferPos++] & 0xFF) << 24);
		return readUnsigned(4);
	}

	final short readShort() throws FormatException, IOException {
		if (dataEnd - bufferPos < 2)
			throwFormatError();
		if (bufferEnd - bufferPos >= 2)
			return (short) (bytes[bufferPos++] & 0xFF | ((bytes[bufferPos++] & 0xFF) << 8));
		return (short) readUnsigned(2);
	}

	final void skipBytes(int skipped) throws FormatException, IOException {
		if (dataEnd - bufferPos < skipped)
			throwFormatError();
		bufferPos += skipped;
		// A skip past the window carries over: after each refill the overshoot is added to
		// bufferStart.
		while (bufferPos > bufferEnd) {
			int over = bufferPos - bufferEnd;
			refill();
			bufferPos = bufferStart + over;
		}
	}

	final byte[] readRemaining() throws FormatException, IOException {
		// Copies the body from bufferPos to dataEnd, refilling as needed; bufferPos is not moved
		// past the last piece, and the next nextRecord sets it to dataEnd.
		byte[] buf = new byte[dataEnd - bufferPos];
		int off = 0;
		while (dataEnd > bufferEnd) {
			System.arraycopy(bytes, bufferPos, buf, off, bufferEnd - bufferPos);
			off += bufferEnd - bufferPos;
			bufferPos = bufferEnd;
			refill();
		}
		System.arraycopy(bytes, bufferPos, buf, off, dataEnd - bufferPos);
		return buf;
	}

	final static void throwFormatError() throws FormatException {
		throw new FormatException();
	}

	protected final CellContent createObject(int type, int id) throws FormatException {
		// Each listed type builds a node with its own short argument; any other type gives null,
		// which makes readShapeRecords skip the shape.
		switch (type) {
			case 0:
				return new ShapeNode(sheetState, id, cellList, (short) 9, this);
			case 1:
				return new ShapeNode(sheetState, id, cellList, (short) 0, this);
			case 3:
				return new ShapeNode(sheetState, id, cellList, (short) 1, this);
			case 19:
				return new ShapeNode(sheetState, id, cellList, (short) 19, this);
			case 20:
				return new ShapeNode(sheetState, id, cellList, (short) 2, this);
			case 75:
				return new LayoutBox(sheetState, id, cellList, this);
			case 201:
				return new StreamShape(sheetState, id, cellList, this);
			case 202:
				return new ShapeNode(sheetState, id, cellList, (short) 3, this);
		}
		return null;
	}

	protected final CellList createForm(int id) throws FormatException {
		// Groups must have argument 0, and the current cellList becomes the parent.
		if (recordArg != 0)
			throwFormatError();
		return new CellList(sheetState, id, cellList, this);
	}

	public final Object getContext() {
		// Delegates to the codec.
		return source.getContext();
	}
}
