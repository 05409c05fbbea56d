package com.mirafen.util;

/**
 * What walks a print setup (ChartPageStyle.visit); it asks nothing of the walker.
 */
public interface Visitor
{
}
