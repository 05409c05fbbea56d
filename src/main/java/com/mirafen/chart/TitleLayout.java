package com.mirafen.chart;

/**
 * A formatting attribute set for chart title objects.
 */
public interface TitleLayout extends FormatStore {}
