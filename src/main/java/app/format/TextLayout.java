/*
 * Lays out and draws a cell's styled text. It splits the text into lines by hard breaks, by word
 * wrap or by character clusters, and records each line's span, width, height, gap count and ascent
 * in LineInfo slots. It then paints them horizontally, as stacked-cluster columns, turned a
 * quarter turn, or along an arbitrary angle. Measuring and drawing share state: layoutAt fills the
 * lines array, measureLayout fills the cached size and extents, and draw reads both; the lines are
 * rebuilt only when flags are raised or the DPI or available size changes. The public entry points
 * layoutRuns, layoutFormatted and drawRuns take a single-line fast path for plain text, and
 * otherwise load a reusable CellFormat2 and go through layoutContext, which either measures into a
 * Margins or draws.
 */
package app.format;

import com.mirafen.CellException;
import com.mirafen.DF;
import com.mirafen.util.CharBuffer;
import com.mirafen.util.NumberFormatSection;
import com.mirafen.util.TransientNode;
import com.mirafen.util.Copyable;
import com.mirafen.util.ThreadContext;
import com.mirafen.util.BaseValue;
import com.mirafen.util.Scope;
import com.mirafen.util.CodePageUtil;

public class TextLayout extends BaseValue {
	/**
	 * Sheet that computes the word flags when present; when it is null the code page's FontTable
	 * computes them instead.
	 */
	private DF sheet;
	/**
	 * Dirty bits. Any nonzero value makes layoutChanged report a change; layoutAt clears them and
	 * addFlags sets them. The constructor starts them at 79 so the first measure or draw lays out.
	 */
	private int flags;

	/**
	 * Reads the text of the current layout, so it follows whichever of rootLayout or copyLayout is
	 * active.
	 */
	private CharBuffer getText() {
		return layout.getText();
	}
	/**
	 * DPI values seen at the last layoutAt, from startOf and endOf; a change in either forces a
	 * new layout.
	 */
	private int savedStart;
	private int savedEnd;
	/**
	 * Available width and height of the last layout, stored after the swap done for modes 2 and 3,
	 * so layoutChanged compares like with like.
	 */
	private int anchorX;
	private int anchorY;
	/**
	 * Number of filled slots in lines. While lines are being built it can be smaller than
	 * lines.length, since addLine grows the array in steps of ten.
	 */
	private int count;
	/**
	 * Buffer reused by FontTable.indicesFor when there is no sheet.
	 */
	private int[] wordFlags = null;
	/**
	 * Per-line results of the last layout; lineInfo lets the builders reuse these objects in later
	 * layouts.
	 */
	private LineInfo[] lines;
	private FontTable fontTable = null;
	/**
	 * Format being laid out. layoutAt resets it to rootLayout, and copy may point it at
	 * copyLayout.
	 */
	CellFormat2 layout;
	CellFormat2 rootLayout;
	/**
	 * This instance's own copy of another instance's copyLayout, made in copy.
	 */
	CellFormat2 copyLayout;
	short formatMode;
	/**
	 * Set only when the low 11 bits of formatBits equal 50 and formatMode is nonzero. It widens
	 * what isPlainText rejects and lets word flag 0x20000000 trigger the FontTable line-break
	 * pass.
	 */
	boolean legacyWrap;
	/**
	 * Key characters of the formatter's grouping and decimal parts, copied in the constructor.
	 */
	char hAlign;
	char vAlign;
	int formatBits;
	/**
	 * Uses the plain setFont only at zoom 100 with the vertical DPI equal to the screen DPI, and
	 * the scaled form otherwise. Without a canvas it sets the host's font, so host measurements
	 * follow the same style.
	 */
	private void applyStyle(Canvas g, Style style) {
		if (g != null) {
			if ((g.getZoom() == 100) && (g.getDpiY() == g.getScreenDpi()))
				g.setFont(style);
			else
				g.setFont(style, g.getZoom(), g.getScaledHeight());
		} else if (host != null)
			host.setFontSpec(style, null, host.getZoom(), host.getDpi());
	}
	private Style styleAtRun(int run) {
		return layout.getStyleAt(run);
	}
	/**
	 * Maps a character index to its style run, then to that run's style.
	 */
	private Style styleOf(int index) {
		return styleAtRun(layout.runIndexAt(index));
	}
	private void applyStyleAt(Canvas g, int startIndex) {
		applyStyle(g, styleOf(startIndex));
	}
	/**
	 * Packs two ints into a long with high in the upper 32 bits. Measurements put height high and
	 * width low; for example pack(12, 40) is 12 << 32 | 40.
	 */
	private long pack(int high, int low) {
		long result = high;
		result <<= 32;
		result |= ((long) low);
		return result;
	}
	private int highOf(long p) {
		return (int) (p >> 32);
	}
	private int lowOf(long p) {
		// Masking and then narrowing to int keeps the lower 32 bits, the width half of a
		// measurement.
		return (int) (p & 0xffffffff);
	}

	// Returns (last index on the line, index where the next line starts). The last index excludes break characters.
	private long scanLine(CharBuffer text, int start, int[] wordFlags) {
		// end starts at start, so a line that is only a break still reports its first index rather
		// than start - 1.
		int end = start;
		boolean allowBreak = true;
		for (int i = start; i < text.length; i++) {
			// A CR ends the line and swallows one following LF as a pair; the LF branch below does
			// the same for LF then CR.
			if ((int) text.charAt2(i) == 13) {
				if (i > start) {
					end = i - 1;
				}
				if ((++i < text.length) && ((int) text.charAt2(i) == 10)) {
					i++;
				}
				return pack(end, i);
			} else if ((int) text.charAt2(i) == 10) {
				if (i > start) {
					end = i - 1;
				}
				if ((++i < text.length) && ((int) text.charAt2(i) == 13)) {
					i++;
				}
				return pack(end, i);
			} else {
				// Away from breaks the word flags decide. The scan stops before index i when the
				// previous character lacked 0x20000 and this one lacks 0x40000, and characters
				// flagged 0x100000 never move end, so trailing gaps stay off the line. For "ab cd"
				// with the space flagged 0x100000 and the flags stopping before 'c', the result is
				// pack(1, 3).
				int wf = wordFlags[i];
				if (!allowBreak && ((0x40000 & wf) == 0)) {
					return pack(end, i);
				}
				if ((wf & 0x100000) == 0) {
					end = i;
				}
				allowBreak = (wf & 0x20000) != 0;
			}
		}
		// Running off the end returns next equal to the text length, which callers treat as the
		// last word.
		return pack(end, text.length);
	}

	public final int indent() {
		return (layout) != null ? (layout.getStyles().getIndent()) : 0;
	}
	/**
	 * Distance from the line top to the baseline for the current font: the ascent plus the
	 * leading, or plus the indent in pixels when there is an indent. On the host path the indent
	 * is divided by 20 and rounded half up, so 50 adds 3.
	 */
	private int baselineY(Canvas g) {
		int ind = indent();
		int y;
		if (g != null) {
			y = g.getAscent();
			if (ind == 0) {
				y += g.getLeading();
			} else {
				y += g.toPixelY(ind);
			}
		} else {
			y = host.getAscent();
			if (ind != 0) {
				y += ((int) (ind / 20.0 + 0.5));
			}
		}
		return y;
	}
	/**
	 * Keeps the largest baselineY over the style runs between start and last, so mixed font sizes
	 * on one line share the deepest baseline. The last run's style is left applied.
	 */
	private int maxLineTop(Canvas g, int start, int last) {
		applyStyleAt(g, start);
		int y = baselineY(g);
		// lineEnd gives the last index of k's run, so each step jumps to the first index of the
		// next run.
		for (int k = start + 1; k <= last; k = (Math.min(last, lineEnd(k)) + 1)) {
			applyStyleAt(g, k);
			if (baselineY(g) > y) {
				y = baselineY(g);
			}
		}
		return y;
	}

	/**
	 * Finishes a layout. It trims lines to count, then for each line counts the characters flagged
	 * 0x100000 (the gaps that justification spreads space over) and stores the tallest baseline as
	 * its ascent.
	 */
	private void updateLines(Canvas g, int[] wordFlags) {
		if (wordFlags == null) {
			for (int i = 0; i < lines.length; i++)
				lines[i] = null;
			lines = null;
		} else if (count != lines.length) {
			LineInfo[] replace = new LineInfo[count];
			System.arraycopy(lines, 0, replace, 0, count);
			for (int i = 0; i < lines.length; i++)
				lines[i] = null;
			lines = replace;
		}
		for (int i = 0; i < lines.length; i++) {
			int b = lines[i].start;
			int e = lines[i].end;
			int numGaps = 0;
			while (b <= e) {
				if ((wordFlags[b] & 0x100000) != 0)
					numGaps++;
				b++;
			}
			lines[i].gapCount = numGaps;
			lines[i].ascent = maxLineTop(g, lines[i].start, lines[i].end);
		}
		// A single line is stretched to cover the whole text, including any trailing break or gap
		// characters the builders left out, and is measured again.
		if ((lines != null) && (lines.length == 1) && (lines[0] != null) && (lines[0].end != getText().length - 1)) {
			lines[0].end = getText().length - 1;
			long measure = measureAligned(g, lines[0].start, lines[0].end, wordFlags);
			lines[0].width = lowOf(measure);
			lines[0].height = highOf(measure);
		}
	}
	/**
	 * Returns the stored slot, or a fresh LineInfo when there is none. Builders call it with count
	 * to reuse objects from the previous layout.
	 */
	final LineInfo lineInfo(int i) {
		return ((lines == null) || (i < 0) || (i >= lines.length) || (lines[i] == null)) ? new LineInfo(this) : lines[i];
	}
	/**
	 * Appends at count. When there is no array it creates one of ten slots and resets count; when
	 * the array is full it grows by ten.
	 */
	private void addLine(LineInfo l) {
		if (lines == null) {
			lines = new LineInfo[10];
			count = 0;
		} else if (count >= lines.length) {
			LineInfo[] replace = new LineInfo[lines.length + 10];
			System.arraycopy(lines, 0, replace, 0, lines.length);
			lines = replace;
		}
		lines[count++] = l;
	}
	/**
	 * Commits l as a finished line, then returns the next slot reset to an empty span at start.
	 * That index's style is applied so that later measurements use it.
	 */
	private LineInfo startLine(Canvas g, LineInfo l, int start) {
		addLine(l);
		LineInfo line = lineInfo(count);
		applyStyle(g, styleOf(start));
		line.end = start;
		line.start = start;
		line.width = 0;
		line.height = 0;
		line.gapCount = 0;
		line.endsWithBreak = false;
		return line;
	}
	/**
	 * Created on first use from formatBits and kept for later calls.
	 */
	final FontTable fontTable() {
		if (fontTable == null)
			fontTable = FontTable.getInstanceById(formatBits);
		return fontTable;
	}

