/*
 * Holds a sixteen-slot LineInfo array, an index starting at -1, a size of zero and a reusable
 * Point2D. The only way to build one from outside the class is the package-private constructor,
 * which delegates to the private no-argument one; run has an empty body.
 */
package app.format;

import com.mirafen.util.CachedValue;
import java.awt.geom.Point2D;

public class ChartModelBase implements Runnable
{
  public LineInfo[] slots = new LineInfo[16];
  private int index = -1;
  private int size = 0;
  Point2D.Double position = new Point2D.Double();
  /**
   * Static, so a single LineBreakInfoFactory instance is shared by every ChartModelBase.
   */
  private static CachedValue  handler = new LineBreakInfoFactory ();

  private ChartModelBase()
  {
  }


  ChartModelBase(LineBreakInfoFactory lineBreakInfoFactory)
  {
    this();
  }
  
  public final void run() {
  }
  
}
