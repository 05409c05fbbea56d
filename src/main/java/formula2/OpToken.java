/*
 * Evaluates one built-in spreadsheet function per token, choosing the case by an opcode taken from
 * the function's id. Operands sit on the evaluator's stack, a doubly linked list of CellRange
 * slots. top holds the last argument, moving top to next pops toward earlier arguments, and moving
 * top to prev pushes a fresh slot for functions without arguments. Each case reads arguments
 * through helpers such as numberArg, textArg, evalValue or evalArgs, writes its result into the
 * slot left on top, and reports failures through setError codes rather than exceptions. evaluate
 * returns next so evaluation continues along the chain, and computeRate serves one opcode through
 * a shared accumulator in the context.
 */
package formula2;

import com.mirafen.CellSpan;
import com.mirafen.util.CharBuffer;
import com.mirafen.util.CellMatrix;
import math.MathUtil;

public class OpToken extends ReferenceToken {
	
	/**
	 * Dispatch key for evaluate, set from the function's id; it hides the superclass field of the
	 * same name, which copy reads instead.
	 */
	public short opcode;

	/**
	 * Passes code and offset to the superclass unchanged and takes the dispatch key from
	 * function.id rather than from code.
	 */
	public OpToken(FormulaFunction function, short code, int offset) {
		super(function, code, offset);
		opcode = function.id;
	}
	
	/**
	 * Builds a new token from the inherited reference, opcode and flags; cellSpan is not
	 * consulted, and the new token's dispatch key again comes from the reference's id.
	 */
	public final ChainNode copy(CellSpan cellSpan) {
		return new OpToken(reference, (short) super.opcode, flags);
	}

