/*
 * Declares no members and serves only as a type, which SheetEngine implements.
 */
package app.format;

public abstract interface Markable
{
}
