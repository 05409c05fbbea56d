/*
 * Measures text and breaks it into lines for a given font, zoom and resolution. setFont or
 * setFontSpec must come first: it works out a pixel size, gets metrics from a FontCache or a
 * PdfPageRenderer, and fixes the ascent, descent and line height. layoutLines then fills the
 * parallel start, end and width arrays and sets height and maxWidth. It can also grow the given
 * margins to fit.
 */
package app.ui;

import app.format.Canvas;
import app.format.Margins;
import app.format.Style;

import com.mirafen.util.BaseValue;
import com.mirafen.util.CharBuffer;
import com.mirafen.util.ThreadContext;

import java.awt.FontMetrics;

public class TextHost extends BaseValue implements app.format.Host {
	
	public int[] lineEnds;
	public int[] lineWidths;
	/**
	 * Holds the index of the last filled line, not the count: it stays 0 for a single line, and
	 * height uses lineCount + 1.
	 */
	public int lineCount;
	public int[] lineStarts;
	public int ascent;
	public int descent;
	public int lineHeight;
	public int height;
	public int maxWidth;
	private Margins margins;
	protected int dpi;
	protected int zoom;
	protected transient Style fontSpec;
	public static final long serialVersionUID = 1L;
	transient Style cachedFontSpec;
	transient int cachedSize;
	transient FontCache fontCache;
	private transient FontMetrics metrics;
	
	public TextHost(Palette dummy) {
		this();
	}
	
	public TextHost() {
		lineStarts = new int[3];
		lineEnds = new int[3];
		lineWidths = new int[3];
		fontCache = new FontCache();
		margins = new Margins();
		dpi = 96;
		zoom = 100;
	}
	
	/**
	 * Flag 0x100 turns on breaking at line breaks and at the margin width; without it the whole
	 * text is one line. Flag 0x200 sets the margins' bottom to fit the height, and together with
	 * 0x800 it also sets the right edge to fit the widest line.
	 */
	public final void layoutLines(CharBuffer text, Margins margins, int flags) {
		lineCount = 0;
		int usableWidth = margins.width();
		int textLength = text.size();
		int maxWidth = 0;
		if((flags & 0x100) != 0) {
			int start = 0;
			do {
				int end = textLength;
				// Breaks at the next carriage return if there is one, and otherwise at the next
				// line feed.
				int pos = text.indexOf(start, '\r');
				if(pos == -1) 
					pos = text.indexOf(start, '\n');
				if(pos >= 0) 
					end = pos;
				int segmentWidth = width(text, start, end - start);
				if(segmentWidth > usableWidth) {
					int bias = end;
					int biasWidth = segmentWidth;
					// The first guess scales the character count by the fitting ratio. For
					// example, 40 characters measuring 400 px against 300 px usable start at 30.
					int refinedEnd = start + (int) ((end - start) * (usableWidth / (double) segmentWidth));
					if(refinedEnd > end) 
						refinedEnd = end;
					// step one character at a time toward the longest prefix that fits
					for(;;) {
						segmentWidth = width(text, start, refinedEnd - start);
						int delta = segmentWidth - usableWidth;
						if(delta > 0) {
							// Having overshot one past a candidate that fit, the loop steps back
							// to that candidate.
							if(bias == refinedEnd - 1 && biasWidth < usableWidth) {
								refinedEnd = bias;
								segmentWidth = biasWidth;
								break;
							}
						} else if(delta < 0) {
							// Fitting one short of a candidate that overshot means this is the
							// longest prefix that fits.
							if(bias == refinedEnd + 1 && biasWidth > usableWidth) 
								break;
						} else 
							break;
						bias = refinedEnd;
						biasWidth = segmentWidth;
						int step = delta > 0 ? -1 : 1;
						refinedEnd += step;
						// Stops at start when even one character is too wide.
						if(refinedEnd <= start) 
							break;
					}
					// A line always takes at least one character, even one wider than the usable
					// width, so the outer loop keeps making progress.
					if(refinedEnd == start) {
						refinedEnd += 1;
						segmentWidth = width(text, start, 1);
					}
					// Backs up to the end of the last word that is followed by whitespace, so that
					// words are not split. If there is no such word, the character break stays.
					int probe = refinedEnd;
					boolean prevWhitespace = Character.isWhitespace(text.charAt2(probe));
					while(--probe >= start) {
						boolean currentWhitespace = Character.isWhitespace(text.charAt2(probe));
						if(!currentWhitespace && prevWhitespace) {
							if(refinedEnd > probe + 1) {
								refinedEnd = probe + 1;
								segmentWidth = width(text, start, refinedEnd - start);
							}
							break;
						}
						prevWhitespace = currentWhitespace;
					}
					end = refinedEnd;
				}
				// The three arrays start with 3 slots and double whenever they are full.
				if(lineCount == lineWidths.length) {
					lineStarts = copyInts(lineStarts, lineCount * 2);
					lineEnds = copyInts(lineEnds, lineCount * 2);
					lineWidths = copyInts(lineWidths, lineCount * 2);
				}
				lineWidths[lineCount] = segmentWidth;
				if(segmentWidth > maxWidth) 
					maxWidth = segmentWidth;
				lineStarts[lineCount] = start;
				lineEnds[lineCount] = end;
				// Skips spaces up to and including one line break (CR, LF or CR LF), so the next
				// line starts after the break or at the next non-space character.
				int skip = end;
				for(;;) {
					char ch = text.charAt2(skip);
					if(ch == '\r') {
						skip++;
						if(text.charAt2(skip) == '\n') 
							skip++;
						break;
					}
					if(ch == '\n') {
						skip++;
						break;
					}
					if(!Character.isWhitespace(ch)) 
						break;
					skip++;
				}
				start = skip;
			} while(start != textLength && ++lineCount != 0);
		} else {
			// Unwrapped text is measured as a single line, and lineCount stays 0.
			lineWidths[0] = maxWidth = width(text);
			lineStarts[0] = 0;
			lineEnds[0] = textLength;
		}
		this.height = lineHeight * (lineCount + 1);
		this.maxWidth = maxWidth;
		if((flags & 0x200) != 0) {
			margins.bottom = margins.top + this.height;
			if((flags & 0x800) != 0) 
				margins.right = margins.left + maxWidth;
		}
	}
	
