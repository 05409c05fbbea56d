/*
 * A ChartItem with a public reversed flag that MovableElement reads.
 */
package com.mirafen.chart;

public class DirectionalElement extends ChartItem {

    public boolean reversed;

    public DirectionalElement(SeriesGroup group) {
        super(group);
    }
}
