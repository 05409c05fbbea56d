package app.sheet;

import app.format.CellFormat2;
import app.format.Fill;
import app.format.Style;

import com.mirafen.util.TransientNode;
import com.mirafen.util.ObjectBase;
import com.mirafen.util.Marker;

/**
 * Text note whose format starts out empty, wrapped, framed and filled, with spacing 20.
 */
public class Annotation extends ObjectBase implements Marker {

	public CellFormat2 settings = new CellFormat2();
	public boolean visible;
	public int count;
	
	public Annotation() {
		visible = true;
		settings.updateText("");
		settings.setWrapText(true);
		settings.setFramed(true);
		settings.setFilled(true);
		settings.getStyles().setSpacing(20);
	}
	
	/**
	 * Copy constructor used by B(); I() then fills in the field values from the source.
	 */
	protected Annotation( Annotation node,com.mirafen.util.Scope scope ) {
		super( node,scope );
	}
	
	protected final TransientNode createCopy( com.mirafen.util.Scope scope ) {
		return new Annotation( this,scope );
	}
	
	/**
	 * The count field is not copied; only visible and settings carry over.
	 */
	protected final void copyFrom( com.mirafen.util.Copyable node,com.mirafen.util.Scope scope ) {
		Annotation other = (Annotation)node;
		visible = other.visible;
		settings.copy( other.settings,scope );
		super.copyFrom( node,scope );
	}
	
	/**
	 * Returns the format settings of this annotation 
	 * @return The current format settings of this annotation. 
	 */
	public final CellFormat2 getSettings() {
		return settings;
	}
	
	public final String getText() {
		return settings.getTextValue();
	}
	
	public final void setText(String text) {
		settings.updateText(text);
	}

	/**
	 * Resets every font of the text runs, in index order: each builds its font handle anew.
	 */
	public final void resetChildren() {
		Fill fill = settings.getStyle();
		int size = fill.runCount();
		for (int index =0;index<size;index++)
		{
			fill.getFont( index ).releaseHandle();
		}
	}
	
	/** Resolves the style against the given book (its own entry in the book's fonts) and applies it
	 */
	public final void applyTo(com.mirafen.Workbook book) {
		settings.updateStyle(this.resolveStyle( book,book.getDefaultStyle() ));
	}
	
	private Style resolveStyle(com.mirafen.Workbook book,Style style) {
		return book.getFont( book.addStyle( style ) );
	}
	
}
