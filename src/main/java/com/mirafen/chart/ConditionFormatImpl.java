package com.mirafen.chart;

import com.mirafen.util.FormatSetter;

/**
 * Key of a data label format property; the shared keys stand in ChartConstants.
 */
public final class ConditionFormatImpl extends FormatSetter
{
}
