/*
 * Caches up to 16 fonts with their screen metrics, keyed by name, size, bold and italic, and kept
 * in most-recently-used order.
 */
package app.ui;

import com.mirafen.util.BaseValue;

import java.awt.Font;
import java.awt.Toolkit;

public class FontCache extends BaseValue {
	
	FontCacheEntry[] entries;
	int count;
	
	public FontCache() {
		entries = new FontCacheEntry[16];
	}
	
	/**
	 * A hit moves to slot 0 by shifting the earlier entries down by one. A miss uses a new entry
	 * while slots remain, or reuses the last, least recent entry once all 16 are full. It then
	 * shifts the rest down and rebuilds the font and its metrics from the default toolkit.
	 */
	public final FontCacheEntry fontFor(String fontName, int fontSize, boolean bold, boolean italic) {
		for(int index = 0; index < count; index++) {
			FontCacheEntry entry = entries[index];
			if(fontSize == entry.size && bold == entry.bold && italic == entry.italic && fontName.equals(entry.name)) {
				while(index > 0) {
					entries[index] = entries[index - 1];
					index--;
				}
				entries[0] = entry;
				return entry;
			}
		}
		FontCacheEntry renderer;
		if(count < entries.length) {
			renderer = new FontCacheEntry();
			count++;
		} else {
			renderer = entries[count - 1];
		}
		for(int index = count - 1; index > 0; index--) {
			entries[index] = entries[index - 1];
		}
		entries[0] = renderer;
		renderer.name = fontName;
		renderer.size = fontSize;
		renderer.bold = bold;
		renderer.italic = italic;
		int flags = 0;
		if(bold) 
			flags |= Font.BOLD;
		if(italic) 
			flags |= Font.ITALIC;
		Font font = new Font(fontName, flags, fontSize);
		renderer.font = font;
		Toolkit kit = Toolkit.getDefaultToolkit();
		renderer.metrics = kit.getFontMetrics(font);
		return renderer;
	}
	
}
