/*
 * Translates formulas between a binary token stream and the chain of nodes that RecalcEngine
 * builds, and tracks the external groups, names and ranges those tokens point at. parse walks the
 * bytes one token at a time and turns each opcode into an engine call, then returns the Formula2
 * the engine assembles; compile walks a Formula2's chain and serializes it back into the inherited
 * buffer. bind, addName, addExternalName and addRange register groups and names beforehand, so
 * that later tokens can find them by slot through references, scopes and localNames. prepare
 * renumbers the engine's shared lists, after which writeFormulas, writeSharedFormulas and
 * writeNames emit records through a BiffStreamWriter. The biffVersion given to the constructor
 * fixes the row and column masks and the compressedStrings flag, and that flag selects one of two
 * operand layouts throughout.
 */
package formula2;

import com.mirafen.AxisMetrics;
import com.mirafen.BiffStreamWriter;
import com.mirafen.ParsedReference;
import com.mirafen.NameEntry;
import com.mirafen.SheetReader;
import com.mirafen.Workbook;
import com.mirafen.util.CellContext;
import com.mirafen.util.CellMatrix;
import com.mirafen.util.CharBuffer;
import com.mirafen.util.CharScanner;
import com.mirafen.util.NodeList2;

import java.io.IOException;
import java.util.Arrays;

/**
 * Reuses RecordWriter's buffer, position, read and write helpers and its
 * firstRow/firstCol/lastRow/lastCol fields, which readRef fills and the emit calls then read.
 */
public class RangeIterator extends RecordWriter {
	/**
	 * Filled by readFormulas in stream order and read by getFormula, with no bounds check beyond
	 * the array's own.
	 */
	public Formula2[] formulas;
	RecalcEngine workbook;
	/**
	 * Workbook the formulas belong to; isBiff3 marks the format without the volatile prefix
	 */
	Workbook book;
	boolean isBiff3;
	/**
	 * During parse this is the offset one past the last token byte (offset plus length); after
	 * compile it is the length of the token stream alone.
	 */
	int endOffset;
	/**
	 * Scratch cell shared by every constant token in parse; each token overwrites it just before
	 * handing it to addValue.
	 */
	CellContext tokenBuffer;
	/**
	 * Group most recently bound or added
	 */
	ExternalRef currentName;
	/**
	 * Registered group matching the last added one
	 */
	ExternalRef scope;
	/**
	 * Groups appended by addName in call order; addRange picks one by its sheetIndex.
	 */
	NodeList2 scopes;
	/**
	 * RefRange slots written by addRange; in compressedStrings mode, tokens 57, 58 and 59 find
	 * their range here by index.
	 */
	NodeList2 localNames;

	/**
	 * ParsedReference entries collected by bind; entryAt reads them with one-based slots, and the
	 * list is flushed whenever bind sees a different AxisMetrics.
	 */
	NodeList2 references;
	AxisMetrics owner;

	/**
	 * Set by token 26 and read by token 35 when compressedStrings is false; token 35 builds an
	 * external referer only while this is non-null.
	 */
	RefRange currentRange;
	/**
	 * Its offsets array maps a token's referer number to an index in the group's referers;
	 * addExternalName grows it and token 35 reads it.
	 */
	ParsedReference currentEntry;
	/**
	 * Live count from the last prepare with strip set; writeSharedFormulas writes nothing while it
	 * is zero, so writeNames (which runs that prepare) must come first.
	 */
	int sharedCount;
	int totalLength;
	/**
	 * Next free index after prepare without strip has numbered the stale groups and names;
	 * writeFormulas skips all output when it is zero.
	 */
	int sheetCount;
	/**
	 * Read buffer reused for every record in readFormulas; it starts at 384 bytes and is replaced
	 * by a larger array when a record is longer.
	 */
	byte[] buffer3;
	ChainNode emptyNode;

	RangeIterator(RecalcEngine engine, Workbook book, short biffVersion) {
		this.workbook = engine;
		this.book = book;
		this.biffVersion = biffVersion;
		// The non-short-circuit | evaluates both sides, so isBiff3 is assigned on every call;
		// compressedStrings is true for versions 2 and 3.
		this.compressedStrings = biffVersion == 2
				| (this.isBiff3 = biffVersion == 3);
		tokenBuffer = new CellContext();

		// The defaults are a 30-bit row mask and a 15-bit column mask with no sign values;
		// versions 2 and 1 narrow both masks to 16 or 14 row bits and 8 column bits, and set sign
		// values.
		rowMask = 1073741823;
		colMask = 32767;
		colSign = rowSign = 0;
		if (biffVersion == 2) {
			rowMask = 65535;
			colMask = 255;
			rowSign = -32768;
			colSign = -128;
		} else if (this.biffVersion == 1) {
			rowMask = 16383;
			colMask = 255;
			rowSign = -8192;
			colSign = -128;
		}

		CellContext cb = new CellContext();
		cb.setError((short) 7);
		emptyNode = new ConstantToken(cb, 0);
	}

