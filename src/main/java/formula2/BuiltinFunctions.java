/*
 * Implements a group of built-in spreadsheet functions, each object pairing a function id with a
 * variant byte that picks one branch of evaluateIn or evaluateArgs. Both methods read operands
 * from the args array starting at tos and mostly overwrite args[tos] with the result or an error
 * code. Keyword arguments of INFO, CELL and DATEDIF are matched by case-insensitive linear search,
 * where an index one past the table end means no match. The aggregate-by-kind branch runs a fixed
 * sequence: aggregate resets running totals held on the FormulaEvaluator, collectRange and
 * accumulate add to them, and computeStat turns them into the answer.
 */
package formula2;

import com.mirafen.AxisMetrics;
import com.mirafen.CellArea;
import com.mirafen.CellRowRange;
import com.mirafen.util.CellContext;

/**
 * Each instance passes its id to FormulaFunction and keeps a variant byte that selects the branch;
 * callers reach the result through args[tos].
 */
class BuiltinFunctions extends FormulaFunction
{
  /**
   * Branch selector; the same number means different functions in the two evaluate methods, so
   * variant 0 is the power branch in evaluateIn but the aggregate-by-kind branch in evaluateArgs.
   */
  byte variant;

  /**
   * The position of each keyword is the kind number switched on in the CELL branch of
   * evaluateArgs, whose search stops at 42, the array length, meaning no match; inserting or
   * reordering an entry shifts every later case and must be mirrored in both nested switches
   * there.
   */
  private static final com.mirafen.util.CharBuffer[] cellInfoKeys =
  { new com.mirafen.util.CharBuffer("across"),
      new com.mirafen.util.CharBuffer("address"),
      new com.mirafen.util.CharBuffer("backgroundcolor"),
      new com.mirafen.util.CharBuffer("bold"),
      new com.mirafen.util.CharBuffer("bottomborder"),
      new com.mirafen.util.CharBuffer("bottombordercolor"),
      new com.mirafen.util.CharBuffer("col"),
      new com.mirafen.util.CharBuffer("color"),
      new com.mirafen.util.CharBuffer("contents"),
      new com.mirafen.util.CharBuffer("coord"),
      new com.mirafen.util.CharBuffer("datatype"),
      new com.mirafen.util.CharBuffer("filedate"),
      new com.mirafen.util.CharBuffer("filename"),
      new com.mirafen.util.CharBuffer("fontface"),
      new com.mirafen.util.CharBuffer("fontsize"),
      new com.mirafen.util.CharBuffer("format"),
      new com.mirafen.util.CharBuffer("formulatype"),
      new com.mirafen.util.CharBuffer("halign"),
      new com.mirafen.util.CharBuffer("height"),
      new com.mirafen.util.CharBuffer("italic"),
      new com.mirafen.util.CharBuffer("leftborder"),
      new com.mirafen.util.CharBuffer("leftbordercolor"),
      new com.mirafen.util.CharBuffer("orientation"),
      new com.mirafen.util.CharBuffer("parentheses"),
      new com.mirafen.util.CharBuffer("pattern"),
      new com.mirafen.util.CharBuffer("patterncolor"),
      new com.mirafen.util.CharBuffer("prefix"),
      new com.mirafen.util.CharBuffer("protect"),
      new com.mirafen.util.CharBuffer("rightborder"),
      new com.mirafen.util.CharBuffer("rightbordercolor"),
      new com.mirafen.util.CharBuffer("rotation"),
      new com.mirafen.util.CharBuffer("row"),
      new com.mirafen.util.CharBuffer("sheet"),
      new com.mirafen.util.CharBuffer("sheetname"),
      new com.mirafen.util.CharBuffer("textcolor"),
      new com.mirafen.util.CharBuffer("topborder"),
      new com.mirafen.util.CharBuffer("topbordercolor"),
      new com.mirafen.util.CharBuffer("type"),
      new com.mirafen.util.CharBuffer("underLine"),
      new com.mirafen.util.CharBuffer("valign"),
      new com.mirafen.util.CharBuffer("width"),
      new com.mirafen.util.CharBuffer("wrap") };

  /**
   * Same scheme for the INFO branch of evaluateIn: the index is the switch case, and 31, one past
   * the last entry, means no match.
   */
  private static final com.mirafen.util.CharBuffer[] infoKeys =
  { new com.mirafen.util.CharBuffer("author"),
      new com.mirafen.util.CharBuffer("creation-date"),
      new com.mirafen.util.CharBuffer("editing-time"),
      new com.mirafen.util.CharBuffer("dbreturncode"),
      new com.mirafen.util.CharBuffer("dbdrivermessage"),
      new com.mirafen.util.CharBuffer("dbrecordcount"),
      new com.mirafen.util.CharBuffer("directory"),
      new com.mirafen.util.CharBuffer("last-revision-by"),
      new com.mirafen.util.CharBuffer("last-revision-date"),
      new com.mirafen.util.CharBuffer("macro-step"),
      new com.mirafen.util.CharBuffer("macro-trace"),
      new com.mirafen.util.CharBuffer("memavail"),
      new com.mirafen.util.CharBuffer("memused"),
      new com.mirafen.util.CharBuffer("mode"),
      new com.mirafen.util.CharBuffer("numfile"),
      new com.mirafen.util.CharBuffer("origin"),
      new com.mirafen.util.CharBuffer("osreturncode"),
      new com.mirafen.util.CharBuffer("osversion"),
      new com.mirafen.util.CharBuffer("recalc"),
      new com.mirafen.util.CharBuffer("release"),
      new com.mirafen.util.CharBuffer("setup-user-name"),
      new com.mirafen.util.CharBuffer("screen-height"),
      new com.mirafen.util.CharBuffer("screen-width"),
      new com.mirafen.util.CharBuffer("selection"),
      new com.mirafen.util.CharBuffer("selection-part"),
      new com.mirafen.util.CharBuffer("selection-type"),
      new com.mirafen.util.CharBuffer("system"),
      new com.mirafen.util.CharBuffer("totmem"),
      new com.mirafen.util.CharBuffer("windir"),
      new com.mirafen.util.CharBuffer("worksheet-number"),
      new com.mirafen.util.CharBuffer("worksheet-size") };

