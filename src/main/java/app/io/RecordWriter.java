package app.io;

import java.nio.ByteBuffer;

/**
 * Little-endian record output that grows as it is written; positions can be saved and restored
 * so that a table can be written ahead of the payloads it points to.
 */
public class RecordWriter implements RecordExporter {

    protected ByteBuffer buffer;
    private int[] marks = new int[8];
    private int markCount;

    public RecordWriter( int capacity ) {
        buffer = Buffers.allocate( capacity );
    }

    public final int position() {
        return buffer.position();
    }

    public final int capacity() {
        return buffer.capacity();
    }

    /**
     * Grows the buffer to hold at least size bytes, keeping what was written and the position.
     */
    public final void ensureCapacity( int size ) {
        if (size > buffer.capacity()) {
            ByteBuffer grown = Buffers.allocate( Math.max( size, buffer.capacity() * 2 ));
            int pos = buffer.position();
            buffer.clear();
            grown.put( buffer );
            grown.position( pos );
            buffer = grown;
        }
    }

    public final void reserve( int size ) {
        ensureCapacity( buffer.position() + size );
    }

    public final ByteBuffer getBuffer() {
        return buffer;
    }

    public final void seek( int position ) {
        ensureCapacity( position );
        buffer.position( position );
    }

    public final void pushPosition() {
        if (markCount == marks.length) {
            int[] grown = new int[marks.length * 2];
            System.arraycopy( marks, 0, grown, 0, markCount );
            marks = grown;
        }
        marks[markCount++] = buffer.position();
    }

    public final void popPosition() {
        buffer.position( marks[--markCount] );
    }

    public final void writeShort( short value ) {
        reserve( 2 );
        buffer.putShort( value );
    }

    public final void writeInt( int value ) {
        reserve( 4 );
        buffer.putInt( value );
    }

    public final void write( ByteBuffer data ) {
        reserve( data.remaining() );
        buffer.put( data );
    }
}
