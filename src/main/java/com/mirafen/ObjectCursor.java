package com.mirafen;

import com.mirafen.util.ObjectList;

/**
 * Walks the drawing objects of a sheet.
 */
public class ObjectCursor
{
    ObjectList objects;
    int index;
    public GRObject current;

    public ObjectCursor(ObjectList objects)
    {
        this.objects = objects;
    }

    public final boolean first()
    {
        index = -1;
        return next();
    }

    public final boolean next()
    {
        if (++index >= objects.size)
        {
            current = null;
            return false;
        }
        current = (GRObject) objects.items[index];
        return true;
    }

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
