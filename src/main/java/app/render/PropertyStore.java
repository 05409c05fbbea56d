/*
 * Stores properties keyed by 14-bit ids in parallel arrays of keys, values and optional byte
 * payloads. A byte hash table maps ids to slots and is rebuilt lazily whenever slot positions
 * change. A value is a raw int, a 16.16 fixed-point double, or a 32-bit flag word with mark bits;
 * when bit 15 of the stored key marks a payload, the value is the payload length instead. Reads
 * fall back to a static defaults table. readRecords parses a table of 6-byte entries followed by
 * their payloads, writeRecords emits the same layout after sorting, and computeSize predicts its
 * byte count.
 */
package app.render;

import app.format.Point2;
import app.io.Buffers;
import app.io.RecordWriter;

import com.mirafen.util.CharBuffer;
import com.mirafen.util.Copyable;
import com.mirafen.util.FormatRecord;
import com.mirafen.util.Scope;
import com.mirafen.util.TransientNode;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.util.Arrays;

/**
 * Stored key bits: 0-13 hold the id, bit 14 (PENDING) is set by setInt and the buffer setters, and
 * bit 15 (INSTALLED) marks a payload. setSlotFlags only ORs these bits in.
 */
public class PropertyStore extends FormatRecord {
	private ByteBuffer[] buffers;
	private short[] keys;
	/**
	 * Indexed directly by id, so getDefault raises ArrayIndexOutOfBoundsException for ids outside
	 * 0..1023.
	 */
	private static final int[] defaults;
	private int[] values;
	private static final int INSTALLED = 1 << 15;
	private int[] scratch;
	private static final int PENDING = (1 << 14);
	/**
	 * Cells hold slot indices, or -1 when empty; null means stale, and ensureHash rebuilds the
	 * table on the next lookup.
	 */
	private byte[] hashTable;
	private int count;
	/**
	 * touch sets one bit per key; resetDirty sets every bit.
	 */
	private int dirtyMask;

	public PropertyStore() {
		scratch = new int[32];
		dirtyMask = -1;
	}

	protected PropertyStore(PropertyStore properties, Scope context) {
		super(properties, context);
		scratch = new int[32];
		dirtyMask = -1;
	}

	protected TransientNode createCopy(Scope context) {
		return new PropertyStore(this, context);
	}

	/**
	 * Empties the store but keeps array capacity. The hash is filled with -1 rather than dropped,
	 * which works because findIndex does not probe while count is 0.
	 */
	public void flush2() {
		super.flush2();
		resetDirty();
		count = 0;
		if (keys != null) {
			Arrays.fill(keys, (short) 0);
		}
		if (values != null) {
			Arrays.fill(values, 0);
		}
		if (buffers != null) {
			Arrays.fill(buffers, null);
		}
		if (hashTable != null) {
			Arrays.fill(hashTable, (byte) -1);
		}
	}

	/**
	 * Copies entries slot by slot. Payload bytes go into this store's own buffers unless the slot
	 * already holds the very same buffer object.
	 */
	protected void copyState(Copyable obj, Scope context) {
		resetDirty();
		PropertyStore properties = (PropertyStore) obj;
		resize(properties.size());
		for (int i = 0; i < count; i++) {
			keys[i] = properties.keys[i];
			values[i] = properties.values[i];
			ByteBuffer buffer = properties.buffers[i];
			if (buffer != null) {
				buffer.rewind();
				ByteBuffer buff = ensureBuffer(i, buffer.limit());
				// ensureBuffer returns the same object when the slot already shares it, and
				// putting a buffer into itself would throw IllegalArgumentException, so the copy
				// is skipped.
				if (buff != buffer) {
					buff.put(buffer);
				}
			} else {
				buffers[i] = null;
			}
		}
		// Keys were written into the arrays without insertSlot, so the hash has to be rebuilt.
		invalidateHash();
	}

	public final void copyFrom(PropertyStore source) {
		copyFrom(source, null);
	}

	/**
	 * Each of other's keys is found or added here with its flag bits ORed in. Plain values
	 * overwrite the local value and drop any local buffer; payloads are copied into a buffer of
	 * the same length.
	 */
	public final void mergeFrom(PropertyStore other) {
		resetDirty();
		for (int i = 0; i < other.count; i++) {
			int j = positionOf(other.keys[i]);
			ByteBuffer buffer = other.buffers[i];
			if (buffer == null) {
				values[j] = other.values[i];
				buffers[j] = null;
			} else {
				buffer.rewind();
				ensureBuffer(j, buffer.limit()).put(buffer);
			}
		}
	}

