/*
 * Serializes drawing data as nested records into one reusable byte writer. Each record has a
 * two-byte header word, a two-byte id and a four-byte length that is patched when the record ends.
 * encodeTable writes the workbook-level group with sheet counts and images, encodeCell writes one
 * drawing with its shape tree, and encodeBlock writes a bare property record. Each call restarts
 * the writer at position zero and shares the context and the depth stack, so encodings must not
 * overlap. Anchors, client data and text boxes are handed to the output writer.
 */
package app.render;

import app.format.Margins;
import java.io.IOException;
import java.nio.ByteBuffer;
import app.io.ByteWriter;

/**
 * Encodes drawing groups, drawings, shapes and property blocks as nested
 * records into a reusable buffer.
 */
public class RecordEncoder implements RecordTypes, Resettable {

    public RecordEncoder( ShapeDataWriter output ) {
        this.output = output;
    }

    public final ByteBuffer encodeTable( WorkbookState table ) {
        buffer.setPosition( 0);

        // An empty table yields an empty buffer; otherwise prepare runs before any counts are
        // read.
        if (!table.isEmpty()) {
            table.prepare();

            openRecord( (short) -4096 );
            beginRecord( (short) -4090, 0, 0);

            buffer.putInt( table.maxId );
            buffer.putInt( table.sheets.getSize());
            // Sum of typeIndex over all sheets: a hidden sheet adds 0 and any other adds its index
            // plus one.
            buffer.putInt( sumSizes( table ));
            buffer.putInt( countVisible( table ));

            // Id and count pairs are written for entries from index 1 onward.
            for (int i = 1; i < table.sheets.getSize(); i++) {
                SheetEntry entry = (SheetEntry) table.sheets.get2( i);
                buffer.putInt( entry.getKey().getId());
                buffer.putInt( entry.getCount());
            }
            endRecord();

            // The list record carries its value count in the header and one int per value in the
            // body.
            if (table.listCount > 0) {
                beginRecord( (short) -3814, 0, table.listCount );
                for (int i = 0; i < table.listCount; i++)
                    buffer.putInt( table.listValues[i] );
                endRecord();
            }

            if (table.images.hasItems()) {
                int n = table.images.getSize();
                // Container with one record per image, and the image count in its header.
                writeHeader( (short) -4095, 15, n );

                for (int i = 0; i < n; i++) {
                    CellValue pr = table.images.getAt( i );
                    String name = pr.getText();
                    int index = pr.typeIndex();
                    // The header carries the type index, and the same index is repeated as the
                    // first byte of the body.
                    beginRecord( (short) -4089, 2, index );
                    buffer.put((byte) index );
                    buffer.put((byte) 0);
                    buffer.put( pr.getValueBuffer().bytes );
                    buffer.put((short) 255);
                    // Remembers where a size field is written as zero, so it can be patched below
                    // when the image has a nested record.
                    int sumRef = buffer.position();
                    buffer.putInt( 0);
                    buffer.putInt( pr.refCount );
                    buffer.putInt( 0);
                    buffer.put((byte) pr.flags );
                    // Name length in bytes, two per char plus a two-byte terminator: a 3-char name
                    // gives 8, and no name gives 0.
                    buffer.put((byte) (name != null ? name.length() * 2 + 2 : 0));
                    buffer.put((byte) 0);
                    buffer.put((byte) 0);
                    if (name != null) {
                        String str = pr.getText();
                        for (int c = 0; c < str.length(); c++)
                            buffer.put( str.charAt( c ));
                        buffer.put((char) 0);
                    }
                    if (pr.hasRefs()) {
                        short code = pr.typeCode( index );
                        short flag = pr.typeFlags( index );
                        // save is taken before the nested header, so the patched size covers that
                        // record's header, id, length and body.
                        int save = buffer.position();
                        beginRecord( code, 0, flag );
                        pr.writeSizedTo( index, buffer );
                        endRecord();
                        buffer.putIntAt( sumRef, buffer.position() - save );
                    }
                    endRecord();
                }
                closeRecord();
            }

            closeRecord();
            buffer.finish( 0 );
        }

        return buffer.toByteBuffer();
    }