	/**
	 * Per-character break flags that drive scanLine, nextUnflagged, nextFlagged and the justify
	 * code. The sheet computes them when present; otherwise the FontTable fills the reusable
	 * wordFlags buffer.
	 */
	private int[] getWordFlags(CharBuffer text) {
		if (sheet != null)
			return sheet.computeIndices(text);
		else {
			wordFlags = fontTable().indicesFor(wordFlags, text);
			return wordFlags;
		}
	}
	/**
	 * Returns the first index after start whose flag lacks 0x200000, or the text length. Callers
	 * subtract one to get the last index of the cluster that starts at start.
	 */
	private int nextUnflagged(int start, int[] wordFlags) {
		int end = getText().length;
		for (int i = start + 1; i < end; i++) {
			if ((wordFlags[i] & 0x200000) == 0)
				return i;
		}
		return end;
	}
	/**
	 * Last index of the style run containing start. For the final run, or when there are no runs,
	 * it returns the text length (one past the last index), so callers clamp it with Math.min.
	 */
	private int lineEnd(int start) {
		if (layout.getStyleCount() == 0)
			return getText().length;
		int i = layout.runIndexAt(start);
		if (++i >= layout.getStyleCount())
			return getText().length;
		return layout.runStart(i) - 1;
	}
	private boolean isLockedStyle() {
		return (layout != null) && (layout.getStyles() != null) && (layout.getStyles().isLocked());
	}
	/**
	 * Horizontal DPI of the canvas, or the host's base value, kept as savedStart to detect changes
	 * in resolution.
	 */
	private int startOf(Canvas g) {
		if (g != null)
			return g.getDpiX();
		else if (host != null)
			return host.getBaseDpiX();
		else
			return 0;
	}
	private int endOf(Canvas g) {
		if (g != null)
			return g.getScreenDpi();
		else if (host != null)
			return host.getBaseDpiY();
		else
			return 0;
	}
	/**
	 * Width of length characters from start. Locked styles measure per character using the
	 * alignment mode; other styles measure the whole slice. Absent or empty text and non-positive
	 * lengths measure 0.
	 */
	private int measureSlice(Canvas g, CharBuffer text, int start, int length) {
		if ((text == null) || (text.buffer == null) || (text.length <= 0) || (length <= 0))
			return 0;
		if (g != null)
			if (isLockedStyle())
				return g.measureCharsAt(text.buffer, start, length, alignMode(g));
			else
				return g.measureText(text.buffer, start, length);
		else if (host != null)
			return host.width(text, start, length);
		else
			return 0;
	}
	/**
	 * The range is inclusive, so end = start - 1 gives a length of 0 and measures 0.
	 */
	private int measureRange(Canvas g, int start, int end) {
		CharBuffer text = getText();
		return measureSlice(g, text, start, ((end - start) + 1));
	}
	/**
	 * Full line height for the current font plus any indent, converted the same way as in
	 * baselineY.
	 */
	private int lineDescent(Canvas g) {
		int y;
		int ind = indent();
		if (g != null) {
			y = g.getLineHeight();
			if (ind != 0)
				y += g.toPixelY(ind);
		} else {
			y = host.getLineHeight();
			if (ind != 0)
				y += ((int) (ind / 20.0 + 0.5));
		}
		return y;
	}

	/**
	 * Sums run widths from start to last across style runs and keeps the tallest line height; the
	 * result is pack(height, width).
	 */
	private long measureLines(Canvas g, int start, int last) {
		int width = 0;
		int maxHeight = 0;
		for (int k = start; k <= last; k = Math.min(last, lineEnd(k)) + 1) {
			applyStyleAt(g, k);
			width += measureRange(g, k, Math.min(last, lineEnd(k)));
			maxHeight = Math.max(maxHeight, lineDescent(g));
		}
		return pack(maxHeight, width);
	}

	/**
	 * Measures mode 1 text, stacked one cluster per row. Each cluster's height adds to the column
	 * length, and the column breadth is the largest of each cluster's height and its width times
	 * 1.2, rounded. Two clusters of width 10 and height 12 give pack(12, 24).
	 */
	private long measureWrapped(Canvas g, int start, int last, int[] wordFlags) {
		int maxWidth = 0;
		int maxHeight = 0;
		int e;
		for (int k = start; k <= last; k = e + 1) {
			e = Math.min(nextUnflagged(k, wordFlags), last + 1) - 1;
			long measure = measureLines(g, k, e);
			int w = highOf(measure);
			int h = lowOf(measure);
			maxWidth += w;
			maxHeight = Math.max(maxHeight, Math.max((int) (h * 1.2 + 0.5), w));
		}
		return pack(maxHeight, maxWidth);
	}
	/**
	 * Orientation of the layout: 0 is drawn horizontally, 1 as stacked columns, 2 and 3 turned a
	 * quarter turn, and any other value along an angle. A rotated code page turns 1 into 4. Modes
	 * other than 0 and 1 fall back to 0 unless the canvas is smoothed or the host is scalable.
	 */
	private int alignMode(Canvas g) {
		int result = (layout != null) ? layout.getOrientation() : 0;
		if (rotated && (result == 1))
			result = 4;
		return ((result != 0) && (result != 1) && (!isTextFlagSet(g))) ? 0
				: result;
	}
	/**
	 * Rotation in degrees for the angled path. The rotated code page maps 91 to 90, and the result
	 * is 0 without smoothing or a scalable host.
	 */
	private int rotationCode(Canvas g) {
		int r = layout.getRotation();
		if (rotated && (r == 91))
			r = 90;
		return (isTextFlagSet(g)) ? r : 0;
	}
	/**
	 * Measures without truncating lines, so the full size of the text is reported.
	 */
	private long measureBox(Canvas g, int w, int h) {
		return measureLayout(g, w, h, false);
	}

	private long measureAligned(Canvas g, int start, int last, int[] wordFlags) {
		if (alignMode(g) != 1)
			return measureLines(g, start, last);
		return measureWrapped(g, start, last, wordFlags);
	}

	/**
	 * In mode 1 a line's length runs down the column, so line-length limits are checked against
	 * availH.
	 */
	private boolean exceedsWidth(Canvas g, int width, int availW, int availH) {
		if (alignMode(g) != 1)
			return width > availW;
		return width > availH;
	}
	private boolean reachesLimit(Canvas g, int width, int availW, int availH) {
		if (alignMode(g) != 1)
			return width == availW;
		return width == availH;
	}

