/*
 * Stores a cell's layout and style attributes as plain fields, each starting at -1 except
 * wrapEnabled, which starts false; the getters and setters only read or write these fields. The
 * renderer obtained from the Palette factory at construction is kept as owner and receives
 * applyFlags calls. onChanged and applyProperty do nothing here, and resolveProperty is left to
 * subclasses.
 */
package app.format;

import com.mirafen.CellException;

public abstract class FormatBase extends com.mirafen.util.BaseValue implements CellFormat4 {

   private TextLayout2 owner;
   private double leftEdge = -1.0;
   private double topEdge = -1.0;
   private double rowHeight = -1.0;
   /**
    * Public, so callers can also write it without going through setBorderWidth.
    */
   public double borderWidth = -1.0;
   private double indentWidth = -1.0;
   private double fontWeight = -1.0;
   private int alignCode = -1;
   private int borderStyle = -1;
   private int colorIndex = -1;
   private int rotation = -1;
   private boolean wrapEnabled = false;

   /**
    * The factory receives this object before the subclass constructor has run, so createRenderer must
    * not depend on subclass state.
    */
   public FormatBase(app.ui.Palette factory) {
      this.owner = factory.createRenderer(this);
   }

   /**
    * Passes both flags unchanged to the renderer made in the constructor; a CellException from it
    * propagates to the caller.
    */
   public final void applyFlags(boolean a, boolean b) throws CellException {
      this.owner.update(a, b);
   }

   /**
    * Empty hook; none of the setters in this class call it.
    */
   public void onChanged(int prop) {
   }

   public double getFontWeight() {
      return this.fontWeight;
   }

   public int getRotation() {
      return this.rotation;
   }

   public double getRowHeight() {
      return this.rowHeight;
   }

   public int getBorderStyle() {
      return this.borderStyle;
   }

   public abstract int resolveProperty(Canvas canvas);

   public int getAlignCode() {
      return this.alignCode;
   }

   public double getTopEdge() {
      return this.topEdge;
   }

   public double getLeftEdge() {
      return this.leftEdge;
   }

   public double getBorderWidth() {
      return this.borderWidth;
   }

   public int getColorIndex() {
      return this.colorIndex;
   }

   public double getIndentWidth() {
      return this.indentWidth;
   }

   public boolean isWrapEnabled() {
      return this.wrapEnabled;
   }

   public void applyProperty(Canvas prop, int value) {
   }

   public void setFontWeight(double value) {
      this.fontWeight = value;
   }

   public void setRotation(int value) {
      this.rotation = value;
   }

   public void setRowHeight(double value) {
      this.rowHeight = value;
   }

   public void setWrapEnabled(boolean value) {
      this.wrapEnabled = value;
   }

   public void setBorderStyle(int value) {
      this.borderStyle = value;
   }

   public void setAlignCode(int value) {
      this.alignCode = value;
   }

   public void setTopEdge(double value) {
      this.topEdge = value;
   }

   public void setLeftEdge(double value) {
      this.leftEdge = value;
   }

   public void setBorderWidth(double value) {
      this.borderWidth = value;
   }

   public void setColorIndex(int value) {
      this.colorIndex = value;
   }

   public void setIndentWidth(double value) {
      this.indentWidth = value;
   }
}
