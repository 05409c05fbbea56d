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

  /**
   * Writes an area over whole columns as C:E and one over whole rows as 3:5, the way the parser
   * reads them (the spanning ends absolute), with a '$' before each other absolute end; false,
   * with nothing written, for any other area.
   */
  static boolean appendLines(CharBuffer buffer, int row1, int col1, int row2, int col2,
      boolean absRow1, boolean absCol1, boolean absRow2, boolean absCol2) {
    if (col1 == 0 && col2 == 0x7FFF && absCol1 && absCol2) {
      buffer.appendString(absRow1 ? "$" : "");
      buffer.appendInt(row1 + 1);
      buffer.appendString(absRow2 ? ":$" : ":");
      buffer.appendInt(row2 + 1);
      return true;
    }
    if (row1 == 0 && row2 == 0x3FFFFFFF && absRow1 && absRow2) {
      buffer.appendString(absCol1 ? "$" : "");
      com.mirafen.Workbook.appendColumnName(col1, buffer);
      buffer.appendString(absCol2 ? ":$" : ":");
      com.mirafen.Workbook.appendColumnName(col2, buffer);
      return true;
    }
    return false;
  }
}
