/*
 * Keeps the largest value passed to accumulate; hasValue lets the first value win even when
 * negative, and a run with no values yields 0.
 */
package formula2;

// Largest accumulated value
final class MaxAccumulator extends CellFunction
  {
  boolean hasValue;
  double max;

  final void accumulate(double d)
    {
    if(!hasValue||d>max)
      {
      max=d;
      hasValue=true;
      }
    }

  final void result(CellRange y)
    {y.type=1;y.number=max;}

  final void reset()
    {hasValue=false;max=0;}
  }
