package app.render;

/**
 * A kind of chart object; the kinds differ only by identity.
 */
public final class ChartObjectKind {
}
