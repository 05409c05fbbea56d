/*
 * Memberless type for the handles getHandle returns and bindHandle takes.
 */
package app.render;

public interface Token {

}
