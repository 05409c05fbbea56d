package app.render;

/**
 * Marks a chart object that a paint pass renders onto a canvas: the chart surface and the chart
 * core it paints. It declares nothing; painting goes through the objects' own classes.
 */
public interface RenderTarget {
}