	/**
	 * Layout without wrapping: one line per hard break, each ending just before the CR or LF. An
	 * empty line gets end = start - 1.
	 */
	private void buildLines(Canvas g, int availW, int availH, int[] wordFlags) {
		CharBuffer text = getText();
		int length = text.length;
		int start = 0;
		while (start < length) {
			int k = start;
			while ((k < length) && (text.buffer[k] != 10 && text.buffer[k] != 13)) {
				k++;
			}
			LineInfo line = lineInfo(count);
			line.start = start;
			line.end = (k - 1);
			long measure = measureAligned(g, start, k - 1, wordFlags);
			line.width = lowOf(measure);
			line.height = highOf(measure);
			line.endsWithBreak = k < length;
			line.gapCount = 0;
			addLine(line);
			// A CR LF or LF CR pair counts as one break; the k < length - 1 test keeps k + 1 in
			// range.
			if (k < length - 1) {
				if (text.buffer[k] == 10) {
					if (text.buffer[k + 1] == 13)
						k++;
				} else if ((text.buffer[k] == 13) && (text.buffer[k + 1] == 10)) {
					k++;
				}
			}
			start = k + 1;
		}
	}
	/**
	 * Character wrap without word wrap. The line grows cluster by cluster; a new line starts when
	 * the measured span exceeds the limit, and a line that exactly reaches the limit is closed at
	 * once.
	 */
	private void buildWrapLines(Canvas g, int availW, int availH, int[] wordFlags) {
		CharBuffer text = getText();
		long measure0 = measureAligned(g, 0, 0, wordFlags);
		LineInfo l = lineInfo(0);
		l.start = 0;
		l.end = 0;
		l.width = lowOf(measure0);
		l.height = highOf(measure0);
		l.endsWithBreak = false;
		l.gapCount = 0;
		// k is the last index of each cluster: after k++ moves to the next cluster's first index,
		// nextUnflagged(k) - 1 gives that cluster's end.
		for (int k = nextUnflagged(l.start, wordFlags) - 1; k < text.length; k = nextUnflagged(k, wordFlags) - 1) {
			long measure = measureAligned(g, l.start, k, wordFlags);
			if (exceedsWidth(g, lowOf(measure), availW, availH))
				l = startLine(g, l, k);
			l.end = k;
			l.width = lowOf(measure);
			l.height = highOf(measure);
			k++;
			// addLine is cleared when startLine has just committed the line, so the empty follower
			// is not appended at the end.
			boolean addLine = true;
			if (reachesLimit(g, lowOf(measure), availW, availH)) {
				addLine = false;
				l = startLine(g, l, k);
			}
			if (k >= text.length) {
				if (addLine)
					addLine(l);
				return;
			}
		}
	}
	/**
	 * Word wrap. Each word from scanLine is tried on the current line by measuring from the line
	 * start to the word's end; an overflowing word moves to a new line, or is split by clusters
	 * when char wrap is on. Hard breaks and lines filled exactly to the limit also close a line.
	 */
	private void buildWordWrap(Canvas g, int availW, int availH, int[] wordFlags) {
		CharBuffer text = getText();
		applyStyle(g, styleAtRun(0));
		LineInfo line = lineInfo(0);
		line.start = 0;
		line.end = 0;
		line.width = 0;
		line.height = 0;
		line.endsWithBreak = false;
		line.gapCount = 0;
		int start = 0;
		// lastBreak is true once the current line holds a word, so an overflowing word then starts
		// a new line instead of being forced onto this one.
		boolean lastBreak = false;
		while (true) {
			long firstWord = scanLine(text, start, wordFlags);
			int last = highOf(firstWord);
			int next = lowOf(firstWord);
			long measure = measureAligned(g, line.start, last, wordFlags);
			int width = lowOf(measure);
			int height = highOf(measure);
			// Example at availW 30 with 10-pixel characters on "ab cd", with the flags stopping
			// before 'c'. The first word gives last 1 and next 3, and 0..1 measures 20 and fits.
			// The next gives last 4; 0..4 measures 50 and overflows, so a line starts at 3 and the
			// word is retried alone at 20.
			if (exceedsWidth(g, width, availW, availH)) {
				if (lastBreak) {
					line = startLine(g, line, start);
					lastBreak = false;
					continue;
				}
				// Splits a lone word that is too wide. At least its first character is kept even
				// if it overflows, clusters are then added while the span fits, and the next line
				// starts right after the last kept index.
				if (layout.isCharWrap()) {
					// the word alone is too wide: break it between characters
					long m = measureAligned(g, line.start, line.start, wordFlags);
					line.end = line.start;
					line.width = lowOf(m);
					line.height = highOf(m);
					line.endsWithBreak = false;
					line.gapCount = 0;
					int k = nextUnflagged(line.start, wordFlags) - 1;
					while (k < text.length) {
						m = measureAligned(g, line.start, k, wordFlags);
						if (exceedsWidth(g, lowOf(m), availW, availH)) {
							break;
						}
						line.end = k;
						line.width = lowOf(m);
						line.height = highOf(m);
						if (++k >= text.length) {
							addLine(line);
							return;
						}
						k = nextUnflagged(k, wordFlags) - 1;
						if (reachesLimit(g, lowOf(m), availW, availH)) {
							break;
						}
					}
					start = line.end + 1;
					line = startLine(g, line, start);
					if (start >= text.length)
						return;
					continue;
				}
				// Without char wrap the overflowing word stays whole on its own line, and the next
				// line starts at next.
				line.end = last;
				line.width = width;
				line.height = height;
				// The character before next is the last one scanLine consumed. If it is a CR or LF
				// the line ended at a hard break, which turns off justification for that line.
				int brk = next - 1;
				line.endsWithBreak = (brk >= 0) && (brk < text.length)
						&& (text.buffer[brk] == 10 || text.buffer[brk] == 13);
				if (next >= text.length) {
					addLine(line);
					return;
				}
				line = startLine(g, line, start = next);
				continue;
			}
			lastBreak = true;
			line.end = last;
			// A line holding only a CR or LF gets end = -1, so the draw loops (k <= end) draw
			// nothing for it.
			if (line.start == line.end) {
				if ((text.buffer[line.start] == 10 || text.buffer[line.start] == 13)) {
					line.end = -1;
				}
			}
			line.width = width;
			line.height = height;
			int brk = next - 1;
			line.endsWithBreak = (brk >= 0) && (brk < text.length)
					&& (text.buffer[brk] == 10 || text.buffer[brk] == 13);
			if (next >= text.length) {
				// Text that ends with a break gets one more empty line at the break index,
				// measured there only for its height.
				if (line.endsWithBreak) {
					line = startLine(g, line, brk);
					long m = measureAligned(g, brk, brk, wordFlags);
					line.height = highOf(m);
					addLine(line);
				} else {
					addLine(line);
				}
				return;
			}
			// A hard break, or a line filled exactly to the limit, closes the line; lastBreak
			// resets because the new line is empty.
			if ((line.endsWithBreak || (reachesLimit(g, width, availW, availH)))) {
				line = startLine(g, line, next);
				lastBreak = false;
			}
			start = next;
			continue;
		}
	}
	/**
	 * Rebuilds lines only when layoutChanged reports a change. Modes 2 and 3 swap the box first
	 * because their lines run vertically; the swapped size, the DPIs and the line length are then
	 * stored for the next check.
	 */
	private void layoutAt(Canvas g, int availW, int availH) {
		if (!layoutChanged(g, availW, availH)) {
			return;
		}
		switch (alignMode(g)) {
			case 2:
			case 3:
			{
				int t = availH;
				availH = availW;
				availW = t;
				break;
			}
		}
		savedStart = startOf(g);
		savedEnd = endOf(g);
		anchorX = availW;
		anchorY = availH;
		flags = 0;
		count = 0;
		layoutWidth = availW;
		boolean fixFontTable = false;
		int[] wordFlags = null;
		// Each layout starts from rootLayout, undoing any switch to copyLayout.
		layout = rootLayout;
		if ((getText() != null) && (getText().length > 0)) {
			wordFlags = getWordFlags(getText());
			// Flags on the first character decide whether the FontTable line-break pass runs after
			// layout; 0x20000000 counts only with legacyWrap.
			int wf = wordFlags[0];
			if (((wf & 0x10000000) != 0)
					|| (((wf & 0x20000000) != 0) && (legacyWrap))) {
				fixFontTable = true;
			}

			// Word wrap takes precedence over char wrap; with neither, only hard breaks split
			// lines.
			if (this.layout.isWrapText()) {
				buildWordWrap(g, availW, availH, wordFlags);
			} else if (this.layout.isCharWrap()) {
				buildWrapLines(g, availW, availH, wordFlags);
			} else {
				buildLines(g, availW, availH, wordFlags);
			}
		}

		updateLines(g, wordFlags);
		// A CellException from the line-break pass is ignored, and the lines stay as built.
		try {
			if (fixFontTable) {
				fontTable().applyLineBreaks(this, wordFlags);
			}
		} catch (CellException e) {
		}
	}

	/**
	 * Draws start..last run by run on a shared baseline at y + ascent, moving x on by each run's
	 * measured width.
	 */
	private void drawSpan(Canvas g, int x, int y, int start, int last, int ascent) {
		CharBuffer text = getText();
		int base = y + ascent;
		int k = start;
		while (k <= last) {
			int e = Math.min(last, lineEnd(k));
			applyStyleAt(g, k);
			g.drawTextRun(text, k, (e - k) + 1, x, base);
			if (e < last)
				x += measureRange(g, k, e);
			k = e + 1;
		}
	}
	private void drawLineAt(Canvas g, int x, int y, int line) {
		drawSpan(g, x, y, lines[line].start, lines[line].end, lines[line].ascent);
	}

	/**
	 * First index in start..end flagged 0x100000, or end when there is none. Callers compare the
	 * result with e to tell a real gap from this fallback.
	 */
	private int nextFlagged(int start, int end, int[] wordFlags) {
		int k = start;
		while (k <= end) {
			if ((wordFlags[k] & 0x100000) != 0)
				return k;
			k++;
		}
		return end;
	}

	/**
	 * Lines with no gaps, already at full width, or ending at a hard break are drawn plainly.
	 */
	private void drawJustified(Canvas g, int x, int y, int line, int lineWidth) {
		if ((lines[line].gapCount <= 0) || (lineWidth == lines[line].width)
				|| (lines[line].endsWithBreak)) {
			drawLineAt(g, x, y, line);
			return;
		}
		int k = lines[line].start;
		int last = lines[line].end;
		CharBuffer text = getText();
		int[] wordFlags = getWordFlags(text);
		int base = y + lines[line].ascent;
		// The leftover width is shared between the gaps, and the remainder goes one pixel at a
		// time to the first gaps. For lineWidth 100, width 87 and 4 gaps, spread is 3 and extra is
		// 1, so the gaps widen by 4, 3, 3 and 3.
		int spread = (lineWidth - lines[line].width) / lines[line].gapCount;
		int extra = (lineWidth - lines[line].width) % lines[line].gapCount;
		while (k <= last) {
			// Each piece ends at the next gap or at the end of the style run, whichever comes
			// first, so space is added right after a gap character.
			int e = Math.min(nextFlagged(k, last, wordFlags), Math.min(last, lineEnd(k)));
			applyStyleAt(g, k);
			g.drawTextRun(text, k, (e - k) + 1, x, base);
			if (e < last) {
				x += measureRange(g, k, e);
				if (e == nextFlagged(k, last, wordFlags)) {
					x += spread;
					if (extra > 0) {
						x++;
						extra--;
					}
				}
			}
			k = e + 1;
		}
	}

	/**
	 * Paints mode 0 lines top to bottom. Vertical mode 1 centres the block, 2 aligns it to the
	 * bottom, and 3 spreads the leftover height between lines, with the remainder given one pixel
	 * at a time. Horizontal modes 1, 2, 3 and 5 put each line left, centred, right or justified to
	 * availW.
	 */
	private void drawHorizontal(Canvas g, int x, int y, int availW, int availH) {
		int boxHeight = availH;
		int totalHeight = 0;
		int blank = 0;
		int extra = 0;
		int vm = layout.getVerticalAlign();
		int hm = layout.getHorizontalAlign();
		if (vm != 0) {
			int oldY = y;
			for (int i = 0; i < lines.length; i++) {
				totalHeight += lines[i].height;
			}

			switch (vm) {
				case 1:
					y += (boxHeight - totalHeight) / 2;
					break;
				case 2:
					y += (boxHeight - totalHeight);
					break;
				case 3: {
					if (lines.length <= 1)
						break;
					int avail = boxHeight - totalHeight;
					blank = avail / (lines.length - 1);
					extra = avail % (lines.length - 1);
					// When the text is taller than the box no negative spacing is used.
					if (blank < 0)
						blank = extra = 0;
					break;
				}
			}
			// If centring or bottom alignment moved the block above the top and clamping is on,
			// the block starts at the top edge.
			if ((oldY > y) && (layout.isClampToStart()))
				y = oldY;
		}
		for (int line = 0; line < lines.length; line++) {
			switch (hm) {
				case 1:
					drawLineAt(g, x, y, line);
					break;
				case 2:
					drawLineAt(g, x + ((availW - lines[line].width) / 2), y, line);
					break;
				case 3:
					drawLineAt(g, x + (availW - lines[line].width), y, line);
					break;
				case 5:
					drawJustified(g, x, y, line, availW);
					break;
			}
			y += (lines[line].height + blank);
			if (extra > 0) {
				y++;
				extra--;
			}
		}
	}

