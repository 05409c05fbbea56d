/*
 * Declares an interface with no members, so implementing it adds no methods.
 */
package app.render;

public interface RenderHook
{
}
