/*
 * Interface adding nothing to ViewAccess; ViewWrapper implements it.
 */
package app.sheet;

public interface StateView extends app.render.ViewAccess {
			
	}
