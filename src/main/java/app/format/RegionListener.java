/*
 * Callback that Palette calls after its colors change, passing the shared ColorRegion that names
 * the changed index range.
 */
package app.format;

public abstract interface RegionListener
{
  public abstract void regionChanged(ColorRegion paramColorRegion);
}