	private final RefRange resolveRange(int scopeSlot, int fromRef, int toRef) {
		ExternalRef scopeRef;
		// A negative scopeSlot selects the book's own group and keeps fromRef and toRef as they
		// were passed; otherwise scopeSlot and toRef are one-based reference slots.
		if (scopeSlot < 0) {
			scopeRef = workbook.groupFor(book, false, null, book);
		} else {
			// In this branch the passed fromRef is replaced by the scope entry's endIndex, and
			// toRef by the endIndex of the entry at slot toRef.
			ParsedReference entry = entryAt(scopeSlot);
			scopeSlot = entry.startIndex;
			NodeList2 ranges = workbook.rangeList;
			scopeRef = (ExternalRef) (scopeSlot < ranges.size ? ranges.items[scopeSlot]
					: null);

			fromRef = entry.endIndex;
			toRef = entryAt(toRef).endIndex;

		}
		// Orders the pair so that, for example, 5 and 2 become 2 and 5 before rangeFor sees them.
		if (fromRef > toRef) {
			int t = fromRef;
			fromRef = toRef;
			toRef = t;
		}
		return workbook.rangeFor(scopeRef, fromRef, toRef);
	}

	/**
	 * Reads the constants of one array token from offset, the running end of earlier array data
	 * after the tokens, and returns the offset just past them so the next array token continues
	 * there; position is restored afterwards.
	 */
	private final int readArrayConstants(int offset, CellMatrix cells) {
		int pos = position;
		position = offset;
		int ncols = (buffer[position++] & 0xff) + 1;
		int nrows = readUnsignedShort() + 1;

		// With compressedStrings both sizes keep their +1. Otherwise the +1 is undone and a column
		// byte of 0 means 256, so bytes 0 and 2 give 1 by 3 in one mode and 256 by 2 in the other.
		if (!compressedStrings) {
			if (--ncols == 0) {
				ncols = 256;
			}
			--nrows;
		}

		cells.resize(nrows, ncols);

		for (int y = 0; y < nrows; y++) {
			CellContext[] cr = cells.getRow(y);

			for (int x = 0; x < ncols; x++) {
				CellContext cb = cr[x];
				switch (buffer[position++] & 0xff) {
				// Each cell starts with a type byte. A number is an 8-byte double and a string is
				// read inline; a boolean or an error is a single byte padded to 8.
				case 1:
					double d = readDouble();
					cb.type = 1;
					cb.number = d;
					break;
				case 2:
					readString(cb.beginText(0), true);
					break;
				// Booleans are stored as type 3, with 1.0 or 0.0 in number, the same way token 29
				// stores them.
				case 4:
					boolean bool = (buffer[position++] & 0xff) != 0;
					cb.type = 3;
					cb.number = bool ? 1.0 : 0.0;
					position += 7;
					break;
				default:
					cb.setErrorCode(buffer[position++] & 0xff);
					position += 7;
					break;
				}
			}

		}

		int r = position;
		position = pos;
		return r;
	}

	public final Formula2 getFormula(int offset) {
		return formulas[offset];
	}

	/**
	 * Slots are one-based; a slot past the end gives null, so callers must pass at least 1.
	 */
	private final ParsedReference entryAt(int i) {
		int slot = i - 1;
		return (ParsedReference) (slot < references.size ? references.items[slot] : null);
	}

	public final byte[] getBytes() {
		return buffer;
	}

	public final int getEndOffset() {
		return endOffset;
	}

	public final int getTotalLength() {
		return totalLength;
	}

	/**
	 * Returns 0 when no node hits the forbidden mask, 1 when some node hits it only through
	 * getMaxArgs, and 2 when a hit also covers getMinArgs, after which the output is restarted
	 * with emptyNode.
	 */
	public final int compile(Formula2 formula, int row, int col, int flags,
			int forbidden) {
		int r = 0;
		this.rowBase = row;
		this.colBase = col;
		this.options = flags;
		// Allocated on first use only; ensureCapacity then reserves 256 bytes before each node is
		// serialized.
		if (buffer == null)
			buffer = new byte[0x400];
		if (subWriter != null)
			subWriter.position = 0;
		Formula2 f = formula;
		position = 0;

		// Written at offset 0 so the prefix comes before every token.
		if (f.isVolatile() && !isBiff3) {
			writeInt(0x000119);
		}

		ChainNode ec = f.head;
		do {
			if ((forbidden & ec.getMaxArgs()) != 0) {
				// Everything serialized so far, including the prefix and any array data in
				// subWriter, is dropped by resetting both positions to 0.
				if ((forbidden & ec.getMinArgs()) != 0) {
					ec = emptyNode;
					position = 0;
					if (subWriter != null)
						subWriter.position = 0;
					r = 2;
				} else
					r = 1;
			}
			ensureCapacity(0x100);
			ec.serialize(this);
			// The low five bits of a node's flags count the trailing 21 bytes written after it, so
			// flags of 3 add three such bytes.
			for (int n = ec.flags & 0x1f; n > 0; n--) {
				writeByte(21);
			}
			ec = ec.next;
			removeCell(ec);
		} while (ec != null);
		// endOffset is the token stream length alone. totalLength also counts the subWriter's array data
		// appended after it.
		totalLength = endOffset = position;
		// Array data collected in subWriter goes after the tokens, which is why it is only counted
		// in totalLength.
		if (subWriter != null && subWriter.position > 0) {
			int ol = subWriter.position;
			ensureCapacity(ol);
			writeBytes(subWriter.buffer, ol);
			totalLength += ol;
		}
		return r;
	}

