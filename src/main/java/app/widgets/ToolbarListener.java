package app.widgets;

import java.util.EventListener;

/**
 * ToolbarListener
 * Added to a ToolbarPanel; hears its buttons toggle and its combo boxes change
 */
public interface ToolbarListener extends EventListener {
   /**
    * A listener must implement both methods. It leaves empty the one it does not need.
    */
   void buttonToggled(ToolbarEvent e);
   void comboSelected(ToolbarEvent e);
}
