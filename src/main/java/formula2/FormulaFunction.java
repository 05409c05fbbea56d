/*
 * Describes spreadsheet functions by name, numeric id, argument count and per-argument type bits,
 * and keeps them in a table indexed by id and in two linked lists sorted by first character. The
 * static initializer registers the built-in set through the constructors, whose shared init step
 * does every list and table update. Evaluation takes arguments from the top of the evaluator's
 * stack, runs the implementation found at table[id], and leaves the result in the lowest argument
 * slot. Entries with a helper index load a helper class on first use; when that puts another
 * object in table[id], calls are forwarded to it, otherwise the first argument gets an error.
 * writeFormula goes the other way, joining per-argument text buffers into call text.
 */
package formula2;

import com.mirafen.util.CellContext;
import com.mirafen.util.CharBuffer;

/**
 * Each instance is one function descriptor; the static members form the shared registry that the
 * constructors write to.
 */
public class FormulaFunction extends EvaluatorBase
{
	/**
	 * Slot of this function in table; must be below table.length, and the value 255 changes both
	 * list placement and formula text.
	 */
	public short id;
	/**
	 * evaluate uses this as the exact number of arguments on the stack.
	 */
	public byte minArgs;

	public final void evaluate(FormulaEvaluator evaluator)
	{
		int origSP = evaluator.top.kind;
		// The top entry's kind is read as its own index in evaluator.stack; e.g. kind 5 with
		// minArgs 3 gives slots 3, 4 and 5. With minArgs 0 the first index is kind+1, so the
		// result lands one slot above the old top.
		int firstIdx = origSP - (minArgs - 1);
		evaluateIn(evaluator, evaluator.stack, firstIdx);
		// The first argument slot holds the result and becomes the new top.
		evaluator.top = evaluator.stack[firstIdx];
	}
	/**
	 * Same as evaluate but with a caller-given count, as variadic calls need; e.g. kind 9 and
	 * numArgs 4 use slots 6 to 9.
	 */
	public void evaluateAt(FormulaEvaluator e, int numArgs)
	{
		int firstIdx = e.top.kind - (numArgs - 1);
		evaluateArgs(e, e.stack, firstIdx, numArgs);
		e.top = e.stack[firstIdx];
	}
	/**
	 * Forwards to table[id] only when checkImpl reports that a helper has put a different object
	 * in that slot; otherwise checkImpl has already stored error code 8 in the first argument.
	 */
	public void evaluateIn(FormulaEvaluator context, CellRange[] args, int firstIndex)
	{
		if (checkImpl(args, firstIndex))
			table[id].evaluateIn(context, args, firstIndex);
	}
	/**
	 * Counterpart of evaluateIn for an explicit argument count, with the same fallback.
	 */
	public void evaluateArgs(FormulaEvaluator context, CellRange[] args, int firstIndex, int numArgs)
	{
		if (checkImpl(args, firstIndex))
			table[id].evaluateArgs(context, args, firstIndex, numArgs);
	}

	/**
	 * Searches, ignoring case, only the list starting at specialHead; entries in the default list
	 * are never returned. An empty name skips the loop and returns null.
	 */
	public static final FormulaFunction lookup(String name)
	{
		boolean retry = false;
		// retry is set by the loop update, so it is false on the first pass and true on the
		// second; len never changes, and the break below ends the loop after at most two passes.
		for (int len = name.length(); len > 0; retry = true)
		{
			char c = Character.toUpperCase(name.charAt(0));
			for (FormulaFunction f = specialHead; f != null; f = f.next)
			{
				// Entries whose uppercased first character sorts below the target are skipped.
				if (c > Character.toUpperCase(f.name[0]))
					continue;
				// The first entry past that point ends the scan, since the list is sorted by first
				// character; the uppercased target is compared with f.name[0] as stored, so a
				// match needs that stored character to equal it.
				if (c != f.name[0])
					break;
				// Only names of equal length are compared, each character uppercased on both
				// sides; reaching i == len means all characters matched.
				if (len == f.name.length)
					for (int i = 0; ; )
					{
						if (i == len) return f;
						if (Character.toUpperCase(name.charAt(i)) != Character.toUpperCase(f.name[i]))
							break;
						i++;
					}
			}
			// a second pass is made only after the name could be loaded as a class
			if (retry || !isClassAvailable(name)) break;
		}
		return null;
	}
	/**
	 * Decodes the 2-bit field of argument i (1-based) into a type code of 0, 32, 64 or 96;
	 * arguments past 8 share the field of argument 8. E.g. argBits 0x5555 and i 3: shift 4, field
	 * 1, result 32.
	 */
	public final short argTypeOf(int i)
	{
		if (i > 8) i = 8;
		return (short) (((argBits>>(i-1)*2)&3)<<5);
	}
	public final short getOptions()
	{
		// Bit 1 marks a volatile result and bit 4 is added for id 344 only; e.g. NOW gives 1 and
		// SUBTOTAL, not volatile, gives 4.
		short ret = (short) (volatileResult ? 1 : 0);
		switch (id)
		{
		case 344 /* SUBTOTAL */ :
			ret |= 4;
			break;
		default:
			break;
		}
		return ret;
	}
	/**
	 * Gives a helper-backed entry the chance to load its helper first. checkImpl with null args
	 * only tries the load, clearing helperIndex on failure, so the slot is read again because a
	 * successful load may have replaced the entry.
	 */
	public static final FormulaFunction fromIndex(short i)
	{
		FormulaFunction ff = table[i];
		if (ff.helperIndex == 0) return ff;
		ff.checkImpl(null, 0);
		return table[i]; // refresh ff if necessary
	}
	public final short getIndex() { return id; }