  /**
   * Indices 0 to 5 become the DATEDIF unit cases and 6 is the no-match case; matching ignores
   * case, so "md" selects case 3.
   */
  private static final com.mirafen.util.CharBuffer[] dateUnitKeys =
  { new com.mirafen.util.CharBuffer("Y"), new com.mirafen.util.CharBuffer("M"),
      new com.mirafen.util.CharBuffer("D"), new com.mirafen.util.CharBuffer("MD"),
      new com.mirafen.util.CharBuffer("YM"), new com.mirafen.util.CharBuffer("YD") };

  /**
   * Indexed by a format record's horizontalAlignment when the CELL prefix keyword is asked about a
   * label, so that value must lie between 0 and 6.
   */
  private static final String[] labelPrefixes =
  { "'", "'", "^", "\"", "\\", "'", "^" };

  /**
   * Ascending values whose positions match the letters of "IVXLCDM" in appendRoman, so
   * romanValues[offset] and that string's character at offset describe the same numeral.
   */
  private static final short[] romanValues =
  { 1, 5, 10, 50, 100, 500, 1000 };

  /**
   * Row j holds the subtractive pairs allowed by form j, each row ending in a zero that stops the
   * scan in appendRoman; row 0 holds the classic pairs from 4 up to 900.
   */
  private static final short[][] romanSubtractValues =
  { { 4, 9, 40, 90, 400, 900, 0 }, { 45, 95, 450, 950, 0 },
      { 49, 99, 490, 990, 0 }, { 495, 995, 0 }, { 499, 999, 0 } };

  /**
   * Upper bound, for the pair at the same position, of the remaining values it may be used for; XL
   * (40) is taken only for 40 to 49, and IV only for exactly 4.
   */
  private static final short[][] romanSubtractLimits =
  { { 4, 9, 49, 99, 499, 999 }, { 49, 99, 499, 999 }, { 49, 99, 499, 999 },
      { 499, 999 }, { 499, 999 } };

  /**
   * Numerals written for the pairs above, aligned position by position with romanSubtractValues
   * and romanSubtractLimits.
   */
  private static final String[][] romanSubtractSymbols =
  { { "IV", "IX", "XL", "XC", "CD", "CM" }, { "VL", "VC", "LD", "LM" },
      { "IL", "IC", "XD", "XM" }, { "VD", "VM" }, { "ID", "IM" } };

  // creates one instance per supported function id
  BuiltinFunctions()
  {
    // Builds one instance per supported id; ids sharing a variant number, such as 337 and 344,
    // reach the same branch when dispatched to the same evaluate method. The flag words are
    // assigned as given and not interpreted in this class.
    new BuiltinFunctions((short) 337, (byte) 0).flags = 4128;

    new BuiltinFunctions((short) 342, (byte) 1).flags = 4128;

    new BuiltinFunctions((short) 343, (byte) 2).flags = 4128;

    new BuiltinFunctions((short) 75, (byte) 3).flags = 4128;

    BuiltinFunctions func;

    // Ids 358 and 359 get the 4144 flag word plus extraFlags 16; the other ids get 4128.
    func = new BuiltinFunctions((short) 358, (byte) 6);
    func.flags = 4144;
    func.extraFlags = 16;

    new BuiltinFunctions((short) 125, (byte) 5).flags = 4128;

    new BuiltinFunctions((short) 347, (byte) 4).flags = 4128;

    new BuiltinFunctions((short) 244, (byte) 5).flags = 4128;

    new BuiltinFunctions((short) 344, (byte) 0).flags = 4128;

    new BuiltinFunctions((short) 354, (byte) 1).flags = 4128;

    func = new BuiltinFunctions((short) 359, (byte) 2);
    func.flags = 4144;
    func.extraFlags = 16;

    new BuiltinFunctions((short) 228, (byte) 3).flags = 4128;

    new BuiltinFunctions((short) 267, (byte) 4).flags = 4128;

    new BuiltinFunctions((short) 351, (byte) 7).flags = 4128;
  }

  BuiltinFunctions(short id, byte variant)
  {
    super(id);
    this.variant = variant;
  }

  /**
   * Any failure of the property lookup, including a security exception, becomes error code 10 in
   * the cell rather than propagating.
   */
  private static void readSystemProperty(CellRange cell, String key)
  {
    try
    {
      cell.setString(System.getProperty(key));
    }
    catch (Throwable e)
    {
      cell.setError((short) 10);
    }
  }