	/**
	 * Cases rewrite stack slots in place. An opcode matching no case leaves the stack untouched,
	 * and the method returns next in every case.
	 */
	public final ChainNode evaluate(FormulaEvaluator evaluator) {
		switch (opcode) {
		// Some opcodes hand the whole job to an evaluator helper, which handles the stack itself.
		case 22:
			evaluator.log();
			break;
		case 23: {
			CellRange cellRange;
			// When numberArg returns null the case does nothing further, leaving the stack as the
			// helper left it; later numberArg cases follow the same rule.
			if ((cellRange = evaluator.numberArg()) != null) {
				// Zero and negatives get error 6, since the base-10 log is only defined above
				// zero.
				if (cellRange.number > 0) {
					cellRange.number = MathUtil.log10(cellRange.number);
				} else {
					cellRange.setError((short) 6);
				}
			}
			break;
		}
		case 25: {
			CellRange cellRange;
			if ((cellRange = evaluator.numberArg()) != null) {
				cellRange.number = MathUtil.floorApprox(cellRange.number);
			}
			break;
		}
		case 15: {
			CellRange cellRange;
			if ((cellRange = evaluator.numberArg()) != null) {
				cellRange.number = Math.sin(cellRange.number);
			}
			break;
		}
		case 16: {
			CellRange cellRange;
			if ((cellRange = evaluator.numberArg()) != null) {
				cellRange.number = Math.cos(cellRange.number);
			}
			break;
		}
		case 17: {
			CellRange cellRange;
			if ((cellRange = evaluator.numberArg()) != null) {
				cellRange.number = Math.tan(cellRange.number);
			}
			break;
		}
		case 18: {
			CellRange cellRange;
			if ((cellRange = evaluator.numberArg()) != null) {
				cellRange.number = Math.atan(cellRange.number);
			}
			break;
		}
		case 97: {
			CellRange cellRange;
			if ((cellRange = evaluator.numberOperands()) == null) {
				break;
			}
			// numberOperands returns the slot that keeps the result; its prev holds the other
			// operand, which here supplies atan2's y while the result slot supplies x.
			CellRange cellRange2 = cellRange.prev;
			// Both zero gives error 2 instead of the 0 that Math.atan2 would return.
			if (cellRange.number == 0.0 && cellRange2.number == 0.0) {
				cellRange.setError((short) 2);
				break;
			}
			cellRange.number = Math.atan2(cellRange2.number, cellRange.number);
			break;
		}
		case 98: {
			CellRange cellRange;
			if ((cellRange = evaluator.numberArg()) != null) {
				// Inputs outside [-1, 1] would make Math.asin return NaN, so they become error 6;
				// the next case does the same for acos.
				if (cellRange.number < -1 || cellRange.number > 1) {
					cellRange.setError((short) 6);
				} else {
					cellRange.number = Math.asin(cellRange.number);
				}
			}
			break;
		}
		case 99: {
			CellRange cellRange;
			if ((cellRange = evaluator.numberArg()) != null) {
				if (cellRange.number < -1 || cellRange.number > 1) {
					cellRange.setError((short) 6);
				} else {
					cellRange.number = Math.acos(cellRange.number);
				}
			}
			break;
		}
		case 285: {
			CellRange cellRange;
			if ((cellRange = evaluator.numberOperands()) == null) {
				break;
			}
			CellRange cellRange2 = cellRange.prev;
			// Operands of opposite sign get error 6. Otherwise the value is rounded down to a
			// multiple of prev: 7.5 with 2 gives 2 * floorApprox(3.75) = 6.
			if (cellRange.number * cellRange2.number < 0.0) {
				cellRange.setError((short) 6);
				break;
			}
			// A zero multiple gives error 2, except when the value is also zero, where the 0
			// already in the slot is kept.
			if (cellRange2.number == 0) {
				if (cellRange.number != 0) {
					cellRange.setError((short) 2);
				}
			} else {
				cellRange.number = cellRange2.number
						* MathUtil
								.floorApprox(cellRange.number / cellRange2.number);
			}
			break;
		}
		case 288: {
			CellRange cellRange;
			if ((cellRange = evaluator.numberOperands()) == null) {
				break;
			}
			double d1;
			double d;
			// Same sign rule as the previous case, but rounded up: 7.5 with 2 gives 2 *
			// ceilApprox(3.75) = 8, and a zero multiple gives 0 rather than an error.
			if ((d1 = cellRange.number) * (d = cellRange.prev.number) < 0.0) {
				cellRange.setError((short) 6);
				break;
			}
			if (d == 0.0) {
				cellRange.setNumber(0.0);
			} else {
				cellRange.number = d
						* MathUtil.ceilApprox(d1 / d);
			}
			break;
		}
		case 279: {
			CellRange cellRange;
			if ((cellRange = evaluator.numberArg()) != null) {
				// For 3, d = 1.5 rounds to 2 and the result is 4; for -3, d = -1.5 floors to -2
				// and the result is -4; an even 4 stays 4.
				double d;
				// rounds half the value away from zero, then doubles it
				cellRange.number = ((d = cellRange.number * 0.5) >= 0.0 ? MathUtil
						.ceilApprox(d) : MathUtil.floorApprox(d)) * 2.0;
			}
			break;
		}
		case 298: {
			CellRange cellRange;
			if ((cellRange = evaluator.numberArg()) != null) {
				// Rounds away from zero to an odd integer by working in half-steps. For 2: 2 * 0.5
				// - 0.5 = 0.5, its ceiling 1, then (1 + 0.5) / 0.5 = 3. Likewise 4 gives 5, -2
				// gives -3 and 0 gives 1.
				double d = cellRange.number >= 0.0 ? 0.5 : -0.5;
				cellRange.number = (MathUtil.ceilApprox(cellRange.number * d - 0.5) + 0.5) / d;
			}
			break;
		}
		case 221: {
			// Fills the scratch date fields from the current time, converts them to a serial, and
			// pushes that serial as a new number slot by moving top to prev.
			evaluator.scratchTokens.setNow(evaluator.context.progress);
			evaluator.scratchTokens.calcSerial();
			CellRange cellRange;
			cellRange = evaluator.top = evaluator.top.prev;
			cellRange.type = 1;
			cellRange.number = evaluator.scratchTokens.serial;
			break;
		}
		case 231: {
			CellRange cellRange;
			if ((cellRange = evaluator.numberArg()) == null) {
				break;
			}
			// Zero is returned unchanged.
			if (cellRange.number == 0) {
				break;
			}
			// Clamping beyond ±100 keeps Math.pow away from Infinity, whose ratio would be NaN; at
			// that size the hyperbolic tangent is already ±1 in double precision.
			if (cellRange.number < -100) {
				cellRange.number = -1.0;
			} else if (cellRange.number > 100) {
				cellRange.number = 1.0;
			} else {
				try {
					double d = Math.pow(2.718281828459045, cellRange.number);
					double d2 = Math
							.pow(2.718281828459045, -cellRange.number);
					cellRange.number = 0.5 * (d - d2) / (0.5 * (d + d2));
				} catch (ArithmeticException arithmeticException) {
					cellRange.setError((short) 6);
				}
			}
			break;
		}
		case 229: {
			CellRange cellRange;
			if ((cellRange = evaluator.numberArg()) == null) {
				break;
			}
			try {
				cellRange.number = 0.5 * (Math.pow(2.718281828459045,
						cellRange.number) - Math.pow(2.718281828459045,
						-cellRange.number));
			} catch (ArithmeticException arithmeticException) {
				cellRange.setError((short) 6);
			}
			break;
		}
		case 230: {
			CellRange cellRange;
			if ((cellRange = evaluator.numberArg()) == null) {
				break;
			}
			try {
				cellRange.number = 0.5 * (Math.pow(2.718281828459045,
						cellRange.number) + Math.pow(2.718281828459045,
						-cellRange.number));
			} catch (ArithmeticException arithmeticException) {
				cellRange.setError((short) 6);
			}
			break;
		}
		case 232: {
			CellRange cellRange;
			if ((cellRange = evaluator.numberArg()) == null) {
				break;
			}
			try {
				cellRange.number = Math.log(cellRange.number + Math.pow(
						cellRange.number * cellRange.number + 1, 0.5));
			} catch (ArithmeticException arithmeticException) {
				cellRange.setError((short) 6);
			}
			break;
		}
		case 233: {
			CellRange cellRange;
			if ((cellRange = evaluator.numberArg()) == null) {
				break;
			}
			// Below 1, Math.pow returns NaN and does not throw, so the catch block does not cover it.
			if (cellRange.number < 1) {
				cellRange.setError((short) 6);
				break;
			}
			try {
				cellRange.number = Math.log(cellRange.number + Math.pow(
						cellRange.number * cellRange.number - 1, 0.5));
			} catch (ArithmeticException arithmeticException) {
				cellRange.setError((short) 6);
			}
			break;
		}
		case 234: {
			CellRange cellRange;
			if ((cellRange = evaluator.numberArg()) == null) {
				break;
			}
			// Values of 1 and above, and of -1 and below, are rejected: Math.log returns NaN or
			// Infinity for them and does not throw, so the catch block does not cover them.
			if (Math.abs(cellRange.number) < 1) {
				try {
					cellRange.number = 0.5 * Math
							.log((1 + cellRange.number) / (1 - cellRange.number));
				} catch (ArithmeticException arithmeticException) {
					cellRange.setError((short) 6);
				}
			} else {
				cellRange.setError((short) 6);
			}
			break;
		}
		case 26: {
			evaluator.sign();
			break;
		}
		case 10: {
			(evaluator.top = evaluator.top.prev).setError((short) 7);
			break;
		}
		case 19: {
			CellRange cellRange;
			// Pushes pi as a new number slot.
			cellRange = evaluator.top = evaluator.top.prev;
			cellRange.type = 1;
			cellRange.number = 3.141592653589793;
			break;
		}
		case 114: {
			CellRange cellRange;
			if ((cellRange = evaluator.textArg()) != null) {
				// Text cases edit the argument's buffer in place, so the slot keeps its type and
				// no copy is made.
				cellRange.text.capitalizeWords();
			}
			break;
		}
		case 113: {
			CellRange cellRange;
			if ((cellRange = evaluator.textArg()) != null) {
				cellRange.text.toUpperCase();
			}
			break;
		}
		case 112: {
			CellRange cellRange;
			if ((cellRange = evaluator.textArg()) != null) {
				cellRange.text.toLowerCase();
			}
			break;
		}
		case 162: {
			CellRange cellRange;
			if ((cellRange = evaluator.textArg()) != null) {
				cellRange.text.removeControlChars();
			}
			break;
		}
		case 121: {
			CellRange cellRange;
			if ((cellRange = evaluator.textArg()) == null) {
				break;
			}
			char c;
			// A 0 from charAt2(0) is treated as failure and gives error 3; otherwise the slot
			// becomes that character's numeric code.
			if ((c = cellRange.text.charAt2(0)) != 0) {
				cellRange.setInt(c);
			} else {
				cellRange.setError((short) 3);
			}
			break;
		}
		case 111: {
			CellRange cellRange;
			if ((cellRange = evaluator.numberArg()) == null) {
				break;
			}
			int i;
			// The cast truncates, so 65.9 becomes 65 and yields a one-character text; values
			// outside 1..65535, the nonzero range of a Java char, give error 3.
			if ((i = (int) cellRange.number) < 1 || i > 65535) {
				cellRange.setError((short) 3);
			} else {
				cellRange.setText(String.valueOf((char) i));
			}
			break;
		}
		case 118: {
			CellRange cellRange;
			if ((cellRange = evaluator.textArg()) != null) {
				cellRange.text.collapseSpaces();
			}
			break;
		}
		case 48: {
			// top is the format text and next the value; top moves to the value slot, which
			// receives the formatted result.
			CellRange cellRange = evaluator.top;
			CellRange cellRange2 = evaluator.top = evaluator.top.next;
			// A text value is first tried as a number; if that fails the slot is reset to text and
			// resolved, so the text itself gets formatted.
			if (cellRange2.type == 2) {
				if (!cellRange2.evalValue(evaluator)) {
					cellRange2.type = 2;
					cellRange2.resolve(evaluator);
				}
			} else {
				cellRange2.resolve(evaluator);
			}
			// An error value and a format that cannot be read as text both end in invalidArgs(2).
			if (cellRange2.type == 4 || !cellRange.evalString(evaluator)) {
				evaluator.invalidArgs(2);
				break;
			}
			// Loads the format, renders the value into the shared formatted buffer, and turns a
			// write or format failure, or a result longer than 32767 characters, into error 3.
			if (!evaluator.textFormat
					.writeTo(evaluator.context.progress, cellRange.text, 1)
					|| !evaluator.textFormat.format(evaluator.context.progress,
							cellRange2, evaluator.formatted)
					|| evaluator.formatted.size() > 32767) {
				cellRange2.setError((short) 3);
				break;
			}
			cellRange2.setText(evaluator.formatted);
			break;
		}
		case 35: {
			CellRange cellRange;
			// Pushes a type-3 slot holding 0.0; the next case pushes 1.0 the same way.
			cellRange = evaluator.top = evaluator.top.prev;
			cellRange.type = 3;
			cellRange.number = 0.0;
			break;
		}
		case 34: {
			CellRange cellRange;
			cellRange = evaluator.top = evaluator.top.prev;
			cellRange.type = 3;
			cellRange.number = 1.0;
			break;
		}
		case 38: {
			CellRange cellRange;
			boolean flag;
			// The slot is flipped to the opposite type-3 value only when evalCore succeeds;
			// otherwise it stays as evalCore left it.
			if ((cellRange = evaluator.top).evalCore(evaluator, false)) {
				flag = !cellRange.isTrue();
				cellRange.type = 3;
				cellRange.number = flag ? 1.0 : 0.0;
			}
			break;
		}
		case 76: {
			CellRange cellRange;
			// A single cell counts as 1; areas and arrays report their own size (an area's left and
			// right hold its rows, so columnCount counts them). Plain text gets error 3, and any
			// other resolved non-error value counts as 1.
			if ((cellRange = evaluator.top).isSingleCell()) {
				cellRange.setInt(1);
			} else if (cellRange.isRectangle()) {
				cellRange.setInt(cellRange
						.columnCount());
			} else if (cellRange.isGrid()) {
				cellRange
						.setInt(cellRange.values
								.getRowCount());
			} else if (cellRange.type == 2) {
				cellRange.setError((short) 3);
			} else {
				cellRange.resolve(evaluator);
				if (cellRange.type != 4) {
					cellRange.setInt(1);
				}
			}
			break;
		}
		case 77: {
			CellRange cellRange;
			// Mirror of the previous case with the counts swapped: a rectangle reports rowCount
			// and a grid getColumnCount.
			if ((cellRange = evaluator.top).isSingleCell()) {
				cellRange.setInt(1);
			} else if (cellRange.isRectangle()) {
				cellRange.setInt(cellRange.rowCount());
			} else if (cellRange.isGrid()) {
				cellRange.setInt(cellRange.values.getColumnCount());
			} else if (cellRange.type == 2) {
				cellRange.setError((short) 3);
			} else {
				cellRange.resolve(evaluator);
				if (cellRange.type != 4) {
					cellRange.setInt(1);
				}
			}
			break;
		}
		case 69: {
			CellRange cellRange;
			if ((cellRange = evaluator.numberArg()) == null) {
				break;
			}
			// The serial is split into calendar fields in the shared scratch object, and a serial
			// it cannot convert gives error 6. The next two cases read month and day the same way.
			if (evaluator.scratchTokens.setSerialAndDate(cellRange.number, 0)) {
				cellRange.setInt(evaluator.scratchTokens.year);
			} else {
				cellRange.setError((short) 6);
			}
			break;
		}
		case 68: {
			CellRange cellRange;
			if ((cellRange = evaluator.numberArg()) == null) {
				break;
			}
			if (evaluator.scratchTokens.setSerialAndDate(cellRange.number, 0)) {
				cellRange.setInt(evaluator.scratchTokens.month);
			} else {
				cellRange.setError((short) 6);
			}
			break;
		}
		case 67: {
			CellRange cellRange;
			if ((cellRange = evaluator.numberArg()) == null) {
				break;
			}
			if (evaluator.scratchTokens.setSerialAndDate(cellRange.number, 0)) {
				cellRange.setInt(evaluator.scratchTokens.day);
			} else {
				cellRange.setError((short) 6);
			}
			break;
		}
		case 74: {
			// Like the earlier case that pushes the current serial, but calls isValid instead of
			// calcSerial before reading serial, and ignores its result.
			evaluator.scratchTokens.setNow(evaluator.context.progress);
			evaluator.scratchTokens.isValid();
			CellRange cellRange;
			cellRange = evaluator.top = evaluator.top.prev;
			cellRange.type = 1;
			cellRange.number = evaluator.scratchTokens.serial;
			break;
		}
		case 73: {
			CellRange cellRange;
			if ((cellRange = evaluator.numberArg()) == null) {
				break;
			}
			// Time fields come from setSerialAndTime; the next two cases read minute and hour the
			// same way, with failure again giving error 6.
			if (evaluator.scratchTokens.setSerialAndTime(cellRange.number, 0)) {
				cellRange.setInt(evaluator.scratchTokens.second);
			} else {
				cellRange.setError((short) 6);
			}
			break;
		}
		case 72: {
			CellRange cellRange;
			if ((cellRange = evaluator.numberArg()) == null) {
				break;
			}
			if (evaluator.scratchTokens.setSerialAndTime(cellRange.number, 0)) {
				cellRange.setInt(evaluator.scratchTokens.minute);
			} else {
				cellRange.setError((short) 6);
			}
			break;
		}
		case 71: {
			CellRange cellRange;
			if ((cellRange = evaluator.numberArg()) == null) {
				break;
			}
			if (evaluator.scratchTokens.setSerialAndTime(cellRange.number, 0)) {
				cellRange.setInt(evaluator.scratchTokens.hour);
			} else {
				cellRange.setError((short) 6);
			}
			break;
		}
		case 131: {
			CellRange cellRange;
			// A single cell or rectangle is replaced by the value of its top-left cell through the
			// model; without a model the slot becomes error 4.
			if ((cellRange = evaluator.top).isSingleCell()
					|| cellRange.isRectangle()) {
				if (cellRange.model == null) {
					cellRange.setError((short) 4);
				} else {
					cellRange.model.fillCell(cellRange.getLeft(),
							cellRange.getTop(), cellRange);
				}
			}
			// Numbers pass through, type 3 goes through evalValue, errors stay, and every other
			// type becomes 0.
			if (cellRange.type != 1) {
				if (cellRange.type == 3) {
					cellRange.evalValue(evaluator);
				} else if (cellRange.type != 4) {
					cellRange.setNumber(0.0);
				}
			}
			break;
		}
		case 130: {
			CellRange cellRange;
			// An inline grid takes its cell (0, 0) when it has at least one row and one column;
			// references take their top-left cell as in the previous case.
			if (!(cellRange = evaluator.top).isSingleCell()
					&& !cellRange.isRectangle()) {
				if (cellRange.isGrid()) {
					CellMatrix matrix = cellRange.values;
					int i;
					int j;
					if ((i = matrix.getRowCount()) >= 1 && (j = matrix.getColumnCount()) >= 1) {
						cellRange.assign(matrix.getCell(0, 0));
					}
				}
			} else if (cellRange.model == null) {
				cellRange.setError((short) 4);
			} else {
				cellRange.model.fillCell(cellRange.getLeft(),
						cellRange.getTop(), cellRange);
			}
			// Only text and errors survive; any other value becomes the empty string.
			if (cellRange.type != 2 && cellRange.type != 4) {
				cellRange.setString("");
			}
			break;
		}
		case 346: {
			// top is the criterion and next the range; the count is written into the range slot,
			// which becomes top.
			CellRange cellRange = evaluator.top;
			CellRange cellRange2 = evaluator.top = evaluator.top.next;

			int i = 0;

			cellRange.resolve(evaluator);

			// The criterion must resolve to a number or text and the second argument must be a
			// rectangle; otherwise error 3 is set through the evaluator.
			if ((cellRange.type != 1 && cellRange.type != 2)
					|| !cellRange2.isRectangle()) {
				evaluator.setError(2, (short) 3);
			} else {
				evaluator.rangeIterator.init(cellRange2.model, cellRange2
						.getLeft(), cellRange2.getTop(), cellRange2
						.getRight(), cellRange2.getBottom());

				if (evaluator.rangeIterator.first()) { // If at least one cell is in the range.
					// The criterion is prepared once, before the loop, then tested against each
					// cell the iterator visits; an empty range skips this and yields 0.
					evaluator.criteria.setCriteria(evaluator.context.progress,
							cellRange);
					for (;;) {
						if (evaluator.criteria.matches(
								evaluator.rangeIterator.cell,
								evaluator.settings.compatible)) {
							i++;
						}
						if (!evaluator.rangeIterator.next()) {
							break;
						}
					}
				}

				cellRange2.setInt(i);
			}
			break;
		}
		case 127: {
			CellRange cellRange;
			boolean flag;
			(cellRange = evaluator.top).resolve(evaluator);
			// The resolved type is compared and the slot becomes type 3 holding 1.0 or 0.0; the
			// next two cases test types 1 and 0 in the same way.
			flag = (cellRange.type == 2);
			cellRange.type = 3;
			cellRange.number = flag ? 1.0 : 0.0;
			break;
		}
		case 128: {
			CellRange cellRange;
			boolean flag;
			(cellRange = evaluator.top).resolve(evaluator);
			flag = (cellRange.type == 1);
			cellRange.type = 3;
			cellRange.number = flag ? 1.0 : 0.0;
			break;
		}
		case 129: {
			CellRange cellRange;
			boolean flag;
			(cellRange = evaluator.top).resolve(evaluator);
			flag = (cellRange.type == 0);
			cellRange.type = 3;
			cellRange.number = flag ? 1.0 : 0.0;
			break;
		}
		case 141: {
			CellRange cellRange;
			(cellRange = evaluator.top).resolve(evaluator);
			// In compatible mode a number passes through, and a type-3 value is relabelled as a
			// number keeping its 1.0 or 0.0.
			if (evaluator.settings.compatible
					&& (cellRange.type == 1 || cellRange.type == 3)) {
				if (cellRange.type == 3) {
					cellRange.type = 1;
				}
				break;
			}

			CellRange cellRange2;

			if ((cellRange2 = evaluator.textArg()) == null) {
				break;
			}
			// The text is parsed into the scratch date fields; a parse failure gives error 3,
			// while success stores the serial built by setSerialFromFields(true).
			evaluator.queue.setSource(cellRange2.text);
			if (!evaluator.scratchTokens.parse(
					evaluator.context.progress,
					evaluator.queue, null)) {
				cellRange2.setError((short) 3);
			} else {
				evaluator.scratchTokens.setSerialFromFields(true);
				cellRange2.type = 1;
				cellRange2.number = evaluator.scratchTokens.serial;
			}
			break;
		}
		case 140: {
			CellRange cellRange;
			(cellRange = evaluator.top).resolve(evaluator);
			if (evaluator.settings.compatible
					&& (cellRange.type == 1 || cellRange.type == 3)) {
				if (cellRange.type == 3) {
					cellRange.type = 1;
				}
				break;
			}

			CellRange cellRange2;

			if ((cellRange2 = evaluator.textArg()) == null) {
				break;
			}
			evaluator.queue.setSource(cellRange2.text);
			if (!evaluator.scratchTokens.parse(
					evaluator.context.progress,
					evaluator.queue, null)) {
				cellRange2.setError((short) 3);
			} else {
				// Same flow as the previous case, but the serial comes from calcSerial.
				evaluator.scratchTokens.calcSerial();
				cellRange2.type = 1;
				cellRange2.number = evaluator.scratchTokens.serial;
			}
			break;
		}
		case 261: {
			CellRange cellRange;
			(cellRange = evaluator.top).resolve(evaluator);
			// An error becomes its own code as an integer; any other value becomes error 7.
			if (cellRange.type == 4) {
				cellRange.setInt(cellRange.getErrorCode());
			} else {
				cellRange.setError((short) 7);
			}
			break;
		}
		case 212:
		case 213: {
			CellRange cellRange = evaluator.top;
			CellRange cellRange2 = evaluator.top = evaluator.top.next;
			// top holds the digit count and next the value, which receives the result; the flag
			// passed to roundToDecimalsMode is true only for opcode 212.
			if (!cellRange2.evalValue(evaluator) || !cellRange.evalInt(evaluator)) {
				evaluator.invalidArgs(2);
				break;
			}
			cellRange2.number = MathUtil.roundToDecimalsMode(cellRange2.number,
					(int) cellRange.number, opcode == 212);
			break;
		}
		case 27: {
			double d;
			CellRange cellRange = evaluator.top;
			CellRange cellRange2 = evaluator.top = evaluator.top.next;
			if (!cellRange2.evalValue(evaluator) || !cellRange.evalInt(evaluator)) {
				evaluator.invalidArgs(2);
				break;
			}
			// The digit count is truncated to an int before rounding, so 1.9 digits acts as 1.
			d = (int) cellRange.number;
			cellRange2.number = MathUtil.roundToDecimals(
					cellRange2.number, (int) d);
			break;
		}
		case 86: {
			CellRange cellRange = evaluator.top;
			short s;
			// References are classified before anything is resolved, so a rectangle reports 64
			// without reading its cells. Other values are resolved and mapped: number or empty 1,
			// text 2, type 3 gives 4, anything else 16.
			if (cellRange.isGrid() || cellRange.isRectangle()) {
				s = (short) 64;
			} else if (cellRange.isSnapshot() || cellRange.isSheetRange()) {
				s = (short) 16;
			} else if (cellRange.type == 10) {
				s = (short) 8;
			} else {
				cellRange.resolve(evaluator);
				if (cellRange.type == 1 || cellRange.type == 0) {
					s = (short) 1;
				} else if (cellRange.type == 2) {
					s = (short) 2;
				} else if (cellRange.type == 3) {
					s = (short) 4;
				} else {
					s = (short) 16;
				}
			}
			cellRange.setInt(s);
			break;
		}

		case 30: {
			CellRange cellRange1 = evaluator.top;
			CellRange cellRange2 = evaluator.top = evaluator.top.next;
			// top is the repeat count and next the text, which becomes top and receives the
			// result.
			if (!cellRange2.evalString(evaluator) || !cellRange1.evalChar(evaluator)) {
				evaluator.invalidArgs(2);
				break;
			}
			int i = (int) cellRange1.number;
			CharBuffer charBuffer = cellRange2.text;
			// A count of 0 clears the text.
			if (i == 0) {
				charBuffer.flush2();
			} else {
				int j = charBuffer.length;
				int k = i * j;
				// A total over 32767 characters gives error 3; a one-character text is extended by
				// inserting its character k - 1 more times.
				if (k > 32767) {
					cellRange2.setError((short) 3);
				} else if (j == 1) {
					charBuffer.insertRepeated2(charBuffer.buffer[0], 1, k - 1);
				} else {
					// doubles the text until the requested length is reached
					charBuffer.reserve(k - j);
					// For "ab" repeated 5 times, k = 10: appends of 2, 4 and then a trimmed 2 give
					// lengths 4, 8 and 10, after which j becomes 0 and the loop ends. An empty
					// text also ends at once and stays empty.
					while (true) {
						if (k - j < j) {
							j = k - j;
						}
						if (j == 0) {
							break;
						}
						charBuffer.appendRange(0, j);
						j = charBuffer.length;
					}
				}
			}
			break;
		}
		case 31: {
			CellRange cellRange1 = evaluator.top;
			CellRange cellRange2 = evaluator.top = evaluator.top.next;
			CellRange cellRange3 = evaluator.top = evaluator.top.next;
			if (!cellRange3.evalString(evaluator)
					|| !cellRange2.evalChar(evaluator)
					|| !cellRange1.evalChar(evaluator)) {
				evaluator.invalidArgs(3);
				break;
			}
			// The start is converted from 1-based to 0-based, so a start below 1 gives error 3;
			// the third argument goes to substring unchanged.
			int i = (int) cellRange2.number - 1;
			int j = (int) cellRange1.number;
			if (i < 0) {
				cellRange3.setError((short) 3);
			} else {
				cellRange3.text.substring(i, j);
			}
			break;
		}
		case 32: {
			CellRange cellRange;
			if ((cellRange = evaluator.textArg()) != null) {
				cellRange.setInt(cellRange.text.size());
			}
			break;
		}
		case 33: {
			CellRange cellRange;
			// A type-3 value gives error 3. In compatible mode text must parse fully as a decimal
			// number or it gives error 3; other values go through evalValue.
			if ((cellRange = evaluator.top).type == 3) {
				cellRange.setError((short) 3);
			} else if (cellRange.type == 2 && evaluator.settings.compatible) {
				evaluator.queue.setSource(cellRange.text);
				if (evaluator.queue.matchDecimal(1)
						&& evaluator.queue.atEnd()) {
					cellRange.type = 1;
					cellRange.number = evaluator.queue.number;
				} else {
					cellRange.setError((short) 3);
				}
			} else {
				cellRange.evalValue(evaluator);
			}
			break;
		}
		case 2: {
			CellRange cellRange;
			boolean flag;
			(cellRange = evaluator.top)
					.resolve(evaluator);
			// True only for error code 7; the next case is true for any error.
			flag = (cellRange.type == 4 && cellRange.number == 7);
			cellRange.type = 3;
			cellRange.number = flag ? 1.0 : 0.0;
			break;
		}
		case 3: {
			CellRange cellRange;
			boolean flag;
			(cellRange = evaluator.top)
					.resolve(evaluator);
			flag = (cellRange.type == 4);
			cellRange.type = 3;
			cellRange.number = flag ? 1.0 : 0.0;
			break;
		}
		case 20:
			evaluator.sqrt();
			break;
		case 21:
			evaluator.exp();
			break;
		case 24: {
			CellRange cellRange;
			if ((cellRange = evaluator.numberArg()) != null
					&& cellRange.number < 0) {
				// Only negatives are negated, which yields the absolute value.
				cellRange.negate();
			}
			break;
		}
		case 39: {
			CellRange cellRange;
			if ((cellRange = evaluator.numberOperands()) == null) {
				break;
			}
			CellRange cellRange3 = cellRange.prev;
			// prev is the divisor, and zero gives error 2. Compatible mode uses Java's %, which
			// takes the dividend's sign: -7 and 3 give -1. Otherwise the floor form takes the
			// divisor's sign: -7 - 3 * floorApprox(-2.33) = 2.
			if (cellRange3.number == 0.0) {
				cellRange.setError((short) 2);
			} else if (evaluator.settings.compatible) {
				cellRange.number %= cellRange3.number;
			} else {
				cellRange.number -= cellRange3.number
						* MathUtil.floorApprox(cellRange.number
								/ cellRange3.number);
			}
			break;
		}
		case 105: {
			CellRange cellRange;
			boolean flag;
			flag = (cellRange = evaluator.top).isReference();
			cellRange.type = 3;
			cellRange.number = flag ? 1.0 : 0.0;
			break;
		}
		case 119: {
			// From top down the slots are replacement text, count, 1-based start and original
			// text; the original's slot receives the result.
			CellRange cellRange1 = evaluator.top;
			CellRange cellRange2 = evaluator.top = evaluator.top.next;
			CellRange cellRange3 = evaluator.top = evaluator.top.next;
			CellRange cellRange4 = evaluator.top = evaluator.top.next;
			if (!cellRange4.evalString(evaluator)
					|| !cellRange3.evalChar(evaluator)
					|| !cellRange2.evalChar(evaluator)
					|| !cellRange1.evalString(evaluator)) {
				evaluator.invalidArgs(4);
				break;
			}
			int i = (int) cellRange3.number;
			int j = (int) cellRange2.number;
			// A start of 0 gives error 3; otherwise it is made 0-based for replaceRange.
			if (i == 0) {
				cellRange4.setError((short) 3);
			} else {
				cellRange4.text.replaceRange(i - 1, j, cellRange1.text);
			}
			break;
		}
		case 117: {
			CellRange cellRange;
			if ((cellRange = evaluator.stringOperands()) != null) {
				boolean flag = cellRange.text.equals(cellRange.prev.text);
				cellRange.type = 3;
				cellRange.number = flag ? 1.0 : 0.0;
			}
			break;
		}

		case 126: {
			CellRange cellRange;
			boolean flag;
			(cellRange = evaluator.top)
					.resolve(evaluator);
			// True for any error except code 7, the case the earlier code-7 test picks out.
			flag = (cellRange.type == 4 && cellRange.getErrorCode() != 7);
			cellRange.type = 3;
			cellRange.number = flag ? 1.0 : 0.0;
			break;
		}
		case 190: {
			CellRange cellRange;
			boolean flag;
			(cellRange = evaluator.top)
					.resolve(evaluator);
			flag = (cellRange.type != 2);
			cellRange.type = 3;
			cellRange.number = flag ? 1.0 : 0.0;
			break;
		}
		case 198: {
			CellRange cellRange;
			boolean flag;
			(cellRange = evaluator.top)
					.resolve(evaluator);
			flag = (cellRange.type == 3);
			cellRange.type = 3;
			cellRange.number = flag ? 1.0 : 0.0;
			break;
		}
		case 63:
			evaluator.RAND();
			break;
		case 65: {
			CellRange cellRange1 = evaluator.top;
			CellRange cellRange2 = evaluator.top = evaluator.top.next;
			CellRange cellRange3 = evaluator.top = evaluator.top.next;
			// From top down the slots are day, month and year; the year slot receives the result.
			if (!cellRange3.evalInt(evaluator) || !cellRange2.evalInt(evaluator)
					|| !cellRange1.evalInt(evaluator)) {
				evaluator.invalidArgs(3);
			} else {
				// Years 0 to 1899 are offset by 1900, so 99 becomes 1999, while 1900 and later,
				// and negatives, pass unchanged.
				if (cellRange3.number >= 0.0 && cellRange3.number < 1900.0) {
					cellRange3.number += 1900.0;
				}
				// setDate takes month, day and year in that order; if calcSerial fails the slot
				// gets error 6.
				evaluator.scratchTokens.setDate((int) cellRange2.number,
						(int) cellRange1.number, (int) cellRange3.number);
				if (evaluator.scratchTokens.calcSerial()) {
					cellRange3.type = 1;
					cellRange3.number = evaluator.scratchTokens.serial;
				} else {
					cellRange3.setError((short) 6);
				}
			}
			break;
		}
		case 66: {
			CellRange cellRange1 = evaluator.top;
			CellRange cellRange2 = evaluator.top = evaluator.top.next;
			CellRange cellRange3 = evaluator.top = evaluator.top.next;
			if (!evaluator.evalArgs(3)) {
				break;
			}

			// The slots hold hour, minute and second with hour receiving the result; any negative
			// gives error 6.
			if (!(cellRange3.number >= 0.0 && cellRange2.number >= 0.0
					&& cellRange1.number >= 0.0)) {
				cellRange3.setError((short) 6);
				break;
			}
			// Converts to a fraction of a day: 12, 30, 0 gives 45000 / 86400 = 0.520833.
			cellRange3.number = ((cellRange3.number * 60 + cellRange2.number) * 60 + cellRange1.number) / 86400;

			// A total outside 0 to 2958466 days gives error 6.
			if (!(cellRange3.number >= 0.0
					&& cellRange3.number < 2958466.0)) {
				cellRange3.setError((short) 6);
				break;
			}
			// Whole days are dropped: 25, 0, 0 gives 1.041667, reduced to 0.041667.
			if (cellRange3.number >= 1.0) {
				cellRange3.number -= Math.floor(cellRange3.number);
			}
			break;
		}
		case 142: {
			CellRange cellRange1 = evaluator.top;
			CellRange cellRange2 = evaluator.top = evaluator.top.next;
			CellRange cellRange3 = evaluator.top = evaluator.top.next;
			if (!evaluator.evalArgs(3)) {
				break;
			}
			// The order is value, mean and scale, with the value slot receiving (value - mean) /
			// scale; a zero scale gives error 2.
			if (cellRange1.number == 0.0) {
				cellRange3.setError((short) 2);
				break;
			}
			cellRange3.number = (cellRange3.number - cellRange2.number) / cellRange1.number;
			break;
		}
		case 143: {
			CellRange cellRange1 = evaluator.top;
			CellRange cellRange2 = evaluator.top = evaluator.top.next;
			CellRange cellRange3 = evaluator.top = evaluator.top.next;
			CellRange cellRange4 = evaluator.top = evaluator.top.next;
			if (!evaluator.evalArgs(4)) {
				evaluator.invalidArgs(4);
				break;
			}
			// From the bottom slot up: cost, salvage, life, period. Period and life must be
			// positive, period at most life and salvage not negative, else error 6. Cost 1000,
			// salvage 100, life 5, period 1 gives 900 * 5 / 15 = 300.
			if (!(cellRange1.number <= 0.0) && !(cellRange2.number <= 0.0)
					&& !(cellRange1.number > cellRange2.number)
					&& !(cellRange3.number < 0.0)) {
				cellRange4.number = (cellRange4.number - cellRange3.number)
						* (cellRange2.number - cellRange1.number + 1.0)
						/ (cellRange2.number * (cellRange2.number + 1.0) / 2.0);
			} else {
				cellRange4.setError((short) 6);
			}
			break;
		}
		case 184: {
			CellRange cellRange;
			if ((cellRange = evaluator.numberArg()) == null) {
				break;
			}
			int i;
			// The value is truncated; results outside 0..170 give error 6, since 171! exceeds the
			// double range. 4 gives 4 * 3 * 2 = 24, while 0 and 1 skip the loop and give 1.
			if ((i = (int) cellRange.number) < 0 || i > 170) {
				cellRange.setError((short) 6);
			} else {
				double d = 1.0;
				while (i > 1) {
					int j = i--;
					d *= j;
				}
				cellRange.number = d;
			}
			break;
		}

		case 61:
			// computeRate pops and writes its three stack slots itself.
			computeRate(evaluator);
			break;

	}

	// Every case breaks out to here, so the chain continues with next whatever the outcome.
	return next;
	}

