/*
 * Holds one database criterion and tests cells against it. setCriterion splits an optional
 * comparison operator off the criterion text and stores the operand in cache. matches then reads a
 * cell, or evaluates the parsed formula when operator is 6, and compares it with that operand.
 * reset sets operator to -1 and clears the cached value, scanner and formula before reuse.
 */
package formula2;

import com.mirafen.AxisMetrics;
import com.mirafen.util.CellContext;
import com.mirafen.util.CharScanner;

/**
 * Matches database criteria ranges against field values.
 */
final class CriteriaMatcher {
    PaintCache cache;
    short operator;
    CellContext value;
    CharScanner scanner;
    Formula2 parsed;
    short operandType;
    /**
     * Two-character operators come before their one-character prefixes, so "<=" is not taken as
     * "<"; the index found becomes operator and selects the test in matches.
     */
    static final String[] OPERATORS = new String[]{"<=", ">=", "<>", "<", "=", ">"};

    final void reset() {
        operator = -1;
        cache.clearValue();
        scanner.flush2();
        parsed = null;
    }

    final void setCriterion(AxisMetrics wb, CellContext cell, short type) {
        // With no operator prefix, or for a numeric cell, the test defaults to index 4, equality.
        operator = 4;
        operandType = type;
        parsed = null;
        if (cell.type == 1) {
            PaintCache cache = this.cache;
            cache.type = 1;
            cache.number = cell.number;
        } else {
            scanner.setSource(cell.text);
            for (short i = 0; i < 6; i++) {
                if (scanner.matchIgnoreCase(OPERATORS[i])) {
                    operator = i;
                    break;
                }
            }
            // If the scanned text does not parse as a value, it is kept as text instead.
            if (!this.cache.parse(wb.getWorkbook().getLock(), scanner, null)) {
                this.cache.setText(scanner);
            }
        }
    }

    final boolean matches(short row, short col, AxisMetrics wb) {
        CellContext tmp;
        if (operator == 6) {
            CellRange operand = wb.getWorkbook().getCalc().calcFormula(parsed, wb, row, col, true);
            if (operand.type == 3) {
                return operand.isValid();
            }
            if (operand.type == 2 || operand.isNumber()) {
                operand.pushTo(value);
                tmp = value;
            } else {
                return false;
            }
        } else {
            tmp = wb.cellAt(row, operandType);
            if (tmp == null) {
                return false;
            }
        }
        // Empty cells and cells whose type differs from the operand's never match, so a type 2
        // cell never passes against a type 1 operand.
        if (tmp.type == 0 || (short) tmp.type != (short) cache.type) {
            return false;
        }
        // compare is called on the operand, so each test reads mirrored: "<=" (index 0) passes
        // when the result is at least 0.
        int comparison = cache.compare((Object) tmp);
        switch (operator) {
            case 0:
                return comparison >= 0;
            case 1:
                return comparison <= 0;
            case 2:
                return comparison != 0;
            case 3:
                return comparison > 0;
            case 4:
            case 6:
                return comparison == 0;
            case 5:
            default:
                return comparison < 0;
        }
    }

    CriteriaMatcher() {
        operator = -1;
        cache = new PaintCache();
        value = new CellContext();
        scanner = new CharScanner();
        parsed = null;
    }
}
