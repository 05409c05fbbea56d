/*
 * Marker interface that adds no members to Resettable; Sheet implements it.
 */
package app.sheet;

import app.render.Resettable;

public interface Drawable extends Resettable {

}