	// shell sort on the number, ascending unless greaterFirst is set
	final static void sortByKey(CellContext[] ka, int count, boolean greaterFirst)
	{
		if (count <= 1) return;
		// Gaps start at count/2 and halve each round down to 1, e.g. count 5 uses gaps 2 then 1;
		// the final gap-1 round is a plain insertion sort over the first count entries.
		int span = count;
		do {
			span /= 2;
			for (int index = span; index < count; index++) {
				CellContext temp = ka[index];
				int record = index;
				// The xor flips the test: ascending shifts earlier entries up while they are
				// larger than temp, while greaterFirst shifts them while they are not larger, so
				// equal keys also move and the order is descending.
				while ((record -= span) >= 0 ? (ka[record].number > temp.number) ^ greaterFirst : false) {
					ka[record+span] = ka[record];
					// When record is below span the next step would go negative, so record is
					// moved below zero here and the loop left; the write below then fills the slot
					// just vacated.
					if (record < span) {record -= span; break;}
				} // while
				// temp goes into the gap left by the shifted entries.
				ka[record+span] = temp;
			} // for
		} while (span > 1);
	}
	/**
	 * Skips init, so the object is in neither list nor table.
	 */
	FormulaFunction() {}
	/**
	 * Fixed count: variadic false and maxArgs equal to minArgs.
	 */
	public FormulaFunction(String name, int id, int minArgs) {
		this(name, false, id, minArgs, minArgs);
	}
	/**
	 * Variadic: accepts minArgs to maxArgs arguments.
	 */
	public FormulaFunction(String name, int id, int minArgs, int maxArgs) {
		this(name, true, id, minArgs, maxArgs);
	}
/**
 * Registration is a side effect of construction, so a new non-special entry with an existing id
 * takes over table[id].
 */
public FormulaFunction(String name, boolean isVariadic, int id, int minArgs, int maxArgs) {
	init(name, isVariadic, id, minArgs, maxArgs);
}
	/**
	 * Builds a replacement for the entry already at table[id], copying name, counts and type bits;
	 * init then puts this object in table[id] and ahead of the old one in its list, which is the
	 * change checkImpl detects. flags, extraFlags and helperIndex are not copied and start at
	 * zero, and fresh becomes false.
	 */
	public FormulaFunction(short id) {
		FormulaFunction ff = table[id];
		init(new String(ff.name), ff.variadic, id, ff.minArgs, ff.maxArgs);
		volatileResult = ff.volatileResult;
		fresh = false;
		paramHint = ff.paramHint;
		argBits = ff.argBits;
		returnBits = ff.returnBits;
	}

	/**
	 * Raw values set by the static initializer; this class does not interpret their bits.
	 */
	public final int getFlags() {return flags;}
	public final int getExtraFlags() {return extraFlags;}

	// registers this function in its sorted name list and, unless it is a
	// named entry with index 255, in the table of functions by index

	private void init(String name, boolean isVariadic, int id, int minArgs, int maxArgs)
	{
		// Ids must fit the current table of 368 slots (0 to 367), otherwise construction throws
		// IllegalArgumentException.
		if (id >= table.length)
			throw new IllegalArgumentException("Duplicate function");

		this.name = name.toCharArray();
		variadic = isVariadic;
		volatileResult = false;
		this.id = (short) id;
		this.minArgs = (byte) minArgs;
		this.maxArgs = (byte) maxArgs;
		// An entry with a blank name is kept out of both name lists, so no name reaches it.
		if (name.length() == 0) return;

		// Lists thus hold only non-empty names, so name[0] is readable in every scan below and in
		// lookup.
		FormulaFunction pred = null;
		FormulaFunction succ = null;
		// The special list is the one lookup walks; the * entry, although its id is 255, is
		// handled like any other id.
		boolean isSpeciallyHeaded = (id == 255) &&
															! name.equals("*");
		FormulaFunction myHead = isSpeciallyHeaded ? specialHead : defaultHead;
		// Stops at the first entry whose first character is not below this one, with pred the
		// entry before it; ties go in front, e.g. ABS is inserted ahead of an existing ACOS.
		for (succ = myHead; succ != null && this.name[0] > succ.name[0]; succ=(pred = succ).next);
		// Without a predecessor the entry becomes the new head, written back to the matching
		// static below.
		if (succ == myHead) {
			this.next = succ;
			myHead = this;
		} else {
			this.next = succ;
			pred.next = this;
		}
		// Special entries stop here, before any table write.
		if (isSpeciallyHeaded) {
			specialHead = myHead;
			return;
		}
		defaultHead = myHead;
		if (id >= table.length) {
			FormulaFunction [] newTable = new FormulaFunction [id+1];
			System.arraycopy(table, 0, newTable, 0, table.length);
			table = newTable;
		}
		// A later entry with the same id overwrites this slot; the earlier object stays in the
		// default list.
		table[id] = this;
	}

