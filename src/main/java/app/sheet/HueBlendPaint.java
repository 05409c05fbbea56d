package app.sheet;

import com.mirafen.util.BaseValue;

import java.awt.Color;
import java.awt.Paint;
import java.awt.PaintContext;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.geom.AffineTransform;
import java.awt.geom.CubicCurve2D;
import java.awt.geom.PathIterator;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.ColorModel;

/*
 *  HueBlendPaint
 *  -------------
 *  Paint that blends between two colors. The colors of the blend are kept
 *  in a lookup table whose channels are filled from cubic Bézier curves.
 */
public class HueBlendPaint extends BaseValue implements Paint {

  protected Color startColor, endColor;
  // angle in degrees, normalized to [0, 360)
  protected double hue;
  protected int shift;
  protected boolean longHue;

  // ARGB lookup table of the blend
  int[] lut = new int[256];
  protected GradientPaintContext cachedContext;
  CubicCurve2D.Double curve = new CubicCurve2D.Double();
  double[] coords = new double[6];

  /**
   * Creates the paint and fills the lookup table for all four channels.
   * @param colorStart the ARGB start color
   * @param colorEnd   the ARGB end color
   * @param hue        the angle in degrees
   * @param shift      the position, in percent, between the two parts of the blend
   * @param longHue    stored flag of the blend
   */
   protected HueBlendPaint (int colorStart, int colorEnd, double hue, int shift, boolean longHue) {
     // get ARGB values of the start and end colors
     this.startColor = new Color( colorStart, true );
     this.endColor   = new Color( colorEnd, true );
     this.shift      = shift;
     this.hue        = Math.round( hue );
     // normalize the angle into [0, 360); a negative angle also remaps the shift
     if (this.hue < 0) {
       // A negative angle maps the shift through ((s+200)%200)-100; e.g. 30 becomes 30, -30
       // becomes 70, 100 becomes -100.
       this.shift = ((this.shift+200)%200)-100;
       while (this.hue < 0) {
         this.hue += 360.0;
       }
     } else {
       while (this.hue >= 360.0) {
         this.hue -= 360.0;
       }
     }
     this.longHue   = longHue;

     int colorR1 = this.startColor.getRed();
     int colorG1 = this.startColor.getGreen();
     int colorB1 = this.startColor.getBlue();
     int alpha1  = this.startColor.getAlpha();
     int colorR2 = this.endColor.getRed();
     int colorG2 = this.endColor.getGreen();
     int colorB2 = this.endColor.getBlue();
     int alpha2  = this.endColor.getAlpha();
     // A shift of 0 leaves no first segment; the table then holds only the end-to-start blend.
     if (this.shift!=0) { // segment from 0 to the shift, start color to end color
       fillChannel(24, alpha1, alpha2, 0, this.shift, true);
       fillChannel(16, colorR1, colorR2, 0, this.shift, false);
       fillChannel(8,  colorG1, colorG2, 0, this.shift, false);
       fillChannel(0,  colorB1, colorB2, 0, this.shift, false);
     }
     // At a shift of +100 or -100 the first segment already covers the whole table, so the return
     // segment is skipped.
     if (Math.abs(this.shift)!=100) { // segment from the shift to the end, end color back to start color
       // The second segment runs to +100 or -100; a negative end makes fillChannel fill the table
       // from the top entry down, so the start and end colors swap sides.
       byte clr = (byte) (this.shift>=0?100:-100);
       fillChannel(24, alpha2, alpha1, this.shift, clr, true);
       fillChannel(16, colorR2, colorR1, this.shift, clr, false);
       fillChannel(8,  colorG2, colorG1, this.shift, clr, false);
       fillChannel(0,  colorB2, colorB1, this.shift, clr, false);
     }
   }

  /**
   * Creates and returns a {@code HueBlendPaint}.
   */
  public static final HueBlendPaint create (int colorStart, int colorEnd, double hue, int shift, boolean longHue) {
    return new HueBlendPaint(colorStart, colorEnd, hue, shift, longHue);
  }

