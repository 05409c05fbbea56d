package com.mirafen;

/**
 * The Swing child that a drawn part of a view (report.ReportComponent) gets from the input adapter:
 * it carries its own adapter, bound to that part and its controller.
 */
public class ControllerAdapter extends CellPanel
{
	/**
	 * Fixed so that the serialized form keeps matching across builds.
	 */
	public static final long serialVersionUID = 1L;
}
