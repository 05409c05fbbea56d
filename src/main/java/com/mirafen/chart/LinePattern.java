package com.mirafen.chart;

/**
 * A chart line pattern under its two codes: the line style a BorderStyle keeps (1 solid, 3 dash,
 * 6 dot, 7 dash-dot, 8 dash-dot-dot, 255 none, as LineFormat.scopeFor reads them) and the pattern
 * number of the .xls line format (0 solid to 4 dash-dot-dot, 5 none, 6 to 8 the grey fills).
 */
final class LinePattern
{
  /**
   * A pattern's place in the array is its native code; native codes 6 to 8 share the solid style
   * 1.
   */
  private static final LinePattern[] patterns =
  {
    new LinePattern(1, 0), new LinePattern(3, 1), new LinePattern(6, 2), new LinePattern(7, 3),
    new LinePattern(8, 4), new LinePattern(255, 5), new LinePattern(1, 6), new LinePattern(1, 7),
    new LinePattern(1, 8)
  };

  private final short code;
  private final short nativeCode;

  private LinePattern(int code, int nativeCode)
  {
    this.code = (short)code;
    this.nativeCode = (short)nativeCode;
  }

  /**
   * Unknown pattern numbers read as solid.
   */
  static LinePattern fromNativeCode(short nativeCode)
  {
    // Negative numbers and numbers past 8 give solid.
    return nativeCode >= 0 && nativeCode < patterns.length ? patterns[nativeCode] : patterns[0];
  }

  /**
   * The first pattern drawn with the style; the dash styles' second codes (2, 4, 5, 9) and unknown
   * styles fall back as LineFormat.scopeFor folds them.
   */
  static LinePattern fromCode(int code)
  {
    final short folded = LineFormat.scopeFor((short)code).getCode();
    // 255 is matched as it stands, since scopeFor folds it to solid. Solid style 1 finds native
    // code 0 first, never 6 to 8.
    for (int i = 0; i < patterns.length; i++)
      if (patterns[i].code == (code == 255 ? 255 : folded))
        return patterns[i];
    return patterns[0];
  }

  short getCode()
  {
    return code;
  }

  short getNativeCode()
  {
    return nativeCode;
  }
}
