/*
 * Forms a singly linked chain of formula tokens that is walked node by node: evaluate applies one
 * operator to the FormulaEvaluator's value stack and returns the next node. emit rebuilds the
 * formula text through BlockNode, and serialize writes the opcode. Subclasses override the
 * reference accessors; by default these report no cell position (-1) and no relative parts, and
 * the setters do nothing.
 */
package formula2;

import com.mirafen.CellSpan;

// Node of a parsed formula chain: evaluates its operator and links to the next node.
// Opcodes: 3 + 4 - 5 * 6 / 7 ^ 8 & 9 < 10 <= 11 = 12 >= 13 > 14 <>
// 15 intersection 16 union 17 range 18 unary + 19 unary - 20 % 22 marker
public
class ChainNode extends EvaluatorBase
  {
  public byte opcode;
  public byte flags;
  public ChainNode next;

  public ChainNode(short opcode,int flags)
    {
    this.opcode=(byte)opcode;
    this.flags=(byte)flags;
    }

  public ChainNode copy(CellSpan span)
    {return new ChainNode((short)opcode,flags);}

  public boolean matches(ChainNode ec)
    {return (opcode==ec.opcode&&flags==ec.flags&&getClass()==ec.getClass());}

  public ChainNode evaluate(FormulaEvaluator ctx)
    {
    // Unary plus (18) has no case here, so it leaves its operand untouched. Unlisted opcodes also
    // pass straight through to the next node.
    switch(opcode)
      {
      case 3  : ctx.add();break;
      case 4  : ctx.subtract();break;
      case 5  : ctx.multiply();break;
      case 6  : ctx.divide();break;
      case 7  : ctx.power();break;
      case 8  : ctx.concat();break;
      // comparisons leave a boolean (type 3) on the stack
      case 9  : if(!ctx.binaryOperands()) break;
        ctx.top.number=(ctx.top.compareValue(ctx.top.prev,ctx)<0 ? 1.0 : 0.0);ctx.top.type=3; break;
      case 10 : if(!ctx.binaryOperands()) break;
        ctx.top.number=(ctx.top.compareValue(ctx.top.prev,ctx)<=0 ? 1.0 : 0.0);ctx.top.type=3; break;
      case 11 : if(!ctx.binaryOperands()) break;
        ctx.top.number=(ctx.top.compareValue(ctx.top.prev,ctx)==0 ? 1.0 : 0.0);ctx.top.type=3; break;
      case 12 : if(!ctx.binaryOperands()) break;
        ctx.top.number=(ctx.top.compareValue(ctx.top.prev,ctx)>=0 ? 1.0 : 0.0);ctx.top.type=3; break;
      case 13 : if(!ctx.binaryOperands()) break;
        ctx.top.number=(ctx.top.compareValue(ctx.top.prev,ctx)>0 ? 1.0 : 0.0);ctx.top.type=3; break;
      case 14 : if(!ctx.binaryOperands()) break;
        ctx.top.number=(ctx.top.compareValue(ctx.top.prev,ctx)!=0 ? 1.0 : 0.0);ctx.top.type=3; break;
      case 15 : ctx.intersect();break;
      case 16 : ctx.union();break;
      case 17 : ctx.range();break;
      case 22 :
        // pop the top and clear the new top
        (ctx.top=ctx.top.prev).type=0;ctx.top.number=0;
        break;
      case 19 : ctx.negate();break;
      case 20 : ctx.percent();break;
      }
    return next;
    }

  public void visit(RecalcEngine engine)
    {}

  int getFirstCol()
    {return -1;}

  /**
   * The last column defaults to the first, and the last row to the first. Both return −1 unless overridden.
   */
  int getLastCol()
    {return getFirstCol();}

  RefRange getRefRange()
    {return null;}

  public short getResultType()
    {return 0;}

  int getFirstRow()
    {return -1;}

  int getLastRow()
    {return getFirstRow();}

  public int getMinArgs()
    {return 0;}

  public int getMaxArgs()
    {return 0;}

  /**
   * Puts the opcode in the low bits and adds the flags shifted left by seven. For example, opcode
   * 3 with flags 2 hashes to 3+256=259.
   */
  public int hashCode()
    {return opcode+(flags<<7);}

  boolean isFirstColRelative()
    {return false;}

  boolean isLastColRelative()
    {return isFirstColRelative();}

  boolean isFirstRowRelative()
    {return false;}

  boolean isLastRowRelative()
    {return isFirstRowRelative();}

  /**
   * A plain token only advances the walker to the following node.
   */
  public void walk(CellWalker rc)
    {rc.expr=rc.expr.next;}

  public boolean supports(CellSpan span)
    {return false;}

  /**
   * Only the next link is checked, so a successor is replaced only when it is this node's
   * immediate next.
   */
  public void replaceChild(ChainNode ec,ChainNode ec1)
    {if(next==ec) next=ec1;}

  void setFirstCol(int i)
    {}

  void setLastCol(int i)
    {}

  /**
   * Only bits 0x60 of the opcode are cleared, and kind is ORed in unmasked, so kind must already
   * sit in those bits. For example, opcode 0x03 with kind 0x20 becomes 0x23.
   */
  public void setKind(short kind)
    {opcode=(byte)((opcode&~0x60)|kind);}

  public final void setArgCount(int argCount)
    {
    // The argument count takes the low five bits of flags, so 31 is the largest count. The higher
    // flag bits are preserved.
    if(argCount>31) throw new IllegalArgumentException();
    flags=(byte)((flags&~31)|argCount);
    }

  void setFirstRow(int i)
    {}

  void setLastRow(int i)
    {}

  public void release()
    {}

  public void emit(FormulaWriter x)
  {
    // Operator opcodes 3 to 20 are rendered by BlockNode.apply. The marker 22 moves on to the next
    // buffer, which a later binary operator merges back down.
    switch(opcode)
    {
    case 3:
    case 4:
    case 5:
    case 6:
    case 7:
    case 8:
    case 9:
    case 10:
    case 11:
    case 12:
    case 13:
    case 14:
    case 15:
    case 16:
    case 17:
    case 18:
    case 19:
    case 20:
      { BlockNode.apply((short)opcode,x);break; }
    case 22:
      ++x.currentIndex; break;
    }
  }

  public void serialize(RecordWriter fc)
    {fc.writeOpcode((short)opcode);}
  }
