/*
 * Round-trips sheet drawings through RecordEncoder and RecordReader. Each test builds a drawing in
 * a WorkbookState and encodes the book-level table and the sheet's stream. It then reads the table
 * into a fresh book before reading the stream back into a PaintOptions, and compares shapes,
 * anchors, property values and picture bytes. HostCodec plays the host's part: it writes each
 * anchor as a column then a row, and it writes no client data or text. factory is a proxy
 * ObjectFactory that builds only PaintOptions nodes.
 */
package app.render;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import app.io.ByteWriter;
import com.mirafen.util.BaseValue;
import com.mirafen.util.LoadContext;
import com.mirafen.util.ThreadContext;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.lang.reflect.Proxy;
import java.nio.ByteBuffer;
import javax.imageio.ImageIO;
import org.junit.jupiter.api.Test;

class DrawingRecordsTest {

    /** The cell anchor as the host file keeps it, beside the drawing records. */
    static final class Anchor extends BaseValue implements CellStorage {
        int column, row;
    }

    /** The host's side of the drawing records: the anchor as two ints, no client data or text. */
    static final class HostCodec implements ShapeDataWriter, ImageCodec {
        /**
         * Writes 8 bytes, the column then the row; decodeBlock reads them back in this order, and
         * position is not used.
         */
        public void writeAnchor( ByteWriter buffer, Object context, CellStorage anchor, int position ) {
            buffer.putInt( ((Anchor) anchor).column );
            buffer.putInt( ((Anchor) anchor).row );
        }
        public void writeClientData( ByteWriter buffer, Object context, CellContent shape ) {
        }
        public void writeTextbox( ByteWriter buffer, Object context, CellContent shape ) {
        }
        public CellStorage decodeBlock( Object obj, byte[] data, int start, int length ) {
            // Absolute getInt reads at start and start + 4 without moving the buffer, so the 8
            // bytes that writeAnchor wrote are read in the same order.
            ByteBuffer in = app.io.Buffers.wrap( data );
            Anchor anchor = new Anchor();
            anchor.column = in.getInt( start );
            anchor.row = in.getInt( start + 4 );
            return anchor;
        }
        public CellContent decodeInto( Object obj, CellContent block, byte[] data, int start, int length ) {
            // Hands back the block unchanged, since writeClientData writes nothing to decode.
            return block;
        }
        public void encodeInto( Object obj, CellContent block, byte[] data, int start, int length ) {
        }
        public int sizeOf( Object data ) {
            return 0;
        }
        public void setup( ObjectFactory meta, PaintOptions view ) {
        }
        public Object getContext() {
            return null;
        }
    }

    static ObjectFactory factory() {
        // createNode builds a PaintOptions whose factory is the proxy itself, with the book, the
        // integer and the load context taken from the call's arguments; every other method returns
        // null.
        return (ObjectFactory) Proxy.newProxyInstance( ObjectFactory.class.getClassLoader(), new Class[] { ObjectFactory.class },
                ( proxy, method, args ) -> method.getName().equals( "createNode" )
                        ? new PaintOptions( (ObjectFactory) proxy, (WorkbookState) args[0], (Integer) args[1], (LoadContext) args[2] )
                        : null );
    }

    static Anchor anchor( int column, int row ) {
        Anchor anchor = new Anchor();
        anchor.column = column;
        anchor.row = row;
        return anchor;
    }

    /**
     * Copies the bytes from the buffer's position to its limit, which moves the buffer's position
     * to its limit.
     */
    static byte[] bytes( ByteBuffer buffer ) {
        byte[] out = new byte[buffer.remaining()];
        buffer.get( out );
        return out;
    }

    @Test
    void shapeAndPictureReadBackAsWritten() throws Exception {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // A 3 by 2 image encoded as PNG in memory; the picture read back must hold these exact
        // bytes.
        ImageIO.write( new BufferedImage( 3, 2, BufferedImage.TYPE_INT_RGB ), "png", png );

        WorkbookState book = new WorkbookState( new ThreadContext() );
        PaintOptions drawing = new PaintOptions( factory(), book );
        ShapeNode shape = new ShapeNode( drawing, anchor( 2, 5 ), (short) 0 );
        // An arbitrary value on a shape property; getRaw must return it unchanged after the round
        // trip.
        shape.setProperty( (short) 385, 0x00FF8040 );
        drawing.getDetail().appendChild( shape, false );
        LayoutBox picture = new LayoutBox( drawing, anchor( 7, 1 ) );
        picture.loadFromBytes( png.toByteArray() );
        drawing.getDetail().appendChild( picture, false );

        HostCodec host = new HostCodec();
        RecordEncoder encoder = new RecordEncoder( host );
        // The book-level records and the sheet's records are encoded separately, and the reader
        // needs both.
        byte[] group = bytes( encoder.encodeTable( book ) );
        byte[] sheet = bytes( encoder.encodeCell( drawing, null ) );

        RecordReader reader = new RecordReader( host );
        // The table goes into a new book, which shares no state with the book the drawing was
        // built in, and it is read before the sheet stream.
        reader.readBlock( new WorkbookState( new ThreadContext() ), null, group, 0, group.length );
        PaintOptions read = reader.readObjectStream( null, factory(), sheet, 0, sheet.length );

        // Items come back in the order in which appendChild added them: the shape at index 0 and
        // the picture at index 1.
        assertEquals( 2, read.count() );
        ShapeNode shapeRead = (ShapeNode) read.getItem( 0 );
        LayoutBox pictureRead = (LayoutBox) read.getItem( 1 );
        assertEquals( shape.shapeId, shapeRead.shapeId );
        assertEquals( 0x00FF8040, shapeRead.getRaw( (short) 385 ) );
        assertEquals( 2, ((Anchor) shapeRead.getAnchor()).column );
        assertEquals( 5, ((Anchor) shapeRead.getAnchor()).row );
        assertEquals( 7, ((Anchor) pictureRead.getAnchor()).column );
        assertArrayEquals( png.toByteArray(), pictureRead.getParentBox().getBytes() );
    }

