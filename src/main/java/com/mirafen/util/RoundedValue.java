package com.mirafen.util;

/**
 * Serves in rounding values.
 */
public class RoundedValue implements Copyable2 {
	/**
	 * Buffered digits preceding decimal point.
	 */
	CharBuffer intDigits = new CharBuffer();
	/**
	 * Buffered digits following decimal point.
	 */
	CharBuffer fracDigits = new CharBuffer();
	/**
	 * Buffered exponent digits.
	 */
	CharBuffer expDigits = new CharBuffer();
	/**
	 * Decimal exponent of the buffered digits.
	 */
	int exponent;
	/**
	 * true If value is negative.
	 */
	boolean negative;
	/**
	 * true If value has negative exponent.
	 */
	boolean negativeExponent;
	/**
	 * Whole part of fraction, e.g. 2 for 2 1/3.
	 */
	double wholePart;
	/**
	 * Numerator of fractional part; 1 for 2 1/3.
	 */
	double numerator;
	/**
	 * Denominator of fractional part; 3 for 2 1/3.
	 */
	double denominator;

	/**
	 * Serialize rounded value.
	 * @param output Buffer to hold serialized value.
	 * @param flags If the low byte is nonzero, the locale's decimal
	 *                separator is used instead of '.'.
	 */
	public final void writeTo(CharBuffer output, int flags) {
		if (negative)
			output.appendChar('-');

		// Fixed decimals may leave no integral digits, as for 0.25 with 2 decimals, so a '0' is
		// written before the point.
		if (intDigits.length == 0)
			output.appendChar('0');
		else
			output.appendBuffer(intDigits);

		if (fracDigits.length != 0) {
			output.appendChar(
((flags & 0xff) != 0) ?
	  sheet.format.ParserBase.current().decimalSeparator :
	  '.');
			
			output.appendBuffer(fracDigits);
		}

		if (expDigits.length == 0)
			return;

		output.appendChar('E');
		output.appendChar(negativeExponent ? '-' : '+');

		// The exponent always has at least two digits: 5 is written as E+05.
		if (expDigits.length == 1)
			output.appendChar('0');

		output.appendBuffer(expDigits);
	}

	/**
	 * Round value to 15 digits and serialize it.
	 * @param value Value to format.
	 * @param output Buffer to hold serialized value.
	 * @param flags See <code>writeTo</code>.
	 */
	public final void formatTo(
						double    value,
						CharBuffer output,
						int      flags
						)
	{
		// Uses 15 significant digits and drops trailing zeros. Exponent notation starts above 21
		// integral digits, or when the first digit lies 20 or more places after the point.
		format(
			value,
			15,
			20,
			true,
			0
			);

		writeTo(output, flags);
	}

