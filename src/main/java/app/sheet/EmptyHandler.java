package app.sheet;

/**
 * Handler with no behaviour of its own; the access argument is ignored.
 */
class EmptyHandler implements com.mirafen.util.OI  {

	
	private EmptyHandler() {
		
	}
	
	EmptyHandler(EmptyHandlerAccess access) {
		this();
	}
	
}
