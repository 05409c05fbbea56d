/*
 * Checks that an SVD-based least-squares solve fits a straight line to four points.
 */
package math;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.mirafen.util.CellMatrix;
import org.junit.jupiter.api.Test;

class MathUtilTest {

    @Test
    void leastSquaresFitsALineToKnownData() {
        // y = 1, 3, 2, 5 at x = 0..3: the least-squares line is y = 1.1 x + 1.1
        double[] y = {1, 3, 2, 5};
        CellMatrix design = new CellMatrix();
        CellMatrix result = new CellMatrix();
        design.resize(4, 2);
        // The design matrix holds x in column 0 and a constant 1 in column 1, and the y values sit
        // in row 2 of the result. After the solve, row 0 holds the slope, then the intercept: both
        // 1.1, since Sxy = 5.5, Sxx = 5 and 2.75 - 1.1 × 1.5 = 1.1.
        result.resize(3, 4);
        for (int i = 0; i < 4; i++) {
            design.getCell(i, 0).setNumber(i);
            design.getCell(i, 1).setNumber(1);
            result.getCell(2, i).setNumber(y[i]);
        }
        assertEquals(0, MathUtil.computeSvd(design));
        MathUtil.leastSquaresSolve(design, result);
        assertEquals(1.1, result.getCell(0, 0).number, 1e-9);
        assertEquals(1.1, result.getCell(0, 1).number, 1e-9);
    }
}
