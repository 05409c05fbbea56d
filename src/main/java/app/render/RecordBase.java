package app.render;

/**
 * Marks the objects that stand for a drawing record.
 */
public interface RecordBase {
}
