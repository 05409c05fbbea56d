/*
 * Evaluates spreadsheet statistical functions on a value stack and supplies the numeric routines
 * behind them. Each instance carries an opcode. evaluateIn (fixed argument counts) and
 * evaluateArgs (an explicit nargs) switch on it, read arguments upward from stack[sp] through the
 * FormulaEvaluator, check their ranges, and overwrite stack[sp] with the result or an error code.
 * The static routines are layered: logGamma and gamma feed betaCdf and the incomplete gamma pair,
 * which back the binomial, chi-square, F, t, gamma and Poisson results, while betaInv,
 * chiSquareInv and normalInv invert them. Tests that aggregate ranges keep accumulators on the
 * evaluator, create them on first use, and reuse them on later calls.
 */
package formula2;

public class ChartModelBase extends FormulaFunction {

  /**
   * Chooses the branch in evaluateIn and evaluateArgs; a value with no matching case reaches
   * default and leaves the stack untouched.
   */
  byte opcode;

  /**
   * Builds one instance per listed id, pairing each with an opcode and setting the same flags
   * value on each; opcodes run 0 to 30 once, then 0, 1 and 2 again for the last three ids.
   */
  ChartModelBase() {
    new ChartModelBase((short) 273, (byte) 0).flags = 4128;
    new ChartModelBase((short) 278, (byte) 1).flags = 4128;
    new ChartModelBase((short) 274, (byte) 2).flags = 4128;
    new ChartModelBase((short) 275, (byte) 3).flags = 4128;
    new ChartModelBase((short) 280, (byte) 4).flags = 4128;
    new ChartModelBase((short) 281, (byte) 5).flags = 4128;
    new ChartModelBase((short) 282, (byte) 6).flags = 4128;
    new ChartModelBase((short) 286, (byte) 7).flags = 4128;
    new ChartModelBase((short) 287, (byte) 8).flags = 4128;
    new ChartModelBase((short) 289, (byte) 9).flags = 4128;
    new ChartModelBase((short) 290, (byte) 10).flags = 4128;
    new ChartModelBase((short) 291, (byte) 11).flags = 4128;
    new ChartModelBase((short) 293, (byte) 12).flags = 4128;
    new ChartModelBase((short) 294, (byte) 13).flags = 4128;
    new ChartModelBase((short) 295, (byte) 14).flags = 4128;
    new ChartModelBase((short) 296, (byte) 15).flags = 4128;
    new ChartModelBase((short) 297, (byte) 16).flags = 4128;
    new ChartModelBase((short) 300, (byte) 17).flags = 4128;
    new ChartModelBase((short) 301, (byte) 18).flags = 4128;
    new ChartModelBase((short) 332, (byte) 19).flags = 4128;
    new ChartModelBase((short) 302, (byte) 20).flags = 4128;
    new ChartModelBase((short) 283, (byte) 21).flags = 4128;
    new ChartModelBase((short) 284, (byte) 22).flags = 4128;
    new ChartModelBase((short) 306, (byte) 23).flags = 4128;
    new ChartModelBase((short) 310, (byte) 24).flags = 4128;
    new ChartModelBase((short) 316, (byte) 25).flags = 4128;
    new ChartModelBase((short) 271, (byte) 26).flags = 4128;
    new ChartModelBase((short) 276, (byte) 27).flags = 4128;
    new ChartModelBase((short) 299, (byte) 28).flags = 4128;
    new ChartModelBase((short) 277, (byte) 29).flags = 4128;
    new ChartModelBase((short) 292, (byte) 30).flags = 4128;
    new ChartModelBase((short) 270, (byte) 0).flags = 4128;
    new ChartModelBase((short) 272, (byte) 1).flags = 4128;
    new ChartModelBase((short) 324, (byte) 2).flags = 4128;
  }

  /**
   * Passes id to FormulaFunction and keeps opcode for dispatch; the same opcode names different
   * functions depending on whether evaluateIn or evaluateArgs is called.
   */
  ChartModelBase(short id, byte opcode) {
    super(id);
    this.opcode = opcode;
  }

  /**
   * Returns P(X <= x) for X ~ Binomial(n, p) through the identity P(X <= x) = I_{1-p}(n - x, x +
   * 1), the regularized incomplete beta that betaCdf computes. Callers keep 0 <= x <= n; x == n is
   * exactly 1 because every outcome is counted.
   */
  public final static double binomialCdf(int x, int n, double p) {
    if (x == n) {
      return 1.0d;
    } else {
      double result;
      double d = (n - x);
      // With x = 0 only the all-failure outcome counts, so the result is (1 - p)^n directly; n =
      // 2, p = 0.5 gives 0.25.
      if (x == 0) {
        result = Math.pow((1.0d - p), d);
      } else {
        result = betaCdf(d, x + 1, 1.0d - p);
      }
      return result;
    }
  }

  /**
   * Finds the quantile on [0, 1] with betaInv and maps it linearly onto [min, max]; r = 0.5 with
   * min = 2 and max = 4 becomes 0.5 * 2 + 2 = 3. For the default bounds 0 and 1 the mapping is
   * skipped and the unit result is returned unchanged.
   */
  public final static double betaInverseScaled(double p, double b1, double b2, double min, double max) { //(p; α; β; [A]; [B])
    double r = betaInv(b1, b2, p);
    if (min != 0 || max != 1) {
      r = (r * (max - min)) + min;
    }
    return r;
  }

  /**
   * Either the cumulative probability from binomialCdf or the point mass C(n, x) p^x (1 - p)^(n -
   * x); for n = 4, x = 2, p = 0.5 the mass is 6 * 0.25 * 0.25 = 0.375.
   */
  public final static double binomialDist(int x, int n, double p, boolean cumulative) {
    if (cumulative) {
      return binomialCdf(x, n, p);
    } else {
      return combination(n, x) * Math.pow(p, x) * Math.pow(1.0d - p, n - x);
    }
  }

  /**
   * Works in logarithms, n! / (k! (n - k)!) = exp(lnΓ(n+1) - lnΓ(k+1) - lnΓ(n-k+1)), so no
   * factorial has to be formed for large n. The result is a double close to the integer, about 10
   * for n = 5 and k = 2, not an exact count.
   */
  public final static double combination(int n, int k) {
    return Math.exp(logGamma(n + 1.0d) - (logGamma(k + 1.0d) + logGamma(n + 1.0d - k)));
  }

  /**
   * Searches for the smallest count x whose binomial cdf reaches alpha. lo and hi bracket the
   * answer with their cdf values lotest and hitest, starting at -1 with cdf 0 and n with cdf 1.
   * Each step interpolates linearly between the current guess and the bracket end on the far side
   * of alpha, then truncates to a whole count. If 100 steps do not settle, NaN is returned.
   */
  public final static double criticalBinomial(int n, double p, double alpha) {
    double lo = -1.0d;
    double lotest = 0.0d;
    double hi = n;
    double hitest = 1.0d;

    // Starts near the alpha share of the count range; alpha = 0.5 and n = 10 start at x0 = 5.
    double x0 = (int) (alpha * n);

    for (int iter = 0; iter < 100; ++iter) {
      double bin = binomialCdf((int) x0, n, p);
      // The factor just below 1 lets a cdf equal to alpha up to rounding count as reaching it, so
      // the search does not step past the answer.
      if (bin < 0.9999999999999951 * alpha) {
        // When the guess already sits next to hi, hi is the first count whose cdf reaches alpha.
        if (x0 >= hi - 1.0d) {
          return hi;
        }
        // Linear interpolation between (x0, bin) and (hi, hitest) for where the cdf meets alpha,
        // truncated to a whole count; truncation can leave x1 at or behind x0, which the next
        // lines handle.
        double x1 = (int) (x0 + (alpha - bin) / (hitest - bin) * (hi - x0));
        lo = x0;
        x0 = (x0 >= x1) ? x0 + 1.0d : x1;  // always move forward
        lotest = bin;
      } else {
        // A cdf that is not above alpha lies in the narrow band around alpha, so x0 is the answer.
        if (!(bin > alpha)) {
          return x0;
        }
        // If x0 is directly above lo, lo's cdf is below alpha and x0's is above it, so x0 is the
        // smallest count that reaches alpha.
        if (x0 <= lo + 1.0d) {
          return x0;
        }
        // Interpolates back toward lo; a result at or below lo is replaced by lo + 1 so the new
        // guess stays strictly inside the bracket.
        double x2 = (int) (x0 + (alpha - bin) / (lotest - bin) * (lo - x0));
        hi = x0;
        x0 = (x2 <= lo) ? lo + 1.0d : x2;
        hitest = bin;
      }
    }
    return Double.NaN;
  }

