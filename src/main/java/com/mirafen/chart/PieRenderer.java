package com.mirafen.chart;

import com.mirafen.util.ObjectList;

/**
 * Draws each series as a circle sized by its third value.
 */

class PieRenderer extends AbstractSeriesGroup
    {
    // outline polygons of the circles
    private ObjectList itemList = new ObjectList();
    // bounding rectangles of the circles
    private ObjectList shapeList = new ObjectList();

    PieRenderer(ChartCanvas owner)
        {
        super(owner);
        }

    // accepts chart type 9

    public final boolean acceptsModel(ChartModel2 model)
        {
        // Only models of chart type 9 are drawn by this renderer.
        return model.getChartType() == 9;
        }

    // drawing configuration

    public final void prepare(app.format.Canvas target)
        {
        // Uses shapes from the last render, so render must run first. When ellipses are
        // unavailable, the polygon outline is filled instead.
        for (int i = 0; i < childCount(); i++)
            {
            SeriesView series = getValue(i);

            target.setStroke(series.getData().getAxis().getPatternAt(series.getLevel()));

            paintValue(target, series);

            if (target.canDrawEllipse())
                {
                app.format.Rectangle2 rect = getShape(i);

                target.fillEllipse(rect.x, rect.y,
                         rect.width, rect.height);
                }
            else
                {
                app.format.PointList polygon = getPointList(i);
                ChartCanvas.drawBounds(target, polygon);
                }
            }
        }

    // attach object

    public final void attachModel(ChartModel2 model)
        {
        super.attachModel(model);

        // One polygon and one rectangle per series, so getPointList and getShape can index by
        // series number.
        ensureSize(itemList, childCount());
        ChartCanvas.sizeItems(shapeList, childCount());
        }

    // performs drawing

    public final void render(app.format.Canvas target)
        {
        AxisLayout2 x2 = getCategoryAxis();
        AxisLayout2 y2 = getValueAxis();
        FitResult fitResult = getDataRange();
        ChartDataView2 pieInfo = getSeriesCollection();
        updateLayout();

        // Scale is a percentage: 100 gives 1.0.
        double angle = pieInfo.getOpacity() / 100.0;
        int size = Math.min(x2.getTotal(),
                            y2.getTotal());
        for (int i = 0; i < childCount(); i++)
            {
            ValueTriple values = fitResult.getPoint(i);

            // The series cache holds the point's x in x, its y in y and its size in z.
            int position1 = x2.valueToPosition(values.getX(), false);
            int position2 = y2.valueToPosition(values.getY(), false);

            // Example: size 400, scale 100, z 2 gives 400 * 2 / 4 = 200. The bounds are that wide,
            // and the centre sits at the pixel point.
            int radius = (int) (size * (angle * values.getZ()) / 4.0);

            int centerOffset = radius / 2;

            app.format.Rectangle2 rect = getShape(i);
            rect.setBounds(position1 - centerOffset, position2 - centerOffset, radius, radius);

            app.format.PointList pointSet = getPointList(i);

            // Full 360-degree outline from the top; handleEvent uses it for hit testing.
            LabelGeometry.appendArcPoints(pointSet, rect, -90.0, 360.0, false);

            getItemAt(i).drawInCell(target, position1, position2, centerOffset);
            }
        }

    // handle selection event

    final void handleEvent(SelectionHandle selection)
        {
        for (int i = 0; i < childCount(); i++)
            {
            app.format.PointList polygon = getPointList(i);

            if (polygon.containsPoint(selection.owner, selection.anchorX))
                {
                dispatchToGroup(selection, getChildAt(i));

                // Stops at the first hit, so a lower-index circle wins where circles overlap.
                break;
                }
            }
        }

    // return outline polygon

    private final app.format.PointList getPointList(int i)
        {
        return (app.format.PointList) itemList.get2(i);
        }

    // return bounding rectangle

    private final app.format.Rectangle2 getShape(int item)
        {
        return (app.format.Rectangle2) shapeList.get2(item);
        }

    public final void onChange(app.format.CellRegion region)
        {
        // Walks series from last to first.
        for (int i = childCount(); i-- > 0;)
            {
            app.format.Rectangle2 rect = getShape(i);
            SelectionHandle.drawCenter(region, rect);
            }
        }

    public final void onChangeAt(app.format.CellRegion region, int index)
        {
        app.format.Rectangle2 rect = getShape(index);
        SelectionHandle.drawCenter(region, rect);
        }

    // keeps one outline and one rectangle per series for the layout pass

    private final void updateLayout()
        {
        // render indexes both lists by series number, so they follow the child count even when
        // it changed after attachModel.
        ensureSize(itemList, childCount());
        ChartCanvas.sizeItems(shapeList, childCount());
        }
    }