	/**
	 * Attaches a new FunctionLookup to currentName, the group set by the last bind or addName, so
	 * one of them must have run first.
	 */
	public final void addExternalName(String name, boolean caseSensitive,
			Formula2 arguments) {
		FunctionLookup ar = new FunctionLookup();
		ar.caseSensitive = caseSensitive;
		ar.className = name;
		ar.arguments = arguments;
		ar.resolve(currentName);

		// In compressedStrings mode the index saved on the lookup comes from scope, the registered
		// copy of the group. Otherwise the lookup's position in currentName is appended to
		// currentEntry.offsets, where token 35 later finds it.
		if (compressedStrings) {
			currentName.referers.indexOfOrAdd(ar);
			ar.setIndex(scope.referers.indexOfOrAdd(ar));
		} else {
			currentEntry.grow();
			currentEntry.offsets[currentEntry.count - 1] = (short) currentName.referers
					.indexOfOrAdd(ar);
		}
	}

	/**
	 * Builds the RefRange for a local-name slot. The slot's group comes from scopes by sheetIndex,
	 * and non-negative refs are translated to name indices when the group has names.
	 */
	public final void addRange(int index, int startIndex, int sheetIndex,
			int startRef, int endRef) {

		if (localNames == null) {
			localNames = new NodeList2();
		}
		localNames.resize(index, true);

		ExternalRef ac = (ExternalRef) (sheetIndex < scopes.size ? scopes.items[sheetIndex]
				: null);
		if (ac.names.size > 0) {
			if (startRef >= 0)
				startRef = ac.getNameRef(startRef).getIndex();
			if (endRef >= 0)
				endRef = ac.getNameRef(endRef).getIndex();
		}
		RefRange rr = new RefRange(ac, startRef, endRef);
		localNames.items[startIndex] = rr;
		// The range's own index is taken from the engine range for the group registered at ac's
		// slot in rangeList, not from ac itself.
		int slot = ac.getIndex();
		NodeList2 ranges = workbook.rangeList;
		rr.setIndex(workbook.rangeFor(
				(ExternalRef) (slot < ranges.size ? ranges.items[slot] : null),
				startRef, endRef).getIndex());

	}

	/**
	 * Resolves a parsed reference to a group and records it so that later tokens can reach it
	 * through entryAt; a negative i is normalized to -2.
	 */
	public final void bind(AxisMetrics cd, int i, ParsedReference c) {

		if (references == null) {
			references = new NodeList2();
		}

		if (owner != cd) {
			references.flush2();
		}
		owner = cd;
		currentEntry = c;

		if (i < 0)
			i = -2;
		// Types 4 and 2 use the book's own group, and type 58 asks groupFor for a new external
		// group; any other type is resolved by its bracketed workbook text.
		if (c.refType != 4 && c.refType != 2) {
			if (c.refType == 58) {
				currentName = workbook.groupFor(null, true, null, book);
				c.startIndex = currentName.getIndex();
				c.endIndex = i;
			} else {
				Workbook b = book;
				// An empty bracketed text keeps the current book. Otherwise b is the workbook
				// found under that name, or null when there is none, and in that case the group is
				// looked up by the bracketed text alone.
				if (c.bracketed.length() == 0
						|| (b = workbook.sheet.findByName(c.bracketed)) != null) {
					b.findSheet(c.plain);
				}
				currentName = workbook.groupFor(b, false, c.bracketed, book);
				c.startIndex = currentName.getIndex();
				// For another workbook's group, endIndex is the position of the plain name in that
				// group; for the current book it stays i.
				c.endIndex = b != book ? currentName.indexOfName(c.plain) : i;
			}
		} else {
			currentName = workbook.groupFor(book, false, null, book);
			c.startIndex = currentName.getIndex();
			c.endIndex = i;
		}

		references.indexOfOrAdd(c);

	}

