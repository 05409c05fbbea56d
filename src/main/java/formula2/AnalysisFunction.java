package formula2;

import com.mirafen.util.CellContext;
import com.mirafen.util.CellMatrix;
import com.mirafen.util.CharBuffer;
import com.mirafen.util.ThreadContext;
import com.mirafen.util.DateTimeValue;

public class AnalysisFunction extends FormulaFunction
{
    /**
     * Creates one instance for each of the 35 variant codes and gives each its function name, its
     * minimum and maximum argument counts and flags 4128. evaluateAt relies on these bounds; for
     * example, DEC2BIN reads a places count only when numParams is 2.
     */
    AnalysisFunction()
    {
        AnalysisFunction function;

        // Every base-conversion function whose input is a digit string gets bit 32 on parameter 1,
        // the argument that Bin2dec resolves on its own and that may therefore arrive as text or
        // as a number.
        function = new AnalysisFunction(BIN2DEC, "", 1, 1);
        function.setArgBits(1, (short) 32);
        function.flags = 4128;
        function = new AnalysisFunction(BIN2HEX, "", 1, 2);
        function.setArgBits(1, (short) 32);
        function.flags = 4128;
        function = new AnalysisFunction(BIN2OCT, "", 1, 2);
        function.setArgBits(1, (short) 32);
        function.flags = 4128;
        
        // CONVERT takes exactly three arguments: the number, the source unit text and the target
        // unit text.
        new AnalysisFunction(CONVERT, "Convert", 3, 3).flags = 4128;
        
        // The DEC2 functions take a number and an optional places count, and ctx.evalArgs
        // evaluates both.
        new AnalysisFunction(DEC2BIN, "", 1, 2).flags = 4128;
        
        new AnalysisFunction(DEC2HEX, "", 1, 2).flags = 4128;
        
        new AnalysisFunction(DEC2OCT, "", 1, 2).flags = 4128;
        
        // DELTA and GESTEP allow the second argument to be left out, in which case it counts as 0.
        new AnalysisFunction(DELTA, "Delta", 1, 2).flags = 4128;

        new AnalysisFunction(DOLLARDE, "Dollarde", 2, 2).flags = 4128;

        new AnalysisFunction(DOLLARFR, "Dollarfr", 2, 2).flags = 4128;

        new AnalysisFunction(FACTDOUBLE, "FactDouble", 1, 1).flags = 4128;
        
        // FVSCHEDULE(amount, issues)
        function = new AnalysisFunction(FVSCHEDULE, "FVSchedule", 2, 2);
        // Parameter 2 is the rate schedule, which evaluateAt passes to ctx.collect rather than
        // evaluating as a single value, and it gets bit 32.
        function.setArgBits(2, (short) 32);
        function.flags = 4128;
        
        // GCD, LCM and MULTINOMIAL accept one to 29 arguments, all marked as value arguments by
        // setAllValueArgs, and fold them through an accumulator that evaluateAt creates on first
        // use.
        function = new AnalysisFunction(GCD, "", 1, 29);
        function.setAllValueArgs();
        function.flags = 4128;

        new AnalysisFunction(GESTEP, "GEStep", 1, 2).flags = 4128;
        
        // HEX2BIN and HEX2OCT take an optional places count, while HEX2DEC takes only the digit
        // string.
        function = new AnalysisFunction(HEX2BIN, "", 1, 2);
        function.setArgBits(1, (short) 32);
        function.flags = 4128;
        function = new AnalysisFunction(HEX2DEC, "", 1, 1);
        function.setArgBits(1, (short) 32);
        function.flags = 4128;
        function = new AnalysisFunction(HEX2OCT, "", 1, 2);
        function.setArgBits(1, (short) 32);
        function.flags = 4128;
        
        function = new AnalysisFunction(LCM, "", 1, 29);
        function.setAllValueArgs();
        function.flags = 4128;
        
        new AnalysisFunction(MROUND, "MRound", 2, 2).flags = 4128;
        
        function = new AnalysisFunction(MULTINOMIAL, "Multinomial", 1, 29);
        function.setAllValueArgs();
        function.flags = 4128;

        // NETWORKDAYS(date1, date2, date vector)
        function = new AnalysisFunction(NETWORKDAYS, "NetWorkDays", 2, 3);
        // The optional holiday list is parameter 3, read as a whole range through render, so it
        // gets bit 32.
        function.setArgBits(3, (short) 32);
        function.flags = 4128;

        function = new AnalysisFunction(OCT2BIN, "", 1, 2);
        function.setArgBits(1, (short) 32);
        function.flags = 4128;
        function = new AnalysisFunction(OCT2DEC, "", 1, 1);
        function.setArgBits(1, (short) 32);
        function.flags = 4128;
        function = new AnalysisFunction(OCT2HEX, "", 1, 2);
        function.setArgBits(1, (short) 32);
        function.flags = 4128;
        
        new AnalysisFunction(QUOTIENT, "Quotient", 2, 2).flags = 4128;

        // RANDBETWEEN is declared with zero to two arguments, but evaluateAt sets error 7 for any
        // count other than two.
        new AnalysisFunction(RANDBETWEEN, "Randbetween", 0, 2).flags = 4128;

        // SERIESSUM evaluates its first three arguments as values; the fourth, the coefficient
        // range, is rendered as a matrix and gets bit 32.
        function = new AnalysisFunction(SERIESSUM, "SeriesSum", 4, 4);
        function.setArgBits(4, (short) 32);
        function.flags = 4128;

        new AnalysisFunction(SQRTPI, "SqrtPI", 1, 1).flags = 4128;

        // WEEKNUM takes a date and an optional return type, and evaluateAt accepts that type only
        // as 1 or 2.
        new AnalysisFunction(WEEKNUM, "", 1, 2).flags = 4128;

        // WORKDAY(startDate, numDays, dateVector)
        function = new AnalysisFunction(WORKDAY, "Workday", 2, 3);
        // Parameter 3 of WORKDAY is the holiday range, which evaluateAt renders and
        // removeDuplicateDates cleans.
        function.setArgBits(3, (short) 32);
        function.flags = 4128;

        // XIRR(values, dates, guess)
        function = new AnalysisFunction(XIRR, "Xirr", 2, 3);
        // Both the value range and the date range of XIRR get bit 32, since both are rendered into
        // matrices. The optional third argument, the guess, is evaluated as a plain value.
        function.setArgBits(1, (short) 32);
        function.flags = 4128;
        function.setArgBits(2, (short) 32);
        
        // XNPV evaluates its first argument, the rate, with evalArgs(1) and renders parameters 2
        // and 3, the value and date ranges.
        function = new AnalysisFunction(XNPV, "", 3, 3);
        function.setArgBits(2, (short) 32);
        function.setArgBits(3, (short) 32);
        function.flags = 4128;
        
        new AnalysisFunction(ISEVEN, "IsEven", 1, 1).flags = 4128;
        
        new AnalysisFunction(ISODD, "", 1, 1).flags = 4128;
        
        new AnalysisFunction(SQLREQUEST, "SQL.Request", 4, 5).flags = 4128;
    }

    /**
     * Passes the name and argument bounds to FormulaFunction together with the fixed values true
     * and 255, and stores the variant that picks the branch in evaluateAt.
     */
    public AnalysisFunction(byte variant, String name, int minParams, int maxParams)
    {
        super(name, true, 255, minParams, maxParams);
        
        this.variant = variant;
    }

