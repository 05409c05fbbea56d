package app.format;

public class LongRange extends com.mirafen.util.BaseValue {
   public LongRange() {
   }

   /**
    * Arguments are row then column, the same order set takes.
    */
   public LongRange(int row, int column) {

      this.set(row, column);
   }

   public final com.mirafen.util.TransientNode copyWith(com.mirafen.util.Scope scope) {

      return new LongRange();
   }

   /**
    * value must be a LongRange, or the cast fails.
    */
   public final void copy(com.mirafen.util.Copyable value, com.mirafen.util.Scope scope) {

      this.copy((LongRange)value);
   }

   public final void copy(LongRange source) {

      this.set(source.row, source.column);
   }

   public final void set(int row, int column) {

      this.row = row;
      this.column = column;
   }

   public int row;
   public int column;
}
