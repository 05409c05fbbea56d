package com.mirafen;

import javax.swing.JScrollBar;

import report.ReportComponent;

/**
 * Scroll bar of a drawn view. Its adjustments go to the view's input adapter, which hands them to
 * ReportComponent.onKeyPress with the adjustment type (1 and 2 step by a unit, 3 and 4 by a
 * block, 5 tracks the value).
 */
public class ScrollControl extends JScrollBar
{
	public static final long serialVersionUID = 1L;

	public ScrollControl(ReportComponent owner, boolean vertical)
	{
		super(vertical ? VERTICAL : HORIZONTAL);
		// The bar is not focusable, so a click on it leaves keyboard focus where it was.
		setFocusable(false);
		addAdjustmentListener(owner.getSheet2());
	}
}
