package report;

import format.Renderer;

import com.mirafen.util.Handle;

/**
 * A Handle that also supplies a Renderer and refreshes its view.
 */
public interface ViewHost extends Handle
{
  Renderer getRenderer();
  void refreshView();
}
