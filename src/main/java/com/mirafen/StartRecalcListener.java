package com.mirafen;

import java.util.EventListener;
import java.util.EventObject;

/**
 * Added to a View with addStartRecalcListener; hears that the workbook starts to recalculate.
 */
public interface StartRecalcListener extends EventListener
{
	/**
	 * Heard before each recalculation runs; endRecalc follows, even when the run is interrupted.
	 */
	void startRecalc(EventObject e);
}
