/*
 * A NumberFormatter owned by a ChartContainer2 that carries a flagged state. Each explicit
 * assignment of a format code, local format code or format info clears the flag, and every
 * setFlagged call marks the DEFAULTS change. While the flag is set, drawIfFlagged applies a
 * supplied CellRecord through setFormatInfoRaw. Copying is not supported: both copy methods throw.
 */
package com.mirafen.chart;

import com.mirafen.util.CellRecord;
import com.mirafen.util.Copyable;
import com.mirafen.util.FormatException;
import com.mirafen.util.FormatSetter;
import com.mirafen.util.IdGenerator;
import com.mirafen.util.NumberFormatter;
import com.mirafen.util.Scope;
import com.mirafen.util.StyleUnits;
import com.mirafen.util.TransientNode;

public class ChartValue extends NumberFormatter implements ChartConstants2
{
  public ChartValue(ChartContainer2 var1)
  {
    super(var1);
    this.owner = var1;
  }

  public final TransientNode copyWith(Scope var1)
  {
    throw new UnsupportedOperationException();
  }

  public final void copy(Copyable var1, Scope var2)
  {
    throw new UnsupportedOperationException();
  }

  public final boolean isFlagged()
  {
    return this.flagged;
  }

  public final void setFormatCode(String var1) throws FormatException
  {
    super.setFormatCode(var1);
    this.setFlagged(false);
  }

  public final void setLocalFormatCode(String var1) throws FormatException
  {
    super.setLocalFormatCode(var1);
    this.setFlagged(false);
  }

  public final void setFlagged(boolean var1)
  {
    this.flagged = var1;
    // The DEFAULTS change is marked whether the flag is being set or cleared.
    this.setChanged(ChartConstants2.DEFAULTS, true);
  }

  public final void setFormatInfo(CellRecord var1)
  {
    super.setFormatInfo(var1);
    this.setFlagged(false);
  }

  public final void checkSpec(FormatSetter var1) throws StyleUnits
  {
    try
    {
      super.checkSpec(var1);
    }
    catch (StyleUnits var3)
    {
      if (!(var1 instanceof IdGenerator))
      {
        throw var3;
      }
    }
  }

  final void drawIfFlagged(CellRecord var1)
  {
    // Nothing happens when the flag is clear or the record is null.
    if (this.flagged && var1 != null)
    {
      this.setFormatInfoRaw(var1);
    }
  }

  private boolean flagged;
  private ChartContainer2 owner;
}
