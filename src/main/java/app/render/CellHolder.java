/*
 * Marker interface that adds no members to its parent.
 */
package app.render;

public interface CellHolder extends com.mirafen.util.TransientNode {

}