	/**
	 * Draws one line turned dir quarter turns, where dir is 1 or -1, moving along y by each run's
	 * width. x is offset by dir times the line's ascent.
	 */
	private void drawRotatedLine(Canvas g, int x, int y, int line, int dir) {
		int k = lines[line].start;
		int last = lines[line].end;
		CharBuffer text = getText();
		int offset = dir * lines[line].ascent;
		while (k <= last) {
			int e = Math.min(last, lineEnd(k));
			applyStyleAt(g, k);
			int rotation = dir;
			g.drawRotatedText(text, k, (e - k) + 1, (x - offset), y, rotation
					* (Math.PI / 2));
			if (e < last)
				y += dir * measureRange(g, k, e);
			k = e + 1;
		}
	}

	/**
	 * Quarter-turn form of drawJustified: the spread and the one-pixel remainder are applied along
	 * y in the direction of dir.
	 */
	private void drawRotatedJustified(Canvas g, int x, int y, int line, int lineWidth, int dir) {
		if ((lines[line].gapCount <= 0) || (lineWidth == lines[line].width)
				|| (lines[line].endsWithBreak)) {
			drawRotatedLine(g, x, y, line, dir);
			return;
		}
		int k = lines[line].start;
		int last = lines[line].end;
		CharBuffer text = getText();
		int[] wordFlags = getWordFlags(text);
		int offset = dir * lines[line].ascent;
		int spread = dir
				* ((lineWidth - lines[line].width) / lines[line].gapCount);
		int extra = (lineWidth - lines[line].width) % lines[line].gapCount;
		while (k <= last) {
			int e = Math.min(nextFlagged(k, last, wordFlags), Math.min(last, lineEnd(k)));
			applyStyleAt(g, k);
			int rotation = dir;
			g.drawRotatedText(text, k, (e - k) + 1, (x - offset), y, rotation
					* (Math.PI / 2));
			if (e < last) {
				y += dir * measureRange(g, k, e);
				if (e == nextFlagged(k, last, wordFlags)) {
					y += spread;
					if (extra > 0) {
						y += dir;
						extra--;
					}
				}
			}
			k = e + 1;
		}
	}

	/**
	 * Paints modes 2 and 3, where each line becomes a column. x steps across columns by each
	 * line's height (draw passes the box width as availH and the box height as lineWidth).
	 * Horizontal alignment places the block of columns and vertical alignment places each line
	 * along y. dir is -1 for mode 2, starting at the bottom-left, and 1 for mode 3, starting at
	 * the top-right.
	 */
	private void drawVerticalAligned(Canvas g, int x, int y, int availH, int lineWidth, int dir) {
		int rowSpread = 0;
		int extra = 0;
		int vm = layout.getVerticalAlign();
		int hm = layout.getHorizontalAlign();
		int totalWidth = 0;
		for (int i = 0; i < lines.length; i++) {
			totalWidth += lines[i].height;
		}
		// Holds the starting x for the clamp below.
		int startY = x;
		switch (hm) {
			case 1:
				if (dir == 1)
					x -= (availH - totalWidth);
				break;
			case 2:
				x -= (dir * ((availH - totalWidth) / 2));
				break;
			case 3:
				if (dir == 1)
					break;
				x += (availH - totalWidth);
				break;
			case 5:
				if (lines.length > 1) {
					int avail = availH - totalWidth;
					rowSpread = avail / (lines.length - 1);
					extra = avail % (lines.length - 1);
				}
				break;
		}
		// Clamping stops the block from being shifted back past its starting edge, against the
		// direction the columns advance.
		if (layout.isClampToStart()) {
			if (dir == 1) {
				if (startY < x) {
					x = startY;
				}
			} else {
				if (startY > x) {
					x = startY;
				}
			}
		}
		// Vertical mode places each line along its column: 0 at the start edge for its direction,
		// 1 centred, 2 at the far end, 3 justified across lineWidth.
		for (int line = 0; line < lines.length; line++) {
			switch (vm) {
				case 0:
					if (dir == 1) {
						drawRotatedLine(g, x, y, line, dir);
						break;
					}
					drawRotatedLine(g, x, y - (lineWidth - lines[line].width), line, dir);
					break;
				case 1:
					drawRotatedLine(g, x, y
							+ (dir * ((lineWidth - lines[line].width) / 2)), line, dir);
					break;
				case 2:
					if (dir == 1) {
						drawRotatedLine(g, x, y + (lineWidth - lines[line].width), line, dir);
						break;
					}
					drawRotatedLine(g, x, y, line, dir);
					break;
				case 3:
					drawRotatedJustified(g, x, y, line, lineWidth, dir);
					break;
			}
			x -= (dir * (lines[line].height + rowSpread));
			if (extra > 0) {
				x -= dir;
				extra--;
			}
		}
	}

	/**
	 * Draws one mode 1 column. Clusters go down the column, each centred across the column breadth
	 * (the line's height) and moved on by its measured height. Justification adds spread after any
	 * cluster holding a gap character. With a vertical code page, clusters flagged 0x800000 are
	 * drawn by drawRotatedSpan, which reads angle; angle is set here to -PI/2.
	 */
	private void drawBlock(Canvas g, int x, int y, int k, int lineWidth) {
		int gapColSpread = 0;
		int gapColExtra = 0;
		if ((lines[k].gapCount > 0) && (lineWidth != lines[k].width)
				&& ((!lines[k].endsWithBreak))) {
			gapColSpread = (lineWidth - lines[k].width) / lines[k].gapCount;
			gapColExtra = (lineWidth - lines[k].width) % lines[k].gapCount;
		}
		int first = lines[k].start;
		int last = lines[k].end;
		int totalHeight = lines[k].height;
		int[] wordFlags = getWordFlags(getText());
		angle = -(Math.PI / 2);
		while (first <= last) {
			int i = Math.min(nextUnflagged(first, wordFlags), last + 1) - 1;
			long measure = measureLines(g, first, i);
			if (vertical && ((wordFlags[first] & 0x800000) != 0)) {
				drawRotatedSpan(g, x + ((totalHeight - lowOf(measure)) / 2), y, k, first, i, maxLineTop(g, first, i), wordFlags, totalHeight);
			} else {
				drawSpan(g, x + ((totalHeight - lowOf(measure)) / 2), y, first, i, maxLineTop(g, first, i));
			}
			y += highOf(measure);
			if ((gapColSpread != 0) || (gapColExtra != 0)) {
				boolean stuff = false;
				int j = first;
				while ((!stuff) && (j <= i)) {
					stuff = (wordFlags[j++] & 0x100000) != 0;
				}
				if (stuff) {
					y += gapColSpread;
					if (gapColExtra > 0) {
						y++;
						gapColExtra--;
					}
				}
			}
			first = i + 1;
		}
	}

	/**
	 * Lays out mode 1 columns across x (draw passes the box width as availH and the box height as
	 * lineWidth). With a vertical code page the columns run right to left, starting from x plus
	 * the total breadth, and x is moved back before each column is drawn. Vertical alignment
	 * offsets each column along y, and mode 3 justifies it to the full height.
	 */
	private void drawBlocks(Canvas g, int x, int y, int availH, int lineWidth) {
		int rowSpread = 0;
		int extra = 0;
		int vm = layout.getVerticalAlign();
		int hm = layout.getHorizontalAlign();
		if ((hm != 1) || vertical) {
			int startX = x;
			int totalWidth = 0;
			for (int i = 0; i < lines.length; i++)
				totalWidth += lines[i].height;
			if (vertical)
				startX = x += totalWidth;
			switch (hm) {
				case 2:
					x += (availH - totalWidth) / 2;
					break;
				case 3:
					x += (availH - totalWidth);
					break;
				case 5:
					if (lines.length > 1) {
						int avail = availH - totalWidth;
						rowSpread = avail / (lines.length - 1);
						extra = avail % (lines.length - 1);
					}
					break;
			}
			if ((startX > x) && (layout.isClampToStart()))
				x = startX;
		}
		for (int line = 0; line < lines.length; line++) {
			int lx = y;
			int llw = lines[line].width;
			switch (vm) {
				case 1:
					lx += ((lineWidth - lines[line].width) / 2);
					break;
				case 2:
					lx += (lineWidth - lines[line].width);
					break;
				case 3:
					llw = lineWidth;
					break;
			}
			if (vertical) {
				x -= (lines[line].height + rowSpread);
				if (extra > 0) {
					x--;
					extra--;
				}
				drawBlock(g, x, lx, line, llw);
			} else {
				drawBlock(g, x, lx, line, llw);
				x += (lines[line].height + rowSpread);
				if (extra > 0) {
					x++;
					extra--;
				}
			}
		}
	}