  /**
   * Runs the branch chosen by variant on the operands at args[tos] onward; apart from the power
   * branch, which works on the evaluator directly, the answer is written into args[tos].
   */
  public final void evaluateIn(FormulaEvaluator evaluator, CellRange[] args,
      int tos)
  {
    switch (variant)
    {
      case 0: // x^y
        evaluator.power();
        break;

      case 1: // degrees to radians
      {
        CellRange cell = args[tos];
        // When evalValue fails the cell is left as evalValue set it; only a successful value is
        // scaled, here by pi/180, so 180 becomes about 3.14159.
        if (cell.evalValue(evaluator))
        {
          cell.number *= 0.017453292519943295D;
        }
        break;
      } // end case

      case 2: // radians to degrees
      {
        CellRange cell = args[tos];
        if (cell.evalValue(evaluator))
        {
          // Scales by 180/pi, so pi becomes 180.
          cell.number *= 57.29577951308232D;
        }
        break;
      } // end case

      case 3: // number of collected references
      {
        CellRange cell = args[tos];
        // The operand's references are gathered into the evaluator's shared truthValue buffer; an
        // empty gathering yields error 1 rather than zero.
        if (cell.copyInto(evaluator.truthValue))
        {
          if (evaluator.truthValue.cellCount() > 0)
          {
            cell.setInt(evaluator.truthValue.cellCount());
          }
          else
          {
            cell.setError((short) 1);
          }
        }
        else if (cell.type != 4)
        {
          cell.setError((short) 3);
        }
        break;
      } // end case

      case 4: // area size minus counted cells
      {
        CellRange cell = args[tos];
        if (cell.prepareResize())
        {
          // The area size is read before collect because collect leaves its count in the same
          // cell, as the type check after it shows; a 3 by 2 area with a count of 4 gives 6 - 4 =
          // 2.
          double value = cell.rowCount() * cell.columnCount();
          evaluator.collect(evaluator.context.countaAcc, 1, tos, true);
          if (cell.type == 1)
            cell.number = value - cell.number;
        }
        break;
      } // end case

      case 5: // info
      {
        CellRange cell = args[tos];
        com.mirafen.util.CharBuffer buf = cell.text;
        int kind;
        // Leaving the loop with kind 31 means the text matched no keyword.
        for (kind = 0; kind < 31 && !infoKeys[kind].equalsIgnoreCase(buf); kind++)
          ; // find keyword index
        switch (kind)
        {
          case 6: // directory
            readSystemProperty(cell, "user.dir");
            break;

          case 31: // no matching keyword
            cell.setError((short) 3);
            break;

          case 9: // macro-step
          case 10: // macro-trace
            cell.setString("No");
            break;

          case 11: // memavail
            // Runtime figures are heap bytes stored directly as a number; memused is total minus
            // free heap.
            double avail = Runtime.getRuntime().freeMemory();
            cell.type = 1;
            cell.number = avail;
            break;

          case 12: // memused
            avail = Runtime.getRuntime().totalMemory()
                - Runtime.getRuntime().freeMemory();
            cell.type = 1;
            cell.number = avail;
            break;

          case 29: // worksheet-number
            // Without a sheet on the evaluator there is no index to report, so error 1.
            AxisMetrics sheet = evaluator.sheet;
            if (sheet != null)
            {
              cell.setInt(sheet.getSheetIndex());
            }
            else
            {
              cell.setError((short) 1);
            }
            break;

          case 27: // totmem
            avail = Runtime.getRuntime().totalMemory();
            cell.type = 1;
            cell.number = avail;
            break;

          case 17: // osversion
            readSystemProperty(cell, "os.version");
            break;

          case 26: // system
            readSystemProperty(cell, "os.name");
            break;

          case 18: // recalc
            cell.setString(evaluator.book.isAutoCalc() ? "Automatic" : "Manual");
            break;

          case 13: // mode
            cell.type = 1;
            cell.number = 1.0D;
            break;

          case 16: // osreturncode
            cell.type = 1;
            cell.number = 0.0D;
            break;

          case 19: // release
            cell.setString("2.0.3");
            break;

          // Keywords found in the table but not handled above, such as author, give error 7,
          // distinct from error 3 for unknown text.
          default:
            cell.setError((short) 7);
            break;

        } // end switch
        break;
      } // end case

      case 6:
        args[tos].setError((short) 7);
        break;

      case 7: // datedif (date1, date2, string)
      {

        // The two dates and the unit string must all evaluate; the successful path ends with the
        // break inside this block, so propagateError below runs only on failure.
        if (evaluator.evalPair(tos) && args[tos + 2].evalString(evaluator))
        {
          CellRange cell = args[tos];
          int serial2, serial1 = (int) cell.number;
          serial2 = (int) args[tos + 1].number;

          com.mirafen.util.CharBuffer unit = args[tos + 2].text;

          // The evaluator's rowTokens and colTokens objects are reused as scratch dates, so
          // whatever they held before is overwritten here.
          com.mirafen.util.DateTimeValue token1 = evaluator.rowTokens;
          com.mirafen.util.DateTimeValue token2 = evaluator.colTokens;

          // A serial that cannot be converted, or an end date earlier than the start date, gives
          // error 6.
          if (token1.setSerialAndDate(serial1, 0)
              && token2.setSerialAndDate(serial2, 0)
              && serial2 >= serial1)
          {
            int i;
            for (i = 0; i < 6 && !dateUnitKeys[i].equalsIgnoreCase(unit); i++)
              ; // find unit index

            switch (i)
            {
              case 0: // whole years
              {
                // One year is subtracted when the end month and day fall before the start's;
                // 2020-03-15 to 2023-03-10 gives 3 - 1 = 2.
                double yearsBetweenDates = token2.year - token1.year
                    - (token2.month >= token1.month ? (token2.month != token1.month
                        || token2.day >= token1.day ? 0 : 1) : 1);
                cell.type = 1;
                cell.number = yearsBetweenDates;
                break;
              }
              case 1: // whole months
              {
                // Month difference, less one when the end day is earlier; the same dates give 12*3
                // + 0 - 1 = 35.
                double monthsBetweenDates = 12
                    * (token2.year - token1.year)
                    + (token2.month - token1.month)
                    - (token2.day >= token1.day
                        ? 0
                        : 1);
                cell.type = 1;
                cell.number = monthsBetweenDates;
                break;
              }
              case 2: // days
                cell.setInt(serial2 - serial1);
                break;
              case 3: // md
              {
                short day1 = token1.day;
                short day2 = token2.day;
                if (day2 >= day1)
                {
                  cell.setInt(day2 - day1);
                }
                else
                {
                  // An earlier end day borrows the length of the month before the end month, with
                  // January wrapping to December of the same year; 2020-03-15 to 2023-03-10 gives
                  // 10 + 28 - 15 = 23.
                  int lastMonth = (token2.month - 1);
                  if (lastMonth == 0)
                    lastMonth = 12;
                  cell.setInt(day2 + com.mirafen.util.DateTimeValue.daysInMonth(lastMonth, token2.year)
                      - day1);
                }
                break;
              }
              case 4: // ym
              {
                // Adds 12 when the end month is not after the start month and drops one for an
                // earlier end day; 2020-03-15 to 2023-03-10 gives 0 + 12 - 1 = 11, while
                // 2020-03-10 to 2023-03-15 gives 12, folded to 0 below.
                int monthsWithinATime = token2.month - token1.month
                    + (token2.month <= token1.month
                        ? 12
                        : 0)
                    - (token2.day >= token1.day
                        ? 0
                        : 1);
                if (monthsWithinATime == 12)
                {
                  monthsWithinATime = 0;
                }
                cell.setInt(monthsWithinATime);
                break;
              }
              case 5: // YD
              {
                // Difference of days of the year with the years ignored; the leap test used in
                // this case also counts 1900 as leap.
                int days1 = token1.dayOfYear();
                int days2 = token2.dayOfYear();
                if (days2 >= days1)
                {
                  // When only the start year is leap, an end date after February gets one day
                  // added; when only the end year is leap, one is taken away; 2020-01-10 (day 10)
                  // to 2021-03-01 (day 60) gives 60 + 1 - 10 = 51.
                  int numLeaves = 0;
                  if (token1.year % 4 == 0
                      && (token1.year % 100 != 0
                          || token1.year % 400 == 0
                          || token1.year == 1900))
                  {
                    if (token2.year % 4 != 0 || token2.year % 100 == 0
                        && token2.year % 400 != 0
                        && token2.year != 1900)
                    {
                      if (token2.month > 2)
                        numLeaves++;
                    }
                  }

                  if (token1.year % 4 != 0 || token1.year % 100 == 0
                      && token1.year % 400 != 0 && token1.year != 1900)
                  {
                    if (token2.year % 4 == 0
                        && (token2.year % 100 != 0
                            || token2.year % 400 == 0
                            || token2.year == 1900))
                    {
                      if (token2.month >= 3)
                        numLeaves--;
                    }
                  }

                  cell.setInt(days2 + numLeaves - days1);
                }
                else
                {
                  // An end day-of-year earlier than the start wraps through the start year's
                  // length; 2021-12-20 (day 354) to 2022-01-05 (day 5) gives 5 + 365 - 354 = 16.
                  int daysInA0TimeYear = 365;
                  if (token1.year % 4 == 0
                      && (token1.year % 100 != 0
                          || token1.year % 400 == 0
                          || token1.year == 1900))
                  {
                    daysInA0TimeYear++;
                  }
                  cell.setInt(days2 + daysInA0TimeYear - days1);
                }
                break;
              }
              // Index 6 is the search loop's no-match value for the unit text.
              case 6: // unknown unit
                cell.setError((short) 6);
                break;
            }
          }
          else
          {
            cell.setError((short) 6);
          }
          break;
        }
        evaluator.propagateError(3);
        break;
      }

      default:
        break;
    } // end switch
  }

