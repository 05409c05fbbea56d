package app.render;

/**
 * A value that ImageCache keeps for a holder.
 */
interface CacheEntry {
}
