package formula2;

import com.mirafen.AxisMetrics;
import com.mirafen.CellRef2;
import com.mirafen.CellSpan;
import com.mirafen.Rect;
import com.mirafen.RefParser;
import com.mirafen.Workbook;
import com.mirafen.util.CellContext;
import com.mirafen.util.CharBuffer;
import com.mirafen.util.CharScanner;
import com.mirafen.util.DateTimeValue;
import math.MathUtil;

/**
 * Call of a built-in function that takes a variable number of arguments, the variant being the
 * count. The arguments sit on the evaluator stack from the first, the lowest slot, up to top; the
 * result is left in the first slot, which becomes the new top. The accumulators that the
 * aggregating functions feed are kept by the engine. Error codes: 2 #DIV/0!, 3 #VALUE!, 4 #REF!,
 * 5 #NAME?, 6 #NUM!, 7 #N/A.
 */
public class FuncCallNode extends CellNode {

	public FuncCallNode(FormulaFunction impl, int argCount, short opcode, int flags) {
		super(impl, argCount, opcode, flags);
	}

	public ChainNode copy(CellSpan span) {
		return new FuncCallNode(impl, variant, (short) opcode, flags);
	}

	public ChainNode evaluate(FormulaEvaluator ctx) {
		int n = variant;
		// Example: with top in slot 9 and 3 arguments, first is 7 and the arguments fill slots 7
		// to 9.
		int first = ctx.top.kind - n + 1;
		CellRange[] stack = ctx.stack;
		// top moves to the first slot before any case runs, so each case writes its result into y.
		CellRange y = ctx.top = stack[first];
		RecalcEngine rc = ctx.context;
		switch (impl.id) {
		case 0: // COUNT
			ctx.collect(rc.countAcc, n, first, true);
			break;
		case 169: // COUNTA
			ctx.collect(rc.countaAcc, n, first, true);
			break;
		case 5: // AVERAGE
			ctx.collectNumbers(rc.averageAcc, n, first);
			break;
		case 6: // MIN
			ctx.collectNumbers(rc.minAcc, n, first);
			break;
		case 7: // MAX
			ctx.collectNumbers(rc.maxAcc, n, first);
			break;
		case 183: // PRODUCT
			ctx.collectNumbers(rc.productAcc, n, first);
			break;
		case 321: // SUMSQ
			ctx.collectNumbers(rc.sumSqFn, n, first);
			break;
		case 12: // STDEV
			ctx.collectNumbers(rc.stdevAcc, n, first);
			break;
		case 193: // STDEVP
			ctx.collectNumbers(rc.stdevpAcc, n, first);
			break;
		case 46: // VAR
			ctx.collectNumbers(rc.varAcc, n, first);
			break;
		case 194: // VARP
			ctx.collectNumbers(rc.varpAcc, n, first);
			break;
		case 36: // AND
			ctx.collect(rc.andAcc, n, first, false);
			break;
		case 37: // OR
			ctx.collect(rc.orAcc, n, first, false);
			break;
		case 1: // IF, when its arguments are not linked by jumps
			// A boolean condition (type 3) is used as it is; any other type must first be
			// converted.
			if (y.type == 3 || y.evalCore(ctx, false)) {
				if (y.isTrue())
					y.copyFrom(stack[first + 1]);
				else if (n > 2)
					y.copyFrom(stack[first + 2]);
				else
					y.setBoolean(false);
			}
			break;
		case 100: // CHOOSE, when its arguments are not linked by jumps
			if (y.evalInt(ctx)) {
				int i = (int) y.number;
				// Index 1 picks the slot right after the index, so i must lie in 1 to n - 1.
				if (i >= 1 && i < n)
					y.copyFrom(stack[first + i]);
				else
					y.setError((short) 3);
			}
			break;
		case 255: { // add-in function: the first argument carries the function
			// Only type 10 carries a function; any other type gives error 5 unless it already
			// holds an error.
			FormulaFunction f = y.type == 10 ? y.layout : null;
			if (f == null) {
				if (y.type != 4)
					y.setError((short) 5);
				break;
			}
			// The add-in runs with top at its own first argument; its result is copied down and
			// top is set back to y.
			CellRange a = ctx.top = stack[first + 1];
			f.evaluateAt(ctx, n - 1);
			y.copyFrom(a);
			ctx.top = y;
			break;
		}
		case 150: // CALL: no code can be called from here
			y.setError((short) 7);
			break;
		case 11: // NPV
			if (!y.evalValue(ctx))
				break;
			// Each period divides by 1 + rate; for example, rate 0.1 gives factor 1.1.
			rc.decayAcc.factor = 1.0 + y.number;
			ctx.collectNumbers(rc.decayAcc, n - 1, first + 1);
			// The discounted sum lands in the first cash-flow slot and is copied down to y.
			y.copyFrom(stack[first + 1]);
			break;
		case 62: { // IRR
			double guess = 0.1;
			// An omitted or empty guess (type 0) keeps 0.1.
			if (n > 1 && stack[first + 1].type != 0) {
				if (!stack[first + 1].evalValue(ctx)) {
					y.copyFrom(stack[first + 1]);
					break;
				}
				guess = stack[first + 1].number;
			}
			double r = solve(ctx, null, 0, 0, 0, 0, 0, guess, first);
			if (y.type != 4)
				setResult(y, r);
			break;
		}
		case 56: case 57: case 58: case 59: case 60: case 167: case 168:
			finance(ctx, y, first, n);
			break;
		case 144: case 222: case 247:
			depreciation(ctx, y, first, n);
			break;
		case 220: { // DAYS360
			boolean european = false;
			if (n > 2) {
				if (!stack[first + 2].evalBool(ctx)) {
					y.copyFrom(stack[first + 2]);
					break;
				}
				european = stack[first + 2].isTrue();
			}
			if (!ctx.evalCells(2, first))
				break;
			if (!ctx.rowTokens.setSerialAndDate((int) y.number, 0)
					|| !ctx.colTokens.setSerialAndDate((int) stack[first + 1].number, 0)) {
				y.setError((short) 6);
				break;
			}
			y.setInt(daysBetween360(ctx.rowTokens, ctx.colTokens, european));
			break;
		}
		case 70: { // WEEKDAY
			int kind = 1;
			if (!ctx.evalCells(n, first))
				break;
			if (n > 1)
				kind = (int) stack[first + 1].number;
			int day = (int) Math.floor(y.number);
			if (day < 0 || kind < 1 || kind > 3) {
				y.setError((short) 6);
				break;
			}
			// serial 1, the first of January 1900, is a Sunday
			int sunday0 = (day + 6) % 7;
			// Example: serial 1 gives sunday0 = 0, so kind 1 returns 1, kind 2 returns 7 and kind
			// 3 returns 6.
			y.setInt(kind == 1 ? sunday0 + 1 : kind == 2 ? (sunday0 + 6) % 7 + 1 : (sunday0 + 6) % 7);
			break;
		}
		case 109: { // LOG
			if (!ctx.evalCells(n, first))
				break;
			double base = n > 1 ? stack[first + 1].number : 10.0;
			// Bases or numbers that are zero or negative are checked before base 1. Example:
			// LOG(8, 2) = 3.
			if (y.number <= 0 || base <= 0)
				y.setError((short) 6);
			else if (base == 1)
				y.setError((short) 2);
			else
				y.number = Math.log(y.number) / Math.log(base);
			break;
		}
		case 197: { // TRUNC
			if (!ctx.evalCells(n, first))
				break;
			double p = Math.pow(10, n > 1 ? (int) stack[first + 1].number : 0);
			// Cutting the absolute value and then putting the sign back makes negative numbers
			// move toward zero.
			double t = MathUtil.floorApprox(Math.abs(y.number) * p) / p;
			y.number = y.number < 0 ? -t : t;
			break;
		}
		case 13: case 204: case 14:
			formatNumber(ctx, y, first, n);
			break;
		case 336: // CONCATENATE
			if (!ctx.evalValues(n, first))
				break;
			// The first text is the result, and every later argument is appended to it.
			for (int i = 1; i < n; i++)
				y.text.appendBuffer(stack[first + i].text);
			break;
		case 115: case 116: { // LEFT, RIGHT
			int k = 1;
			if (n > 1) {
				if (!stack[first + 1].evalInt(ctx)) {
					ctx.invalidArgs(n);
					break;
				}
				k = (int) stack[first + 1].number;
			}
			if (!y.evalString(ctx))
				break;
			int length = y.text.size();
			// A k at or past the text length leaves the whole text.
			if (k < 0)
				y.setError((short) 3);
			else if (k < length) {
				if (impl.id == 115)
					y.text.left(k);
				else
					y.text.substring(length - k, k);
			}
			break;
		}
		case 124: case 82: { // FIND, SEARCH
			if (!ctx.evalValues(2, first) || n > 2 && !stack[first + 2].evalInt(ctx)) {
				ctx.invalidArgs(n);
				break;
			}
			// start becomes zero-based; a start equal to the text size is still searched, and a
			// larger one gives error 3.
			int start = n > 2 ? (int) stack[first + 2].number - 1 : 0;
			CharBuffer within = stack[first + 1].text;
			int at = start < 0 || start > within.size() ? -1
					: impl.id == 124 ? within.toString().indexOf(y.text.toString(), start)
					: within.matchWildcard(start, y.text, 0, true, null);
			if (at < 0)
				y.setError((short) 3);
			else
				y.setInt(at + 1);
			break;
		}
		case 120: { // SUBSTITUTE
			if (!ctx.evalValues(3, first) || n > 3 && !stack[first + 3].evalInt(ctx)) {
				ctx.invalidArgs(n);
				break;
			}
			String text = y.text.toString(), old = stack[first + 1].text.toString();
			String by = stack[first + 2].text.toString();
			// Instance 0 means every occurrence is replaced.
			int instance = n > 3 ? (int) stack[first + 3].number : 0;
			if (n > 3 && instance < 1) {
				y.setError((short) 3);
				break;
			}
			// An empty old text would match at every position without moving from forward, so the
			// text is left as it is.
			if (old.length() == 0)
				break;
			StringBuffer out = new StringBuffer();
			int from = 0;
			for (int i = 1, at; (at = text.indexOf(old, from)) >= 0; i++) {
				// Example: "a-b-c" with "-" replaced by "+" at instance 2 gives "a-b+c".
				out.append(text, from, at).append(instance == 0 || i == instance ? by : old);
				from = at + old.length();
			}
			y.setText(out.append(text.substring(from)).toString());
			break;
		}
		case 345: // SUMIF
			sumIf(ctx, y, stack, first, n);
			break;
		case 101: case 102: case 64: case 28: case 29:
			lookup(ctx, y, stack, first, n);
			break;
		case 8: case 9: // ROW, COLUMN
			if (n == 0)
				y.setInt((impl.id == 8 ? ctx.baseRow : ctx.baseCol) + 1);
			else if (y.type == 5 || y.type == 6)
				y.setInt((impl.id == 8 ? y.left : y.top) + 1);
			else if (y.type != 4)
				y.setError((short) 3);
			break;
		case 78: // OFFSET
			offset(ctx, y, stack, first, n);
			break;
		case 148: // INDIRECT
			indirect(ctx, y);
			break;
		case 219: // ADDRESS
			address(ctx, y, stack, first, n);
			break;
		default:
			y.setError((short) 7);
		}
		return next;
	}

