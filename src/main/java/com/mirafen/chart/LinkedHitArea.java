/*
 * Hit area that pairs its own rectangles with an inner HitArea, both drawing and hit-testing with
 * the same LinkedFormat. The inner area gets rectangles only while that format reports it is
 * linked, and setInnerArea fills them. setOwner has to run before resize, delete or fillPoints,
 * which all read formatTarget.
 */
package com.mirafen.chart;

import app.format.CellRegion;
import app.format.Canvas;

class LinkedHitArea extends HitArea
{

    LinkedFormat formatTarget;
    private HitArea inner;
    private SeriesGroup group;

    LinkedHitArea(SeriesGroup group)
    {
        super(group.owner);
        this.group = group;
        inner = new HitArea(canvas);
        // With this object as the inner area's parent, its fillPoints report this format's group
        // and item indices.
        inner.setParent(this, false);
    }

    final void renderItems(Canvas painter, SelectionHandle handle)
    {
        super.renderItems(painter, handle);
        inner.renderItems(painter, handle);
    }

    final Formattable getFormat()
    {
        return formatTarget;
    }

    final void resize(int count)
    {
        super.resize(count);
        inner.resize(formatTarget.isLinked() ? count : 0);
    }

    final void setOwner(LinkedFormat format)
    {
        formatTarget = format;
        inner.setFormat(format);
    }

    final void setInnerArea(int i, int x1, int y1, int x2, int y2)
    {
        inner.setArea(i, x1, y1, x2, y2);
    }

    public final void delete()
    {
        formatTarget.delete();
    }

    public final void fillPoints(int indexes[])
    {
        indexes[0] = formatTarget.getGroupIndex();
        indexes[1] = formatTarget.getItemIndex();
    }

    public final void visit(CellRegion region)
    {
        for(int i = size(); i-- > 0;)
            SelectionHandle.drawBounds(region, rectAt(i), false, true);

    }

    public final short getType()
    {
        return 23;
    }
}