	/**
	 * When the group word's mark bit for this flag is clear, the whole default word is used
	 * instead. Example: key 187 with no entry gives group 191 and bit 4; defaults[191] = 1048592
	 * has bit 4 set, so the result is true.
	 */
	public final boolean hasFlag(short key) {
		short group = groupKey(key);
		int flags = bitIndex(key);
		int index = findIndex(group);
		int value;
		if (index == -1) {
			value = getDefault(group);
		} else {
			value = values[index];
			// 1 << flags + 16 parses as 1 << (flags + 16), which is the mark bit.
			if ((value & (1 << flags + 16)) == 0) {
				value = getDefault(group);
			}
		}
		return (value & (1 << flags)) != 0;
	}

	/**
	 * Returns the stored buffer itself, rewound, so callers share its position; returns null when
	 * the key has no payload.
	 */
	public final ByteBuffer getBuffer(short key) {
		int index = findIndex(key);
		ByteBuffer buffer = index != -1 ? buffers[index] : null;
		if (buffer != null) {
			touch(key);
			buffer.rewind();
		}
		return buffer;
	}

	public int getDefault(short key) {
		return defaults[key];
	}

	public final double getDouble(short key) {
		return fromFixed(getRaw(key));
	}

	/**
	 * For a buffered key this is the payload length, because ensureBuffer and storeBuffer write it
	 * into values.
	 */
	public final int getRaw(short key) {
		int index = findIndex(key);
		return index != -1 ? values[index] : getDefault(key);
	}

	public final int size() {
		return count;
	}

	public final String getString(short key) {
		return readString(key, new CharBuffer()).toString();
	}

	/**
	 * Reads the payload as 2-byte chars. A null dest gets a new CharBuffer sized to remaining/2,
	 * and an absent key yields an empty one.
	 */
	public final CharBuffer readString(short key, CharBuffer dest) {
		ByteBuffer data = getBuffer(key);
		if (data != null) {
			if (dest == null) {
				dest = new CharBuffer(data.remaining() / 2);
			}
			while (data.hasRemaining()) {
				char c = data.getChar();
				// a trailing terminator is not copied
				if ((c != 0) || data.hasRemaining()) {
					dest.appendChar(c);
				}
			}
		} else if (dest == null) {
			dest = new CharBuffer();
		}
		return dest;
	}

	/**
	 * True only for a slot that is PENDING without a payload, as setInt leaves it.
	 */
	public final boolean isBuffered(short key) {
		int index = findIndex(key);
		return (index != -1) && isPendingAt(index);
	}

	public final boolean isMarked(short key) {
		int index = findIndex(key);
		return (index != -1) && hasPayload(index);
	}

	public void clearHook() {
	}

	/**
	 * Treats each such value as a 1-based index into context.images, so a value of 1 adds a
	 * reference to image 0.
	 */
	public void collectEntries(WorkbookState context) {
		if (keys != null) {
			for (int i = 0; i < keys.length; i++) {
				if (isPendingAt(i)) {
					CellValue value = context.images.getAt(values[i] - 1);
					value.addRef();
				}
			}
		}
	}

	/**
	 * Example: key 187 has bit index 4, so 0 becomes 16 | 1 << 20 = 1048592.
	 */
	protected static final int withFlag(short key, int dest) {
		return withMarkBit(key, dest | (1 << bitIndex(key)));
	}

	protected static final int withoutFlag(short key, int value) {
		return withMarkBit(key, value & ~(1 << bitIndex(key)));
	}

	// The upper 16 bits record which flag bits are explicitly set
	private static int withMarkBit(short key, int value) {
		int bit = bitIndex(key) + 16;
		return value | (1 << bit);
	}

	/**
	 * Marks the slot PENDING, which is the state isBuffered and collectEntries look for.
	 */
	public final PropertyStore setInt(short key, int source) {
		touch(key);
		int index = slotForRaw(key);
		values[index] = source;
		return this;
	}

