/*
 * Wraps a FormulaFunction call as a node in the formula chain. The inherited opcode holds the
 * arity, the flags hold the argument count, and the variant byte selects how the function is
 * called. Evaluation, text output and the type and limit getters are delegated to the function,
 * and serialization writes the opcode, variant and function index.
 */
package formula2;

import com.mirafen.CellSpan;

// Chain node that calls a formula function
public
class CellNode extends ChainNode
  {
  public byte variant;
  public FormulaFunction impl;

  public CellNode(FormulaFunction impl,int kind,short arity,int argCount)
    {
    super(arity,argCount);
    this.impl=impl;
    variant=(byte)kind;
    }

  public ChainNode copy(CellSpan span)
    {return new CellNode(impl,variant,(short)opcode,flags);}

  public final boolean matches(ChainNode ec)
    {
    if(!super.matches(ec)) return false;
    CellNode ci=(CellNode)ec;
    // Functions are compared by identity, so two nodes match only when they share the same
    // FormulaFunction instance.
    return (impl==ci.impl&&variant==ci.variant);
    }

  public ChainNode evaluate(FormulaEvaluator ctx)
    {
    impl.evaluateAt(ctx,variant);
    return next;
    }

  public final short getResultType()
    {return impl.getOptions();}

  public final int getMinArgs()
    {return impl.getExtraFlags();}

  public final int getMaxArgs()
    {return impl.getFlags();}

  public final int hashCode()
    {return (super.hashCode()*31+impl.getIndex())*31+variant;}

  public final void emit(FormulaWriter x)
    {
    int i=x.currentIndex;
    // writeFormula returns the writer's new buffer index, which replaces currentIndex.
    x.currentIndex=impl.writeFormula(x,variant,i);
    }

  public void serialize(RecordWriter fc)
    {
    short s=impl.getIndex();
    if(!fc.compressedStrings)
      switch(s)
        {
        // With uncompressed strings, function index 70 used with a variant above 1 sets the
        // writer's hasWideFlag before the record is written.
        case 70 : if(variant>1) fc.hasWideFlag=true; break;
        }
    fc.writeOpcode((short)opcode);
    fc.writeByte(variant);
    fc.writeUnsignedShort((int)s);
    }
  }
