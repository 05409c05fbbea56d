/*
 * Holds a text's font runs, where each FontRun pairs a start position with a Style and applies
 * until the next run's start. setFont collapses the runs to a single run at 0, and setRuns updates
 * them in place or rebuilds them. runIndexAt finds the run covering a position. All of these read
 * and replace the one runs array, which is null until set; flush2 drops it again, after which
 * isEmpty is true and runCount is 0.
 */
package app.format;

public class Fill extends com.mirafen.util.BaseValue {
   public Fill() {
   }

   protected Fill(Fill source, com.mirafen.util.Scope scope) {
   }

   public final com.mirafen.util.TransientNode copyWith(com.mirafen.util.Scope scope) {
      return new Fill(this, scope);
   }

   public final void copy(Fill source) {

      this.copy((com.mirafen.util.Copyable)source, (com.mirafen.util.Scope)null);
   }

   /**
    * Deep copy: each source run is copied into a new FontRun with the given scope, replacing this
    * array; the source's runs must be non-null.
    */
   public final void copy(com.mirafen.util.Copyable value, com.mirafen.util.Scope scope) {

      Fill source = (Fill)value;
      int count = source.runs.length;
      this.runs = new FontRun[count];

      for(int index = 0; index < count; ++index) {
         this.runs[index] = new FontRun();
         this.runs[index].copy((com.mirafen.util.Copyable)source.runs[index], scope);
      }

   }

   public Fill(FontRun[] runs) {

      this.runs = runs;
   }

   /**
    * Returns the last run whose start is at most position, assuming starts ascend. Example with
    * starts 0, 5, 9: position 7 stops at index 2 and returns 1, and position 9 returns 2. A
    * position before the first start, or an empty array, gives -1.
    */
   public final int runIndexAt(int position) {

      for(int index = 0; index < this.runs.length; ++index) {

         if(this.runs[index].start > position) {
            return index - 1;
         }
      }

      return this.runs.length - 1;
   }

   /**
    * Builds an array one shorter, with entries after index shifted down one; for example, length 3
    * at index 1 keeps runs 0 and 2.
    */
   private void delete(int index) {

      this.runs[index].font = null;
      this.runs[index] = null;
      FontRun[] remaining = new FontRun[this.runs.length - 1];
      if(index > 0) {
         System.arraycopy(this.runs, 0, remaining, 0, index);
      }

      ++index;
      if(index < this.runs.length) {
         System.arraycopy(this.runs, index, remaining, index - 1, this.runs.length - index);
      }

      this.runs = remaining;
   }

   /**
    * On a value match the run takes the passed instance, so the next check succeeds by identity.
    */
   private boolean matchFont(int index, Style font) {

      if(this.runs[index].font == font) {
         return true;
      } else {
         boolean same = font.equalsValue(this.runs[index].font);
         if(same) {
            this.runs[index].font = font;
         }

         return same;
      }
   }

   /**
    * Returns false when there is already one run at 0 with an equal font; otherwise it keeps run
    * 0, deletes the rest and resets run 0.
    */
   public final boolean setFont(Style font) {

      boolean changed = false;
      if(font == null) {
         font = defaultFont2;
      }

      if(this.runs != null && this.runs.length == 1 && this.runs[0].start == 0 && this.matchFont(0, font)) {
         return false;
      } else {
         if(this.runs != null && this.runs.length != 0) {
            for(int index = this.runs.length - 1; index >= 1; --index) {
               this.delete(index);
            }
         } else {
            this.runs = new FontRun[1];
            this.runs[0] = new FontRun();
         }

         this.runs[0].font = font;
         this.runs[0].start = 0;
         changed = true;
         return changed;
      }
   }

   /**
    * fonts and starts are parallel. With an equal count, differing runs are updated in place;
    * otherwise every run is rebuilt and the result is true.
    */
   public final boolean setRuns(Style[] fonts, int[] starts) {

      boolean changed = false;
      if(this.runs != null && fonts.length == this.runs.length) {
         for(int index = 0; index < fonts.length; ++index) {
            if(!this.matchFont(index, fonts[index]) || this.runs[index].start != starts[index]) {
               this.runs[index].font = fonts[index];
               this.runs[index].start = starts[index];
               changed = true;
            }
         }

         return changed;
      } else {
         this.flush2();
         this.runs = new FontRun[fonts.length];

         for(int index = 0; index < this.runs.length; ++index) {
            this.runs[index] = new FontRun();
            this.runs[index].font = fonts[index];
            this.runs[index].start = starts[index];
         }

         changed = true;
         return changed;
      }
   }

   /**
    * Both arrays null counts as equal; otherwise the arrays must have the same length and equal
    * runs pairwise, in order.
    */
   public final boolean equalsRuns(Fill other) {

      if(other == null) {
         return false;
      } else if(this.runs == null) {
         return other.runs == null;
      } else if(other.runs == null) {
         return false;
      } else if(this.runs.length != other.runs.length) {
         return false;
      } else {
         for(int index = 0; index < this.runs.length; ++index) {
            if(!this.runs[index].equalsValue(other.runs[index])) {
               return false;
            }
         }

         return true;
      }
   }

   public final boolean equalsValue(com.mirafen.util.Copyable other) {

      return this.equalsRuns((Fill)other);
   }

   public final void flush2() {

      if(this.runs != null) {
         for(int index = 0; index < this.runs.length; ++index) {
            this.runs[index].font = null;
            this.runs[index] = null;
         }

         this.runs = null;
      }

   }

   public final boolean isEmpty() {

      return this.runs == null || this.runs.length < 1;
   }

   public final int runCount() {

      return this.runs != null?this.runs.length:0;
   }

   public final Style getFont(int index) {

      return this.runs[index].font;
   }

   public final void setFontAt(int index, Style font) {

      this.runs[index].font = font;
   }

   public final int getStart(int index) {

      return this.runs[index].start;
   }

   public final String toString() {

      return super.toString();
   }

   private FontRun[] runs;
   /**
    * Shared and mutable; setFont uses it in place of null.
    */
   public static Style defaultFont2 = new Style("SansSerif", 200, false, false);
}
