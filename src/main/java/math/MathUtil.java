/*
 * Tolerant rounding, base-10 scaling, little-endian double packing, hit tests on int coordinates
 * and an in-place singular value decomposition, all as static helpers. The rounding methods nudge
 * a value by a tiny relative amount, or a fixed margin for large values, before truncating, and
 * the scaling methods read POWERS_OF_TEN for exponents 0 to 31 and fall back to Math.pow outside
 * that range. computeSvd and leastSquaresSolve share one CellMatrix layout, so the solver must
 * receive a matrix that computeSvd has already filled. isPointNearPolyline and
 * isNearSegmentDefault both go through pointNearPolylineImpl or isNearSegment with a tolerance of
 * 3.
 */
package math;

import com.mirafen.util.CellMatrix;
import com.mirafen.util.CellContext;
import com.mirafen.util.BaseValue;

// Numeric helpers: tolerant rounding, powers of ten, line hit-testing and SVD.
public class MathUtil
	extends BaseValue
{
	/**
	 * Divisor that turns a natural log into a base-10 log in digitCount and log10.
	 */
	private static final double LN10 = Math.log(10.0);
	// Pre-computed powers of 10 for fast scaling (up to 10^31)
	private static final double[] POWERS_OF_TEN = {
		1,1e1,1e2,1e3,1e4,1e5,1e6,1e7,1e8,1e9,
		1e10,1e11,1e12,1e13,1e14,1e15,1e16,1e17,1e18,1e19,
		1e20,1e21,1e22,1e23,1e24,1e25,1e26,
		1.0000000000000002E27,1.0000000000000002E28,1.0000000000000001E29,
		1e30,1.0000000000000001E31
	};
	/**
	 * Reads eight bytes in little-endian order, lowest byte first at offset, and rebuilds the
	 * double from those bits; writeDouble produces this layout.
	 */
	public final static double readDouble(byte[] buffer, int offset)
	{
	    long lng;
	    lng = (long)(buffer[  offset] & 0xFF);
	    lng |= (long)(buffer[1+offset] & 0xFF) <<  8;
	    lng |= (long)(buffer[2+offset] & 0xFF) << 16;
	    // Byte 3 is not masked, so its sign extends into the upper 32 bits; the mask on the next
	    // step clears them before bytes 4 to 7 are added.
	    lng |= (long)(buffer[3+offset]       ) << 24;
	    lng &= 0xFFFFFFFFL;
	    lng |= (long)(buffer[4+offset] & 0xFF) << 32;
	    lng |= (long)(buffer[5+offset] & 0xFF) << 40;
	    lng |= (long)(buffer[6+offset] & 0xFF) << 48;
	    // Byte 7 is also unmasked, but shifting by 56 pushes any sign-extended bits out of the
	    // long.
	    lng |= (long)(buffer[7+offset]       ) << 56;
	    return Double.longBitsToDouble(lng);
	}
	// ceil(double) that tolerates rounding error just above an integer.
	public final static double ceilApprox(double input)
	{
	    // Zero takes the else branch and returns 0.
	    if (input > 0)
	    {
	        if (input <= 3.9999999999999956E14)
	        {
	            // Scales the input down by a tiny fraction, truncates and adds one, so 2.5 gives 3
	            // and an exact 3.0 drops just below 3, truncates to 2 and comes back to 3.
	            return ((long)(input + input * -2.5e-16)) + 1;
	        }
	        // Above the proportional band, a fixed margin is subtracted before Math.ceil instead.
	        return Math.ceil(input + -0.0999999999999999);
	    }
	    else
	    {
	        if (input >= -3.9999999999999956E14)
	        {
	            // Truncation toward zero is the ceiling for negatives; the input is first pushed
	            // slightly further from zero, so a value just above a negative integer lands on
	            // it.
	            return (long)(input + input * 2.5e-16);
	        }
	        return Math.ceil(input + -0.0999999999999999);
	    }
	}
	/**
	 * Stores the IEEE bits lowest byte first, the layout readDouble expects; the buffer must have
	 * eight bytes from offset.
	 */
	public final static void writeDouble(double value, byte[] buffer, int offset)
	{
	    long lng = Double.doubleToLongBits(value);
	    buffer[offset]   = (byte)lng;
	    buffer[1+offset] = (byte)(lng >>>  8);
	    buffer[2+offset] = (byte)(lng >>> 16);
	    buffer[3+offset] = (byte)(lng >>> 24);
	    buffer[4+offset] = (byte)(lng >>> 32);
	    buffer[5+offset] = (byte)(lng >>> 40);
	    buffer[6+offset] = (byte)(lng >>> 48);
	    buffer[7+offset] = (byte)(lng >>> 56);
	}
	// How many digits to left of decimal point.
	public final static int digitCount(double x)
	{
	    // The cast truncates toward zero: 123.4 gives log10 of 2.09, so i is 2 and the result is
	    // 3; 0.05 gives -1.3, so i is -1 and that is returned as is.
	    int i = (int)(Math.log(x) / LN10);
	    if (x >= 1.0)
	        return i + 1;
	    return i;
	}
	// floor(double) that tolerates rounding error just below an integer.
	public final static double floorApprox(double input)
	{
	    // Mirrors ceilApprox: for non-negative input, a slight upward nudge and truncation is the
	    // floor.
	    if (input >= 0)
	    {
	        if (input <= 3.9999999999999956E14)
	        {
	            return (long)(input + input * 2.5e-16);
	        }
	        return Math.floor(input + 0.0999999999999999);
	    }
	    else
	    {
	        if (input >= -3.9999999999999956E14)
	        {
	            // Moves the input slightly toward zero, truncates and subtracts one, so -2.5 gives
	            // -3 and an exact -3.0 becomes just above -3, truncates to -2 and returns -3.
	            return ((long)(input + input * -2.5e-16)) - 1;
	        }
	        return Math.floor(input + 0.0999999999999999);
	    }
	}
	// Returns true if the point is near the line.
	public final static boolean isNearLine(int fx, int fy, int tx, int ty, int x, int y, int yAdjust)
	{
	    // Builds the segment's bounding box; the point must lie inside it, grown by yAdjust on
	    // every side, before any distance is computed.
	    int minY = fy;
	    int maxY = ty;
	    if (fy > ty)
	    {
	        minY = ty;
	        maxY = fy;
	    }
	    int minX = fx;
	    int maxX = tx;
	    if (fx > tx)
	    {
	        minX = tx;
	        maxX = fx;
	    }
	    if (x >= minX - yAdjust && x <= maxX + yAdjust && y >= minY - yAdjust && y <= maxY + yAdjust)
	    {
	        // A vertical or horizontal segment would divide by zero in the general formula, so
	        // each is handled as a plain offset.
	        if (fx == tx)
	        {
	            return (Math.abs(x - fx) <= yAdjust);
	        }
	        if (fy == ty)
	        {
	            return (Math.abs(y - fy) <= yAdjust);
	        }
	        // Distances are measured downward from maxY; raising maxY to the point's y keeps
	        // pointDy from going negative.
	        if (y > maxY)
	            maxY = y;
	        // Example: segment (0,0) to (10,10) and point (5,7) with yAdjust 3 give fromDy 10,
	        // toDy 0 and pointDy 3; the line's x at that row is 10*(3-10)/(0-10)+0 = 7, which is 2
	        // from x, so the result is true.
	        int fromDy = maxY - fy;
	        int toDy = maxY - ty;
	        int pointDy = maxY - y;
	        // Horizontal distance to the line at y, then vertical distance at x.
	        return Math.abs((double)((tx - fx) * (pointDy - fromDy)) / (toDy - fromDy) + fx - x) <= yAdjust
	            || Math.abs((double)((toDy - fromDy) * (x - fx)) / (tx - fx) + fromDy - pointDy) <= yAdjust;
	    }
	    return false;
	}
	// log10(double).
	public final static double log10(double input)
	{
	    return Math.log(input) / LN10;
	}
	// x*10^pow
	public final static double scaleByPowerOfTen(double x, final int pow)
	{
	    if (pow > 0)
	    {
	        // The mask test sends any exponent outside 0 to 31 to Math.pow; for example, pow 3
	        // multiplies by the table's 1e3.
	        return x * ((pow & ~31) != 0
	            ? Math.pow(10, pow)
	            : POWERS_OF_TEN[pow]);
	    }
	    else if (pow == 0)
	    {
	        return x;
	    }
	    else
	    {
	        final int negPow = -pow;
	        // Negative exponents divide by the positive power, so x with pow -40 is divided by
	        // Math.pow(10, 40).
	        return x / ((negPow & ~31) != 0
	            ? Math.pow(10, negPow)
	            : POWERS_OF_TEN[negPow]);
	    }
	}
	// 10^pow
	public final static double powerOfTen(final int pow)
	{
	    // A negative pow has high bits set, so it skips the table: powerOfTen(-2) calls
	    // Math.pow(10, -2).
	    return ((pow & ~31) == 0)
	        ? POWERS_OF_TEN[pow]
	        : Math.pow(10, pow);
	}
	// Round to specific number of decimal points.
	public final static double roundToDecimals(double input, int places_both_sides_of_decimal)
	{
	    // A positive count scales up to keep digits after the point, and a negative count scales
	    // down to round to tens, hundreds and so on.
	    final int negPlaces = -places_both_sides_of_decimal;
	    double scale;
	    double scaled;
	    if (places_both_sides_of_decimal < 0)
	    {
	        scale = ((negPlaces & ~31) != 0)
	            ? Math.pow(10, negPlaces)
	            : POWERS_OF_TEN[negPlaces];
	        scaled = input / scale;
	    }
	    else
	    {
	        scale = ((places_both_sides_of_decimal & ~31) != 0)
	            ? Math.pow(10, places_both_sides_of_decimal)
	            : POWERS_OF_TEN[places_both_sides_of_decimal];
	        scaled = input * scale;
	    }
	    long rounded;
	    // Overflow if number too big; just return original input.
	    if (scaled >= 0)
	    {
	        // Beyond this magnitude the input comes back unchanged without rounding.
	        if (scaled >= 1E17)
	            return input;
	        else if (scaled <= 3.9999999999999956E14)
	            rounded = (long)(scaled + (scaled * 2.5e-16 + .5));
	        else
	            rounded = (long)(scaled + (0.0999999999999999 + .5));
	    }
	    else
	    {
	        // Negative values add -0.5 before truncation, so halves round away from zero just as
	        // positive ones do.
	        if (scaled <= -1E17)
	            return input;
	        else if (scaled >= -3.9999999999999956E14)
	            rounded = (long)(scaled + (scaled * 2.5e-16 + -.5));
	        else
	            rounded = (long)(scaled + (-0.0999999999999999 + -.5));
	    }
	    // Example: 1234.5678 with 2 places scales to 123456.78, rounds to 123457 and returns
	    // 1234.57; with -2 it becomes 12.345678, rounds to 12 and returns 1200.
	    if (places_both_sides_of_decimal > 0)
	        return rounded / scale;
	    if (places_both_sides_of_decimal < 0)
	        return rounded * scale;
	    return rounded;
	}
	// Round to specific number of decimal points, away from zero if upwards is true,
	// and towards zero otherwise.
	public final static double roundToDecimalsMode(
	    double x, final int places, final boolean upwards)
	{
	    // Example: 1.231 with 2 places scales to 123.1; upwards gives ceilApprox 124 and so 1.24,
	    // otherwise floorApprox 123 and so 1.23; a negative x swaps the two so that upwards still
	    // moves away from zero.
	    if (places > 0)
	    {
	        final double scale = (places & ~31) != 0
	            ? Math.pow(10, places) : POWERS_OF_TEN[places];
	        x *= scale;
	        x = upwards ?
	            (x >= 0 ? ceilApprox(x) :floorApprox(x))
	            : (x >= 0 ? floorApprox(x) : ceilApprox(x));
	        return x / scale;
	    }
	    else if (places < 0)
	    {
	        final double scale = (-places & ~31) != 0
	            ? Math.pow(10, -places) : POWERS_OF_TEN[-places];
	        x /= scale;
	        x = upwards ?
	            (x >= 0 ? ceilApprox(x) :floorApprox(x))
	            : (x >= 0 ? floorApprox(x) : ceilApprox(x));
	        return x * scale;
	    }
	    // With places 0 the sign test is x < 0, but zero gives 0 from either helper, so the result
	    // matches the other branches.
	    return upwards ?
	        (x < 0 ? floorApprox(x) : ceilApprox(x))
	        : (x < 0 ? ceilApprox(x) : floorApprox(x));
	}
	// Round double to int.
	public final static int roundToInt(double d)
	{
	    // Truncation after adding half in the value's own direction rounds halves away from zero:
	    // 2.5 gives 3 and -2.5 gives -3.
	    return (int)(d + (d >= 0 ? .5 : -.5));
	}
	// Clamp value to range min-max.
	public final static int clampInt(int n, int min, int max)
	{
	    return min >= n ? (min <= max ? min : max) : n;
	}
	// Clamp value to range min-max.
	public final static double clampDouble(
	    double n, double min, double max)
	{
	    return min >= n ? (min <= max ? min : max) : n;
	}
	// Round to nearest multiple of five.
	public final static int roundToMultipleOfFive(double d)
	{
	    // For a positive d, dividing by 5, adding half and truncating picks the nearest multiple:
	    // 12 gives 2.9, then 2, then 10; 13 gives 3.1, then 3, then 15.
	    return ((int)((d / 5) + .5))*5;
	}
	// Singular value decomposition in place: Householder bidiagonalization followed by
	// QR iteration. Returns 0, or the index + 1 of a value that did not converge.
	public final static int computeSvd(CellMatrix bb)
	{
	    // next and prev carry column indices from one phase to the next, so their values at the
	    // end of each loop matter.
	    int next = 0;
	    int prev = 0;
	    int rows = bb.getRowCount();
	    int cols = bb.getColumnCount();
	    // Layout after this step: rows 0 to rows-1 hold the input and then U, row rows holds the
	    // singular values w, the next cols rows hold V, and the last row holds the superdiagonal
	    // rv1.
	    bb.resize(rows + cols + 2, cols);
	    CellContext[][] a = bb.cells;
	    CellContext[] w = bb.getRow(rows);
	    int vOffset = rows + 1;
	    CellContext[] rv1 = bb.getRow(rows + cols + 1);
	    double g = 0.0;
	    double scale = 0.0;
	    double anorm = 0.0;
	    // Each column first gets a Householder reflection that zeros it below the diagonal, then a
	    // row reflection that zeros the row right of the superdiagonal.
	    for (int col = 0; col < cols; col++)
	    {
	        next = col + 1;
	        // scale and g still hold the previous column's row reflection, so this stores the
	        // superdiagonal entry; for column 0 both are zero, which makes rv1[0] zero.
	        rv1[col].setNumber(scale * g);
	        double diag = 0.0;
	        double sum = 0.0;
	        double colScale = 0.0;
	        if (col < rows)
	        {
	            // Dividing by the column's absolute sum before squaring keeps the sum of squares
	            // from overflowing or underflowing; the same factor is multiplied back afterwards.
	            for (int r = col; r < rows; r++)
	                colScale += Math.abs(a[r][col].number);
	            if (colScale != 0.0)
	            {
	                for (int r = col; r < rows; r++)
	                {
	                    a[r][col].number /= colScale;
	                    double v = a[r][col].number;
	                    sum += v * v;
	                }
	                double f = a[col][col].number;
	                diag = Math.sqrt(sum);
	                // The sign of diag is chosen opposite to f so that f - diag adds magnitudes
	                // instead of cancelling.
	                if (f >= 0.0)
	                    diag = -diag;
	                double h = f * diag - sum;
	                a[col][col].number = f - diag;
	                for (int j = next; j < cols; j++)
	                {
	                    double s = 0.0;
	                    for (int r = col; r < rows; r++)
	                        s += a[r][col].number * a[r][j].number;
	                    double factor = s / h;
	                    for (int r = col; r < rows; r++)
	                        a[r][j].number += factor * a[r][col].number;
	                }
	                for (int r = col; r < rows; r++)
	                    a[r][col].number *= colScale;
	            }
	        }
	        w[col].number = colScale * diag;
	        g = 0.0;
	        double rowSum = 0.0;
	        scale = 0.0;
	        // The row reflection is skipped for the last column and when col is past the last row,
	        // leaving g and scale at zero.
	        if (col < rows && col != cols - 1)
	        {
	            for (int j = next; j < cols; j++)
	                scale += Math.abs(a[col][j].number);
	            if (scale != 0.0)
	            {
	                for (int j = next; j < cols; j++)
	                {
	                    a[col][j].number /= scale;
	                    double v = a[col][j].number;
	                    rowSum += v * v;
	                }
	                double f = a[col][next].number;
	                g = Math.sqrt(rowSum);
	                if (f >= 0.0)
	                    g = -g;
	                double h = f * g - rowSum;
	                a[col][next].number = f - g;
	                for (int j = next; j < cols; j++)
	                    rv1[j].number = a[col][j].number / h;
	                for (int r = next; r < rows; r++)
	                {
	                    double s = 0.0;
	                    for (int j = next; j < cols; j++)
	                        s += a[r][j].number * a[col][j].number;
	                    for (int j = next; j < cols; j++)
	                        a[r][j].number += s * rv1[j].number;
	                }
	                for (int j = next; j < cols; j++)
	                    a[col][j].number *= scale;
	            }
	        }
	        // anorm tracks the largest diagonal plus superdiagonal magnitude; later a value counts
	        // as negligible when adding it to this tolerance leaves the tolerance unchanged.
	        anorm = Math.max(anorm, Math.abs(w[col].number) + Math.abs(rv1[col].number));
	    }
	    // Accumulate the right-hand transformations.
	    for (int k = cols - 1; k >= 0; k--)
	    {
	        // Runs from the last column back, starting from the identity, and reads g and next as
	        // left by the previous step: next is the column just after k.
	        if (k != cols - 1)
	        {
	            if (g != 0.0)
	            {
	                // Divides by a[k][next] and then by g in turn instead of by their product.
	                for (int j = next; j < cols; j++)
	                    a[vOffset + j][k].number = a[k][j].number / a[k][next].number / g;
	                for (int j = next; j < cols; j++)
	                {
	                    double s = 0.0;
	                    for (int m = next; m < cols; m++)
	                        s += a[k][m].number * a[vOffset + m][j].number;
	                    for (int m = next; m < cols; m++)
	                        a[vOffset + m][j].number += s * a[vOffset + m][k].number;
	                }
	            }
	            for (int j = next; j < cols; j++)
	            {
	                a[vOffset + k][j].number = 0.0;
	                a[vOffset + j][k].number = 0.0;
	            }
	        }
	        a[vOffset + k][k].number = 1.0;
	        g = rv1[k].number;
	        next = k;
	    }
	    // Accumulate the left-hand transformations.
	    for (int k = min(rows, cols) - 1; k >= 0; k--)
	    {
	        int kNext = k + 1;
	        double wk = w[k].number;
	        for (int j = kNext; j < cols; j++)
	            a[k][j].number = 0.0;
	        // A zero singular value zeros its U column; otherwise the column is divided by wk, and
	        // adding one to the diagonal afterwards completes it.
	        if (wk != 0.0)
	        {
	            for (int j = kNext; j < cols; j++)
	            {
	                double s = 0.0;
	                for (int r = kNext; r < rows; r++)
	                    s += a[r][k].number * a[r][j].number;
	                double factor = s / a[k][k].number / wk;
	                for (int r = k; r < rows; r++)
	                    a[r][j].number += factor * a[r][k].number;
	            }
	            for (int r = k; r < rows; r++)
	                a[r][k].number /= wk;
	        }
	        else
	        {
	            for (int r = k; r < rows; r++)
	                a[r][k].number = 0.0;
	        }
	        a[k][k].number += 1.0;
	    }
	    // Diagonalize the bidiagonal form.
	    double tolerance = anorm;
	    // Each singular value, from the last, gets up to 30 implicit shifted QR sweeps on the
	    // bidiagonal block ending at k.
	    for (int k = cols - 1; k >= 0; k--)
	    {
	        int km1 = k - 1;
	        int iteration = 0;
	        iterate:
	        while (iteration <= 30)
	        {
	            // Scans down from k for the first negligible superdiagonal entry, which splits the
	            // matrix; since rv1[0] is zero, the scan stops at low 0 at the latest.
	            int low = k;
	            while (true)
	            {
	                split:
	                {
	                    if (low >= 0)
	                    {
	                        prev = low - 1;
	                        if (tolerance + Math.abs(rv1[low].number) == tolerance)
	                            break split;
	                        // If the diagonal entry above is negligible instead, control falls
	                        // through to the rotations that cancel rv1[low].
	                        if (tolerance + Math.abs(w[prev].number) != tolerance)
	                        {
	                            low--;
	                            continue;
	                        }
	                    }
	                    // Cancel rv1[low] because w[prev] is negligible.
	                    double c = 0.0;
	                    double s = 1.0;
	                    for (int i = low; i <= k; i++)
	                    {
	                        double f = s * rv1[i].number;
	                        rv1[i].number *= c;
	                        if (tolerance + Math.abs(f) == tolerance)
	                            break;
	                        double wi = w[i].number;
	                        double h = hypot(f, wi);
	                        w[i].number = h;
	                        c = wi / h;
	                        s = -f / h;
	                        // Each rotation also mixes columns prev and i of U, so that U times w
	                        // times V transposed still equals the input.
	                        for (int r = 0; r < rows; r++)
	                        {
	                            double y = a[r][prev].number;
	                            double z = a[r][i].number;
	                            a[r][prev].number = y * c + z * s;
	                            a[r][i].number = -y * s + z * c;
	                        }
	                    }
	                }
	                double z = w[k].number;
	                // When low reaches k the superdiagonal entry above w[k] is negligible, so w[k]
	                // is final.
	                if (low == k)
	                {
	                    // Converged: make the singular value non-negative.
	                    if (z >= 0.0)
	                        break;
	                    // Flipping a negative value and its V column keeps the product unchanged.
	                    w[k].number = -z;
	                    for (int j = 0; j < cols; j++)
	                        a[vOffset + j][k].number *= -1.0;
	                    break;
	                }
	                // After 30 sweeps without convergence the method returns k+1, so a non-zero
	                // result names the failing value and zero means success.
	                if (iteration == 30)
	                    return k + 1;
	                double x = w[low].number;
	                double y = w[km1].number;
	                double gk = rv1[km1].number;
	                double h = rv1[k].number;
	                // Computes the shift from the trailing two-by-two block, made of w[km1],
	                // rv1[km1], rv1[k] and w[k], to speed convergence of w[k].
	                double f = 0.5 * ((gk + z) / h * ((gk - z) / y) + y / h - h / y);
	                double root = hypot(f, 1.0);
	                double shift = x - z / x * z
	                    + h / x * (y / (f + (f < 0.0 ? -Math.abs(root) : Math.abs(root))) - h);
	                double c = 1.0;
	                double s = 1.0;
	                // Chases the bulge down the block with pairs of Givens rotations, applying the
	                // first to V columns j and i and the second to U columns j and i.
	                for (int i = low + 1; i <= k; i++)
	                {
	                    int j = i - 1;
	                    double gi = rv1[i].number;
	                    double yi = w[i].number;
	                    double hi = s * gi;
	                    double gc = gi * c;
	                    double norm = hypot(shift, hi);
	                    rv1[j].number = norm;
	                    c = shift / norm;
	                    s = hi / norm;
	                    double fx = x * c + gc * s;
	                    double gx = -x * s + gc * c;
	                    double hy = yi * s;
	                    double yc = yi * c;
	                    for (int r = 0; r < cols; r++)
	                    {
	                        double v1 = a[vOffset + r][j].number;
	                        double v2 = a[vOffset + r][i].number;
	                        a[vOffset + r][j].number = v1 * c + v2 * s;
	                        a[vOffset + r][i].number = -v1 * s + v2 * c;
	                    }
	                    double wj = hypot(fx, hy);
	                    w[j].number = wj;
	                    // If wj is zero, the rotation from the V step is reused.
	                    if (wj != 0.0)
	                    {
	                        c = fx / wj;
	                        s = hy / wj;
	                    }
	                    shift = c * gx + s * yc;
	                    x = -s * gx + c * yc;
	                    for (int r = 0; r < rows; r++)
	                    {
	                        double u1 = a[r][j].number;
	                        double u2 = a[r][i].number;
	                        a[r][j].number = u1 * c + u2 * s;
	                        a[r][i].number = -u1 * s + u2 * c;
	                    }
	                }
	                // The sweep clears the top superdiagonal entry and stores the updated last
	                // entries, then repeats the split search.
	                rv1[low].number = 0.0;
	                rv1[k].number = shift;
	                w[k].number = x;
	                iteration++;
	                continue iterate;
	            }
	            // Reached only when the inner loop breaks on convergence; it ends the sweeps for
	            // this k.
	            break;
	        }
	    }
	    return 0;
	}
	// sqrt(x*x + y*y) without intermediate overflow.
	public final static double hypot(double x, double y)
	{
	    // Dividing by the larger magnitude keeps the squared ratio at most 1: hypot(3, 4) returns
	    // 4*sqrt(1+0.5625) = 5.
	    double d = Math.abs(x);
	    double d1 = Math.abs(y);
	    if(d > d1)
	    {
	        return d * Math.sqrt(1.0D + y/x * (y/x));
	    }
	    if(d1 > 0.0D)
	    {
	        return d1 * Math.sqrt(1.0D + x/y * (x/y));
	    } else
	    {
	        return 0.0D;
	    }
	}
	// Back-substitution with the decomposition stored by computeSvd:
	// result row 2 holds the right-hand side, row 0 receives the solution, row 1 is scratch.
	public final static void leastSquaresSolve(CellMatrix matrix, CellMatrix result)
	{
	    // The row count comes from result's width before the resize and must equal the input rows
	    // used by computeSvd, because w and V are found at the same offsets.
	    int rows = result.getColumnCount();
	    int cols = matrix.getColumnCount();
	    result.resize(3, cols);
	    CellContext[][] a = matrix.cells;
	    CellContext[] w = matrix.getRow(rows);
	    int vOffset = rows + 1;
	    CellContext[] rhs = result.getRow(2);
	    CellContext[] solution = result.getRow(0);
	    CellContext[] temp = result.getRow(1);
	    // Forms U transposed times the right-hand side divided by each singular value; a zero
	    // value contributes 0 instead of dividing.
	    for(int col = 0; col < cols; col++)
	    {
	        double d1 = 0.0D;
	        if(w[col].number != 0.0D)
	        {
	            for(int r = 0; r < rows; r++)
	                d1 += a[r][col].number * rhs[r].number;
	            d1 /= w[col].number;
	        }
	        temp[col].setNumber(d1);
	    }
	    // Multiplying by V gives the solution V times W inverse times U transposed times b.
	    for(int col = 0; col < cols; col++)
	    {
	        double d = 0.0D;
	        for(int j = 0; j < cols; j++)
	            d += a[vOffset + col][j].number * temp[j].number;
	        solution[col].setNumber(d);
	    }
	}
	// absolute value of double.
	public final static double absValue(double d)
	{
	    return d >= 0 ? d : -d;
	}
	public final static boolean isNearSegmentDefault(
	    int fx, int fy, int tx, int ty, int x, int y)
	{
	    // Uses a fixed tolerance of 3 units.
	    return isNearSegment(fx, fy, tx, ty, x, y, 3);
	}
	// Returns true if the point is near the line.
	public final static boolean isNearSegment(
	    int x1, int y1, int x2, int y2, int x, int y, int yAdjust)
	{
	    // Uses the same bounding-box and two-direction test as isNearLine.
	    int minY = y1;
	    int maxY = y2;
	    if (y1 > y2)
	    {
	        minY = y2;
	        maxY = y1;
	    }
	    int minX = x1;
	    int maxX = x2;
	    if (x1 > x2)
	    {
	        minX = x2;
	        maxX = x1;
	    }
	    if (x >= minX - yAdjust && x <= maxX + yAdjust
	        && y >= minY - yAdjust && y <= maxY + yAdjust)
	    {
	        if (x1 == x2)
	        {
	            return (Math.abs(x - x1) <= yAdjust);
	        }
	        if (y1 == y2)
	        {
	            return (Math.abs(y - y1) <= yAdjust);
	        }
	        if (y > maxY)
	            maxY = y;
	        int fromDy = maxY - y1;
	        int toDy = maxY - y2;
	        int pointDy = maxY - y;
	        // Horizontal distance to the line at y, then vertical distance at x.
	        return Math.abs((double)((x2 - x1) * (pointDy - fromDy)) / (toDy - fromDy) + x1 - x) <= yAdjust
	            || Math.abs((double)((toDy - fromDy) * (x - x1)) / (x2 - x1) + fromDy - pointDy) <= yAdjust;
	    }
	    return false;
	}
	// With closed false and at least three points, returns true if (tx, ty) lies
	// inside the polygon; otherwise returns true if it is near one of the segments.
	public static final boolean isPointNearPolyline(
	    final int[] x, final int[] y,
	    final int nPts, final int tx, final int ty,
	    final boolean closed)
	{
	    // Uses a tolerance of 3 units for the segment test.
	    return pointNearPolylineImpl(x,y,nPts,tx,ty,closed,3);
	}
	public static final boolean pointNearPolylineImpl(
	    final int[] x, final int[] y,
	    final int nPts, final int tx, final int ty,
	    final boolean closed, final int yOffset)
	{
	    // Counts even-odd crossings of the horizontal line at ty left of the point; an odd count
	    // means inside.
	    if (!closed && nPts >= 3)
	    {
	        int count = nPts;
	        // Ignore a repeated closing point.
	        if (x[count - 1] == x[0] && y[count - 1] == y[0])
	            count--;
	        // Starts with the edge from the last point to the first, so the polygon is closed
	        // implicitly.
	        int prevX = x[count - 1];
	        int prevY = y[count - 1];
	        int crossings = 0;
	        for (int i = 0; i < count; i++)
	        {
	            int curX = x[i];
	            int curY = y[i];
	            // Horizontal edges (dir 0) are skipped; following looks ahead past horizontal
	            // edges to find the next edge's vertical direction.
	            int dir = signum(prevY - curY);
	            if (dir != 0)
	            {
	                int following = i;
	                int nextDir;
	                do
	                {
	                    following++;
	                    nextDir = signum(curY - y[following % count]);
	                }
	                while (nextDir == 0);
	                // When both edges move the same way through the shared vertex, the flag drops
	                // that vertex's row from this edge so the vertex counts once. Example: square
	                // (0,0),(10,0),(10,10),(0,10) with point (5,5): the left edge crosses at x 0,
	                // counted; the right crosses at x 10, not counted; total 1, so inside.
	                if (isCrossing(prevX, curX, prevY, curY, tx, ty, dir == nextDir) == 2)
	                    crossings++;
	            }
	            prevX = curX;
	            prevY = curY;
	        }
	        return (crossings & 1) != 0;
	    }
	    // Otherwise each pair of consecutive points forms one segment, tested with yOffset as
	    // tolerance; a hit returns at once.
	    int x1 = 0, y1 = 0;
	    for (int i = 0; i < nPts; i++)
	    {
	        int x2 = x[i];
	        int y2 = y[i];
	        if ( i > 0 )
	        {
	            if (isNearSegment(x2,y2,x1,y1,tx,ty,yOffset))
	            {
	                return true;
	            }
	        }
	        x1 = x2;
	        y1 = y2;
	    }
	    return false;
	}
	public static final int signum(final int i)
	{
	    return i >= 0 ? i > 0 ? 1 : 0 : -1;
	}
	// Returns 0 if the scanline at ty misses the edge, 2 if (tx, ty) is at or right of
	// the crossing point, and 1 otherwise.
	public static final short isCrossing(int x1, int x2, int y1, int y2,
	    int tx, int ty, boolean flag)
	{
	    // flag trims one row from the y2 end of the edge's vertical range.
	    if(y1 < y2)
	    {
	        if(ty < y1 || ty > y2 - (flag ? 1 : 0))
	            return 0;
	    } else
	    if(ty > y1 || ty < y2 + (flag ? 1 : 0))
	        return 0;
	    // Linear interpolation gives the edge's x at row ty, and the cast truncates it toward zero
	    // before comparing with tx.
	    double d = (double)(ty - y1) / (double)(y2 - y1);
	    double d1 = (double)x1 + d * (double)(x2 - x1);
	    return tx >= (int)d1 ? (short)2 : (short)1;
	}
	public final static double roundAwayFromZero(double value_)
	{
	    // Example: 2.1 gives 3 and -2.1 gives -3.
	    return value_ >= 0 ? ceilApprox(value_) : floorApprox(value_);
	}
	public final static double cosDegrees(final double value_)
	{
	    // Converts degrees to radians first; cosDegrees(90) returns a tiny non-zero value, not
	    // exactly 0.
	    return Math.cos(Math.PI * value_ / 180);
	}
	public final static double sinDegrees(final double value_)
	{
	    return Math.sin(Math.PI * value_ / 180);
	}
}