  /**
   * Evaluates the fixed-arity function chosen by opcode. Arguments sit at stack[sp], stack[sp + 1]
   * and so on, and the result replaces stack[sp] (a); argument range violations set error code 6
   * there. When an argument fails to evaluate, most branches break and leave stack[sp] as the
   * evaluator left it, while branches with a trailing cumulative flag call clearErrors over their
   * full argument count.
   */
  public final void evaluateIn(FormulaEvaluator fe, CellRange[] stack, int sp) {
    switch (opcode) {
      case 0: { // binomial distribution
        CellRange a = stack[sp];
        CellRange n = stack[sp + 1];
        CellRange p = stack[sp + 2];
        CellRange cumulative = stack[sp + 3];
        // Only the first three arguments go through evalCells; the cumulative flag is evaluated on
        // its own as a boolean, and both must succeed before any range check.
        if (fe.evalCells(3, sp) && cumulative.evalBool(fe)) {
          // n above Integer.MAX_VALUE is rejected because both counts are cast to int, which also
          // truncates fractions; a above n or p outside [0, 1] has no binomial meaning.
          if (a.number < 0 || a.number > n.number || n.number > Integer.MAX_VALUE
                  || p.number < 0 || p.number > 1) {
            a.setError((short) 6);
          } else {
            a.number = binomialDist((int) a.number, (int) n.number, p.number, cumulative.number != 0d);
          }
          return;
        }
        fe.clearErrors(4, sp);
        return;
      }

      case 1: { // smallest count whose binomial cdf reaches alpha
        CellRange a = stack[sp];
        CellRange p = stack[sp + 1];
        CellRange alpha = stack[sp + 2];
        if (!fe.evalCells(3, sp)) {
          break;
        }
        // The first argument here is the number of trials, cast to int; p must lie strictly
        // between 0 and 1, while alpha may equal either end.
        if (a.number < 0
                || a.number > Integer.MAX_VALUE
                || p.number <= 0
                || p.number >= 1
                || alpha.number < 0
                || alpha.number > 1) {
          a.setError((short) 6);
          return;
        }
        a.number = criticalBinomial((int) a.number, p.number, alpha.number);
        return;
      }

      case 2: { // chi-square upper tail
        CellRange a = stack[sp];
        CellRange b = stack[sp + 1];
        if (!fe.evalPair(sp)) {
          break;
        }
        // Degrees of freedom must be at least 1 and below 1e10, and x must not be negative.
        if (a.number < 0 || b.number < 1 || b.number >= 1e10) {
          a.setError((short) 6);
          return;
        }
        double b1 = a.number;
        // Q(df/2, x/2) is the upper tail of a chi-square with df degrees; x = 3.84 with df = 1
        // gives about 0.05.
        a.number = poissonTail(b.number / 2, b1 / 2);
        return;
      }

      case 3: { // inverse chi-square upper tail
        CellRange a = stack[sp];
        CellRange b = stack[sp + 1];
        if (!fe.evalPair(sp)) {
          break;
        }
        if (a.number < 0 || a.number > 1 || b.number < 1 || b.number >= 1e10) {
          a.setError((short) 6);
          return;
        }
        double b1 = a.number;
        // chiSquareInv inverts Q(shape, y) in y, so the shape is df/2 and doubling the returned y
        // turns it back into a chi-square value.
        a.number = 2 * chiSquareInv(0.5 * b.number, b1);
        return;
      }

      case 4: { // exponential distribution
        CellRange a = stack[sp];
        CellRange b = stack[sp + 1];
        CellRange cumulative = stack[sp + 2];
        if (fe.evalPair(sp) && cumulative.evalBool(fe)) {
          if (a.number < 0 || b.number <= 0) {
            a.setError((short) 6);
            return;
          }
          a.number = exponentialDist(a.number, b.number, cumulative.number != 0d);
          return;
        }
        fe.clearErrors(3, sp);
        return;
      }

      case 5: { // f distribution
        CellRange a = stack[sp];
        CellRange b = stack[sp + 1];
        CellRange c = stack[sp + 2];
        if (!fe.evalCells(3, sp)) {
          break;
        }
        // Degrees of freedom are cast to long after this check, so fractions are truncated; 2.7
        // becomes 2.
        if (a.number < 0 || b.number < 1 || b.number > 1E10 || c.number < 1 || c.number > 1E10) {
          a.setError((short) 6);
          return;
        }
        // fCdf returns the right tail P(F > x), since it evaluates I_{df2/(df2 + df1 x)}(df2/2,
        // df1/2).
        a.number = fCdf(a.number, (long) b.number, (long) c.number);
        return;
      }

      case 6: { // inverse f distribution
        CellRange a = stack[sp];
        CellRange b = stack[sp + 1];
        CellRange c = stack[sp + 2];
        if (!fe.evalCells(3, sp)) {
          break;
        }
        if (a.number < 0 || a.number > 1 || b.number < 1 || b.number > 1E10 || c.number < 1 || c.number > 1E10) {
          a.setError((short) 6);
          return;
        }
        // fInv takes that same right-tail probability and returns the matching x.
        a.number = fInv(a.number, (long) b.number, (long) c.number);
        return;
      }

      case 7: { // gamma distribution
        CellRange a = stack[sp];
        CellRange b = stack[sp + 1];
        CellRange c = stack[sp + 2];
        CellRange cumulative = stack[sp + 3];
        if (fe.evalCells(3, sp) && cumulative.evalBool(fe)) {
          if (a.number < 0 || b.number <= 0 || c.number <= 0) {
            a.setError((short) 6);
            return;
          }
          a.number = gammaDist(a.number, b.number, c.number, cumulative.number != 0d);
          return;
        }
        fe.clearErrors(4, sp);
        return;
      }

      case 8: { // inverse gamma distribution
        CellRange a = stack[sp];
        CellRange b = stack[sp + 1];
        CellRange c = stack[sp + 2];
        if (!fe.evalCells(3, sp)) {
          break;
        }
        if (a.number < 0 || a.number > 1 || b.number <= 0 || c.number <= 0) {
          a.setError((short) 6);
          return;
        }
        double b1 = a.number;
        // chiSquareInv inverts the upper tail Q, so passing 1 - p inverts the lower tail P(alpha,
        // y); the standard gamma quantile y is then scaled by beta. For p = 0 the argument is 1
        // and chiSquareInv returns 0.
        a.number = chiSquareInv(b.number, 1.0 - b1) * c.number;
        return;
      }

      case 9: { // hypergeometric distribution
        CellRange a = stack[sp];
        if (!fe.evalCells(4, sp)) {
          break;
        }
        // All four arguments are truncated to whole numbers before the range checks.
        long sampleSuccesses = (long) a.number;
        long sampleSize = (long) stack[sp + 1].number;
        long populationSuccesses = (long) stack[sp + 2].number;
        long populationSize = (long) stack[sp + 3].number;

        // The fourth test is the lower bound on sample successes: a sample larger than the
        // population's failures must contain at least sampleSize - (populationSize -
        // populationSuccesses) successes. Drawing 8 from 10 items of which 5 are successes forces
        // at least 3.
        if ((sampleSuccesses < 0)
                || (sampleSuccesses > sampleSize)
                || (sampleSuccesses > populationSuccesses)
                || (sampleSuccesses < sampleSize - populationSize + populationSuccesses)
                || (sampleSize > populationSize)
                || (populationSuccesses > populationSize)) {
          a.setError((short) 6);
          return;
        }
        a.number = hypergeometric(sampleSuccesses, sampleSize, populationSuccesses, populationSize);
        return;
      }

      case 10: { // lognormal distribution
        CellRange a = stack[sp];
        CellRange b = stack[sp + 1];
        CellRange c = stack[sp + 2];
        if (!fe.evalCells(3, sp)) {
          break;
        }
        // Only x and sigma are range-checked; the mean may take any value.
        if (a.number <= 0 || c.number <= 0) {
          a.setError((short) 6);
          return;
        }
        double b1 = a.number;
        double b2 = b.number;
        // Cumulative lognormal Φ((ln x - mean) / sigma); x = e^mean gives 0.5.
        a.number = stdNormalCdf((Math.log(b1) - b2) / c.number);
        return;
      }

      case 11: { // inverse lognormal distribution
        CellRange a = stack[sp];
        CellRange b = stack[sp + 1];
        CellRange c = stack[sp + 2];
        if (!fe.evalCells(3, sp)) {
          break;
        }
        if (a.number < 0 || a.number > 1 || c.number <= 0) {
          a.setError((short) 6);
          return;
        }
        double b1 = a.number;
        // Inverse of the cumulative lognormal, exp(mean + sigma z_p); p = 0.5 gives e^mean. p of
        // exactly 0 or 1 makes normalInv return the largest finite magnitude, which exp turns into
        // 0 or infinity.
        a.number = Math.exp(b.number + c.number * normalInv(b1));
        return;
      }

      case 12: { // normal distribution
        CellRange a = stack[sp];
        CellRange b = stack[sp + 1];
        CellRange c = stack[sp + 2];
        CellRange cumulative = stack[sp + 3];
        if (fe.evalCells(3, sp) && cumulative.evalBool(fe)) {
          // Only the standard deviation is checked; x and the mean are unrestricted.
          if (c.number <= 0) {
            a.setError((short) 6);
            return;
          }
          a.number = normalDist(a.number, b.number, c.number, cumulative.number != 0d);
          return;
        }
        fe.clearErrors(4, sp);
        return;
      }

      case 13: { // standard normal distribution
        CellRange a = stack[sp];
        // Standard normal cdf of one value; every real input is valid, so no range check is made.
        if (a.evalValue(fe)) {
          a.number = stdNormalCdf(a.number);
          return;
        }
        break;
      }

      case 14: { // inverse normal distribution
        CellRange a = stack[sp];
        CellRange b = stack[sp + 1];
        CellRange c = stack[sp + 2];
        if (!fe.evalCells(3, sp)) {
          break;
        }
        if (a.number < 0 || a.number > 1 || c.number <= 0) {
          a.setError((short) 6);
          return;
        }
        double b1 = a.number;
        double b2 = b.number;
        // Scales the standard quantile as z_p sigma + mean; p = 0.975 with mean 10 and sigma 2
        // gives about 13.92.
        a.number = normalInv(b1) * c.number + b2;
        return;
      }

      case 15: { // inverse standard normal distribution
        CellRange a = stack[sp];
        if (!a.evalValue(fe)) {
          break;
        }
        if (a.number < 0 || a.number > 1) {
          a.setError((short) 6);
          return;
        }
        // p of exactly 0 or 1 passes the check and yields the negative or positive largest finite
        // double from normalInv.
        a.number = normalInv(a.number);
        return;
      }

      case 16: { // standardize
        CellRange a = stack[sp];
        CellRange b = stack[sp + 1];
        CellRange c = stack[sp + 2];
        if (!fe.evalCells(3, sp)) {
          break;
        }
        if (c.number <= 0) {
          a.setError((short) 6);
          return;
        }
        // z-score (x - mean) / sigma; the check above guarantees the divisor is positive.
        a.number = (a.number - b.number) / c.number;
        return;
      }

      case 17: { // poisson distribution
        CellRange a = stack[sp];
        CellRange b = stack[sp + 1];
        CellRange cumulative = stack[sp + 2];
        if (fe.evalPair(sp) && cumulative.evalBool(fe)) {
          // x is truncated to long next, so values beyond the long range are rejected first; the
          // mean must not be negative.
          if (a.number < 0 || b.number < 0 || a.number > 9.223372036854776E18) {
            a.setError((short) 6);
            return;
          }
          a.number = poisson((long) a.number, b.number, cumulative.number != 0d);
          return;
        }
        fe.clearErrors(3, sp);
        return;
      }

      case 18: { // student t distribution
        CellRange a = stack[sp];
        if (!fe.evalCells(3, sp)) {
          break;
        }
        // df and tails are truncated toward zero; tails must end up 1 or 2.
        long df = (long) stack[sp + 1].number;
        int tails = (int) stack[sp + 2].number;
        if (a.number < 0 || df < 1L || tails < 1 || tails > 2) {
          a.setError((short) 6);
          return;
        }
        double b1 = a.number;
        // Degrees of freedom above ten million are held at that value, which bounds the series
        // length inside studentTCdf; at that size the t distribution is already close to the
        // normal.
        long limitedDf = df;
        if (limitedDf > 10000000L) {
          limitedDf = 10000000L;
        }
        // By symmetry studentTCdf(df, -x) is the upper tail P(T > x), multiplied by the number of
        // tails; x = 0 gives 0.5 one-tailed and 1 two-tailed.
        a.number = studentTCdf(limitedDf, -b1) * (long) tails;
        return;
      }

      case 19: { // inverse two-tailed student t distribution
        CellRange a = stack[sp];
        if (!fe.evalPair(sp)) {
          break;
        }
        long df = (long) stack[sp + 1].number;
        if (a.number < 0 || a.number > 1 || df < 1L) {
          a.setError((short) 6);
          return;
        }
        double b1 = a.number;
        long limitedDf = df;
        // The cap here is ten times the one used for the distribution branch.
        if (limitedDf > 100000000L) {
          limitedDf = 100000000L;
        }
        // studentTInv(df, p/2) is a lower-tail quantile, which is negative, so negating it gives
        // the positive two-tailed critical value; p = 1 reaches studentTInv's p == 0.5 shortcut
        // and gives zero.
        a.number = -studentTInv(limitedDf, b1 / 2.0);
        return;
      }

      case 20: { // weibull distribution
        CellRange a = stack[sp];
        CellRange b = stack[sp + 1];
        CellRange c = stack[sp + 2];
        CellRange cumulative = stack[sp + 3];
        if (fe.evalCells(3, sp) && cumulative.evalBool(fe)) {
          if (a.number < 0 || b.number <= 0 || c.number <= 0) {
            a.setError((short) 6);
            return;
          }
          a.number = weibull(a.number, b.number, c.number, cumulative.number != 0d);
          return;
        }
        fe.clearErrors(4, sp);
        return;
      }

      case 21: { // fisher transformation
        CellRange a = stack[sp];
        if (!a.evalValue(fe)) {
          break;
        }
        // The open interval (-1, 1) keeps the ratio (1 + x) / (1 - x) finite and positive.
        if (a.number <= -1 || a.number >= 1) {
          a.setError((short) 6);
          return;
        }
        double b1 = a.number;
        // 0.5 ln((1 + x) / (1 - x)); x = 0.5 gives 0.5 ln 3, about 0.549.
        a.number = 0.5 * Math.log((1 + b1) / (1 - b1));
        return;
      }

      case 22: { // inverse fisher transformation
        CellRange a = stack[sp];
        if (a.evalValue(fe)) {
          // tanh undoes the transformation above, so tanh(0.549) returns about 0.5.
          a.number = tanh(a.number);
          return;
        }
        break;
      }

      case 23: { // chi-square test
        // The accumulator lives on the evaluator and is created on first use, so later calls reuse
        // the same object.
        if (fe.chiSquareAccumulator == null) {
          fe.chiSquareAccumulator = new ChiSquareAccumulator();
        }
        ChiSquareAccumulator cite = (ChiSquareAccumulator) fe.chiSquareAccumulator;
        // Fills the accumulator from the argument ranges; errorFlag, pairCount, sumSquares and the
        // first range's shape are read from it below.
        cite.evaluate(fe, stack, sp);
        CellRange a = stack[sp];

        // A type of 4 left on stack[sp] stops the branch without further changes.
        if (a.type == 4) {
          break;
        }
        if (cite.errorFlag != 0) {
          a.setError(cite.errorFlag);
          return;
        }
        // With no pairs counted there is nothing to test, so error code 2 is set.
        if (cite.pairCount <= 0) {
          a.setError((short) 2);
          return;
        }
        long df;
        // Degrees of freedom come from the shape of the first range: (rows - 1)(cols - 1) for a
        // table, so 3 x 4 gives 6, and length - 1 for a single row or column, so 1 x 5 gives 4.
        if (cite.firstRows > 1 && cite.firstCols > 1) {
          df = (cite.firstRows - 1) * (cite.firstCols - 1);
        } else if (cite.firstRows == 1) {
          df = cite.firstCols - 1;
        } else {
          df = cite.firstRows - 1;
        }
        // A single cell gives df = 0, which is reported as error code 7.
        if (df < 1L) {
          a.setError((short) 7);
          return;
        }
        // The p-value is the chi-square upper tail Q(df/2, statistic/2), with sumSquares as the
        // statistic.
        double p = poissonTail(df / 2.0, cite.sumSquares / 2.0);
        a.type = 1;
        a.number = p;
        return;
      }

      case 24: { // f test
        // Created on first use and kept on the evaluator, like the chi-square accumulator.
        if (fe.varianceAccumulator == null) {
          fe.varianceAccumulator = new VarianceAccumulator(true, true);
        }
        VarianceAccumulator sink = (VarianceAccumulator) fe.varianceAccumulator;
        CellRange a = stack[sp];
        CellRange b = stack[sp + 1];
        // collectNumbers feeds the first range into the shared sink and leaves a value in a; the
        // count is copied out before the second range is collected into the same sink.
        fe.collectNumbers(sink, 1, sp);
        if (a.type == 4) {
          break;
        }
        int n1 = sink.count;
        fe.collectNumbers(sink, 1, sp + 1);
        if (b.type == 4) {
          fe.clearErrors(2, sp);
          return;
        }
        int n2 = sink.count;

        // a.number and b.number are the per-range values collectNumbers left behind; a zero in
        // either makes the ratio undefined and sets error code 2.
        if (a.type != 4 && b.type != 4) {
          double a1 = a.number;
          double a2 = b.number;
          if (a1 != 0.0 && a2 != 0.0) {
            // ensure the larger value is the numerator
            double f;
            long df1;
            long df2;
            // Each degrees-of-freedom value is its own range's count minus 1, kept with the value
            // placed in the numerator or denominator.
            if (a1 > a2) {
              f = a1 / a2;
              df1 = n1 - 1;
              df2 = n2 - 1;
            } else {
              f = a2 / a1;
              df1 = n2 - 1;
              df2 = n1 - 1;
            }
            // fCdf is the right tail at f >= 1, so doubling gives the two-tailed p-value; a
            // doubled value above 1 is folded back as 2 - p.
            double b1 = 2 * fCdf(f, df1, df2);
            a.type = 1;
            a.number = b1;
            if (a.number > 1.0) {
              a.number = 2.0 - a.number;
              return;
            }
            break;
          }
          a.setError((short) 2);
          return;
        }
        break;
      }

      case 25: { // t test
        // Both the paired accumulator and the variance accumulator are created on first use and
        // kept on the evaluator.
        if (fe.pairedSink == null) {
          fe.pairedSink = new PairedSumAccumulator();
        }
        PairedSumAccumulator paired = (PairedSumAccumulator) fe.pairedSink;
        if (fe.varianceAccumulator == null) {
          fe.varianceAccumulator = new VarianceAccumulator(true, true);
        }
        VarianceAccumulator sink = (VarianceAccumulator) fe.varianceAccumulator;
        CellRange a = stack[sp];
        CellRange b = stack[sp + 1];
        CellRange tailsCell = stack[sp + 2];
        CellRange typeCell = stack[sp + 3];
        // tails and type are read as integers first; the data ranges are only collected once these
        // pass validation.
        if (tailsCell.evalInt(fe) && typeCell.evalInt(fe)) {
          long tails = (long) tailsCell.number;
          int type = (int) typeCell.number;
          // Rejects any tails other than 1 or 2 and any type outside 1 to 3.
          if (tails != 1L && tails != 2L || type < 1 || type > 3) {
            a.setError((short) 6);
            return;
          }
          if (type == 1) {
            // paired samples
            paired.evaluate(fe, stack, sp);
            // Proceeds only when the paired collection did not leave type 4 in stack[sp].
            if (a.type != 4) {
              // cov is the sample covariance of the pairs; the standard error of the mean
              // difference is sqrt((varX + varY - 2 cov) / n), with both variances in the n Σx² -
              // (Σx)² over n(n - 1) form.
              double cov = (paired.sumProducts - paired.sumX * paired.sumY / paired.count) / (paired.count - 1);
              double se = Math.sqrt(((paired.count * paired.sumSquaresX - paired.sumX * paired.sumX)
                      / ((double) paired.count * (paired.count - 1))
                      + (paired.count * paired.sumSquaresY - paired.sumY * paired.sumY)
                      / ((double) paired.count * (paired.count - 1)) - 2.0 * cov) / paired.count);
              // t is taken as an absolute value so studentTCdf(df, -t) is always a right tail,
              // then multiplied by the number of tails.
              double t = Math.abs((paired.sumX / paired.count - paired.sumY / paired.count) / se);
              double df = (long) (paired.count - 1);
              // Same ten-million cap as the t distribution branch.
              if (df > 1E07) {
                df = 1E07;
              }
              double p = studentTCdf((long) df, -t) * tails;
              a.type = 1;
              a.number = p;
              return;
            }
          } else {
            // Each range is collected in turn, and its sum, sum of squares and count are copied
            // out before the next collection into the same sink.
            fe.collectNumbers(sink, 1, sp);
            double sum1 = sink.sum;
            double sumSq1 = sink.sumSq;
            int n1 = sink.count;
            fe.collectNumbers(sink, 1, sp + 1);
            double sum2 = sink.sum;
            double sumSq2 = sink.sumSq;
            int n2 = sink.count;
            if (a.type != 4 && b.type != 4) {
              // Pooled test: the combined squared deviations over n1 + n2 - 2 degrees of freedom,
              // times (1/n1 + 1/n2), form the squared standard error.
              if (type == 2) {
                // two samples with equal variance
                double t = Math.abs((sum1 / n1 - sum2 / n2) / Math.sqrt((sumSq1 - sum1 * sum1 / n1
                        + (sumSq2 - sum2 * sum2 / n2)) / (n1 + n2 - 2.0) * (1.0 / n1 + 1.0 / n2)));
                double df = (long) (n1 + n2 - 2);
                if (df > 1E07) {
                  df = 1E07;
                }
                double p = studentTCdf((long) df, -t) * tails;
                a.type = 1;
                a.number = p;
                return;
              }
              // two samples with unequal variance
              double var1 = (n1 * sumSq1 - sum1 * sum1) / ((double) n1 * (n1 - 1));
              double var2 = (n2 * sumSq2 - sum2 * sum2) / ((double) n2 * (n2 - 1));
              double se2 = var1 / n1 + var2 / n2;
              double t = Math.abs((sum1 / n1 - sum2 / n2) / Math.sqrt(se2));
              // Welch-Satterthwaite degrees of freedom, which are in general not whole numbers.
              double df = se2 * se2 / (var1 / n1 * (var1 / n1) / (n1 - 1) + var2 / n2 * (var2 / n2) / (n2 - 1));
              // Because df is fractional, the tail comes from the beta form 0.5 I_{df/(df +
              // t²)}(df/2, 1/2), the same form studentTCdf uses for its far tail, rather than from
              // studentTCdf, which takes a long.
              double p = 0.5 * betaCdf(0.5 * df, 0.5, df / (df + t * t)) * tails;
              a.type = 1;
              a.number = p;
              return;
            }
            // Reached when either range collection left type 4; errors are cleared over all four
            // arguments.
            fe.clearErrors(4, sp);
          }
          return;
        }
        fe.clearErrors(4, sp);
        return;
      }

      case 26: { // log gamma
        CellRange a = stack[sp];
        if (!a.evalValue(fe)) {
          break;
        }
        // Only positive arguments are accepted.
        if (a.number <= 0) {
          a.setError((short) 6);
          return;
        }
        a.number = logGamma(a.number);
        return;
      }

      case 27: { // combinations
        CellRange a = stack[sp];
        CellRange b = stack[sp + 1];
        if (!fe.evalPair(sp)) {
          break;
        }
        // n must be at least k, and n above Integer.MAX_VALUE is rejected because both are cast to
        // int, which truncates fractions.
        if (a.number < b.number || b.number < 0 || a.number > Integer.MAX_VALUE) {
          a.setError((short) 6);
          return;
        }
        a.number = combination((int) a.number, (int) b.number);
        return;
      }

      case 28: { // permutations
        CellRange a = stack[sp];
        CellRange b = stack[sp + 1];
        if (!fe.evalPair(sp)) {
          break;
        }
        if (a.number < b.number || b.number < 0 || a.number > Integer.MAX_VALUE) {
          a.setError((short) 6);
          return;
        }
        int n = (int) a.number;
        // n! / (n - k)! in logarithms; n = 5, k = 2 gives about 20. n is truncated here but k is
        // used as given.
        a.number = Math.exp(logGamma(n + 1.0) - logGamma(n + 1.0 - b.number));
        return;
      }

      case 29: { // confidence interval
        CellRange a = stack[sp];
        CellRange b = stack[sp + 1];
        CellRange c = stack[sp + 2];
        if (!fe.evalCells(3, sp)) {
          break;
        }
        // alpha strictly inside (0, 1), a positive sigma and a sample size of at least 1; the size
        // is floored before the square root.
        if (a.number <= 0 || a.number >= 1 || b.number <= 0 || c.number < 1) {
          a.setError((short) 6);
          return;
        }
        double b1 = a.number;
        double b2 = b.number;
        // Half-width z_{1 - alpha/2} sigma / sqrt(n); alpha = 0.05, sigma = 1, n = 100 gives about
        // 1.96 / 10 = 0.196.
        a.number = normalInv(1.0 - b1 / 2.0) * b2 / Math.sqrt(Math.floor(c.number));
        return;
      }

      case 30: { // negative binomial distribution
        if (!fe.evalCells(3, sp)) {
          break;
        }
        // The three arguments are read by following prev links from stack[sp] rather than by stack
        // index.
        CellRange a = stack[sp];
        double failures = a.number;
        CellRange next = a.prev;
        double successes = next.number;
        double prob = next.prev.number;
        if (failures < 0 || successes <= 0 || prob <= 0 || prob >= 1) {
          a.setError((short) 6);
          break;
        }
        // betaPdf evaluates the negative binomial probability C(f + s - 1, f) p^s (1 - p)^f; f =
        // 0, s = 1, p = 0.5 gives 0.5.
        a.number = betaPdf(failures, successes, prob);
        break;
      }

      default:
        break;
    }
  }

