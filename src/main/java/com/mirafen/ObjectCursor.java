package com.mirafen;

/**
 * Walks the drawing objects of a sheet.
 */
public class ObjectCursor
{
    ObjectList objects;
    public GRObject current;

    public ObjectCursor(ObjectList objects)
    {
        this.objects = objects;
    }

    public final boolean first()
    {
        current = objects.head;
        return skipDeleted();
    }

    public final boolean next()
    {
        // Call only after first, begin or next returned true; with current null this throws
        // NullPointerException.
        current = current.nextSibling;
        return skipDeleted();
    }

    /**
     * Objects deleted but not yet taken out of the list are passed over.
     */
    private final boolean skipDeleted()
    {
        while (current != null && current.m_bDeleted)
            current = current.nextSibling;
        return current != null;
    }

    /**
     * No list is set yet; begin has to come before first or next.
     */
    public ObjectCursor()
    {
    }

    /**
     * Walks objects from the first; false when there is none.
     */
    public final boolean begin(ObjectList objects)
    {
        this.objects = objects;
        return first();
    }
}