	// Modified internal rate of return over the collected cash flows.
	public final void computeRate(FormulaEvaluator evaluator) {
		// top is the second rate, next the first rate, and the slot below holds the values; that
		// bottom slot receives the result.
		CellRange cellRange2 = evaluator.top;
		CellRange cellRange = evaluator.top = evaluator.top.next;
		CellRange cellRange1 = evaluator.top = evaluator.top.next;
		// A values slot already holding an error, or a rate that evalValue cannot read, ends in
		// invalidArgs(3).
		if (cellRange1.type == 4
				|| !cellRange.evalValue(evaluator)
				|| !cellRange2.evalValue(evaluator)) {
			evaluator.invalidArgs(3);
		} else {
			// Each rate is stored as a growth factor 1 + rate in the shared context accumulator
			// before collectNumbers fills its sums and sampleCount.
			evaluator.context.mirrAcc.decayA = 1.0 + cellRange.number;
			evaluator.context.mirrAcc.decayB = 1.0 + cellRange2.number;
			evaluator.collectNumbers(evaluator.context.mirrAcc, 1, cellRange1.kind);
			// The values slot is checked again after collection, so an error it holds at that
			// point stands.
			if (cellRange1.type != 4) {
				// A zero negative sum or a zero positive sum gives error 2 instead of a ratio.
				if (evaluator.context.mirrAcc.negativeSum == 0.0
						|| evaluator.context.mirrAcc.positiveSum == 0.0) {
					cellRange1.setError((short) 2);
				} else {
					try {
						// Result = (positiveSum * decayB^n / (negativeSum * decayA))^(1 / (n - 1))
						// - 1 with n = sampleCount, stored in the values slot as a number.
						double d = Math
								.pow(
										evaluator.context.mirrAcc.positiveSum
												* Math
														.pow(
																evaluator.context.mirrAcc.decayB,
																evaluator.context.mirrAcc.sampleCount)
												/ (evaluator.context.mirrAcc.negativeSum * evaluator.context.mirrAcc.decayA),
										1.0 / (evaluator.context.mirrAcc.sampleCount - 1L)) - 1;
						cellRange1.type = 1;
						cellRange1.number = d;
					} catch (ArithmeticException arithmeticException) {
						cellRange1.setError((short) 3);
					}
				}
			}
		}
	}

}
