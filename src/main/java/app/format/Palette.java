/*
 * Keeps a table of 86 colors as packed 0xRRGGBB ints, filled from a default table. Each method
 * that changes entries (setColor, setColorComponents, resetColor, restoreDefaults, copyFrom)
 * notifies registered RegionListeners through one shared ColorRegion, whose range is clamped to
 * the standard indices 8..63. resolveIndex treats values 0..85 as palette indices and anything
 * else as an RGB color, which findClosestIndex maps to the nearest standard entry using
 * colorDistance. Static helpers split, pack and weigh color components.
 */
package app.format;

import com.mirafen.util.BaseValue;
import java.util.Vector;

public class Palette extends BaseValue
{
  /**
   * Indices 0..85, the same range isValidIndex accepts; getColor does no bounds check, so other
   * indices throw ArrayIndexOutOfBoundsException.
   */
  protected int[] colorMap = new int[86];
  /**
   * Copied whole by restoreDefaults and resetColor, but isDefault compares only indices 8..63.
   */
  private static final int[] DEFAULT_COLORS = { 0, 0xFFFFFF, 0x808080, 0xC0C0C0, 0,
        0xFFFFFF, 0xFF0000, 0xFF00, 0, 0xFFFFFF, 0xFF0000, 0xFF00, 0xFF, 0xFFFF00,
        0xFF00FF, 0xFFFF, 0x800000, 0x8000, 0x80, 0x808000, 0x800080, 0x8080,
        0xC0C0C0, 0x808080, 0x9999FF, 0x993366, 0xFFFFCC, 0xCCFFFF, 0x660066,
        0xFF8080, 0x0066CC, 0xCCCCFF, 0x80, 0xFF00FF, 0xFFFF00, 0xFFFF, 0x800080,
        0x800000, 0x8080, 255, 0xCCFF, 0xCCFFFF, 0xCCFFCC, 0xFFFF99, 0x99CCFF,
        0xFF99CC, 0xCC99FF, 0xFFCC99, 0x3366FF, 0x33CCCC, 0x99CC00, 0xFFCC00,
        0xFF9900, 0xFF6600, 0x666699, 0x969696, 0x3366, 0x339966, 0x3300, 0x333300,
        0x993300, 0x993366, 0x333399, 0x333333, 255, 0x808080, 0xC0C0C0, 0x404040,
        0xFFFF00, 0xFFFF, 0xFF00FF, 0x404040, 0x404040, 0x808080, 0x316AC5, 0xC0,
        0xB6CAE9, 0xFFE185, 0xFFFFFF, 0xD2D2D2, 0x316AC5, 0xFFEFC6, 0xFF8239,
        0, 0xDAE6FE, 0xE3E8EB };

  /**
   * Created together with the listener list and reused for every notification.
   */
  ColorRegion region;
  /**
   * Null until the first addListener, which notifyListeners checks before using region.
   */
  Vector listeners;

  public Palette()
  {
    // No listeners exist yet, so this fills the table without any notification.
    restoreDefaults();
  }

  public final void addListener(RegionListener listener)
  {
    // Creating the list and the region together keeps region non-null whenever listeners is.
    if (listeners == null)
    {
      this.listeners = new Vector(1);
      this.region = new ColorRegion();
    }

    listeners.addElement(listener);
  }

  public final void flush2()
  {
    restoreDefaults();
  }

  /**
   * Copies colorMap.length entries, so other's table must be at least as long. It then reports the
   * full range, which notifyListeners narrows to 8..63.
   */
  public final void copyFrom(Palette other)
  {
    System.arraycopy(other.colorMap, 0, colorMap, 0, colorMap.length);

    notifyListeners(0, colorMap.length - 1);
  }

  /**
   * Squared distance over the red, green and blue bytes, ignoring the top byte. For example,
   * 0xFF0000 against 0x000000 gives 255*255 = 65025, and the largest possible value, 195075, fits
   * easily in an int.
   */
  public static final int colorDistance(int paramInt1, int paramInt2)
  {
    int i = (paramInt1 >> 16 & 0xFF) - (paramInt2 >> 16 & 0xFF);
    int j = i >= 0 ? i : -i;
    i = (paramInt1 >> 8 & 0xFF) - (paramInt2 >> 8 & 0xFF);
    int k = i >= 0 ? i : -i;
    i = (paramInt1 & 0xFF) - (paramInt2 & 0xFF);
    int l = i >= 0 ? i : -i;
    int i1 = j * j + k * k + l * l;

    return i1;
  }

  /**
   * Listeners hear only about indices inside 8..63, so restoreDefaults' range 0..85 arrives as
   * 8..63. Null entries in the list are skipped.
   */
  private void notifyListeners(int paramInt1, int paramInt2)
  {
    if ((listeners != null) && (listeners.size() > 0))
    {
      if (paramInt1 < 8)
        paramInt1 = 8;

      if (paramInt2 > 63)
        paramInt2 = 63;

      region.set(this, paramInt1, paramInt2);

      for (int i = 0; i < listeners.size(); i++)
      {
        RegionListener localRegionListener = (RegionListener)listeners.elementAt(i);

        if (localRegionListener != null)
          localRegionListener.regionChanged(region);
      }
    }
  }

