package com.mirafen.chart;

/**
 * Told of every change of a chart model. Each call but the last carries the model's change batch;
 * changeFinished follows once the listeners have all been told.
 */
public interface ChartListener
{
    void formatChanged(ChangeBatch changes);

    void chartChanged(ChangeBatch changes);

    void chartDirty(ChangeBatch changes);

    void dataChanged(ChangeBatch changes);

    void labelChanged(ChangeBatch changes);

    void rangeChanged(ChangeBatch changes);

    void positionChanged(ChangeBatch changes);

    void scaleChanged(ChangeBatch changes);

    /**
     * Carries no batch. It follows all the other calls, so work that needs every listener updated
     * can run here.
     */
    void changeFinished();
}
