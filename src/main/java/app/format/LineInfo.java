package app.format;

/**
 * start and end are inclusive character indexes, as FontTable reads them.
 */
public class LineInfo {
  public int start;
  public int end;
  public int length;
  public int ruleIndex;
  public int width;
  public int height;
  public boolean hardBreak;
  private final LineStroke owner;

  public final String toString() {
	return super.toString();
  }

  public LineInfo(LineStroke r) {
	this.owner = r;
  }
}