	public final void setFont(Style fontSpec, ThreadContext dummy, int zoom) {
		setFontSpec(fontSpec, (Canvas) null, zoom, BaseValue.screenDpiY);
	}
	
	public final void setFontSpec(Style fontSpec, Canvas dummy, int zoom, int dpi) {
		this.fontSpec = fontSpec;
		this.zoom = zoom;
		this.dpi = dpi;
		PdfPageRenderer cc = (PdfPageRenderer) dummy;
		// Converts the style size to pixels, rounded to the nearest whole value through tenths.
		// For example, 240 at 96 dpi and zoom 100 gives 160 tenths, and (160+5)/10 gives 16.
		int size = (fontSpec.size * dpi * zoom * 10 / 144000 + 5) / 10;
		// Without a renderer that holds a cached font, metrics come from the FontCache. That
		// lookup is skipped when the same style object and pixel size were used last time.
		// Otherwise the renderer configures itself and supplies its own metrics.
		if(cc == null || cc.getCachedFont() == null) {
			if(fontSpec == cachedFontSpec && size == cachedSize) 
				return;
			cachedSize = size;
			cachedFontSpec = fontSpec;
			FontCacheEntry entry = fontCache.fontFor(fontSpec.getFontName(), size, fontSpec.isBold(), fontSpec.isItalic());
			metrics = entry.metrics;
			ascent = metrics.getMaxAscent();
			descent = metrics.getMaxDescent();
			lineHeight = ascent + descent;
		} else {
			cc.configure(fontSpec, zoom, dpi);
			metrics = cc.metrics;
			ascent = metrics.getMaxAscent();
			descent = metrics.getMaxDescent();
			lineHeight = ascent + descent;
		} 
	}
	
	/**
	 * Each width method uses the metrics set by the last setFontSpec, so one must run before any
	 * measuring.
	 */
	public final int width(char ch) {
		return metrics.charWidth(ch);
	}
	
	public final int width(CharBuffer text) {
		return width(text.buffer, 0, text.length);
	}
	
	public final int width(CharBuffer text, int start, int length) {
		return width(text.buffer, start, length);
	}
	
	public final int width(char[] text, int start, int length) {
		return metrics.charsWidth(text, start, length);
	}
	
	public final Style getFontSpec() {
		return fontSpec;
	}
	
	public final int getDpi() {
		return dpi;
	}
	
	public final int getZoom() {
		return zoom;
	}
	
	public final int getAscent() {
		return ascent;
	}
	
	public final int getLineHeight() {
		return lineHeight;
	}
	
	/**
	 * The base resolution is fixed at 96, whatever dpi was set.
	 */
	public final int getBaseDpiX() {
		return 96;
	}
	
	public final int getBaseDpiY() {
		return 96;
	}
	
	public final boolean isScalable() {
		return true;
	}
	
}
