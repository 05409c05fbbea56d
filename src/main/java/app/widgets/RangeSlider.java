/*
 * A chooser combo box whose model is a RangeSliderBar. Each setter passes new start or end values
 * to the bar and then repaints so the change shows.
 */
package app.widgets;

/** 
 * RangeSlider
 * A slider whose chooser model is a RangeSliderBar
 */
public class RangeSlider extends ChooserComboBox {
   private RangeSliderBar bar;   

   public RangeSlider(app.ui.Palette palette) { 
      bar = new RangeSliderBar(palette); setChooserModel(bar); 
   }   
   public final void setRange(int a, int b) { bar.setBounds(a, b); repaint(); }
   public final void setFirst(int a)        { bar.setStart(a); repaint();      }
   public final void setLast(int a)         { bar.setEnd(a); repaint();        }

}