	/**
	 * The number of days between two dates in a year of twelve 30-day months. The European method
	 * counts a 31st as the 30th; the US method counts a month's last day at the start as the 30th,
	 * and a 31st at the end as the 30th when the start is the 30th.
	 */
	static int daysBetween360(DateTimeValue start, DateTimeValue end, boolean european) {
		int d1 = start.day, d2 = end.day;
		if (european) {
			d1 = Math.min(d1, 30);
			d2 = Math.min(d2, 30);
		} else {
			if (d1 == DateTimeValue.daysInMonth(start.month, start.year))
				d1 = 30;
			if (d2 == 31 && d1 >= 30)
				d2 = 30;
		}
		// Example: 30 January to 15 March of the same year gives 2 * 30 + 15 - 30 = 45.
		return (end.year - start.year) * 360 + (end.month - start.month) * 30 + d2 - d1;
	}

	/**
	 * The level payment per period that pays off pv in nper periods at rate, leaving fv (none when
	 * null), into y. Payments at the start of each period earn one period less.
	 */
	static void payment(CellRange y, double rate, double nper, double pv, CellRange fv, boolean atStart) {
		double f = fv == null ? 0 : fv.number;
		if (nper == 0) {
			y.setError((short) 6);
			return;
		}
		double g = Math.pow(1 + rate, nper);
		// Example: rate 0, nper 10 and pv 1000 give -100.
		setResult(y, rate == 0 ? -(pv + f) / nper : -(pv * g + f) * rate / ((atStart ? 1 + rate : 1) * (g - 1)));
	}