	/**
	 * Writes only when the effective value changes. The group word is updated in place, or started
	 * from 0, so other explicit flags in the same group are kept.
	 */
	public final PropertyStore setFlag(short key, boolean b) {
		if (hasFlag(key) != b) {
			touch(key);
			short group = groupKey(key);
			int index = findIndex(group);
			int flags = index != -1 ? values[index] : 0;
			if (b) {
				flags = withFlag(key, flags);
				setRaw(group, flags);
			} else {
				flags = withoutFlag(key, flags);
				setRaw(group, flags);
			}
		}
		return this;
	}

	/**
	 * Keeps the caller's buffer by reference and uses its limit as the length; no bytes are
	 * copied.
	 */
	public final PropertyStore setBuffer(short key, ByteBuffer source) {
		touch(key);
		int i = slotForBuffer(key);
		storeBuffer(i, source);
		return this;
	}

	/**
	 * Example: 1.5 is stored as 98304.
	 */
	public final PropertyStore setDouble(short key, double raw) {
		touch(key);
		setRaw(key, toFixed(raw));
		return this;
	}

	/**
	 * Finds or adds the slot without adding flag bits, so values written here, by setDouble or by
	 * setFlag, are not PENDING.
	 */
	public final PropertyStore setRaw(short key, int flags) {
		touch(key);
		int marker = slotOf(key);
		values[marker] = flags;
		return this;
	}

	public final PropertyStore setString(short key, String str) {
		return setChars(key, new CharBuffer(str));
	}

	/**
	 * Appends a 0 terminator to source itself when it is non-empty, then stores 2 bytes per char.
	 * Example: "ab" becomes 3 chars in a 6-byte payload, while an empty source gives a 0-byte
	 * payload.
	 */
	public final PropertyStore setChars(short key, CharBuffer source) {
		touch(key);
		if (source.size() > 0) {
			source.appendChar((char) 0);
		}
		int limit = source.size();
		ByteBuffer data = allocBuffer(key, limit * 2);
		for (int i = 0; i < limit; i++) {
			data.putChar(source.charAt2(i));
		}
		return this;
	}

	final void readRecords(ByteBuffer buffer, WorkbookState context, int record) {
		resetDirty();
		// payloads follow the table of 6-byte entries
		int limit = buffer.position() + (record * 6);
		// Example: with record = 3 at position 100, payloads start at 118, and each buffered entry
		// takes the next run of its stated length.
		for (int i = 0; i < record; i++) {
			short key = buffer.getShort();
			int bufferPos = buffer.getInt();
			int flags = key & INSTALLED;
			// Finds or adds the slot and ORs in this entry's PENDING and INSTALLED bits.
			int index = positionOf(key);
			if (flags != 0) {
				checkPayload(buffer, limit, bufferPos);
				int modelFlag = stripFlags(keys[i]);
				// Id 325 payloads are parsed by copyPoints rather than copied verbatim, and limit
				// then moves to wherever parsing stopped.
				if (modelFlag == 325) {
					buffer.mark();
					buffer.position(limit);
					// The 6 extra bytes hold copyPoints' three header shorts.
					ByteBuffer b = ensureBuffer(index, bufferPos + 6);
					copyPoints(buffer, b);
					limit = buffer.position();
					buffer.reset();
					values[index] = bufferPos;
					continue;
				}
				buffer.mark();
				buffer.position(limit);
				ByteBuffer source = ensureBuffer(index, bufferPos);
				// Copies straight into the backing array, so the target buffer must be
				// array-backed.
				buffer.get(source.array(), source.arrayOffset(), bufferPos);
				buffer.reset();
				limit += bufferPos;
			} else {
				// For a plain entry the int is the value itself, and any earlier buffer in the
				// slot is dropped.
				buffers[index] = null;
			}
			values[index] = bufferPos;
		}
		buffer.position(limit);
		skipPayloads();
		// A value under key 390 is a 1-based image index. When that image has no data, an entry is
		// built from its bytes, named by key 391's string if one exists, and registered in
		// context.entries.
		if (isBuffered((short) 390)) {
			limit = getRaw((short) 390) - 1;
			CellValue value = context.images.getAt(limit);
			if (!value.hasData()) {
				String canvas = null;
				if (isMarked((short) 391)) {
					canvas = getString((short) 391);
				}
				ChecksummedEntry data = new ChecksummedEntry(canvas,
						value.getBytes(), value.getValueBuffer(), 255);
				value.setEntry(data);
				context.entries.add(data);
			}
		}
	}

