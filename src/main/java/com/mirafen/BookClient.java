package com.mirafen;

/**
 * Added to a workbook with addClient; hears when the workbook starts and ends a recalculation.
 */
public interface BookClient
{
	/**
	 * Called as the workbook begins a recalculation; recalcEnded is called as it ends.
	 */
	void recalcStarted();

	void recalcEnded();
}
