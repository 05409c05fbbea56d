/*
 * Gathers numeric values into the first row of the first argument's value grid, growing the grid
 * as values arrive, and records the first error met. emit reports only that error and leaves the
 * collected values in place.
 */
package formula2;

import com.mirafen.util.CellContext;

// Collects the numeric arguments into the first argument's value array;
// value types: 1 number, 4 error
class CollectingFunction extends StatAccumulator
  {
  int count,capacity;
  CellRange target;
  short errorCode;

  private final void append(double d)
    {
    if(++count>capacity)
      {
      // The grid grows to about one eighth above the count, at least 4 and at most 1024 beyond it.
      // Count 17 gives 18, and count 9000 gives 10024.
      int i=9*(count/8);
      if(i<4) i=4;
      if(i-count>1024) i=count+1024;
      target.values.resize(1,i);
      }
    target.values.resize(1,count);
    CellContext cb=target.values.getCell(0,count-1);
    cb.type=1;
    cb.number=d;
    }

  final void calc(FormulaEvaluator ctx,CellRange y)
    {
    if(y.type==1) append(y.number);
    else if(y.type==4)
      {if(errorCode==0)errorCode=(short)y.number;return;}
    else if(errorCode==0) errorCode=(short)3;
    }

  final void add(CellContext cb)
    {
    if(cb.type==1)
      append(cb.number);
    else if(cb.type==4&&errorCode==0)
      errorCode=(short)cb.number;
    }

  public final void evaluate(FormulaEvaluator ctx,CellRange y[],int j,int argCount)
    {
    target=y[j];
    // When render fails, nothing is collected.
    if(!target.render()) return;
    capacity=target.values.getColumnCount();
    ctx.collect(this,argCount,j,true);
    }

  final void emit(CellRange y)
    {if(errorCode!=0) y.setError(errorCode);}

  final void reset()
    {count=errorCode=0;}
  }
