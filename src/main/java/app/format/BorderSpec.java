/*
 * Holds a cell's border settings (a style and a colour byte per side, a pattern, a weight and two
 * diagonal flags) and paints them as filled rectangles on a Canvas. drawBorders paints the top and
 * bottom edges through drawVerticalSide and the left and right edges through drawHorizontalSide,
 * in that order. Each of these first calls selectPen and then sizes its rectangles from the canvas
 * print width and height. Style codes 5 and 6 on a neighbouring side make some styles stretch
 * their ends so corners meet.
 */
package app.format;

public class BorderSpec {

   public byte leftStyle;
   public byte topStyle;
   public byte rightStyle;
   public byte bottomStyle;
   public byte pattern;

   public byte leftColor;
   public byte topColor;
   public byte rightColor;
   public byte bottomColor;

   public byte weight;

   public boolean        diagonalDown;   
   public boolean        diagonalUp;            

   /**
    * These are plain static fields, not constants, so any code can reassign them.
    */
   public static short NONE=0;
   public static short SOLID=1;

    
    public final void copy(BorderSpec spec) {
	this.leftStyle=spec.leftStyle;
	this.topStyle=spec.topStyle;
	this.rightStyle=spec.rightStyle;
	this.bottomStyle=spec.bottomStyle;
	this.leftColor=spec.leftColor;
	this.topColor=spec.topColor;
	this.rightColor=spec.rightColor;
	this.bottomColor=spec.bottomColor;
	this.weight=spec.weight;
	this.pattern=spec.pattern;
	this.diagonalDown=spec.diagonalDown;
	this.diagonalUp=spec.diagonalUp;
    }
    
    
    
    /**
     * left and top are moved back one pixel before use while right and bottom are used as given;
     * drawLeft and drawRight let the caller leave out the side edges.
     */
    public final void drawBorders(Canvas canvas, int left, int top, int right, int bottom, boolean drawLeft, boolean drawRight) {
	left--;
	top--;
	if (topStyle != 0) {
	    drawVerticalSide(canvas, true, top, left, right, topStyle, topColor);
	}
	if (drawLeft && leftStyle != 0) {
	    drawHorizontalSide(canvas, true, left, top, bottom, leftStyle, leftColor);
	}
	if (drawRight && rightStyle != 0) {
	    drawHorizontalSide(canvas, false, right, top, bottom, rightStyle, rightColor);
	}
	if (bottomStyle != 0) {
	    drawVerticalSide(canvas, false, bottom, left, right, bottomStyle, bottomColor);
	}
    }
    
    /**
     * Paints the top (top true) or bottom edge: n is its y, n2..n3 its x span, n4 the style code
     * and n5 the colour.
     */
    public final void drawVerticalSide(Canvas canvas, boolean top, int n, int n2, int n3, int n4, int n5) {
	this.selectPen(canvas, n4, n5, false);
	final int lineWidth= canvas.getPrintWidth();
	final int lineHeight= canvas.getPrintHeight();
	
	
	final int width = n3 - n2 + lineWidth;
	// Centres the print-width line on the screen pixel, e.g. print width 3 and screen width 1 give
	// x = n2 - 3 + 1 + 1 = n2 - 1.
	final int x = n2 - lineWidth + 1 + (lineWidth - canvas.getScreenWidth()) / 2;
	final int y = n - lineHeight + 1 + (lineHeight - canvas.getScreenHeight()) / 2;
	switch (n4) {
	default:
	    return;
	case 1:
	case 3:
	case 4:
	case 9:
	case 11:
	case 13: {
	    canvas.fillRect(x, y, width, lineHeight);
	    return;
	}
	case 2:
	case 8:
	case 10:
	case 12: {
	    // A band two lines high starting one line above, pushed one line width further left when
	    // the left side uses style 2.
	    final int n6 = (leftStyle == 2) ? lineWidth : 0;
	    canvas.fillRect(x - n6, y - lineHeight, width + n6, 2 * lineHeight);
	    return;
	}
	case 5: {
	    // A band three lines high; each end grows by one line width when that neighbouring side is
	    // style 5 or 6, so the corner is filled.
	    final int n7 = (lineWidth * (isDashed(leftStyle) ? 1 : 0));
	    final int n8 = (lineWidth * (isDashed(rightStyle) ? 1 : 0));
	    canvas.fillRect(x - n7, y - 1 * lineWidth, width + n7 + n8, 3 * lineHeight);
	    return;
	}
	case 6: {
	    final int n9 = isDashed(leftStyle) ? canvas.getPrintWidth() : 0;
	    final int n11 = isDashed(rightStyle) ? canvas.getPrintWidth() : 0;
	    // Two lines offset outward (upward for the top edge) and inward, with the gap filled by
	    // pattern 1; the outer line grows and the inner shrinks at ends that meet a style 5 or 6
	    // side.
	    final int n10 = top ? lineHeight : (-lineHeight);
	    canvas.fillRect(x - n9, (y - n10), width + n9 + n11, lineHeight);
	    canvas.fillRect(x + n9, y + n10, width - n9 - n11, lineHeight);
	    canvas.fillPattern(x, y, width, lineHeight, 1);
	    return;
	}
	case 7: {
	    // One-pixel-high line from x to the right end of the span; as the last case it needs no
	    // return.
	    canvas.fillRect(x, y, n3 - x, 1);
	}
	}
    }
    
