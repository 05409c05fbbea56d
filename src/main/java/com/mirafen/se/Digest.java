package com.mirafen.se;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * The 16-byte MD5 digest of a byte buffer, through the platform's MessageDigest.
 */
public final class Digest
{
    private final MessageDigest md5;

    public Digest()
    {
        try
        {
            // MD5 must be available on every Java platform, so the catch is not expected to run.
            md5 = MessageDigest.getInstance( "MD5" );
        }
        catch( NoSuchAlgorithmException ex )
        {
            throw new IllegalStateException( ex.toString() );
        }
    }

    /**
     * The length of a message of the given length padded to whole 64-byte blocks, with the 0x80
     * mark and the 8-byte bit count.
     */
    public static int bufferLength( int length )
    {
        // For example, 55 bytes plus the 0x80 mark and 8 bytes of count fill exactly 64. At 56
        // bytes the total is 65, which needs 128.
        return ( ( length + 8 ) / 64 + 1 ) * 64;
    }

    /**
     * Digests the first length bytes of data into result, or into a new array when result is null.
     */
    public synchronized byte[] digest( byte[] result, byte[] data, int length )
    {
        // Synchronized because the single MessageDigest carries state between update and digest.
        // Calling digest also resets it for the next call.
        md5.update( data, 0, length );
        byte[] hash = md5.digest();
        if( result == null )
        {
            return hash;
        }
        // result must hold at least 16 bytes.
        System.arraycopy( hash, 0, result, 0, hash.length );
        return result;
    }
}