  /**
   * Evaluates functions whose argument count varies and is given as nargs; opcode chooses the
   * function with its own numbering, separate from evaluateIn. Arguments start at stack[sp] and
   * the result replaces stack[sp].
   */
  public final void evaluateArgs(FormulaEvaluator fe, CellRange[] stack, int sp, int nargs) {
    switch (opcode) {
      case 0: { // beta distribution with optional bounds
        CellRange a = stack[sp];
        if (!fe.evalCells(nargs, sp)) {
          break;
        }
        // Optional bounds: the lower bound is read when there are four or more arguments, the
        // upper only when there are exactly five; missing ones default to 0 and 1.
        double b6d = (nargs < 4) ? 0.0d : stack[sp + 3].number;
        double b7d = (nargs != 5) ? 1.0d : stack[sp + 4].number;
        double b1 = a.number;
        double b3 = stack[sp + 1].number;
        double b4 = stack[sp + 2].number;

        // Both shapes must be positive, lower must be below upper, and x must lie within [lower,
        // upper].
        if (b3 <= 0 || b4 <= 0 || b6d >= b7d || b1 < b6d || b1 > b7d) {
          a.setError((short) 6);
        } else {
          double r;
          if (b6d == 0.0d && b7d == 1.0d) { // no parameter scaling needed
            r = betaCdf(b3, b4, b1);
          } else {
            // x is first mapped onto the unit interval; x = 3 with bounds 2 and 4 becomes 0.5.
            r = betaCdf(b3, b4, (b1 - b6d) / (b7d - b6d));
          }
          a.number = r;
        }
        return;
      }

      case 1: { // inverse beta distribution with optional bounds
        CellRange a = stack[sp];
        if (fe.evalCells(nargs, sp)) {
          double b6d = (nargs < 4) ? 0.0d : stack[sp + 3].number;
          double b2 = (nargs != 5) ? 1.0d : stack[sp + 4].number;
          double b1 = a.number;
          double b3 = stack[sp + 1].number;
          double b4 = stack[sp + 2].number;

          // The probability must lie in (0, 1], the shapes must be positive and lower must be
          // below upper.
          if (b3 <= 0 || b4 <= 0 || b6d >= b2 || b1 <= 0 || b1 > 1) {
            a.setError((short) 6);
          } else {
            a.number = betaInverseScaled(b1, b3, b4, b6d, b2);
          }
          return;
        }
        break;
      }

      case 2: { // z test
        // Created on first use and kept on the evaluator.
        if (fe.zTestAccumulator == null) {
          fe.zTestAccumulator = new ZTestAccumulator();
        }
        ZTestAccumulator ccnte = (ZTestAccumulator) fe.zTestAccumulator;
        // The accumulator receives this instance and the hypothesis and sigma settings before
        // collectNumbers streams the sample into it.
        ccnte.normal = this;
        CellRange a = stack[sp];
        CellRange hypothesis = stack[sp + 1];
        CellRange sigma = stack[sp + 2];
        // Three arguments mean a known sigma is given; with two, only the hypothesised mean is
        // evaluated.
        ccnte.knownSigma = (nargs == 3);
        if (hypothesis.evalValue(fe) && (!ccnte.knownSigma || sigma.evalValue(fe))) {
          ccnte.hypothesis = hypothesis.number;
          if (ccnte.knownSigma) {
            ccnte.stdDev = sigma.number;
            // A known sigma of exactly zero sets error code 6 and skips collection.
            if (sigma.number == 0) {
              a.setError((short) 6);
              return;
            }
          }
          // This branch writes no result itself after collection.
          fe.collectNumbers(ccnte, 1, sp);
          break;
        }
        fe.clearErrors(nargs, sp);
        break;
      }

      default:
        break;
    }
  }

