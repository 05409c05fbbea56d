package app.format;

/**
 * Kind of the entries in the spatial index; a search may be limited to the entries of one kind.
 */
public class NodeType {
}
