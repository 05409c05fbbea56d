/*
 * A right-aligned text field that keeps a minimum, a maximum and an integer flag, and sets its
 * column count from the printed width of the range bounds.
 */
package app.widgets;

import javax.swing.JTextField;
import javax.swing.text.Document;

/** 
 * DecimalField
 * A right-aligned text field for numbers within a range
 */
public class DecimalField extends JTextField {
   boolean integerMode;
   double minValue, maxValue; 
   
   /**
    * Uses an upper bound of Integer.MAX_VALUE, which prints with ten digits and so is capped to
    * nine columns.
    */
   public DecimalField() { this(false, Double.MIN_VALUE, 2147483647); }
   public DecimalField(double a, double b) { this(false, a, b); }
   /**
    * Each setter call recomputes the columns, so the final width reflects both the flag and the
    * range.
    */
   public DecimalField(boolean integer, double a, double b) {
      minValue = Double.NEGATIVE_INFINITY;
      maxValue = Double.POSITIVE_INFINITY;
      integerMode = false;
      setHorizontalAlignment(RIGHT);
      setIntegerMode(integer);
      setRange(a, b);
      setHorizontalAlignment(RIGHT);
   }
   public void         onValue(double val) { }
    
   /**
    * Called by the JTextField constructor, so it runs before this class's fields are set.
    */
   protected final Document createDefaultModel() { return new FormatSetter(this, this); }
   public final double getMaxValue()             { return maxValue;   }
   public final double getMinValue()             { return minValue;   }

   // width of the longer range bound, at most 9 columns
   private final int   computeColumns() { 
      String a; String b;
      if (integerMode) {
         // In integer mode the bounds are truncated before printing, so a range of 0.5 to 99.9
         // prints as 0 and 99 and takes two columns.
         int c = (int)minValue;
         int d = (int)maxValue;
         a = String.valueOf(c); b = String.valueOf(d);
      } else {
         a = String.valueOf(minValue); b = String.valueOf(maxValue);
      }
      int len = Math.max(a.length(), b.length());
      if (len > 9)
         return 9;
      return len;
   }
   public final boolean isIntegerMode()             { return integerMode; }
   public final void   setIntegerMode(boolean mode) { integerMode = mode; setColumns(computeColumns()); }
   public final void   setRange(double a, double b) { minValue = a; maxValue = b; setColumns(computeColumns()); }

}
