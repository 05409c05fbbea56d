/*
 * Turns formula text into a formula by recursive descent. parseFormula sets the separators and
 * starting context class. parseToken reads one token into tokenType and the scratch fields, and
 * parseLevel climbs precedence levels 9 down to 0, where emitToken hands operands to the
 * RecalcEngine in context and operators are emitted after their operands. Function calls recurse
 * through parseArguments, and parenthesised groups and array constants through emitToken. Errors
 * go through fail, which records the first reason in errorCode and throws.
 */
package formula2;

import sheet.format.ParserBase;
import com.mirafen.AxisMetrics;
import com.mirafen.CellException;
import com.mirafen.NameEntry;
import com.mirafen.RefParser;
import com.mirafen.Rect;
import com.mirafen.Workbook;
import com.mirafen.util.CellContext;
import com.mirafen.util.CharBuffer;
import com.mirafen.util.CharScanner;
import com.mirafen.util.CellMatrix;

/**
 * Parses formula text into tokens.
 */
class SheetEngine extends ParseContext {
  /**
   * Passed to resetChain; in adjustCase it lets a reference-class token move to class 96 in a 96
   * context whatever the enclosing function returns.
   */
  boolean strictSyntax;
  /**
   * When set, parseName registers an unknown name through addName and looks it up again; a
   * CellException from addName is swallowed and the name stays unfound.
   */
  boolean autoLoad;
  boolean arrayFormula;
  /** Token class expected in the current context (32, 64 or 96) */
  short contextType;
  /**
   * Code of the last token read: operands are below 257 and may be shifted by adjustCase; 257 '(',
   * 258 ')', 259 argument separator, 260 operator held in keyword, 264 '{', 265 end of text.
   */
  short tokenType;
  /**
   * Number of open function argument lists; while non-zero the argument separator reads as token
   * 259 instead of an operator. A parenthesised group zeroes it for its contents.
   */
  int depth;
  /** Currently matched operator node */
  BlockNode keyword;
  /**
   * Function of the call being parsed; set by matchKeyword or parseName and restored by
   * parseArguments after nested calls overwrite it.
   */
  FormulaFunction f;
  /**
   * Sheet indexes set by parseSheet, ordered so rangeStart <= rangeEnd, or both -2 when the prefix
   * named only a workbook.
   */
  int rangeStart;
  int rangeEnd;
  /**
   * First reason passed to fail; parseFormula clears it, and a failure at the final end check
   * leaves it 0.
   */
  short errorCode;
  RefRange currentReference;
  NameEntry foundName;
  /** Lookup result for a name reached through an external reference */
  FunctionLookup nameResult;
  /**
   * Cell or area read by parseReference, with relative parts stored as offsets from colOffset and
   * rowOffset.
   */
  Rect rangeBuffer;
  CharScanner charReader;
  /**
   * Sheet prefix collected by parseSheetRef, with doubled quotes reduced to one.
   */
  CharBuffer nameBuffer;
  /**
   * Last literal read (number, text, or the 1/0 constant from matchKeywordChars); emitted by
   * emitToken and copied into array cells.
   */
  CellContext constantValue;
  RefParser refSetter;
  RecalcEngine context;
  /**
   * Flags given to parseFormula (after -1 becomes 256), passed on to matchDecimal.
   */
  int parseFlags;
  /** Argument list separator character (e.g. ',' or ';' depending on locale) */
  char argSeparator;
  /** Array column separator character */
  char colSeparator;
  /** Array row separator character */
  char rowSeparator;
  SheetEngine nextParser;
  /** When set, an unterminated string literal is not reported as an error */
  boolean noLimit;
  
  /**
   * Allocates the scratch objects once; every parse reuses and overwrites them.
   */
  SheetEngine(RecalcEngine c) {
    super();
    context = c;
    rangeBuffer = new Rect();
    charReader = new CharScanner();
    nameBuffer = new CharBuffer();
    constantValue = new CellContext();
    refSetter = new RefParser();
    return;
  }

  /**
   * Returns the first sheet, in index order, whose name matchKeywordText accepts at the scanner
   * position, or null.
   */
  private final AxisMetrics findCellInRange(Workbook sh, CharScanner qc) {
    for (int i = 0; i < sh.getSheetCount(); i++) {
      AxisMetrics cd = sh.getSheet(i);
      if ((cd != null) && (qc.matchKeywordText(cd.getName()))) return (cd);
    }
    return null;
  }

