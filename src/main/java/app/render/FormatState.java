/*
 * Keeps private fill and stroke objects so that styles given to it are copied in rather than
 * shared. setFill and setStroke send FillFormat and ShapeFormat values to setStyle and setLayout,
 * which copy them into the held objects and point fillTarget or strokeTarget there. Any other type
 * goes to Canvas unchanged, and subclasses supply applyTo.
 */
package app.render;

import app.format.Canvas;
import app.format.FormatFlags;
import app.format.Margins;
import app.format.ScalarFunction;

public abstract class FormatState extends Canvas {

    private ShapeFormat layoutData = new ShapeFormat();
    private FillFormat styleData = new FillFormat();

    public final void setFill(ScalarFunction scalarFunction) {
        if (scalarFunction instanceof FillFormat) {
            this.setStyle((FillFormat) scalarFunction);
        } else {
            super.setFill(scalarFunction);
        }
    }

    public final void setStyle(FillFormat colorMap) {
        this.styleData.copyFrom(colorMap);
        this.fillTarget = this.styleData;
    }

    public final void setStroke(FormatFlags rsettings) {
        if (rsettings instanceof ShapeFormat) {
            this.setLayout((ShapeFormat) rsettings);
        } else {
            super.setStroke(rsettings);
        }
    }

    public final void setLayout(ShapeFormat rsettings) {
        this.layoutData.copyFrom(rsettings);
        this.strokeTarget = this.layoutData;
    }

    public abstract void applyTo(ImageLoader loader, Margins colorSettings);
}
