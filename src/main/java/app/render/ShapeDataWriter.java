package app.render;

import app.io.ByteWriter;

/**
 * Writes the parts of a shape that belong to the host file rather than to the drawing: the cell
 * anchor, the client data and the text box.
 */
public interface ShapeDataWriter {

    /**
     * Writes the shape's cell anchor into buffer in the host file's own form.
     */
    void writeAnchor( ByteWriter buffer, Object context, CellStorage anchor, int position );

    /**
     * Client data and text box are written per shape, with the same context handed through.
     */
    void writeClientData( ByteWriter buffer, Object context, CellContent shape );

    void writeTextbox( ByteWriter buffer, Object context, CellContent shape );
}
