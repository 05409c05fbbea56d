/*
 * Marker interface with no members, so implementers provide nothing.
 */
package app.sheet;

public interface Paintable {
}