    private int sumSizes( WorkbookState pt ) {
        int sum = 0;
        for (int i = 0; i < pt.getSheetCount(); i++) {
            sum += typeIndex( pt.getSheet( i ));
        }

        return sum;
    }

    private int countVisible( WorkbookState pt ) {
        int sum = 0;
        for (int i = 0; i < pt.getSheetCount(); i++) {
            if (!pt.getSheet( i ).isHidden())
                sum++;
        }

        return sum;
    }


    /**
     * A hidden target gives an empty buffer and leaves the context alone; otherwise the context is
     * set only while the shapes are written and is cleared before returning.
     */
    public final ByteBuffer encodeCell( PaintOptions target, Object ctx ) throws IOException {
        buffer.setPosition( 0);
        if (target.isHidden()) {
            buffer.finish( 0 );
            return buffer.toByteBuffer();  // return empty buffer
        }

        context = ctx;

        openRecord( (short) -4094 );
        beginRecord( (short) -4088, 0, target.getDrawingId());

        // The drawing record holds typeIndex, which is the index plus one, and the last shape id.
        buffer.putInt( typeIndex( target ));
        buffer.putInt( target.lastId );
        endRecord();

        if (target.hasList()) {
            com.mirafen.util.ObjectList list = target.getList();
            int n = list.getSize();
            beginRecord( (short) -3816, 0, n );
            for (int i=0; i < n; i++) {
                ShortPair object = (ShortPair) list.get2( i );
                buffer.put( object.rowCode );
                buffer.put( object.colCode );
            }
            endRecord();
        }

        encodeShape( target.getDetail());
        closeRecord();
        context = null;

        buffer.finish( 0 );
        return buffer.toByteBuffer();
    }

    private int typeIndex( PaintOptions target ) {
        return target.isHidden() ? 0
                : target.getIndex() + 1;
    }

    private void encodeShape( CellContent rec ) throws IOException {
        // The written mark stops a shape from being encoded twice, whether it is reached again by
        // recursion or by a later call.
        if (!rec.isWritten()) {
            rec.markWritten();

            boolean isGroup = rec.isGroup();

            // A group gets an outer container that also encloses its children and is closed only
            // after they are encoded.
            if (isGroup)
                openRecord( (short) -4093 );

            openRecord( (short) -4092 );

            if (isGroup) {
                // A group first writes its margins as left, top, right and bottom.
                beginRecord( (short) -4087, 1, 0);
                Margins n = ((CellList) rec).getProps();
                buffer.putInt( n.left );
                buffer.putInt( n.top );
                buffer.putInt( n.right );
                buffer.putInt( n.bottom );
                endRecord();
            }

            beginRecord( (short) -4086, 2, recordType( rec ));
            buffer.putInt( rec.shapeId );

            // Builds a bit set: a group sets 0x1, plus 0x4 when it is the patriarch; a shape that
            // is neither patriarch nor top level sets 0x2; flips add 0x40 and 0x80; an anchor adds
            // 0x200; a non-group adds 0x800. A top-level shape flipped horizontally and anchored
            // gives 0x40|0x200|0x800 = 0xA40.
            int type = 0;
            if (isGroup) {
                type |= 0x1;
                if (rec.isPatriarch())
                    type |= 0x4;
            }
            if (!rec.isPatriarch() && !rec.isTopLevel())
                type |= 0x2;
            if (rec.flipH)
                type |= 0x40;
            if (rec.flipV)
                type |= 0x80;
            if (rec.hasAnchor())
                type |= 0x200;
            if (!isGroup)
                type |= 0x800;
            buffer.putInt( type );
            endRecord();

            int c = rec.size();
            if (c > 0) {
                beginRecord( (short) -4085, 3, c );
                int end = rec.computeSize() + 8;
                rec.writeRecords( buffer );
                endRecord();
            }

            // The patriarch writes no placement or extras. A top-level shape writes an anchor
            // through the output writer, and a nested shape writes its bounds.
            if (!rec.isPatriarch()) {
                if (rec.isTopLevel())
                    writeData( rec );
                else {
                    writeMeta( rec );
                }
                writeExtras( rec );
                writeTail( rec );
            }

            // Closes the shape's own container before the children, so each child sits beside it
            // inside the group container.
            closeRecord();

            if (isGroup) {
                CellList group = (CellList) rec;
                for (int i = 0; i < group.childCount(); i++)
                    encodeShape( group.getChild( i ));
                closeRecord();
            }
        }
    }

