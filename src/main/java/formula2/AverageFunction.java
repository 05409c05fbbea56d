/*
 * Computes an arithmetic mean by building a running sum and count from each direct argument (calc)
 * and each range cell (add). It keeps the first error code seen, and emit writes either the mean
 * or an error into the result; reset clears the state between evaluations.
 */
package formula2;

import com.mirafen.util.CellContext;

// Arithmetic mean; value types: 0 blank, 1 number, 2 text, 3 boolean, 4 error
class AverageFunction extends StatAccumulator
  {
  double sum;
  int count;
  short errorCode;

  /**
   * Text and boolean arguments are converted through evalValue, and a failed conversion records
   * its error. A blank argument counts as zero.
   */
  final void calc(FormulaEvaluator ctx,CellRange y)
    {
    if(y.type!=1)
      if(y.type==2||y.type==3)
        {if(!y.evalValue(ctx))
          {if(errorCode==0)errorCode=(short)y.number;return;}}
      else if(y.type==4)
        {if(errorCode==0)errorCode=(short)y.number;return;}
      else if(y.type!=0)
        return;
      else y.number=0;
    sum+=y.number;count++;
    }

  final void add(CellContext cb)
    {
    if(cb.type==1)
      {sum+=cb.number;count++;return;}
    // Text cells inside ranges add to the count but not to the sum, so they pull the mean towards
    // zero.
    if(cb.type==2)
      {count++;return;}
    if(cb.type==3)
      {if(cb.getBoolean()) sum++;count++;return;}
    if(cb.type==4&&errorCode==0)
      errorCode=(short)cb.number;
    }

  public final void evaluate(FormulaEvaluator ctx,CellRange y[],int j,int argCount)
    {ctx.collect(this,argCount,j,true);}

  /**
   * Example: sum 7 and count 2 give 3.5. With nothing counted, the result is error code 2.
   */
  final void emit(CellRange y)
    {
    if(y.type==4) return;
    if(errorCode!=0) y.setError(errorCode);
    else if(count<=0) y.setError((short)2);
    else
      {
      double d=sum/count;
      y.type=1;
      y.number=d;
      }
    }

  final void reset()
    {sum=0;count=errorCode=0;}
  }