  private final Workbook parseSheet(CharScanner qc) {
    Workbook sh = sheet;
    int start = qc.pos;
    // A leading [book] selects another workbook by the text up to ']'; a missing ']' or an unknown
    // book yields null.
    if (qc.peek() == '[') {
      qc.advance();
      int close = qc.indexOf(']');
      if (close < 0) return null;
      CharScanner nameScan = context.progress.obtainChars(qc.chars, qc.pos, close);
      sh = context.sheet.findCell(nameScan);
      context.progress.release(nameScan);
      if (sh == null) return null;
      qc.pos = close + 1;
    }
    AxisMetrics cd = findCellInRange(sh, qc);
    if (cd == null) {
      // With no sheet match and nothing consumed, the whole prefix may name a workbook; both
      // indexes become -2 to mark that.
      if ((qc.pos == start) && ((sh = context.sheet.findCell(qc)) != null)) {
        rangeEnd = rangeStart = -2;
        return sh;
      } else return null;
    }
    AxisMetrics cd2 = cd;
    // Text remains after the first sheet name: skip one separator character and read the last
    // sheet of a span.
    if (!qc.atEnd()) {
      qc.advance();
      cd2 = findCellInRange(sh, qc);
      if (cd2 == null) return null;
    }
    rangeStart = cd.getSheetIndex();
    rangeEnd = cd2.getSheetIndex();
    // Orders the span, so a prefix naming sheet indexes 3 then 1 gives rangeStart 1 and rangeEnd
    // 3.
    if (rangeStart > rangeEnd) {
      int t = rangeStart;
      rangeStart = rangeEnd;
      rangeEnd = t;
    }
    return sh;
  }

  /** Shifts the token class of a token to the class the current context expects. */
  private final short adjustCase(FormulaFunction fn, short s) {
    // Only classes 64-95 move. fn is the function in effect before the token was read and f the
    // one after; they differ when the token is itself a function name. fullRef marks call tokens
    // 65 and 66, which move only when the new function's return class matches the target.
    if ((s >= 64) && (s < 96)) {
      int fullRef;
      if (s == 65 || s == 66) fullRef = 1;
      else fullRef = 0;
      // Example in a 96 context: token 68 under an enclosing function whose returnBits is not 96
      // becomes 100.
      if ((contextType == 96) && ((strictSyntax) || (s == 64) || (fn.returnBits != 96))
          && ((fullRef == 0) || (f.returnBits == 96))) s += 32;
      else if ((contextType == 32) && ((fullRef == 0) || (f.returnBits == 32))) {
        // In a 32 context the class drops by 32, e.g. 69 to 37; 64 would land on 32 and is mapped
        // to 96 instead.
        s -= 32;
        if (s == 32) s = 96;
      }
    }
    return s;
  }

  /** Index passed along with every emitted token; always 0. */
  private final int defaultIndex() {
    return ((0));
  }

  /** Parses a sheet prefix ending in '!' followed by a reference or a name. */
  private final boolean parseSheetRef() {
    // Collects prefix characters until '!' outside quotes, a delimiter or end of text. Inside
    // quotes, '' adds one quote and a quote followed by '!' closes the prefix, so 'It''s'!A1 gives
    // It's. A quote followed by anything else stops with no match.
    boolean z = false;
    int start = charReader.pos;
    boolean quoted = charReader.matchChar('\'');
    nameBuffer.flush2();
    while (true) {
      char c = charReader.next();
      if (quoted && (c == '\'')) {
        c = charReader.next();
        if (c == '\'') {
          nameBuffer.appendChar('\'');
          continue;
        }
        else if (c == '!') quoted = false;
        else break;
      }
      if (!quoted) {
      // The prefix is complete: resolve its sheets, build the reference span, then try an external
      // reference and, failing that, a name; the loop ends here either way.
      if (c == '!') {
      CharScanner qc = context.progress.obtainFrom(nameBuffer);
      Workbook sh = parseSheet(qc);
      context.progress.release(qc);
      if (sh != null) {
        currentReference = context.spanFor(sh, rangeStart, rangeEnd, sheet);
        z = parseReference(true) || parseName(sh, currentReference.owner);
      }
      break;
   }
        if (CharBuffer.isDelimiter(c)) break;
              }
        if (c == 0) break;
      nameBuffer.appendChar(c);
    }
    // Rewinds on failure so the following sub-parsers reread the same text.
    if (!z) charReader.pos = start;
    return (z);
  }

