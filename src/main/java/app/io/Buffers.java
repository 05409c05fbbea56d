package app.io;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Allocates the little-endian heap buffers that property payloads are kept in.
 */
public final class Buffers {

    private Buffers() {
    }

    public static ByteBuffer allocate( int size ) {
        return ByteBuffer.allocate( size ).order( ByteOrder.LITTLE_ENDIAN );
    }
}
