/*
 * Computes population variance from a running sum, sum of squares and count over direct arguments
 * and range cells, keeping the first error. In ranges, text counts as a zero value and booleans
 * count as 1 or 0.
 */
package formula2;

import com.mirafen.util.CellContext;

// Population variance; value types: 0 blank, 1 number, 2 text, 3 boolean, 4 error
class VarianceFunction extends StatAccumulator
  {
  double sum;
  double sumSquares;
  int count;
  short errorCode;

  /**
   * Direct text and boolean arguments go through evalValue, and a failed conversion records its
   * error. A blank argument counts as zero.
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
    sum+=y.number;
    sumSquares+=y.number*y.number;
    count++;
    }

  final void add(CellContext cb)
    {
    if(cb.type==1) // number
      {sum+=cb.number;sumSquares+=cb.number*cb.number;count++;return;}
    if(cb.type==2)
      {count++;return;}
    if(cb.type==3)
      {if(cb.getBoolean())
        {
        sum++;
        sumSquares++;
        }
      count++;
      return;
      }
    if(cb.type==4&&errorCode==0)
      errorCode=(short)cb.number;
    }

  public final void evaluate(FormulaEvaluator ctx,CellRange y[],int j,int argCount)
    {ctx.collect(this,argCount,j,true);}

  final void emit(CellRange y)
    {
    if(y.type==4)
      return;
    // An error already in the result is left as it is. Otherwise the first recorded error wins,
    // and a count of zero gives error code 2.
    if(errorCode!=0)
      y.setError(errorCode);
    else if(count<=0)
      y.setError((short)2);
    else
      {
      // Uses (n·Σx² − (Σx)²)/n². For example, values 1 and 3 give (2·10 − 16)/4 = 1.
      double d=((double)count*sumSquares-sum*sum)/((double)count*count);
      y.type=1;
      y.number=d;
      }
    }

  final void reset()
    {sum=sumSquares=0;count=errorCode=0;}
  }
