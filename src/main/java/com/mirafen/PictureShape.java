/*
 * Picture shape that reads image bytes from the shape implementation of its GRObject. Both getters
 * work only when that implementation is an al and throw otherwise.
 */
package com.mirafen;

import com.mirafen.d.aE;
import com.mirafen.d.al;
import com.mirafen.e.a;

/**
 * Represents a picture
 * <br>
 */
public class PictureShape extends ShapeObj {
        
    PictureShape(GRObject shapeImp, short type) {
        super(shapeImp, type);
    }
    
    GRObject grObject() {
        return grObject;
    }
    
    public byte[] getPictureData() throws Exception {
        aE shapeImpl = grObject.getShapeImpl();
         //check if it holds image data
        if (shapeImpl instanceof al)
            return ((al)shapeImpl).r();
        // A generic Exception signals that the shape holds no image data.
        throw new Exception("No image found");

    }

    public int getPictureType() throws Exception {
        aE shapeImpl = grObject.getShapeImpl();
         //check if it holds image data
        if (shapeImpl instanceof al)
            return a.b(((al)shapeImpl).r(), 0);
        // Same failure as getPictureData when the implementation is not an al.
        throw new Exception("No image found");
    }
}
