package com.mirafen;

import com.mirafen.util.CharBuffer;
import com.mirafen.util.ThreadContext;

/**
 * The sheet a text layout belongs to: it gives the line-break flags of a text and the thread
 * context the layout works in.
 */
public interface DF {
    /**
     * Gives the line-break flags for text; the sheet decides them.
     */
    int[] computeIndices(CharBuffer text);

    ThreadContext getBatch();
}