  /**
   * e^{-λx} is shared by both forms: the density multiplies it by λ and the cdf takes 1 - e^{-λx};
   * λ = 2, x = 0.5 gives a cdf of 1 - e^{-1}, about 0.632.
   */
  public static final double exponentialDist(double x, double lambda, boolean cumulative) {
    double r = Math.exp(-lambda * x);
    if (!cumulative) {
      r *= lambda;
    } else {
      r = 1.0d - r;
    }
    return r;
  }

  /**
   * Right tail P(F > f) through the incomplete beta at df2 / (df2 + df1 f); f = 1 with equal
   * degrees gives I_0.5(a, a) = 0.5.
   */
  public static final double fCdf(double f, long df1, long df2) {
    return betaCdf((0.5d * df2), (0.5d * df1), df2 / (df2 + (df1 * f)));
  }

  public static final double fInv(double p, long df1, long df2) {
    double x, t;
    if ((betaCdf((0.5d * df2), (0.5d * df1), 0.5d) > p) || (p < 0.001d)) {
      t = betaInv((0.5d * df2), (0.5d * df1), p);
      x = (df2 - (df2 * t)) / (df1 * t);
    } else {
      t = betaInv((0.5d * df1), (0.5d * df2), 1 - p);
      x = df2 * t / (df1 * (1.0d - t));
    }
    return x;
  }

  /**
   * (e^{2x} - 1) / (e^{2x} + 1); x = 0 gives 0.
   */
  public static final double tanh(double x) {
    double a = Math.exp(2 * x);
    return (a - 1) / (a + 1);
  }

  /**
   * Gamma function. NaN and positive infinity pass through, negative infinity gives NaN, and |x| >
   * 33 goes to the Stirling form. Otherwise the recurrence Γ(x + 1) = x Γ(x) moves x into [2, 3)
   * while collecting the factor in result, and a rational approximation finishes the value.
   */
  public static final double gamma(double x) {
    if (Double.isNaN(x)) {
      return x;
    } else if (x >= Double.POSITIVE_INFINITY) {
      return x;
    } else if (x <= Double.NEGATIVE_INFINITY) {
      return Double.NaN;
    } else if (Math.abs(x) > 33d) {
      return stirling(x);
    } else {
      double result = 1.0d;
      // Example: x = 5.5 multiplies result by 4.5, 3.5 and 2.5, giving 39.375 with x = 2.5, so
      // Γ(5.5) = 39.375 Γ(2.5), about 52.34.
      while (x >= 3) {
        x--;
        result *= x;
      }
      while (x < 2) {
        // Near zero Γ(x) is approximated as 1 / (x (1 + γx)), with γ Euler's constant, instead of
        // continuing the division; exactly zero gives NaN.
        if (x < 0.000000001d) {
          if (x == 0d) {
            result = Double.NaN;
          } else {
            result /= (x * (1 + 0.5772156649015329d * x));
          }
          return result;
        }
        result /= x;
        x++;
      }
      // At exactly 2, Γ(2) = 1, so only the collected factor remains.
      if (x == 2d) {
        return result;
      } else {
        // Rational approximation of Γ on [2, 3) in the offset x - 2.
        x -= 2d;
        return result * ((((((0.0001601195224767519 * x + 0.001191351470065864) * x + 0.010421379756176158) * x
                + 0.04763678004571373) * x + 0.20744822764843596) * x + 0.4942148268014971) * x + 1.0)
                / (((((((-2.3158187332412018e-05 * x + 0.0005396055804933034) * x + -0.004456419138517973) * x
                + 0.011813978522206045) * x + 0.035823639860549865) * x + -0.23459179571824337) * x
                + 0.0714304917030273) * x + 1.0);
      }
    }
  }

