package com.mirafen.util;

import java.nio.charset.Charset;

/**
 * The converter for a single-byte code page, its table read from the platform's charset of the
 * same number (code page 1252 is "Cp1252").
 */
public final class CodePageDecoder extends CharByteCodec
{
  public final void setCodePage (
    short page
  )
  {
    // Bytes 0..255 are decoded in one pass, so table index i holds the character of byte i.
    byte[] bytes = new byte [256];
    for (int i = 0; i < 256; i ++)
    {
      bytes [i] = (byte) i;
    }
    // The page number makes the charset name, so 1252 asks for "Cp1252". A name the platform lacks
    // makes Charset.forName throw.
    charTable = new String (bytes, Charset.forName ("Cp" + page)).toCharArray ();
    // A byte the code page leaves undefined decodes to U+FFFD; the table marks it unmapped with 0.
    for (int i = 0; i < 256; i ++)
    {
      if (charTable [i] == '\ufffd')
      {
        charTable [i] = 0;
      }
    }
    // Runs after the unmapped bytes are zeroed, so the reverse table is built from the final
    // table.
    buildReverseTable ();
  }
}
