package com.mirafen.chart;

/**
 * An interface MarkerSource giving a minimum, a maximum and an automatic flag,
 * internal use only.
 *
 */
public interface MarkerSource {

    /**
     * Lower and upper bounds as shorts; isAuto reports the automatic flag.
     */
    public short getMinValue();

    public short getMaxValue();

    public boolean isAuto();

}
