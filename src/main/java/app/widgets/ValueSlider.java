package app.widgets;

/**
 * ValueSlider
 * A slider whose chooser model is a SegmentModel
 */
public class ValueSlider extends ChooserComboBox {
   private SegmentModel painter;

   public ValueSlider(app.ui.Palette grays, boolean trueGray) {
      // The two SegmentModel constructors differ in gray handling; trueGray picks the one-argument
      // form.
      if (trueGray)
         painter = new SegmentModel(grays);
      else 
         painter = new SegmentModel(grays, false);
      setChooserModel(painter);      
   }
   /**
    * setRange, setFirst and setLast map onto the painter's gap values.
    */
   public final void setRange(int a, int b)    { painter.setGap(a, b); repaint();  }
   public final void setFirst(int a)           { painter.setGapX(a); repaint();   }
   public final void setLast(int a)            { painter.setGapY(a); repaint();   }

}
