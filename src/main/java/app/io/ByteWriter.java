package app.io;

import java.nio.ByteBuffer;

/**
 * The reusable buffer that drawing records are encoded into: written from a set position, then
 * finished and handed out as a ByteBuffer over the bytes written.
 */
public final class ByteWriter extends RecordWriter {

    private int end;

    private ByteWriter( int capacity ) {
        super( capacity );
    }

    public static ByteWriter allocate( int capacity ) {
        return new ByteWriter( capacity );
    }

    public void setPosition( int position ) {
        seek( position );
        // The position also becomes the end, so toByteBuffer gives everything before it.
        end = position;
    }

    public void skip( int count ) {
        // Skipped bytes keep whatever they held, and the end does not move.
        seek( buffer.position() + count );
    }

    public void put( byte value ) {
        reserve( 1 );
        buffer.put( value );
    }

    public void put( short value ) {
        writeShort( value );
    }

    public void put( char value ) {
        reserve( 2 );
        buffer.putChar( value );
    }

    public void put( byte[] bytes ) {
        reserve( bytes.length );
        buffer.put( bytes );
    }

    public void putInt( int value ) {
        writeInt( value );
    }

    /**
     * Absolute put: position and end stay, and no room is reserved, so position+4 must already lie
     * within the capacity.
     */
    public void putIntAt( int position, int value ) {
        buffer.putInt( position, value );
    }

    /**
     * Ends the output at the current position and moves back to start.
     */
    public void finish( int start ) {
        // The end is taken before moving back, so the bytes from start on stay counted.
        end = buffer.position();
        buffer.position( start );
    }

    /**
     * The bytes from 0 to the end set by finish or setPosition.
     */
    public ByteBuffer toByteBuffer() {
        // A copy, so later writes here don't change it. It runs from 0, not from start.
        ByteBuffer out = Buffers.allocate( end );
        out.put( buffer.array(), buffer.arrayOffset(), end );
        out.flip();
        return out;
    }
}
