/*
 * Hyperlink wrapper around one bW object. Getters read straight from that object, while every
 * setter first passes it through c.a and then calls a method on the result. The int constants 0 to
 * 5 are the type codes used by getType and setType.
 */
package com.mirafen;

import com.mirafen.m.b.c;
import com.mirafen.m.bW;
import com.mirafen.m.dr;

/**
 * Represent a Hyperlink
* <br>
 */
public class HyperLink {
    /**
     * Link type codes accepted by setType and returned by getType.
     */
    public static final int kRange = 0;
    public static final int kURLAbs = 1;
    public static final int kURLRel = 2;
    public static final int kFileAbs = 3;
    public static final int kFileRel = 4;
    public static final int kNet = 5;
    
    // data members
    private bW link;
    
    /** Creates a new instance of HyperLink */
    HyperLink(bW linkImpl) {
        link = linkImpl;
    }
    
    //friendly
    bW link() {
        return link;
    }
    
        
    public int getType() {
        return link.a();
    }
    
    public void setType(int type) {
        // Writes go through c.a(link) rather than the link itself, unlike the getters, which call
        // link directly.
        c.a(link).a(type);
    }
    
    public String getLinkString() {
        return link.b();
    }
    
    public void setLinkString(String link) {
        // this.link is named in full because the parameter called link hides the field.
        c.a(this.link).e(link);
    }
    
    public String getToolTipString() {
        return link.c();
    }
    
    protected void setToolTip(String tooltip) {
        c.a(link).d(tooltip);
    }
    
    public String getRange() {
        return link.d();
    }
    
    public void setRange(int row1, int col1, int row2, int col2) {
        // Both corner cells are put into a single dr, with the first pair given before the second.
        c.a(link).b(new dr(row1, col1, row2, col2));
    }
    
}
