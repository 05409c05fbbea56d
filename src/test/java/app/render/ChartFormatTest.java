/*
 * Tests ChartFormat against a DrawingHost built as a dynamic proxy over a WorkbookState and one
 * Palette. The first test checks that a pattern set by id survives being written to a
 * PropertyStore and read into a second format on the same owner. The second test checks that
 * SheetEngine rejects a key that ChartFormat accepts.
 */
package app.render;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import app.format.Palette;
import app.format.SheetEngine;
import com.mirafen.util.StyleUnits;
import com.mirafen.util.ThreadContext;
import java.lang.reflect.Proxy;
import org.junit.jupiter.api.Test;

class ChartFormatTest {

    /** The format's owner: one drawing group, one palette. */
    static DrawingHost host( WorkbookState book ) {
        // Created once per host, so every getPalette call on the proxy returns this same object.
        Palette palette = new Palette();
        // The handler answers by method name only: the drawing group is the book, the group is the
        // book's context, and every other method returns null.
        return (DrawingHost) Proxy.newProxyInstance( DrawingHost.class.getClassLoader(), new Class[] { DrawingHost.class },
                ( proxy, method, args ) -> {
                    switch (method.getName()) {
                        case "getDrawingGroup": return book;
                        case "getPalette": return palette;
                        case "getGroup": return book.getContext();
                        default: return null;
                    }
                } );
    }

    /** A shape property pattern is kept by its id, and comes back from the drawing group's pool. */
    @Test
    void shapePropertyPatternRoundTrip() throws StyleUnits {
        DrawingHost owner = host( new WorkbookState( new ThreadContext() ) );
        ChartFormat format = new ChartFormat( owner );
        format.setPatternId( (short) 30 );
        // The pattern that the format resolves reports the same code as the id set on it.
        assertEquals( 30, format.getPattern().getCode() );

        PropertyStore store = new PropertyStore();
        format.writeTo( store, true );
        ChartFormat read = new ChartFormat( owner );
        read.readFrom( store );
        // Both formats share one owner, so identity is asserted rather than equality.
        assertSame( format.getPattern(), read.getPattern() );
        assertEquals( format.getName(), read.getName() );
    }

    /** The rotation key is the drawing format's own: the fill engine refuses it, the format takes it. */
    @Test
    void drawingKeyAcceptedOnlyByDrawingFormat() throws StyleUnits {
        DrawingHost owner = host( new WorkbookState( new ThreadContext() ) );
        // The engine works on the same owner, yet it throws the checked StyleUnits for the key
        // that the format accepts below.
        assertThrows( StyleUnits.class, () -> new SheetEngine( owner ).setUsed( ShapeProperties.propertyTable, true ) );
        ChartFormat format = new ChartFormat( owner );
        format.setUsed( ShapeProperties.propertyTable, true );
        assertEquals( true, format.isSet( ShapeProperties.propertyTable ) );
    }
}
