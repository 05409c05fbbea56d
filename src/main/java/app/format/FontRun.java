package app.format;

import com.mirafen.util.BaseValue;
import com.mirafen.util.Copyable;
import com.mirafen.util.Scope;

/**
 * One run of a Fill: its font applies from start up to the next run's start.
 */
public class FontRun extends BaseValue {
   public Style font;
   public int start;

   /**
    * The font object is shared with the source run.
    */
   public void copy(Copyable value, Scope scope) {
      FontRun source = (FontRun)value;
      // The Style reference is shared, so a change to its fields shows in both runs.
      this.font = source.font;
      this.start = source.start;
   }

   /**
    * Returns 0 when both runs start at the same place with equal fonts, and 1 otherwise.
    */
   public int compareWith(BaseValue value, Scope scope) {
      FontRun other = (FontRun)value;
      // Reports only equal or not, never an order; this run's font must not be null.
      return this.start == other.start && this.font.equalsValue(other.font) ? 0 : 1;
   }
}