  /**
   * Same contract as evaluateIn, plus the number of arguments passed, which decides the optional
   * ROMAN form and CELL reference and how many operands aggregate and SUMPRODUCT walk.
   */
  public final void evaluateArgs(FormulaEvaluator evaluator, CellRange[] args,
      int tos, int argCount)
  {

    switch (variant)
    {
      case 0: // aggregate by kind (1-11)
      {
        CellRange cell = args[tos];
        if (cell.evalInt(evaluator))
        {
          int kind = (int) cell.number;
          if (kind >= 1 && kind <= 11)
          {
            // Kind 1 to 11 selects the statistic in computeStat; the remaining argCount - 1
            // operands are reached from the kind cell through prev links, the result is built in
            // the first of them and then copied back to args[tos].
            CellRange prev = cell.prev;
            aggregate(evaluator, kind, argCount - 1, prev);
            cell.copyFrom(prev);
          }
          else
          {
            cell.setError((short) 3);
          }
        }
        break;
      }

      case 1: // roman
      {
        CellRange cell = args[tos];
        if (cell.evalInt(evaluator))
        {
          int value = (int) cell.number;
          int variant = 0;
          // The optional form may be a boolean (type 3, the kind accumulate treats as boolean),
          // where false means form 4 and true form 0, or a number from 0 to 4; anything else gives
          // error 3.
          if (argCount == 2)
          {
            CellRange variantArg = args[tos + 1];
            if (variantArg.type == 3)
            {
              if (variantArg.number == 0.0D)
                variant = 4;
            }
            else if (variantArg.evalValue(evaluator))
            {
              variant = (int) variantArg.number;
              if (variant < 0 || variant > 4)
              {
                cell.setError((short) 3);
                break;
              }
            }
            else
            {
              cell.setError((short) 3);
              break;
            }
          }

          // Applies with or without a form argument; 0 passes and produces empty text.
          if (value < 0 || value > 3999)
          {
            cell.setError((short) 3);
            break;
          }

          cell.beginText(15);
          appendRoman(value, variant, cell.text);
        }
        break;
      }

      case 2:
        args[tos].setError((short) 7);
        break;

      case 3: // sumproduct
      {
        CellRange cell = args[tos];
        int argc, col, row;
        // pick up values in all areas
        for (argc = 0; argc < argCount; argc++)
        {
          // Every argument must render into a value matrix before any multiplication starts; one
          // failure gives error 3.
          if (!args[tos + argc].render())
          {
            cell.setError((short) 3);
            return;
          }
        }

        // use first array as a template
        // all others must be of the same size
        com.mirafen.util.CellMatrix src, dst = cell.getValues();
        int numRows = dst.getRowCount();
        int numCols = dst.getColumnCount();

        // check other areas and multiply them into the template
        for (argc = 1; argc < argCount; argc++)
        {
          src = args[tos + argc].getValues();
          if (src.getRowCount() != numRows || src.getColumnCount() != numCols)
          {
            cell.setError((short) 3);
            return;
          }

          for (row = 0; row < numRows; row++)
          {
            CellContext[] templateCells = dst.getRow(row);
            CellContext[] sourceRow = src.getRow(row);

            for (col = 0; col < numCols; col++)
            {
              // A non-numeric entry in any later area zeroes that position; {1,2} with {3,"x"}
              // gives 3 + 0 = 3.
              if (sourceRow[col].type == 1)
              {
                templateCells[col].number *= sourceRow[col].number;
              }
              else
              {
                CellContext targetCell = templateCells[col];
                targetCell.type = 1;
                targetCell.number = 0.0D;
              }
            }
          }
        }

        // calculate sum
        double value = 0.0D;
        for (row = 0; row < numRows; row++)
        {
          CellContext[] targetCells = dst.getRow(row);

          for (col = 0; col < numCols; col++)
          {
            // Non-numeric entries left in the first area are skipped, so with a single argument
            // this is just the sum of its numbers.
            if (targetCells[col].type == 1)
            {
              value += targetCells[col].number;
            }
          }
        }

        cell.type = 1;
        cell.number = value;

        break;
      } // end case

      case 4:
        args[tos].setError((short) 7);
        break;

      case 5: // cell
      { // args: spec, reference || spec
        // args[tos + 1] is read even with one argument, so the array must have that slot; in that
        // case it is overwritten with the formula's own base cell.
        CellRange cell = args[tos], ref = args[tos + 1];
        if (cell.evalString(evaluator))
        {
          if (argCount == 2)
          {
            // A reference that cannot be prepared is returned unchanged as the result.
            if (!ref.prepareResize())
            {
              cell.copyFrom(ref);
              break;
            }
          } // else use default
          else
          {
            ref.setCell(evaluator.sheet, evaluator.baseRow, evaluator.baseCol);
          }

          com.mirafen.util.CharBuffer buf = cell.text;
          int kind; // get keyword
          // The search stops at 42, the no-match index handled at the end of the switch below.
          for (kind = 0; kind < 42 && !cellInfoKeys[kind].equalsIgnoreCase(buf); kind++)
            ; // find keyword index

          int sourceCol = ref.getLeft();
          int sourceRow = ref.getTop();
          AxisMetrics sheet = ref.getModel();

          // A reference with no sheet gives error 4 before any keyword is answered.
          if (sheet == null)
          {
            cell.setError((short) 4);
            break;
          }

          com.mirafen.Workbook wb = sheet.getWorkbook();

          switch (kind)
          {
            case 0: // across
            case 2: // backgroundcolor
            case 3: // bold
            case 4: // bottomborder
            case 5: // bottombordercolor
            case 10: // datatype
            case 13: // fontface
            case 14: // fontsize
            case 15: // format
            case 16: // formulatype
            case 17: // halign
            case 19: // italic
            case 20: // leftborder
            case 21: // leftbordercolor
            case 24: // pattern
            case 25: // patterncolor
            case 26: // prefix
            case 28: // rightborder
            case 29: // rightbordercolor
            case 34: // textcolor
            case 35: // topborder
            case 36: // topbordercolor
            case 37: // type
            case 38: // underline
            case 39: // valign
            case 41: // wrap
              // Every attribute in this group is read from the cell's format record; ref2 may be
              // null for an empty position, which the blank tests below allow for.
              com.mirafen.CellRef2 ref2 = sheet.cellAt(sourceCol, sourceRow);
              com.mirafen.CellFormatRecord oz = wb.formatOf(ref2);
              wb.getDataBlockForRecord(oz);
              switch (kind)
              {
                case 0: // across
                  // Horizontal alignment 6 is reported as 1, any other value as 0.
                  cell.setInt(oz.horizontalAlignment != 6
                      ? 0
                      : 1);
                  break;
                case 2: // backgroundcolor
                  // Background, pattern and border values read as 0 when the record has no
                  // background or border data.
                  cell.setInt(oz.hasBackground
                      ? oz.patternBackground
                      : 0);
                  break;
                case 3: // bold
                  cell.setInt(wb.getFontFor(oz).isBold()
                      ? 1
                      : 0);
                  break;
                case 4: // bottomborder
                  cell.setInt(oz.hasBorders
                      ? oz.borders.bottomStyle
                      : 0);
                  break;
                case 5: // bottombordercolor
                  cell.setInt(oz.hasBorders
                      ? oz.borders.bottomColor
                      : 0);
                  break;
                case 34: // textcolor
                  cell.setInt(wb.getFontFor(oz).colorIndex);
                  break;
                case 10: // datatype
                  String dataType;
                  // Blank is null or type 0, label is type 2, error is type 4; an error whose code
                  // is 7 is reported as "n" rather than "e", and anything else is "v".
                  if (ref2 == null || ref2.type == 0)
                  {
                    // blank
                    dataType = "b";
                  }
                  else if (ref2.type == 2)
                  {
                    // label
                    dataType = "l";
                  }
                  else if (ref2.type == 4)
                  {
                    // error
                    if (ref2.getErrorCode() == 7)
                    {
                      dataType = "n";
                    }
                    else
                    {
                      dataType = "e";
                    }
                  }
                  else
                  {
                    // value
                    dataType = "v";
                  }

                  cell.setString(dataType);
                  break;
                case 13: // fontface
                  cell.setString(wb.getFontFor(oz).getFontName());
                  break;
                case 14: // fontsize
                  cell.setInt(wb.getFontFor(oz).toPixels(100));
                  break;
                case 15: // format
                  cell.setError((short) 7);
                  break;
                case 16: // formulatype
                  String formatCode;
                  if (ref2 == null || ref2.type == 0)
                  {
                    // blank
                    formatCode = "b";
                  }
                  else if ((ref2.styleIndex & 0x1000) != 0)
                  {
                    if (ref2.type == 2)
                    {
                      formatCode = "fl";
                    }
                    else if (ref2.type == 4)
                    {
                      // error
                      if (ref2.getErrorCode() == 7)
                      {
                        formatCode = "fn";
                      }
                      else
                      {
                        formatCode = "fe";
                      }
                    }
                    else
                    {
                      formatCode = "fv";
                    }
                  }
                  else if (ref2.type == 2)
                  {
                    // label
                    formatCode = "l";
                  }
                  else if (ref2.type == 4)
                  {
                    // error
                    if (ref2.getErrorCode() == 7)
                    {
                      formatCode = "n";
                    }
                    else
                    {
                      formatCode = "e";
                    }
                  }
                  else
                  {
                    // value
                    formatCode = "v";
                  }

                  cell.setString(formatCode);
                  break;
                case 17: // halign
                  cell.setInt(oz.horizontalAlignment);
                  break;
                case 19: // italic
                  cell.setInt(wb.getFontFor(oz).isItalic()
                      ? 1
                      : 0);
                  break;
                case 20: // leftborder
                  cell.setInt(oz.hasBorders
                      ? oz.borders.leftStyle
                      : 0);
                  break;
                case 21: // leftbordercolor
                  cell.setInt(oz.hasBorders
                      ? oz.borders.leftColor
                      : 0);
                  break;
                case 24: // pattern
                  cell.setInt(oz.hasBackground
                      ? oz.patternType
                      : 0);
                  break;
                case 25: // patterncolor
                  cell.setInt(oz.hasBackground
                      ? oz.patternColor
                      : 0);
                  break;
                case 26: // prefix
                  // Only labels have a prefix; other cells and empty positions give an empty
                  // string.
                  if (ref2 == null || ref2.type != 2)
                  {
                    cell.setString("");
                  }
                  else
                  {
                    cell.setString(labelPrefixes[oz.horizontalAlignment]);
                  }
                  break;
                case 28: // rightborder
                  cell.setInt(oz.hasBorders
                      ? oz.borders.rightStyle
                      : 0);
                  break;
                case 29: // rightbordercolor
                  cell.setInt(oz.hasBorders
                      ? oz.borders.rightColor
                      : 0);
                  break;
                case 35: // topborder
                  cell.setInt(oz.hasBorders
                      ? oz.borders.topStyle
                      : 0);
                  break;
                case 36: // topbordercolor
                  cell.setInt(oz.hasBorders
                      ? oz.borders.topColor
                      : 0);
                  break;
                case 37: // type
                  String userIndicator;
                  if (ref2 == null || ref2.type == 0)
                  {
                    userIndicator = "b";
                  }
                  else if ((ref2.styleIndex & 0x1000) == 0 && ref2.type == 2)
                  {
                    userIndicator = "l";
                  }
                  else
                  {
                    userIndicator = "v";
                  }

                  cell.setString(userIndicator);
                  break;
                case 38: // underline
                  cell.setInt(wb.getFontFor(oz).isUnderline()
                      ? 1
                      : 0);
                  break;
                case 39: // valign
                  cell.setInt(oz.verticalAlignment);
                  break;
                case 41: // wrap
                  cell.setInt(oz.wordWrap
                      ? 1
                      : 0);
                  break;
                default:
                  cell.setError((short) 7);
              }

              break;

            case 1: // address
            case 9: // coord
              // buf is the result cell's own text, which still holds the keyword; flushing it lets
              // the answer be built in place.
              buf.flush2(); // discard prefix text
              // coord adds a [file]sheet! qualifier only when the reference lies on a sheet other
              // than the one being evaluated.
              if (kind == 9 && sheet != evaluator.sheet)
              {
                buf.appendChar('[');
                buf.appendString(sheet.getWorkbook().getFileName());
                buf.appendChar(']');
                buf.appendString(sheet.getName());
                buf.appendChar('!');
              }
              int col = ref.getLeft(), row = ref.getTop();
              buf.appendChar('$');
              com.mirafen.Workbook.appendColumnName(row, buf);
              buf.appendChar('$');
              buf.appendInt(col + 1);
              break;

            case 6: // col
              cell.setInt(sourceRow + 1);
              break;

            case 8: // contents
              sheet.fillCell(sourceCol, sourceRow, cell);
              break;

            case 18: // height
              cell.type = 1;
              cell.number = sheet.getRowHeight(sourceCol) / 20.0;
              break;

            case 31: // row
              cell.setInt(sourceCol + 1);
              break;

            case 32: // sheet
              int lev = sheet.getSheetIndex();
              // The sheet index is written in the form appendColumnName gives column names.
              buf.flush2(); // discard prefix text
              com.mirafen.Workbook.appendColumnName(lev, buf);
              break;

            case 33: // sheetname
              String sheetNameString = sheet.getName();
              // An empty sheet name falls back to that same index form.
              if (sheetNameString.length() > 0)
              {
                cell.setString(sheetNameString);
              }
              else
              {
                buf.flush2(); // discard prefix text
                com.mirafen.Workbook.appendColumnName(sheet.getSheetIndex(), buf);
              }
              break;

            case 40: // width
              int width = sheet.getColumnWidth(sourceRow);
              // Without the workbook's width conversion the raw width is divided by 256 with
              // integer division, so 2560 becomes 10.
              cell.setInt(wb.hasWidthConversion() ? sheet.convertColumnWidth(width) : width / 256);
              break;

            // unsupported keywords
            case 30: // rotation
            case 27: // protect
            case 23: // parentheses
            case 22: // orientation
            case 12: // filename
            case 11: // filedate
            case 7: // color
              // Recognised keywords without support give error 7; unrecognised text gives error 3
              // below.
              cell.setError((short) 7);
              break;

            case 42: // no matching keyword
              cell.setError((short) 3);
              break;

          } // end switch

          break;
        }
        break;
      } // end case
      default:
        break;
    } // end switch

  } // end evaluateArgs