	/**
	 * Round value.
	 * @param value Value to round.
	 * @param digits Count of significant digits, at most 15; count of
	 *                decimals if maxLeading is negative.
	 * @param maxLeading 0 for scientific notation, negative for a fixed
	 *                count of decimals, otherwise the count of integral
	 *                digits beyond which scientific notation is used.
	 * @param scientific If true, trailing zeros of the fraction are
	 *                dropped.
	 * @param minNonzero Count of mantissa digits before the decimal
	 *                point in scientific notation; at least 1.
	 */
	public final void format(
						double    value,
						int      digits,
						int      maxLeading,
						boolean         scientific,
						int      minNonzero
						)
	{
		// The significand passes through a long, and a double holds only about 15 reliable decimal
		// digits.
		if (digits > 15)
			digits = 15;

		exponent         = 0;
		negativeExponent = false;

		intDigits.flush2();
		fracDigits.flush2();
		expDigits.flush2();

		final boolean dotless = (maxLeading < 0);

		// -0.0 is not below zero, so it prints without a sign.
		if (negative = (value < 0))
			value = -value;

		if (!(value <= 0)) {
			// Infinity is printed as the largest finite double.
			if (value >= Double.POSITIVE_INFINITY)
				value = Double.MAX_VALUE;

			double  significand;

			scale: {
				if (dotless) {
					// 3.14159 with 2 decimals scales to 314.159, rounds to 314 with exponent -2,
					// and gives "3.14". From 1E15 on, 15 significant digits are used instead.
					double scaled =
							math.MathUtil.scaleByPowerOfTen(value, digits);

					if (scaled < 1E15) {
						significand = scaled;
						exponent = -digits;
						break scale;
					}

					digits = 15;
				}

				// shift significant digits in front of decimal point
				int shift = digits - math.MathUtil.digitCount(value);

				exponent -= shift;

				// Very small values need shifts beyond 308. Scaling in two steps keeps each power
				// inside the double range, since 10^309 overflows.
				if (shift > 308) {
					value = math.MathUtil.scaleByPowerOfTen(
						value, shift - 308);

					shift = 308;
				}

				significand = math.MathUtil.scaleByPowerOfTen(
													value, shift);
			}

			// Rounds half up by adding 0.5 before truncation.
			intDigits.appendLong((long)(significand + 0.5));
		}

		switch (intDigits.length) {
		case 0:
			// Zero never shows a sign.
			negative = false;

			if (!dotless)
				intDigits.appendChar('0');

			break;
		case 1:
			// a lone zero in fixed decimals is dropped

			if (dotless && (intDigits.buffer[0] == '0')) {
				intDigits.length  = 0;
				negative = false;
			}

			break;
		default:
			break;
		}

		// position counts integral digits: 0.05 has digits "5" and exponent -2, so position -1.
		// With maxLeading 20, exponent notation applies above 21 or at -19 and below.
		boolean useExponent = (maxLeading == 0);

		if (!useExponent && (maxLeading > 0)) {
			int position = intDigits.length + exponent;

			if ((position > (maxLeading + 1)) ||
				(position <= -(maxLeading - 1)))
			{
				useExponent = true;
			}
		}

		if (!useExponent) {
			if (exponent > 0) {
				intDigits.appendRepeated(
											'0',
											exponent
											);
			} else if (exponent < 0) {
				// Digits move behind the point, padded with leading zeros: "5" with exponent -3
				// becomes fraction "005".
				final int fractionLength = -exponent;
				int moved = fractionLength;

				if (moved > intDigits.length)
					moved = intDigits.length;

				fracDigits.cut(
						intDigits,
						intDigits.length - moved,
						0,
						moved
						);

				if (moved < fractionLength) {
					fracDigits.insertRepeated2(
																	'0',
																	0,
																	fractionLength - moved
																	);
				}
			}

			exponent = 0;
		} else {
			// move trailing zeros into exponent

			while ((intDigits.length > 1) &&
					(intDigits.buffer[intDigits.length - 1] == '0'))
			{
				--intDigits.length;

				exponent++;
			}

			if (minNonzero < 1)
				minNonzero = 1;

			// "12345" with exponent -2 and one leading digit becomes 1.2345E+02.
			if (intDigits.length > minNonzero) {
				exponent += (intDigits.length - minNonzero);

				fracDigits.cut(
							intDigits,
							minNonzero,
							0,
							intDigits.length - minNonzero
							);
			}

			if (negativeExponent = (exponent < 0))
				exponent = -exponent;

			expDigits.appendInt(exponent);

			// Truncates without rounding; rounding already happened on the full digit string.
			if (fracDigits.length > digits)
				fracDigits.length = digits;
		}

		// Applies in every notation when scientific is set.
		if (scientific) {
			while ((fracDigits.length > 0) &&
					(fracDigits.buffer[fracDigits.length - 1] == '0'))
			{
				--fracDigits.length;
			}
		}
	}

	/**
	 * Round value to fraction.
	 * @param value Value to round.
	 * @param limit Nonzero to keep the whole part apart in
	 *                <code>wholePart</code>.
	 * @param eliminateInvolutional Count of digits bounding the
	 *                denominator when none is preferred.
	 * @param prefer Fixed denominator, or 0 to find the closest
	 *                 denominator.
	 */
	final void formatFraction(
							double value,
							int      limit,
							int         eliminateInvolutional,
							int      prefer
							)
	{
		boolean     withRanges = (prefer != 0);

		wholePart = 0;
		denominator    = (withRanges ? (double)prefer : 1);

		if (negative = (value < 0))
			value = - value;

		// root bounds the denominator search: denominators stay below 10^eliminateInvolutional, so
		// 1 to 9 for one digit.
		double root = withRanges ?
					denominator :
					math.MathUtil.powerOfTen(eliminateInvolutional);

		// The offset is 1/(2(root-1)). For root 10 it is about 0.056, so 2.95 gives whole 3 and
		// fraction 0.
		double whole = Math.floor(value +
			(1 - (root - 2) / (root - 1)) / 2);

		// Keeps the fraction from going negative after rounding up.
		if (value < whole)
			value = whole;

		double fraction = value - whole;

		if (limit != 0) {
			// Without limit, value keeps the whole part and the numerator becomes improper: 7/3
			// rather than 2 1/3.
			value = fraction;
			wholePart = whole;
		}

		if (withRanges) {
			numerator = Math.floor(value * denominator + 0.5);
		} else {
			if (fraction != 0) {
				double bestError = Double.MAX_VALUE;
				// Denominators below 1/fraction - 1 are skipped; fraction 0.3 starts at 2.
				double candidate = Math.floor(1 / fraction) - 1;

				if (candidate < 1)
					candidate = 1;

				// search the denominator that best approximates the fraction
				for (; candidate < root; candidate += 1) {
					double error =
						  Math.abs(
							 (Math.floor(fraction * candidate
									+ 0.5) / candidate) - fraction);

					// Only a strictly smaller error wins, so ties keep the smaller denominator.
					if (!(error >= bestError)) {
						denominator = candidate;
						bestError = error;

						// A near-exact match ends the search early.
						if (error < 1e-14)
							break;
					}
				}
			}

			numerator = Math.floor(value * denominator + 0.5);
		}

		// normalize zero output

		if (numerator == 0) {
			// Zero is always written over 1.
			denominator = 1;
		}
	}
}
