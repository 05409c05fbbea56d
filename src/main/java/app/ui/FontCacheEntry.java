/*
 * One cached font with its lookup key and its metrics, all filled in by FontCache.
 */
package app.ui;

import java.awt.Font;
import java.awt.FontMetrics;

class FontCacheEntry {

	String name;
	int size;
	boolean bold;
	boolean italic;
	Font font;
	FontMetrics metrics;

}
