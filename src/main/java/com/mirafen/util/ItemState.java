package com.mirafen.util;

/**
 * Mutable state passed to compareWith: a kind code, an owning context and an active flag.
 */
public class ItemState
{
    public short kind;
    public ThreadContext owner;
    public boolean active = true;

    public ItemState( ThreadContext owner )
    {
        this();
        this.owner = owner;
    }

    public ItemState()
    {}

    public final void reset()
    {
        // Sets kind to 1. The default constructor leaves kind at 0, so reset does not restore the
        // constructed state.
        kind = 1;
    }
}
