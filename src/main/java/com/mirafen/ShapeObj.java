package com.mirafen;

import com.mirafen.d.aE;
import com.mirafen.d.al;
import com.mirafen.m.bq;
import com.mirafen.m.dc;

/**
 * Represents a shape Object
 * <br>
 * Contains Methods related to Shape, Chart & PictureShape.
 */
public class ShapeObj {
    
    protected GRObject grObject;
    /**
     * The no-argument constructor leaves grObject null, so methods using it throw
     * NullPointerException until a subclass sets it.
     */
    int type = 3;
    
    ShapeObj() {
    }
    
    ShapeObj(GRObject shapeImp, short type) {
        grObject = shapeImp;
        this.type = type;
    }
    
    GRObject grObject() {
        return grObject;
    }
    
    /**
     * Gets method of Format Object.
     * @return the Shape Format
     */
    public ShapeFormat getFormat() throws Exception
    {
        // Each call builds a new ShapeFormat around grObject.getFormat() and passes this shape's
        // type.
        return new ShapeFormat(grObject.getFormat(), (short) type);
    }

    /**
     * Sets method of Format Object.
     */
    public void setFormat()
    {
        grObject.setFormat();
    }
    
    /**
     * Returns the X-Coordinate of the left-most point.
     * @return the X-Coordinate
     */
    public double getLeft()
    {
        // Requires the shape's bounds object to be a dc; the other coordinate getters make the
        // same cast.
        return ((dc)grObject.getShape().c()).a();
    }

    /**
     * Returns the X-Coordinate of the right-most point.
     * @return the X-Coordinate
     */
    public double getRight()
    {
         return ((dc)grObject.getShape().c()).b();
    }

    /**
     * Returns the Y-Coordinate of the top-most point.
     * @return the Y-Coordinate
     */
    public double getTop()
    {
        return ((dc)grObject.getShape().c()).c();
    }

    /**
     * Returns the Y-Coordinate of the bottom-most point.
     * @return the Y-Coordinate
     */
    public double getBottom()
    {
        return ((dc)grObject.getShape().c()).d();
    }

    /**
     * Sets the shape position.
     * @param left the left coordinate
     * @param top the top coordinate
     * @param right the right coordinate
     * @param bottom the bottom coordinate
     */
     public void setPosition(double left, double top, double right, double bottom)
     throws Exception
     {
         dc bounds = (dc) grObject.getShape().c();
         // The bounds are changed in place and then handed back through a(bounds), so the shape
         // receives the new position through its setter.
         bounds.a_(left, top, right, bottom);
         grObject.getShape().a(bounds);
     }

     /**
     * Returns the current position of the shape.
     * @return ShapePos
     */
    public ShapePos getPos()
    {
        GRObjectPos pos = grObject.getPos();
        return new ShapePos(pos);
    }

    /**
     * Returns the ShapeObj next to this object.
     */
    public ShapeObj getNextShapeObj()
    {
        GRObject gr = grObject.getNextObject();
        // Returns null at the end of the chain.
        if (gr == null)
            return null;
        return getNextShapeObj(gr);
    }

    /**
     * This method returns the ShapeObj from the shapeImpl obtained from GRObject
     */
    protected static ShapeObj getNextShapeObj(GRObject gr)
    {
        // al implementations become PictureShape with type 3. bq implementations become
        // ChartShape, which requires gr to be a GRChart. Anything else becomes a plain ShapeObj
        // with type -1.
        aE shapeImpl = gr.getShapeImpl();
        
         //check if it holds image data
        if (shapeImpl instanceof al)
            return new PictureShape(gr, (short) 3);

        //check if it is a chart
        if (shapeImpl instanceof bq)
        {
            bq.a chartImpl = ((GRChart) gr).getFcChart();
            return new ChartShape(chartImpl);
        }

        if (shapeImpl instanceof bq)
        {
            bq.a chartImpl = ((GRChart) gr).getFcChart();
            return new ChartShape(chartImpl);
        }

       return new ShapeObj(gr, (short) -1);
    }


    /**
     * This method returns ShapeObj from GRObject
     * @param gr GRObject
     * @return the corresponding ShapeObject
     **/
     public ShapeObj getShapeObjFromGRObject(GRObject gr)
     {
         // Null in gives null out; this shape's own grObject is not used.
         if (gr == null)
         return null;
        return getNextShapeObj(gr);
    }
    
     /**
     * Returns the name of the shape.
     * @return name
     */
     public String getName()
     {
         return grObject.getName();
     }
}
