/*
 * Wraps a JList backed by a DefaultListModel in a scroll pane. Items are read and removed through
 * the model, while selection, focus and scrolling go through the list. addSorted keeps items in
 * order only while sorted mode is on.
 */
package app.widgets;

import java.util.EventListener;

import javax.swing.DefaultListModel;
import javax.swing.JList;
import javax.swing.JScrollPane;
import javax.swing.event.ListSelectionListener;

/** 
 * StringListPane
 * A scrollpane for strings
 */
public class StringListPane extends JScrollPane {
   private JList list;
   private DefaultListModel items;
   private boolean sorted = false;
   
   public StringListPane() {
      list = new JList(); 
      items = new DefaultListModel<>(); 
      list.setModel(items); setViewportView(list);
   }
   
 // Properties 
   public final void  addSorted(String s) {           
      // Inserts before the first item that compares greater, so adding b to a, c gives a, b, c,
      // and an equal string goes after the existing ones. Turning sorted mode on does not reorder
      // items already present.
      if (sorted) {
         int nItems = items.getSize();
         for (int i = 0; i < nItems; i++) {
            String t = getItemAt(i);
            if (s.compareTo(t) < 0) { items.insertElementAt(s, i);
                                      return;
			     }
	 }
      } 
      // Reached when sorted mode is off or no item is greater, so the string goes last.
      items.addElement(s);
   }
   /**
    * The listener must be a ListSelectionListener, or the cast throws ClassCastException.
    */
   public final void  addSelectionListener(EventListener a) { list.addListSelectionListener((ListSelectionListener)a); }
   public final void  ensureVisible(int row)                          { list.ensureIndexIsVisible(row);       }
  
   /**
    * Every item must be a String, or this cast fails.
    */
   public final String getItemAt(int index)        { return (String)items.getElementAt(index);     }
   public final int    getCount()                  { return items.getSize();                       }
   public final JList  getList()                   { return list;                                  }
   public final int    getSelectedIndex()          { return list.getSelectedIndex();               }   
   public final String getSelectedItem()           { return (String)list.getSelectedValue();       }
   public final void   clearItems()                { items.removeAllElements();                    }
   public final void   removeItem(String item)     { items.removeElement(item);                    }
   public final void   removeSelectionListener(EventListener a) 
                                                   { list.removeListSelectionListener((ListSelectionListener)a); }
   public final void   requestFocus()              { list.requestFocus();                          }
   public final void   setSelectedIndex(int index) { list.setSelectedIndex(index);                 }
   public final void   setSorted(boolean mode)     { sorted = mode;                                }

}
