package app.format;

/**
 * What a fill is made of (none, a pattern, a picture...); the kinds differ only by identity.
 */
public final class FillKind {
}
