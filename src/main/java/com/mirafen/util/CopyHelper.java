package com.mirafen.util;

/**
 * Static helpers of the copy model.
 */
public final class CopyHelper
{
    /**
     * Lets a node that is no longer used give up what it holds; null is ignored.
     */
    public static void release(TransientNode node, Scope scope)
    {
        // The scope is not used here; a null node does nothing.
        if (node != null)
            node.release2();
    }
}