	/**
	 * The value left after nper periods: pv grown at rate plus the payments grown to the end.
	 */
	static double futureValue(double rate, double nper, double pmt, double pv, boolean atStart) {
		if (rate == 0)
			return -(pv + pmt * nper);
		double g = Math.pow(1 + rate, nper);
		return -(pv * g + pmt * (atStart ? 1 + rate : 1) * (g - 1) / rate);
	}

	private static void setResult(CellRange y, double d) {
		y.type = 1;
		y.number = d;
	}

	/**
	 * PV, FV, NPER, PMT, RATE, IPMT and PPMT. The time-value arguments are rate, nper, pmt, pv,
	 * fv and type in the order each function takes them; left out they are 0.
	 */
	private final void finance(FormulaEvaluator ctx, CellRange y, int first, int n) {
		if (!ctx.evalCells(n, first))
			return;
		CellRange[] a = ctx.stack;
		// Six slots, so arguments beyond n read as 0.
		double[] v = new double[6];
		for (int i = 0; i < n; i++)
			v[i] = a[first + i].number;
		switch (impl.id) {
		case 56: // PV(rate, nper, pmt, fv, type)
			if (v[0] == 0)
				setResult(y, -(v[3] + v[2] * v[1]));
			else {
				double g = Math.pow(1 + v[0], v[1]);
				setResult(y, -(v[3] + v[2] * (v[4] != 0 ? 1 + v[0] : 1) * (g - 1) / v[0]) / g);
			}
			break;
		case 57: // FV(rate, nper, pmt, pv, type)
			setResult(y, futureValue(v[0], v[1], v[2], v[3], v[4] != 0));
			break;
		case 58: { // NPER(rate, pmt, pv, fv, type)
			// Payments at the start of each period (type not 0) are scaled by 1 + r.
			double r = v[0], pmt = v[1] * (v[4] != 0 ? 1 + r : 1);
			if (r == 0) {
				if (v[1] == 0)
					y.setError((short) 6);
				else
					setResult(y, -(v[2] + v[3]) / v[1]);
			} else if ((pmt - v[3] * r) / (pmt + v[2] * r) <= 0)
				y.setError((short) 6);
			else
				setResult(y, Math.log((pmt - v[3] * r) / (pmt + v[2] * r)) / Math.log(1 + r));
			break;
		}
		case 59: // PMT(rate, nper, pv, fv, type)
			// An omitted fv is passed as null, which payment treats as 0.
			payment(y, v[0], v[1], v[2], n > 3 ? a[first + 3] : null, v[4] != 0);
			break;
		case 60: { // RATE(nper, pmt, pv, fv, type, guess)
			// A guess that is absent or 0 becomes 0.1.
			double r = solve(ctx, v, v[0], v[1], v[2], v[3], v[4], n > 5 && v[5] != 0 ? v[5] : 0.1, first);
			if (y.type != 4)
				setResult(y, r);
			break;
		}
		default: { // IPMT, PPMT(rate, per, nper, pv, fv, type)
			double r = v[0], per = v[1];
			boolean atStart = v[5] != 0;
			// The period must lie from 1 to nper.
			if (per < 1 || per > v[2]) {
				y.setError((short) 6);
				break;
			}
			payment(y, r, v[2], v[3], n > 4 ? a[first + 4] : null, atStart);
			if (y.type == 4)
				break;
			double pmt = y.number;
			// the interest of a period is earned on the balance left after the one before
			double interest = atStart && per == 1 ? 0
					: atStart ? (futureValue(r, per - 2, pmt, v[3], true) - pmt) * r
					: futureValue(r, per - 1, pmt, v[3], false) * r;
			setResult(y, impl.id == 167 ? interest : pmt - interest);
		}
		}
	}

