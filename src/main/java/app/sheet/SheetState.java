package app.sheet;

import app.format.Palette;
import app.format.Rectangle2;

import com.mirafen.chart.ChartCore;
import com.mirafen.chart.ChartRegion;
import com.mirafen.chart.DataLabel;
import com.mirafen.chart.ChartModel3;

/**
 * Holds the per-view render state: the engine, its document, model and palette, plus reusable
 * helper objects handed out by the accessors below.
 */
class SheetState {

	/** The graph being rendered*/
	SheetEngine view;
		
	/** The model*/
	ChartModel3 model;

	/** Document that owns the model*/
	ChartCore document;
	
	Palette settings;
	
	boolean dirty;
	
	boolean ready;
	
	boolean enabled;
	
	private DataLabel cache;
	
	private ChartRegion locator;
	
	private Rectangle2 scratch;
	
	static final byte[] key  = new byte[] {0,0,0,0,0,0,0,0};
	
	SheetState(SheetEngine view,boolean enabled) {
		this.view = view;
		this.enabled = enabled;
		document = view.document;
		model = document.seriesGroups;
		settings = document.getDrawOptions();
		cache = new DataLabel( document );
		locator = new ChartRegion();
		scratch = new Rectangle2();
	}
	
	/**
	 * Clears the shared cache's formats before each hand-out, so every caller gets the same instance.
	 */
	final DataLabel getCache() {
		cache.clearAllFormats();
		return cache;
	}
	
	/**
	 * 
	 * @return boolean If the state is both ready and dirty
	 */
	final boolean needsRedraw() {
		// Redraw is wanted only when both flags are set; a dirty but unready state does not
		// redraw.
		return ready && dirty;
	}
	
	final ChartRegion location() {
		locator.reset( false );
		return locator;
	}
	
	/**
	 * Returns the one shared rectangle zeroed to (0,0,0,0); callers must not keep it across calls.
	 */
	final Rectangle2 getScratch() {
		scratch.setBounds(0,0,0,0);
		return scratch;
	}
	
	
}
