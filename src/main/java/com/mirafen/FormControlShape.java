/*
 * Form control shape that passes cell range, cell link and text changes to the underlying shape
 * implementation held by the inherited grObject. The range and link setters cast that
 * implementation to bw first.
 */
package com.mirafen;

import com.mirafen.m.bw;

/**
 * Represents a form control.
 * <br>
 * Contains Methods related to CheckBox, List Box..
 */
public class FormControlShape extends ShapeObj {
    
    public final static short CheckBox = 11;
    public final static short ListBox = 18;
    public final static short CombBox=20;
    
    public void setCellRange(String cellRange)
    {
       // If the implementation is not a bw, the cast throws ClassCastException before anything is
       // stored; setCellLink casts the same way.
       bw shapeImp = (bw)grObject.getShapeImpl();       
       shapeImp.f(cellRange);             
    }
    
    public void setCellLink(String cellLink)
    {
       bw shapeImp = (bw)grObject.getShapeImpl();
       shapeImp.e(cellLink);       
    }

    public String getText() {
        return grObject.getShapeImpl().ae();
    }

    public void seText(String value) {
         grObject.getShapeImpl().d(value);
         // This second call follows every text update, so it runs even when the stored text did
         // not change.
         grObject.getShapeImpl().j.b().b(1);
    }

}
