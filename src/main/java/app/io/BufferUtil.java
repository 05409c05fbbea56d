package app.io;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Wraps record bytes for reading; drawing records are little-endian.
 */
public final class BufferUtil {

    private BufferUtil() {
    }

    public static ByteBuffer wrap( byte[] bytes ) {
        return ByteBuffer.wrap( bytes ).order( ByteOrder.LITTLE_ENDIAN );
    }
}
