package app.format;

/**
 * Maps the alignment codes of a chart's text records (1 left or top, 2 centre, 3 right or bottom,
 * 4 justified) to the codes CellFormat3 keeps, those of the cell records (horizontal 1 left,
 * 2 centre, 3 right, 5 justified; vertical 0 top, 1 centre, 2 bottom, 3 justified).
 */
public final class AlignmentCodes {

    private AlignmentCodes() {
    }

    public static int horizontal(int code) {
        switch (code) {
            case 1:
                return 1;
            case 3:
                return 3;
            case 4:
                return 5;
            default:
                // Chart code 2 and any unknown code give centre, 2.
                return 2;
        }
    }

    public static int vertical(int code) {
        switch (code) {
            case 1:
                return 0;
            case 3:
                return 2;
            case 4:
                return 3;
            default:
                // Unknown codes also give centre, 1; chart 4 justified gives 3.
                return 1;
        }
    }
}