    /**
     * Converts the digit string or number in the top slot from the given base into a number in the
     * same slot and returns true on success. A false return leaves an error in the slot or keeps
     * the type 4 value it resolved to. At most ten digits are accepted, and a ten-digit input
     * whose first digit is at least base / 2 is read as two's complement, so base 2 covers -512 to
     * 511. minVal and maxVal then limit the result, which lets HEX2BIN and OCT2BIN reject values
     * that would not fit in ten binary digits.
     */
    private static boolean Bin2dec(FormulaEvaluator ctx, int base, long minVal, long maxVal)
    {
        CellRange arg = ctx.top;
        
        // An empty slot before resolving gives error 7, while an empty value after resolving
        // becomes 0 further down.
        if (arg.type == 0) {
            arg.setError((short) 7);
            return false;
        }
    
        arg.resolve(ctx);
    
        // For numeric input, the decimal digits of the number are read as digits of base, so 1010
        // with base 2 gives 10.
        if (arg.type == 1)
        {
            // Negative and fractional numbers are not digit strings and give error 6.
            if (arg.number < 0) {
                arg.setError((short) 6);
                return false;
            }
    
            long bin = (long)arg.number;
            // process a numeric argument
            if (arg.number != (double)bin) {
                arg.setError((short) 6);
                return false;
            }
    
            // arg.number is reused as the accumulator, and factor is the place value base^d of the
            // digit being read.
            arg.number = 0;
            double factor = 1;
    
            final int maxDigits = 10;
            final long bin1       = bin;
            // startUnity is the smallest ten-digit decimal whose leading digit is base / 2, for
            // example 1000000000 for base 2 and 8000000000 for base 16. format is true for a
            // negative two's-complement input, whose lower digits must be complemented.
            final long startUnity = base / 2 * 1000000000L;
            final boolean format = bin1 >= startUnity;
    
            int d = 0;
            // Walks the decimal digits from the right, at most ten of them, and stops early once
            // bin reaches 0.
            for (; d < maxDigits && bin > 0; ++d, bin /= 10, factor *= base)
            {
                long part = bin % 10;
                // A decimal digit that is not a digit of base, such as 2 in base 2, gives error 6.
                if (part >= base) {
                    arg.setError((short) 6);
                    return false;
                }
    
                // The tenth digit carries the sign: it is complemented within the upper half and
                // the value becomes -(sum + 1). Tracing 1111111111 in base 2, the nine lower ones
                // complement to 0, the top digit maps to 0 and the result is -(0 + 1) = -1, while
                // 1000000000 gives -(511 + 1) = -512.
                if (d == maxDigits - 1 && part >= base / 2)
                {
                    part = base / 2 - 1 - (part - base / 2);
                    arg.number += part * factor;
                    arg.number = -(arg.number + 1);
                    continue;
                }
    
                if (format) {
                    part = base - 1 - part;
                }
                arg.number += (double)part * factor;
            }
    
            // Digits still left in bin mean more than ten were given. That case, like a result
            // outside minVal..maxVal, gives error 6.
            if (bin > 0 ||
                (arg.number < minVal) || (arg.number > maxVal))
            {
                arg.setError((short) 6);
                return false;
            }
            return true;
        }
    
        // For text input, the characters must be upper- or lower-case digits of base, one to ten
        // of them.
        if (arg.type == 2)
        {
            CharBuffer str = arg.text;
            int maxDigits = 10;
            int len = str.size();
            if (len > maxDigits || len == 0) {
                arg.setError((short) 6);
                return false;
            }
    
            //first char is the sign digit
            char c = str.buffer[0];
            int sign = "0123456789ABCDEF".indexOf(c, 0);
            if (sign == -1) {
                // The lower-case table is searched from index 10, so only a to f are found there,
                // mapping to 10 to 15. Decimal digits were already matched by the upper-case
                // table.
                sign = "0123456789abcdef".indexOf(c, 10);
            }
            // As in the numeric path, a full ten-character string whose sign digit is at least
            // base / 2 is negative.
            boolean format = len == maxDigits && sign >= base / 2;
    
            double factor = 1;
            double val = 0;
            int i = len;
    
            // Reads from the last character, the least significant, so factor grows by base at
            // each step.
            while (i-- > 0)
            {
                c = str.buffer[i];
                int digit;
                // Characters outside both tables give error 6, as do digits too large for base,
                // such as 8 in octal.
                if ((digit = "0123456789ABCDEF".indexOf(c, 0)) == -1 &&
                    (digit = "0123456789abcdef".indexOf(c, 10)) == -1 || digit >= base)
                {
                    arg.setError((short) 6);
                    return false;
                }
    
                // Sign handling matches the numeric path: "FFFFFFFFFF" in base 16 gives nine
                // complemented zeros, a top digit of 0 and a result of -1.
                if (i == 0 && str.size() == maxDigits && digit >= base / 2)
                {
                    digit = base / 2 - 1 - (digit - base / 2);
                    val += digit * factor;
                    val = -(val + 1);
                }
                else if (format) {
                    val += (base - 1 - digit) * factor;
                }
                else {
                    val += digit * factor;
                }
    
                factor *= base;
            }
    
            // Checks the result against the caller's limits; HEX2BIN, for example, passes -512 to
            // 511 so the value still fits in ten binary digits.
            if (val < minVal ||
                val > maxVal)
            {
                arg.setError((short) 6);
                return false;
            }
            // On success the slot becomes a number holding the parsed value.
            arg.type = 1;
            arg.number = val;
            return true;
        }
    
        // For a value that is neither number nor text, an empty value counts as 0 and succeeds, a
        // type 4 value is kept and reported as failure, and anything else becomes error 3.
        if (arg.type == 0) {
            arg.type = 1;
            arg.number = 0.0;
        }
        else {
            if (arg.type != 4) {
                arg.setError((short) 3);
                return false;
            }
            if (arg.type == 4) {
                return false;
            }
        }
        return true;
    }

    /**
     * Prepares the holiday matrix of NETWORKDAYS or WORKDAY in place by flooring every cell to a
     * whole date serial or setting it to -1. -1 marks empty cells, dates on weekday 1 or 7 and
     * repeats of an earlier cell, so the callers' range counts skip them. dtv is only a scratch
     * date, and each caller passes a DateTimeValue it is not using for its own start or end date.
     * Returns 0, or stops at the first bad cell and returns 3 for one that will not convert to a
     * number or 6 for a serial that setSerialAndDate rejects.
     */
    private static short removeDuplicateDates(FormulaEvaluator ctx, CellRange param, DateTimeValue dtv)
    {
        CellMatrix vec = param.values;
        int rows = vec.getRowCount();
        int cols = vec.getColumnCount();
        for (int i = 0; i < rows; ++i)
        {
            CellContext[] row = vec.getRow(i);
            for (int j = 0; j < cols; ++j)
            {
                CellContext str = row[j];
                // Empty cells become numbers so that the later loops can read .number from every
                // cell.
                if (str.type == 0) {
                    str.type = 1;
                    str.number = -1;
                    continue;
                }
    
                if (!str.toNumber(ctx.context.progress)) {
                    return 3;
                }
    
                // Flooring drops any time of day, so two entries on the same date compare equal
                // below.
                str.number = Math.floor(str.number);
                double t = str.number;
    
                if (!dtv.setSerialAndDate(str.number, 0)) {
                    return 6;
                }
    
                // Dates on weekday 1 or 7 are marked -1 and so never lower the callers' counts.
                if (dtv.weekday == 1 ||
                    dtv.weekday == 7)
                {
                    str.number = -1;
                    continue;
                }
    
                // a date already listed in an earlier cell is marked as ignored
                lab:
                for (int k = 0; k <= i; ++k)
                {
                    CellContext[] row2 = vec.getRow(k);
                    // Scans every cell before (i, j) in row-major order, meaning all rows above
                    // and the cells left of j in row i. Those cells are already floored or set to
                    // -1, so the first copy of a date keeps its value and later copies become -1.
                    for (int l = 0; l < cols && (k != i || l < j); ++l)
                    {
                        if (row2[l].number == t)
                        {
                            str.number = -1;
                            break lab;
                        }
                    }
                }
            }
        }
    
        return 0;
    }

