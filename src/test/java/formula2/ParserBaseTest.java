package formula2;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class ParserBaseTest {
    @Test
    void tokenSizesFollowTheStoredFormulaLayout() {
        // text and attribute tokens carry their own size
        assertEquals(-1, ParserBase.tokenSizes[23]);
        assertEquals(-1, ParserBase.tokenSizes[25]);
        assertEquals(8, ParserBase.tokenSizes[31]);
        // a reference, an area and a 3-D area, in each of the three operand classes
        for (int k = 32; k < 128; k += 32) {
            // Each operand class repeats the base token 32 higher, so one offset checks all three.
            assertEquals(4, ParserBase.tokenSizes[k + 4]);
            assertEquals(8, ParserBase.tokenSizes[k + 5]);
            assertEquals(10, ParserBase.tokenSizes[k + 27]);
        }
    }
}