  /**
   * Matches the current character against a function name.
   * <p>
   * If successful, sets <code>f</code> to matched function
   */
  private final boolean matchKeyword() {
    // Relies on defaultHead being ordered by first letter. The first loop skips to the first entry
    // whose first letter is not below ch, and the second tries each entry sharing that letter,
    // giving up at the first that differs.
    char ch = Character.toUpperCase(charReader.peek());
    FormulaFunction def = FormulaFunction.defaultHead;
    while (def != null) {
      if (ch <= def.name[0]) break;
            def = def.next;
    }
    while (def != null) {
      if (ch != def.name[0]) return (false);
      if (matchKeywordChars(def, def.name)) return (true);
      def = def.next;
    }
    return (false);
  }

  private final boolean matchKeywordChars(FormulaFunction fn, char[] cs) {
    // Compares from offset 1, since matchKeyword checked the first character, and upper-cases the
    // input; nothing is consumed unless it returns true.
    int i = 1;
    while (true) {
      char c = charReader.peekRelative(i);
      if (i == cs.length) {
        // Recorded before whitespace is skipped: a letter or digit right after the name means a
        // longer identifier, so only '(' can still match.
        int alnum = ((c >= '0') && (c <= '9')) || Character.isLetter(c) ? 1 : 0;
        while ((c == ' ') || (c == '\t') || (c == 13) || (c == '\n')) {
          c = charReader.peekRelative(++i);
        }
        // A call: skip up to the '(' but leave it for parseArguments, which expects it as its
        // first token; 66 marks a variadic function, 65 a fixed one.
        if (c == '(') {
          f = fn;
          tokenType = (short) ((fn.variadic) ? 66 : 65);
          charReader.skip(i);
          return (true);
        }
        if (alnum == 0) {
          // Ids 34 and 35 without '(' become type 3 constants with number 1 or 0, read as token
          // 29; the whitespace after them is consumed too.
          if (fn.id == 34) {
            CellContext cb = constantValue;
            cb.type = 3;
            cb.number = 1.0D;
            tokenType = 29;
            charReader.skip(i);
            return (true);
          } else if (fn.id == 35) {
            CellContext cb = constantValue;
            cb.type = 3;
            cb.number = 0.0D;
            tokenType = 29;
            charReader.skip(i);
            return (true);
          }
        }
        return (false);
      }
      if (cs[i] != Character.toUpperCase(c)) return (false);
      i++;
    }
  }

  /** Parses a defined name, optionally reached through an external reference. */
  private final boolean parseName(Workbook sh, ExternalRef ext) {
    // A name starts with a letter, '_' or '\' and continues with letters, digits, '_', '.', '\' or
    // '?', scanning at most 255 characters.
    boolean z = false;
    int i = 0;
    char c = charReader.peek();
    if ((c == '_') || (c == '\\') || Character.isLetter(c)) {
      do {
        c = charReader.peekRelative(++i);
      } while ((((c >= '0') && (c <= '9')) || Character.isLetter(c) || (c == '_') || (c == '.') || (c == '\\') || (c == '?'))
          && (i < 255));
    }
    if (i != 0) {
      String s = new String(charReader.chars, charReader.pos, i);
      foundName = sh.findName(s);
      if ((foundName == null) && (autoLoad)) {
        try {
          sh.addName(0, 0, s, null, 256);
          foundName = sh.findName(s);
        } catch (CellException ct) {
        }
      }
      if (foundName != null) {
        charReader.skip(i);
        // Through an external reference the token is 89; foundName is kept only when the reference
        // points back at the current sheet, otherwise the name is resolved as a referer of that
        // reference.
        if (ext != null) {
          if (ext.sheet == sheet) nameResult = null;
          else {
            nameResult = ext.findOrAddReferer(s);
            foundName = null;
          }
          tokenType = 89;
        } else tokenType = 67;
        z = true;
        charReader.skipWhitespace();
        // A name followed by '(' becomes a call. After an external reference it does not match. If
        // it is not a known function it becomes function 255 with the name pushed first; if it is,
        // an external-reference token at position -2 is pushed. Token 34 then makes emitToken
        // parse the arguments.
        if (charReader.peek() == '(') {
          if (ext != null) z = false;
          else if ((f = FormulaFunction.lookup(s)) == null) {
            f = FormulaFunction.table[255];
            emitNameRef(false);
          } else {
            tokenType = 57;
            currentReference = context.rangeFor(context.groupFor(null, true, "", sheet), -2, -2);
            nameResult = currentReference.owner.findOrAddReferer(s);
            foundName = null;
            emitNameRef(true);
          }
          tokenType = 34;
        }
      }
    }
    return (z);
  }