	private final boolean checkImpl(CellRange[] args, int firstIndex)
	{
		// An entry with helperIndex 0 always falls through to the error path and returns false. On
		// success helperIndex is left as is, so each later call repeats the load and instance
		// creation.
		if (helperIndex != 0)
		{
			String className = helperClasses[helperIndex];
			try {
				Class.forName(className).newInstance();
				// true only when the helper's setup has put another object in table[id]; a helper
				// that leaves the slot unchanged ends on the error path like a failed load.
				if (table[id] != this) return true;
			} catch (Throwable ignored) {}
		}
		helperIndex = 0;
		if (args != null)
			args[firstIndex].setError((short) 8);
		return false;
	}
	/**
	 * Loading via Class.forName runs the class's static initializer, which can register entries
	 * before lookup's second pass.
	 */
	public static final boolean isClassAvailable(String className)
	{
		boolean hasClass = false;
		try {
			Class.forName(className);
			hasClass = true;
		} catch (Throwable t) {
			// Falls back to the part before the last dot, e.g. a.b.C then a.b; a name with no dot,
			// or with its only dot first, gets one attempt.
			int i = className.lastIndexOf('.');
			if (i > 0) try {
				Class.forName(className.substring(0, i));
				hasClass = true;
			} catch (Throwable t2) {}
		}
		return hasClass;
	}
	public final void setValueArg(int i) {setArgBits(i, (short) 64); }
	/**
	 * -1 sets every field to 3, which argTypeOf reads as 96 for all arguments.
	 */
	public final void setAnyArgs() { argBits = -1; }
	/**
	 * 0x5555 sets all eight fields to 1, which argTypeOf reads as 32.
	 */
	public final void setAllValueArgs() { argBits = 0x5555; }
	public final void setArgBits(int argNum, short s)
	{
		// Stores s>>5 in the 2-bit field of argument argNum (1-based); e.g. setArrayArg(2) clears
		// bits 2 and 3 and writes 96>>5 = 3, so argTypeOf(2) returns 96. The shifted value is not
		// masked, so only codes up to 96 fit one field.
		int off = (argNum-1)*2;
		argBits = (short) ((argBits & ~(3<<off)) | ((s>>5)<<off));
	}
	public final FormulaFunction setArrayArg(int i) { setArgBits(i, (short) 96); return this; }
	public final FormulaFunction setRefArg(int i) { setArgBits(i, (short) 32); return this; }
	/**
	 * These two set returnBits to 0x60 or 0x20 and leave argBits unchanged.
	 */
	public final void setRangeArgs() { returnBits = 0x60; }
	public final void setScalarArgs() { returnBits = 0x20; }

	/* Joins the argument texts held in the top argc buffers of the writer's pool
	 * into the text of this function call, stored in the lowest of those buffers.
	 * Entries with index 255 get no name, only the parentheses.
	 *
	 * returns the index of the buffer holding the resulting text
	 */
	public final int writeFormula(FormulaWriter out, int argc, int flags)
	{
		CharBuffer [] pool = out.buffers;
		// flags is the pool index of the last argument's buffer; e.g. flags 7 and argc 3 give
		// argZero 5 and join buffers 5, 6 and 7. With argc 0 argZero is flags+1, one above it.
		int argZero = flags-(argc-1);
		boolean needArg0Sep = false;
		// For index 255 the first buffer's text stays in front with '(' after it, and no separator
		// precedes the second buffer, so buffers X, Y, Z give X(Y;Z) with ';' as separator.
		if (id == 255)
			pool[argZero].appendChar('(');
		else {
			// '(' is inserted first so the name inserted at 0 lands before it; e.g. SUM with
			// buffers A1 and B2 and a comma separator becomes SUM(A1,B2).
			pool[argZero].insertChar('(', 0);
			pool[argZero].insertChars(name, 0, 0, name.length);
			needArg0Sep = true;
		}
		for (int i = 1; i < argc; i++) {
			if (needArg0Sep)
				pool[argZero].appendChar(out.argSeparator);
			// From here on every further argument is preceded by the separator.
			needArg0Sep = true;
			pool[argZero].appendBuffer(pool[argZero+i]);
		}
		pool[argZero].appendChar(')');
		// The higher buffers are only read; the caller gets the index of the joined text.
		return argZero;
	}

	// fields
	byte paramHint; boolean variadic; boolean volatileResult;
	/**
	 * Never empty for an entry in either list.
	 */
	char[] name;
	// two bits per argument (arguments 1 to 8), each holding an argument type shifted right by 5
	short argBits;
	/**
	 * The setters here only store 0x60 or 0x20; zero otherwise, and copied by the id constructor.
	 */
	byte returnBits;
	/**
	 * true for entries built by name, false for copies made with the id constructor.
	 */
	boolean fresh = true;
	/**
	 * Index into helperClasses; 0 means no helper, and checkImpl resets it to 0 after a failed
	 * load.
	 */
	byte helperIndex;
	/**
	 * Slot 0 is never read, since checkImpl only indexes with a non-zero helperIndex; class
	 * literals give the names without running those classes' static initializers.
	 */
	static String [] helperClasses =
	{null,
	 StatFunction.class.getName(),
	 FunctionDispatch.class.getName(),
	 ChartModelBase.class.getName(),
	 BuiltinFunctions.class.getName(),
	};
	/**
	 * Equals minArgs for fixed-count functions.
	 */
	byte maxArgs;
	int flags, extraFlags;
	/**
	 * Next entry in whichever list init placed this one in.
	 */
	FormulaFunction next;
	/**
	 * Slots for ids that no constructor registered stay null.
	 */
	public static FormulaFunction [] table = new FormulaFunction [368];
	/**
	 * Both heads start null and are kept sorted by first character through init.
	 */
	static FormulaFunction defaultHead;
	static FormulaFunction specialHead;