	/**
	 * Builds a Formula2 from bytes offset through offset plus length; recordEnd starts at that
	 * end, which is where array constants begin.
	 */
	public final Formula2 parse(byte[] buffer, int offset, int length,
			int recordSize, AxisMetrics cd, int row, int col, int flags) {
		RecalcEngine worker = workbook;
		this.buffer = buffer;
		position = offset;
		endOffset = offset + length;
		this.rowBase = row;
		this.colBase = col;
		this.options = flags;

		int recordEnd = endOffset;

		// Flag bit 4, or a leading 1 byte, marks a shared formula; only then is the location read
		// below applied to the result.
		boolean shared = (flags & 4) != 0;
		int shrCol = 0;
		int shrRow = 0;
		int shrStart = 0;
		int shrDstStart = 0;

		// a leading 1 carries the location of a shared formula
		if ((buffer[position] & 0xff) == 1) {
			position++;
			shared = true;
			// readRef's four fields are copied in order into the values that setLocation receives
			// once the chain is built.
			position += readRef(0, true, false);
			shrCol = this.firstRow;
			shrRow = this.firstCol;
			shrStart = this.lastRow;
			shrDstStart = this.lastCol;
		}

		worker.resetChain(shared);

		currentEntry = null;

		try {
			tokens: while (position < endOffset) {
				short op;
				// op keeps the raw byte for the emit calls, while kind folds the value and array
				// classes onto the reference class.
				short kind = op = (short) (buffer[position++] & 0xff);
				// map value and array class tokens onto their reference class codes
				if (kind >= 0x40) {
					// For example 0x44 and 0x64 both become 0x24, while op stays 0x44 or 0x64.
					if (kind <= 95) {
						kind -= 0x20;
					} else if (kind <= 0x7f) {
						kind -= 0x40;
					}
				}

				switch (kind) {
				case 21:
					worker.adjustTop();
					continue;
				case 22:
					worker.addOp((short) 22, 0, 1);
					continue;
				case 23:
					readString(tokenBuffer.beginText(16), false);
					worker.addValue(tokenBuffer, 0);
					continue;
				case 25: {
					// attribute token
					int attrOp = buffer[position++] & 0xff;
					// The checks run in order, so a set 0x10 bit wins over the others; the list
					// form also skips (arg + 1) two-byte entries, 6 bytes when arg is 2.
					int arg = readUnsignedShort();
					if ((attrOp & 0x10) != 0) {
						worker.emitLiteralInt(1, 0);
					} else if (attrOp == 0 || (attrOp & 8) != 0) {
						worker.emitMark();
					} else if ((attrOp & 2) != 0) {
						worker.emitOpen();
					} else if ((attrOp & 4) != 0) {
						worker.emitList();
						position += (arg + 1) * 2;
					}
					continue;
				}
				case 26: {
					// The slot is read six bytes into the operand; the token sets both
					// currentEntry and currentRange for a later token 35, then skips 10 bytes.
					int slot = readShortAt(6);
					currentEntry = entryAt(slot);
					currentRange = resolveRange(slot, slot, slot);
					position += 0xA;
					continue;
				}
				case 27:
					currentEntry = null;
					position += 4;
					continue;
				case 28:
					tokenBuffer.setErrorCode(buffer[position++] & 0xff);
					worker.addValue(tokenBuffer, 0);
					continue;
				case 29: {
					CellContext cb = tokenBuffer;
					boolean bool = (buffer[position++] & 0xff) != 0;
					cb.type = 3;
					cb.number = bool ? 1.0 : 0.0;
					worker.addValue(tokenBuffer, 0);
					continue;
				}
				case 30:
					tokenBuffer.setInt(readUnsignedShort());
					worker.addValue(tokenBuffer, 0);
					continue;
				case 31: {
					CellContext cb = tokenBuffer;
					double val = readDouble();
					cb.type = 1;
					cb.number = val;
					worker.addValue(tokenBuffer, 0);
					continue;
				}
				case 32: {
					position += 7;
					CellMatrix ab = new CellMatrix();
					// Each array token reads its constants from recordEnd and moves it on, so
					// successive arrays read consecutive blocks after the tokens.
					recordEnd = readArrayConstants(recordEnd, ab);
					worker.emitArray(ab, false, op, 0);
					continue;
				}
				case 33:
					worker.addTypedOp((short) readUnsignedShort(), op, 0);
					continue;
				case 34: {
					int argCount = buffer[position++] & 0xff;
					worker.emitFunc((short) readUnsignedShort(), argCount, op, 0);
					continue;
				}
				case 35: {
					ExternalReferenceToken ref = null;
					// Converted from one-based to zero-based. Without compressedStrings the index
					// goes through currentEntry.offsets; with compressedStrings, or when
					// currentRange is null, it names book sheet info instead.
					int refIndex = readUnsignedShortAt(0) - 1;
					if (!compressedStrings) {
						position += 14;
						if (currentRange != null) {
							ref = new ExternalReferenceToken(currentRange, null,
									currentRange.owner.getReferer(currentEntry.offsets[refIndex]),
									(short) 57, 0);
							ref.setKind((short) (op & 0x60));
						}
					} else {
						position += 4;
					}
					worker.pushNode(ref != null ? ref : new NameRef(
							book.getOrCreateSheetInfo(refIndex), op, 0), 1);
					continue;
				}
				// Kinds 36 and 44 break out of the switch to the single-cell code after it; 44
				// first takes 8 off op, as 45 does before falling into 37.
				case 36:
					break;
				case 45:
					op -= 8;
					//$FALL-THROUGH$
				case 37:
					position += readRef(0, true, kind == 45);
					worker.emitRef(firstRow, firstCol, lastRow,
							lastCol, firstRowRel, firstColRel, lastRowRel,
							lastColRel, op, 0);
					continue;
				case 38:
				case 39:
				case 40:
				case 41:
					position += tokenSize(kind);
					continue;
				case 42:
				case 43:
					// The nested ternary gives 3 bytes for 42 and 6 for 43; in the 60/61 case
					// below it gives 17 for 60 and 20 for 61.
					position += compressedStrings ? tokenSize(kind)
							: kind != 42 ? kind != 43 ? kind != 60 ? 20 : 17 : 6 : 3;
					tokenBuffer.setError((short) 4);
					worker.addValue(tokenBuffer, 0);
					continue;
				case 44:
					op -= 8;
					break;
				case 46:
				case 47:
					position += tokenSize(kind);
					continue;
				case 57: {
					int sheetIndex = readShortAt(0);
					int nameIndex;
					RefRange range;
					// Without compressedStrings the name index sits at offset 10 in a 24-byte
					// operand; a positive sheetIndex is a reference slot whose offsets remap that
					// index.
					if (!compressedStrings) {
						nameIndex = readUnsignedShortAt(10) - 1;
						position += 24;
						if (sheetIndex > 0) {
							ParsedReference c = entryAt(sheetIndex);
							int es = c.startIndex;
							NodeList2 ranges = worker.rangeList;
							ExternalRef ac = (ExternalRef) (es < ranges.size ? ranges.items[es]
									: null);
							nameIndex = c.offsets[nameIndex];
							range = worker.rangeFor(ac, -2, -2);
						} else {
							range = resolveRange(-1, -2, -2);
						}
					} else {
						// In compressedStrings mode the sheetIndex picks a localNames range, and a
						// name in another workbook is remapped through that group's referers.
						nameIndex = readUnsignedShortAt(2) - 1;
						position += 6;
						RefRange localRange = (RefRange) (sheetIndex < localNames.size ? localNames.items[sheetIndex]
								: null);
						if (localRange.owner.sheet != book) {
							nameIndex = localRange.owner.getReferer(nameIndex)
									.getIndex();
						}
						int slot = localRange.getIndex();
						NodeList2 spans = worker.spanList;
						range = (RefRange) (slot < spans.size ? spans.items[slot]
								: null);
					}

					NameEntry nameEntry = null;
					FunctionLookup funcs = null;
					// Names in the current book become sheet info entries, and names in other
					// workbooks become referer lookups.
					if (range.owner.sheet == book) {
						nameEntry = book.getOrCreateSheetInfo(nameIndex);
					} else {
						funcs = range.owner.getReferer(nameIndex);
					}
					worker.pushNode(new ExternalReferenceToken(range, nameEntry,
							funcs, op, 0), 1);
					continue;
				}
				case 58:
				case 59: {
					boolean isArea = kind == 59;
					int scopeIndex = readShortAt(0);
					int headerSize = 2;
					int operandOffset = 2;
					// With compressedStrings the scope is a localNames slot and the reference
					// operand starts 2 bytes in; without it, two more slot shorts precede the
					// operand at offset 14.
					if (compressedStrings) {
						if (localNames == null) {
							// no local names: only an empty group range is registered
							worker.rangeFor(worker.groupFor(book, false, null, book), 0, 0);
							continue;
						}
						RefRange nr = (RefRange) (scopeIndex < localNames.size ? localNames.items[scopeIndex]
								: null);
						// A slot with no range is handled like a missing localNames: only the
						// empty range is registered and no reference node is pushed.
						if (nr == null) {
							worker.rangeFor(worker.groupFor(book, false, null, book), 0, 0);
							continue;
						}
						int slot = nr.getIndex();
						NodeList2 spans = worker.spanList;
						RefRange rng = (RefRange) (slot < spans.size ? spans.items[slot]
								: null);

						position += headerSize
								+ readRef(operandOffset, isArea,
										(flags & 2) == 0);

						if (isArea)
							worker.emitRangeRef(rng, firstRow,
									firstCol, lastRow, lastCol,
									firstRowRel, firstColRel, lastRowRel,
									lastColRel, op, 0);
						else
							worker.emitRelCell(rng, firstRow,
									firstCol, firstRowRel, firstColRel,
									op, 0);
						continue;
					}

					RefRange rng = resolveRange((short) scopeIndex, readShortAt(10),
							readShortAt(12));

					position += 14 + readRef(14, isArea, (flags & 2) == 0);

					if (isArea)
						worker.emitRangeRef(rng, firstRow, firstCol,
								lastRow, lastCol, firstRowRel,
								firstColRel, lastRowRel, lastColRel, op, 0);
					else
						worker.emitRelCell(rng, firstRow, firstCol,
								firstRowRel, firstColRel, op, 0);
					continue;
				}
				case 60:
				case 61:
					position += compressedStrings ? tokenSize(kind)
							: kind != 42 ? kind != 43 ? kind != 60 ? 20 : 17 : 6 : 3;
					tokenBuffer.setError((short) 4);
					worker.addValue(tokenBuffer, 0);
					continue;
				default:
					// Every BlockNode whose code equals the raw op is tried in list order; the
					// first that does not throw consumes the token. If none succeeds, the chain is
					// reset and left holding a single error 8 value.
					for (BlockNode block = BlockNode.head; block != null; block = block.next) {
						if (block.code == op) {
							try {
								worker.applyBlock(block, 0);
								continue tokens;
							} catch (Throwable e) {
								// try the next block with this code
							}
						}
					}
					worker.resetChain(shared);
					tokenBuffer.setError((short) 8);
					worker.addValue(tokenBuffer, 0);
					continue;
				}
				// Reached only for kinds 36 and 44; a single cell is read, with the third readRef
				// argument true only for 44.
				position += readRef(0, false, kind == 44);
				worker.addCellSpec(firstRow, firstCol, firstRowRel, firstColRel,
						op, 0);
			}
			Formula2 f = worker.buildFormula();
			if (shared) {
				f.setLocation(worker, shrCol, shrRow, shrStart, shrDstStart);
			}
			return f;
		} catch (Exception e) {
			worker.resetChain(false);
			tokenBuffer.setError((short) 8);
			worker.addValue(tokenBuffer, 0);
			return worker.buildFormula();
		}
	}

