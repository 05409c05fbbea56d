/*
 * Holds a width and height pair, which set assigns and copy takes from another LongRange.
 */
package app.format;

public class LongRange extends com.mirafen.util.BaseValue {
   public LongRange() {
   }

   /**
    * Arguments are width then height, the same order set takes.
    */
   public LongRange(int width, int height) {

      this.set(width, height);
   }

   public final com.mirafen.util.TransientNode copyWith(com.mirafen.util.Scope scope) {

      return new LongRange();
   }

   /**
    * Throws ClassCastException when value is not a LongRange.
    */
   public final void copy(com.mirafen.util.Copyable value, com.mirafen.util.Scope scope) {

      this.copy((LongRange)value);
   }

   public final void copy(LongRange source) {

      this.set(source.width, source.height);
   }

   public final void set(int width, int height) {

      this.width = width;
      this.height = height;
   }

   public int width;
   public int height;
}