	// a payload must lie within the bytes that follow the entry table
	private static void checkPayload(ByteBuffer buffer, int offset, int length) {
		// Example: offset 118, length 10 and limit 125 throw, since 10 > 125 - 118.
		if ((length < 0) || (offset < 0) || (offset > buffer.limit())
				|| (length > buffer.limit() - offset)) {
			throw new BufferUnderflowException();
		}
	}

	/**
	 * Rewinds each payload buffer. Except for ids 391 and 896, it then reads the stated length,
	 * leaving the buffer at its end; those two stay at position 0.
	 */
	private final void skipPayloads() {
		for (int i = 0; i < count; i++) {
			short key = stripFlags(keys[i]);
			// With a stripped key, positionOf only finds the slot and ORs in no flags.
			int index = positionOf(key);
			int extension = keys[i] & INSTALLED;
			if (extension != 0) {
				int m = values[i];
				ByteBuffer buffer = buffers[index];
				buffer.position(0);
				switch (key) {
				case 325:
					buffer.get(new byte[m]);
					break;
				case 391:
					break;
				case 896:
					break;
				default:
					buffer.get(new byte[m]);
					break;
				}
			}
		}
	}

	/**
	 * Reads a count, a pass-through short and an element size, then count coordinate pairs,
	 * copying every value unchanged to target. Size 4 means short pairs, 2 means byte pairs, 8
	 * means int pairs scaled by 1/65535, and any other size means short pairs. Returns null when
	 * count <= 0.
	 */
	private final Point2[] copyPoints(ByteBuffer source, ByteBuffer target) {
		int m = source.getShort();
		target.putShort((short) m);
		target.putShort(source.getShort());
		int size = source.getShort();
		target.putShort((short) size);
		if (m <= 0) {
			return null;
		}
		Point2[] points = new Point2[m];
		int dim = size / 2;
		for (int i = 0; i < m; i++) {
			int x, y;
			switch (dim) {
			case 2:
				x = source.getShort();
				target.putShort((short) x);
				y = source.getShort();
				target.putShort((short) y);
				break;
			case 1:
				x = source.get();
				target.put((byte) x);
				y = source.get();
				target.put((byte) y);
				break;
			case 4:
				x = source.getInt();
				target.putInt(x);
				// Example: x = 131070 gives 2.0 + 0.5, which truncates to 2.
				x = (int) ((x / 65535.0f) + 0.5);
				y = source.getInt();
				target.putInt(y);
				y = (int) ((y / 65535.0f) + 0.5);
				break;
			default:
				x = source.getShort();
				target.putShort((short) x);
				y = source.getShort();
				target.putShort((short) y);
				break;
			}
			points[i] = new Point2(x, y);
		}
		return points;
	}

	/**
	 * Walks from the end, so the shifting done by removeAt never skips an unvisited slot.
	 */
	final void compact() {
		resetDirty();
		int i = count;
		for (i--; i >= 0; i--) {
			int val = values[i];
			short key = keyAt(i);
			int flag = getDefault(key);
			if (val == flag) {
				removeAt(i);
			}
		}
	}

	/**
	 * Example: two entries, one of them with a 10-byte payload, give 6 + 6 + 10 = 22.
	 */
	final int computeSize() {
		int result = 0;
		for (int i = 0; i < count; i++) {
			result += 6;
			ByteBuffer buff = buffers[i];
			if (buff != null) {
				result += values[i];
			}
		}
		return result;
	}

	/**
	 * Writes every 6-byte entry first and the payloads after them in entry order, which is the
	 * order readRecords consumes. An entry with bit 15 set must have a buffer.
	 */
	final void writeRecords(RecordWriter frt) {
		sortEntries();
		int limit = frt.position() + count * 6;
		if (limit > frt.capacity()) {
			frt.ensureCapacity(limit);
		}
		for (int i = 0; i < count; i++) {
			short key = keys[i];
			int value = values[i];
			frt.writeShort(key);
			frt.writeInt(value);
			if ((key & 32768) != 0) {
				// The writer returns to the table after each payload is written into the payload
				// area.
				frt.pushPosition();
				frt.seek(limit);
				ByteBuffer buffer = buffers[i];
				buffer.rewind();
				frt.write(buffer);
				frt.popPosition();
				limit += buffer.limit();
			}
		}
		frt.seek(limit);
	}

