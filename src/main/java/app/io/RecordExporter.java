package app.io;

import java.nio.ByteBuffer;

/**
 * Output that a value writes itself into: reserve room first, then write into the buffer.
 */
public interface RecordExporter {

    /**
     * Must come before each write, so the buffer has room.
     */
    void reserve( int size );

    /**
     * Take the buffer again after reserve, since growing may replace it.
     */
    ByteBuffer getBuffer();
}
