/*
 * Records which Palette changed and the inclusive index range start..end of the change. Palette
 * reuses one instance and refills it with set before each round of listener calls, so listeners
 * should read it inside the callback rather than keep it.
 */
package app.format;

import com.mirafen.util.BaseValue;

public class ColorRegion extends BaseValue
{
  private Palette palette;
  private int start;
  private int end;

  public final int getEnd()
  {
    return end;
  }

  public final int getStart()
  {
    return start;
  }

  public final void set(Palette paramPalette, int paramInt1, int paramInt2)
  {
    palette = paramPalette;
    start = paramInt1;
    end = paramInt2;
  }
}