	/**
	 * The rate at which the annuity of v (nper, pmt, pv, fv, type) comes to nothing, or, with v
	 * null, at which the discounted cash flows of the argument at first come to nothing. Newton's
	 * method from guess; error 6 in stack[first] when it does not converge.
	 */
	private static double solve(FormulaEvaluator ctx, double[] v, double nper, double pmt, double pv,
			double fv, double type, double r, int first) {
		CompoundAccumulator acc = ctx.context.irrAcc;
		CellRange y = ctx.stack[first];
		// Stops after 100 steps, or once r reaches -1, where 1 + r is no longer positive.
		for (int i = 0; i < 100 && r > -1; i++) {
			double f0, f1, h = 1e-7;
			if (v == null) {
				if (!acc.hasMultipleValues(ctx, r, first) || y.type == 4)
					break;
				f0 = acc.sum;
				acc.hasMultipleValues(ctx, r + h, first);
				f1 = acc.sum;
			} else {
				f0 = pv * Math.pow(1 + r, nper) + pmt * (1 + r * type) * annuityFactor(r, nper) + fv;
				f1 = pv * Math.pow(1 + r + h, nper) + pmt * (1 + (r + h) * type) * annuityFactor(r + h, nper) + fv;
			}
			// A flat slope cannot give a Newton step, so the loop stops and returns error 6.
			if (f1 == f0)
				break;
			// Newton step with the slope estimated from f(r + h) - f(r).
			double next = r - f0 * h / (f1 - f0);
			if (Math.abs(next - r) < 1e-10)
				return next;
			r = next;
		}
		if (y.type != 4)
			y.setError((short) 6);
		return 0;
	}

