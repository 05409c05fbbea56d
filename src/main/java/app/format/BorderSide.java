package app.format;

/**
 * A side of a cell's border; the sides are told apart by identity.
 */
public final class BorderSide {
}