	static {
		// Registration happens inside each constructor; the returned object is kept only for the
		// settings that follow.
		FormulaFunction f;
		new FormulaFunction("FALSE", 35, 0);
		new FormulaFunction("NA", 10, 0);
		// Volatile entries get bit 1 from getOptions.
		new FormulaFunction("NOW", 74, 0).volatileResult = true;
		new FormulaFunction("PI", 19, 0);
		new FormulaFunction("RAND", 63, 0).volatileResult = true;
		new FormulaFunction("TODAY", 221, 0).volatileResult = true;
		new FormulaFunction("TRUE", 34, 0);
		new FormulaFunction("ABS", 24, 1);
		new FormulaFunction("ACOS", 99, 1);
		new FormulaFunction("ACOSH", 233, 1);
		new FormulaFunction("ASIN", 98, 1);
		new FormulaFunction("ASINH", 232, 1);
		new FormulaFunction("ATAN", 18, 1);
		new FormulaFunction("ATANH", 234, 1);
		new FormulaFunction("CHAR", 111, 1);
		new FormulaFunction("CLEAN", 162, 1);
		new FormulaFunction("CODE", 121, 1);
		new FormulaFunction("COS", 16, 1);
		new FormulaFunction("COSH", 230, 1);
		new FormulaFunction("DATEVALUE", 140, 1);
		new FormulaFunction("DAY", 67, 1);
		new FormulaFunction("EVEN", 279, 1);
		new FormulaFunction("EXP", 21, 1);
		new FormulaFunction("FACT", 184, 1);
		new FormulaFunction("HOUR", 71, 1);
		new FormulaFunction("INT", 25, 1);
		new FormulaFunction("ISBLANK", 129, 1);
		new FormulaFunction("ISERR", 126, 1);
		new FormulaFunction("ISERROR", 3, 1);
		new FormulaFunction("ISLOGICAL", 198, 1);
		new FormulaFunction("ISNONTEXT", 190, 1);
		new FormulaFunction("ISNUMBER", 128, 1);
		new FormulaFunction("ISTEXT", 127, 1);
		new FormulaFunction("LEN", 32, 1);
		new FormulaFunction("LN", 22, 1);
		new FormulaFunction("LOG10", 23, 1);
		new FormulaFunction("LOWER", 112, 1);
		new FormulaFunction("MINUTE", 72, 1);
		new FormulaFunction("MONTH", 68, 1);
		new FormulaFunction("NOT", 38, 1);
		new FormulaFunction("ODD", 298, 1);
		new FormulaFunction("PROPER", 114, 1);
		new FormulaFunction("SECOND", 73, 1);
		new FormulaFunction("SIGN", 26, 1);
		new FormulaFunction("SIN", 15, 1);
		new FormulaFunction("SINH", 229, 1);
		new FormulaFunction("SQRT", 20, 1);
		new FormulaFunction("TAN", 17, 1);
		new FormulaFunction("TANH", 231, 1);
		new FormulaFunction("TIMEVALUE", 141, 1);
		new FormulaFunction("TRIM", 118, 1);
		new FormulaFunction("TYPE", 86, 1).setRefArg(1);
		new FormulaFunction("UPPER", 113, 1);
		new FormulaFunction("VALUE", 33, 1);
		new FormulaFunction("WEEKDAY", 70, 1, 2);
		new FormulaFunction("YEAR", 69, 1);
		new FormulaFunction("ATAN2", 97, 2);
		new FormulaFunction("CEILING", 288, 2);
		new FormulaFunction("COUNTIF", 346, 2).setRefArg(1);
		new FormulaFunction("EXACT", 117, 2);
		new FormulaFunction("FLOOR", 285, 2);
		new FormulaFunction("MOD", 39, 2);
		new FormulaFunction("REPT", 30, 2);
		new FormulaFunction("ROUND", 27, 2);
		new FormulaFunction("ROUNDDOWN", 213, 2);
		new FormulaFunction("ROUNDUP", 212, 2);
		new FormulaFunction("TEXT", 48, 2);
		new FormulaFunction("DATE", 65, 3);
		new FormulaFunction("MID", 31, 3);
		new FormulaFunction("MIRR", 61, 3).setRefArg(1);
		new FormulaFunction("SLN", 142, 3);
		new FormulaFunction("TIME", 66, 3);
		new FormulaFunction("REPLACE", 119, 4);
		new FormulaFunction("SYD", 143, 4);
		f = new FormulaFunction("COLUMNS", 77, 1);
		f.volatileResult = true;
		f.setRefArg(1);
		new FormulaFunction("ERROR.TYPE", 261, 1);
		new FormulaFunction("ISNA", 2, 1);
		new FormulaFunction("ISREF", 105, 1).setRefArg(1);
		new FormulaFunction("N", 131, 1).setRefArg(1);
		f = new FormulaFunction("ROWS", 76, 1);
		f.volatileResult = true;
		f.setRefArg(1);
		new FormulaFunction("T", 130, 1).setRefArg(1);
		// Arguments 9 to 30 read the field of argument 8, so one 0x5555 covers every argument of
		// the aggregates.
		new FormulaFunction("SUM", 4, 1, 30).setAllValueArgs();
		// flags values are stored as given and only exposed through getFlags.
		new FormulaFunction("CALL", 150, 2, 50).flags = 4096;
		new FormulaFunction("DB", 247, 4, 5);
		new FormulaFunction("DDB", 144, 4, 5);
		new FormulaFunction("DOLLAR", 13, 1, 2);
		new FormulaFunction("USDOLLAR", 204, 1, 2);
		new FormulaFunction("DAYS360", 220, 2, 3);
		new FormulaFunction("FIND", 124, 2, 3);
		new FormulaFunction("FIXED", 14, 1, 3);
		new FormulaFunction("FV", 57, 3, 5);
		new FormulaFunction("IPMT", 167, 4, 6);
		new FormulaFunction("LEFT", 115, 1, 2);
		new FormulaFunction("LOG", 109, 1, 2);
		new FormulaFunction("NPER", 58, 3, 5);
		new FormulaFunction("PMT", 59, 3, 5);
		new FormulaFunction("PPMT", 168, 4, 6);
		new FormulaFunction("PV", 56, 3, 5);
		new FormulaFunction("RATE", 60, 3, 6);
		new FormulaFunction("RIGHT", 116, 1, 2);
		new FormulaFunction("SEARCH", 82, 2, 3);
		new FormulaFunction("SUBSTITUTE", 120, 3, 4);
		new FormulaFunction("SUMIF", 345, 2, 3).setRefArg(1).setRefArg(3);
		new FormulaFunction("TRUNC", 197, 1, 2);
		new FormulaFunction("VDB", 222, 5, 7);
		new FormulaFunction("HLOOKUP", 101, 3, 4).setRefArg(2);
		new FormulaFunction("VLOOKUP", 102, 3, 4).setRefArg(2);
		new FormulaFunction("ADDRESS", 219, 2, 5);
		new FormulaFunction("CONCATENATE", 336, 2, 30);
		f = new FormulaFunction("CHOOSE", 100, 2, 30);
		f.setAllValueArgs();
		// Must follow setAllValueArgs, which rewrites all eight fields, so only argument 1 ends
		// with code 64.
		f.setValueArg(1);
		f.setScalarArgs();
		new FormulaFunction("COLUMN", 9, 0, 1).setRefArg(1);
		// Each setRefArg returns the same object, so the chain and the following line adjust the
		// IF entry.
		f = new FormulaFunction("IF", 1, 2, 3).setRefArg(2).setRefArg(3);
		f.setScalarArgs();
		new FormulaFunction("INDEX", 29, 2, 4).setRefArg(1);
		f = new FormulaFunction("INDIRECT", 148, 1, 2);
		f.volatileResult = true;
		f.setScalarArgs();
		new FormulaFunction("LOOKUP", 28, 2, 3).setRefArg(2).setRefArg(3);
		new FormulaFunction("MATCH", 64, 2, 3).setRefArg(2).setRefArg(3);
		f = new FormulaFunction("OFFSET", 78, 3, 5);
		f.volatileResult = true;
		f.setRefArg(1);
		f.setScalarArgs();
		new FormulaFunction("ROW", 8, 0, 1).setRefArg(1);
		new FormulaFunction("AND", 36, 1, 30).setAllValueArgs();
		new FormulaFunction("OR", 37, 1, 30).setAllValueArgs();
		new FormulaFunction("COUNT", 0, 1, 30).setAllValueArgs();
		new FormulaFunction("COUNTA", 169, 1, 30).setAllValueArgs();
		new FormulaFunction("AVERAGE", 5, 1, 30).setAllValueArgs();
		new FormulaFunction("IRR", 62, 1, 2).setRefArg(1);
		new FormulaFunction("MAX", 7, 1, 30).setAllValueArgs();
		new FormulaFunction("MIN", 6, 1, 30).setAllValueArgs();
		f = new FormulaFunction("NPV", 11, 1, 30);
		f.setAllValueArgs();
		f.setValueArg(1);
		new FormulaFunction("PRODUCT", 183, 1, 30).setAllValueArgs();
		new FormulaFunction("STDEV", 12, 1, 30).setAllValueArgs();
		new FormulaFunction("STDEVP", 193, 1, 30).setAllValueArgs();
		new FormulaFunction("VAR", 46, 1, 30).setAllValueArgs();
		new FormulaFunction("VARP", 194, 1, 30).setAllValueArgs();
		new FormulaFunction("SUMSQ", 321, 1, 30).setAllValueArgs();
		// Entries with a helperIndex evaluate to error code 8 until loading their helper class
		// puts another object in table[id].
		f = new FormulaFunction("DAVERAGE", 42, 3);
		f.helperIndex = 1;
		f.setRefArg(1).setRefArg(3);
		f.flags = 4128;
		f = new FormulaFunction("DCOUNT", 40, 3);
		f.helperIndex = 1;
		f.setRefArg(1).setRefArg(3);
		f.flags = 4128;
		f = new FormulaFunction("DCOUNTA", 199, 3);
		f.helperIndex = 1;
		f.setRefArg(1).setRefArg(3);
		f.flags = 4128;
		f = new FormulaFunction("DGET", 235, 3);
		f.helperIndex = 1;
		f.setRefArg(1).setRefArg(3);
		f.flags = 4128;
		f = new FormulaFunction("DMAX", 44, 3);
		f.helperIndex = 1;
		f.setRefArg(1).setRefArg(3);
		f.flags = 4128;
		f = new FormulaFunction("DMIN", 43, 3);
		f.helperIndex = 1;
		f.setRefArg(1).setRefArg(3);
		f.flags = 4128;
		f = new FormulaFunction("DPRODUCT", 189, 3);
		f.helperIndex = 1;
		f.setRefArg(1).setRefArg(3);
		f.flags = 4128;
		f = new FormulaFunction("DSTDEV", 45, 3);
		f.helperIndex = 1;
		f.setRefArg(1).setRefArg(3);
		f.flags = 4128;
		f = new FormulaFunction("DSTDEVP", 195, 3);
		f.helperIndex = 1;
		f.setRefArg(1).setRefArg(3);
		f.flags = 4128;
		f = new FormulaFunction("DSUM", 41, 3);
		f.helperIndex = 1;
		f.setRefArg(1).setRefArg(3);
		f.flags = 4128;
		f = new FormulaFunction("DVAR", 47, 3);
		f.helperIndex = 1;
		f.setRefArg(1).setRefArg(3);
		f.flags = 4128;
		f = new FormulaFunction("DVARP", 196, 3);
		f.helperIndex = 1;
		f.setRefArg(1).setRefArg(3);
		f.flags = 4128;
		// helperIndex 2 selects the third name in helperClasses for this group.
		f = new FormulaFunction("LINEST", 49, 1, 4);
		f.helperIndex = 2;
		f.setAllValueArgs();
		f.setRangeArgs();
		f.flags = 4128;
		f = new FormulaFunction("TREND", 50, 1, 4);
		f.helperIndex = 2;
		f.setAllValueArgs();
		f.setRangeArgs();
		f.flags = 4128;
		f = new FormulaFunction("LOGEST", 51, 1, 4);
		f.helperIndex = 2;
		f.setAllValueArgs();
		f.setRangeArgs();
		f.flags = 4128;
		f = new FormulaFunction("GROWTH", 52, 1, 4);
		f.helperIndex = 2;
		f.setAllValueArgs();
		f.setRangeArgs();
		f.flags = 4128;
		f = new FormulaFunction("INTERCEPT", 311, 2);
		f.helperIndex = 2;
		f.setAnyArgs();
		f.flags = 4128;
		f = new FormulaFunction("SLOPE", 315, 2);
		f.helperIndex = 2;
		f.setAnyArgs();
		f.flags = 4128;
		f = new FormulaFunction("FORECAST", 309, 3);
		f.helperIndex = 2;
		f.setArrayArg(2).setArrayArg(3);
		f.flags = 4128;
		f = new FormulaFunction("STEYX", 314, 2);
		f.helperIndex = 2;
		f.setAnyArgs();
		f.flags = 4128;
		f = new FormulaFunction("CORREL", 307, 2);
		f.helperIndex = 2;
		f.setAnyArgs();
		f.flags = 4128;
		f = new FormulaFunction("COVAR", 308, 2);
		f.helperIndex = 2;
		f.setAnyArgs();
		f.flags = 4128;
		f = new FormulaFunction("PEARSON", 312, 2);
		f.helperIndex = 2;
		f.setAnyArgs();
		f.flags = 4128;
		f = new FormulaFunction("RSQ", 313, 2);
		f.helperIndex = 2;
		f.setAnyArgs();
		f.flags = 4128;
		f = new FormulaFunction("RANK", 216, 2, 3);
		f.helperIndex = 2;
		f.setRefArg(2);
		f.flags = 4128;
		f = new FormulaFunction("LARGE", 325, 2);
		f.helperIndex = 2;
		f.setRefArg(1);
		f.flags = 4128;
		f = new FormulaFunction("SMALL", 326, 2);
		f.helperIndex = 2;
		f.setRefArg(1);
		f.flags = 4128;
		f = new FormulaFunction("TRIMMEAN", 331, 2);
		f.helperIndex = 2;
		f.setRefArg(1);
		f.flags = 4128;
		f = new FormulaFunction("PERCENTILE", 328, 2);
		f.helperIndex = 2;
		f.setRefArg(1);
		f.flags = 4128;
		f = new FormulaFunction("PERCENTRANK", 329, 2, 3);
		f.helperIndex = 2;
		f.setRefArg(1);
		f.flags = 4128;
		f = new FormulaFunction("QUARTILE", 327, 2);
		f.helperIndex = 2;
		f.setRefArg(1);
		f.flags = 4128;
		f = new FormulaFunction("PROB", 317, 3, 4);
		f.helperIndex = 2;
		f.setArrayArg(1).setArrayArg(2);
		f.flags = 4128;
		f = new FormulaFunction("FREQUENCY", 252, 2);
		f.helperIndex = 2;
		f.setAllValueArgs();
		f.setRangeArgs();
		f.flags = 4128;
		f = new FormulaFunction("MODE", 330, 1, 30);
		f.helperIndex = 2;
		f.setAnyArgs();
		f.flags = 4128;
		f = new FormulaFunction("GEOMEAN", 319, 1, 30);
		f.helperIndex = 2;
		f.setAllValueArgs();
		f.flags = 4128;
		f = new FormulaFunction("HARMEAN", 320, 1, 30);
		f.helperIndex = 2;
		f.setAllValueArgs();
		f.flags = 4128;
		f = new FormulaFunction("KURT", 322, 1, 30);
		f.helperIndex = 2;
		f.setAllValueArgs();
		f.flags = 4128;
		f = new FormulaFunction("SKEW", 323, 1, 30);
		f.helperIndex = 2;
		f.setAllValueArgs();
		f.flags = 4128;
		f = new FormulaFunction("MEDIAN", 227, 1, 30);
		f.helperIndex = 2;
		f.setAllValueArgs();
		f.flags = 4128;
		f = new FormulaFunction("MAXA", 362, 1, 30);
		f.helperIndex = 2;
		f.setAllValueArgs();
		f.flags = 4144;
		f.extraFlags = 16;
		f = new FormulaFunction("MINA", 363, 1, 30);
		f.helperIndex = 2;
		f.setAllValueArgs();
		f.flags = 4144;
		f.extraFlags = 16;
		f = new FormulaFunction("AVEDEV", 269, 1, 30);
		f.helperIndex = 2;
		f.setAllValueArgs();
		f.flags = 4128;
		f = new FormulaFunction("DEVSQ", 318, 1, 30);
		f.helperIndex = 2;
		f.setAllValueArgs();
		f.flags = 4128;
		f = new FormulaFunction("AVERAGEA", 361, 1, 30);
		f.helperIndex = 2;
		f.setAllValueArgs();
		f.flags = 4144;
		f.extraFlags = 16;
		f = new FormulaFunction("STDEVPA", 364, 1, 30);
		f.helperIndex = 2;
		f.setAllValueArgs();
		f.flags = 4144;
		f.extraFlags = 16;
		f = new FormulaFunction("STDEVA", 366, 1, 30);
		f.helperIndex = 2;
		f.setAllValueArgs();
		f.flags = 4144;
		f.extraFlags = 16;
		f = new FormulaFunction("VARPA", 365, 1, 30);
		f.helperIndex = 2;
		f.setAllValueArgs();
		f.flags = 4144;
		f.extraFlags = 16;
		f = new FormulaFunction("VARA", 367, 1, 30);
		f.helperIndex = 2;
		f.setAllValueArgs();
		f.flags = 4144;
		f.extraFlags = 16;
		f = new FormulaFunction("TRANSPOSE", 83, 1);
		f.helperIndex = 2;
		f.setArrayArg(1);
		f.setRangeArgs();
		f.flags = 4128;
		f = new FormulaFunction("MDETERM", 163, 1);
		f.helperIndex = 2;
		f.setArrayArg(1);
		f.flags = 4128;
		f = new FormulaFunction("MINVERSE", 164, 1);
		f.helperIndex = 2;
		f.setArrayArg(1);
		f.setRangeArgs();
		f.flags = 4128;
		f = new FormulaFunction("MMULT", 165, 2);
		f.helperIndex = 2;
		f.setAnyArgs();
		f.setRangeArgs();
		f.flags = 4128;
		f = new FormulaFunction("SUMXMY2", 303, 2);
		f.helperIndex = 2;
		f.setAnyArgs();
		f.flags = 4128;
		f = new FormulaFunction("SUMX2MY2", 304, 2);
		f.helperIndex = 2;
		f.setAnyArgs();
		f.flags = 4128;
		f = new FormulaFunction("SUMX2PY2", 305, 2);
		f.helperIndex = 2;
		f.setAnyArgs();
		f.flags = 4128;
		// helperIndex 3 selects the fourth name in helperClasses for this group.
		f = new FormulaFunction("BETADIST", 270, 3, 5);
		f.helperIndex = 3;
		f.flags = 4128;
		f = new FormulaFunction("BETAINV", 272, 3, 5);
		f.helperIndex = 3;
		f.flags = 4128;
		f = new FormulaFunction("BINOMDIST", 273, 4);
		f.helperIndex = 3;
		f.flags = 4128;
		f = new FormulaFunction("CRITBINOM", 278, 3);
		f.helperIndex = 3;
		f.flags = 4128;
		f = new FormulaFunction("CHIDIST", 274, 2);
		f.helperIndex = 3;
		f.flags = 4128;
		f = new FormulaFunction("CHIINV", 275, 2);
		f.helperIndex = 3;
		f.flags = 4128;
		f = new FormulaFunction("EXPONDIST", 280, 3);
		f.helperIndex = 3;
		f.flags = 4128;
		f = new FormulaFunction("FDIST", 281, 3);
		f.helperIndex = 3;
		f.flags = 4128;
		f = new FormulaFunction("FINV", 282, 3);
		f.helperIndex = 3;
		f.flags = 4128;
		f = new FormulaFunction("GAMMADIST", 286, 4);
		f.helperIndex = 3;
		f.flags = 4128;
		f = new FormulaFunction("GAMMAINV", 287, 3);
		f.helperIndex = 3;
		f.flags = 4128;
		f = new FormulaFunction("HYPGEOMDIST", 289, 4);
		f.helperIndex = 3;
		f.flags = 4128;
		f = new FormulaFunction("LOGNORMDIST", 290, 3);
		f.helperIndex = 3;
		f.flags = 4128;
		f = new FormulaFunction("LOGINV", 291, 3);
		f.helperIndex = 3;
		f.flags = 4128;
		f = new FormulaFunction("NEGBINOMDIST", 292, 3);
		f.helperIndex = 3;
		f.flags = 4128;
		f = new FormulaFunction("NORMDIST", 293, 4);
		f.helperIndex = 3;
		f.flags = 4128;
		f = new FormulaFunction("NORMSDIST", 294, 1);
		f.helperIndex = 3;
		f.flags = 4128;
		f = new FormulaFunction("NORMINV", 295, 3);
		f.helperIndex = 3;
		f.flags = 4128;
		f = new FormulaFunction("NORMSINV", 296, 1);
		f.helperIndex = 3;
		f.flags = 4128;
		f = new FormulaFunction("STANDARDIZE", 297, 3);
		f.helperIndex = 3;
		f.flags = 4128;
		f = new FormulaFunction("POISSON", 300, 3);
		f.helperIndex = 3;
		f.flags = 4128;
		f = new FormulaFunction("TDIST", 301, 3);
		f.helperIndex = 3;
		f.flags = 4128;
		f = new FormulaFunction("TINV", 332, 2);
		f.helperIndex = 3;
		f.flags = 4128;
		f = new FormulaFunction("WEIBULL", 302, 4);
		f.helperIndex = 3;
		f.flags = 4128;
		f = new FormulaFunction("FISHER", 283, 1);
		f.helperIndex = 3;
		f.flags = 4128;
		f = new FormulaFunction("FISHERINV", 284, 1);
		f.helperIndex = 3;
		f.flags = 4128;
		f = new FormulaFunction("CHITEST", 306, 2);
		f.helperIndex = 3;
		f.setAnyArgs();
		f.flags = 4128;
		f = new FormulaFunction("FTEST", 310, 2);
		f.helperIndex = 3;
		f.setAnyArgs();
		f.flags = 4128;
		f = new FormulaFunction("TTEST", 316, 4);
		f.helperIndex = 3;
		f.setArrayArg(1).setArrayArg(2);
		f.flags = 4128;
		f = new FormulaFunction("ZTEST", 324, 2, 4);
		f.helperIndex = 3;
		f.setRefArg(1);
		f.flags = 4128;
		f = new FormulaFunction("GAMMALN", 271, 1);
		f.helperIndex = 3;
		f.flags = 4128;
		f = new FormulaFunction("COMBIN", 276, 2);
		f.helperIndex = 3;
		f.flags = 4128;
		f = new FormulaFunction("PERMUT", 299, 2);
		f.helperIndex = 3;
		f.flags = 4128;
		f = new FormulaFunction("CONFIDENCE", 277, 3);
		f.helperIndex = 3;
		f.flags = 4128;
		// Id 255 but not special: goes into the default list and table[255], and writeFormula
		// writes no name for it.
		new FormulaFunction("*", 255, 0, 30);
		// helperIndex 4 selects the last name in helperClasses for the remaining entries.
		f = new FormulaFunction("POWER", 337, 2);
		f.helperIndex = 4;
		f.flags = 4128;
		f = new FormulaFunction("RADIANS", 342, 1);
		f.helperIndex = 4;
		f.flags = 4128;
		f = new FormulaFunction("DEGREES", 343, 1);
		f.helperIndex = 4;
		f.flags = 4128;
		// Id 344 is the one that gets bit 4 from getOptions.
		f = new FormulaFunction("SUBTOTAL", 344, 1, 30);
		f.helperIndex = 4;
		f.setAllValueArgs();
		f.setValueArg(1);
		f.flags = 4128;
		f = new FormulaFunction("ROMAN", 354, 1, 2);
		f.helperIndex = 4;
		f.flags = 4128;
		f = new FormulaFunction("GETPIVOTDATA", 358, 2);
		f.helperIndex = 4;
		f.setRefArg(1);
		f.flags = 12336;
		f.extraFlags = 16;
		f = new FormulaFunction("HYPERLINK", 359, 1, 2);
		f.helperIndex = 4;
		f.flags = 12336;
		f.extraFlags = 16;
		f = new FormulaFunction("AREAS", 75, 1);
		f.helperIndex = 4;
		f.setRefArg(1);
		f.flags = 4128;
		f = new FormulaFunction("CELL", 125, 1, 2);
		f.helperIndex = 4;
		f.setRefArg(2);
		f.flags = 4128;
		f = new FormulaFunction("COUNTBLANK", 347, 1);
		f.helperIndex = 4;
		f.setAllValueArgs();
		f.flags = 4128;
		f = new FormulaFunction("SUMPRODUCT", 228, 1, 30);
		f.helperIndex = 4;
		f.setAnyArgs();
		f.flags = 4096;
		f = new FormulaFunction("INFO", 244, 1);
		f.helperIndex = 4;
		f.flags = 4128;
		f = new FormulaFunction("REGISTERID", 267, 2, 3);
		f.helperIndex = 4;
		f.flags = 4096;
		f = new FormulaFunction("DATEDIF", 351, 3);
		f.helperIndex = 4;
		f.flags = 4128;
		// Constructed after all built-ins are in place; any Throwable is printed and swallowed, so
		// the class still finishes initializing with the entries above registered.
		try {
			new FinancialFunction();
			new FunctionRegistryB();
			new AnalysisFunction();
		} catch (Throwable t) {
			t.printStackTrace();
		}
	}

}
