package app.render;

/**
 * Makes the ImageCache entry of an index on its first request.
 */
interface CacheEntryFactory {
    /**
     * The result is kept, so later requests for the index get the same entry.
     */
    CacheEntry create();
}