  /**
   * The evaluator's running totals are reset first, so one aggregation must finish before another
   * starts on the same evaluator; nargs operands are visited from cell through prev links, and the
   * first one, kept as result, receives the answer.
   */
  private void aggregate(FormulaEvaluator evaluator, int kind, int nargs,
      CellRange cell)
  {
    CellRange result = cell;
    evaluator.count = 0L;
    evaluator.sum = 0.0D;
    evaluator.sumOfSquares = 0.0D;
    evaluator.product = 1.0D;
    evaluator.minimum = Double.MAX_VALUE;
    evaluator.maximum = -Double.MAX_VALUE;
    while (nargs-- > 0)
    {
      // The first error met in any operand becomes the result and ends the walk without reaching
      // computeStat.
      if (cell.isSingleCell())
      {
        if (cell.model == null)
        {
          result.setError((short) 4);
          return;
        }
        com.mirafen.CellRef2 nestedCell = cell.model.cellAt(cell.getLeft(),
            cell.getTop());
        if (nestedCell != null)
        {
          if (nestedCell.type == 4)
          {
            result.setError(nestedCell.getErrorCode());
            return;
          }
          else if (!nestedCell.hasValue())
          {
            accumulate(evaluator, nestedCell);
          }
        }
      }
      else if (cell.isRectangle())
      {
        if (!collectRange(evaluator, cell.model, cell.getLeft(),
            cell.getTop(), cell.getRight(), cell.getBottom(), result))
        {
          return;
        }
      }
      else if (cell.isSnapshot())
      {
        for (int i = 0; i < cell.snapshot.size(); i++)
        {
          CellArea ra = cell.snapshot.getCell(i);
          if (!collectRange(evaluator, cell.snapshot.sheet,
              ra.getFirstRow(), ra.getFirstColumn(), ra.getLastRow(),
              ra.getLastColumn(), result))
          {
            return;
          }
        }
      }
      else if (cell.isSheetRange())
      {
        // A multi-sheet range is not handled here and gives error 3.
        result.setError((short) 3);
        return;
      }
      else if (cell.isGrid())
      {
        // Every non-error grid entry goes to accumulate, which decides whether non-numbers count.
        com.mirafen.util.CellMatrix src = cell.values;
        int numCols, col, numRows = src.getRowCount();
        numCols = src.getColumnCount();
        for (int row = 0; row < numRows; row++)
        {
          CellContext[] srcRow = src.getRow(row);
          for (col = 0; col < numCols; col++)
          {
            CellContext tmp = srcRow[col];
            if (tmp.type == 4)
            {
              result.assign(tmp);
              return;
            }
            else
            {
              accumulate(evaluator, tmp);
            }
          }
        }
      }
      else if (cell.type == 4)
      {
        result.copyFrom(cell);
        return;
      }
      else if (cell.type == 1 || kind == 3)
      {
        accumulate(evaluator, cell);
      }
      cell = cell.prev;
    }
    computeStat(evaluator, kind, result);
  } // end aggregate