  /**
   * Match an operator.
   * <p>
   * If successful, sets <code>keyword</code> to matched operator
   */
  private final boolean matchOperatorToken(short s) {
    // Takes the first BlockNode in list order whose characters match here and whose unary flag
    // fits the mode: mode 0 (operand expected) takes only unary operators, any other mode only
    // non-unary ones.
    keyword = BlockNode.head;
    while (keyword != null) {
      char[] cs = keyword.chars;
      int i = 0;
      while ((i != cs.length) && (cs[i] == (charReader.peekRelative(i))))
        i++;
      if ((i == cs.length) && ((s != 0) ? !keyword.isUnary : keyword.isUnary)) break;
            keyword = keyword.next;
    }
    if (keyword != null) {
      charReader.skip(keyword.chars.length);
      tokenType = 260;
      return (true);
    }
    return (false);
  }

  /** Reads the operand after an operator; a closing parenthesis or separator there is an error */
  private final void parseExpression() throws CellException {
    parseToken((short) 0);
    if ((tokenType == 258) || (tokenType == 259)) fail((short) 1);
  }

  /** Parses a cell or area reference. On success, the result is stored in <code>rangeBuffer</code>. */
  private final boolean parseReference(boolean z) {
    // z selects the external codes 90/91 over 68/69; the second of each pair marks an area.
    if (refSetter.parse(charReader, rangeBuffer, true)) {
      tokenType = (short) (z ? 90 : 68);
      // Relative parts become offsets wrapped to the field width: column 2 read at colOffset 5
      // stores (2-5) & 0x3fffffff = 0x3ffffffd; rows wrap with 0x7fff.
      if (refSetter.firstColRel()) rangeBuffer.setFirstCol(rangeBuffer.firstCol() - colOffset & 0x3fffffff);
      if (refSetter.firstRowRel()) rangeBuffer.setFirstRow(rangeBuffer.firstRow() - rowOffset & 0x7fff);
      if (refSetter.isRange()) {
        tokenType = (short) (z ? 91 : 69);
        if (refSetter.lastColRel()) rangeBuffer.setLastCol(rangeBuffer.lastCol() - colOffset & 0x3fffffff);
        if (refSetter.lastRowRel()) rangeBuffer.setLastRow(rangeBuffer.lastRow() - rowOffset & 0x7fff);
      }
      return true;
    }
    return false;
  }

  private Formula2 result() {
    return context.buildFormula();
  }

