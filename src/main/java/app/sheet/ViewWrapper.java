/*
 * View adapter over a Sheet that also implements StateView; Sheet.newWrapper creates it.
 */
package app.sheet;

public class ViewWrapper extends app.render.ViewAdapter implements StateView  {
	
	private final Sheet sheet;
	
	public ViewWrapper(Sheet sheet) {
		super(sheet);
		this.sheet = sheet;
	}


}
