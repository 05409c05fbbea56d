package formula2;

import com.mirafen.CellException;
import com.mirafen.CellSpan;
import com.mirafen.NameEntry;
import com.mirafen.Workbook;

/**
Represents a name expression in a formula or other chain.
**/
public class NameRef extends ChainNode {
	public NameEntry ref;

	public NameRef(NameEntry ref_, short flags_, int extra_) {
		super( flags_, extra_ );
		ref = ref_;
	}

	public final ChainNode copy(CellSpan span) {
		// The name is resolved again in the target book of the span, so the copy may point to a
		// different entry.
		return new NameRef( NameRef.copy( ref, span ), (short)opcode, flags );
	}

	/**
		Resolves the name in the target book of the span, creating it there
		(with a copy of its formula) when it does not exist yet.
	**/
	static final NameEntry copy( NameEntry source, CellSpan span ) {
		// Only when the span reports isEmpty3 is the name moved to the book in span.endPoints;
		// otherwise the same entry is kept.
		if ( span.isEmpty3() ) {
			String name;
			Workbook wb;
			NameEntry data;

			name = source.getName();
			wb = span.endPoints;

			data = wb.findName( name );

			if ( data == null ) {
				// A failure to add the name is ignored; data then stays null and is returned as
				// null.
				try {
					wb.addName( 0, 0, name, null, 256 );
					data = wb.findName( name );

					if ( source.formula != null )
						data.formula = source.formula.deepCopy( span );
				}
				catch ( CellException e ) { }
			}

			source = data;
		}

		return source;
	}

	public final boolean matches(ChainNode other) {
		if ( ! super.matches( other ) )
			return false;

		NameRef r = (NameRef)other;

		return ( ref == r.ref );
	}

	public final ChainNode evaluate(FormulaEvaluator evaluator) {
		NameEntry name = ref;
		Formula2 formula = name.formula;

		// A missing formula or a name already being evaluated sets status 5, which stops endless
		// recursion.
		if ( formula == null || name.isBusy() )
			evaluator.pushStatus( (short)5 );
		else {
			// the busy flag guards against a name that refers to itself
			name.setBusy( true );

			try {
				evaluator.evaluate( formula );
			}
			finally {
				name.setBusy( false );
			}
		}

		if ( ( (short)opcode & 0x60 ) == 64 ) {
			// reference-class token
			evaluator.top.resolve( evaluator );
		}

		return next;
	}

	public final short getTokenType() {
		return 256;
	}

	public final int hashCode() {
		return super.hashCode() * 31 + ref.hashCode();
	}

	public final void walk(CellWalker walker) {
		walker.copy( ref );
	}

	public final boolean supports(CellSpan span) {
		return( span.isEmpty3() );
	}

	public final void release() {
		ref.release();
	}

	public final void emit(FormulaWriter writer) {
		// Each name opens a new buffer slot for the operand stack of the text writer.
		writer.buffers[++writer.currentIndex].appendString( ref.getName() );
	}

	public final void serialize(RecordWriter writer) {
		writer.writeOpcode( (short)opcode );
		// Writes the name's size plus one, then a zero word; ten more zero bytes follow only when
		// strings are not compressed.
		writer.writeShortLe( ref.getIndex() + 1 );
		writer.writeShortLe( 0 );

		if ( ! writer.compressedStrings ) {
			writer.writeZeros( 10 );
		}
	}
}