  /** Reads the next token; mode 0 expects an operand, mode 1 an operator. */
  private final boolean parseToken(short s) throws CellException {
    // f is saved before matching so adjustCase can compare the old function with a newly matched
    // one.
    FormulaFunction fn = f;
    int start = charReader.pos;
    // In operator mode one space before the token is recorded; a space before '(' or a name then
    // reads as operator 15 instead of an error.
    int spaced = s == 1 && charReader.matchChar(' ') ? 1 : 0;
    charReader.skipWhitespace();
    boolean z = true;
    char c = charReader.peek();
    // Numbers are tried first in operand mode, except where refSetter.isRowsAt claims the text for
    // a reference.
    if (s == 0 && !refSetter.isRowsAt(charReader) && charReader.matchDecimal(parseFlags)) {
      CellContext cb = constantValue;
      double d = charReader.number;
      cb.type = 1;
      cb.number = d;
      tokenType = 31;
    } else if (c == argSeparator && depth != 0) {
      tokenType = 259;
      charReader.advance();
    } else if (c == argSeparator && s != 0) {
      // Outside a function's arguments the separator joins references, as the union (code 16),
      // so the plain form reads "A1,C3" too, though the union's own symbol is the list separator.
      tokenType = 260;
      keyword = BlockNode.find((short) 16);
      charReader.advance();
    } else {
      switch (c) {
      // String literal: a doubled quote falls through to append one quote; a single closing quote
      // ends it.
      case '"': {
        charReader.advance();
        CharBuffer text = constantValue.beginText(0);
        while (true) {
          char c1;
          if ((c1 = charReader.next()) == 0) {
            // With noLimit an unterminated literal is not reported; the text read so far becomes
            // the string.
            if (!noLimit) {
              charReader.pos = start;
              fail((short) 5);
            }
            tokenType = 23;
            break;
          } else if (c1 == '"') {
            if (charReader.peek() != '"') {
              tokenType = 23;
              break;
            }
            charReader.advance();
          } else if (text.length > 255) {
            charReader.pos = start;
            fail((short) 6);
          }
          text.appendChar(c1);
        }
        break;
      }
      case '(':
        // After a space in operator mode, '(' is operator 15, and the position is set just past
        // the space so the '(' is read again as the next operand.
        if (spaced != 0) {
          tokenType = 260;
          keyword = BlockNode.find((short) 15);
          charReader.pos = start + 1;
        } else {
          tokenType = 257;
          charReader.advance();
        }
        break;
      case ')':
        tokenType = 258;
        charReader.advance();
        break;
      case '{':
        tokenType = 264;
        charReader.advance();
        break;
      default: {
        if (c == '\0') {
          tokenType = 265;
          z = false;
        } else if ((Character.isLetter(c) || !matchOperatorToken(s))) {
          if (s != 0) {
            if (spaced != 0) {
              tokenType = 260;
              keyword = BlockNode.find((short) 15);
              charReader.pos = start + 1;
            } else {
              charReader.pos = start;
              fail((short) 1);
            }
          } else if (!matchKeyword() && !parseSheetRef() && !parseReference(false) && !parseName(sheet, null)) {
            if (constantValue.parseNumber(charReader)) {
              tokenType = 28;
            } else {
              charReader.pos = start;
              fail((short) 1);
            }
          }
        }
      }
      }
    }
    // Every token passes adjustCase; only codes 64-95 change.
    tokenType = adjustCase(fn, tokenType);
    return z;
  }

