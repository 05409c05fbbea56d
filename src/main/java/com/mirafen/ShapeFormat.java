package com.mirafen;

import com.mirafen.m.dc;
import com.mirafen.m.de;

/**
 * This class represents a shape format
 * 
 */
public class ShapeFormat {
    private de shapeImp ;
    /**
     * The default of 3 is always replaced by the constructor argument.
     */
    int type = 3;
    
    /**
     * This value means that moving or resizing cells does not affect the chart's position or size.
     **/
    public final static int PlacementFreeFloating = 0;
    /**
     * This value means the chart is moved with cells, but its size remains constant.
     **/
    
    public final static int PlacementMove = 1;
    /**
     * This value means the chart is moved and sized with cells.
     **/
    public final static int PlacementMoveAndSize = 2;
    
    ShapeFormat(de shapeImp, short type)
    {
        this.shapeImp = shapeImp;
        this.type = type;
    }

    de shapeImp() {
        return shapeImp;
    }

    /**
     * Gets method of Placement style.
     */
    public int getPlacementStyle()
    {
        // Maps the stored dc value to a Placement constant; any other value yields -1.
        dc.a placment = shapeImp.e().a();
        if (placment == dc.a)
            return PlacementFreeFloating;
        else if (placment == dc.b)
            return PlacementMove;
         else if (placment == dc.c)
            return PlacementMoveAndSize;
        else
            return -1;
    }

    /**
     * Sets method of Placement style.
     * @param placement this can be PlacementFreeFloating/PlacementMove/PlacementMoveAndSize
     */
    public void setPlacementStyle(int placement)
    {
        // Values other than the three Placement constants leave the placement unchanged.
        if (placement == PlacementFreeFloating)
            shapeImp.e().a(dc.a);
        else if (placement == PlacementMove)
            shapeImp.e().a(dc.b);
        if (placement == PlacementMoveAndSize)
            shapeImp.e().a(dc.c);
    }
}