    /**
     * An empty block gives an empty buffer; the context is set only while the block writes itself.
     */
    public final ByteBuffer encodeBlock( PropertyStore block, Object ctx ) {
        context = ctx;
        buffer.setPosition( 0);

        int size = block.size();
        if (size > 0) {
            beginRecord( (short) -4085, 3, size );
            block.writeRecords( buffer );
            endRecord();
        }

        buffer.finish( 0 );
        context = null;
        return buffer.toByteBuffer();
    }

    private void openRecord( short id ) {
        // ctx 15 marks a container, whose length covers every record written until the matching
        // closeRecord.
        writeHeader( id, 15, 0);
    }

    private void writeHeader( short id, int ctx, int ref ) {
        beginRecord( id, ctx, ref );
    }

    private void closeRecord() {
        endRecord();
    }

    private void writeMeta( CellContent p ) {
        beginRecord( (short) -4081, 0, 0);

        Margins n = p.getBounds();
        buffer.putInt( n.left );
        buffer.putInt( n.top );
        buffer.putInt( n.right );
        buffer.putInt( n.bottom );

        endRecord();
    }

    private void writeData( CellContent p ) {
        beginRecord( (short) -4080, 0, 0);
        output.writeAnchor( buffer, context, p.getAnchor(), p.owner.getPosition());
        endRecord();
    }

    private void writeExtras( CellContent p ) {
        if (p.cellData != null) {
            beginRecord( (short) -4079, 0, 0);
            output.writeClientData( buffer, context, p );
            endRecord();
        }
    }

    private void writeTail( CellContent p ) {
        if (p.hasText()) {
            beginRecord( (short) -4083, 0, 0);
            output.writeTextbox( buffer, context, p );
            endRecord();
        }
    }

    // Writes the header word (ref and ctx) and the record id, then reserves
    // the four-byte length that endRecord fills in.
    private void beginRecord( short id, int ctx, int ref ) {
        buffer.put((short) ((ref << 4) | (ctx & 0x0F)));
        buffer.put( id );
        // starts holds where the length goes and lengths holds where the body begins. For a record
        // begun at position 10, the header word and id fill 10 to 13, the length sits at 14 and
        // the body starts at 18.
        lengths[current] = 4 + (starts[current] = buffer.position());
        current++;
        buffer.skip( 4 );
    }

    /**
     * Writes only the body size: ending at 26 a body begun at 18 stores 8. Calls must close
     * records in the reverse order they were opened, and nesting is bounded by the 64-entry
     * stacks.
     */
    private void endRecord() {
        int pend = buffer.position();
        current--;
        buffer.putIntAt( starts[current], pend - lengths[current] );
    }

    /**
     * Maps kind, and for kind 1 also type, to the value placed in the shape record's header. Types
     * 3 and 4 share 202, and any combination not listed throws IOException.
     */
    private int recordType( CellContent rec ) throws IOException {
        switch (rec.kind) {
            case 1 :
                switch (rec.type) {
                    case 0 :
                        return 1;
                    case 1 :
                        return 3;
                    case 2 :
                        return 20;
                    case 3 :
                        return 202;
                    case 4 :
                        return 202;
                    case 9 :
                        return 0;
                    case 19 :
                        return 19;
                    default :
                        break;
                }
                break;
            case 2 :
                return 201;
            case 3 :
                return 75;
            case 4 :
                return 0;
            default :
                break;
        }

        throw new IOException();
    }

    private ShapeDataWriter output;
    private Object context;
    private ByteWriter buffer = ByteWriter.allocate( 4096);
    private int[] starts = new int[64];
    private int[] lengths = new int[64];
    private int current = 0;
}
