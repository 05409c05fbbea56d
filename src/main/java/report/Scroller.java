package report;

/**
 * A mouse state (ViewState) that drags across the view: while it is active the view scrolls in the
 * directions it names when the pointer leaves the grid, and tells it by how much it scrolled.
 */
public interface Scroller
{
  boolean scrollsHorizontally();

  boolean scrollsVertically();

  /**
   * Called after the view has scrolled, with the distance moved along each axis.
   */
  void scrollBy(int dx, int dy);
}
