/*
 * Holds mutable height, width and scale beside a director fixed at construction.
 */
package com.mirafen;

class MeasureState {
    double height;
    double width;

    double scale;
    private final XlsxReadDirector director;

    MeasureState(XlsxReadDirector director) {
        this.director = director;
    }
}