	/**
	 * Reads a count, then for each formula two unsigned shorts and that many bytes; each formula
	 * is parsed with no row or column base and no flags.
	 */
	public final void readFormulas(SheetReader reader)
			throws IOException {
		final int count = reader.readInt();
		if (count > 0) {
			buffer3 = new byte[0x180];
			// The array starts at most 256 long and doubles when full, capped at count; a count of
			// 600 gives 256, then 512, then 600.
			formulas = new Formula2[Math.min(count, 0x100)];
			int offset;
			for (int i = 0; i < count; i++) {
				if (i == formulas.length) {
					formulas = Arrays.copyOf(formulas,
							(int) Math.min((long) count, 2L * formulas.length));
				}
				offset = reader.readUnsignedShort();
				int length = reader.readUnsignedShort();
				if (length > buffer3.length) {
					buffer3 = new byte[length];
				}

				reader.readFully(buffer3, length);
				// The first short is passed as parse's length, so only those bytes are tokens; the
				// second, the full record size, goes in as recordSize.
				formulas[i] = parse(buffer3, 0, offset, length, null, 0, 0, 0);
			}
		}
	}

	/**
	 * Creates a group, registers it in rangeList, and makes it currentName so that following
	 * addExternalName calls attach to it.
	 */
	public final void addName(boolean selfRef, boolean add, String name,
			String[] sheetRefs) {
		if (this.scopes == null)
			this.scopes = new NodeList2();

		ExternalRef ac = new ExternalRef(workbook);
		ac.isExternal = add;
		ac.setName(name);
		if (!add) {
			ac.sheet = selfRef ? this.book : workbook.sheet
					.findByName(name);
		}
		// Each sheet reference becomes a name whose index is its position, 0 to count - 1.
		int count = sheetRefs == null ? 0 : sheetRefs.length;
		for (int i = 0; i < count; i++) {
			TextValue e = new TextValue(sheetRefs[i]);
			ac.names.append2(e);
			e.setIndex(i);
		}
		// When an equal group was already registered, scope is that earlier one; each new name's
		// index is then remapped to where the same text sits in scope.
		int sheetSlot = workbook.rangeList.indexOfOrAdd(ac);
		ac.setIndex(sheetSlot);
		NodeList2 ranges = workbook.rangeList;
		scope = (ExternalRef) (sheetSlot < ranges.size ? ranges.items[sheetSlot]
				: null);
		scope.addSheet(book);
		if (scope != ac) {
			for (int i = 0; i < count; i++) {
				TextValue e = ac.getNameRef(i);
				e.setIndex(scope.indexOfName(e.text));
			}
		}
		// scopes keeps the new group, not the registered one, so addRange sees the caller's
		// original name order.
		scopes.append2(ac);
		currentName = ac;
		workbook.finishChange();

	}

