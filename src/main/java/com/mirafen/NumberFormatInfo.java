package com.mirafen;

/**
 * The state of an iteration over a view's number formats (View.getFirstNumberFormat and
 * getNextNumberFormat): the index of the format last returned, and its format string.
 */
public class NumberFormatInfo {
    /**
     * The view whose formats are walked; it never changes during the walk.
     */
    final SheetView view;
    /** Starts before the first format; getNextNumberFormat steps it on first. */
    int index = -1;
    public String format;

    NumberFormatInfo(SheetView view) {
        this.view = view;
    }
}