    /**
     * Computes the function chosen by variant over numParams arguments, the first at ctx.top and
     * each later one at prev of the one before. Results and errors are written into ctx.top.
     * Branches that break out of the switch after a failed evalArgs or collector call leave the
     * top slot as that call left it, while the others report their own failures through setError
     * or propagateError.
     */
    public final void evaluateAt(FormulaEvaluator ctx, int numParams)
    {
        switch (variant)
        {
            // Bin2dec writes either the number or an error into the top slot, so its return value
            // needs no further handling.
            case BIN2DEC :
                Bin2dec(ctx, 2, -512, 511);
                return;
    
            case BIN2HEX :
            {
                // The BIN2, HEX2 and OCT2 conversions with a places count share one pattern:
                // evaluate the optional places first, parse the input with Bin2dec, then format it
                // in the target base with writeRadix. Either failure is passed on through
                // propagateError.
                CellRange arg = ctx.top;
                CellRange places = arg.prev;
                if (((numParams < 2) || places.evalValue(ctx)) &&
                    Bin2dec(ctx, 2, -512, 511))
                {
                    // A value of -1 tells writeRadix that no places count was given, so it writes
                    // only the digits needed.
                    int plc = (numParams == 2) ? (int)arg.prev.number : -1;
                    // A places count outside 1 to 10 gives error 6, and writeRadix itself flags a
                    // value that needs more digits than places allows.
                    if (numParams == 2 && (plc <= 0 || plc > 10)) {
                        arg.setError((short) 6);
                        return;
                    }
                    // writeRadix forces ten places for negative values, so they come out as
                    // ten-digit two's-complement hexadecimal.
                    writeRadix(arg, 16, plc);
                    return;
                }
                ctx.propagateError(numParams);
                return;
            }
    
            case BIN2OCT :
            {
                CellRange arg = ctx.top;
                CellRange places = arg.prev;
                if (((numParams < 2) || places.evalValue(ctx)) &&
                    Bin2dec(ctx, 2, -512, 511))
                {
                    int plc = (numParams == 2) ? (int)arg.prev.number : -1;
                    if (numParams == 2 && (plc <= 0 || plc > 10)) {
                        arg.setError((short) 6);
                        return;
                    }
                    writeRadix(arg, 8, plc);
                    return;
                }
                ctx.propagateError(numParams);
                return;
            }
    
            case CONVERT :
            {
                // For CONVERT, arg1 is the number, arg2 the source unit and arg3 the target unit,
                // with both units evaluated as text.
                CellRange arg1 = ctx.top;
                CellRange arg2 = arg1.prev;
                CellRange arg3 = arg2.prev;
                if (arg1.evalValue(ctx) && arg2.evalString(ctx) && arg3.evalString(ctx))
                {
                    CharBuffer buf1 = arg2.text;
                    CharBuffer buf2 = arg3.text;
                    int size1 = buf1.size();
                    int size2 = buf2.size();
                    // An empty unit name gives error 7.
                    if (size1 == 0 || size2 == 0) {
                        arg1.setError((short) 7);
                        return;
                    }
                    // Each unit name is first tried as written, and findPrefixIndex returns -1
                    // when no entry of unitNames matches.
                    int i1 = findPrefixIndex(buf1);
                    int i2 = findPrefixIndex(buf2);
                    double scalar1 = 1;
                    double scalar2 = 1;
                    // An unmatched name of two or more characters may be a scale prefix followed
                    // by a unit. The first character is looked up in prefixChars, its position
                    // picks a factor from prefixScales, and the rest of the name is matched again.
                    // A unit whose digitChars character is '0' does not accept a prefix, so such a
                    // match is dropped.
                    if (i1 == -1 && size1 > 1)
                    {
                        char c = buf1.charAt2(0);
                        int unit = prefixChars.indexOf(0, c);
                        if (unit >= 0)
                        {
                            scalar1 = prefixScales[unit];
                            // right(size1 - 1) keeps the last size1 - 1 characters, which cuts off
                            // the prefix before the second lookup.
                            buf1.right(size1 - 1);
                            i1 = findPrefixIndex(buf1);
                            if (i1 >= 0 && digitChars.charAt2(i1) == '0') {
                                i1 = -1;
                            }
                        }
                    }
                    // The target unit gets the same prefix handling, but its scale ends up in the
                    // divisor.
                    if (i2 == -1 && size2 > 1)
                    {
                        char c = buf2.charAt2(0);
                        int unit = prefixChars.indexOf(0, c);
                        if (unit >= 0)
                        {
                            scalar2 = prefixScales[unit];
                            buf2.right(size2 - 1);
                            i2 = findPrefixIndex(buf2);
                            if (i2 >= 0 && digitChars.charAt2(i2) == '0') {
                                i2 = -1;
                            }
                        }
                    }
    
                    if (i1 == -1 || i2 == -1 ||
                        i2 < "".charAt(i1) ||
                        i2 > "".charAt(i1))
                    {
                        arg1.setError((short) 7);
                        return;
                    }
                    i2 -= "".charAt(i2);
                    // The result is number × factor × scalar1 / scalar2, plus the additive offset
                    // when the source index lies in the first block of three. With i1 = 0, i2 = 1
                    // and no prefixes, 100 becomes 100 × 1.8 + 32 = 212, and with i1 = 1 and i2 =
                    // 0, 212 becomes 212 × 0.5556 − 17.78 ≈ 100. A source prefix with scale 1000
                    // multiplies the result by 1000.
                    double result = arg1.number * conversionFactors[i1][i2] * scalar1/scalar2 + (i1 > 2 ? 0.0 : conversionOffsets[i1][i2]);
                    arg1.type = 1;
                    arg1.number = result;
                    return;
                }
                ctx.propagateError(numParams);
                return;
            }
    
            case DEC2BIN :
            {
                CellRange arg = ctx.top;
                CellRange places = arg.prev;
                // In the DEC2 branches, evalArgs evaluates the number and the optional places as
                // values, and the switch breaks on failure.
                if (ctx.evalArgs(numParams))
                {
                    int plc = (numParams == 2) ? (int)places.number : -1;
                    // The accepted range is the span of ten two's-complement binary digits, -2^9
                    // to 2^9 - 1.
                    if (arg.number < -512 || arg.number > 511 ||
                        (numParams == 2 && (plc <= 0 || plc > 10)))
                    {
                        arg.setError((short) 6);
                        return;
                    }
                    writeRadix(arg, 2, plc);
                    return;
                }
                break;
            }
    
            case DEC2HEX :
            {
                CellRange arg = ctx.top;
                CellRange places = arg.prev;
                if (ctx.evalArgs(numParams))
                {
                    int plc = (numParams == 2) ? (int)places.number : -1;
                    // The limits here are ±2^39, half of 16^10, which is the span of ten
                    // two's-complement hexadecimal digits.
                    if (arg.number < -549755813888L || arg.number > 549755813887L ||
                        (numParams == 2 && (plc <= 0 || plc > 10)))
                    {
                        arg.setError((short) 6);
                        return;
                    }
                    writeRadix(arg, 16, plc);
                    return;
                }
                break;
            }
    
            case DEC2OCT :
            {
                CellRange arg = ctx.top;
                CellRange places = arg.prev;
                if (ctx.evalArgs(numParams))
                {
                    int plc = (numParams == 2) ? (int)places.number : -1;
                    // The limits ±2^29 are half of 8^10, the span of ten two's-complement octal
                    // digits.
                    if (arg.number < -536870912 || arg.number > 536870911 ||
                        (numParams == 2 && (plc <= 0 || plc > 10)))
                    {
                        arg.setError((short) 6);
                        return;
                    }
                    writeRadix(arg, 8, plc);
                    return;
                }
                break;
            }
    
            case DELTA :
            case GESTEP :
            {
                // DELTA and GESTEP resolve their arguments themselves so that an empty first value
                // can count as 0.
                CellRange arg = ctx.top;
                CellRange arg2 = arg.prev;
                arg.resolve(ctx);
                if (arg.type == 1 || arg.type == 0)
                {
                    double a1 = arg.type == 1 ? arg.number : 0.0;
                    double a2 = 0;
                    if (numParams == 2)
                    {
                        arg2.resolve(ctx);
                        // The second value must be a number: a type 4 value is passed on, an empty
                        // one gives error 7 and any other type gives error 3.
                        if (arg2.type != 1)
                        {
                            if (arg2.type == 4) {
                                ctx.propagateError(2);
                            }
                            else {
                                arg.setError(arg2.type != 0 ? 3 : 7);
                            }
                            return;
                        }
                        a2 = arg2.number;
                    }
    
                    // GESTEP gives 1 when a1 >= a2 and DELTA gives 1 when a1 == a2, otherwise 0.
                    // GESTEP(3, 5) is 0, and DELTA(0) is 1 because the missing second value is 0.
                    double rslt = (variant == GESTEP ? a1 < a2 : a1 != a2) ? 0.0 : 1.0;
                    arg.type = 1;
                    arg.number = rslt;
                    return;
                }
                // A type 4 first value leaves the switch with that value in place, and any other
                // type gives error 3.
                if (arg.type == 4) {
                    break;
                }
                arg.setError(arg.type != 0 ? 3 : 7);
                return;
            }
    
            case DOLLARDE :
            case DOLLARFR :
            {
                // Both arguments are evaluated as numbers. The price is split into an integer part
                // truncated toward zero and a fraction that keeps its sign, so -1.25 gives -1 and
                // -0.25.
                if (!ctx.evalArgs(2)) {
                    break;
                }
                CellRange arg = ctx.top;
                double number = arg.number;
                number = number >= 0 ? Math.floor(number) : Math.ceil(number);
                double fraction = arg.number - number;
    
                // The denominator is truncated to an int; 0 gives error 2 and a negative value
                // gives error 6.
                int denom = (int)arg.prev.number;
                if (denom <= 0) {
                    arg.setError((denom >= 0) ? 2 : 6);
                    return;
                }
    
                //number of decimal places in denominator
                int d = denom != 1 ? (1 + (int)Math.floor(Math.log(denom) * 0.434294481903251)) : 0;
                double rslt;
                // DOLLARDE reads the fraction digits as a count of 1/denom units, so 1.02 with 16
                // gives 0.02 × 100 / 16 = 0.125 and a result of 1.125. DOLLARFR is the inverse:
                // 1.125 with 16 gives 0.125 × 16 / 100 = 0.02 and a result of 1.02.
                if (variant == DOLLARDE) {
                    rslt = fraction * Math.pow(10, d) / denom;
                }
                else {
                    rslt = fraction * denom / Math.pow(10, d);
                }
    
                rslt += number;
                arg.type = 1;
                arg.number = rslt;
                return;
            }
    
            case FACTDOUBLE :
            {
                if (!ctx.evalArgs(1)) {
                    break;
                }
                CellRange arg = ctx.top;
                // The floored argument must lie between 0 and 300, otherwise error 6.
                double number = Math.floor(arg.number);
                if (number > 300 || number < 0) {
                    arg.setError((short) 6);
                    return;
                }
    
                double rslt = 1;
                // Multiplies every second integer downward from n while it is above 1, so 7 gives
                // 7 × 5 × 3 = 105, and 0 or 1 leave the empty product 1.
                for (; number > 1; number -= 2) {
                    rslt *= number;
                }
    
                arg.type = 1;
                arg.number = rslt;
                return;
            }
    
            case FVSCHEDULE :
            {
                // The FvScheduleFunc accumulator is created once per evaluator and reused on later
                // calls.
                if (ctx.fvScheduleFunc == null) {
                    ctx.fvScheduleFunc = new FvScheduleFunc();
                }
    
                CellRange arg = ctx.top;
                if (arg.evalValue(ctx))
                {
                    ((FvScheduleFunc)ctx.fvScheduleFunc).product = arg.number;
                    // The principal is stored in the accumulator before ctx.collect runs over the
                    // remaining numParams - 1 arguments with the top slot's kind plus one. The top
                    // slot then takes the value left in the second slot, through assign.
                    short kind = arg.kind;
                    ctx.collect(ctx.fvScheduleFunc, numParams - 1, kind + 1, false);
                    arg.assign(arg.prev);
                    return;
                }
                break;
            }
    
            case GCD :
            {
                // GCD and LCM share the GcdAccumulator class and are told apart by its constructor
                // flag, true here and false for LCM. Each keeps its own instance on the evaluator,
                // and ctx.collect runs it over all numParams arguments.
                if (ctx.gcdSink == null) {
                    ctx.gcdSink = new GcdAccumulator(true);
                }
                short kind = ctx.top.kind;
                ctx.collect(ctx.gcdSink, numParams, kind, false);
                return;
            }
    
            case HEX2BIN :
            {
                CellRange arg = ctx.top;
                CellRange places = arg.prev;
                // HEX2BIN limits the hexadecimal input to -512..511 so the binary result fits in
                // ten digits.
                if (((numParams < 2) || places.evalValue(ctx)) &&
                    Bin2dec(ctx, 16, -512, 511))
                {
                    int plc = (numParams == 2) ? (int)arg.prev.number : -1;
                    if (numParams == 2 && (plc <= 0 || plc > 10)) {
                        arg.setError((short) 6);
                        return;
                    }
                    writeRadix(arg, 2, plc);
                    return;
                }
                ctx.propagateError(numParams);
                return;
            }
    
            case HEX2DEC :
                // HEX2DEC allows the full ten-digit two's-complement range of base 16, which is
                // ±2^39.
                Bin2dec(ctx, 16, -549755813888L, 549755813887L);
                return;
    
            case HEX2OCT :
            {
                CellRange arg = ctx.top;
                CellRange places = arg.prev;
                // Ten octal digits span ±2^29, so the hexadecimal input is limited to that range.
                if (((numParams < 2) || places.evalValue(ctx)) &&
                    Bin2dec(ctx, 16, -536870912, 536870911))
                {
                    int plc = (numParams == 2) ? (int)arg.prev.number : -1;
                    if (numParams == 2 && (plc <= 0 || plc > 10)) {
                        arg.setError((short) 6);
                        return;
                    }
                    writeRadix(arg, 8, plc);
                    return;
                }
                ctx.propagateError(numParams);
                return;
            }
     
            case LCM :
            {
                // This is a separate instance from gcdSink, built with false, so GCD and LCM state
                // never mix.
                if (ctx.lcmSink == null) {
                    ctx.lcmSink = new GcdAccumulator(false);
                }
                short kind = ctx.top.kind;
                ctx.collect(ctx.lcmSink, numParams, kind, false);
                return;
            }
    
            case MROUND :
            {
                // Both arguments are evaluated as numbers, and the switch breaks on failure.
                if (!ctx.evalArgs(numParams)) {
                    break;
                }
                CellRange arg = ctx.top;
                CellRange multiple = arg.prev;
                double rslt;
                double number  = arg.number;
                double multval = multiple.number;
                // A number and multiple with opposite signs give error 6, while zero on either
                // side passes.
                if (multval * number < 0)
                {
                    arg.setError((short) 6);
                    return;
                }
    
                // Rounds to the nearest multiple by flooring the quotient and stepping up when the
                // remainder is about half the multiple or more. The limit sits just below 0.5, so
                // a ratio computed as barely under one half still rounds up. For MROUND(10, 3),
                // floor(3.33) = 3 and the remainder 1 gives 1/3, which is below the limit, so the
                // result is 9. MROUND(-10, -3) likewise gives 3 with remainder -1, so -9.
                if (multval != 0)
                {
                    double absMultiple = multval;
                    rslt = Math.floor(number / absMultiple);
                    double remainder = number - (rslt * absMultiple);
                    if (remainder / absMultiple >= 0.49999999999999906) {
                        rslt += 1;
                    }
                    rslt *= multval;
                }
                else {
                    // A multiple of 0 gives 0 whatever the number.
                    rslt = 0;
                }
    
                arg.type = 1;
                arg.number = rslt;
                return;
            }
    
            case MULTINOMIAL :
            {
                // A Collector is created once per evaluator, and evaluate gathers all numParams
                // arguments into arg.values. A type 4 result leaves the switch.
                if (ctx.collector == null) {
                    ctx.collector = new Collector();
                }
    
                CellRange arg = ctx.top;
                ((Collector)ctx.collector).evaluate(
                    ctx, arg, arg.kind, numParams);
                if (arg.type == 4) {
                    break;
                }
    
                double rslt = 0;
                double numSum   = 0;
    
                {
                    // Only row 0 of the collected matrix is read, from its last column down.
                    int i = arg.values.getColumnCount();
                    CellContext[] data = arg.values.getRow(0);
                    while (i-->0)
                    {
                        // A value that does not convert gives error 3, or, for a type 4 value, the
                        // value's own code, which is held in its number.
                        if (!data[i].toNumber(ctx.context.progress))
                        {
                            arg.setError(data[i].type != 4 ? (short)3 : (short)data[i].number);
                            return;
                        }
    
                        // Values are truncated to whole numbers. Negatives give error 6, and zeros
                        // add nothing to either sum.
                        long number = (long)data[i].number;
                        if (number < 0) {
                            arg.setError((short) 6);
                            return;
                        }
    
                        numSum += number;
                        if (number > 0) {
                            rslt += ChartModelBase.logGamma(number + 1);
                        }
                    }
                }
    
                // Forms exp(logGamma(sum + 1) − Σ logGamma(n + 1)). With logGamma as the log of
                // the gamma function this equals (Σn)! / Πn!, so the values 2 and 3 give 5! / (2!
                // × 3!) = 10. Working in logs keeps the factorials from overflowing before the
                // division.
                rslt = Math.exp(ChartModelBase.logGamma(numSum + 1) - rslt);
    
                arg.type = 1;
                arg.number = rslt;
                return;
            }
    
            case NETWORKDAYS :
            {
                // Only the two dates are evaluated as values here; the holiday range is rendered
                // separately below.
                if (!ctx.evalArgs(2)) {
                    break;
                }
                CellRange arg1  = ctx.top;
                CellRange arg2  = arg1.prev;
                CellRange arg3  = numParams != 3 ? null : arg2.prev;
                // Dates are floored to whole serials. A reversed pair is swapped, and factor
                // records the sign so the count comes out negative.
                double  start = Math.floor(arg1.number);
                double  end   = Math.floor(arg2.number);
                double  factor    = 1;
                if (start > end) {
                    factor = -1;
                    double temp = start;
                    start = end;
                    end = temp;
                }
                // errorCode stays 6 unless removeDuplicateDates reports a code of its own.
                short   errorCode = 6;
                if (numParams == 3 && !arg3.render()) {
                    ctx.propagateError(numParams);
                    return;
                }
    
                // Start and end go into scratchTokens and colTokens, so the holiday cleaning uses
                // the third scratch object, nameTokens, and leaves their weekdays intact. Invalid
                // dates give error 6.
                if (ctx.scratchTokens.setSerialAndDate(start, 0) &&
                    ctx.colTokens.setSerialAndDate(end, 0) &&
                    (arg3 == null || (errorCode = removeDuplicateDates(ctx, arg3, ctx.nameTokens)) == 0))
                {
                    // Each whole week contributes five days, computed with integer division, so a
                    // 20-day span gives 20 / 7 × 5 = 10. A correction for the leftover days is
                    // then read from a character table indexed by (start weekday − 1) × 7 + (end
                    // weekday − 1).
                    int rslt = (int)(end - start) / 7 * 5 + ("".charAt((ctx.scratchTokens.weekday - 1) * 7 + (ctx.colTokens.weekday - 1)) - '0');
                    // Each cleaned holiday between start and end inclusive removes one day, and
                    // cells that removeDuplicateDates set to -1 are left out.
                    if (arg3 != null)
                    {
                        CellMatrix vec = arg3.values;
                        int rows = vec.getRowCount();
                        int cols = vec.getColumnCount();
                        for (int i = 0; i < rows; ++i)
                        {
                            CellContext[] row = vec.getRow(i);
                            for (int j = 0; j < cols; ++j)
                            {
                                double s = row[j].number;
                                if (s <= end && s >= start) {
                                    --rslt;
                                }
                            }
                        }
                    }
                    arg1.type = 1;
                    // factor restores the negative sign for a reversed pair.
                    arg1.number = factor * rslt;
                    return;
                }
                arg1.setError(errorCode);
                return;
            }
    
            case WORKDAY :
            {
                // WORKDAY evaluates the start date and day count as values, and the holiday range
                // is rendered below.
                if (!ctx.evalArgs(2)) {
                    break;
                }
                CellRange arg1  = ctx.top;
                CellRange arg2  = arg1.prev;
                CellRange arg3  = numParams != 3 ? null : arg2.prev;
                double  start = Math.floor(arg1.number);
                // The day count is truncated toward zero, and a negative count moves backwards.
                int     numDays = (int)arg2.number;
                short   errorCode = 6;
                if (numParams == 3 && !arg3.render()) {
                    ctx.propagateError(numParams);
                    return;
                }
    
                // scratchTokens keeps the start weekday needed for the offset lookup, so the
                // holidays are cleaned with colTokens instead.
                if (ctx.scratchTokens.setSerialAndDate(start, 0) &&
                    (arg3 == null || (errorCode = removeDuplicateDates(ctx, arg3, ctx.colTokens)) == 0))
                {
                    // A count of 0 returns the floored start date without looking at holidays.
                    if (numDays == 0) {
                        arg1.type = 1;
                        arg1.number = start;
                        return;
                    }
                    CellMatrix vec = null;
                    int rows = 0;
                    int cols = 0;
                    double holidays = 0;
                    if (arg3 != null) {
                        vec = arg3.values;
                        rows = vec.getRowCount();
                        cols = vec.getColumnCount();
                        // The first pass assumes every holiday cell lies in the range, and later
                        // passes replace this guess with the real count.
                        holidays = rows * cols;
                    }
                    // repeat until the count of dates inside the range stops changing
                    double prevHolidays = holidays + 1;
                    double date = start;
                    // prevHolidays starts one above holidays, so at least one pass runs. Without
                    // holidays, that single pass computes the date, sets prevHolidays to 0 and
                    // ends the loop.
                    while (holidays != prevHolidays)
                    {
                        // The target is pushed out by the current holiday count in the direction
                        // of travel, and each group of five working days spans seven calendar
                        // days. A count of 7 gives 7 calendar days plus a rest of 2, and Java's
                        // truncating division turns -7 into -7 and -2, so rest is never positive
                        // for a backward count.
                        int days = (int)(numDays + (numDays >= 0 ? holidays : -holidays));
                        int weeks = days / 5 * 7;
                        int rest = days % 5;
                        int offset;
                        // The calendar offset for the rest comes from a character table indexed by
                        // (start weekday − 1) × 5 and the rest. Going backwards, − rest turns the
                        // non-positive rest into a forward step through the table.
                        if (numDays < 0) {
                            offset = weeks - ("".charAt((ctx.scratchTokens.weekday - 1) * 5 - rest) - '0' - 2);
                        }
                        else {
                            offset = weeks + ("".charAt((ctx.scratchTokens.weekday - 1) * 5 + rest) - '0' - 2);
                        }
                        date = start + offset;
                        prevHolidays = holidays;
                        if (vec != null)
                        {
                            // Holidays are counted strictly after the start and up to the
                            // candidate date, with the bounds swapped for a backward count.
                            double low = start;
                            double high = date;
                            if (high < low) {
                                double temp = low;
                                low = high;
                                high = temp;
                            }
                            // Cells outside the current range are marked -1, so later passes skip
                            // them.
                            holidays = 0;
                            for (int i = 0; i < rows; ++i)
                            {
                                CellContext[] row = vec.getRow(i);
                                for (int j = 0; j < cols; ++j)
                                {
                                    double s = row[j].number;
                                    if (s > low && s <= high) {
                                        holidays += 1;
                                    }
                                    else if (s != -1) {
                                        row[j].number = -1;
                                    }
                                }
                            }
                        }
                    }
                    // The final date must still be a valid serial, otherwise error 6.
                    if (!ctx.scratchTokens.setSerialAndDate(date, 0)) {
                        arg1.setError((short) 6);
                        return;
                    }
                    arg1.type = 1;
                    arg1.number = date;
                    return;
                }
                arg1.setError(errorCode);
                return;
            }
    
            case WEEKNUM :
            {
                // WEEKNUM evaluates the date and the optional return type as values.
                if (!ctx.evalArgs(numParams)) {
                    break;
                }
                CellRange arg1 = ctx.top;
                double date = Math.floor(arg1.number);
                // The return type defaults to 1, and anything but 1 or 2, or an invalid date,
                // gives error 6.
                int minParams = numParams != 1 ? (int)arg1.prev.number : 1;
                if ((minParams == 1 || minParams == 2) && ctx.scratchTokens.setSerialAndDate(date, 0))
                {
                    // The weekday of the date is saved before scratchTokens is moved to January 1
                    // of the same year, because that move reuses the same object.
                    short sc = ctx.scratchTokens.weekday;
                    ctx.scratchTokens.month = 1;
                    ctx.scratchTokens.day = 1;
                    ctx.scratchTokens.calcSerial();
                    double start = ctx.scratchTokens.serial;
                    // days is the offset from January 1. Every full seven days add a week, and the
                    // remainder decides whether a week boundary lies in between.
                    int days = (int)(date - start);
                    int rslt = days / 7 + 1;
                    days = days % 7;
                    // For return type 2, weekday 1 counts as 8, so it closes the week instead of
                    // opening it.
                    if (minParams == 2 && sc == 1) {
                        sc = 8;
                    }
                    // If the date's weekday is smaller than the remainder allows, the count
                    // crossed one more week start. With days = 3 and weekday 2 under type 1, 2 − 3
                    // < 1, so the week number rises from 1 to 2.
                    if (sc - days < (minParams == 1 ? 1 : 2)) {
                        ++rslt;
                    }
                    // The week number is written as an integer through setInt.
                    arg1.setInt(rslt);
                    return;
                }
                arg1.setError((short) 6);
                return;
            }
    
            case XIRR :
            {
                // XIRR renders the amounts and dates as matrices and evaluates the optional guess
                // as a value, passing any failure on.
                CellRange arg1 = ctx.top;
                CellRange arg2 = arg1.prev;
                CellRange argg = arg2.prev;
                if (!arg1.render() || !arg2.render() || (numParams >= 3 && !argg.evalValue(ctx))) {
                    ctx.propagateError(numParams);
                    return;
                }
                // Without a third argument the secant search starts at 0.1.
                double guess = numParams >= 3 ? argg.number : 0.1;
    
                CellMatrix vec1 = arg1.values;
                CellMatrix vec2 = arg2.values;
                int rows1 = vec1.getRowCount();
                int cols1 = vec1.getColumnCount();
                int rows2 = vec2.getRowCount();
                int cols2 = vec2.getColumnCount();
                int i = rows1 * cols1;
                int j = rows2 * cols2;
                // Both ranges must hold the same number of cells, though their shapes may differ,
                // and both are walked in row-major order.
                if (i != j) {
                    arg1.setError((short) 6);
                    return;
                }
    
                {
                    int i1 = 0;
                    int j1 = 0;
                    int i2 = 0;
                    int j2 = 0;
                    // This validation pass checks every pair before any present value is computed.
                    CellContext[] row1 = vec1.getRow(i1);
                    CellContext[] row2 = vec2.getRow(i2);
    
                    int firstDate = 0;
                    boolean pmt = false;
                    boolean rcv = false;
                    ThreadContext mi = ctx.context.progress;
                    while (true)
                    {
                        double amt = 0;
                        double date = 0;
                        int day = 0;
                        // When both cells are filled, the amount and date must convert, else error
                        // 3. The date must lie between 0 and 2958466 and, after the first pair,
                        // must not precede the first date, else error 6.
                        if (row1[j1].type != 0 &&
                            row2[j2].type != 0)
                        {
                            if (!row1[j1].toNumber(mi) ||
                                !row2[j2].toNumber(mi))
                            {
                                arg1.setError((short) 3);
                                return;
                            }
                            amt = row1[j1].number;
                            day = (int)row2[j2].number;
                            if (day < 0 || day >= 2958466 ||
                                (!(i1 == 0 && j1 == 0) && day < firstDate))
                            {
                                arg1.setError((short) 6);
                                return;
                            }
                            if (i1 == 0 && j1 == 0) {
                                firstDate = day;
                            }
    
                            // pmt and rcv record whether a positive and a negative amount occur,
                            // and zero amounts count as neither.
                            if (amt > 0) pmt = true;
                            else if (amt < 0) rcv = true;
                        }
                        else if (row1[j1].type != 0 &&
                            !row1[j1].toNumber(mi))
                        {
                            arg1.setError((short) 3);
                            return;
                        }
                        else if (row2[j2].type != 0)
                        {
                            // A date without an amount must still convert and lie in the same
                            // range, but in this case a failure reports error 3.
                            if (!row2[j2].toNumber(mi)) {
                                arg1.setError((short) 3);
                                return;
                            }
    
                            date = row2[j2].number;
                            if (!(date >= 0) || !(date < 2958466)) {
                                arg1.setError((short) 3);
                                return;
                            }
                        }
                        // Each matrix has its own row and column cursor, so a row and a column of
                        // equal length pair up cell by cell. The loop ends when either matrix is
                        // exhausted, which with equal cell counts happens after the last pair.
                        if (++j1 >= cols1)
                        {
                            j1 = 0;
                            if (++i1 >= rows1) break;
                            row1 = vec1.getRow(i1);
                        }
                        if (++j2 >= cols2)
                        {
                            j2 = 0;
                            if (++i2 >= rows2) break;
                            row2 = vec2.getRow(i2);
                        }
                    }
    
                    // A rate exists only when the flows change sign, so both signs are required,
                    // otherwise error 6.
                    if (!pmt || !rcv)
                    {
                        arg1.setError((short) 6);
                        return;
                    }
    
                    // secant iteration on the net present value
                    double g1 = guess;
                    // Runs the secant method on the present value, starting from two rates 0.01
                    // apart and their residuals from xirrResidual.
                    double v1 = g1;
                    double g2 = g1 + 1.0e-2;
                    double v2 = g2;
                    double g0 = (double)0.0;
                    double v0;
                    double delta = (double)1.0e-12;
                    // The search takes at most 100 steps and stops once successive rates differ by
                    // less than 1e-12. The starting rates differ by 0.01, so g0 is assigned at
                    // least once.
                    int count = (int)100;
                    v1 = xirrResidual(vec1, vec2, v1,
                        rows1, cols1, rows2, cols2);
                    v2 = xirrResidual(vec1, vec2, v2,
                        rows1, cols1, rows2, cols2);
    
                    while (count-- > 0 && !(Math.abs(g1 - g2) < delta))
                    {
                        // Equal residuals would make the secant step divide by zero, so they give
                        // error 6.
                        if (v1 == v2)
                        {
                            arg1.setError((short) 6);
                            return;
                        }
                        // The new rate is where the line through (g1, v1) and (g2, v2) crosses
                        // zero.
                        g0 = g2 + ((-v2) / (v1 - v2) * (g1 - g2));
                        // The step is clamped to ±0.1 around g2, which keeps the search from
                        // jumping far from the last rate.
                        if (g0 > g2 + 0.1) g0 = g2 + 0.1;
                        if (g0 < g2 - 0.1) g0 = g2 - 0.1;
                        v0 = xirrResidual(vec1, vec2, g0,
                            rows1, cols1, rows2, cols2);
                        v1 = v2;
                        g1 = g2;
                        v2 = v0;
                        g2 = g0;
                    }
                    // Running out of steps gives error 6.
                    if (count <= 0) {
                        arg1.setError((short) 6);
                        return;
                    }
                    arg1.type = 1;
                    // g0, the last rate computed, is returned as the result.
                    arg1.number = g0;
                    return;
                }
            }
    
            case XNPV :
            {
                CellRange arg1 = ctx.top;
                CellRange arg2 = arg1.prev;
                CellRange arg3 = arg2.prev;
                // For XNPV, the rate is evaluated with evalArgs(1) and the amounts and dates are
                // rendered, with any failure passed on.
                if (!ctx.evalArgs(1) ||
                    !arg2.render() ||
                    !arg3.render())
                {
                    ctx.propagateError(numParams);
                    return;
                }
                double rate = arg1.number;
    
                CellMatrix vec1 = arg2.values;
                CellMatrix vec2 = arg3.values;
                int rows1 = vec1.getRowCount();
                int cols1 = vec1.getColumnCount();
                int rows2 = vec2.getRowCount();
                int cols2 = vec2.getColumnCount();
                int i = rows1 * cols1;
                int j = rows2 * cols2;
                // The amount and date ranges must hold the same number of cells.
                if (i != j)
                {
                    arg1.setError((short) 6);
                    return;
                }
    
                double rslt = 0;
                {
                    int i1 = 0;
                    int j1 = 0;
                    int i2 = 0;
                    int j2 = 0;
                    CellContext[] row1 = vec1.getRow(i1);
                    CellContext[] row2 = vec2.getRow(i2);
    
                    ThreadContext mi = ctx.context.progress;
                    int firstDate = 0;
                    while (true)
                    {
                        // Unlike in XIRR, every cell of both ranges must convert to a number, and
                        // a failure gives error 3.
                        if (!row1[j1].toNumber(mi) || !row2[j2].toNumber(mi))
                        {
                            arg1.setError((short) 3);
                            return;
                        }
    
                        double amt = row1[j1].number;
                        int day = (int)row2[j2].number;
                        // Dates must lie between 0 and 2958466, and none may precede the first
                        // date, otherwise error 6.
                        if (day < 0 || day >= 2958466 ||
                            (!(i1 == 0 && j1 == 0) && day < firstDate))
                        {
                            arg1.setError((short) 6);
                            return;
                        }
                        if (i1 == 0 && j1 == 0) {
                            firstDate = day;
                        }
    
                        day -= firstDate;
                        // Each amount is discounted by (1 + rate)^(days since the first date /
                        // 365), so at rate 0.1 an amount of 1100 one year after the first date
                        // contributes 1000.
                        rslt += amt/Math.pow(1 + rate, day/365.0);
    
                        if (++j1 >= cols1)
                        {
                            j1 = 0;
                            if (++i1 >= rows1) break;
                            row1 = vec1.getRow(i1);
                        }
                        if (++j2 >= cols2)
                        {
                            j2 = 0;
                            if (++i2 >= rows2) break;
                            row2 = vec2.getRow(i2);
                        }
                    }
                }
    
                arg1.type = 1;
                arg1.number = rslt;
                return;
            }
    
            case OCT2BIN :
            {
                // OCT2BIN limits the octal input to -512..511 so the binary output fits in ten
                // digits.
                CellRange arg = ctx.top;
                CellRange places = arg.prev;
                if (((numParams < 2) || places.evalValue(ctx)) &&
                    Bin2dec(ctx, 8, -512, 511))
                {
                    int plc = (numParams == 2) ? (int)arg.prev.number : -1;
                    if (numParams == 2 && (plc <= 0 || plc > 10)) {
                        arg.setError((short) 6);
                        return;
                    }
                    writeRadix(arg, 2, plc);
                    return;
                }
                ctx.propagateError(numParams);
                return;
            }
    
            case OCT2DEC :
                // OCT2DEC accepts the full ten-digit octal two's-complement range, which is ±2^29.
                Bin2dec(ctx, 8, -536870912L, 536870911L);
                return;
    
            case OCT2HEX :
            {
                CellRange arg = ctx.top;
                CellRange places = arg.prev;
                // OCT2HEX uses the same octal range, and writeRadix writes a negative value as ten
                // hexadecimal digits.
                if (((numParams < 2) || places.evalValue(ctx)) &&
                    Bin2dec(ctx, 8, -536870912L, 536870911L))
                {
                    int plc = (numParams == 2) ? (int)arg.prev.number : -1;
                    if (numParams == 2 && (plc <= 0 || plc > 10)) {
                        arg.setError((short) 6);
                        return;
                    }
                    writeRadix(arg, 16, plc);
                    return;
                }
                ctx.propagateError(numParams);
                return;
            }
    
            case QUOTIENT :
            {
                // Both arguments are evaluated as numbers, and a zero divisor gives error 2.
                if (!ctx.evalArgs(numParams)) {
                    break;
                }
                CellRange arg1 = ctx.top;
                CellRange arg2 = arg1.prev;
                double numerator = arg1.number;
                double denominator = arg2.number;
                if (denominator == 0)
                {
                    arg1.setError((short) 2);
                    return;
                }
    
                // The quotient is truncated toward zero, so -7 / 2 = -3.5 gives -3 and 7 / 2 gives
                // 3.
                denominator = numerator / denominator;
                double rslt = denominator >= 0 ? Math.floor(denominator) : Math.ceil(denominator);
                arg1.type = 1;
                arg1.number = rslt;
                return;
            }
    
            case RANDBETWEEN :
            {
                // RANDBETWEEN evaluates its arguments as values and reads arg1 as maxVal and the
                // second argument as minVal.
                if (!ctx.evalArgs(numParams)) {
                    break;
                }
                CellRange arg1 = ctx.top;
                double minVal, maxVal;
                // Only a call with exactly two arguments gets past this point; any other count
                // gives error 7.
                if (numParams == 2)
                {
                    maxVal = arg1.number;
                    minVal = arg1.prev.number;
                    if (minVal < maxVal)
                    {
                        arg1.setError((short) 6);
                        return;
                    }
                }
                else
                {
                    arg1.setError((short) 7);
                    return;
                }
                maxVal = Math.ceil(maxVal);
                minVal = Math.floor(minVal);
                if (minVal < maxVal) {
                    minVal = maxVal;
                }
                maxVal = maxVal - 1;
    
                final double rndMax = 0.9999999999999991;
    
                // After ctx.RAND(), the value at ctx.top.number is taken as the random factor,
                // then scaled by rndMax and the span and rounded up.
                ctx.RAND();
                double rslt = Math.ceil(minVal + ctx.top.number * rndMax * (maxVal - minVal));
                arg1.type = 1;
                arg1.number = rslt;
                return;
            }
    
            case SERIESSUM :
            {
                // x, n and m are evaluated as values, and the coefficient range is rendered
                // separately.
                if (!ctx.evalArgs(3)) {
                    break;
                }
                CellRange arg1 = ctx.top;
                CellRange arg2 = arg1.prev;
                CellRange arg3 = arg2.prev;
                CellRange arg4 = arg3.prev;
                double x   = arg1.number;
                double n   = arg2.number;
                double m   = arg3.number;
                CellRange a  = arg4;
    
                if (!a.render()) {
                    ctx.propagateError(numParams);
                    return;
                }
    
                CellMatrix vec = a.values;
                int k = 0;
                double rslt = 0;
                for (int i = 0; i < vec.getRowCount(); ++i)
                {
                    CellContext[] row = vec.getRow(i);
                    for (int j = 0; j < vec.getColumnCount(); ++j)
                    {
                        // Every coefficient must already be a number; anything else, empty cells
                        // included, gives error 3.
                        if (row[j].type != 1)
                        {
                            arg1.setError((short) 3);
                            return;
                        }
                        // Coefficient k, counted in row-major order, multiplies x^(n + k·m). With
                        // x = 2, n = 1, m = 2 and coefficients 1 and 1, the sum is 2 + 8 = 10.
                        rslt += row[j].number * Math.pow(x, n + (k++) * m);
                    }
                }
    
                arg1.type = 1;
                arg1.number = rslt;
                return;
            }
    
            case SQRTPI :
            {
                // A negative input gives error 6.
                if (!ctx.evalArgs(1)) {
                    break;
                }
                CellRange arg = ctx.top;
                double rslt = arg.number;
                if (rslt < 0)
                {
                    arg.setError((short) 6);
                    return;
                }
                // Returns the square root of x·π, so 1 gives about 1.7725.
                rslt = Math.sqrt(rslt * Math.PI);
                arg.type = 1;
                arg.number = rslt;
                return;
            }
    
            case ISEVEN :
            {
                // ISEVEN and ISODD return a type 3 value holding 1 or 0.
                if (!ctx.evalArgs(1)) {
                    break;
                }
                CellRange arg = ctx.top;
                double x = arg.number;
                long y = 0;
                // Only magnitudes up to 2^53 − 1 are truncated to a long, and larger values keep y
                // = 0 and so count as even. The cast truncates toward zero, so 2.9 tests as 2.
                if (Math.abs(x) <= 9007199254740991.0) {
                    y = (long)x;
                }
                // Testing the low bit also works for negatives, since -3 as a long has its low bit
                // set.
                boolean rslt = (y & 1) == 0;
                arg.type = 3;
                arg.number = rslt ? 1.0 : 0.0;
                return;
            }
    
            case ISODD :
            {
                if (!ctx.evalArgs(1)) {
                    break;
                }
                CellRange arg = ctx.top;
                double x = arg.number;
                long y = 0;
                if (Math.abs(x) <= 9007199254740991.0) {
                    y = (long)x;
                }
                // This is the same test as in ISEVEN, so values beyond 2^53 − 1 are never odd.
                boolean rslt = (y & 1) == 1;
                arg.type = 3;
                arg.number = rslt ? 1.0 : 0.0;
                return;
            }
    
            case SQLREQUEST :
                // not supported, always returns an error
                ctx.top.setError((short) 7);
                return;
        }
    }