	/**
	 * Releases the engine's lists and clears the book's sheets. With strip, the lists are
	 * compacted by live counts; without it, consecutive indices are assigned to stale groups and
	 * their stale names.
	 */
	public final void prepare(AxisMetrics cd, boolean strip) {
		RecalcEngine worker = workbook;
		worker.flushPending();
		worker.hasRanges = false;
		worker.nodeList.releaseAll();
		worker.rangeList.releaseAll();
		worker.spanList.releaseAll();
		book.clearSheets(cd, strip, false);

		if (strip) {
			// A stale range marks its owner group stale before the groups themselves are
			// compacted.
			for (int i = worker.spanList.size; i-- > 0;) {
				NodeList2 spans = worker.spanList;
				RefRange rng = (RefRange) (i < spans.size ? spans.items[i] : null);
				if (rng.isStale())
					rng.owner.markStale();
			}

			for (int cols = worker.rangeList.size; cols-- > 0;) {
				NodeList2 ranges = worker.rangeList;
				ExternalRef ac = (ExternalRef) (cols < ranges.size ? ranges.items[cols]
						: null);
				if (ac.isStale()) {
					ac.referers.countLiveBefore(0);
					ac.names.countLiveBefore(ac.names.size);
				}
			}
			sharedCount = worker.nodeList.countLiveBefore(0);
			worker.rangeList.countLiveBefore(0);
			worker.spanList.countLiveBefore(0);
		} else {
			// Numbering starts at 1 when hasRanges is set. For example, with hasRanges and one
			// stale group holding two stale names, the group gets 1, the names 2 and 3, and
			// sheetCount ends at 4.
			sheetCount = worker.hasRanges ? 1 : 0;
			for (int i = 0; i < workbook.rangeList.size; i++) {
				NodeList2 ranges = workbook.rangeList;
				ExternalRef ac = (ExternalRef) (i < ranges.size ? ranges.items[i]
						: null);
				if (ac.isStale())
					ac.setIndex(sheetCount++);
				for (int n = 0; n < ac.nameCount(); n++) {
					TextValue e = ac.getNameRef(n);
					if (e.isStale()) {
						e.setIndex(sheetCount++);
					}
				}
				ac.referers.countLiveBefore(0);
			}
		}
	}

