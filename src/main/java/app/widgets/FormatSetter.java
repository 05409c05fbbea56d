package app.widgets;

import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.PlainDocument;

/**
 * FormatSetter
 * The text of a DecimalField: it takes only what can begin a number of the field's kind (no
 * point in integer mode, no sign when the range has no negatives) and hands each number within
 * the range on to the listener's onValue
 */
class FormatSetter extends PlainDocument {
   private final DecimalField field, listener;

   FormatSetter(DecimalField field, DecimalField listener) {
      this.field = field; this.listener = listener;
   }

   public final void insertString(int offset, String s, AttributeSet a) throws BadLocationException {
      // The candidate text is the whole document with s inserted at offset, so the rules apply to
      // the result, not to s alone.
      String text = getText(0, getLength());
      if (s == null || !accepts(text.substring(0, offset) + s + text.substring(offset)))
         return;
      // A refused insert returns before this line: the document is unchanged and onValue is not
      // called.
      super.insertString(offset, s, a);
      changed();
   }

   public final void remove(int offset, int length) throws BadLocationException {
      super.remove(offset, length);
      // Removing text also reports the value, so deleting back to a valid number is heard.
      changed();
   }

   private boolean accepts(String text) {
      boolean point = false;
      for (int i = 0; i < text.length(); i++) {
         char c = text.charAt(i);
         // A minus is allowed only as the first character, and only when the range admits
         // negatives.
         if (c == '-' && i == 0 && field.getMinValue() < 0)
            continue;
         // At most one point, and none in integer mode.
         if (c == '.' && !point && !field.isIntegerMode()) {
            point = true;
            continue;
         }
         if (c < '0' || c > '9')
            return false;
      }
      return true;
   }

   private void changed() throws BadLocationException {
      try {
         // Empty text, a lone sign or a lone point throw here and report nothing. A number outside
         // the minimum and maximum is kept in the text but not reported.
         double value = Double.parseDouble(getText(0, getLength()));
         if (value >= field.getMinValue() && value <= field.getMaxValue())
            listener.onValue(value);
      } catch (NumberFormatException e) {
         // a sign or a point alone is no number yet
      }
   }
}
