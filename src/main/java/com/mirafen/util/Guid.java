/*
 * Holds a 16-byte identifier and generates new ones by digesting a seed buffer. The seed is built
 * from the user name, the local host's string form, the current time and a call counter. The
 * static initializer fills the user and host parts once. generate writes the time and counter
 * under the class lock, digests the buffer and, when the host hash is nonzero, overwrites the last
 * four bytes with that hash. toString prints the bytes as hex in 8-4-4-16 groups, reversing the
 * byte order of the first three fields.
 */
package com.mirafen.util;

import com.mirafen.se.Digest;
import java.net.InetAddress;
import java.util.Arrays;

public final class Guid extends BaseValue
{
    /**
     * Constructors and copy write exactly 16 bytes into this array, and equality compares it.
     */
    public byte[] bytes = new byte[ 16 ];

    private static byte[] seedBytes;
    private static int counter = 0;
    private static int hostHash = 0;
    private static Digest generator = new Digest();

    // Seed: user name (bytes 0-15), host (16-31), time (32-39), counter (40-43)
    static
    {
        // Digest decides the buffer size for 44 meaningful seed bytes, so the buffer may be longer
        // than 44; generate passes 44 to the digest call.
        seedBytes = new byte[
            Digest.bufferLength( 44 ) ];
        try
        {
            // Only the low byte of each of the first 16 characters is kept; any failure, such as a
            // missing property, leaves those seed bytes zero.
            String s = System.getProperty( "user.name" );
            for( int i = 0; i < 16 && i < s.length(); i++ )
            {
                seedBytes[ i ] = (byte) s.charAt( i );
            }
        }
        catch( Throwable ex )
        {}
        try
        {
            InetAddress localhost = InetAddress.getLocalHost();
            // hostHash stays 0 if the lookup fails, and generate then skips stamping the host into
            // the result.
            hostHash = localhost.hashCode();
            String s = localhost.toString();
            for( int i = 0; i < 16 && i < s.length(); i++ )
            {
                seedBytes[ i + 16 ] = (byte) s.charAt( i );
            }
        }
        catch( Throwable ex )
        {}
    }

    public Guid()
    {}

    public Guid( byte[] original )
    {
        this( original, 0 );
    }


    /**
     * Copies bytes offset through offset+15 and throws if the array is shorter than offset+16.
     */
    public Guid( byte[] original, int offset )
    {
        System.arraycopy( original, offset, bytes, 0, 16 );
    }


    /**
     * Packs the fields little-endian: i0 fills bytes 0-3, i1 and i2 two bytes each, and i3 to i10
     * one byte each, with higher bits dropped. Example: i0 = 0x12345678 stores 78 56 34 12 in
     * bytes 0-3, and toString prints them back as 12345678.
     */
    public Guid( int i0, int i1, int i2, int i3, int i4, int i5, int i6, int i7, int i8, int i9, int i10 )
    {
        bytes[ 0 ] = (byte) i0;
        bytes[ 1 ] = (byte) ( i0 >>> 8 );
        bytes[ 2 ] = (byte) ( i0 >>> 16 );
        bytes[ 3 ] = (byte) ( i0 >>> 24 );
        bytes[ 4 ] = (byte) i1;
        bytes[ 5 ] = (byte) ( i1 >>> 8 );
        bytes[ 6 ] = (byte) i2;
        bytes[ 7 ] = (byte) ( i2 >>> 8 );
        bytes[ 8 ] = (byte) i3;
        bytes[ 9 ] = (byte) i4;
        bytes[ 10 ] = (byte) i5;
        bytes[ 11 ] = (byte) i6;
        bytes[ 12 ] = (byte) i7;
        bytes[ 13 ] = (byte) i8;
        bytes[ 14 ] = (byte) i9;
        bytes[ 15 ] = (byte) i10;
    }


    /**
     * Throws ClassCastException if the source is not a Guid.
     */
    public final void copy( Copyable source, Scope scope )
    {
        this.copy( (Guid) source );
    }


    /**
     * Returns a new zero-filled Guid; the bytes of this one are not carried over.
     */
    public final TransientNode copyWith( Scope scope )
    {
        return new Guid();
    }


    public final void copy( Guid that )
    {
        System.arraycopy( that.bytes, 0, this.bytes, 0, 16 );
    }


    public final void flush2()
    {
        Arrays.fill( bytes, (byte) 0 );
    }


    public final String toString()
    {
        CharBuffer buffer = new CharBuffer();
        // Prints bytes 3 down to 0, so the first field reads as the int that the int constructor
        // stored little-endian.
        for( int i = 4; i-- > 0; )
        {
            buffer.appendHex( bytes[ i ] & 0xff, 2 );
        }
        buffer.appendChar( '-' );
        // Each two-byte field prints its high byte first (bytes 5 then 4, then 7 then 6), followed
        // by a dash.
        for( int i = 4; i < 8; i += 2 )
        {
            buffer.appendHex( bytes[ i + 1 ] & 0xff, 2 );
            buffer.appendHex( bytes[ i ] & 0xff, 2 );
            buffer.appendChar( '-' );
        }
        // The last eight bytes print in storage order with no separator.
        for( int i = 8; i < 16; i++ )
        {
            buffer.appendHex( bytes[ i ] & 0xff, 2 );
        }
        return buffer.toString();
    }


    public final boolean equalsGuid( Guid that )
    {
        return ObjectList.bytesEqual( this.bytes, that.bytes );
    }


    public final boolean equals( Object other )
    {
        if( other instanceof Guid )
        {
            return ObjectList.bytesEqual( this.bytes, ( (Guid) other ).bytes );
        }
        else
        {
            // Objects that are not a Guid fall back to the superclass equality.
            return super.equals( other );
        }
    }


    /**
     * Synchronized on the class because seedBytes, counter and the digest object are shared by
     * every call.
     */
    public final synchronized static Guid generate()
    {
        long timestamp = System.currentTimeMillis();
        seedBytes[ 32 ] = (byte) timestamp;
        seedBytes[ 33 ] = (byte) ( timestamp >> 8 );
        seedBytes[ 34 ] = (byte) ( timestamp >> 16 );
        seedBytes[ 35 ] = (byte) ( timestamp >> 24 );
        seedBytes[ 36 ] = (byte) ( timestamp >> 32 );
        seedBytes[ 37 ] = (byte) ( timestamp >> 40 );
        seedBytes[ 38 ] = (byte) ( timestamp >> 48 );
        seedBytes[ 39 ] = (byte) ( timestamp >> 56 );
        // The counter makes the seed differ between ids generated within the same millisecond.
        seedBytes[ 40 ] = (byte) counter;
        seedBytes[ 41 ] = (byte) ( counter >> 8 );
        seedBytes[ 42 ] = (byte) ( counter >> 16 );
        seedBytes[ 43 ] = (byte) ( counter >> 24 );

        ++counter;

        byte[] digest = generator.digest( null, seedBytes, 44 );
        // When the host lookup succeeded, bytes 12-15 carry its hash in little-endian order in
        // place of digest bytes.
        if( hostHash != 0 )
        {
            digest[ 12 ] = (byte) hostHash;
            digest[ 13 ] = (byte) ( hostHash >> 8 );
            digest[ 14 ] = (byte) ( hostHash >> 16 );
            digest[ 15 ] = (byte) ( hostHash >> 24 );
        }
        // Only the first 16 bytes of the digest are kept.
        return new Guid( digest );
    }
}
