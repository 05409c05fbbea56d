package formula2;

import com.mirafen.util.CellContext;

// computes the greatest common divisor or least common multiple of the
// values passed to it
final class GcdAccumulator extends StatAccumulator {

    short errorCode;
    double accumulated;
    boolean useGcd;

    GcdAccumulator(boolean flag) {
        useGcd = flag;
    }

    // euclidean algorithm for the greatest common divisor of a and b
    private static final long gcd(long a, long b) {
        // Expects positive arguments, since a zero divisor would throw. It returns early on a
        // remainder of 1 because the values are then coprime.
        for (;;) {
            long r;
            if (a <= b) {
				r = b % a;
            } else {
				r = a % b;
            }
            if (r == 0L) {
                if (a > b) {
					a = b;
                }
                return a;
            }
            if (r == 1L) {
				return 1L;
            }
            if (a > b) {
				a = r;
            } else {
				b = r;
            }
        }
    }

    // largest integer a double holds exactly (2^53 - 1)
    static final double limit = Double.longBitsToDouble(4845873199050653695L);

    final void calc(FormulaEvaluator evaluator, CellRange operand) {
		CellContext result = (CellContext) operand;

		add(result);
    }

    /**
     * The first error is kept and all later values are ignored. Values that are not numbers give
     * 3, and negative values give 6.
     */
    final void add(CellContext operand) {
        if (errorCode == 0) {
            if (operand == null || operand.type != 1) {
                errorCode = 3;
                return;
            }
            double value = operand.number;
            if (value < 0.0) {
                errorCode = 6;
                return;
            }
            if (value != 0.0)
             {
                // For LCM the value is 0 only after a zero input, and it stays 0.
                if (accumulated == 0.0) {
                    accumulated = useGcd ? value : 0.0;
                } else if (accumulated <= limit && value <= limit) {
                    if (useGcd) {
						accumulated = gcd((long)accumulated, (long)value);
                    } else {
						// Dividing before multiplying keeps the intermediate value small: lcm(4,6)
						// = 4*(6/2) = 12. A product beyond the exactness limit is an error.
						double product = (double)(long)accumulated * (double)((long)value / gcd((long)accumulated, (long)value));
						if (product > limit) {
							errorCode = 7;
						} else {
							accumulated = product;
						}
                    }
                } else {
                    errorCode = 7;
                }
            } else if (!useGcd) {
				accumulated = 0.0;
            }
        }
    }

    final void emit(CellRange operand) {
        if (operand.type != 4) {
            if (errorCode != 0) {
            	operand.setError(errorCode);
                return;
            }
            // When a referenced cell was empty (the evaluator's incomplete flag), LCM yields 0
            // regardless of the accumulated value.
            if (operand.context.incomplete && !useGcd) {
                operand.type = 1;
                operand.number = 0.0;
            } else {
                double result = accumulated;
                operand.type = 1;
                operand.number = result;
            }
        }
    }

    final void reset() {
        errorCode = 0;
        accumulated = useGcd ? 0.0 : 1.0;
    }
}