	private static double annuityFactor(double r, double nper) {
		return r == 0 ? nper : (Math.pow(1 + r, nper) - 1) / r;
	}

	/**
	 * DDB(cost, salvage, life, period, factor), VDB(cost, salvage, life, start, end, factor,
	 * no_switch) and DB(cost, salvage, life, period, month).
	 */
	private final void depreciation(FormulaEvaluator ctx, CellRange y, int first, int n) {
		CellRange[] a = ctx.stack;
		// Whether an argument was left empty is read from the types before the slots are
		// evaluated.
		boolean given4 = n > 4 && a[first + 4].type != 0, given5 = n > 5 && a[first + 5].type != 0;
		if (!ctx.evalCells(n, first))
			return;
		double cost = y.number, salvage = a[first + 1].number, life = a[first + 2].number;
		double per = a[first + 3].number, total = 0, dep = 0;
		if (cost < 0 || salvage < 0 || life <= 0 || per < 0) {
			y.setError((short) 6);
			return;
		}
		switch (impl.id) {
		case 144: { // DDB
			double factor = given4 ? a[first + 4].number : 2;
			if (per < 1 || per > life || factor <= 0) {
				y.setError((short) 6);
				return;
			}
			for (int p = 1; p <= per; p++) {
				// Example: cost 1000, salvage 100, life 5, factor 2 give 400 in period 1 and 240
				// in period 2.
				dep = Math.min((cost - total) * factor / life, Math.max(0, cost - salvage - total));
				total += dep;
			}
			break;
		}
		case 222: { // VDB: each period by declining balance, or straight line once that is more
			double end = a[first + 4].number, factor = given5 ? a[first + 5].number : 2;
			boolean noSwitch = n > 6 && a[first + 6].number != 0;
			if (end < per || end > life || factor <= 0) {
				y.setError((short) 6);
				return;
			}
			double sum = 0;
			for (int p = 0; p < end; p++) {
				double rest = cost - salvage - total;
				dep = Math.min((cost - total) * factor / life, Math.max(0, rest));
				// Switches to straight line over the remaining life once that gives more.
				if (!noSwitch && rest / (life - p) > dep)
					dep = rest / (life - p);
				// the part of the period that lies between start and end
				sum += dep * Math.max(0, Math.min(p + 1, end) - Math.max(p, per));
				total += dep;
			}
			dep = sum;
			break;
		}
		default: { // DB: a fixed rate, rounded to three places, on the value left
			double month = given4 ? a[first + 4].number : 12;
			// A first year of fewer than 12 months allows one extra period at the end.
			if (cost == 0 || per < 1 || month < 1 || month > 12 || per > (month < 12 ? life + 1 : life)) {
				y.setError((short) 6);
				return;
			}
			// Example: cost 1000, salvage 100, life 3 give a rate of 1 - 0.1^(1/3), which rounds
			// to 0.536.
			double rate = MathUtil.roundToDecimals(1 - Math.pow(salvage / cost, 1 / life), 3);
			dep = cost * rate * month / 12;
			for (int p = 2; p <= per; p++) {
				total += dep;
				// A period past the life takes only the months the first year left out.
				dep = (cost - total) * rate * (p > life ? (12 - month) / 12 : 1);
			}
		}
		}
		setResult(y, dep);
	}

	/**
	 * FIXED(number, decimals, no_commas), DOLLAR and USDOLLAR(number, decimals): the number
	 * rounded and formatted as text.
	 */
	private final void formatNumber(FormulaEvaluator ctx, CellRange y, int first, int n) {
		boolean given = n > 1 && ctx.stack[first + 1].type != 0;
		if (!ctx.evalCells(n, first))
			return;
		int decimals = given ? (int) ctx.stack[first + 1].number : 2;
		if (decimals > 127) {
			y.setError((short) 3);
			return;
		}
		y.number = MathUtil.roundToDecimals(y.number, decimals);
		CharBuffer places = new CharBuffer();
		// FIXED with no_commas set uses "0" and so drops the group separators.
		places.appendString(impl.id == 14 && n > 2 && ctx.stack[first + 2].number != 0 ? "0" : "#,##0");
		// Zero or negative decimals add no decimal point; for example, DOLLAR with 2 gives
		// "$#,##0.00;($#,##0.00)".
		if (decimals > 0) {
			places.appendChar('.');
			places.appendRepeated('0', decimals);
		}
		CharBuffer pattern = new CharBuffer();
		if (impl.id == 14)
			pattern.appendBuffer(places);
		else {
			pattern.appendChar('$');
			pattern.appendBuffer(places);
			pattern.appendString(";($");
			pattern.appendBuffer(places);
			pattern.appendChar(')');
		}
		if (!ctx.textFormat.writeTo(ctx.context.progress, pattern, 1)
				|| !ctx.textFormat.format(ctx.context.progress, y, ctx.formatted)) {
			y.setError((short) 3);
			return;
		}
		y.setText(ctx.formatted);
	}

