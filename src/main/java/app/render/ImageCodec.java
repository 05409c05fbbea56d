/*
 * Declares a codec that measures an object's encoded size, is set up with a factory and paint
 * options, decodes bytes over a row range into a new or an existing block, and encodes a block
 * back into bytes.
 */
package app.render;

import java.io.IOException;

public interface ImageCodec extends com.mirafen.util.LoadContext {

    int sizeOf( Object data ) throws IOException;

    void setup( ObjectFactory meta, PaintOptions view );

    CellStorage decodeBlock( Object obj, byte[] data, final int startRow, final int maxRows )
        throws IOException;

    CellContent decodeInto( Object obj, CellContent block, byte[] data, final int startRow, final int maxRows )
        throws com.mirafen.util.FormatException, IOException;

    void encodeInto( Object obj, CellContent block, byte[] data, final int startRow, final int maxRows )
        throws IOException;

}
