package com.mirafen;

import app.format.FontRun;
import app.format.Style;

/**
 * A run of formatted text in a cell (View.setTextFormat): the font applies from the character
 * at start up to the start of the next run.
 */
public class TextWithFormat {
    private final FontRun run = new FontRun();

    /**
     * twipsSize is a size in twips, 20 to a point, so 200 is 10 pt.
     */
    public TextWithFormat(int start, String fontName, int twipsSize, boolean bold, boolean italic) {
        run.start = start;
        run.font = new Style(fontName, twipsSize, bold, italic);
    }

    /**
     * This is the same FontRun on every call, so changing it changes this run.
     */
    final FontRun getTextRun() {
        return run;
    }
}
