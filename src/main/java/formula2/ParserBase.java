package formula2;

/**
 * Base of the formula parser, writer and token reader. tokenSizes gives, for each token code, the
 * number of bytes that follow the code byte in a stored formula; -1 marks the two tokens whose
 * size is read from the data (23 text, 25 attribute).
 */
class ParserBase {
    static final int[] tokenSizes = new int[128];

    static {
        // 1 shared formula, 2 table: row and column of the anchor
        tokenSizes[1] = tokenSizes[2] = 4;
        tokenSizes[23] = tokenSizes[25] = -1;
        // 28 error, 29 Boolean, 30 integer, 31 number
        tokenSizes[28] = tokenSizes[29] = 1;
        tokenSizes[30] = 2;
        tokenSizes[31] = 8;
        // array, function, variable function, name, reference, area, memory tokens, error
        // reference and area, relative reference and area, external name, 3-D reference and area
        int[] sizes = {7, 2, 3, 4, 4, 8, 6, 6, 6, 2, 4, 8, 4, 8, 2, 2,
                0, 0, 0, 0, 0, 0, 0, 0, 0, 6, 6, 10, 6, 10, 0, 0};
        // the three operand classes (32, 64, 96) share the sizes
        for (int k = 32; k < 128; k += 32) {
            // Codes 32..63, 64..95 and 96..127 each get the 32 sizes, so 37, 69 and 101 all take
            // 8; codes 0..31 keep the values set above.
            System.arraycopy(sizes, 0, tokenSizes, k, 32);
        }
    }
}
