/*
 * Margins that also record whether they are enabled. The flag is copied from the ColorBuffer when
 * built from one and is left false by the no-argument constructor.
 */
package com.mirafen.chart;

import app.format.Margins;

public class FlagSettings extends Margins implements ChartListener2
{
  public FlagSettings()
  {
  }

  public FlagSettings(ColorBuffer var1)
  {
    super(var1);
    this.enabled = var1.flag;
  }

  public boolean enabled;
}