    /**
     * These are the variant codes stored in the variant field; each value selects one case of
     * evaluateAt, and one constructor call in the no-argument constructor uses each of them.
     */
    private static final byte BIN2DEC    = 0;
    private static final byte BIN2HEX    = 1;
    private static final byte BIN2OCT    = 2;
    private static final byte CONVERT    = 3;
    private static final byte DEC2BIN    = 4;
    private static final byte DEC2HEX    = 5;
    private static final byte DEC2OCT    = 6;
    private static final byte DELTA      = 7;
    private static final byte DOLLARDE   = 8;
    private static final byte DOLLARFR   = 9;
    private static final byte FACTDOUBLE = 10;
    private static final byte FVSCHEDULE = 11;
    private static final byte GCD        = 12;
    private static final byte GESTEP     = 13;
    private static final byte HEX2BIN    = 14;
    private static final byte HEX2DEC    = 15;
    private static final byte HEX2OCT    = 16;
    private static final byte LCM        = 17;
    private static final byte MROUND     = 18;
    private static final byte MULTINOMIAL = 19;
    private static final byte NETWORKDAYS = 20;
    private static final byte OCT2BIN    = 21;
    private static final byte OCT2DEC    = 22;
    private static final byte OCT2HEX    = 23;
    private static final byte QUOTIENT   = 24;
    private static final byte RANDBETWEEN = 25;
    private static final byte SERIESSUM  = 26;
    private static final byte SQRTPI     = 27;
    private static final byte WEEKNUM    = 28;
    private static final byte WORKDAY    = 29;
    private static final byte XIRR       = 30;
    private static final byte XNPV       = 31;
    private static final byte ISEVEN     = 32;
    private static final byte ISODD      = 33;
    private static final byte SQLREQUEST = 34;
    
