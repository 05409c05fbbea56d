/*
 * Holds one line's character span and size figures, bound for life to the TextLayout given at
 * construction.
 */
package app.format;

public class LineInfo {
  public int start;
  public int end;
  public int gapCount;
  public int ascent;
  public int width;
  public int height;
  public boolean endsWithBreak;
  private final TextLayout owner;

  public final String toString() {
	return super.toString();
  }

  public LineInfo(TextLayout r) {
	this.owner = r;
  }
}