  /** Emits the current operand token and reads the token after it. */
  private final void emitToken() throws CellException {
    // advance stays 1 for operands so the following operator-mode token is read; 258 and 259 are
    // left for the caller to check.
    int advance = 1;
    short s;
    // Operand codes are reduced to a base class for the switch: 64-95 minus 32, 96-127 minus 64,
    // so 69 and 101 both become 37. The emit calls still receive the full tokenType.
    if (tokenType < 257) {
      short s1 = tokenType;
      if (s1 >= 64)
        if (s1 <= 95) s1 -= 32;
        else if (s1 <= 127) s1 -= 64;
      s = s1;
    } else s = tokenType;
    done: switch (s) {
    case 23: // String constant
    case 28: // Number (float format)
    case 29: // True, False
    case 31: // Number (integer format)
      context.addValue(constantValue, defaultIndex());
      break;

    case 33: // function call
    case 34:
      parseArguments();
      break;

    case 35: // NAME
      emitNameRef(false);
      break;

    case 36: // CELL
      context.addCellSpec(rangeBuffer.firstCol(), rangeBuffer.firstRow(), refSetter.firstColRel(), refSetter.firstRowRel(), tokenType, defaultIndex());
      break;

    case 37: // AREA
      context.emitRef(rangeBuffer.firstCol(), rangeBuffer.firstRow(), rangeBuffer.lastCol(), rangeBuffer.lastRow(), refSetter.firstColRel(), refSetter.firstRowRel(), refSetter.lastColRel(), refSetter.lastRowRel(), tokenType, defaultIndex());
      break;

    case 57: // NAME
      emitNameRef(true);
      break;

    case 58: // external cell reference
      context.emitRelCell(currentReference, rangeBuffer.firstCol(), rangeBuffer.firstRow(), refSetter.firstColRel(), refSetter.firstRowRel(), tokenType, defaultIndex());
      break;

    case 59: // external area reference
      context.emitRangeRef(currentReference, rangeBuffer.firstCol(), rangeBuffer.firstRow(), rangeBuffer.lastCol(), rangeBuffer.lastRow(), refSetter.firstColRel(), refSetter.firstRowRel(), refSetter.lastColRel(), refSetter.lastRowRel(), tokenType, defaultIndex());
      break;

    // Parenthesised group: depth is zeroed so a separator inside reads as the union operator, and
    // it is restored afterwards. An empty () fails with code 1 and a missing ')' with code 2.
    case 257: {
      int savedDepth = depth;
      depth = 0;
      parseToken((short) 0);
      if (tokenType == 258) fail((short) 1);
      parseLevel(9);
      if (tokenType != 258) fail((short) 2);
      context.adjustTop();
      depth = savedDepth;
      break;
    }

    case 258:
      advance = 0;
      break;

    case 259:
      advance = 0;
      break;

    // Array constant: only literals are allowed, and each row must have as many columns as the
    // first, so {1,2;3,4} gives 2 by 2 and {1,2;3} fails at '}'.
    case 264: { // Array constant
      int rows = 0;
      int firstWidth = 0;
      int col = 0;
      CellMatrix abuf = new CellMatrix();
      while (true) {
        parseToken((short) 0);
        switch (tokenType) {
        case 23: // String constant
        case 28: // Number (float format)
        case 29: // True, False
        case 31: // Number (integer format)
          // Grows the matrix when the next cell lies outside it.
          if (rows >= abuf.getRowCount() || col >= abuf.getColumnCount()) abuf.resize(rows + 1, col + 1);
                    abuf.getCell(rows, col).copyFrom(constantValue);
          col++;
          charReader.skipWhitespace();
          char c = charReader.next();
          if (c == colSeparator) break;
          if ((c != rowSeparator) && (c != '}')) {
            fail((short) 1);
            break;
          }
          if (rows++ == 0) firstWidth = col;
          else if (col != firstWidth) fail((short) 1);
          if (c == '}') {
            // The array is emitted with class 64 adjusted for the current context.
            context.emitArray(abuf, true, adjustCase(f, (short) 64), defaultIndex());
            break done;
          }
          col = 0;
          break;
        default:
          fail((short) 1);
          return;
        }
      }
    }
    default:
      fail((short) 1);
    }
    if (advance != 0) parseToken((short) 1);
  }

  /**
   * Parses the parenthesised argument list of the current function and emits the call.
   */
  private final void parseArguments() throws CellException {
    // Function 255 counts as variadic. The token code and contextType are saved because reading
    // the arguments overwrites them.
    FormulaFunction fn = f;
    int variadic = fn.id == 255 ? 1 : 0;
    short fnId = fn.id;
    short savedType = tokenType;
    int argCount = 0;
    depth++;
    short savedContext = contextType;
    // The first token must be the '(' that matchKeywordChars left unread; otherwise the call fails
    // with code 3.
    if (!parseToken((short) 0) || (tokenType != 257)) fail((short) 3);
    while (true) {
      // Each argument is read in the class the function declares for its position.
      contextType = fn.argTypeOf(argCount + 1);
      if (!parseToken((short) 0)) break;
      // ')' right after a separator adds an empty argument (op 22), so F(1,) counts 2 arguments.
      if (tokenType == 258) {
        if (argCount != 0) {
          argCount++;
          context.addOp((short) 22, defaultIndex(), 1);
        }
        if ((variadic != 0) || (argCount >= fn.minArgs)) ;
        else break;
      } else if ((variadic == 0) && (argCount == fn.maxArgs)) fail((short) 2);
      else {
        // A separator straight away is an empty argument, pushed as op 22 when another argument
        // may follow; otherwise the argument is parsed as a full expression.
        if ((tokenType == 259) && ((variadic != 0) || (argCount + 1 < fn.maxArgs))) {
          context.addOp((short) 22, defaultIndex(), 1);
        } else parseLevel(9);
        argCount++;
      }
      // Functions 1 and 100 get extra calls after each argument: emitOpen or emitList after the
      // first, emitMark after later ones.
      if ((fnId == 1) || (fnId == 100)) {
        if (argCount != 1) context.emitMark();
        else if (fnId == 1) context.emitOpen();
        else context.emitList();
      }
      if (tokenType != 259) break;
      if ((variadic == 0) && (argCount == fn.maxArgs)) fail((short) 2);
    }
    // Range check for non-variadic functions: too few arguments is code 7, too many code 2.
    if (variadic == 0) {
      if (argCount < fn.minArgs) fail((short) 7);
      else if (argCount > fn.maxArgs) fail((short) 2);
    }
    if (tokenType != 258) fail((short) 2);
    // Functions whose argument count can vary are emitted with the count (variadic ones with one
    // more than were read); fixed-count ones without it.
    if ((variadic != 0) || (fn.minArgs != fn.maxArgs)) {
      if (variadic != 0) argCount++;
      context.emitFunc(fnId, argCount, savedType, defaultIndex());
    } else context.addTypedOp(fnId, savedType, defaultIndex());
    // Restores the enclosing call's context class, depth and f, which nested calls overwrote.
    contextType = savedContext;
    depth--;
    f = fn;
  }