    /**
     * Writes the truncated value of arg.number as text in base, using digits 0-9 and A-F. plc is a
     * places count from 1 to 10, or -1 for as many digits as needed. Negative values always get
     * ten digits of two's complement whatever places says, and a value needing more than plc
     * digits gives error 6.
     */
    static private void writeRadix(CellRange arg, int base, int plc)
    {
        long num = (long)arg.number;
        boolean neg = false;
        // -(num + 1) is the magnitude minus one, so -1 becomes 0. Complementing each digit of that
        // below gives ten-digit two's complement, so -1 in base 16 becomes FFFFFFFFFF.
        if (num < 0)
        {
            neg = true;
            num = -(num + 1);
            plc = 10;
        }
    
        // The buffer is sized to plc, or to 10 when no places count is set, and is filled from the
        // right.
        int i = plc <= 0 ? 10 : plc;
        CharBuffer str = arg.beginText(i);
        str.length = i;
        // If beginText hands out a shorter array, it is replaced by one of the needed size.
        if (i > str.buffer.length) str.buffer = new char[i];
        // With a places count the loop fills all plc positions and pads with zeros. Without one it
        // stops when num runs out, except that the first pass (i == 10) always writes a digit, so
        // 0 becomes "0".
        while (i > 0 && (plc > 0 || num > 0 || i == 10))
        {
            int digit = (int)(num % base);
            --i;
            if (neg)
            {
                digit = base - 1 - digit;
                if (plc == 0) {
                    digit += base;
                }
            }
            str.buffer[i] = "0123456789ABCDEF".charAt(digit);
            num /= base;
        }
        if (num > 0)
        {
            //overflow - number does not fit in the result set by places
            arg.setError((short) 6);
        }
        // Without a places count the digits sit at the end of the ten-character buffer, and right
        // keeps only those. Tracing 10 in base 2, the digits 0, 1, 0, 1 land at positions 9 to 6,
        // i ends at 6 and right(4) leaves "1010". With places 3, the same value leaves num = 1
        // after three digits, which is the overflow case above.
        if (plc == -1 && i > 0) {
            int temp = 10 - i;
            str.right(temp);
        }
    }