  /**
   * paramInt1 is an RGB color and paramInt2 a preferred index. The preferred index is returned
   * only if it lies in 0..7 or above 63 and holds exactly that color. A negative preference such
   * as -1 always leads to the search, and short-circuiting keeps getColor from being called with
   * it. The search scans 8..63, keeps the first strictly closer entry, so ties go to the lowest
   * index, and stops early on an exact match.
   */
  public final int findClosestIndex(int paramInt1, int paramInt2)
  {
    // an index outside the standard range is kept only on an exact match
    if (!(((paramInt2 >= 0) && (paramInt2 < 8)) || (paramInt2 > 63)) || (colorDistance(paramInt1, getColor(paramInt2)) != 0))
    {
      int i = 8;

      int j = colorDistance(paramInt1, getColor(i));

      for (int k = i + 1; (j != 0) && (k <= 63); k++)
      {
        int m = colorDistance(paramInt1, getColor(k));

        if (m < j)
        {
          j = m;
          i = k;
        }

      }

      return i;
    }
    return paramInt2;
  }

  public final int getColor(int paramInt)
  {
    return colorMap[paramInt];
  }

  /**
   * Only the standard indices 8..63 are compared, so changes to entries 0..7 or 64..85 still count
   * as default.
   */
  public final boolean isDefault()
  {
    for (int i = 8; i <= 63; i++)
    {
      if (DEFAULT_COLORS[i] != colorMap[i])
        return false;
    }

    return true;
  }

  /**
   * listeners is null until addListener has run, so calling this first throws
   * NullPointerException.
   */
  public final void removeListener(RegionListener paramRegionListener)
  {
    listeners.removeElement(paramRegionListener);
  }

  public final void resetColor(int paramInt)
  {
    colorMap[paramInt] = DEFAULT_COLORS[paramInt];

    notifyListeners(paramInt, paramInt);
  }

  public final void restoreDefaults()
  {
    System.arraycopy(DEFAULT_COLORS, 0, colorMap, 0, 86);

    notifyListeners(0, 85);
  }

  /**
   * Only the low 24 bits survive, so 0xFF123456 is stored as 0x123456.
   */
  public final void setColor(int paramInt1, int paramInt2)
  {
    int i = paramInt2 >> 16 & 0xFF;
    int j = paramInt2 >> 8 & 0xFF;
    int k = paramInt2 & 0xFF;

    setColorComponents(paramInt1, i, j, k);
  }

  /**
   * Components are not masked, so each must lie in 0..255 or its bits spill into its neighbour's.
   */
  public final void setColorComponents(int paramInt1, int paramInt2, int paramInt3, int paramInt4)
  {
    colorMap[paramInt1] = (paramInt2 << 16 | paramInt3 << 8 | paramInt4);

    notifyListeners(paramInt1, paramInt1);
  }

  public final int getLuminance(int paramInt)
  {
    return luminanceOf(getColor(paramInt));
  }

  /**
   * The weights add up to 1000, so the result is a weighted brightness times 1000, from 0 for
   * black to 255000 for 0xFFFFFF.
   */
  public static final int luminanceOf(int paramInt)
  {
    return (paramInt >> 16 & 0xFF) * 299 + (paramInt >> 8 & 0xFF) * 587 + (paramInt & 0xFF) * 114;
  }

  public static final boolean isSystemColor(int paramInt)
  {
    return (paramInt >= 0) && (paramInt <= 1);
  }

  public static final boolean isStandardIndex(int paramInt)
  {
    return (paramInt >= 8) && (paramInt <= 63);
  }

  public static final boolean isValidIndex(int paramInt)
  {
    return (paramInt >= 0) && (paramInt < 86);
  }

  public final int resolveColorIndex(int paramInt)
  {
    return resolveIndex(paramInt, -1);
  }

  /**
   * Any value in 0..85 is taken as a palette index even if it was meant as a dark RGB color; for
   * example 0x000010 is read as index 16. Everything else goes to findClosestIndex with paramInt2
   * as the preferred index.
   */
  public final int resolveIndex(int paramInt1, int paramInt2)
  {
    if (isValidIndex(paramInt1))
    {
      return paramInt1;
    }
    return findClosestIndex(paramInt1, paramInt2);
  }

  public static final int redComponent(int paramInt)
  {
    return paramInt >> 16 & 0xFF;
  }

  public final int getRed(int paramInt)
  {
    int i = getColor(paramInt);

    return redComponent(i);
  }

  public static final int greenComponent(int paramInt)
  {
    return paramInt >> 8 & 0xFF;
  }

  public final int getGreen(int paramInt)
  {
    int i = getColor(paramInt);

    return greenComponent(i);
  }

  public static final int blueComponent(int paramInt)
  {
    return paramInt & 0xFF;
  }

  public final int getBlue(int paramInt)
  {
    int i = getColor(paramInt);

    return blueComponent(i);
  }

  public static final int toRgb(int paramInt1, int paramInt2, int paramInt3)
  {
    return packArgb(255, paramInt1, paramInt2, paramInt3);
  }

  /**
   * When alpha, red and green are all 0 and blue is in 0..85, alpha becomes 1. This keeps the
   * packed value out of the 0..85 range that resolveIndex reads as an index; for example
   * packArgb(0, 0, 0, 5) yields 0x01000005.
   */
  public static final int packArgb(int paramInt1, int paramInt2, int paramInt3, int paramInt4)
  {
    if ((paramInt1 == 0) && (paramInt2 == 0) && (paramInt3 == 0) && (paramInt4 >= 0) && (paramInt4 < 86))
    {
      paramInt1 = 1;
    }

    return paramInt1 << 24 | paramInt2 << 16 | paramInt3 << 8 | paramInt4;
  }

  /**
   * Unlike packArgb, this adds no top byte, so results in 0..85 will be read by resolveIndex as
   * palette indices.
   */
  public static final int packRgb(int paramInt1, int paramInt2, int paramInt3)
  {
    return paramInt1 << 16 | paramInt2 << 8 | paramInt3;
  }
}
