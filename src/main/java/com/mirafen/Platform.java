package com.mirafen;

/**
 * What the views do differently on the platform they run on.
 */
final class Platform
{
    /**
     * Whether a view that does not have the focus keeps showing its selection, as Mac OS views
     * do; elsewhere only the active view shows it.
     */
    static boolean isSelectionAlwaysShown()
    {
        // Read on each call; a missing os.name counts as not Mac.
        return System.getProperty("os.name", "").startsWith("Mac");
    }
}