	/**
	 * Every return path pops the state pushed here. When the measured text overflows, it is
	 * clipped. With shrink-to-fit on, fitText shortens the text buffer itself while the flag is
	 * turned off; the flag is restored afterwards, but the buffer keeps the shortened text.
	 */
	public final void draw(Canvas g, int ax, int ay, int availW, int availH) {
		g.pushState();
		if ((layout == null) || (getText() == null) || (getText().length < 1)
				|| availW < 1 || availH < 1) {
			g.popState();
			return;
		}

		int w = textWidth(g, availW, availH);
		int h = textHeight(g, availW, availH);
		boolean fits = (w <= availW) && (h <= availH);
		boolean oldShrink = layout.isShrinkToFit();
		if (!fits) {
			g.clipRect(ax, ay, availW, availH);
			if (oldShrink) {
				layout.setShrinkToFit(false);
				fitText(g, availW, availH);
			}
		}

		// Plain single-style text skips line layout and is placed as one run in the box.
		if (isPlainCell(layout)) {
			scratchBounds.left = ax;
			scratchBounds.top = ay;
			scratchBounds.right = ax + availW;
			scratchBounds.bottom = ay + availH;
			placeRuns(g, ((layout.getStyles() != null) && (layout.getStyles().getFormatData() != null)) ? layout
					.getStyleAt(0) : null, scratchBounds, layout.getHorizontalAlign(), layout.getVerticalAlign(), layout
					.getText(), false);
		} else {
			switch (alignMode(g)) {
				case 0:
					layoutAt(g, availW, availH);
					drawHorizontal(g, ax, ay, availW, availH);
					break;
				case 1:
					layoutAt(g, availW, availH);
					drawBlocks(g, ax, ay, availW, availH);
					break;
				case 2:
					layoutAt(g, availW, availH);
					drawVerticalAligned(g, ax, ay + availH, availW, availH, -1);
					break;
				case 3:
					layoutAt(g, availW, availH);
					drawVerticalAligned(g, ax + availW, ay, availW, availH, 1);
					break;
				default:
					// Any other mode is drawn along the rotation angle; drawAligned lays it out
					// through measureBox.
					drawAligned(g, ax, ay, availW, availH);
					break;
			}
		}

		if (!fits) {
			g.restoreClip();
			layout.setShrinkToFit(oldShrink);
		}
		g.popState();
	}

	/**
	 * Without word wrap the line breaks do not depend on the box, so only the flags and the DPIs
	 * matter. With word wrap the box is swapped for modes 2 and 3, as in layoutAt, and compared
	 * with the stored anchors.
	 */
	private boolean layoutChanged(Canvas g, int availW, int availH) {
		if ((flags != 0) || (startOf(g) != savedStart) || (endOf(g) != savedEnd)) {
			return true;
		}
		if (!layout.isWrapText())
			return false;
		switch (alignMode(g)) {
			case 2:
			case 3:
			{
				int t = availH;
				availH = availW;
				availW = t;
				break;
			}
		}
		return ((availW != anchorX) || (availH != anchorY));
	}

	/**
	 * Measuring applies fonts to the canvas, so the state is pushed and popped around it.
	 */
	public final int textWidth(Canvas g, int availW, int availH) {
		g.pushState();
		int width = lowOf(measureBox(g, availW, availH));
		g.popState();
		return width;
	}
	public final int textHeight(Canvas g, int availW, int availH) {
		g.pushState();
		int height = highOf(measureBox(g, availW, availH));
		g.popState();
		return height;
	}
	/**
	 * Rounds away from zero unless the value is within 0.00001 of an integer: 2.3 gives 3, -2.3
	 * gives -3, and 2.000001 gives 2.
	 */
	private int roundAway(double angle) {
		int ret = (int) angle;
		double eps = Math.abs(angle - ret);
		if (eps > 0.00001) {
			if (ret > 0)
				ret++;
			else
				ret--;
		}
		return ret;
	}
	/**
	 * Returns pack(height, width) of the laid-out text and reuses cachedSize until layoutChanged
	 * reports a change. With resizeText, lines are counted only while they fit, always keeping the
	 * first.
	 */
	private long measureLayout(Canvas g, int availW, int availH, boolean resizeText) {
		if ((layout != null) && (getText() != null) && (getText().length >= 1)) {
			if (isPlainCell(layout)) {
				scratchBounds.left = 0;
				scratchBounds.top = 0;
				scratchBounds.right = availW;
				scratchBounds.bottom = availH;
				fillBounds(g, layout.getStyleAt(0), scratchBounds, layout.getText(), 0, layout
						.getText().length);
				return pack(scratchBounds.bottom, scratchBounds.right);
			}
			// Wrapped text measures 0 when there is no room along the line direction: width for
			// mode 0, height for modes 1 to 3, and either one otherwise.
			if (layout.isWrapText())
				switch (alignMode(g)) {
					case 0:
						if (availW < 1)
							return 0;
						break;
					case 1:
					case 2:
					case 3:
						if (availH < 1)
							return 0;
						break;
					default:
						if ((availW < 1) || (availH < 1))
							return 0;
						break;
				}
			// cachedSize is -1 until the first measurement; fitText resets it to -1 to force a
			// fresh one.
			if ((cachedSize == -1) || (layoutChanged(g, availW, availH))) {
				int maxHeight = 0;
				int maxWidth = 0;
				if (alignMode(g) != 4) {
					extraOffset = 0;
					layoutAt(g, availW, availH);
					switch (alignMode(g)) {
						// Mode 0 stacks lines downward: the height is the sum of line heights and
						// the width is the widest line. totalExtent keeps the summed height for
						// layoutContext.
						case 0:
							for (int i = 0; i < lines.length; i++) {
								maxHeight += lines[i].height;
								if ((resizeText) && (maxHeight > availH) && (i > 0)) {
									maxHeight -= lines[i].height;
									break;
								}
								if (lines[i].width > maxWidth) {
									maxWidth = lines[i].width;
								}
							}
							totalExtent = maxHeight;
							break;
						// Modes 1 to 3 stack lines across, so line heights add up into the width
						// and the longest line sets the height.
						case 1:
						case 2:
						case 3:
							for (int i = 0; i < lines.length; i++) {
								maxWidth += lines[i].height;
								if ((resizeText) && (maxWidth > availW) && (i > 0)) {
									maxWidth -= lines[i].height;
									break;
								}
								if (lines[i].width > maxHeight) {
									maxHeight = lines[i].width;
								}
							}
							totalExtent = maxWidth;
							break;
					}
				} else {
					// Angled layout. The tallest style's line height is found first, then the box
					// is cut along the angle. At 45 degrees with availH 100 and availW 60, the
					// width 100 / tan = 100 is clamped to 60 and the height becomes 60. The ascent
					// projections are then taken off both.
					applyStyle(g, layout.getStyleAt(0));
					int topAscent = lineDescent(g);
					for (int i = 1; i < layout.getStyleCount(); i++) {
						applyStyle(g, layout.getStyleAt(i));
						topAscent = (lineDescent(g) > topAscent) ? lineDescent(g)
								: topAscent;
					}
					angle = rotationCode(g) * Math.PI / 180.0;
					tanAngle = Math.tan(Math.abs(angle));
					sinAngle = Math.sin(Math.abs(angle));
					cosAngle = Math.cos(Math.abs(angle));
					double height = availH;
					double width = height / tanAngle;
					if (width > availW) {
						width = availW;
						height = width * tanAngle;
					}
					double extentX = width - (sinAngle * topAscent);
					double extentY = height - (cosAngle * topAscent);

					// The diagonal of the reduced box becomes the line length and the height is
					// very large, so only the diagonal limits line length.
					layoutAt(g, (int) Math.sqrt(extentX * extentX + extentY * extentY),
							1073741823);
					double rows = 0.0;
					maxHeight = maxWidth = 0;
					// Positive angles walk lines first to last, negative angles last to first.
					// rows builds up each line's offset along x; the width is the farthest line
					// end and the height the tallest projected line, both rounded away from zero.
					// extraOffset is the first-drawn line's shift, which layoutContext returns
					// with totalExtent.
					if (angle > 0) {
						for (int i = 0; i < lines.length; i++) {
							rows += lines[i].height * sinAngle;
							int metric = roundAway(rows + (lines[i].width * cosAngle));
							if (metric > maxWidth)
								maxWidth = metric;
							if (i < lines.length - 1) {
								rows += lines[i].height * cosAngle / tanAngle;
							}
							metric = roundAway((lines[i].width * sinAngle) + (lines[i].height * cosAngle));
							if (metric > maxHeight) {
								maxHeight = metric;
							}
						}
						totalExtent = (int) (rows + 0.5);
						extraOffset = (int) (lines[0].height * cosAngle / tanAngle + 0.5);
					} else {
						for (int i = lines.length - 1; i >= 0; i--) {
							rows += lines[i].height * sinAngle;
							int metric = roundAway(rows + (lines[i].width * cosAngle));
							if (metric > maxWidth)
								maxWidth = metric;
							if (i > 0)
								rows += lines[i - 1].height * cosAngle / tanAngle;
							metric = roundAway((lines[i].width * sinAngle) + (lines[i].height * cosAngle));
							if (metric > maxHeight) {
								maxHeight = metric;
							}
						}
						totalExtent = (int) (rows + 0.5);
						extraOffset = (int) (lines[lines.length - 1].height
								* cosAngle / tanAngle + 0.5);
					}
				}

				return (cachedSize = pack(maxHeight, maxWidth));
			}

			return cachedSize;
		}
		// With empty text, mode 0 still reports the height of one line (the tallest across styles)
		// at zero width; other modes, and formats without styles, give 0.
		if ((layout.getStyleCount() == 0) || (alignMode(g) != 0)) {
			return 0;
		}

		applyStyle(g, layout.getStyleAt(0));
		int h = lineDescent(g);
		for (int i = 1; i < layout.getStyleCount(); i++) {
			applyStyle(g, layout.getStyleAt(i));
			h = (lineDescent(g) > h) ? lineDescent(g) : h;
		}
		return pack(h, 0);
	}