	/**
	 * 49477 and 49478 keep ids 325 and 326 after stripFlags, with bits 14 and 15 set. The first
	 * payload holds indexTable.length + 1 twice, then 65520, then each table pair, then the first
	 * pair again: 9 * 4 + 6 = 42 bytes. copyPoints reads 65520 as -16 and takes its default
	 * short-pair branch.
	 */
	final void writeHeader() {
		int limit = (indexTable.length + 1) * 4 + 6;
		int marker = positionOf((short) 49477);
		ByteBuffer b = ensureBuffer(marker, limit);
		b.putShort((short) (indexTable.length + 1));
		b.putShort((short) (indexTable.length + 1));
		b.putShort((short) 65520);
		for (int i = 0; i < indexTable.length; i++) {
			b.putShort((short) indexTable[i]);
			b.putShort((short) flagTable[i]);
		}
		b.putShort((short) indexTable[0]);
		b.putShort((short) flagTable[0]);
		marker = positionOf((short) 49478);
		// Nine shorts fill the 18 bytes exactly.
		b = ensureBuffer(marker, 18);
		b.putShort((short) 6);
		b.putShort((short) 8);
		b.putShort((short) 2);
		b.putShort((short) 16384);
		b.putShort((short) -21504);
		b.putShort((short) indexTable.length);
		b.putShort((short) -21504);
		b.putShort((short) 24577);
		b.putShort((short) 32768);
	}

	/**
	 * An empty cell always exists, because the table is four times the key capacity.
	 */
	private void insertSlot(int i, short j) {
		int k = hashOf(j);
		do {
			if (hashTable[k] == -1) {
				break;
			}
			k++;
			k %= hashTable.length;
		} while (true);
		hashTable[k] = (byte) i;
	}

	/**
	 * Shifting moves slot indices, so the hash is dropped.
	 */
	private void removeAt(int i) {
		for (int offset = i; offset < (count - 1); offset++) {
			keys[offset] = keys[offset + 1];
			values[offset] = values[offset + 1];
			buffers[offset] = buffers[offset + 1];
		}
		buffers[count - 1] = null;
		resize(count - 1);
		invalidateHash();
	}

	// Linear probing lookup; -1 when the key has no slot
	private int findIndex(short key) {
		byte value = -1;
		if (count > 0) {
			ensureHash();
			int hash = hashOf(key);
			do {
				value = hashTable[hash];
				// Compares against the stored id without flag bits.
				if ((value != -1) && (keyAt(value) != key)) {
					hash = (hash + 1) % hashTable.length;
				} else {
					return value;
				}
			} while (true);
		}
		return value;
	}

	/**
	 * Non-negative keys give an index in range. Example: 391 ^ (391 >>> 6) = 391 ^ 6 = 385, and
	 * 385 % 32 = 1.
	 */
	private int hashOf(short key) {
		return (key ^ (key >>> 6)) % hashTable.length;
	}

	private void invalidateHash() {
		hashTable = null;
	}

	/**
	 * Sized from key capacity rather than count, so slotOf can insert without a rebuild until
	 * capacity changes.
	 */
	private void ensureHash() {
		if (hashTable == null) {
			hashTable = new byte[keys.length * 4];
			Arrays.fill(hashTable, (byte) -1);
			for (int i = 0; i < count; i++) {
				insertSlot(i, keyAt(i));
			}
		}
	}

	private int setSlotFlags(short key, boolean marked, boolean pending) {
		int index = slotOf(key);
		short actualKey = keys[index];
		if (pending) {
			actualKey |= PENDING;
		}
		if (marked) {
			actualKey |= INSTALLED;
		}
		keys[index] = actualKey;
		return index;
	}

	private int slotForRaw(short key) {
		return setSlotFlags(key, false, true);
	}

	private int slotForBuffer(short key) {
		return setSlotFlags(key, true, true);
	}

	/**
	 * When resize keeps capacity, the hash stays valid and receives the new slot; otherwise it was
	 * dropped and will be rebuilt.
	 */
	private int slotOf(short key) {
		int idx = findIndex(key);
		if (idx == -1) {
			idx = count;
			resize(count + 1);
			keys[idx] = key;
			if (hashTable != null) {
				insertSlot(idx, key);
			}
		}
		return idx;
	}