  /**
   * The cumulative form is P(alpha, x / beta). The density x^(a-1) e^(-x/b) / (b^a Γ(a)) is
   * assembled in logarithms to avoid overflow, and x = 0 returns 0 because ln 0 cannot be used.
   */
  public static final double gammaDist(double x, double a, double b, boolean cumulative) {
    if (cumulative) {
      return lowerIncompleteGamma(a, x / b);
    } else if (x == 0) {
      return 0;
    } else {
      return Math.exp(Math.log(x) * (a - 1) //f(x) = x^(a-1) exp(-x/b)/(b^a*Gamma(a))
              - x / b - (Math.log(b) * a + logGamma(a)));
    }
  }

  /**
   * Natural log of Γ(x). Below 13 the recurrence brings the argument into [2, 3) and a rational
   * approximation is added to ln t. From 13 up to the overflow bound, a Stirling series is used
   * whose correction terms shrink as x grows.
   */
  public static final double logGamma(double x) {
    if (x < 13) {
      double t = 1.0d;
      double n = 0;
      double y = x;
      // move the argument into the interval [2, 3)
      while (y >= 3.0d) {
        n -= 1.0d;
        y = x + n;
        t *= y;
      }
      // Arguments below 2 divide t by each y as y is raised, since Γ(y) = Γ(y + 1) / y.
      while (y < 2) {
        t /= y;
        n += 1.0d;
        y = x + n;
      }
      if (y == 2.0) {
        return Math.log(t);
      }
      // y - 2 lies in [0, 1) and is the argument of the rational approximation; t was collected so
      // that Γ(x) = t Γ(y).
      y = x + (n - 2.0d);
      return Math.log(t) + y * (((((-1378.2515256912088 * y + -38801.63151346379) * y + -331612.9927388712)
              * y + -1.1623709749276233E06) * y + -1.7217370082083966E06) * y + -853555.6642457655) / ((((((y
              + -351.81570143652357) * y + -17064.21066518812) * y + -220528.59055385448) * y
              + -1.1393344436798252E06) * y + -2.5325230717758294E06) * y + -2.018891414335328E06);
    }
    // Above this bound (x - 0.5) ln x would exceed the double range, so infinity is returned
    // directly.
    if (x > 2.5563480000000002E305) {
      return Double.POSITIVE_INFINITY;
    }
    // Stirling series
    double r = (x - 0.5) * Math.log(x) - x + 0.9189385332046728;
    // Beyond 1e8 the 1/x correction is below double precision relative to r and is skipped.
    if (x > 1.0e8) {
      return r;
    }
    double z = 1d / (x * x);
    // From 1000 upward two correction terms suffice; between 13 and 1000 a longer fitted series is
    // used.
    if (x >= 1000.0) {
      return r + ((0.0007936507936507937 * z - 0.002777777777777778) * z + 0.08333333333333336) / x;
    } else {
      return r + ((((0.0008116141674705084 * z + -0.0005950619042843015) * z + 0.000793650340457717) * z
              + -0.0027777777773009965) * z + 0.0833333333333332) / x;
    }
  }

  /**
   * Hypergeometric mass C(K, k) C(N - K, n - k) / C(N, n), each binomial built from three logGamma
   * terms; drawing 2 from 4 items with 2 successes gives 1 success with probability 2 * 2 / 6,
   * about 0.667.
   */
  public static final double hypergeometric(long sampleSuccesses, long sampleSize,
          long populationSuccesses, long populationSize) {
    return Math.exp(logGamma(populationSuccesses + 1.0)
            - (logGamma(sampleSuccesses + 1.0) + logGamma(populationSuccesses + 1.0 - sampleSuccesses))
            + (logGamma(populationSize - populationSuccesses + 1.0)
            - (logGamma(sampleSize - sampleSuccesses + 1.0)
            + logGamma(populationSize - populationSuccesses + 1.0 - (sampleSize - sampleSuccesses))))
            - (logGamma(populationSize + 1.0)
            - (logGamma(sampleSize + 1.0) + logGamma(populationSize + 1.0 - sampleSize))));
  }

  // regularized lower incomplete gamma function P(a, x)
  public static final double lowerIncompleteGamma(double a, double x) {
    // Series P(a, x) = x^a e^{-x} / Γ(a + 1) times the sum of x^n / ((a + 1)...(a + n)), run until
    // a term is below epsilon relative to the sum; a non-positive x or a gives 0.
    final double epsilon = 1.1102230246251565E-16d; // 2^(-53)
    if (x <= 0 || a <= 0) {
      return 0.0d;
    }
    // For x > 1 and x > a the series converges slowly, so the complement of the continued fraction
    // is used; poissonTail hands back here only when x < 1 or x < a, the opposite case, so the two
    // never call each other in a loop.
    if (x > 1 && x > a) {
      return 1.0d - poissonTail(a, x);
    }

    double c = a * Math.log(x) - x - logGamma(a);
    // If the log prefactor is below this limit the result is taken as 0.
    if (c < -709.7827128933841) {
      return 0.0d;
    }
    c = Math.exp(c);
    double n = a;
    double s = 1.0d;
    double r = 1.0d;
    do {
      n += 1.0d;
      s *= x / n;
      r += s;
    } while (s / r > epsilon);
    return r * c / a;
  }

  // regularized upper incomplete gamma function Q(a, x)
  public static final double poissonTail(double a, double x) {
    // Q(a, x) = 1 - P(a, x) by a continued fraction for x >= 1 and x >= a; a non-positive x or a
    // gives 1, matching the 0 from lowerIncompleteGamma.
    final double epsilon = 1.1102230246251565e-16; // 2^(-53)
    if (x <= 0 || a <= 0) {
      return 1.0d;
    }
    if (x < 1 || x < a) {
      return 1.0d - lowerIncompleteGamma(a, x);
    }

    // calculate the normalization
    double c = a * Math.log(x) - x - logGamma(a);
    if (c < -709.7827128933841) {
      return 0.0d;
    }
    c = Math.exp(c);

    // continued fraction
    double a0 = 1.0d - a;
    // pkm1/pkm2 and qkm1/qkm2 hold the last two numerators and denominators of the convergents,
    // and r is the current convergent.
    double ax = x + a0 + 1.0d;
    double ak = 0.0d;
    double pkm2 = 1.0d;
    double qkm2 = x;
    double pkm1 = x + 1.0d;
    double qkm1 = ax * x;
    double r = pkm1 / qkm1;
    double t;

    do {
      ak += 1.0d;
      a0 += 1.0d;
      ax += 2.0d;
      double yc = a0 * ak;
      double pk = pkm1 * ax - pkm2 * yc;
      double qk = qkm1 * ax - qkm2 * yc;
      // A zero denominator keeps the previous r and forces another pass by setting t to 1.
      if (qk != 0.0d) {
        double next = pk / qk;
        t = Math.abs((r - next) / next);
        r = next;
      } else {
        t = 1.0d;
      }
      pkm2 = pkm1;
      pkm1 = pk;
      qkm2 = qkm1;
      qkm1 = qk;

      // When pk grows large all four stored terms are scaled by the same small factor; the
      // convergent pk/qk is unchanged and only overflow is avoided.
      if (Math.abs(pk) > 4.503599627370496E15) {
        pkm2 *= 2.220446049250313e-16;
        pkm1 *= 2.220446049250313e-16;
        qkm2 *= 2.220446049250313e-16;
        qkm1 *= 2.220446049250313e-16;
      }
    } while (t > epsilon);
    return r * c;
  }

  // inverse of the upper incomplete gamma function
  public static final double chiSquareInv(double df, double p) {
    // Finds y with Q(df, y) = p, where df is the gamma shape, so chi-square callers pass half
    // their degrees of freedom. x0 is the upper bracket, where Q is below p, and starts at a
    // near-maximum sentinel meaning no upper bracket is known yet; x1 is the lower bracket, where
    // Q is at or above p. yl and yh are Q at those brackets.
    double x0 = 1.7976931348623155E308;
    double yl = 0.0d;
    double x1 = 0.0d;
    double yh = 1.0d;
    double d = 1.0d / (9.0d * df);

    // Extremes: p below 1e-20 maps to infinity and p of 1 or more to 0.
    if (p < 1.0000000000000001e-20) {
      return Double.POSITIVE_INFINITY;
    }
    if (p >= 1.0) {
      return 0.0d;
    }

    // initial approximation
    double y = 1.0d - d - normalInv(p) * Math.sqrt(d);
    double x = df * y * y * y;
    double lgm = logGamma(df);

    // Newton iterations
    int i = 0;
    // Up to 10 Newton steps, stopped when x leaves the bracket or Q falls outside [yl, yh].
    while (i < 10 && !(x > x0) && !(x < x1)) {
      double q = poissonTail(df, x);
      if (q < yl || q > yh) {
        break;
      }
      if (q < p) {
        x0 = x;
        yl = q;
      } else {
        x1 = x;
        yh = q;
      }
      // t is the log of the gamma density, so -e^t is dQ/dx and dx is the Newton correction.
      double t = (df - 1.0d) * Math.log(x) - x - lgm;
      if (t < -709.7827128933841) {
        break;
      }
      double dx = (q - p) / -Math.exp(t);
      // Converged when the step is negligible relative to x.
      if (Math.abs(dx / x) < 5.551115123125783e-16) {
        return x;
      }
      x -= dx;
      i++;
    }

    // find an upper bound if none is known yet
    double step = 0.0625;
    // If no point with Q below p was found, x grows by factors 1 + step with step doubling each
    // time (1.0625, then 1.125, 1.25 and so on) until Q drops below p.
    if (x0 == 1.7976931348623155E308) {
      if (x <= 0.0) {
        x = 1.0;
      }
      while (x0 == 1.7976931348623155E308) {
        x = (1.0 + step) * x;
        double q = poissonTail(df, x);
        if (!(q >= p)) {
          x0 = x;
          yl = q;
          break;
        }
        step += step;
      }
    }

    // interval halving
    double di = 0.5;
    // Bracketed search between x1 and x0: di is the fraction of the bracket to step and dir counts
    // consecutive moves to one side. A side change resets di to 0.5, repeated moves on one side
    // push di toward that end, and otherwise di interpolates linearly on Q.
    int dir = 0;
    for (int k = 0; k < 400; k++) {
      x = x1 + di * (x0 - x1);
      double q = poissonTail(df, x);
      // Stops when the bracket or the relative error in Q is negligible, or when x is not
      // positive, after at most 400 steps.
      if (Math.abs((x0 - x1) / (x1 + x0)) < 5.551115123125783e-16
              || Math.abs((q - p) / p) < 5.551115123125783e-16 || x <= 0.0) {
        break;
      }
      if (q >= p) {
        x1 = x;
        yh = q;
        if (dir < 0) {
          dir = 0;
          di = 0.5;
        } else if (dir > 1) {
          di = 0.5 * di + 0.5;
        } else {
          di = (p - yl) / (yh - yl);
        }
        dir++;
      } else {
        x0 = x;
        yl = q;
        if (dir > 0) {
          dir = 0;
          di = 0.5;
        } else if (dir < -1) {
          di = 0.5 * di;
        } else {
          di = (p - yl) / (yh - yl);
        }
        dir--;
      }
    }
    return x;
  }