  /**
   * Parses operands and operators of the given precedence level, recursing to lower levels.
   */
  private final void parseLevel(int level) throws CellException {
    // Prefix operator at this level: its operand and any further operators at the same level are
    // parsed first, then the operator is emitted, so a repeated prefix nests. keyword is only read
    // when tokenType is 260.
    if ((tokenType == 260) && (level == keyword.precedence) && (keyword.isUnary)) {
      BlockNode kw = keyword;
      parseExpression();
      parseLevel(level);
      emitOperator(kw);
      return;
    }
    // Level 0 is a single operand; higher levels parse the lower-numbered levels first.
    if (level > 0) parseLevel(level - 1);
    else emitToken();
    // Binary operators at one level chain left to right: A op B op C emits A, B, op, then C, op.
    // Postfix operators are emitted at once and the next operator token read.
    while ((tokenType == 260) && (level == keyword.precedence)) {
      BlockNode kw = keyword;
      if (kw.isPostfix) {
        emitOperator(kw);
        parseToken((short) 1);
      } else {
        parseExpression();
        if (level > 0) parseLevel(level - 1);
        else emitToken();
        emitOperator(kw);
      }
    }
  }

  /** Emits a defined name, or a name reached through an external reference */
  private final void emitNameRef(boolean z) {
    if (!z) context.pushNode(new NameRef(foundName, tokenType, defaultIndex()), 1);
    else context.pushNode(new ExternalReferenceToken(currentReference, foundName, nameResult, tokenType, defaultIndex()), 1);
  }

  /** Emits an operator token */
  private final void emitOperator(BlockNode kw) {
    context.applyBlock(kw, defaultIndex());
  }

  /**
   * Keeps only the first reason; the thrown exception always carries code 4, so callers read the
   * cause from errorCode.
   */
  private final void fail(short s) throws CellException {
    if (errorCode == 0) errorCode = s;
    throw new CellException((short) 4);
  }

  /**
   * Parses arbitrary text into a formula.
   * <p>
   * If the formula cannot be parsed, a cell exception will be thrown and <code>errorCode</code>
   * holds the reason.
   */
  final Formula2 parseFormula(CharScanner qc, boolean arrayFormula, boolean strict, int flags) throws CellException {
    // Resets per-parse state; contextType starts as 32 for array formulas and 64 otherwise.
    strictSyntax = strict;
    context.resetChain(strict);
    errorCode = 0;
    charReader.copyFrom(qc);
    this.arrayFormula = arrayFormula;
    contextType = (short) ((arrayFormula) ? 32 : 64);
    // flags == -1 means: use the fixed ',' and ';' separators (256, whose low byte is zero) and
    // accept unterminated string literals.
    if (flags == -1) {
      flags = 256;
      noLimit = true;
    } else noLimit = false;
    parseFlags = flags;
    ParserBase st = ParserBase.current();
    // A non-zero low byte in flags takes the separators from the current ParserBase; otherwise ','
    // separates arguments and columns and ';' rows.
    if ((flags & 0xff) != 0) {
      argSeparator = st.listSeparator;
      colSeparator = st.arrayColumnSeparator;
      rowSeparator = st.arrayRowSeparator;
    } else {
      colSeparator = argSeparator = ',';
      rowSeparator = ';';
    }
    depth = 0;
    // The whole text must parse at level 9 and end on token 265; a stray ')' after a complete
    // expression throws code 4 with errorCode still 0.
    if (parseToken((short) 0)) {
      parseLevel(9);
      if (tokenType == 265) return (result());
    }
    throw new CellException((short) 4);
  }

}