    /**
     * Mirror of drawVerticalSide for the left (n true) or right edge: n2 is its x, n4..n5 its y
     * span.
     */
    public final void drawHorizontalSide(Canvas canvas, boolean n, int n2, final int n4, int n5, int n6, int n7) {
	this.selectPen(canvas, n6, n7, true);
	final int lineWidth= canvas.getPrintWidth();
	final int lineHeight= canvas.getPrintHeight();
	final int width = n5 - n4 + 1;
	final int x = n2 - lineWidth + 1 + (lineWidth - canvas.getScreenWidth()) / 2;
	final int y = n4 - lineHeight + 1 + (lineHeight - canvas.getScreenHeight()) / 2;
	switch (n6) {
	default:
	    return;
	case 1:
	case 3:
	case 4:
	case 9:
	case 11:
	case 13: {
	    canvas.fillRect(x, y, lineWidth, width);
	    return;
	}
	case 2:
	case 8:
	case 10:
	case 12: {
	    canvas.fillRect(x - lineWidth, y - lineHeight, lineWidth * 2, width + lineHeight);
	    return;
	}
	case 5: {
	    final int n8 = lineHeight * (isDashed(topStyle) ? 1 : 0);
	    final int n9 = lineHeight * (isDashed(bottomStyle) ? 1 : 0);
	    canvas.fillRect(x - 1 * lineWidth, y - n8, 3 * lineWidth, width + n8 + n9);
	    return;
	}
	case 6: {
	    final int n10 = lineHeight * (isDashed(topStyle) ? 1 : 0);
	    final int n11 = lineHeight * (isDashed(bottomStyle) ? 1 : 0);
	    final int n12 = n ? lineWidth : (-lineWidth);
	    canvas.fillRect(x - n12, y - n10, lineWidth, width + n10 + n11);
	    canvas.fillRect(x + n12, y + n10, lineWidth, width - n10 - n11);
	    canvas.fillPattern(x, y, lineWidth, width, 1);
	    return;
	}
	case 7:
	    canvas.fillRect(x, y, 1, n5 - y);
	}
    }
    
    /**
     * True only for style codes 5 and 6, which are the codes the drawing methods check on
     * neighbouring sides.
     */
    public static final boolean isDashed(int n) {
	return (n == 5  || n == 6);
    }
    
    /**
     * Maps a style code and orientation to a pen type for setPenColor, always with width 1; for
     * style 7 the type depends on whether the horizontal DPI is above 120.
     */
    public final void selectPen(Canvas canvas, int style, int color, boolean horize) {
	final byte type;
	final int width=1;
	switch (style) {
	case 13: {
	    type = (byte) (horize ? 34 : 35);
	    break;
	}
	case 8:
	case 3:
	    type = (byte) (horize ? 5 : 6);
	    break;
	case 4: {
	    type = (byte) (horize ? 31 : 30);
	    break;
	}
	case 7: {
	    type= (canvas.getDpiX()>120) ? (byte)1 : (byte) 2;
	    break;
	}
	default:
	    type = 1;
	    break;
	}
	canvas.setPenColor(type, color, width);
    }
    
   /**
    * Compares every field, including pattern, weight and both diagonal flags.
    */
   public final boolean equalsSpec(final BorderSpec borderSpec) {
        return  topStyle == borderSpec.topStyle&& topColor == borderSpec.topColor &&
               leftStyle== borderSpec.leftStyle&& leftColor== borderSpec.leftColor &&
            
            bottomStyle== borderSpec.bottomStyle&& bottomColor== borderSpec.bottomColor &&
            rightStyle== borderSpec.rightStyle && rightColor== borderSpec.rightColor &&
        pattern== borderSpec.pattern &&
            weight== borderSpec.weight &&
        diagonalDown==borderSpec.diagonalDown && diagonalUp==borderSpec.diagonalUp;
   }
    
    public final boolean hasBorders() {
        // ORs the four side styles, so any non-zero side counts; the pattern and diagonals are
        // ignored.
        return (topStyle | leftStyle | rightStyle | bottomStyle) != 0;
    }
    
        /**
         * Each int is narrowed to a byte, so values outside -128..127 wrap.
         */
        public final void setBorders(int leftStyle, int topStyle, int rightStyle, int bottomStyle, int pattern,
		int leftColor, int topColor, int rightColor, int bottomColor, int weight, boolean diagonalDown, boolean diagonalUp) {
    	this.leftStyle = (byte)leftStyle;   
	this.topStyle = (byte)topStyle;
	this.rightStyle = (byte)rightStyle; 
	this.bottomStyle = (byte)bottomStyle; 
        
        this.pattern = (byte) pattern;
        
    	this.leftColor = (byte)leftColor; 
	this.topColor = (byte)topColor;
	this.rightColor = (byte)rightColor; 
	this.bottomColor = (byte)bottomColor;

	this.weight = (byte)weight;
	
        this.diagonalDown=diagonalDown;
        this.diagonalUp=diagonalUp;
    }

}
