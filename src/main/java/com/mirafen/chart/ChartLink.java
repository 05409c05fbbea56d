package com.mirafen.chart;

/**
 * Marks a part of a chart that others reach by reference (TrendLineSource); no caller asks it
 * for anything beyond what the part itself declares.
 */
public interface ChartLink {
}