    /**
     * Returns the net present value at rate v1 of the amounts in vec1, dated by vec2, walking both
     * in row-major order like the validation loop in XIRR. The first pair's date is the reference,
     * and each amount is divided by (1 + v1)^(days since then / 365). At v1 = 0.1, -1000 on the
     * first date and 1100 one year later give -1000 + 1000 = 0, so 0.1 is the root XIRR searches
     * for.
     */
    private static double xirrResidual(CellMatrix vec1, CellMatrix vec2,
        double v1, int rows1, int cols1, int rows2, int cols2)
    {
        int i1 = 0;
        int j1 = 0;
        int i2 = 0;
        int j2 = 0;
        CellContext[] row1 = vec1.getRow(i1);
        CellContext[] row2 = vec2.getRow(i2);

        double v2 = 0;
        // g1 holds the growth factor 1 + rate, the base of every discount power.
        double g1 = 1 + v1;
        int firstDate = 0;
        while (true)
        {
            double amt = row1[j1].number;
            // Dates are truncated to whole days before the difference is taken.
            int date = (int)row2[j2].number;

            if (i1 == 0 && j1 == 0) {
                firstDate = date;
            }

            double v = (date - firstDate) / 365.0;
            v2 += amt/Math.pow(g1, v);

            // The loop stops when either matrix runs out, which XIRR has checked happens after the
            // same number of cells.
            if (++j1 >= cols1)
            {
                j1 = 0;
                if (++i1 >= rows1) break;
                row1 = vec1.getRow(i1);
            }
            if (++j2 >= cols2)
            {
                j2 = 0;
                if (++i2 >= rows2) break;
                row2 = vec2.getRow(i2);
            }
        }

        return v2;
    }

