package com.mirafen;

import java.util.EventListener;
import java.util.EventObject;

/**
 * Added to a View with addEndRecalcListener; hears that the workbook's recalculation ended.
 */
public interface EndRecalcListener extends EventListener
{
	/**
	 * e carries only its source; the recalculation's results are read from the workbook.
	 */
	void endRecalc(EventObject e);
}