	public final void writeFormulas(AxisMetrics cd, BiffStreamWriter out) {
		int n;

		prepare(cd, false);

		// Writes the sheetCount record first, then per group a header record, one record per
		// assigned name, and one per assigned referer.
		if (sheetCount > 0) {

			CharBuffer buf = new CharBuffer();
			CharScanner scanner = book.getLock().obtainString();
			out.beginRecord(0x16);
			out.writeShort((short) sheetCount);
			out.endRecord();
			if (workbook.hasRanges) {
				out.beginRecord(0x17);
				out.writeByte((byte) 1);
				out.writeByte((byte) 4);
				out.endRecord();
			}
			for (int i = 0; i < workbook.rangeList.size; i++) {
				buf.flush2();
				NodeList2 ranges = workbook.rangeList;
				ExternalRef ac = (ExternalRef) (i < ranges.size ? ranges.items[i]
						: null);
				boolean sh = ac.sheet != book;

				// A header record is begun only for groups that are assigned or external;
				// unassigned local groups still write their names and referers.
				boolean rec = !ac.isAssigned() && !ac.isExternal ? false : true;

				if (rec)
					out.beginRecord(0x17);
				if (ac.isExternal) {
					out.writeByte((byte) 1);
					out.writeByte((byte) 0x3a);
					out.endRecord();
				} else if (sh) {
					// Encodes the other workbook's path: a drive letter becomes 1 plus the
					// uppercase letter, a leading separator becomes 2, each separator 3, and each
					// parent step followed by a separator 4.
					scanner.setText(ac.getName());
					char c = '\0';
					if ((((c = scanner.peek()) >= 'A' && c <= 'Z') || (c >= 'a' && c <= 'z'))
							&& scanner.peekRelative(1) == ':') {
						buf.appendChar((char) 1);
						buf.appendChar(Character.toUpperCase(c));
						scanner.pos += 2;
						if (scanner.peek() == '\\') {
							scanner.advance();
						}
					} else if (c == '/' || c == '\\' || c == ':') {
						buf.appendChar((char) 2);
						scanner.advance();
					}

					// The brackets mark where the path ends and the name begins, and they stay in
					// buf as the prefix for the names below.
					int nameLengthPos = buf.length;
					buf.appendChar('[');

					while ((c = scanner.next()) != 0) {
						if (c == '/' || c == '\\' || c == ':') {
							buf.appendChar((char) 3);
						} else if (c == '.' && scanner.peek() == '.') {
							char after = scanner.peekRelative(1);
							if (after == '/' || after == '\\' || after == ':') {
								buf.appendChar((char) 4);
								scanner.pos += 2;
							} else {
								buf.appendChar(c);
							}
						} else {
							buf.appendChar(c);
						}
					}
					buf.appendChar(']');
					if (rec) {
						// The length byte counts the marker byte 1 plus the path with both
						// brackets left out.
						out.writeByte((byte) (buf.length - 1));
						out.writeByte((byte) 1);

						// path
						out.writeCharsRange(buf.buffer, 0,
								nameLengthPos - 0);
						out.writeCharsRange(buf.buffer, nameLengthPos
								+ (1),
								buf.length - (nameLengthPos + 1) - 1);
						out.endRecord();

					}
				} else {
					if (rec) {
						out.writeByte((byte) 0x01);
						out.writeByte((byte) 0x04);
						out.endRecord();
					}

				}
				// buf is cut back to this prefix after each name, so every name is written after
				// the same bracketed path, or alone for the current book.
				int prefixLength = buf.length;

				for (n = 0; n < ac.nameCount(); n++) {
					TextValue e = ac.getNameRef(n);
					if (e.isAssigned()) {
						out.beginRecord(0x17);

						// For the current book, the sheet whose index matches cd is written as the
						// fixed short 0x201 instead of its text.
						if (!sh && cd != null && n == cd.getSheetIndex()) {
							out.writeShort((short) 0x201);
						} else {
							buf.appendString(e.text);
							// Text past 254 characters is cut off, so the length byte, buf.length
							// + 1, stays at or below 255.
							if (buf.length >= 0xff)
								buf.length = 0xfe;
							out.writeByte((byte) (buf.length + 1));
							out.writeByte((byte) (sh ? 1 : 3));
							out.writeChars(buf.buffer, buf.length);
							buf.length = prefixLength;
						}
						out.endRecord();
					}
				}
				for (n = 0; n < ac.refererCount(); n++) {
					FunctionLookup ref = ac.getReferer(n);

					if (ref.isAssigned()) {
						scanner.setText(ref.className);
						// The length written is the scanner's limit over className, followed by
						// that many characters.
						int nameLengthPos_ = scanner.limit;

						out.beginRecord(35);
						out.writeShort((short) (ref.caseSensitive ? 1 : 0));
						out.writeInt(0);
						out.writeByte((byte) nameLengthPos_);
						out.writeStringFixed(ref.className, nameLengthPos_);
						int position = out.formatText(ref.arguments, 0, 0, 0);
						if (position > 0) {
							out.writeShort((short) position);
							out.flushExtra();
						} else {
							// When formatText produces nothing, a two-byte stream is written that
							// parse's case 28 reads as an error value with code 0x17.
							out.writeShort((short) 2);
							out.writeByte((byte) 0x1c);
							out.writeByte((byte) 0x17);
						}
						out.endRecord();

					}
				}
			}
			// The scanner taken from the book's lock is handed back only on this path, after
			// sheetCount was found non-zero.
			book.getLock().release(
					scanner);
		}

	}

	/**
	 * Depends on sharedCount from prepare with strip set; each assigned formula is written as its
	 * formatted length, the extra length, then the extra bytes.
	 */
	public final void writeSharedFormulas(BiffStreamWriter out) {
		if (sharedCount > 0) {
			out.beginRecord(0x7ef9);
			out.writeInt(sharedCount);

			for (int i = 0; i < workbook.nodeList.size; i++) {
				NodeList2 nodes = workbook.nodeList;
				Formula2 f = (Formula2) (i < nodes.size ? nodes.items[i] : null);
				if (f.isAssigned()) {
					out.writeShort((short) out.formatText(f, 0, 0, 0));
					out.writeShort((short) out.extraLength);
					out.flushExtra();
				}
			}
			out.endRecord();
		}
	}