  /**
   * Fills one channel of the lookup table from a cubic Bézier curve
   * between two channel values.
   * @param alphaIndex    the bit position of the channel in the table entries
   * @param styleRgbStart the channel value 0-255 at which the curve begins
   * @param styleRgbEnd   the channel value 0-255 at which the curve ends
   * @param shift         the percentage at which filling starts
   * @param clr           the percentage at which filling stops; a negative
   *                      value fills the table from the top down
   * @param isAlpha       {@code true} for the alpha channel, which uses
   *                      symmetric control points
   */
   private final void fillChannel (int alphaIndex, int styleRgbStart, int styleRgbEnd,
                                          int shift, int clr, boolean isAlpha) {
     boolean isRegularOrderStyle = clr>=0;
     double curveStyleRgbStart = isRegularOrderStyle?styleRgbStart:styleRgbEnd,
            curveStyleRgbEnd   = isRegularOrderStyle?styleRgbEnd:styleRgbStart;
     // Percentages become fractions of the 0-255 table; e.g. shift 40 and end 100 give curveStart
     // 102, curveEnd 255 and rangeShift 0.6.
     double shift0  = shift / 100.0,
            clr0  = clr / 100.0,
            rangeShift = clr0-shift0, // curve range scale factor
            curveStart = 255*shift0,
            curveEnd   = 255*clr0;
     // set the control points in the curve
     curve.x1 = curveStart;
     curve.y1 = curveStyleRgbStart;
     // 76.5 is 30% of 255, scaled by rangeShift, so control points sit 30% into the segment; color
     // channels pull only the side that rises or falls.
     curve.ctrlx1 = isAlpha?curveStart + 76.5*rangeShift:
                   curveStart + (curveStyleRgbEnd>curveStyleRgbStart?0:76.5)*rangeShift;
     curve.ctrly1 = isAlpha?curveStyleRgbStart:
                            curveStyleRgbStart + (curveStyleRgbEnd>curveStyleRgbStart?(curveStyleRgbEnd-curveStyleRgbStart)*0.3:0);
     curve.ctrlx2 = isAlpha?curveEnd - 76.5*rangeShift:
                            curveEnd - (curveStyleRgbStart>curveStyleRgbEnd?0:76.5)*rangeShift;
     curve.ctrly2 = isAlpha?curveStyleRgbEnd:
                            curveStyleRgbEnd + (curveStyleRgbStart>curveStyleRgbEnd?(curveStyleRgbStart-curveStyleRgbEnd)*0.3:0);
     curve.x2 = curveEnd;
     curve.y2 = curveStyleRgbEnd;
     // variables used for storing the values in the lut
     int offset = isRegularOrderStyle?0:255,
         i = (int) (isRegularOrderStyle?255*shift0:255+255*clr0),
         f = (int) (isRegularOrderStyle?255*clr0:255+255*shift0),
         index = isRegularOrderStyle?i-1:-(f+1);
     // A flatness of 0 asks for the finest line segments, so consecutive points are usually one or
     // a few entries apart.
     PathIterator curveSegmenter = curve.getPathIterator(null, 0.0D);
     do {
       int cx,cy;
       switch (curveSegmenter.currentSegment(coords)) {
         case PathIterator.SEG_MOVETO:
         case PathIterator.SEG_LINETO:
           cx = (int) coords[0];
           cy = (int) coords[1];
           cx+=offset;
           break;
         case PathIterator.SEG_QUADTO: // unused
           cx = (int) coords[2];
           cy = (int) coords[3];
           cx+=offset;
           break;
         case PathIterator.SEG_CUBICTO:
           cx = (int) coords[4];
           cy = (int) coords[5];
           cx+=offset;
           break;
         default:
           // set the end point
           cx = f;
           cy = (int) curveStyleRgbEnd;
           break;
       }
       // fill every entry up to the current point; a negative index runs from the top down
       if (cx!=Math.abs(index)) {
         do {
           // Entries are ORed into the table, so each of the four calls must write its own byte
           // and the table must start at zero for that channel.
           lut[Math.abs(++index)] |= cy<<alphaIndex;
         } while (Math.abs(index)!=cx);
       }
       curveSegmenter.next();
     } while (!curveSegmenter.isDone());
     int v = isRegularOrderStyle?f:i; // endpoint based on end color
     // The last entry is overwritten with the exact end value, clearing the ORed bits so rounding
     // of the curve cannot leave a near-miss color.
     lut[v]  = lut[v] & ~(255 << alphaIndex) | ((int) curveStyleRgbEnd << alphaIndex);
   }

   /**
    * {@inheritDoc }
    */
   public final PaintContext createContext (ColorModel cModel,
       Rectangle deviceBounds, Rectangle2D userBounds, AffineTransform xform,
       RenderingHints hints) {
     Point2D.Double p1 = new Point2D.Double(userBounds.getMinX(), userBounds.getMinY());
     Point2D.Double p2 = new Point2D.Double(userBounds.getMaxX(), userBounds.getMaxY());
     xform.transform(p1, p1);
     xform.transform(p2, p2);
     // The context is reused only while both transformed corners match; any other bounds or
     // transform builds a new one.
     if (cachedContext == null || !cachedContext.startPoint.equals(p1)
         || !cachedContext.endPoint.equals(p2)) {
       cachedContext = new GradientPaintContext(this, p1, p2);
     }
     return cachedContext;
   }

   /**
    * {@inheritDoc }
    */
   public final int getTransparency() {
     // The AND gives 0xFF only when both alphas are 0xFF, so any translucent end marks the whole
     // paint translucent.
     return (startColor.getAlpha() & endColor.getAlpha()) != 0xFF
            ? TRANSLUCENT
            : OPAQUE;
   }

}
