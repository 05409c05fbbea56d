/*
 * Listener subtype that declares no members of its own.
 */
package app.render;

public interface Notifiable extends com.mirafen.util.Listener {
}