  /**
   * Continued fraction for the incomplete beta integral, advancing two partial terms per pass,
   * first with k1 to k4 and then with k5 to k8; ans is the latest convergent pk/qk. Stops when the
   * relative change falls below about 3e-16, or after 300 passes, when the last convergent is
   * returned.
   */
  private static double betaContinuedFraction(double a, double b, double x) {
    double pkm1 = 1.0;
    double pkm2 = 0.0;
    double qkm1 = 1.0;
    double qkm2 = 1.0;
    double k1 = a;
    double k2 = a + b;
    double k3 = a;
    double k4 = a + 1.0;
    double k5 = 1.0;
    double k6 = b - 1.0;
    double k7 = k4;
    double k8 = a + 2.0;
    double r = 1.0;
    double ans = 1.0;
    int iterations = 0;
    do {
      double xk = -(x * k1 * k2) / (k3 * k4);
      double pk = pkm1 + pkm2 * xk;
      double qk = qkm1 + qkm2 * xk;
      double prevP = pkm1;
      double curP = pk;
      double prevQ = qkm1;
      double curQ = qk;

      xk = x * k5 * k6 / (k7 * k8);
      pk = curP + prevP * xk;
      qk = curQ + prevQ * xk;
      pkm2 = curP;
      pkm1 = pk;
      qkm2 = curQ;
      qkm1 = qk;

      // A zero denominator keeps the previous r, so ans does not change on that pass.
      if (qk != 0.0) {
        r = pk / qk;
      }
      double t;
      if (r != 0.0) {
        t = Math.abs((ans - r) / r);
        ans = r;
      } else {
        t = 1.0;
      }
      if (t < 3.3306690738754696e-16) {
        return ans;
      }

      k1 += 1.0;
      k2 += 1.0;
      k3 += 2.0;
      k4 += 2.0;
      k5 += 1.0;
      k6 -= 1.0;
      k7 += 2.0;
      k8 += 2.0;

      // rescale to avoid overflow and underflow
      if (Math.abs(qk) + Math.abs(pk) > 4.503599627370496E15) {
        pkm2 *= 2.220446049250313e-16;
        pkm1 *= 2.220446049250313e-16;
        qkm2 *= 2.220446049250313e-16;
        qkm1 *= 2.220446049250313e-16;
      }
      // Scaling up uses the reciprocal factor, so again only the magnitudes change and the ratio
      // is kept.
      if (Math.abs(qk) < 2.220446049250313e-16 || Math.abs(pk) < 2.220446049250313e-16) {
        pkm2 *= 4.503599627370496E15;
        pkm1 *= 4.503599627370496E15;
        qkm2 *= 4.503599627370496E15;
        qkm1 *= 4.503599627370496E15;
      }
    } while (++iterations < 300);
    return ans;
  }

  /**
   * The same two-step continued fraction in z = x / (1 - x) with the roles of the k2 and k6
   * factors exchanged; betaCdf divides its result by 1 - x.
   */
  private static double betaContinuedFractionComplement(double a, double b, double x) {
    double pkm1 = 1.0;
    double pkm2 = 0.0;
    double qkm1 = 1.0;
    double qkm2 = 1.0;
    double k1 = a;
    double k2 = b - 1.0;
    double k3 = a;
    double k4 = a + 1.0;
    double k5 = 1.0;
    double k6 = a + b;
    double k7 = a + 1.0;
    double k8 = a + 2.0;
    double r = 1.0;
    double ans = 1.0;
    double z = x / (1.0 - x);
    int iterations = 0;
    do {
      double xk = -(z * k1 * k2) / (k3 * k4);
      double pk = pkm1 + pkm2 * xk;
      double qk = qkm1 + qkm2 * xk;
      double prevP = pkm1;
      double curP = pk;
      double prevQ = qkm1;
      double curQ = qk;

      xk = z * k5 * k6 / (k7 * k8);
      pk = curP + prevP * xk;
      qk = curQ + prevQ * xk;
      pkm2 = curP;
      pkm1 = pk;
      qkm2 = curQ;
      qkm1 = qk;

      if (qk != 0.0) {
        r = pk / qk;
      }
      double t;
      if (r != 0.0) {
        t = Math.abs((ans - r) / r);
        ans = r;
      } else {
        t = 1.0;
      }
      if (t < 3.3306690738754696e-16) {
        return ans;
      }

      k1 += 1.0;
      k2 -= 1.0;
      k3 += 2.0;
      k4 += 2.0;
      k5 += 1.0;
      k6 += 1.0;
      k7 += 2.0;
      k8 += 2.0;

      // rescale to avoid overflow and underflow
      if (Math.abs(qk) + Math.abs(pk) > 4.503599627370496E15) {
        pkm2 *= 2.220446049250313e-16;
        pkm1 *= 2.220446049250313e-16;
        qkm2 *= 2.220446049250313e-16;
        qkm1 *= 2.220446049250313e-16;
      }
      if (Math.abs(qk) < 2.220446049250313e-16 || Math.abs(pk) < 2.220446049250313e-16) {
        pkm2 *= 4.503599627370496E15;
        pkm1 *= 4.503599627370496E15;
        qkm2 *= 4.503599627370496E15;
        qkm1 *= 4.503599627370496E15;
      }
    } while (++iterations < 300);
    return ans;
  }

  /**
   * Regularized incomplete beta I_x(p, q). Negative shapes or x outside [0, 1] give NaN, and the
   * end points give exactly 0 and 1.
   */
  public static final double betaCdf(double p, double q, double x) {
    if (p < 0.0d || q < 0.0d || x < 0.0d || x > 1.0d) {
      return Double.NaN;
    }
    if (x == 0.0) {
      return 0.0d;
    } else if (x == 1.0) {
      return 1.0d;
    }
    boolean swapTails = false;
    double result;
    // Power series when q x <= 1 and x <= 0.95.
    if (q * x <= 1.0 && x <= 0.9500000000000001) {
      result = betaSeries(p, q, x);
    } else {
      double y = 1.0 - x;
      double a, b, xc, xt;
      // Past the mean p / (p + q) the complementary integral I_{1-x}(q, p) is computed and
      // subtracted from 1 at the end, which keeps the continued fraction in its fast region; p = q
      // = 2 and x = 0.8 evaluates I_0.2(2, 2).
      if (x > (p / (p + q))) { //swap tails
        swapTails = true;
        a = q;
        b = p;
        xc = x;
        xt = y;
      } else {
        a = p;
        b = q;
        xc = y;
        xt = x;
      }
      // After the swap the series may still apply at the complementary point.
      if (swapTails && b * xt <= 1.0 && xt <= 0.9500000000000001) {
        result = betaSeries(a, b, xt);
      } else { //compute the continued fraction
        double w;
        // Chooses between the direct and complementary fractions by the sign of xt (a + b - 2) -
        // (a - 1).
        if ((xt * (a + b - 2.0d)) - (a - 1d) < 0d) {
          w = betaContinuedFraction(a, b, xt);
        } else {
          w = betaContinuedFractionComplement(a, b, xt) / xc;
        }
        double lx = a * Math.log(xt);
        double ly = b * Math.log(xc);
        // The prefactor xt^a xc^b / (a B(a, b)) times the fraction is computed directly when a + b
        // and both logs are within the checked limits; otherwise it is assembled in logarithms and
        // set to 0 when the exponent is below the smallest usable exp result.
        if ((a + b) < 171.62437695630274 && Math.abs(lx) < 709.7827128933841
                && Math.abs(ly) < 709.7827128933841) {
          result = Math.pow(xc, b) * Math.pow(xt, a) / a * w * (gamma(a + b) / (gamma(a) * gamma(b)));
        } else {
          double alnEps = lx + (ly + logGamma(a + b) - logGamma(a) - logGamma(b) + Math.log(w / a));
          if (alnEps < -708.3964185322642) {
            result = 0.0d;
          } else {
            result = Math.exp(alnEps);
          }
        }
      }
    }

    if (swapTails) {
      // A complementary value too small to subtract is reported as the largest double below 1
      // rather than exactly 1.
      if (result <= 1.1102230246251565e-16) {
        result = 0.9999999999999999;
      } else {
        result = 1.0 - result;
      }
    }
    return result;
  }