	/**
	 * Splits a key in its stored form into an id and flag bits.
	 */
	private int positionOf(short key) {
		return setSlotFlags(stripFlags(key), (key & INSTALLED) != 0,
				(key & PENDING) != 0);
	}

	/**
	 * Capacity is the next multiple of 4 strictly above newSize, or 0 for 0: 3 gives 4, and 4
	 * gives 8. Arrays are reallocated only when capacity changes, copying min(newSize, count)
	 * entries.
	 */
	private void resize(int newSize) {
		int size = keys != null ? keys.length : 0;
		int capacity = (newSize != 0) ? newSize + (4 - (newSize % 4)) : 0;
		if (capacity != size) {
			if (capacity > 0) {
				short[] newKeys = new short[capacity];
				int[] newValues = new int[capacity];
				ByteBuffer[] newBuffers = new ByteBuffer[capacity];
				if (keys != null) {
					int minSize = Math.min(newSize, count);
					System.arraycopy(keys, 0, newKeys, 0, minSize);
					System.arraycopy(values, 0, newValues, 0, minSize);
					System.arraycopy(buffers, 0, newBuffers, 0, minSize);
				}
				keys = newKeys;
				values = newValues;
				buffers = newBuffers;
			} else {
				keys = null;
				values = null;
				buffers = null;
			}
			invalidateHash();
		}
		count = newSize;
	}

	// Shell sort by key without flag bits
	private void sortEntries() {
		// Gaps halve down to 1, and keys, values and buffers move together.
		if (count > 1) {
			int interval = count;
			do {
				interval /= 2;
				for (int i = interval; i < count; i++) {
					int reg = keys[i];
					short key = keys[i - interval];
					int value = values[i];
					int currentKey = values[i - interval];
					ByteBuffer buffer = buffers[i];
					ByteBuffer prevBuff = buffers[i - interval];
					int j = i;
					while (stripFlags((short) reg) < stripFlags(key)) {
						keys[j] = key;
						values[j] = currentKey;
						buffers[j] = prevBuff;
						j -= interval;
						if (j < interval) {
							break;
						}
						key = keys[j - interval];
						currentKey = values[j - interval];
						prevBuff = buffers[j - interval];
					}
					keys[j] = (short) reg;
					values[j] = value;
					buffers[j] = buffer;
				}
			} while (interval > 1);
			invalidateHash();
		}
	}

	/**
	 * Returns a buffer with limit i and marks the key INSTALLED and PENDING; the caller fills it.
	 */
	public final ByteBuffer allocBuffer(short key, int i) {
		return ensureBuffer(slotForBuffer(key), i);
	}

	/**
	 * Reuses the slot's buffer when it is large enough. Either way limit is size and position is
	 * 0.
	 */
	private ByteBuffer ensureBuffer(int i, int size) {
		ByteBuffer target = buffers[i];
		if ((target == null) || (target.capacity() < size)) {
			target = buffers[i] = Buffers.allocate(size);
		} else {
			target.limit(size);
			target.rewind();
		}
		values[i] = size;
		return target;
	}

	private void storeBuffer(int i, ByteBuffer buffer) {
		values[i] = buffer.limit();
		buffers[i] = buffer;
	}

	// 16.16 fixed point
	private static int toFixed(double value) {
		return (int) (value * 65536.0);
	}

	private static double fromFixed(int value) {
		return value / 65536.0;
	}

	/**
	 * Low five bits of 31 map to bit 0 and low bits of 0 map to bit 31. Example: 187 & 31 = 27
	 * gives bit 4, in group 191.
	 */
	private static int bitIndex(short key) {
		return 31 - (key & 0x1f);
	}

	private static short groupKey(short key) {
		return (short) (key | 0x1f);
	}

	private static short stripFlags(short key) {
		return (short) (key & 0x3fff);
	}

	private short keyAt(int i) {
		return stripFlags(keys[i]);
	}

	private boolean isPendingAt(int i) {
		return ((keys[i] & PENDING) != 0) && !hasPayload(i);
	}

	private boolean hasPayload(int i) {
		return (keys[i] & INSTALLED) != 0;
	}

	private void resetDirty() {
		dirtyMask = 0xffffffff;
	}

