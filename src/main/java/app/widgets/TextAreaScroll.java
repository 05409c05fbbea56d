/*
 * A scroll pane holding a line-wrapping text area in 11-point SansSerif. Text, focus, enabled
 * state and document listeners are forwarded to the inner area.
 */
package app.widgets;

import java.awt.Font;
import java.util.EventListener;

import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.event.DocumentListener;

/**
 * TextAreaScroll
 * A scrollable, line-wrapping text area
 */
public class TextAreaScroll extends JScrollPane {
   private JTextArea textArea;
   
   public TextAreaScroll(int  rows, int cols) {
      
      textArea = new JTextArea(rows, cols);
      textArea.setLineWrap(true); textArea.setFont(new Font("SansSerif",  Font.PLAIN, 11)); 
      setViewportView(textArea);		   
   }
 // Properties
   public final void    addDocumentListener2(EventListener t) { textArea.getDocument().addDocumentListener((DocumentListener)t); }
   public final String  getText()                                       { return textArea.getText();                                }
   public final JTextArea getTextArea()                                 { return textArea;                                          }
   /**
    * Listeners attach to the document the area holds at the time of the call. The argument must be
    * a DocumentListener, or the cast throws ClassCastException.
    */
   public final void    removeDocumentListener2(EventListener t) { textArea.getDocument().removeDocumentListener((DocumentListener)t); }
   public final void    requestFocus()                          { textArea.requestFocus(); }
   /**
    * Enabling or disabling applies to both the scroll pane and the text area, so a disabled area
    * also stops accepting edits.
    */
   public final void    setEnabled(boolean flag)                { super.setEnabled(flag); textArea.setEnabled(flag); } 
   public final void    setText(String s)                       { textArea.setText(s); }

}
