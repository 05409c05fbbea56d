package app.sheet;

/**
 * Bounds check over a rectangular area, with rows up to 1073741823 and columns up to 32767.
 */
public class Limits {
	
	
	
	private static EmptyHandler nullHandler = new EmptyHandler( null );

	public static final void checkBounds(int m, int n1,int m1,int n)
		throws RangeException {
		// Throws unless 0 <= m <= m1 <= 1073741823 and 0 <= n1 <= n <= 32767.
		if (m < 0 || m1 > 1073741823 || n1<0 || n>32767 || m>m1 || n1>n) {
			throw new RangeException( RangeException.ERR_MISSING );
		}
	}

	/**
	 * Returns the copy of a part for the scope; null stays null.
	 */
	public static final com.mirafen.util.TransientNode copyWith(com.mirafen.util.Copyable node, com.mirafen.util.Scope scope) {
		return node == null ? null : ((com.mirafen.util.TransientNode) node).cloneFor(scope);
	}
}
