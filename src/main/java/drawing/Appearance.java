/*
 * Holds the stroke state and the fill used to draw an element, and applies them to the painter's
 * canvas. setFill or setState must store a state before needsRender or render run, because both
 * read it without a null check. render pushes the state to the canvas, then applies the layer and
 * the optional reset and finish steps to the canvas's applied stroke target.
 */
package drawing;

import app.format.Canvas;
import app.format.Fill2;
import app.format.FormatFlags;

/**
 * Properties that define how to draw an element.
 */
public class Appearance {

   private Fill2 fill;
   private FormatFlags state;
   private boolean closeAfter;
   private boolean finishAfter;
   private int layer;

   public final Fill2 getFill() {
      return fill;
   }

   public final boolean needsRender() {
      return state.isSetFlag() || state.isAutoFlag() || state.isNoneFlag();
   }

   public final void setFill(FormatFlags value) {
      // Takes the layer from the value's own left flag and turns off both the reset and finish
      // steps.
      setState(value, false, false, value.getLeftFlag());
   }

   public final void setState(
         FormatFlags value,
         boolean closeOnUse,
         boolean finishOnUse,
         int bundledLayer) {
      state = value;
      closeAfter = closeOnUse;
      finishAfter = finishOnUse;
      layer = bundledLayer;
   }

   public final void setBorder(Fill2 fill2) {
      fill = fill2;
   }

   final void render(Painter painter) {
      Canvas canvas = painter.getCanvas();
      canvas.setStroke(state);
      // The steps below act on the target the canvas reports after setStroke, not on the stored
      // state object.
      FormatFlags appliedState = canvas.getStrokeTarget();
      appliedState.hasFlagIn(layer);
      // When both options are set, the reset runs before the finish.
      if (closeAfter) {
         appliedState.resetFlags();
      }
      if (finishAfter) {
         appliedState.finishFlags();
      }
   }

   final void renderFill(Painter painter) {
      painter.getCanvas().setFill(fill);
   }
}