  /**
   * Walks stored rows and cells, clipped to the sheet's row count and to each row's length,
   * skipping absent rows and cells; a null sheet or an error cell puts an error into cellRange and
   * returns false, which makes aggregate stop.
   */
  private boolean collectRange(FormulaEvaluator evaluator,
      AxisMetrics sheet, int top, int left, int bottom, int right,
      CellRange cellRange)
  {
    CellRowRange row;
    com.mirafen.CellRef2 nestedCell;
    if (sheet == null)
    {
      cellRange.setError((short) 4);
      return false;
    }
    int col2, row2 = bottom;
    if (row2 > sheet.size - 1)
      row2 = sheet.size - 1;

    for (int r = top; r <= row2; r++)
    {
      row = (r >= sheet.size)
          ? null
          : sheet.rows[r];
      if (row == null)
        continue;
      col2 = right;

      if (col2 > row.size - 1)
        col2 = row.size - 1;

      for (int c = left; c <= col2; c++)
      {
        nestedCell = (c >= row.size)
            ? null
            : row.cells[c];
        if (nestedCell != null)
        {
          if (nestedCell.type == 4)
          {
            cellRange.setError(nestedCell.getErrorCode());
            return false;
          }

          if (!nestedCell.hasValue())
          {
            accumulate(evaluator, nestedCell);
          }
        }
      }
    }
    return true;
  } // end collectRange

