/*
 * Compares one fixed searched item with the slot at a position; negative means the item sorts
 * first.
 */
package app.numeric;

public interface IndexProbe {
    int compareAt(int position);
}
