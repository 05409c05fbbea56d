/*
 * Callback interface with two methods, onAdded and onRemoved, each taking a ChartEvent.
 */
package com.mirafen.chart;

import java.util.EventListener;

public interface SeriesListener extends EventListener {
    void onAdded(ChartEvent e);

    void onRemoved(ChartEvent e);
}
