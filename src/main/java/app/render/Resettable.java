package app.render;

/**
 * Marks the drawing parts that are set up once and used again for each block.
 */
public interface Resettable {
}