	/**
	 * SUMIF(range, criteria, sum_range): the numbers of sum_range, or of range, in the cells that
	 * stand where the cells of range meet the criteria.
	 */
	private static void sumIf(FormulaEvaluator ctx, CellRange y, CellRange[] stack, int first, int n) {
		CellRange criteria = stack[first + 1];
		// Without sum_range, the numbers are taken from range itself.
		CellRange values = n > 2 ? stack[first + 2] : y;
		criteria.resolve(ctx);
		if ((criteria.type != 1 && criteria.type != 2) || (y.type != 5 && y.type != 6)
				|| (values.type != 5 && values.type != 6) || !y.prepareResize() || !values.prepareResize()) {
			ctx.setError(n, (short) 3);
			return;
		}
		RangeMap cells = ctx.rangeIterator;
		double sum = 0;
		cells.init(y.model, y.left, y.top, y.right, y.bottom);
		if (cells.first()) {
			ctx.criteria.setCriteria(ctx.context.progress, criteria);
			do {
				if (ctx.criteria.matches(cells.cell, ctx.settings.compatible)) {
					// sum_range is read at the same offset from its corner as the matching cell
					// has in range.
					CellRef2 cell = values.model.cellAt(values.left + cells.row - y.left, values.top + cells.col - y.top);
					// Only numeric cells are summed; missing cells and other types add nothing.
					if (cell != null && cell.type == 1)
						sum += cell.number;
				}
			} while (cells.next());
		}
		setResult(y, sum);
	}

	/**
	 * Makes t a table of values: a reference stays a block of its sheet, an array stays as it is,
	 * a single value becomes a one-cell array. False, with the error in t, when it cannot be one.
	 */
	private static boolean table(CellRange t) {
		switch (t.type) {
		case 5:
		case 6:
			return t.prepareResize();
		case 4:
			return false;
		case 7:
		case 8:
			t.setError((short) 3);
			return false;
		default:
			return t.render();
		}
	}

	private static int rows(CellRange t) {
		// For a reference, left and right bound the rows and top and bottom bound the columns.
		return t.type == 9 ? t.values.getRowCount() : t.right - t.left + 1;
	}

	private static int cols(CellRange t) {
		return t.type == 9 ? t.values.getColumnCount() : t.bottom - t.top + 1;
	}

	private static CellContext cellAt(FormulaEvaluator ctx, CellRange t, int row, int col) {
		if (t.type == 9)
			return t.values.getCell(row, col);
		CellRef2 cell = t.model.cellAt(t.left + row, t.top + col);
		// A missing cell reads as the evaluator's blank value.
		return cell != null ? cell : ctx.blankValue;
	}

	/**
	 * Looks for v among the count cells of line (a row when across, else a column) of t: mode 0
	 * the first equal value, mode 1 the last not above v and mode -1 the last not below it in a
	 * sorted line. Returns the position in the line, -1 when none.
	 */
	private static int find(FormulaEvaluator ctx, CellContext v, CellRange t, int line, boolean across, int count, int mode) {
		int found = -1;
		for (int i = 0; i < count; i++) {
			CellContext cell = across ? cellAt(ctx, t, line, i) : cellAt(ctx, t, i, line);
			// Cells of another type are skipped, so a number never matches text.
			if (cell.type != v.type)
				continue;
			int order = cell.compareTo(v);
			if (mode == 0) {
				if (order == 0)
					return i;
			} else if (order * mode <= 0)
				found = i;
			else
				break;
		}
		return found;
	}