	/**
	 * Shortens the text with a trailing "..." until it fits, checking only the axis that overflows
	 * by less: height with unbounded width, or width with unbounded height. A binary search over
	 * prefix lengths gives a starting point, then a linear scan finds the first length that
	 * overflows and keeps one character fewer.
	 */
	public final void fitText(Canvas g, int availWidth, int availHeight) {
		int w = textWidth(g, availWidth, availHeight);
		int h = textHeight(g, availWidth, availHeight);
		if ((w <= availWidth) && (h <= availHeight))
			return;
		boolean vertical = (Math.abs(w - availWidth) < Math.abs(h - availHeight));

		CharBuffer text = getText();
		String original = text.toString();
		int first = 0;
		int last = text.size() - 1;
		while (first <= last) {
			int i = (first + last) / 2;
			// Each trial resets cachedSize and raises flags, so the next measure lays out again.
			cachedSize = -1;
			addFlags(255);
			text.set(original.substring(0, i + 1));
			text.appendString("...");
			if (vertical) {
				int th = textHeight(g, availWidth, 1073741823);
				if (th == availHeight) {
					first = i + 1;
					last = i;
				} else if (th > availHeight) {
					last = i - 1;
				} else {
					first = i + 1;
				}

				continue;
			}

			int w0 = textWidth(g, 1073741823, availHeight);
			if (w0 == availWidth) {
				first = i + 1;
				last = i;
			} else if (w0 > availWidth) {
				last = i - 1;
			} else {
				first = i + 1;
			}

		}
		// Example: if the first 6 characters plus "..." fit and 7 do not, the scan breaks at i = 7
		// and the text becomes the first 6 characters plus "...".
		first = (first < last) ? first : last;
		if (first < 1)
			first = 1;
		int i = first;
		for (; i <= original.length() - 1; i++) {
			boolean clipped;
			cachedSize = -1;
			addFlags(255);
			text.set(original.substring(0, i));
			text.appendString("...");
			if (vertical) {
				clipped = (textHeight(g, availWidth, 1073741823) > availHeight);
			} else {
				clipped = (textWidth(g, 1073741823, availHeight) > availWidth);
			}
			if (clipped) {
				break;
			}
		}
		// If no prefix overflows, i ends at the full length and the result still drops the last
		// character.
		cachedSize = -1;
		addFlags(255);
		text.set(original.substring(0, i - 1));
		text.appendString("...");
	}

	private void drawSlantedLine(Canvas g, double x, double y, int line, int[] wordFlags, int lineWidth) {
		drawRotatedSpan(g, x, y, line, lines[line].start, lines[line].end, lines[line].height, wordFlags, lineWidth);
	}

	/**
	 * Draws start..last along the current angle, stepping by each piece's width along sin and plus
	 * or minus cos, by the sign of the angle. Justified lines are split at gap characters and get
	 * spread worked out from layoutWidth. Centred or right-aligned multi-line text is shifted
	 * along the line by half or all of the slack.
	 */
	private void drawRotatedSpan(Canvas g, double x, double y, int line, int start, int last, int ascent, int[] wordFlags, int lineWidth) {
		CharBuffer text = getText();
		int extra = 0;
		int spread = 0;
		int hm = layout.getHorizontalAlign();
		if ((hm != 3) && (hm != 2)) {
			if ((hm == 5) && (lines[line].gapCount >= 1)) {
				spread = (layoutWidth - lines[line].width) / lines[line].gapCount;
				extra = (layoutWidth - lines[line].width) % lines[line].gapCount;
			}
		} else if (lines.length > 1) {
			double offset = lineWidth - lines[line].width;
			if (hm == 2) {
				offset /= 2.0;
			}
			x += sinAngle * offset;
			if (rotationCode(g) >= 0) {
				y -= cosAngle * offset;
			} else {
				y += cosAngle * offset;
			}
		}
		int k = start;
		while (k <= last) {
			int e = Math.min(last, lineEnd(k));
			int gap = -1;
			if ((extra != 0) || (spread != 0)) {
				gap = nextFlagged(k, last, wordFlags);
				e = Math.min(gap, e);
			}
			applyStyleAt(g, k);
			// The canvas gets -angle and coordinates rounded to integers, while positions stay
			// doubles so the rounding does not build up.
			g.drawRotatedText(text, k, (e - k) + 1, (int) (x + 0.5), (int) (y + 0.5), -angle);
			if (e < last) {
				int width = measureRange(g, k, e);
				x += sinAngle * width;
				if (angle > 0.0) {
					y -= cosAngle * width;
				} else {
					y += cosAngle * width;
				}
				if (e == gap) {
					if (spread != 0) {
						x += sinAngle * spread;
						if (angle > 0.0) {
							y -= cosAngle * spread;
						} else {
							y += cosAngle * spread;
						}
					}
					if (extra > 0) {
						x += sinAngle;
						if (angle > 0.0) {
							y -= cosAngle;
						} else {
							y += cosAngle;
						}
						extra--;
					}
				}
			}
			k = e + 1;
		}
	}

	/**
	 * Paints angled text. measureBox lays it out and sets the trig fields. Vertical alignment
	 * places the starting y, with the rotation sign choosing between the text height and the box
	 * height. Horizontal alignment shifts x or spreads the leftover width between lines, and lines
	 * are drawn in the same order measureLayout walked them.
	 */
	private void drawAligned(Canvas g, int x, int y, int availW, int availH) {
		long measure = measureBox(g, availW, availH);
		int width = lowOf(measure);
		int height = highOf(measure);
		int[] wordFlags = getWordFlags(getText());
		int spread = 0;
		int extra = 0;
		int rotation = rotationCode(g);
		switch (layout.getVerticalAlign()) {
			case 0:
				if (rotation >= 0) {
					y += height;
				}
				break;
			case 1:
				y += rotation < 0 ? (availH - height) / 2 : availH - (availH - height) / 2;
				break;
			case 2:
				y += rotation < 0 ? availH - height : availH;
				break;
			case 3:
				if (rotation >= 0) {
					y += availH;
				}
				break;
		}
		switch (layout.getHorizontalAlign()) {
			case 2:
				x += (availW - width) / 2;
				break;
			case 3:
				x += availW - width;
				break;
			case 5:
				if (lines.length > 1) {
					spread = (availW - width) / (lines.length - 1);
					extra = (availW - width) % (lines.length - 1);
				}
				break;
		}
		double lineX = x;
		if (rotation >= 0) {
			for (int i = 0; i < lines.length; i++) {
				int below = lines[i].height - lines[i].ascent;
				drawSlantedLine(g, lineX + lines[i].ascent * sinAngle, y - below * cosAngle, i, wordFlags, width);
				if (i < lines.length - 1) {
					// The step between lines matches the rows step in measureLayout plus any
					// spread, with the remainder added one pixel at a time.
					lineX = lineX + lines[i].height * sinAngle + lines[i + 1].height * cosAngle / tanAngle + spread;
					if (extra > 0) {
						lineX += 1.0;
						extra--;
					}
				}
			}
		} else {
			for (int i = lines.length - 1; i >= 0; i--) {
				drawSlantedLine(g, lineX + (lines[i].height - lines[i].ascent) * sinAngle, y + lines[i].ascent * cosAngle, i, wordFlags, width);
				if (i > 0) {
					double next = lineX + lines[i].height * sinAngle + lines[i - 1].height * cosAngle / tanAngle + spread;
					if (extra > 0) {
						next += 1.0;
						extra--;
					}
					lineX = next;
				}
			}
		}
	}

	/**
	 * The code page and formatter come from the thread context, or from the default code page with
	 * formatMode 2 when there is no context.
	 */
	public TextLayout(CellFormat2 page, DF sheet, ThreadContext cx) {
		flags = 79;
		rootLayout = page;
		layout = page;
		this.sheet = sheet;
		NumberFormatSection codec;
		if (cx == null) {
			formatMode = 2;
			formatBits = CodePageUtil.getDefaultCode();
			codec = CodePageUtil.getEntry(null, formatBits);
		} else {
			formatMode = cx.getFlags();
			formatBits = cx.getCodePage();
			codec = cx.getFormatter();
		}
		hAlign = codec.groupingPart.key;
		vAlign = codec.decimalPart.key;
		switch (formatBits & 2047) {
			case 50:
				legacyWrap = formatMode != 0;
				break;
			default:
				legacyWrap = false;
				break;
		}
		// Mapped code 3 makes mode 1 columns run right to left with flagged clusters drawn turned;
		// mapped code 4 turns orientation 1 into mode 4 and rotation 91 into 90.
		this.vertical = CodePageUtil.toMappedCode(formatBits) == 3;
		this.rotated = CodePageUtil.toMappedCode(formatBits) == 4;
	}
	final int getLineCount() {
		return count;
	}

	/**
	 * Builds a fresh instance on the same layout and sheet, passing the sheet's batch as context
	 * when there is a sheet; no lines or cached sizes are carried over.
	 */
	public final TransientNode I(Scope scope) {
		TextLayout dup = new TextLayout(layout, sheet, sheet != null ? sheet
				.getBatch() : null);
		return dup;
	}