	/**
	 * Prepares with strip set, then writes one record per assigned group followed by its referers,
	 * and finally one record listing every assigned range.
	 */
	public final void writeNames(BiffStreamWriter out) {
		prepare((AxisMetrics) null, true);
		CharScanner scanner = book.getLock().obtainString();
		RecalcEngine worker = workbook;
		for (int i = 0; i < worker.rangeList.size; i++) {
			NodeList2 ranges = worker.rangeList;
			ExternalRef ac = (ExternalRef) (i < ranges.size ? ranges.items[i]
					: null);
			if (!ac.isAssigned())
				continue;
			endOffset = 0;
			out.beginRecord(0x1ae);
			// The current book writes its sheet count and external groups write a fixed count of
			// 1; any other group writes its name count, its encoded path, and each name's text.
			if (ac.sheet == book) {
				out.writeShort((short) book.getSheetCount());
				out.writeByte((byte) 1);
				out.writeByte((byte) 4);
			} else if (ac.isExternal) {
				out.writeShort((short) 1);
				out.writeByte((byte) 1);
				out.writeByte((byte) 0x3a);
			} else {
				CharBuffer buf = out.nameBuffer;
				String name = ac.getName();
				scanner.setText(name);
				// Encoded paths start with 1. A doubled separator becomes 1 followed by '@', a
				// leading separator 2 and any other separator 3, while a parent step at the start
				// or after a separator becomes 4.
				buf.setChar((char) 1);
				while (!scanner.atEnd()) {
					char c = scanner.peek();
					if (c == '\\' || c == '/' || c == ':') {
						if (scanner.peekRelative(1) == c) {
							buf.appendChar((char) '\1');
							buf.appendChar((char) '@');
							scanner.advance();
						} else if (scanner.pos == 0) {
							buf.appendChar((char) '\2');
						} else {
							buf.appendChar((char) '\3');
						}
						scanner.advance();
						continue;
					}
					char before;
					if (c == '.'
							&& (scanner.pos == 0
									|| (before = scanner.peekRelative(-1)) == '\\'
									|| before == '/' || before == ':' || scanner
									.peekRelative(-1) == ':')
							&& scanner.peekRelative(1) == '.') {
						char after = scanner.peekRelative(2);
						if (after == '\\' || after == '/' || after == ':') {
							buf.appendChar((char) '\4');
							scanner.pos += 3;
							continue;
						}
					}
					// A drive letter becomes 1 plus the uppercase letter; the colon is skipped,
					// and so is a backslash right after it.
					if ((c >= 'A' && c <= 'Z' || c >= 'a' && c <= 'z')
							&& scanner.peekRelative(1) == ':') {
						buf.appendChar((char) '\1');
						buf.appendChar(Character.toUpperCase(c));
						scanner.pos += (scanner.peekRelative(2) != '\\' ? 2 : 3);
					} else {
						buf.appendChar(c);
						scanner.advance();
					}
				}

				out.writeShort((short) ac.names.size);
				out.writeShortString(buf);
				for (int n = 0; n < ac.names.size; n++) {
					TextValue e = ac.getNameRef(n);
					out.writeString(e.text);
				}
			}
			out.endRecord();
			for (int n = 0; n < ac.refererCount(); n++) {
				FunctionLookup ref = ac.getReferer(n);

				if (ref.isAssigned()) {

					out.beginRecord(35);
					out.writeShort((short) (ref.caseSensitive ? 1 : 0));
					out.writeInt(0);
					int position = ref.className.length();
					out.writeByte((byte) position);
					out.writeStringFixed(ref.className, position);

					position = out.formatText(ref.arguments, 0, 0, 0);
					if (position > 0) {
						out.writeShort((short) position);
						out.flushExtra();
					} else if (ac.isExternal) {
						// External groups write a zero length instead of the error stream used for
						// other groups.
						out.writeShort((short) 0);
					} else {

						out.writeShort((short) 2);
						out.writeByte((byte) 0x1c);
						out.writeByte((byte) 0x17);
					}
					out.endRecord();

				}
			}
		}
		// Ranges are counted first because the count is written before the entries.
		int count = 0;
		int spanCount = worker.spanList.size;
		for (int i = 0; i < spanCount; i++) {
			NodeList2 spans = worker.spanList;
			RefRange r = (RefRange) (i < spans.size ? spans.items[i] : null);
			if (r.isAssigned()) {
				count++;
			}
		}
		if (count > 0) {
			out.beginRecord(0x17);
			out.writeShort((short) count);
			for (int i = 0; i < spanCount; i++) {
				NodeList2 spans = worker.spanList;
				RefRange r = (RefRange) (i < spans.size ? spans.items[i] : null);
				if (!r.isAssigned())
					continue;
				ExternalRef ac = r.owner;
				out.writeShort((short) ac.getIndex());
				int ref = r.startIndex;
				// The first pass writes startIndex and the second endIndex; a non-negative index
				// in another workbook's group is replaced by that name's current index.
				for (int n = 0; n < 2; n++) {
					if (ac.sheet != book && ref >= 0) {
						ref = ac.getNameRef(ref).getIndex();
					}
					out.writeShort((short) ref);
					ref = r.endIndex;
				}
			}
			out.endRecord();
		}

		book.getLock().release(scanner);
	}
}