	/**
	 * HLOOKUP, VLOOKUP(value, table, index, sorted), MATCH(value, line, type), LOOKUP(value,
	 * line, result) and INDEX(table, row, column, area).
	 */
	private final void lookup(FormulaEvaluator ctx, CellRange y, CellRange[] stack, int first, int n) {
		int id = impl.id;
		if (id == 29) {
			index(ctx, y, stack, first, n);
			return;
		}
		CellRange t = stack[first + 1];
		y.resolve(ctx);
		if (y.type == 4)
			return;
		if (!table(t)) {
			y.copyFrom(t);
			return;
		}
		int mode = 1;
		CellRange a = stack[first + 2];
		if ((id == 101 || id == 102) && n > 3) {
			if (!stack[first + 3].evalBool(ctx)) {
				y.copyFrom(stack[first + 3]);
				return;
			}
			// sorted TRUE gives the nearest match not above v; FALSE gives an exact match.
			mode = stack[first + 3].isTrue() ? 1 : 0;
		} else if (id == 64 && n > 2) {
			if (!a.evalInt(ctx)) {
				y.copyFrom(a);
				return;
			}
			mode = a.number > 0 ? 1 : a.number < 0 ? -1 : 0;
		}
		if (id == 101 || id == 102) {
			boolean across = id == 101;
			if (!a.evalInt(ctx)) {
				y.copyFrom(a);
				return;
			}
			int line = (int) a.number - 1;
			// HLOOKUP searches row 0 across the columns; VLOOKUP searches column 0 down the rows.
			int i = find(ctx, y, t, 0, across, across ? cols(t) : rows(t), mode);
			// An index below 1 gives error 3, one past the table gives error 4, and no match gives
			// error 7.
			if (line < 0)
				y.setError((short) 3);
			else if (line >= (across ? rows(t) : cols(t)))
				y.setError((short) 4);
			else if (i < 0)
				y.setError((short) 7);
			else
				y.assign(across ? cellAt(ctx, t, line, i) : cellAt(ctx, t, i, line));
			return;
		}
		// The search runs along the longer side; a square table is searched down.
		boolean across = cols(t) > rows(t);
		// MATCH takes only a single row or column.
		if (id == 64 && rows(t) > 1 && cols(t) > 1) {
			y.setError((short) 7);
			return;
		}
		int i = find(ctx, y, t, 0, across, across ? cols(t) : rows(t), mode);
		if (i < 0) {
			y.setError((short) 7);
			return;
		}
		if (id == 64) {
			y.setInt(i + 1);
			return;
		}
		// LOOKUP: the result stands at the same place of the result line, else of the table's last
		CellRange r = t;
		if (n > 2) {
			if (!table(a)) {
				y.copyFrom(a);
				return;
			}
			r = a;
			across = cols(r) > rows(r);
		}
		if (i >= (across ? cols(r) : rows(r)))
			y.setError((short) 7);
		else if (across)
			y.assign(cellAt(ctx, r, r == t ? rows(r) - 1 : 0, i));
		else
			y.assign(cellAt(ctx, r, i, r == t ? cols(r) - 1 : 0));
	}

	/**
	 * INDEX(table, row, column, area): the cell, or with row or column 0 the whole column or row,
	 * of a reference, or the value of an array. A table of one row takes a single index as the
	 * column.
	 */
	private static void index(FormulaEvaluator ctx, CellRange y, CellRange[] stack, int first, int n) {
		if (!ctx.evalCells(n - 1, first + 1)) {
			y.copyFrom(stack[first + 1]);
			return;
		}
		int row = (int) stack[first + 1].number, col = n > 2 ? (int) stack[first + 2].number : 0;
		if (n > 3 && y.type == 7) {
			int area = (int) stack[first + 3].number;
			// The area picks one of the snapshot's ranges, counting from 1.
			if (area < 1 || area > y.snapshot.size()) {
				y.setError((short) 4);
				return;
			}
			y.setRangeFrom(y.snapshot.sheet, y.snapshot.getCell(area - 1));
		}
		if (!table(y))
			return;
		// With one row and no column argument, the single index counts columns.
		if (n < 3 && rows(y) == 1) {
			col = row;
			row = 1;
		}
		if (row < 0 || col < 0 || row > rows(y) || col > cols(y)) {
			y.setError((short) 4);
			return;
		}
		if (y.type == 9) {
			if (row == 0 && rows(y) > 1 || col == 0 && cols(y) > 1)
				y.setError((short) 3);
			else
				y.assign(y.values.getCell(Math.max(row, 1) - 1, Math.max(col, 1) - 1));
			return;
		}
		// Row 0 spans every row and column 0 every column; a single cell becomes a cell reference.
		int r1 = row == 0 ? y.left : y.left + row - 1, r2 = row == 0 ? y.right : r1;
		int c1 = col == 0 ? y.top : y.top + col - 1, c2 = col == 0 ? y.bottom : c1;
		if (r1 == r2 && c1 == c2)
			y.setCell(y.model, r1, c1);
		else
			y.setRange(y.model, r1, c1, r2, c2);
	}

