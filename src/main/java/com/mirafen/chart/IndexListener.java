/*
 * Callback interface that receives one int index through onIndex.
 */
package com.mirafen.chart;

public interface IndexListener
{
    public void onIndex(int index);
}
