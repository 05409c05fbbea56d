package app.widgets;

/**
 * ValueSlider
 * A slider whose chooser model is a CellPainter
 */
public class ValueSlider extends BaseSlider {
   private CellPainter painter;

   public ValueSlider(app.display.Palette grays, boolean trueGray) {
      // The two CellPainter constructors differ in gray handling; trueGray picks the one-argument
      // form.
      if (trueGray)
         painter = new CellPainter(grays);
      else 
         painter = new CellPainter(grays, false);
      setChooserModel(painter);      
   }
   /**
    * setRange, setFirst and setLast map onto the painter's gap values.
    */
   public final void setRange(int a, int b)    { painter.setGap(a, b); repaint();  }
   public final void setFirst(int a)           { painter.setGapX(a); repaint();   }
   public final void setLast(int a)            { painter.setGapY(a); repaint();   }

}
