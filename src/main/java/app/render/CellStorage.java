package app.render;

/**
 * A shape's cell anchor; the program supplies it through the object factory and the codec.
 */
public interface CellStorage extends com.mirafen.util.TransientNode {
}