  /**
   * Power series for I_x(p, q): 1/p plus the terms in t, which are built by multiplying by (n - q)
   * x / n, stopping once a term is below about 1e-16 / p; the sum is then multiplied by x^p / B(p,
   * q).
   */
  private static double betaSeries(double p, double q, double x) {
    double ai = 1.0 / p;
    double u = (1.0 - q) * x;
    double v = u / (p + 1.0);
    double t1 = v;
    double t = u;
    double n = 2.0;
    double s = 0.0;
    double z = 1.1102230246251565e-16 * ai;
    while (Math.abs(v) > z) {
      t *= (n - q) * x / n;
      v = t / (p + n);
      s += v;
      n += 1.0;
    }
    double sum = s + (t1 + ai);

    double lx = p * Math.log(x);
    double result;
    // The same choice as in betaCdf between a direct gamma ratio and a log-space result that
    // underflows to 0.
    if (p + q < 171.62437695630274 && Math.abs(lx) < 709.7827128933841) {
      result = sum * (gamma(p + q) / (gamma(p) * gamma(q))) * Math.pow(x, p);
    } else {
      double alnEps = logGamma(p + q) - logGamma(p) - logGamma(q) + lx + Math.log(sum);
      if (alnEps < -708.3964185322642) {
        result = 0.0d;
      } else {
        result = Math.exp(alnEps);
      }
    }
    return result;
  }

  /**
   * Inverse of betaCdf in x: returns x with I_x(p, q) = beta, with 0 and 1 returned at the ends. A
   * starting point is chosen, then bracketed interval search and Newton steps alternate while
   * sharing lo, hi and their cdf values qlo and qhi. The swapped flag records that the
   * complementary distribution I(q, p) at 1 - beta is being solved, which is undone at the end.
   */
  public static final double betaInv(double p, double q, double beta) {
    if (beta <= 0) {
      return 0;
    } else if (beta >= 1) {
      return 1;
    }
    double lo = 0.0d;
    double qlo = 0.0d;
    double hi = 1.0d;
    double qhi = 1.0d;
    boolean newtonDone = false;
    boolean newton = false;
    boolean swapped;
    double x;

    search:
    {
      double tolerance;
      double a;
      double b;
      double target;
      double y;
      // With both shapes above 1, the start comes from a normal-based approximation in the lower
      // tail, switching to the complementary distribution when beta > 0.5; Newton is tried first
      // if the start lands within 20% of the target.
      if (!(p <= 1.0) && !(q <= 1.0)) {
        // initial approximation from the normal distribution
        tolerance = 0.0001;
        double z = -normalInv(beta);
        if (beta > 0.5) {
          swapped = true;
          a = q;
          b = p;
          target = 1.0 - beta;
          z = -z;
        } else {
          swapped = false;
          a = p;
          b = q;
          target = beta;
        }
        double h = (z * z - 3.0) / 6.0;
        double w = 2.0 / (1.0 / (2.0 * a - 1.0) + 1.0 / (2.0 * b - 1.0));
        double d = 2.0 * (z * Math.sqrt(w + h) / w - (1.0 / (2.0 * b - 1.0) - 1.0 / (2.0 * a - 1.0))
                * (h + 0.8333333333333334 - 2.0 / (3.0 * w)));
        if (d < -708.3964185322642 && 1.0 <= 0.0) {
          x = 0.0;
          break search;
        }
        x = a / (a + b * Math.exp(d));
        y = betaCdf(a, b, x);
        if (Math.abs((y - target) / target) < 0.2) {
          newton = true;
        }
      } else {
        // Otherwise the search starts at the mean a / (a + b) with a 1e-6 tolerance and begins
        // with interval halving.
        tolerance = 1.0000000000000002e-06;
        swapped = false;
        a = p;
        b = q;
        target = beta;
        x = a / (a + b);
        y = betaCdf(a, b, x);
      }

      iterate:
      while (true) {
        if (!newton) {
          // interval halving
          int dir = 0;
          // di and dir steer the step size as in chiSquareInv, with stronger pushes toward one end
          // after more than three moves to the same side.
          double di = 0.5;
          for (int i = 0; i < 100; i++) {
            if (i != 0) {
              x = lo + di * (hi - lo);
              // x is kept strictly inside (0, 1): 1 becomes the largest double below 1.
              if (x == 1.0) {
                x = 0.9999999999999999;
              }
              if (x == 0.0) {
                di = 0.5;
                x = lo + di * (hi - lo);
                if (x == 0.0 && x <= 0.0) {
                  x = 0.0;
                  break iterate;
                }
              }
              y = betaCdf(a, b, x);
              // Either a narrow bracket or a y close to the target hands over to Newton.
              if (Math.abs((hi - lo) / (hi + lo)) < tolerance) {
                newton = true;
                continue iterate;
              }
              if (Math.abs((y - target) / target) < tolerance) {
                newton = true;
                continue iterate;
              }
            }
            if (y < target) {
              lo = x;
              qlo = y;
              if (dir < 0) {
                dir = 0;
                di = 0.5;
              } else if (dir > 3) {
                di = 1.0 - (1.0 - di) * (1.0 - di);
              } else if (dir > 1) {
                di = 0.5 * di + 0.5;
              } else {
                di = (target - y) / (qhi - qlo);
              }
              dir++;
              // Once the lower bracket passes 0.75, the search restarts on the complementary
              // distribution at 1 - x with a fresh [0, 1] bracket, flipping swapped so the final
              // mapping undoes it.
              if (lo > 0.75) {
                // continue with the complementary distribution
                if (swapped) {
                  swapped = false;
                  a = p;
                  b = q;
                  target = beta;
                } else {
                  swapped = true;
                  a = q;
                  b = p;
                  target = 1.0 - beta;
                }
                x = 1.0 - x;
                y = betaCdf(a, b, x);
                lo = 0.0;
                qlo = 0.0;
                hi = 1.0;
                qhi = 1.0;
                continue iterate;
              }
            } else {
              hi = x;
              // In the swapped case a bracket this close to 0 means the untransformed answer is
              // essentially 1; x = 0 is kept and the final mapping turns it into the largest
              // double below 1.
              if (swapped && hi < 1.1102230246251565e-16) {
                x = 0.0;
                break iterate;
              }
              qhi = y;
              if (dir > 0) {
                dir = 0;
                di = 0.5;
              } else if (dir < -3) {
                di *= di;
              } else if (dir < -1) {
                di = 0.5 * di;
              } else {
                di = (y - target) / (qhi - qlo);
              }
              dir--;
            }
            if (!(lo < 1.0)) {
              x = 0.9999999999999999;
              break iterate;
            }
          }
          if (x > 0.0) {
            continue;
          }
          x = 0.0;
          break;
        }

        // Newton runs at most once; a second arrival here ends the search.
        if (newtonDone) {
          break;
        }
        newtonDone = true;
        // Newton-Raphson refinement
        double lgm = logGamma(a + b) - logGamma(a) - logGamma(b);
        for (int i = 0; i < 8; i++) {
          if (i != 0) {
            y = betaCdf(a, b, x);
          }
          // A value outside [qlo, qhi] falls back to the matching bracket end; otherwise the
          // bracket is tightened around the target.
          if (y < qlo) {
            x = lo;
            y = qlo;
          } else if (y > qhi) {
            x = hi;
            y = qhi;
          } else if (y < target) {
            lo = x;
            qlo = y;
          } else {
            hi = x;
            qhi = y;
          }
          if (x == 1.0 || x == 0.0) {
            break;
          }
          double d = (a - 1.0) * Math.log(x) + (b - 1.0) * Math.log(1.0 - x) + lgm;
          if (d < -708.3964185322642) {
            break iterate;
          }
          if (d > 709.7827128933841) {
            break;
          }
          double dx = (y - target) / Math.exp(d);
          double tx = x - dx;
          // A step that would leave (lo, hi) is replaced by a move partway toward that bracket
          // end, scaled by how far x sits from it.
          if (tx <= lo) {
            y = (x - lo) / (hi - lo);
            tx = lo + 0.5 * y * (x - lo);
            if (tx <= 0.0) {
              break;
            }
          }
          if (tx >= hi) {
            y = (hi - x) / (hi - lo);
            tx = hi - 0.5 * y * (hi - x);
            if (tx >= 1.0) {
              break;
            }
          }
          x = tx;
          if (Math.abs(dx / x) < 1.4210854715202004e-14) {
            break iterate;
          }
        }
        // If eight steps do not converge, interval search resumes with a much tighter tolerance.
        tolerance = 2.842170943040401e-14;
        newton = false;
      }
    }

    // Maps the answer back from the complementary distribution.
    if (swapped) {
      if (x <= 1.1102230246251565e-16) {
        x = 0.9999999999999999;
      } else {
        x = 1.0 - x;
      }
    }
    return x;
  }

  /**
   * Computes exp(lnΓ(x + a) - lnΓ(a) - lnΓ(x + 1) + a ln b + x ln(1 - b)) = C(x + a - 1, x) b^a (1
   * - b)^x, the negative binomial probability of x failures before the a-th success with success
   * probability b.
   */
  public static final double betaPdf(double x, double a, double b) {
    return Math.exp(
            logGamma(x + a) -
            (logGamma(a) + logGamma(x + 1.0)) +
            (Math.log(b) * a +
            Math.log(1.0 - b) * x));
  }

  /**
   * The density divides by sigma √(2π); the cumulative form standardizes and calls stdNormalCdf.
   */
  public static final double normalDist(double tf, double mean, double stdDev, boolean cumulative) {
    if (!cumulative) {
      return Math.exp(-.5d * Math.pow((tf - mean) / stdDev, 2.0d))
              / (stdDev * 2.5066282746310007); // sqrt(2 * PI)
    } else {
      return stdNormalCdf((tf - mean) / stdDev);
    }
  }