	/**
	 * OFFSET(reference, rows, columns, height, width): the block moved by rows and columns, as
	 * high and wide as the reference unless height and width are given.
	 */
	private static void offset(FormulaEvaluator ctx, CellRange y, CellRange[] stack, int first, int n) {
		if (y.type != 5 && y.type != 6) {
			if (y.type != 4)
				y.setError((short) 3);
			return;
		}
		boolean high = n > 3 && stack[first + 3].type != 0, wide = n > 4 && stack[first + 4].type != 0;
		if (!y.prepareResize() || !ctx.evalCells(n - 1, first + 1)) {
			ctx.invalidArgs(n);
			return;
		}
		int height = high ? (int) stack[first + 3].number : rows(y);
		int width = wide ? (int) stack[first + 4].number : cols(y);
		int r1 = y.left + (int) stack[first + 1].number, c1 = y.top + (int) stack[first + 2].number;
		int r2 = r1 + height - 1, c2 = c1 + width - 1;
		// A negative height or width counts back from the start, hence the min and max on both
		// corners.
		if (height == 0 || width == 0 || Math.min(r1, r2) < 0 || Math.min(c1, c2) < 0
				|| Math.max(r1, r2) > 0x3fffffff || Math.max(c1, c2) > 0x7fff)
			y.setError((short) 4);
		else if (r1 == r2 && c1 == c2)
			y.setCell(y.model, r1, c1);
		else
			y.setRange(y.model, r1, c1, r2, c2);
	}

	/**
	 * INDIRECT(text): the cell or block that the text names in A1 style, on the sheet before a
	 * '!' or else on the formula's own sheet.
	 */
	private static void indirect(FormulaEvaluator ctx, CellRange y) {
		if (!y.evalString(ctx))
			return;
		String text = y.text.toString();
		AxisMetrics sheet = ctx.sheet;
		int bang = text.lastIndexOf('!');
		if (bang >= 0) {
			String name = text.substring(0, bang);
			if (name.length() > 1 && name.charAt(0) == '\'')
				name = name.substring(1, name.length() - 1);
			int i = ctx.book.findSheet(name);
			sheet = i < 0 ? null : ctx.book.getSheet(i);
		}
		CharScanner scanner = ctx.context.progress.obtainText(text.substring(bang + 1));
		Rect rect = new Rect();
		// The whole text after '!' must parse; any characters left over give error 4.
		boolean found = sheet != null && new RefParser().parse(scanner, rect, true) && scanner.remaining() == 0;
		// The scanner is handed back before the result is set, whether or not parsing succeeded.
		ctx.context.progress.release(scanner);
		if (!found)
			y.setError((short) 4);
		else if (rect.firstCol() == rect.lastCol() && rect.firstRow() == rect.lastRow())
			y.setCell(sheet, rect.firstCol(), rect.firstRow());
		else
			y.setRange(sheet, rect.firstCol(), rect.firstRow(), rect.lastCol(), rect.lastRow());
	}

	/**
	 * ADDRESS(row, column, kind, a1, sheet): the reference as text; kind 1 is absolute, 2 an
	 * absolute row, 3 an absolute column and 4 relative.
	 */
	private static void address(FormulaEvaluator ctx, CellRange y, CellRange[] stack, int first, int n) {
		boolean kindGiven = n > 2 && stack[first + 2].type != 0;
		boolean a1 = true;
		if (n > 3 && stack[first + 3].type != 0) {
			if (!stack[first + 3].evalBool(ctx)) {
				y.copyFrom(stack[first + 3]);
				return;
			}
			a1 = stack[first + 3].isTrue();
		}
		// Only the first three arguments must be numbers; the sheet must be text.
		if (!ctx.evalCells(Math.min(n, 3), first) || n > 4 && !stack[first + 4].evalString(ctx)) {
			ctx.invalidArgs(n);
			return;
		}
		int row = (int) y.number, col = (int) stack[first + 1].number;
		int kind = kindGiven ? (int) stack[first + 2].number : 1;
		if (row < 1 || col < 1 || kind < 1 || kind > 4) {
			y.setError((short) 3);
			return;
		}
		// Kinds 1 and 2 make the row absolute; kinds 1 and 3 make the column absolute.
		boolean absRow = kind <= 2, absCol = kind == 1 || kind == 3;
		CharBuffer out = new CharBuffer();
		if (n > 4) {
			out.appendBuffer(stack[first + 4].text);
			out.appendChar('!');
		}
		if (a1) {
			if (absCol)
				out.appendChar('$');
			Workbook.appendColumnName(col - 1, out);
			if (absRow)
				out.appendChar('$');
			out.appendInt(row);
		} else {
			// Relative parts are bracketed; for example, row 2, column 3, kind 4 gives R[2]C[3].
			out.appendString(absRow ? "R" + row : "R[" + row + "]");
			out.appendString(absCol ? "C" + col : "C[" + col + "]");
		}
		y.setText(out);
	}
}
