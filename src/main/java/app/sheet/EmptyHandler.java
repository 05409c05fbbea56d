/*
 * Stateless holder; the package constructor ignores its argument.
 */
package app.sheet;

class EmptyHandler {

	
	private EmptyHandler() {
		
	}
	
	EmptyHandler(Object access) {
		this();
	}
	
}
