/*
 * Lays out a step-area series for chart type 3 as one closed polygon in the renderer's shared
 * PolygonHull cache. For each point it writes a horizontal step at the high value and another at
 * the low value, so the two halves meet in a single outline. A label is placed at each step's
 * centre. Finally the hull and bounds are computed and the whole polygon is rendered once.
 */
package app.chart.bar;

import com.mirafen.chart.ChartCanvas;
import com.mirafen.chart.ChartModel2;
import com.mirafen.chart.FitResult;
import com.mirafen.chart.ValueTriple;
import drawing.Painter;
import drawing.Vector3;

class StepSeries extends AreaSeriesPeer {
    StepSeries(ChartCanvas canvas) {
        super(canvas);
    }

    public final boolean acceptsModel(ChartModel2 model) {
        return model.getChartType() == 3;
    }

    public final void layoutSeries(Painter painter) {
        BarSeriesBase axis = getPrimary();
        BarSeriesBase flat = getSecondary();
        FitResult range = getDataRange();
        PolygonHull poly = getRenderer().getCache();
        // Four polygon points per data point; e.g. 2 points give 8, with the upper steps at 0–3
        // and the lower steps at 7 down to 4.
        poly.resize(childCount() * getSeriesOffset(), true);
        Vector3 origin = poly.getOrigin();
        computeBarPosition(origin);
        boolean dataLabelVisible = false;
        boolean baseCross = isFixedLayout();
        int upperCount = childCount() * 2;
        // the upper edge is filled from the front, the lower edge from the back
        int step1Index = 0;
        int step2Index = upperCount * 2 - 1;
        float cero = 0.0F;
        int i = 0;
        while (i < upperCount) {
            ValueTriple triple = range.getPoint(step1Index);
            double sliceX = triple.getX();
            float start2;
            float end2;
            if (baseCross) {
                // Only the first step computes its own start; each later step starts where the
                // previous one ended, so the steps join without gaps.
                start2 = step1Index != 0 ? cero : axis.computeEndPoint(0.0D);
                end2 = axis.toPixelsFlipped(sliceX, false);
            } else {
                start2 = step1Index != 0 ? cero : axis.computeEndPoint(sliceX);
                end2 = axis.computeEndPoint(sliceX + 1.0D);
            }
            // Midpoint of the step's horizontal span; offset2 is the matching midpoint of its
            // values.
            float offset = (start2 + end2) * 50.0F / 100.0F;
            float pixelsA = flat.toPixelsFlipped(triple.getY(), false);
            float pixelsB = flat.toPixelsFlipped(triple.getZ(), false);
            // pixelsA is made the larger coordinate; equal values are nudged apart by a tiny
            // amount so the step keeps some height.
            if (pixelsB > pixelsA) {
                float temp = pixelsA;
                pixelsA = pixelsB;
                pixelsB = temp;
            } else
            if (pixelsB == pixelsA)
                pixelsA += 1.0000000116860974E-007F;
            float offset2 = (pixelsA + pixelsB) * 50.0F / 100.0F;

            poly.setPoint(i, start2, pixelsA);
            poly.setPoint(i + 1, end2, pixelsA);
            poly.setPoint(step2Index, start2, pixelsB);
            poly.setPoint(step2Index - 1, end2, pixelsB);
            dataLabelVisible |= placeElement(painter, origin, offset, offset2, step1Index);
            cero = end2;
            i += 2;
            step2Index -= 2;
            step1Index++;
        }

        // The hull is computed only for a labelled primary axis.
        if (axis.labelled)
            poly.computeHull(false);
        poly.computeBounds(true);
        renderSeries(painter, poly, dataLabelVisible);
    }

    final short getSeriesOffset() {
        return 4;
    }
}
