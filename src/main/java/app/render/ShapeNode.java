/*
 * Shape content of kind 1 whose type is chosen at construction and drives its default properties.
 * Types 3 and 4 copy their geometry defaults into the properties as soon as the type is set.
 * applyProperties later writes type-dependent flags and two palette colours, and it gives type 9
 * its geometry and path defaults at that point. Copies carry over width, height and name on top of
 * what the base copies.
 */
package app.render;

import app.format.Palette;

/**
 * Shape with a width, a height and a name, and default properties chosen by its type.
 */
public class ShapeNode extends CellContent {

    protected ShapeNode( ShapeNode n, com.mirafen.util.Scope scope ) {
        super( n, scope);
    }

    public ShapeNode( PaintOptions saveStyle, CellStorage coordinates, short type ) {
        // Kind is always 1 here, and the type is applied after the base constructor has run.
        super( saveStyle, coordinates, (short) 1);
        setType( type);
    }

    public ShapeNode( PaintOptions saveStyle, int id, CellList parent, short type,
                      com.mirafen.util.LoadContext d ) throws com.mirafen.util.FormatException {
        super( saveStyle, id, parent, (short) 1, d);
        setType( type );
    }

    final protected com.mirafen.util.TransientNode createCopy( com.mirafen.util.Scope scope ) {
        return new ShapeNode( this, scope);
    }

    protected final void copyFrom( com.mirafen.util.Copyable src, com.mirafen.util.Scope scope ){
        // Base state is copied first, then the three fields held only by this class.
        super.copyFrom( src, scope);
        ShapeNode z = (ShapeNode) src;
        width = z.width;
        height = z.height;
        name = z.name;
    }

    public final void applyProperties(){
        // Palette indices 0 and 1 supply the colours used below. The palette is reached through
        // the owner's workbook view, so owner must already be set.
        Palette palette = owner.workbook.view.getModel();

        // Type 3 has no case and falls to the default block. Type 2 sets property 324 to 4
        // directly, while type 9 takes its default through setDefaults. Type 4 is the only case
        // that leaves flag 188 unset.
        switch (type) {
            case 2 :
                setFlag( (short) 188, true);
                setProperty( (short) 324, 4);
                setFlag( (short) 383, false);
                setFlag( (short) 443, false );
                setProperty( (short) 448, ObjectUtils.fromIndex( palette, 0));
                setFlag( (short) 507, true );
                break;

            case 4 :
                setProperty( (short) 385, ObjectUtils.fromIndex( palette, 1));
                setProperty( (short) 448, ObjectUtils.fromIndex( palette, 0));
                setProperty( (short) 447, 0x00100010);
                setProperty( (short) 959, 0x00020002);
                break;

            case 9 :
                setFlag( (short) 188, true);
                setProperty( (short) 385, ObjectUtils.fromIndex( palette, 1));
                setProperty( (short) 448, ObjectUtils.fromIndex( palette, 0));
                setDefaults();
                break;

            case 19 :
                setFlag( (short) 188, true);
                setProperty( (short) 385, ObjectUtils.fromIndex( palette, 1));
                setProperty( (short) 447, 0x00100000 );
                setProperty( (short) 448, ObjectUtils.fromIndex( palette, 0));
                break;

            default :
                setFlag( (short) 188, true );
                setProperty( (short) 385, ObjectUtils.fromIndex( palette, 1));
                setProperty( (short) 448, ObjectUtils.fromIndex( palette, 0));
        }
    }

    private void setType( short type ) {
        this.type = type;
        // Only types 3 and 4 get their geometry here; type 9 gets it later in applyProperties.
        if (type == 3
                || type == 4)
            initGeometry();
    }

    /**
     * The geometry box of the shape's path, 21600 by 21600 units unless a property says otherwise,
     * is stated in the shape's own properties.
     */
    private void initGeometry() {
        // Each default is read and written back as the shape's own value.
        setRaw( (short) 322, getDefault( (short) 322 ));
        setRaw( (short) 323, getDefault( (short) 323 ));
    }

    /**
     * A free form starts with the default geometry box and path kind, which its points then fill.
     */
    private void setDefaults() {
        initGeometry();
        setRaw( (short) 324, getDefault( (short) 324 ));
    }

    public final void setWidth( short width ) {
        this.width = width;
    }

    public final short getWidth() {
        return width;
    }

    public final void setHeight( short height ) {
        this.height = height;
    }

    public final short getHeight() {
        return height;
    }

    public final void setName( String name ) {
        this.name = name;
    }

    public final String getName() {
        return name;
    }

    /**
     * Kept as shorts, so sizes above 32767 cannot be stored.
     */
    private short width;
    private short height;

    private String name;
}
