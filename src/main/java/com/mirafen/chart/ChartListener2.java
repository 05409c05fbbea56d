/*
 * A Token subtype that adds no members of its own.
 */
package com.mirafen.chart;

import app.render.Token;

public interface ChartListener2 extends Token
{
}
