package app.widgets;

import java.util.EventObject;

/**
 * ToolbarEvent
 * A toolbar button toggled, with its index and new state, or a toolbar combo box's chosen text
 */
public class ToolbarEvent extends EventObject {
   /**
    * Public, as EventObject is Serializable.
    */
   public static final long serialVersionUID = 1L;
   private final short index;
   private final boolean selected;
   private final String text;

   public ToolbarEvent(Object source, short index, boolean selected) {
      // A toggle event carries no text: getText gives null.
      super(source); this.index = index; this.selected = selected; this.text = null;
   }
   public ToolbarEvent(Object source, short index, String text) {
      // A combo event always reports itself as selected.
      super(source); this.index = index; this.selected = true; this.text = text;
   }
   public final short   getIndex()   { return index; }
   public final boolean isSelected() { return selected; }
   public final String  getText()    { return text; }
}
