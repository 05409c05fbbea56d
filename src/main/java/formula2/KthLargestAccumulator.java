/*
 * Finds the k-th largest number in a range and writes the answer into the range argument itself.
 * Candidates are stored in the first row of that argument's value grid. Up to k = 5 only the k
 * largest values are kept, in order, as they arrive; a larger k collects every value and sorts
 * them once at the end.
 */
package formula2;

import com.mirafen.util.CellContext;

// k-th largest value; value types: 1 number, 4 error
class KthLargestAccumulator extends CellFunction
  {
  int count,capacity;
  CellRange rangeArg,kArg;
  CellContext[] sorted;
  int k;

  // for small k keeps the k largest values in descending order, otherwise collects all values
  final void accumulate(double d)
    {
    if(k<=5)
      {
      if(++count==1)
        {
        rangeArg.valueAt(1,k);
        sorted=rangeArg.values.getRow(0);
        CellContext cb=sorted[count-1];
        cb.type=1;
        cb.number=d;
        return;
        }
      // A value is placed only while fewer than k are held or when it beats the smallest held
      // value. It overwrites that last slot, then moves up.
      if(!(count<=k||d>sorted[k-1].number)) return;
      int j=(count>k ? k : count)-2;
      CellContext cb=sorted[j+1];
      cb.type=1;
      cb.number=d;
      // Example with k=3 holding 9, 7, 4 and a new 8: slot 2 becomes 8, swaps past 7 and stops at
      // 9, leaving 9, 8, 7.
      for(;j>=0;j--)
        {
        if(d<=sorted[j].number) return;
        cb=sorted[j];
        sorted[j]=sorted[j+1];
        sorted[j+1]=cb;
        }
      return;
      }
    else
      {
      if(++count>capacity)
        {
        // A range that is not yet a grid is converted before its first growth. Growth follows the
        // same one-eighth rule as the collecting function.
        if(capacity==0) rangeArg.makeGrid();
        int i=9*(count/8);
        if(i<4) i=4;
        if(i-count>1024) i=count+1024;
        rangeArg.values.resize(1,i);
        }
      rangeArg.values.resize(1,count);
      CellContext cb=rangeArg.values.getCell(0,count-1);
      cb.type=1;
      cb.number=d;
      }
    }

  public final void evaluate(FormulaEvaluator ctx,CellRange y[],int j)
    {
    rangeArg=y[j];
    kArg=y[j+1];
    if(kArg.evalInt(ctx))
      {
      // A k of zero or less, or a k larger than the count of numbers collected, gives error code
      // 6.
      if((k=(int)kArg.number)<=0)
        {
        rangeArg.setError((short)6);
        return;
        }
      capacity=rangeArg.isGrid() ? rangeArg.values.getColumnCount() : 0;
      ctx.collectNumbers(this,1,j);
      if(rangeArg.type==4) return;
      if(count<k)
        {
        rangeArg.setError((short)6);
        return;
        }
      if(k>5)
        shellSort(rangeArg.values.getRow(0),count,true);
      CellRange y1=rangeArg;
      double d=rangeArg.values.getCell(0,k-1).number;
      y1.type=1;
      y1.number=d;
      }
    else
      ctx.clearErrors(2,j);
    }

  final void result(CellRange y)
    {}

  final void reset()
    {count=0;}

  // shell sort of the first n values; descending when f is set
  private final void shellSort(CellContext cbs[],int n,boolean f)
    {
    // Gaps halve from n/2 down to 1. With f set, equal or larger values move forward, which gives
    // descending order. n must be at least 2, or a zero gap never finishes; this holds here
    // because count ≥ k > 5.
    int step=n;
    do
      {
      step/=2;
      for(int j=step;j<n;j++)
        {
        CellContext cb=cbs[j];
        int k=j;
        while(cbs[k-step].number>cb.number^f)
          {
          cbs[k]=cbs[k-step];
          k-=step;
          if(k<step) break;
          }
        cbs[k]=cb;
        }
      }
    while(step>1);
    }

  }
