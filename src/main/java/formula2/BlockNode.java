/*
 * Registers each formula operator as a node in a static list, pairing its display symbol with a
 * stack code and a precedence, and turns a stack code back into formula text. Nodes link
 * themselves in at the head as the static block builds them, so find reaches the last-registered
 * operator first. apply uses find to write the symbol into the writer's stack of text buffers.
 */
package formula2;

import com.mirafen.util.BaseValue;
import com.mirafen.util.CharBuffer;

public class BlockNode extends EvaluatorBase
  {
  public short code;
  char chars[];
  BlockNode next;
  byte precedence;
  boolean isUnary,isPostfix,isRangeOp;
  static BlockNode head;

  private BlockNode(String name,short stackCode,int precedence)
    {
    chars=name.toCharArray();
    code=stackCode;
    this.precedence=(byte)precedence;
    next=head;
    head=this;
    }

  public static final BlockNode find(short code)
    {
    BlockNode dc=head;
    // Returns null when no node has the code, so apply must be given a registered code.
    while(dc.code!=code)
      if((dc=dc.next)==null) break;
    return dc;
    }

  public final int operandCount()
    {return isUnary||isPostfix ? 1 : 2;}

  public static final void apply(short code,FormulaWriter x)
    {
    BlockNode dc=find(code);
    CharBuffer e=x.buffers[x.currentIndex];
		if(dc.isPostfix)
			{
      e.appendChars(dc.chars,0,dc.chars.length);
			}
		else
      {
      // A prefix or binary symbol goes before the current text. For example, buffers "1" and "2"
      // with "+" first become "1" and "+2", then "1+2" in the lower buffer, with currentIndex
      // dropping by one.
      e.insertChars(dc.chars,0,0,dc.chars.length);
      // a binary operator joins the operand text into the buffer below it
      if(!dc.isUnary) x.buffers[--x.currentIndex].appendBuffer(e);
      }
    }

	static
	  {
		new BlockNode(":",(short)17,0).isRangeOp=true;
		new BlockNode(" ",(short)15,1).isRangeOp=true;
		// The union symbol is the platform's list separator, not a fixed character.
		new BlockNode(String.valueOf(BaseValue.platformInstance().listSeparator),(short)16,2).isRangeOp=true;
		new BlockNode("%",(short)20,4).isPostfix=true;
		new BlockNode("-",(short)19,3).isUnary=true;
		new BlockNode("+",(short)18,3).isUnary=true;
    new BlockNode(">",(short)13,9);
		new BlockNode("<",(short)9,9);
		new BlockNode("<>",(short)14,9);
		new BlockNode(">=",(short)12,9);
		new BlockNode("=",(short)11,9);
    new BlockNode("<=",(short)10,9);
		new BlockNode("&",(short)8,8);
		new BlockNode("^",(short)7,5);
		new BlockNode("/",(short)6,6);
		new BlockNode("*",(short)5,6);
		new BlockNode("-",(short)4,7);
		new BlockNode("+",(short)3,7);
		}// symbol, stack code, precedence
  }