  /**
   * Greedy conversion from the largest numeral down: at each numeral it first tries the
   * subtractive pairs of the chosen form and every simpler form, then repeats the plain letter;
   * 1999 in form 0 gives M, CM, XC, IX = MCMXCIX, and in form 4 gives M then IM = MIM.
   */
  private com.mirafen.util.CharBuffer appendRoman(int value, int var,
      com.mirafen.util.CharBuffer buf)
  {
    int n, offset = romanValues.length - 1;

    while (value > 0)
    {
      short limit = romanValues[offset];
      // Numerals larger than what remains are passed over.
      if (value < limit)
      {
        offset--;
        continue;
      }
      // Forms are tried from var down to 0, so a larger form prefers its longer-reach pairs, such
      // as IM for 999.
      for (int j = var; j >= 0; j--)
      {
        short[] match = romanSubtractValues[j];
        for (int i = 0; (n = match[i]) > 0 && n <= value; i++)
        {
          if (value < n || value > romanSubtractLimits[j][i])
          {
            continue;
          }
          buf.appendString(romanSubtractSymbols[j][i]);
          value -= n;
          break;
        }
        // Once a pair has brought the value below the current numeral, no plain letters are
        // written for it.
        if (value < limit)
        {
          break;
        }
      }
      for (; value >= limit; value -= limit)
      {
        buf.appendChar("IVXLCDM".charAt(offset));
      }
      offset--;
    }
    return buf;
  }

