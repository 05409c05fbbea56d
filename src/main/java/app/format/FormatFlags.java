/*
 * Declares, with no state of its own, the flag queries, mask tests, and reset and finish steps
 * that subclasses implement on top of BaseValue.
 */
package app.format;

public abstract class FormatFlags extends com.mirafen.util.BaseValue {

   public abstract int getLeftFlag();

   public abstract int getMiddleFlag();

   public abstract boolean isGlobalFlag();

   public abstract boolean isAutoFlag();

   public abstract boolean isNoneFlag();

   public abstract boolean isSetFlag();

   public abstract boolean isEndFlag();

   public abstract boolean isOtherFlag();

   public abstract void resetFlags();

   public abstract boolean hasFlagIn(int mask);

   public abstract boolean hasFlagOut(int mask);

   public abstract void finishFlags();
}