	/**
	 * Java masks the shift to 5 bits: key 391 sets bit 6, and key 2048 sets bit 0.
	 */
	private void touch(short key) {
		dirtyMask |= 1 << (key >>> 6);
	}

	/**
	 * ORs into the group default, so 378, 379, 380 and 383 all land in defaults[383] at bits 5, 4,
	 * 3 and 0, each with its mark bit.
	 */
	private static void initDefault(short key) {
		short group = groupKey(key);
		defaults[group] = withFlag(key, defaults[group]);
	}

	static {
		// Ids not listed keep Java's default of 0.
		defaults = new int[1024];
		defaults[129] = 91440;
		defaults[130] = 45720;
		defaults[131] = 91440;
		defaults[132] = 45720;
		defaults[133] = 0;
		defaults[135] = 0;
		defaults[136] = 0;
		defaults[137] = 0;
		defaults[139] = 0;

		initDefault((short) 187);

		defaults[194] = 1;
		defaults[195] = 2359296;
		defaults[196] = 65536;
		defaults[262] = 0;
		defaults[264] = 65536;
		defaults[268] = 268435700;
		defaults[273] = 0;
		defaults[322] = 21600;
		defaults[323] = 21600;
		defaults[324] = 1;

		initDefault((short) 378);
		initDefault((short) 379);
		initDefault((short) 380);
		initDefault((short) 383);

		defaults[384] = 0;
		defaults[385] = 16777215;
		defaults[386] = 65536;
		defaults[387] = 16777215;
		defaults[388] = 65536;
		defaults[392] = 0;
		defaults[405] = 0;
		defaults[412] = 1073741827;

		initDefault((short) 443);
		initDefault((short) 444);
		initDefault((short) 445);

		defaults[448] = 0;
		defaults[449] = 65536;
		defaults[450] = 16777215;
		defaults[455] = 0;
		defaults[458] = 0;
		defaults[459] = 9525;
		defaults[460] = 524288;
		defaults[461] = 0;
		defaults[462] = 0;
		defaults[464] = 0;
		defaults[465] = 0;
		defaults[466] = 1;
		defaults[467] = 1;
		defaults[468] = 1;
		defaults[469] = 1;
		defaults[470] = 1;
		defaults[471] = 2;

		initDefault((short) 508);
		initDefault((short) 509);
		initDefault((short) 510);

		defaults[512] = 0;
		defaults[513] = 8421504;
		defaults[514] = 13355979;
		defaults[516] = 65536;
		defaults[517] = 25400;
		defaults[518] = 25400;
		defaults[521] = 65536;
		defaults[524] = 65536;
		defaults[527] = 256;
		defaults[576] = 1;
		defaults[579] = 65536;
		defaults[582] = 65536;
		defaults[585] = 256;
		defaults[586] = 32768;
		defaults[587] = 32768;
		defaults[641] = 65536;
		defaults[642] = 5;
		defaults[643] = 12700;
		defaults[645] = 457200;
		defaults[647] = 268435703;

		initDefault((short) 703);

		defaults[706] = 100;
		defaults[713] = 0;
		defaults[714] = 30000;
		defaults[715] = 1250000;
		defaults[716] = -1250000;
		defaults[717] = 9000000;
		defaults[718] = 32768;
		defaults[719] = -32768;
		defaults[720] = -8847360;
		defaults[721] = 50;
		defaults[722] = 20000;
		defaults[723] = 50000;
		defaults[725] = 10000;
		defaults[726] = 38000;
		defaults[727] = -50000;
		defaults[729] = 10000;
		defaults[730] = 38000;

		initDefault((short) 763);
		initDefault((short) 765);
		initDefault((short) 766);

		defaults[771] = 3;
		defaults[772] = 1;
		defaults[773] = 1;
		defaults[774] = 1;
		defaults[832] = 3;
		defaults[833] = 76200;
		defaults[834] = 0;
		defaults[835] = 3;
		defaults[836] = 114300;

		initDefault((short) 891);

		defaults[900] = 114300;

		defaults[902] = 114300;

		initDefault((short) 959);
	}

	/**
	 * Only writeHeader reads these tables, pair by pair.
	 */
	int[] indexTable = { 0, 8118, 15576, 16384, 11939, 3490, 2722, 2722 };
	int[] flagTable = { 3457, 16384, 14465, 6464, 2304, 2048, 1792, 0 };
}