	/**
	 * Assigns rootLayout from the source but keeps its own copyLayout, duplicating it on first use
	 * and copying into it afterwards. layout then points at whichever of the two matches the
	 * source's choice. Copying flags leaves this instance dirty whenever the source was.
	 */
	public final void copy(Copyable box, Scope scope) {
		super.copy(box, scope);
		TextLayout t2 = (TextLayout) box;
		rootLayout = t2.rootLayout;
		if (t2.copyLayout != null) {
			if (copyLayout == null)
				copyLayout = (CellFormat2) t2.copyLayout
				.duplicate2(scope);
			else
				copyLayout.copy(t2.copyLayout, scope);
		}
		if (t2.layout == t2.rootLayout)
			layout = rootLayout;
		else
			layout = copyLayout;
		sheet = t2.sheet;
		flags = t2.flags;
	}
	/**
	 * ORing in any bit makes the next layoutChanged report a change.
	 */
	public final void addFlags(int i) {
		flags |= i;
	}
	/**
	 * When a method receives a null canvas, measuring and font selection go through this host
	 * instead.
	 */
	public TextLayout(Host host, ThreadContext cx) {
		this(null, null, cx);
		this.host = host;
	}
	/**
	 * Reused bounds for the plain-cell path in draw and measureLayout.
	 */
	private Margins scratchBounds = new Margins();
	/**
	 * Equals 0x700F200, the union of 0x200, 0x1000, 0x2000, 0x4000, 0x8000, 0x1000000, 0x2000000
	 * and 0x4000000. Any of them makes layoutContext and the fast paths measure instead of draw.
	 */
	private static long FLAG_MASK = 117502464L;
	/**
	 * Created on first use by drawRuns as unbounded bounds for drawing a single line.
	 */
	private Margins cellBounds = null;
	/**
	 * Holds the measured single-line size in placeRuns, to decide whether to clip.
	 */
	private Margins tempBounds = new Margins();
	/**
	 * Drops the format references; getText and the draw paths need a format set again before use.
	 */
	public final void flush2() {
		rootLayout = null;
		layout = null;
	}
	/**
	 * Line length of the last layout after the mode swap; drawRotatedSpan justifies against it.
	 */
	private int layoutWidth;
	/**
	 * Results of the last measureLayout, which layoutContext returns as pack(totalExtent,
	 * extraOffset).
	 */
	private int extraOffset;
	private boolean vertical;
	private long cachedSize = -1;
	private boolean rotated;
	private int totalExtent;
	/**
	 * Rotation in radians, and the trig of its absolute value, set by the angled branch of
	 * measureLayout and read while drawing.
	 */
	private double angle;
	private double sinAngle;
	private double tanAngle;
	private double cosAngle;
	private CellFormat2 cachedLayout;
	private Host host;
	/**
	 * One CellFormat2 shared by layoutRuns, layoutFormatted and drawRuns and registered with this
	 * instance when created; each call reloads its text and options, overwriting the previous
	 * call's.
	 */
	private CellFormat2 cachedLayout() {
		if (cachedLayout == null) {
			cachedLayout = new CellFormat2();
			cachedLayout.indexOfCell(this);
		}
		return cachedLayout;
	}
	private Style defaultStyle(Canvas g) {
		if (g != null) {
			return g
					.getFont();
		} else if (host != null) {
			return host.getFontSpec();
		} else {
			return null;
		}
	}
	/**
	 * True when the canvas is smoothed or the host is scalable; alignMode and rotationCode need it
	 * for any turned or angled layout.
	 */
	private boolean isTextFlagSet(Canvas g) {
		if (g != null) {
			return g
					.isSmoothed();
		} else if (host != null) {
			return host.isScalable();
		} else {
			return false;
		}
	}
	/**
	 * Plain formats are measured or drawn as one run. Any other format becomes the current layout
	 * with flags raised, so lines are rebuilt for it. Options in FLAG_MASK measure into bounds;
	 * otherwise the text is drawn. The result is pack(totalExtent, extraOffset).
	 */
	public final long layoutContext(Canvas g, CellFormat2 format, Margins bounds, long flags) {
		g.pushState();
		if (isPlainCell(format)) {
			Style style = ((format.getStyles() != null) && (format.getStyles()
					.getFormatData() != null)) ? format
					.getStyleAt(0) : null;
			if ((flags & FLAG_MASK) != 0L) {
				fillBounds(g, style, bounds, format.getText(), 0, format.getText()
						.length);
			} else {
				placeRuns(g, style, bounds, format
						.getHorizontalAlign(), format.getVerticalAlign(), format
						.getText(), true);
			}
			long result = pack(lineDescent(g), 0);
			g.popState();
			return result;
		}
		layout = format;
		rootLayout = format;
		addFlags(65535);
		if ((flags & FLAG_MASK) != 0L) {
			// A fit request (0x200) with one zero side becomes a one-sided measure: zero width
			// turns into 0x2000 (unbounded width at the given height), and zero height into
			// 0x8000.
			if (((flags & 0x200L) != 0L) && ((bounds.width() > 0) || (bounds.height() > 0))) {
				if (bounds.width() == 0) {
					flags = (flags & ~0x200L) | 0x2000L;
				}
				if (bounds.height() == 0) {
					flags = (flags & ~0x200L) | 0x8000L;
				}
			}
			// The first matching option wins. 0x1000 sets the width, and 0x4000 sets the height
			// then runs adjustVertical for rotated formats. 0x2000 and 0x8000 measure with one
			// side unbounded, and 0x200 measures in the box, changing the width only with 0x800.
			// 0x1000000 and 0x2000000 search for a balanced box, and 0x4000000 measures keeping
			// only lines that fit.
			if ((flags & 0x1000L) != 0L) {
				bounds.right = bounds.left + textWidth(g, 1073741823, bounds.height());
			} else if ((flags & 0x4000L) != 0L) {
				bounds.bottom = bounds.top + textHeight(g, bounds.width(), 1073741823);
				if (format.getStyles().getRotationCode() != 0) {
					adjustVertical(g, bounds);
				}
			} else if ((flags & 0x2000L) != 0L) {
				long measure = measureBox(g, 1073741823, bounds.height());
				bounds.right = bounds.left + lowOf(measure);
				bounds.bottom = bounds.top + highOf(measure);
			} else if ((flags & 0x8000L) != 0L) {
				long measure = measureBox(g, bounds.width(), 1073741823);
				bounds.right = bounds.left + lowOf(measure);
				bounds.bottom = bounds.top + highOf(measure);
			} else if ((flags & 0x200L) != 0L) {
				long measure = measureBox(g, bounds.width(), bounds.height());
				if ((flags & 0x800L) != 0L) {
					bounds.right = bounds.left + lowOf(measure);
					bounds.bottom = bounds.top + highOf(measure);
				} else {
					bounds.bottom = bounds.top + highOf(measure);
				}
			} else if ((flags & 0x1000000L) != 0L) {
				adjustVertical(g, bounds);
			} else if ((flags & 0x2000000L) != 0L) {
				adjustHorizontal(g, bounds);
			} else if ((flags & 0x4000000L) != 0L) {
				long measure = measureLayout(g, bounds.width(), bounds.height(), true);
				bounds.right = bounds.left + lowOf(measure);
				bounds.bottom = bounds.top + highOf(measure);
			}

		} else {
			// Drawing clips only when 0x400 is set and the measured text overflows the bounds.
			boolean clip = false;
			if ((flags & 0x400L) != 0L) {
				long measure = measureBox(g, bounds.width(), bounds.height());
				clip = (lowOf(measure) > bounds.width()) || (highOf(measure) > bounds.height());
			}

			if (clip) {
				g.clipTo(bounds);
			}

			draw(g, bounds.left, bounds.top, bounds.width(), bounds.height());
			if (clip) {
				g.restoreClip();
			}

		}
		// The format references are cleared, so the instance keeps no link to the caller's format
		// after the call.
		layout = null;
		rootLayout = null;
		long result = pack(totalExtent, extraOffset);
		g.popState();
		return result;
	}

	/**
	 * Searches for a width at which the wrapped text is no taller than availH and no narrower than
	 * it is tall. A binary search over 0 to availW - 1 keeps the smallest such width and stops
	 * once the text cannot be wrapped to the trial width. The loop below then narrows one pixel at
	 * a time while the height fits and the width still exceeds it, then steps back by one.
	 */
	private void adjustHorizontal(Canvas g, Margins bounds) {
		int availW = bounds.width();
		int availH = bounds.height();
		int availUnbounded = 1073741823;
		long measure = measureBox(g, availW, availUnbounded);
		int w = lowOf(measure);
		int h = highOf(measure);
		int bestW;
		if ((h < availH) && (w <= availW)) {
			bestW = availW;
			int first = 0;
			int last = availW - 1;
			while (first <= last) {
				int i = (first + last) / 2;
				measure = measureBox(g, i, availUnbounded);
				int mw = lowOf(measure);
				h = highOf(measure);
				if (mw > i) {
					break;
				}
				if ((h <= availH) && (mw >= h)) {
					if ((i < bestW)) {
						bestW = i;
					}
					last = i - 1;
					continue;
				}
				first = i + 1;
			}
		} else {
			bestW = w;
		}

		if (bestW > h) {
			bestW--;
			measure = measureBox(g, bestW, availUnbounded);
			for (int mh = highOf(measure); (mh <= availH) && (bestW > mh); mh = highOf(measure)) {
				bestW--;
				measure = measureBox(g, bestW, availUnbounded);
			}
			bestW++;
		} else if (bestW < h) {
			bestW = h;
		}

		measure = measureBox(g, bestW, availUnbounded);
		bounds.right = bounds.left + lowOf(measure);
		bounds.bottom = bounds.top + highOf(measure);
	}
	/**
	 * The same search with the axes swapped: the height is narrowed while the text's width stays
	 * within availW and no greater than the height.
	 */
	private void adjustVertical(Canvas g, Margins bounds) {
		int availW = bounds.width();
		int availH = bounds.height();
		int availUnbounded = 1073741823;
		long measure = measureBox(g, availUnbounded, availH);
		int w = lowOf(measure);
		int h = highOf(measure);
		int bestH;
		if ((h <= availH) && (w < availW)) {
			bestH = availH;
			int first = 0;
			int last = availH - 1;
			while (first <= last) {
				int i = (first + last) / 2;
				measure = measureBox(g, availUnbounded, i);
				w = lowOf(measure);
				int mh = highOf(measure);
				if (mh > i) {
					break;
				}
				if ((w <= availW) && (mh >= w)) {
					if (i < bestH) {
						bestH = i;
					}
					last = i - 1;
					continue;
				}
				first = i + 1;
			}
		} else {
			bestH = h;
		}
		if (bestH > w) {
			bestH--;
			measure = measureBox(g, availUnbounded, bestH);
			int mw = lowOf(measure);
			while ((mw <= availW) && (bestH > mw)) {
				bestH--;
				measure = measureBox(g, availUnbounded, bestH);
				mw = lowOf(measure);
			}
			bestH++;
		} else if (bestH < w) {
			bestH = w;
		}
		measure = measureBox(g, availUnbounded, bestH);
		bounds.right = bounds.left + lowOf(measure);
		bounds.bottom = bounds.top + highOf(measure);
	}
	/**
	 * Tests bits 1, 4, 2 and then 8, so options 6 give right alignment (3); with none of them set
	 * the result is left (1).
	 */
	private int horizontalMode(long options) {
		if ((options & 1L) != 0L) {
			return 1;
		}
		if ((options & 4L) != 0L) {
			return 3;
		}
		if ((options & 2L) != 0L) {
			return 2;
		}
		if ((options & 8L) != 0L) {
			return 5;
		}
		return 1;
	}
	/**
	 * Tests 0x10, 0x40 and then 0x20, giving 0 when none is set.
	 */
	private int verticalMode(long options) {
		if ((options & 0x10L) != 0L) {
			return 0;
		}
		if ((options & 0x40L) != 0L) {
			return 2;
		}
		if ((options & 0x20L) != 0L) {
			return 1;
		}
		return 0;
	}
	private int directionMode(long options) {
		if ((options & 0x10000000L) != 0L) {
			return 1;
		}
		if ((options & 0x20000000L) != 0L) {
			return 2;
		}
		return 0;
	}