    /**
     * Returns the highest index in unitNames whose entry matches the buffer, or -1 when none does,
     * since that is where the loop counter ends.
     */
    static private short findPrefixIndex(CharBuffer buffer)
    {
        int i;
        for (i = 47; i >= 0; --i)
        {
            if (buffer.matches(unitNames[i])) {
                break;
            }
        }

        return (short)i;
    }
    
    /**
     * Holds the variant code chosen at construction, on which evaluateAt switches.
     */
    byte variant;

    /**
     * These are the unit names that findPrefixIndex looks up, 48 entries index-aligned with the 48
     * rows of conversionFactors. The rows form square blocks of 3, 5, 8, 5, 3, 3, 9, 2, 2 and 8
     * units, and within a block the entries [a][b] and [b][a] are reciprocal, such as 1.8 and
     * 0.5556 in the first block or 10000 and 0.0001 in rows 0x26 and 0x27. The column CONVERT uses
     * is a position within the block.
     */
    static private final CharBuffer unitNames[] = new CharBuffer[] {
   /*   0 */ new CharBuffer(""),
   /*   1 */ new CharBuffer(""),
   /*   2 */ new CharBuffer(""),
   /*   3 */ new CharBuffer(""),
   /*   4 */ new CharBuffer(""),
   /*   5 */ new CharBuffer(""),
   /*   6 */ new CharBuffer(""),
   /*   7 */ new CharBuffer(""),
   /*   8 */ new CharBuffer(""),
   /*   9 */ new CharBuffer(""),
   /*  10 */ new CharBuffer(""),
   /*  11 */ new CharBuffer(""),
   /*  12 */ new CharBuffer(""),
   /*  13 */ new CharBuffer(""),
   /*  14 */ new CharBuffer(""),
   /*  15 */ new CharBuffer("Pica"),
   /*  16 */ new CharBuffer(""),
   /*  17 */ new CharBuffer("day"),
   /*  18 */ new CharBuffer(""),
   /*  19 */ new CharBuffer(""),
   /*  20 */ new CharBuffer("sec"),
   /*  21 */ new CharBuffer(""),
   /*  22 */ new CharBuffer(""),
   /*  23 */ new CharBuffer(""),
   /*  24 */ new CharBuffer(""),
   /*  25 */ new CharBuffer(""),
   /*  26 */ new CharBuffer(""),
   /*  27 */ new CharBuffer(""),
   /*  28 */ new CharBuffer(""),
   /*  29 */ new CharBuffer(""),
   /*  30 */ new CharBuffer(""),
   /*  31 */ new CharBuffer(""),
   /*  32 */ new CharBuffer(""),
   /*  33 */ new CharBuffer(""),
   /*  34 */ new CharBuffer(""),
   /*  35 */ new CharBuffer(""),
   /*  36 */ new CharBuffer(""),
   /*  37 */ new CharBuffer(""),
   /*  38 */ new CharBuffer(""),
   /*  39 */ new CharBuffer(""),
   /*  40 */ new CharBuffer(""),
   /*  41 */ new CharBuffer(""),
   /*  42 */ new CharBuffer(""),
   /*  43 */ new CharBuffer(""),
   /*  44 */ new CharBuffer(""),
   /*  45 */ new CharBuffer(""),
   /*  46 */ new CharBuffer(""),
   /*  47 */ new CharBuffer("")
        };

