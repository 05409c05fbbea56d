package com.mirafen;

/**
 * This class stores the position of a shape.
 * <p>
 */
public class ShapePos {
    /**
     * Getters read pos on every call instead of copying values at construction.
     */
    GRObjectPos pos;

     ShapePos(GRObjectPos pos)
     {
         this.pos = pos;
     }

     /**
     * Returns the left X coordinate of the shape.
     * @return left
     */
     public final double getX1()
     {
         return pos.getX1();
     }

     /**
     * Returns the right X coordinate of the shape.
     * @return right
     */
     public final double getX2()
     {
         return pos.getX2();
     }

    /**
     * Returns the top Y coordinate of the shape.
     * @return top
     */
    public final double getY1()
    {
         return pos.getY1();
    }

    /**
     * Returns the bottom Y coordinate of the shape.
     * @return bottom
     */
    public final double getY2()
    {
         return pos.getY2();
    }     
}
