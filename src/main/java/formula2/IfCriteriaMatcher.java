/*
 * Parses a criterion cell into an operator index and a comparison value, then tests cells against
 * that pair.
 */
package formula2;

import com.mirafen.util.BaseValue;
import com.mirafen.util.CellContext;
import com.mirafen.util.CharScanner;
import com.mirafen.util.ThreadContext;

// Comparison criterion such as ">=5"; value types: 0 blank, 1 number, 2 text
class IfCriteriaMatcher extends BaseValue
  {
  short op;
  CellContext value;
  CharScanner pattern;

  public IfCriteriaMatcher()
    {
    value=new CellContext();
    pattern=new CharScanner();
    }

  public final void flush2()
    {
    value.flush2();
    pattern.flush2();
    }

  final void setCriteria(ThreadContext mi,CellContext cb)
    {
    op=4;
    if(cb.type==1)
      {value.type=1;value.number=cb.number;return;}
    pattern.setSource(cb.text);
    // The two-character operators come first in OPERATORS so that "<=" is not read as "<". With no
    // operator, the test is equality (4).
    for(short i=0;i<6;i++)
      if(pattern.matchKeywordText(OPERATORS[i]))
        {op=i;break;}
    if(value.parse(mi,pattern,null)) return;
    // A bare operator with nothing after it compares against a blank value.
    if(value.text==null&&pattern.remaining()==0)
      {
      value.type=0;
      value.number=0;
      }
    else {value.setText(pattern);}
    }

  private static final String OPERATORS[]=
    {"<=",">=","<>","<","=",">"};

  final boolean matches(CellContext cb,boolean f)
    {
    if(cb.type==0) return false;
    // When the types differ, only "<>" can match. With f set, it matches only a numeric criterion
    // against a text cell.
    if(cb.type!=value.type)
      return f ? (op==2&&value.type==1&&cb.type==2) : op==2;
    // Example: ">=5" gives op 1 and value 5, so a cell holding 7 compares above 5 and matches.
    int b=cb.compareTo(value);
    switch(op)
      {
      case 0 : return (b<=0);
      case 1 : return (b>=0);
      case 2 : return (b!=0);
      case 3 : return (b<0);
      case 4 : return (b==0);
      default: return (b>0);
      }
    }
  }
