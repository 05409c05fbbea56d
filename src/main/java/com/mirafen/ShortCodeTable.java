/*
 * Keeps, for each low byte of a 16-bit code, a stored high byte and a length; decode rebuilds the
 * full code from the low byte, and entries start at 0xFF, which canExtend treats as unset.
 */
package com.mirafen;

class ShortCodeTable
{
    byte[] highBytes = new byte[256];
    byte[] lengths = new byte[256];

    ShortCodeTable()
    {
        for (int symbol = 0; symbol < 256; symbol++)
            highBytes[symbol] = lengths[symbol] = (byte) 0xFF;
    }

    final short length(short code)
    {
        // Masking reads the signed byte as 0 to 255, so an unset entry returns 255.
        return (short) (lengths[code & 0xFF] & 0xFF);
    }

    final short decode(short code)
    {
        return (short) (((highBytes[code & 0xFF] & 0xFF) << 8) | (code & 0xFF));
    }

    final boolean canExtend(short code)
    {
        return (lengths[code & 0xFF] & 0xFF) < 0xFF;
    }

    final void setHighByte(short code)
    {
        highBytes[code & 0xFF] = (byte) (code >> 8);
    }

    final void store(short value, int length)
    {
        highBytes[value & 0xFF] = (byte) (value >> 8);
        lengths[value & 0xFF] = (byte) length;
    }
}