	/**
	 * The options fit the single-line fast path when the alignment is left, centre or right, the
	 * rotation byte in bits 32 to 39 is zero, and either wrap bit 0x100 is clear or 0x80 overrides
	 * it without shrink (0x40000000) and without a forced direction.
	 */
	private boolean isSimpleLayout(long options) {
		return isAlignCode(horizontalMode(options))
				&& ((options & 0xff00000000L) >>> 32) == 0L
				&& (((options & 0x100L) == 0L) || (((options & 0x80L) != 0L)
						&& ((options & 0x40000000L) == 0L) && (directionMode(options) == 0)));
	}
	public final long layoutRuns(Canvas g, CharBuffer text, Margins bounds, long options, Fill fill) {
		g.pushState();
		int dir = directionMode(options);
		if (dir == 0) {
			// Without an explicit direction the FontTable detects one from the text.
			dir = fontTable().getCharKindOf(text);
		}
		if (isSimpleLayout(options) && isUnitFill(fill) && isPlainText(text, 0, text.length, (dir == 1))) {
			Style style = (fill != null) ? fill.getFont(0) : null;
			if ((options & FLAG_MASK) != 0) {
				fillBounds(g, style, bounds, text, 0, text.length);
			} else {
				placeRuns(g, style, bounds, horizontalMode(options), verticalMode(options), text, true);
			}
			long result = pack(lineDescent(g), 0);
			g.popState();
			return result;
		}
		CellFormat2 cell = cachedLayout();
		Fill styleBackup = null;
		// A caller's fill replaces the cached cell's style for this call only, and the previous
		// style is put back afterwards.
		boolean cacheStyle = fill != null;
		if (cacheStyle) {
			cell.updateTextObject(text);
			styleBackup = cell.getStyle();
			cell.addStyle(fill);
		} else {
			cell.updateTextObjectAndStyle(text, defaultStyle(g));
		}
		cell.setWrapText(((options & 0x100L) != 0)
				&& ((options & 0x80L) == 0));
		cell.setCharWrap(((options & 0x100L) != 0)
				&& ((options & 0x80L) == 0));
		cell.setHorizontalAlign(horizontalMode(options));
		cell.setVerticalAlign(verticalMode(options));
		cell.setDirection(dir);
		// The rotation byte is stored offset by 91, with 0 meaning none: 136 gives 45 and 1 gives
		// -90.
		int rot = (int) ((options & 0xff00000000L) >>> 32);
		cell.setRotation((rot != 0) ? rot - 91 : 0);
		// Clamping to the start edge is turned on only for unrotated text.
		cell.setClampToStart(cell.getRotation() == 0);
		cell.setShrinkToFit(((options & 0x40000000L) != 0));
		long result = layoutContext(g, cell, bounds, options);
		if (cacheStyle) {
			cell.addStyle(styleBackup);
		}
		g.popState();
		return result;
	}

	public final long layoutFormatted(Canvas g, CharBuffer runs, Margins bounds, CellFormat3 format, long options) {
		g.pushState();
		if (isSimpleLayout(options)
				&& isDefaultFormat(format)
				&& isPlainText(runs, 0, runs.length, (options & 0x10000000L) != 0)) {
			Style style = ((format != null) && (format.getFormatData() != null)) ? format.getItem(0) : null;
			if ((options & FLAG_MASK) != 0) {
				fillBounds(g, style, bounds, runs, 0, runs.length);
			} else {
				placeRuns(g, style, bounds, horizontalMode(options), verticalMode(options), runs, true);
			}
			long result = pack(lineDescent(g), 0);
			g.popState();
			return result;
		}

		CellFormat2 cell = cachedLayout();
		cell.updateTextObject(runs);
		// The format is copied into the cached cell's styles only when it differs, after which
		// notifyCells(255) is called on the cell.
		if (!format.equalsFormat(cell.getStyles())) {
			cell.getStyles().copy(format, null);
			cell.notifyCells(255);
		}
		if (cell.getStyleCount() == 0) {
			cell.updateStyle(defaultStyle(g));
		}

		long result = layoutContext(g, cell, bounds, options);
		g.popState();
		return result;
	}

	/**
	 * Draws len characters from start as one unwrapped, left- and top-aligned line at (x,
	 * baseline). The plain path treats baseline as the line top, since drawStyledRun adds the
	 * ascent.
	 */
	public final void drawRuns(Canvas g, int x, int baseline, CharBuffer aio, int start, int len, Fill overrideFill, long options) {
		g.pushState();
		int dir = directionMode(options);
		if (dir == 0) {
			dir = fontTable().getCharKindAt(aio.buffer, start, len);
		}
		// Nothing is drawn for a length of zero or less; the pushed state is popped first.
		if (len <= 0) {
			g.popState();
			return;
		}
		if (((options & 0x30000000L) == 0)
				&& isPlainText(aio, start, len, (dir == 1))) {
			if (overrideFill == null) {
				drawStyledRun(g, null, x, baseline, aio, start, len);
				g.popState();
				return;
			}
			if (isUnitFill(overrideFill)) {
				drawStyledRun(g, overrideFill.getFont(0), x, baseline, aio, start, len);
				g.popState();
				return;
			}
		}

		CellFormat2 cell = cachedLayout();
		// The whole buffer is handed over as is, while a sub-range is first copied into a new
		// string.
		if ((start == 0) && (len == aio.length)) {
			cell.updateTextObject(aio);
		} else {
			cell.updateText(aio.toString().substring(start, start + len));
		}
		Fill fillBackup = null;
		boolean overrideFillFlag = overrideFill != null;
		if (overrideFillFlag) {
			fillBackup = cell.getStyle();
			cell.addStyle(overrideFill);
		} else {
			cell.updateStyle(defaultStyle(g));
		}
		cell.setWrapText(false);
		cell.setCharWrap(false);
		cell.setHorizontalAlign(1);
		cell.setVerticalAlign(0);
		cell.setRotation(0);
		cell.setDirection(dir);
		if (cellBounds == null) {
			cellBounds = new Margins();
		}
		// Unbounded bounds with options 0 make layoutContext draw without clipping.
		cellBounds.set(x, baseline, 1073741823, 1073741823);
		layoutContext(g, cell, cellBounds, 0L);

		if (overrideFillFlag) {
			cell.addStyle(fillBackup);
		}
		g.popState();
	}

	/**
	 * Text is plain when it has no CR, LF or tab. With legacyWrap the mask rises to 57, so the
	 * digits '0' to '9' also make it non-plain; "a1" is plain unless legacyWrap is set.
	 */
	private boolean isPlainText(CharBuffer buffer, int start, int length, boolean ltr) {
		byte mask = (byte) (legacyWrap ? 57 : 13);
		int end = start + length;
		for (int i = start; i < end; i++) {
			char c = buffer.buffer[i];
			if ((c <= mask)
					&& ((c == '\r') || (c == '\n') || (c == '\t') || (c >= '0'))) {
				return false;
			}
		}
		return true;
	}

	/**
	 * A null fill or a fill of exactly one run counts as a single style.
	 */
	private boolean isUnitFill(Fill fill) {
		return (fill == null) || (fill.runCount() == 1);
	}

	/**
	 * A format qualifies for the plain path when it has no wrap, shrink, rotation, text direction
	 * or vertical text, aligns left, centre or right, and has at most one fill run.
	 */
	private boolean isDefaultFormat(CellFormat3 format) {
		return !format.isWrapText() && !format.isShrinkToFit()
				&& (format.getRotationCode() == 0)
				&& isAlignCode(format.getHAlign()) && isUnitFill(format.getFormatData())
				&& (format.getTextDirection() == 0) && !format.isVerticalText();
	}

	private boolean isPlainCell(CellFormat2 cell) {
		return isDefaultFormat(cell.getStyles())
				&& isPlainText(cell.getText(), 0, cell.getText().length, cell
						.getStyles().getTextDirection() == 2);
	}

	private boolean isAlignCode(int mode) {
		return (mode == 1) || (mode == 3)
				|| (mode == 2);
	}

	/**
	 * baseline is treated as the line top: the ascent is added before drawing.
	 */
	private void drawStyledRun(Canvas g, Style style, int x, int baseline, CharBuffer aio, int start, int len) {
		if (style != null) {
			applyStyle(g, style);
		}
		g.drawTextRun(aio, start, len, x, baseline + g.getAscent());
	}

	/**
	 * Sets bounds to a single line: the measured width right of left and one line height below
	 * top.
	 */
	private void fillBounds(Canvas g, Style style, Margins bounds, CharBuffer aio, int start, int len) {
		if (style != null) {
			applyStyle(g, style);
		}
		bounds.right = bounds.left + measureSlice(g, aio, start, len);
		bounds.bottom = bounds.top + lineDescent(g);
	}

	/**
	 * With clip requested, the single-line size is measured into tempBounds and the clip applied
	 * only when it overflows bounds. x is offset by the horizontal slack (half for 2, all of it
	 * for 3) and y by the slack against one line height (half for 1, all of it for 2).
	 */
	private void placeRuns(Canvas g, Style style, Margins bounds, int hMode, int vMode, CharBuffer aio, boolean clip) {
		if (clip) {
			tempBounds.copy(bounds);
			fillBounds(g, style, tempBounds, aio, 0, aio.length);
			clip = (bounds.width() < tempBounds.width()) || (bounds.height() < tempBounds.height());
			if (clip) {
				g.clipTo(bounds);
			}
		}
		int x = bounds.left;
		int y = bounds.top;
		switch (hMode) {
			case 2:
				x += ((bounds.width() - measureSlice(g, aio, 0, aio.length)) / 2);
				break;
			case 3:
				x += (bounds.width() - measureSlice(g, aio, 0, aio.length));
				break;
		}
		switch (vMode) {
			case 1:
				y += ((bounds.height() - lineDescent(g)) / 2);
				break;
			case 2:
				y += (bounds.height() - lineDescent(g));
				break;
		}
		drawStyledRun(g, style, x, y, aio, 0, aio.length);
		if (clip) {
			g.restoreClip();
		}
	}

	public final String toString() {
		return super.toString();
	}

}
