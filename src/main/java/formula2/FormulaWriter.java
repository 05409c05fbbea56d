package formula2;

import sheet.format.ParserBase;
import com.mirafen.util.CellContext;
import com.mirafen.util.CharBuffer;

/**
 * Writes a parsed formula back to text.
 */
public class FormulaWriter extends ParseContext {
  public CharBuffer[] buffers;
  public RecalcEngine owner;
  public int currentIndex;
  /** Formatting flags; a non-zero low byte selects the locale separators */
  public int flags;
  /** Argument list separator character (e.g. ',' or ';' depending on locale) */
  public char argSeparator;
  /** Array column separator character */
  public char colSeparator;
  /** Array row separator character */
  public char rowSeparator;
  /** Scratch value prepared for text */
  public CellContext constant;
  /** Linked writer */
  FormulaWriter child;

  FormulaWriter(RecalcEngine c, CharBuffer[] bufs) {
    super();
    owner = c;
    buffers = bufs;
    constant = new CellContext();
    constant.beginText(0);
    return;
  }

  /**
   * Each chain node writes into the buffer at currentIndex+1; the low 5 bits of flags give how
   * many parentheses wrap the result.
   */
  public final CharBuffer format(int index, int f) {
    flags = f;
    ParserBase st = ParserBase.current();
    if ((f & 0xff) != 0) {
      argSeparator = st.listSeparator;
      colSeparator = st.arrayColumnSeparator;
      rowSeparator = st.arrayRowSeparator;
    } else {
      colSeparator = argSeparator = ',';
      rowSeparator = ';';
    }
    currentIndex = index;
    ChainNode node = rootNode;
    do {
      buffers[currentIndex + 1].flush2();
      node.emit(this);
      for (int paren = node.flags & 0x1f; paren > 0; paren--) {
        CharBuffer buf = buffers[currentIndex];
        buf.insertChar('(',0);
        buf.appendChar(')');
      }
    } while ((node = node.next) != null);
    return (buffers[currentIndex]);
  }
}