  /**
   * Numbers always count. While the sheet is calculating, booleans count as 0 or 1 and other
   * values as 0; otherwise non-numbers are ignored and do not raise the count. With 2, true and
   * "a" while calculating: count 3, sum 3, product 0.
   */
  private void accumulate(FormulaEvaluator evaluator, CellContext tmp)
  {
    double n;
    if (tmp.type == 1)
    {
      n = tmp.number;
    }
    else if (evaluator.sheet.calculating)
    {
       if (tmp.type == 3)
         // treat bool separately
        n = (tmp.number == 0.0D)
            ? 0.0D
            : 1.0D;
      else
        n = 0.0;
    }
    else
    {
      return;
    }

    evaluator.count++;
    evaluator.sum += n;
    evaluator.sumOfSquares += n * n;
    evaluator.product *= n;
    // minimum and maximum start at the extreme doubles set in aggregate, so the first counted
    // value replaces both.
    if (n < evaluator.minimum)
      evaluator.minimum = n;
    if (n > evaluator.maximum)
      evaluator.maximum = n;
  }

  /**
   * Turns the running totals into statistic kind 1 to 11, writing a number into cell or error 2
   * when too few values were counted; an unknown kind leaves cell untouched.
   */
  private void computeStat(FormulaEvaluator evaluator, int kind, CellContext cell)
  {
    double x;

    switch (kind)
    {
      case 1: // average
        if (evaluator.count <= 0L)
        {
          cell.setError((short) 2);
          return;
        }
        x = evaluator.sum / evaluator.count;
        break;

      case 2: // count of numbers
      case 3: // count of values
        x = evaluator.count;
        break;

      case 4: // maximum
        // With no values, maximum, minimum and product report 0 rather than their starting values.
        x = (evaluator.count > 0L)
            ? evaluator.maximum
            : 0.0;
        break;

      case 5: // minimum
        x = (evaluator.count > 0L)
            ? evaluator.minimum
            : 0.0;
        break;

      case 6: // product
        x = (evaluator.count > 0L)
            ? evaluator.product
            : 0.0;
        break;

      case 7: // sample standard deviation
        if (evaluator.count <= 2L)
        {
          cell.setError((short) 2);
          return;
        }
        // Uses (n·Σx² − (Σx)²) / (n(n−1)); for 2, 4, 6 that is (3·56 − 144) / 6 = 4, whose root is
        // 2.
        x = evaluator.sum;
        x *= x;
        x = (evaluator.sumOfSquares * evaluator.count - x)
            / (evaluator.count * (evaluator.count - 1L));
        x = Math.sqrt(x);
        break;

      case 8: // population standard deviation
        if (evaluator.count <= 1L)
        {
          cell.setError((short) 2);
          return;
        }
        x = evaluator.sum;
        // Divides by n² instead; for 2, 4, 6 it is 24 / 9 ≈ 2.667, whose root is about 1.633.
        x = (evaluator.sumOfSquares * evaluator.count - x * x)
            / (evaluator.count * evaluator.count);
        x = Math.sqrt(x);
        break;

      case 9: // sum
        x = evaluator.sum;
        break;

      case 10: // sample variance
        if (evaluator.count <= 2L)
        {
          cell.setError((short) 2);
          return;
        }
        x = evaluator.sum;
        // Same quotient as case 7 without the root, so 2, 4, 6 gives 4.
        x = (evaluator.sumOfSquares * evaluator.count - x * x)
            / (evaluator.count * (evaluator.count - 1L));

        break;

      case 11: // population variance
        if (evaluator.count <= 1L)
        {
          cell.setError((short) 2);
          return;
        }
        x = evaluator.sum;
        // Same quotient as case 8 without the root, so 2, 4, 6 gives about 2.667.
        x = (evaluator.sumOfSquares * evaluator.count - x * x)
            / (evaluator.count * evaluator.count);
        break;

      default:
        return;

    } // end switch

    cell.type = 1;
    cell.number = x;
  } // end computeStat
} // end BuiltinFunctions
