/*
 * Holds a named byte array with an owner id and a kind, and caches a CRC32 of the bytes computed
 * once in the public constructor. Copies duplicate the bytes and the owner and carry the stored
 * checksum over instead of recomputing it.
 */
package app.render;

import java.util.zip.CRC32;
import resource.ResourceTable;

/**
 * Named binary entry with an owner and a kind; its hash code is the CRC32
 * checksum of the data.
 */
public class ChecksummedEntry extends com.mirafen.util.BaseValue {
    /**
     *Creates an empty entry to be filled by copy.
     */
    public final com.mirafen.util.TransientNode copyWith( com.mirafen.util.Scope q ) {
        return new ChecksummedEntry();
    }

    public final
    void copy( com.mirafen.util.Copyable src, com.mirafen.util.Scope q ){
        // The bytes go into a new array so the copy shares none of them, and a null array stays
        // null. The checksum is copied as is, which matches because the bytes are equal.
        super.copy( src, q );
        ChecksummedEntry e = (ChecksummedEntry) src;
        name = e.name;
        if (e.data == null)
            data = null;
        else {
            data = new byte[ e.data.length ];
            System.arraycopy( e.data, 0, data, 0, e.data.length );
        }
        owner = (com.mirafen.util.Guid) e.owner.copyWith( (com.mirafen.util.Scope) null );
        kind = e.kind;
        checksum = e.checksum;
    }

    public final byte[] getData() {return data;}

    public final com.mirafen.util.Guid getOwner() {return owner;}

    public final String getName() {return name;}

    /**
     * CRC32 returns an unsigned 32-bit value in a long; the int cast keeps its low 32 bits, so
     * checksums of 2^31 or more become negative.
     */
    public final int hashCode() {return checksum;}

    private void computeChecksum() {
        CRC32 crc = new CRC32();
        crc.update( data, 0, data.length );
        checksum = (int) crc.getValue();
    }

    /**
     * Looks up the name and bytes for resource index t in the table of the given thread context.
     */
    public ChecksummedEntry( com.mirafen.util.ThreadContext tc, int t, com.mirafen.util.Guid z, int w ) {
        this( ResourceTable.of( tc ).getName( t ),
                ResourceTable.of( tc ).getData( t ), z, w);
    }

    /**
     * The bytes are kept, not copied, and must be non-null because the checksum reads their full
     * length.
     */
    public ChecksummedEntry( String n, byte[] b, com.mirafen.util.Guid o, int k ) {
        name = n;
        data = b;
        owner = o;
        kind = k;
        computeChecksum();
    }

    /**
     * Value equality rests on the owners alone; name, bytes, kind and checksum are not compared.
     */
    public final boolean equalsValue( com.mirafen.util.Copyable src ){
        ChecksummedEntry e = (ChecksummedEntry) src;
        return owner.equalsGuid( e.getOwner() );

    }

    private ChecksummedEntry() {}  // used by copyWith()

    String name;
    byte[] data;

    com.mirafen.util.Guid owner;
    int kind;
    private int checksum = -1;
}
