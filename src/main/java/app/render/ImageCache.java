/*
 * Maps integer indices to entries in a map held as a load context, and calls the factory only the
 * first time an index is requested.
 */
package app.render;

import java.util.HashMap;
import java.util.Map;

/**
 * Per-holder cache of entries keyed by index and created on first request.
 */
class ImageCache {

    ImageCache() {
        cache = new HashMap();
    }

    static final boolean hasCache( com.mirafen.util.LoadContext host ) {
        return host.getContext() instanceof ImageCache;
    }

    /**
     * The host's context must be an ImageCache, which hasCache checks; otherwise the cast fails.
     * Asking twice for index 5 returns the same entry, created once.
     */
    static final CacheEntry getOrCreate( CacheEntryFactory doc, int index, com.mirafen.util.LoadContext host ) {
        ImageCache cache = (ImageCache) host.getContext();
        Integer id = new Integer( index);

        CacheEntry entry = (CacheEntry) cache.cache.get( id );
        if (entry == null)
            cache.cache.put( id, entry = doc.create());

        return entry;
    }


    final private Map cache;
}
