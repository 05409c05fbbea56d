/*
 * Adds no members to RecordBase and acts only as a marker type.
 */
package app.render;

public abstract interface RecordMarker extends RecordBase {
}
