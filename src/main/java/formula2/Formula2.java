/*
 * A parsed formula held as a singly linked chain of tokens starting at head, with a flags word in
 * which bit 0x1 marks volatile and 0x4 marks an array formula. copy returns this instance when the
 * span leaves it unaffected; otherwise it builds a deep copy and passes it through the
 * recalculation engine. matchesTokens, equalTo and hashCode compare formulas token by token, which
 * is how the engine's formulaMap finds equal formulas. copy, hashCode and toString dereference
 * head without a null check, so a formula is expected to hold at least one token.
 */
package formula2;

import com.mirafen.CellSpan;
import com.mirafen.CalcEngine;
import com.mirafen.util.BaseValue;

public class Formula2 extends com.mirafen.util.IndexedNode
{
  public ChainNode head;
  public short flags;

  public final Formula2 copy(CellSpan cellSpan)
  {
    // Without end points there is nothing to adjust, so this instance is returned as is.
    if (cellSpan.endPoints == null)
      return this;

    // When the span itself is unchanged, a copy is needed only if some token supports it; reaching
    // the end of the chain means none does.
    if (!cellSpan.isChanged()) {
      ChainNode node = this.head;
      do {
        if (node.supports(cellSpan)) {
          break;
        }

        node = node.next;
      }while (node != null);
      if (node == null) {
        return this;
      }
    }

    RecalcEngine engine = (RecalcEngine)cellSpan.endPoints.getCalc();

    // The deep copy is passed to the engine's internFormula, and whatever that returns is the
    // result.
    return engine.internFormula(deepCopy(cellSpan));
  }

  final Formula2 deepCopy(CellSpan cellSpan) {
    Formula2 formula = new Formula2();
    formula.copy(this, cellSpan);
    return formula;
  }

  /**
   * Copies head first, then each later token. Before a copy is linked onto the tail, every node
   * already in the new chain is asked to replace references to the source token with that copy.
   * This keeps links between tokens inside the new chain.
   */
  private final void copy(Formula2 source, CellSpan cellSpan) {
    ChainNode sourceNode = source.head;
    this.head = sourceNode.copy(cellSpan);

    ChainNode tail = this.head;

    while ((sourceNode = sourceNode.next) != null) {
      ChainNode copiedNode = sourceNode.copy(cellSpan);
      ChainNode node = this.head;
      do {
        node.replaceChild(sourceNode, copiedNode);

        node = node.next;
      }while (node != null);

      tail.next = copiedNode;
      tail = copiedNode;
    }

    // Only the volatile bit is carried over; the other flag bits of a formula made by deepCopy
    // start at zero.
    setVolatile(source.isVolatile());
  }

  /**
   * Formulas match only with equal flags and chains of the same length whose tokens match
   * pairwise; the final check rejects this chain when it is the longer one.
   */
  final boolean matchesTokens(Formula2 other) {
    if (this.flags != other.flags)
    {
      return false;
    }

    ChainNode otherNode = other.head;
    ChainNode node = this.head;
    do
    {
      if ((node == null) || (!node.matches(otherNode)))
      {
        return false;
      }

      otherNode = otherNode.next;

      node = node.next;
    }while (otherNode != null);

    return node == null;
  }

  public final boolean equalTo(BaseValue value)
  {
    return matchesTokens((Formula2)value);
  }

  /**
   * These getters return the head KeyNode's values under different names: getHeadRow returns its
   * column field, and so on.
   */
  public final int getHeadRow()
  {
    return ((KeyNode)this.head).getFirstRow();
  }

  public final int getHeadColumn()
  {
    return ((KeyNode)this.head).getFirstCol();
  }

  public final int getHeadRowEnd()
  {
    return ((KeyNode)this.head).getLastRow();
  }

  public final int getHeadColumnEnd()
  {
    return ((KeyNode)this.head).getLastCol();
  }

  public final boolean isArray()
  {
    return (this.flags & 0x4) != 0;
  }

  public final boolean isVolatile()
  {
    return (this.flags & 0x1) != 0;
  }

  public final boolean isRowArray()
  {
    return this.head.opcode == 1;
  }

  private final void setVolatile(boolean volatileFlag)
  {
    // Clearing bit 0 first means a false argument also removes a previously set volatile flag.
    this.flags = ((short)(this.flags & 0xFFFFFFFE));

    if (volatileFlag)
      this.flags = ((short)(this.flags | 0x1));
  }

  /**
   * hashCode covers the head token, so changing its fields while the formula sits in formulaMap
   * would leave the entry under a stale hash. A formula that was not found in the map is not added
   * to it.
   */
  public final void setLocation(CalcEngine mutableFormula, int firstRow, int firstCol, int lastRow, int lastCol) {
    KeyNode keyNode = (KeyNode)this.head;
    RecalcEngine engine = (RecalcEngine)mutableFormula;
    // the key changes, so the formula is re-registered under its new location
    boolean registered = engine.formulaMap.remove(this) != null;
    keyNode.column = firstRow;
    keyNode.row = ((short)firstCol);
    keyNode.extent = lastRow;
    keyNode.col = ((short)lastCol);
    if (registered)
      engine.formulaMap.put(this, this);
  }

  public final void markStale()
  {
    // Only a removed formula is marked, with its tokens' references; one already marked or still
    // assigned is left as it is.
    if (!isRemoved())
    {
      return;
    }

    // Each token's release is called after the formula itself has been marked.
    super.markStale();
    ChainNode node = this.head;
    do
    {
      node.release();

      node = node.next;
    }while (node != null);
  }

  public final String toString()
  {
    StringBuffer stringBuffer = new StringBuffer();
    // The text form lists token opcodes, in braces when the head opcode is 1 and in square
    // brackets otherwise. Example: tokens with opcodes 36 and 34 give [36,34].
    stringBuffer.append(isRowArray() ? '{' : '[');

    ChainNode node = this.head;
    do
    {
      if (node != this.head) {
        stringBuffer.append(',');
      }
      stringBuffer.append(node.opcode);

      node = node.next;
    }while (node != null);
    stringBuffer.append(isRowArray() ? '}' : ']');

    return stringBuffer.toString();
  }

  /**
   * Combines every token's hash with the factor 31 in chain order, so the same tokens in another
   * order usually hash differently.
   */
  public final int hashCode()
  {
    ChainNode node = this.head;
    int i = node.hashCode();
    while ((node = node.next) != null)
    {
      i = 31 * i + node.hashCode();
    }

    return i;
  }
}
