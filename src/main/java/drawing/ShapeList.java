/*
 * Keeps a growable list of Bounds plus one width value; setBounds grows the list on demand and
 * overwrites the entry at the given index.
 */
package drawing;

import com.mirafen.util.ObjectArrayList;

/**
 * List of Bounds items (the lights) and the base light, width, that lights every face.
 */
public class ShapeList
{
    /**
     * The element class is loaded once, cached in the static boundsClass, and then shared by every
     * list.
     */
    private ObjectArrayList items = new ObjectArrayList(boundsClass == null ? (boundsClass = loadClass(Bounds.class.getName())) : boundsClass);
    private float width;
    static Class boundsClass;

    public final float getWidth()
    {
        return width;
    }

    public final void setWidth(float width)
    {
        this.width = width;
    }

    public final Bounds getItem(int index)
    {
        return (Bounds)items.getAt(index);
    }

    public final int getCount()
    {
        return items.size();
    }

    public final boolean hasItems()
    {
        return getCount() > 0;
    }

    /**
     * Lights up to index are added when missing.
     */
    public final void setBounds(int index, float leftExtent, float rightExtent, float baseline, float elevation)
    {
        // Appends fresh Bounds until the index is valid; for example, index 2 on an empty list
        // adds three.
        while (getCount() <= index)
            items.add(new Bounds());
        Bounds bounds = getItem(index);
        bounds.setValues(leftExtent, rightExtent, baseline, elevation);
    }

    /**
     * Turns a missing class into NoClassDefFoundError, an unchecked error that a field initializer
     * is allowed to throw.
     */
    private static final Class loadClass(String name)
    {
        try
        {
            return Class.forName(name);
        }
        catch (ClassNotFoundException e)
        {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }
}
