/*
 * Sheet built on PaintOptions that creates parts by type code and wraps itself in a ViewWrapper.
 * createPart first commits the factory. For code 5 it builds and initializes a SheetEngine bound
 * to this sheet's metrics and adds it to the detail list; every other code returns null. Copying
 * passes through the copy constructor and copyFrom to the superclass.
 */
package app.sheet;

import app.render.CellContent;
import app.render.CellStorage;
import app.render.ObjectFactory;
import app.render.PaintOptions;
import app.render.WorkbookState;

import com.mirafen.AxisMetrics;
import com.mirafen.util.TransientNode;
import com.mirafen.util.LoadContext;

public class Sheet extends PaintOptions implements Drawable {

	public Sheet( ObjectFactory of,WorkbookState rc ) {
		super( of,rc );
	}

	public Sheet( ObjectFactory of,WorkbookState rc,int i,LoadContext config ) {
		super( of,rc,i,config );
	}

	protected Sheet( Sheet source,com.mirafen.util.Scope scope ) {
		super( source,scope );
	}

	protected final TransientNode createCopy( com.mirafen.util.Scope scope ) {
		return new Sheet( this,scope );
	}

	protected final void copyFrom( com.mirafen.util.Copyable node,com.mirafen.util.Scope scope ) {
		super.copyFrom( node,scope );

	}

	public final CellContent createPart( short type,CellStorage rg ) throws com.mirafen.util.OperationException {
		// The commit runs even when the type code is not handled and null is returned.
		getFactory().commit();
		switch(type) {
	
			case 5: {
				SheetEngine v = new SheetEngine(AxisMetrics.of( this ),rg );
				v.initialize();
				getDetail().add( v );
				return v;
			}
	
		}
		return null;
	}

	protected final app.render.ViewAdapter newWrapper() {
		return new ViewWrapper( this );
	}

}