  /**
   * Φ(x) through the error function: t = x / √2 and Φ = 0.5 + 0.5 erf(t).
   */
  public static final double stdNormalCdf(double tf) {
    double t = tf * 0.7071067811865476; // 1/sqrt(2)
    double z = Math.abs(t);
    // For |t| < 1 a rational approximation of erf in t² gives the value; x = 0 gives exactly 0.5.
    if (z < 1.0d) {
      double z2 = t * t;
      return 0.5 + 0.5 * (t * ((((9.604973739870516 * z2 + 90.02601972038427) * z2 + 2232.005345946843) * z2
              + 7003.325141128053) * z2 + 55592.3013010395) / (((((z2 + 33.56171416475031) * z2
              + 521.3579497801528) * z2 + 4594.3238297098005) * z2 + 22629.000061389095) * z2 + 49267.3942608636));
    }

    // Otherwise the tail is 0.5 e^{-t²} s / p, a rational erfc approximation with one coefficient
    // set below |t| = 8 and another above it; for positive t it is subtracted from 1.
    double q = z * -z;
    // When t > 8.5 or e^{-t²} falls below the checked limit, the tail is skipped and the result is
    // 0 or 1 by the sign of t.
    if (q >= -709.7827128933841 && t <= 8.5) {
      double e = Math.exp(q);
      double s, p;
      if (z < 8.0d) {
        s = (((((((2.461969814735305e-10 * z + 0.5641895648310689) * z + 7.4632105644227) * z
                + 48.63719709856813) * z + 196.5208329560771) * z + 526.4451949954774) * z
                + 934.5285271719576) * z + 1027.5518868951572) * z + 557.5353353693994;
        p = (((((((z + 13.228195115474499) * z + 86.70721408859897) * z + 354.93777888781995) * z
                + 975.7085017432055) * z + 1823.9091668790975) * z + 2246.33760818711) * z
                + 1656.6630919416139) * z + 557.5353408177278;
      } else {
        s = ((((0.5641895835477551 * z + 1.2753667075997812) * z + 5.019050422511805) * z
                + 6.160210979930536) * z + 7.409742699504489) * z + 2.9788666537210027;
        p = (((((z + 2.260528632201173) * z + 9.396035249380015) * z + 12.048953980809667) * z
                + 17.08144507475659) * z + 9.608968090632859) * z + 3.369076451000815;
      }
      double tt = 0.5 * e * s / p;
      if (t > 0.0) {
        tt = 1.0 - tt;
      }
      // A result outside [0, 1] also falls through to that 0 or 1 answer.
      if (tt >= 0.0 && tt <= 1.0) {
        return tt;
      }
    }
    return t <= 0.0 ? 0.0 : 1.0;
  }

  /**
   * Quantile of the standard normal. p <= 0 and p >= 1 return the negative or positive largest
   * finite double. The central band uses a rational function of t = p - 0.5 scaled by √(2π);
   * outside it r = √(-2 ln p) drives a tail formula with separate coefficients for r below and
   * above 8.
   */
  public static final double normalInv(double normpro) {
    int signum = 1;
    if (normpro <= 0.0d) {
      return -1.7976931348623155E308;
    } else if (normpro >= 1.0) {
      return 1.7976931348623155E308;
    } else if (normpro > 0.8646647167633873) {
      normpro = 1.0d - normpro;
      signum = 0;
    }

    if (normpro > 0.1353352832366127) {
      // p = 0.5 gives t = 0 and therefore a quantile of exactly 0.
      double t = normpro - 0.5d;
      double t2 = t * t;
      return 2.5066282746310007 * (t + t * (t2 * ((((-59.96335010141079 * t2 + 98.00107541859995) * t2
              + -56.67628574690703) * t2 + 13.931260938727966) * t2 + -1.2391658386738125)) / ((((((((t2
              + 1.9544885833814176) * t2 + 4.676279128988816) * t2 + 86.36024213908907) * t2 + -225.4626878541194)
              * t2 + 200.26021238006066) * t2 + -82.03722561683333) * t2 + 15.905622512621168) * t2
              + -1.1833162112133));
    }

    double root = Math.sqrt(-2.0d * Math.log(normpro));
    double t = root - Math.log(root) / root;
    double z = 1.0d / root;
    double bi, aj;
    if (root < 8.0d) {
      bi = (((((((4.0554489230596245 * z + 31.525109459989388) * z + 57.16281922464213) * z + 44.08050738932008)
              * z + 14.684956192885805) * z + 2.186633068507903) * z + -0.1402560791713545) * z
              + -0.03504246268278482) * z + -0.0008574567851546854;
      aj = (((((((z + 15.779988325646674) * z + 45.39076351288792) * z + 41.317203825467196) * z
              + 15.04253856929075) * z + 2.504649462083094) * z + -0.1421829228547878) * z
              + -0.038080640769157834) * z + -0.0009332594808954573;
    } else {
      bi = (((((((3.2377489177694607 * z + 6.915228890689843) * z + 3.9388102529247444) * z
              + 1.3330346081580755) * z + 0.2014853895491791) * z + 0.012371663481782003) * z
              + 0.00030158155350823543) * z + 2.6580697468673755e-06) * z + 6.239745391849832e-09;
      aj = (((((((z + 6.02427039364742) * z + 3.6798356385616082) * z + 1.3770209948908132) * z
              + 0.21623699359449663) * z + 0.013420400608854317) * z + 0.0003280144646821278) * z
              + 2.892478647453807e-06) * z + 6.7901940800998135e-09;
    }
    double result = t - z * bi / aj;
    if (signum != 0) {
      result = -result;
    }
    return result;
  }

  /**
   * The mass λ^x e^{-λ} / x! is computed in logs; the cumulative P(X <= x) equals Q(x + 1, λ). x =
   * 0 and λ = 1 give e^{-1}, about 0.368, either way.
   */
  public static final double poisson(long x, double lambda, boolean cumulative) {
    if (!cumulative) {
      return Math.exp(Math.log(lambda) * x + -lambda - logGamma(x + 1L));
    } else {
      return poissonTail(x + 1L, lambda);
    }
  }

  /**
   * P(T <= x) for whole-number df. For x < -2 the beta form is used; otherwise a finite series
   * gives A = P(|T| <= |x|), using an arctan form for odd df and a plain sum for even df, with z =
   * 1 + x²/df. The result is 0.5 + 0.5 A with A negated for negative x.
   */
  public static final double studentTCdf(long df, double x) {
    if (x == 0) {
      return 0.5d;
    } else if (x < -2) {
      return 0.5 * betaCdf(0.5 * df, 0.5, df / (df + x * x));
    }

    double ax = (x < 0) ? -x : x;
    double z = 1.0d + ax * ax / df;

    final double eps = 1.1102230246251565e-16;
    double a;

    // Odd df: for df = 1, A = (2/π) atan(x), so x = 1 gives 0.75.
    if ((df & 1L) != 0L) { //arctan
      double xsqrt = ax / Math.sqrt(df);
      double angle = Math.atan(xsqrt);
      if (df > 1L) {
        double f = 1.0d;
        double b = 1.0d;
        long df0 = 3L;
        double ee = 1.0;
        // Each series term b multiplies by (k - 1) / (k z). Once df0 passes 10000 times ee, ee
        // grows tenfold and each pass covers ee terms at once by raising one ratio to the power
        // ee, which bounds the work for very large df.
        while (df0 <= df - 2L && b / f > eps) {
          if (ee > 1.0) {
            b *= Math.pow((df0 - 1L) / (z * df0), ee);
          } else {
            b *= (df0 - 1L) / (z * df0);
          }
          f += ee * b;
          df0 = (long) (df0 + ee * 2.0);
          // take larger steps for large degrees of freedom
          if (df0 > 10000.0 * ee) {
            ee *= 10.0;
          }
        }
        angle += f * xsqrt / z;
      }
      a = angle * 0.6366197723675814;
    } else {
      double f = 1.0d;
      double b = 1.0d;
      long df0 = 2L;
      double ee = 1.0d;
      while (df0 <= df - 2L && b / f > eps) {
        if (ee > 1.0) {
          b *= Math.pow((df0 - 1L) / (z * df0), ee);
        } else {
          b *= (df0 - 1L) / (z * df0);
        }
        f += ee * b;
        df0 = (long) (df0 + ee * 2.0);
        if (df0 > 10000.0 * ee) {
          ee *= 10.0;
        }
      }
      // Even df: df = 2 gives A = |x| / √(2 + x²), so x = 1 yields 0.5 + 0.5/√3, about 0.789.
      a = f * ax / Math.sqrt(z * df);
    }

    if (x < 0.0) {
      a = -a;
    }
    return 0.5d + 0.5d * a;
  }

  /**
   * Returns t with P(T <= t) = p, choosing between two beta inversions by how far p is from the
   * centre.
   */
  public static final double studentTInv(long df, double p) {
    if (p > 0.25 && p < 0.75) {
      if (p == 0.5) {
        return 0.0;
      }
      // Central region: x = betaInv(1/2, df/2, |1 - 2p|) equals t² / (df + t²), so t = √(df x / (1
      // - x)), negated below 0.5.
      double x = betaInv(0.5, 0.5 * df, Math.abs(1 - 2 * p));
      double y = Math.sqrt(df * x / (1 - x));
      if (p < 0.5) {
        y = -y;
      }
      return y;
    }

    boolean f = true;
    double q = p;
    // Tail: reflect to q < 0.5, invert the beta form I(df/2, 1/2) at 2q to get df / (df + t²),
    // then solve t = √(df / q - df).
    if (q >= 0.5) {
      q = 1d - q;
      f = false;
    }

    q = betaInv(0.5d * df, 0.5d, 2d * q);

    // A q so small that df / q would overflow gives an infinite quantile with the tail's sign.
    if (1.7976931348623155E308 * q < df) {
      return (f) ? Double.NEGATIVE_INFINITY :
              Double.POSITIVE_INFINITY;
    }

    q = Math.sqrt(df / q - df);
    return f ? -q : q;
  }

  /**
   * Γ(x) ≈ √(2π) x^{x-0.5} e^{-x} times 1 plus a correction series in y = 1/x.
   */
  private static double stirling(double x) {
    double y = 1d / x;
    double t = 1d + y * ((((0.0007873113957930936 * y + -0.00022954996161337813) * y + -0.0026813261780578124)
            * y + 0.003472222216054587) * y + 0.08333333333334823);
    double e = Math.exp(x);
    double s;
    if (x > 143.01608000000002) {
      // split the power to avoid overflow
      double b = Math.pow(x, (0.5d * x - 0.25d));
      // b times b is x^{x-0.5}, and dividing one factor by e^x before multiplying keeps the
      // intermediate finite.
      s = b * (b / e);
    } else {
      s = Math.pow(x, x - 0.5) / e;
    }
    return 2.5066282746310007 * s * t; // sqrt(2 PI)
  }

  /**
   * k is the shape and lambda the scale; the density applies the commented formula with lambda^k
   * gathered in the denominator, and the cumulative form needs no normalizing factor.
   */
  public static final double weibull(double x, double k, double lambda, boolean cumulative)
  {
    //f(x;k,λ) = k/λ (x/λ)^(k-1) e^(-(x/λ)^k) for x ≥ 0
    if (cumulative) {
      return 1 - Math.exp(-Math.pow(x/lambda, k));//F(x;k,λ) = 1 - e^(-(x/λ)^k) for x ≥ 0
    }
    else{
      return k * Math.pow(x, k-1) * Math.exp(-Math.pow(x/lambda, k)) / Math.pow(lambda, k);
    }
  }
}