    // converts count of one unit into the count of another one
    private static final double conversionFactors[][] = {
    /*   00 */ {1.0, 1.8, 1.0},
    /*   01 */ {0.555555555555556, 1.0, 0.555555555555556},
    /*   02 */ {1.0, 1.8, 1.0},
    /*   03 */ {1.0, 6.852177964766101e-05, 0.00220462262184878, 6.02213665167516E23, 0.0352739619495804},
    /*   04 */ {14593.900000000001, 1.0, 32.17404208099881, 8.788646008088209E27, 514.784673295982},
    /*   05 */ {453.59237, 0.031080956427000303, 1.0, 2.7315952362971997E26, 16.0},
    /*   06 */ {1.6605402e-24, 1.13783169680483e-28, 3.66086448940929e-27, 1.0, 5.85738318305486e-26},
    /*   07 */ {28.349523125000005, 0.0019425597766875202, 0.0625, 1.70724702268575E25, 1.0},
    /*   08 */ {1.0, 0.000621371192237334, 0.000539956803455724, 39.37007874015751, 3.28083989501312, 1.09361329833771,
                1E10, 2834.6456692913403},
    /*   09 */ {1609.344, 1.0, 0.8689762419006479, 63360.0, 5280.0, 1760.0, 1.609344E13, 4.56192E06},
    /*   0A */ {1852.0, 1.15077944802354, 1.0, 72913.3858267717, 6076.1154855643, 2025.3718285214302, 1.852E13,
                5.24976377952756E06},
    /*   0B */ {0.025400000000000002, 1.57828282828282e-05, 1.3714902807775401e-05, 1.0, 0.08333333333333329,
                0.0277777777777778, 2.54E08, 72.0},
    /*   0C */ {0.3048, 0.00018939393939393901, 0.000164578833693305, 12.0, 1.0, 0.33333333333333304, 3.048E09, 864.0},
    /*   0D */ {0.9144000000000001, 0.000568181818181818, 0.000493736501079914, 36.0, 3.0, 1.0, 9.144E09, 2592.0},
    /*   0E */ {1e-10, 6.213711922373339e-14, 5.399568034557241e-14, 3.937007874015751e-09, 3.2808398950131195e-10,
                1.0936132983377101e-10, 1.0, 2.83464566929134e-07},
    /*   0F */ {0.00035277777777777803, 2.1920594837261502e-07, 1.9048476121910202e-07, 0.0138888888888888,
                0.0011574074074074, 0.000385802469135802, 3.5277777777777803E06, 1.0},
    /*   10 */ {1.0, 365.25, 8766.0, 525960.0, 3.15576E07},
    /*   11 */ {0.0027378507871321, 1.0, 24.0, 1440.0, 86400.0},
    /*   12 */ {0.000114077116130504, 0.041666666666666706, 1.0, 60.0, 3600.0},
    /*   13 */ {1.90128526884174e-06, 0.000694444444444444, 0.0166666666666667, 1.0, 60.0},
    /*   14 */ {3.16880878140289e-08, 1.1574074074074099e-05, 0.000277777777777778, 0.0166666666666667, 1.0},
    /*   15 */ {1.0, 9.86923266716013e-06, 0.0075006168270417},
    /*   16 */ {101325.0, 1.0, 760.0},
    /*   17 */ {133.32236842105303, 0.00131578947368421, 1.0},
    /*   18 */ {1.0, 100000.0, 0.224808943099711},
    /*   19 */ {1e-05, 1.0, 2.24808943099711e-06},
    /*   1A */ {4.4482216152605, 444822.16152605007, 1.0},
    /*   1B */ {1.0, 1E07, 0.239005736137667, 0.238845896627496, 6.24150636309403E18, 3.7250612180285605e-07,
                0.000277777777777778, 23.730360457056204, 0.0009478169879134381},
    /*   1C */ {1.0000000000000002e-07, 1.0, 2.39005736137667e-08, 2.38845896627496e-08, 6.241506363094031E11,
                3.72506121802856e-14, 2.7777777777777802e-11, 2.3730360457056206e-06, 9.478169879134382e-11},
    /*   1D */ {4.184, 4.184E07, 1.0, 0.999331231489443, 2.6114462623185396E19, 1.5585656136231502e-06,
                0.00116222222222222, 99.2878281523233, 0.00396566627742982},
    /*   1E */ {4.1868, 4.1868E07, 1.00066921606119, 1.0, 2.6131938841002103E19, 1.5596086307642001e-06, 0.001163,
                99.35427316160303, 0.00396832016499598},
    /*   1F */ {1.6021773300000004e-19, 1.6021773299999999e-12, 3.82929572179732e-20, 3.82673480940097e-20, 1.0,
                5.968208636387551e-26, 4.45049258333333e-23, 3.8020245557023905e-18, 1.5185708910237902e-22},
    /*   20 */ {2.68451964E06, 2.68451964E13, 641615.592734226, 641186.5004299232, 1.67554464149109E25, 1.0,
                745.6999000000001, 6.37046187112468E07, 2544.4333191792703},
    /*   21 */ {3600.0, 3.6E10, 860.4206500956019, 859.845227858985, 2.24694229071385E22, 0.0013410220384902803, 1.0,
                85429.29764540242, 3.41214115648838},
    /*   22 */ {0.04214011, 421401.10000000003, 0.0100717280114723, 0.010064992356931299, 2.63017764706482E17,
                1.5697448948445802e-08, 1.17055861111111e-05, 1.0, 3.99411121305409e-05},
    /*   23 */ {1055.0560000000003, 1.055056E10, 252.16443594646302, 251.995796312219, 6.58513873742053E21,
                0.000393014818844834, 0.293071111111111, 25036.859182379903, 1.0},
    /*   24 */ {1.0, 745.6999000000001},
    /*   25 */ {0.0013410220384902803, 1.0},
    /*   26 */ {1.0, 10000.0},
    /*   27 */ {0.0001, 1.0},
    /*   28 */ {1.0, 0.33333333333333304, 0.166666666666666, 0.0208333333333333, 0.0104166666666666, 0.00520833333333333,
                0.00130208333333333, 0.004928921666666671},
    /*   29 */ {3.0, 1.0, 0.5, 0.0625, 0.03125, 0.015625, 0.00390625, 0.014786765},
    /*   2A */ {6.0, 2.0, 1.0, 0.125, 0.0625, 0.03125, 0.0078125, 0.02957353},
    /*   2B */ {48.0, 16.0, 8.0, 1.0, 0.5, 0.25, 0.0625, 0.23658824},
    /*   2C */ {96.0, 32.0, 16.0, 2.0, 1.0, 0.5, 0.125, 0.47317650000000006},
    /*   2D */ {192.0, 64.0, 32.0, 4.0, 2.0, 1.0, 0.25, 0.9463528999999999},
    /*   2E */ {768.0, 256.0, 128.0, 16.0, 8.0, 4.0, 1.0, 3.785412},
    /*   2F */ {202.88413320966404, 67.62804440322142, 33.81402220161071, 4.22675277520134, 2.11337629827348,
                1.05668826079573, 0.26417203728418504, 1.0}
                };

    // additive offsets for conversions between the first three units
    private static final double conversionOffsets[][] = {
        {0.0, 32.0, 273.15000000000003},
        {-17.7777777777778, 0.0, 255.372222222222},
        {-273.15000000000003, -459.67, 0.0} };

    /**
     * Holds one character per unit, and CONVERT drops a prefixed match when the unit's character
     * here is '0'.
     */
    static final private CharBuffer digitChars = new CharBuffer("");
    /**
     * The position of a name's first character in this buffer selects the scale in prefixScales.
     */
    static final private CharBuffer prefixChars = new CharBuffer("");

    /**
     * Sixteen power-of-ten scales from 1E18 down to 1e-18, including 100, 10, 0.1 and 0.01,
     * indexed by prefix position. A source prefix multiplies the converted value and a target
     * prefix divides it.
     */
    static final private double[] prefixScales =
        {1E18, 1E15,
        1E12, 1E09,
        1E06, 1000.0,
        100.0, 10.0,
        0.1, 0.01,
        0.001, 1.0000000000000002e-06,
        1e-09, 1e-12,
        1e-15, 1e-18};
}