    @Test
    void freeFormInGroupKeepsItsTypeAndChildAnchor() throws Exception {
        WorkbookState book = new WorkbookState( new ThreadContext() );
        PaintOptions drawing = new PaintOptions( factory(), book );
        // The group hangs under the drawing's detail and carries the cell anchor at 1,1, while its
        // child has no cell anchor of its own.
        CellList group = new CellList( drawing, drawing.getDetail() );
        group.setStorage( anchor( 1, 1 ) );
        drawing.getDetail().appendChild( group, false );
        ShapeNode freeForm = new ShapeNode( drawing, (CellStorage) null, (short) 9 );
        freeForm.setParent( group );
        // A child anchor inside the group; its fourth value, 8, must come back as the bottom of
        // the shape's bounds.
        freeForm.setAnchor( new app.format.Margins( 5, 6, 7, 8 ) );
        group.appendChild( freeForm, false );

        HostCodec host = new HostCodec();
        RecordEncoder encoder = new RecordEncoder( host );
        byte[] groupBytes = bytes( encoder.encodeTable( book ) );
        byte[] sheet = bytes( encoder.encodeCell( drawing, null ) );
        RecordReader reader = new RecordReader( host );
        reader.readBlock( new WorkbookState( new ThreadContext() ), null, groupBytes, 0, groupBytes.length );
        PaintOptions read = reader.readObjectStream( null, factory(), sheet, 0, sheet.length );

        ShapeNode shapeRead = (ShapeNode) ((CellList) read.getItem( 0 )).getChild( 0 );
        // The type passed to the constructor, 9, must come back unchanged.
        assertEquals( 9, shapeRead.type );
        assertEquals( 8, shapeRead.getBounds().bottom );
    }

    @Test
    void pointsStoredAsFourByteIntegersReadBackAsWritten() throws Exception {
        WorkbookState book = new WorkbookState( new ThreadContext() );
        PaintOptions drawing = new PaintOptions( factory(), book );
        ShapeNode shape = new ShapeNode( drawing, anchor( 2, 5 ), (short) 0 );
        // the vertices: two points of 8 bytes, each coordinate a 4-byte integer
        ByteBuffer points = shape.allocBuffer( (short) 325, 6 + 2 * 8 );
        // Header values 2, 2 and 8, the last of which matches the 8-byte point size.
        points.putShort( (short) 2 ).putShort( (short) 2 ).putShort( (short) 8 );
        // Every coordinate is larger than 32767, so a value cut to 16 bits on the way through
        // would not read back equal.
        points.putInt( 70000 ).putInt( 140000 ).putInt( 210000 ).putInt( 280000 );
        drawing.getDetail().appendChild( shape, false );

        HostCodec host = new HostCodec();
        RecordEncoder encoder = new RecordEncoder( host );
        byte[] group = bytes( encoder.encodeTable( book ) );
        byte[] sheet = bytes( encoder.encodeCell( drawing, null ) );
        RecordReader reader = new RecordReader( host );
        reader.readBlock( new WorkbookState( new ThreadContext() ), null, group, 0, group.length );
        PaintOptions read = reader.readObjectStream( null, factory(), sheet, 0, sheet.length );

        ByteBuffer pointsRead = ((ShapeNode) read.getItem( 0 )).getBuffer( (short) 325 );
        // Offsets step past the 6-byte header in 4-byte steps: 6, 10, 14 and 18.
        assertEquals( 70000, pointsRead.getInt( 6 ) );
        assertEquals( 140000, pointsRead.getInt( 10 ) );
        assertEquals( 210000, pointsRead.getInt( 14 ) );
        assertEquals( 280000, pointsRead.getInt( 18 ) );
    }
}
