/*
 * Reads and writes one hyperlink record over a cell range, with its link kind, optional
 * description, item text and UNC path. readFrom parses the range and flag bytes, then tells URL,
 * file, in-document location and fallback links apart by probing 16-byte identifiers and the flag
 * state; writeTo re-derives the flags from the link type, emits the fields in the same order and
 * then a separate screen-tip record. The flag booleans are shared by parsing, the setters and
 * writing, so changing the type rewrites them.
 */
package com.mirafen;

import java.io.IOException;

public class HLinkRecord
{
  /**
   * Range bounds are 16-bit: setRange casts, so row 70000 is stored as 4464.
   */
  private short rowFirst;
  private short rowLast;
  private short colFirst;
  private short colLast;
  private int linkVersion = 2;
  /**
   * 1 URL, 2 file, 3 location, 4 UNC or unrecognised; while 0, writing emits no kind data and
   * getAddress returns null.
   */
  private int linkType;
  private boolean hasMoniker;
  private boolean hasLocation;
  private boolean hasTargetFrame;
  private boolean hasUncPath;
  private boolean hasTextMark;
  private boolean hasItemMoniker;
  private boolean hasExtraFlag;
  private String description;
  private String itemText;
  private String filePath;
  private String uncPath;
  private String url;
  private String location;
  private String screenTip;
  private int itemTextLength;
  private int uncPathLength;
  private int descriptionLength;
  private int urlLength;
  private int filePathLength;
  private int locationLength;
  private int extendedSize;
  private int extendedCharBytes;
  private String extendedPath;
  private short fileFlags;
  private BiffStreamWriter writer;
  private SheetReader reader;
  /**
   * Fixed 24 bytes written after a file path; reading skips the same count without comparing them.
   */
  private static byte[] trailer =
      {
          -1, -1, -83, -34, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
          0, 0, 0, 0
      };
  private static byte[] urlPrefix =
      {
          3, 0
      };
  private static byte[] fileMonikerId =
      {
          3, 3, 0, 0, 0, 0, 0, 0, -64, 0,
          0, 0, 0, 0, 0, 70
      };
  private static byte[] linkClsid =
      {
          -48, -55, -22, 121, -7, -70, -50, 17, -116, -126,
          0, -86, 0, 75, -87, 11
      };
  private static byte[] urlMonikerId =
      {
          -32, -55, -22, 121, -7, -70, -50, 17, -116, -126,
          0, -86, 0, 75, -87, 11
      };

  public final void setRange(RangeRef rangeref)
  {
    rowFirst = (short)rangeref.getFirstRow();
    rowLast = (short)rangeref.getLastRow();
    colFirst = (short)rangeref.getFirstColumn();
    colLast = (short)rangeref.getLastColumn();
  }

  public final RangeRef getRange()
  {
    return new RangeRef(rowFirst, colFirst, rowLast, colLast);
  }

  final String rangeKey()
  {
    // The row and column of the first cell, as "row,col".
    return (new StringBuffer()).append(String.valueOf(rowFirst)).append(',').append(String.valueOf(colFirst)).toString();
  }

  private final void setWriter(BiffStreamWriter l_2)
  {
    writer = l_2;
  }

  private final void setReader(SheetReader h_2)
  {
    reader = h_2;
  }

  final void readFrom(SheetReader h_2)
      throws IOException
  {
    // The reader is kept in a field so the private read helpers share it; the field order here
    // must match writeTo's.
    setReader(h_2);
    readHeader();
    if(hasDescriptionFlag())
      readDescription(32);
    if(hasItemMoniker())
      readItemText(32);
    readKind();
    // Tested after readKind because the type 4 fallback sets hasUncPath through applyUncFlags, so
    // an unrecognised link then reads a UNC path.
    if(hasUncPath)
      readUncPath(32);
  }

  private void readUncPath(int i)
      throws IOException
  {
    if(reader.remaining() == 0)
      return;
    if(!hasUncPath);
    uncPathLength = checkLength(reader.readInt(), 2);
    // The count is in UTF-16 chars, so the byte length is twice it; text from the first NUL on is
    // dropped.
    uncPath = reader.readUtf16String(uncPathLength * 2);
    int j = uncPath.indexOf('\0');
    if(j != -1)
      uncPath = uncPath.substring(0, j);
  }

  private void readKind()
      throws IOException
  {
    // Each moniker test reads 16 bytes and steps back over them on a mismatch, so the next test
    // reads the same bytes.
    if(matchesUrlMoniker())
    {
      setLinkType(1);
      readUrl();
    } else
    if(matchesFileMoniker())
    {
      setLinkType(2);
      readFilePath();
    } else
    if(isLocation())
    {
      setLinkType(3);
      readLocation();
    } else
    {
      setLinkType(4);
      readNone();
    }
  }

  private void readNone()
  {
  }

  private void readLocation()
      throws IOException
  {
    locationLength = checkLength(reader.readInt(), 2);
    location = reader.readUtf16String(locationLength * 2);
    int i = location.indexOf('\0');
    if(i != -1)
      location = location.substring(0, i);
  }

  private boolean isLocation()
  {
    return isLocationKind();
  }

  private void readFilePath()
      throws IOException
  {
    // File data: a short of flags, a byte count checked one unit per byte, single-byte chars, the
    // skipped trailer, then an extended size that, when positive, is followed by a byte count, two
    // skipped bytes and a UTF-16 path of that many bytes.
    fileFlags = reader.readShort();
    filePathLength = checkLength(reader.readInt(), 1);
    filePath = reader.readCharString(filePathLength);
    int i = filePath.indexOf('\0');
    if(i != -1)
      filePath = filePath.substring(0, i);
    // The count drops its NUL terminator: 8 chars ending in NUL give a 7-char path and a length of
    // 7, and writeFilePath adds the NUL back.
    filePathLength--;
    reader.skip(trailer.length);
    extendedSize = reader.readInt();
    if(extendedSize > 0)
    {
      int j = reader.readInt();
      reader.skip(2);
      j = checkLength(j, 1);
      extendedPath = reader.readUtf16String(j);
      int k = extendedPath.indexOf('\0');
      if(k != -1)
        extendedPath = extendedPath.substring(0, k);
    }
  }

  private boolean matchesFileMoniker()
      throws IOException
  {
    // With fewer than 16 bytes left nothing is read, so there is nothing to rewind.
    if(reader.remaining() < 16)
      return false;
    byte abyte0[] = new byte[16];
    reader.readFully(abyte0, 16);
    // A match needs both the file-link flag state (moniker set, extra flag clear) and the
    // identifier bytes.
    boolean flag = isFileKind() && matchBytes(abyte0, 0, fileMonikerId, 0, 16);
    if(!flag)
      reader.offset -= 16;
    return flag;
  }

  private boolean matchesUrlMoniker()
      throws IOException
  {
    if(reader.remaining() < 16)
      return false;
    byte abyte0[] = new byte[16];
    reader.readFully(abyte0, 16);
    boolean flag = matchBytes(abyte0, 0, urlMonikerId, 0, 16);
    if(!flag)
      reader.offset -= 16;
    return flag;
  }

  private void readUrl()
      throws IOException
  {
    // Unlike the UTF-16 char counts elsewhere, a URL length is in bytes, checked one unit per
    // byte.
    urlLength = checkLength(reader.readInt(), 1);
    url = reader.readUtf16String(urlLength);
    int i = url.indexOf('\0');
    if(i != -1)
      url = url.substring(0, i);
  }

  private int checkLength(int n, int unit)
      throws IOException
  {
    // Rejects negative counts and any that would run past the record: with 10 bytes left and unit
    // 2, a count of 6 fails because 6 exceeds 5.
    if(n < 0 || n > reader.remaining() / unit)
      throw new IOException("Invalid HLINK string length: " + n);
    return n;
  }

  /**
   * True only when exactly k bytes matched; k of zero, or either array ending first, gives false.
   */
  private boolean matchBytes(byte abyte0[], int i, byte abyte1[], int j, int k)
  {
    int l = 0;
    for(int i1 = i; l < k && i1 < abyte0.length && j < abyte1.length; j++)
    {
      if(abyte0[i1] != abyte1[j])
        return false;
      l++;
      i1++;
    }

    return l == k && l != 0;
  }

  private void readDescription(int i)
      throws IOException
  {
    if(!hasDescriptionFlag());
    descriptionLength = checkLength(reader.readInt(), 2);
    description = reader.readUtf16String(descriptionLength * 2);
    int j = description.indexOf('\0');
    if(j != -1)
      description = description.substring(0, j);
  }

  private void readItemText(int i)
      throws IOException
  {
    if(!hasItemMoniker());
    // Unlike the other strings, item text keeps anything after a NUL.
    itemTextLength = checkLength(reader.readInt(), 2);
    itemText = reader.readUtf16String(itemTextLength * 2);
  }

  private void readHeader()
      throws IOException
  {
    // Header layout: four 16-bit range bounds, a 16-byte identifier and a 4-byte version that are
    // skipped unchecked, then four flag bytes; bits 5 and 6 of the first and all of the last two
    // are ignored.
    rowFirst = reader.readShort();
    rowLast = reader.readShort();
    colFirst = reader.readShort();
    colLast = reader.readShort();
    reader.skip(16);
    reader.skip(4);
    int i = reader.readUnsignedByte();
    hasMoniker = (i & 1) != 0;
    hasLocation = (i & 2) != 0;
    hasTargetFrame = (i & 4) != 0;
    hasUncPath = (i & 8) != 0;
    hasTextMark = (i & 16) != 0;
    hasItemMoniker = (i & 128) != 0;
    i = reader.readUnsignedByte();
    hasExtraFlag = (i & 1) != 0;
    i = reader.readUnsignedByte();
    i = reader.readUnsignedByte();
  }

  private void writeHeader()
      throws IOException
  {
    writer.writeShort(rowFirst);
    writer.writeShort(rowLast);
    writer.writeShort(colFirst);
    writer.writeShort(colLast);
    // The fixed identifier and the current version are written, whatever was skipped on read.
    writer.writeBytesCount(linkClsid, linkClsid.length);
    writer.writeInt(linkVersion);
    byte byte0 = 0;
    if(hasMoniker)
      byte0 = (byte)(byte0 | 1);
    if(hasLocation)
      byte0 = (byte)(byte0 | 2);
    if(hasTargetFrame)
      byte0 = (byte)(byte0 | 4);
    if(hasUncPath)
      byte0 = (byte)(byte0 | 8);
    if(hasTextMark)
      byte0 = (byte)(byte0 | 16);
    if(hasItemMoniker)
      byte0 = (byte)(byte0 | 128);
    writer.writeByte(byte0);
    byte byte1 = 0;
    if(hasExtraFlag)
      byte1 = (byte)(byte1 | 1);
    writer.writeByte(byte1);
    byte byte2 = 0;
    writer.writeByte(byte2);
    byte byte3 = 0;
    writer.writeByte(byte3);
  }

  final void writeTo(BiffStreamWriter l_2)
      throws IOException
  {
    setWriter(l_2);
    // Flags are re-derived from linkType before the header so the bits agree with the kind data
    // written below.
    applyKindFlags();
    linkVersion = 2;
    // 440 (0x1B8) is the HLINK record type
    l_2.beginRecord(440);
    writeHeader();
    // Same two-bit test readFrom uses, so a description is read back only when both bits are set.
    if(hasDescriptionFlag())
      writeLengthPrefixed(descriptionLength, description, false);
    if(hasItemMoniker)
      writeLengthPrefixed(itemTextLength, itemText, false);
    writeKindData();
    if(hasUncPath)
      writeLengthPrefixed(uncPathLength, uncPath, false);
    l_2.endRecord();
    // The screen tip goes in its own record after this one is closed, carrying the same range.
    if(getScreenTip() != null)
    {
      ToolTipData screentiprecord = new ToolTipData();
      screentiprecord.setToolTip(getScreenTip());
      screentiprecord.setMetrics(rowFirst, colFirst, rowLast, colLast);
      screentiprecord.write(l_2);
    }
  }

  /**
   * The count written comes from the string itself after a NUL is appended when missing; null or
   * empty becomes a lone NUL. With flag set the count is doubled into bytes: abc gives 4, or 8.
   */
  private void writeLengthPrefixed(int i, String s, boolean flag)
      throws IOException
  {
    if(s == null || s.length() == 0)
      s = "\0";
    int j = s.length();
    if(s.charAt(j - 1) != 0)
    {
      s = (new StringBuffer()).append(s).append('\0').toString();
      j++;
    }
    if(flag)
      j *= 2;
    writer.writeInt(j);
    writer.writeUnicodeChars(s);
  }

  private void writeKindData()
      throws IOException
  {
    switch(getLinkType())
    {
    case 1:
      writeUrl();
      break;

    case 2:
      writeFilePath();
      break;

    case 3:
      writeLocation();
      break;

    case 4:
      writeUncPath();
      break;
    }
  }

  private void writeLocation()
      throws IOException
  {
    applyLocationFlags(true);
    writeLengthPrefixed(locationLength, location, false);
  }

  private void writeUrl()
      throws IOException
  {
    // Identifier first, then the URL with a byte count, matching what readUrl expects after the
    // probe.
    applyUrlFlags(true);
    writer.writeBytesCount(urlMonikerId, urlMonikerId.length);
    writeLengthPrefixed(urlLength, url, true);
  }

  private void writeUncPath()
  {
    applyUncFlags(true);
  }

  private void applyKindFlags()
  {
    switch(getLinkType())
    {
    case 1:
      applyUrlFlags(true);
      break;

    case 2:
      applyFileFlags(true);
      break;

    case 3:
      applyLocationFlags(true);
      break;

    case 4:
      applyUncFlags(true);
      break;
    }
  }

  private void writeFilePath()
      throws IOException
  {
    writer.writeBytesCount(fileMonikerId, fileMonikerId.length);
    writer.writeShort(fileFlags);
    if(filePath.charAt(filePathLength - 1) != 0)
    {
      filePathLength++;
      filePath = (new StringBuffer()).append(filePath).append('\0').toString();
    }
    // getBytes uses the platform default charset, and its byte count, NUL included, is written as
    // the length.
    byte abyte0[] = filePath.getBytes();
    writer.writeInt(abyte0.length);
    writer.writeBytesCount(abyte0, abyte0.length);
    writer.writeBytesCount(trailer, trailer.length);
    // Extended size is the 4-byte count plus 2 prefix bytes plus 2 per char: a 4-char path gives
    // 14, with 8 as the char byte count.
    if(extendedPath != null && extendedPath.length() != 0)
      extendedSize = 6 + extendedPath.length() * 2;
    else
      extendedSize = 0;
    writer.writeInt(extendedSize);
    if(extendedSize != 0)
    {
      extendedCharBytes = extendedPath.length() * 2;
      writer.writeInt(extendedCharBytes);
      writer.writeBytesCount(urlPrefix, urlPrefix.length);
      writer.writeUnicodeChars(extendedPath);
    }
  }

  public final int getLinkType()
  {
    return linkType;
  }

  /**
   * Types 1 to 4 reset the flag booleans for that kind before the type is stored; other values are
   * stored with the flags unchanged.
   */
  public final void setLinkType(int i)
  {
    switch(i)
    {
    case 1:
      applyUrlFlags(true);
      break;

    case 2:
      applyFileFlags(true);
      break;

    case 3:
      applyLocationFlags(true);
      break;

    case 4:
      applyUncFlags(true);
      break;
    }
    linkType = i;
  }

  public final String getAddress()
  {
    switch(getLinkType())
    {
    case 1:
      return getUrl();

    case 2:
      return getFilePath();

    case 3:
      return getLocation();

    case 4:
      return getUncPath();
    }
    return null;
  }

  /**
   * Dispatches on the current type, so set the type first; a file path also sets hasLocation, and
   * setUrl and setFilePath force their own type.
   */
  public final void setAddress(String s)
  {
    switch(getLinkType())
    {
    case 1:
      setUrl(s);
      break;

    case 2:
      setFilePath(s);
      setHasLocation(true);
      break;

    case 3:
      setLocation(s);
      break;

    case 4:
      setUncPath(s);
      break;
    }
    if(getDescription() != null && getDescription().length() == 0);
  }

  /**
   * URL links set moniker and location and clear the extra flag; file links set moniker, clear
   * extra and leave location; location links set all three; UNC links clear all three and set
   * hasUncPath.
   */
  private void applyUrlFlags(boolean flag)
  {
    setHasMoniker(flag);
    setHasLocation(flag);
    setHasExtraFlag(!flag);
  }

  private boolean isFileKind()
  {
    return hasMoniker() && !hasExtraFlag();
  }

  private void applyFileFlags(boolean flag)
  {
    setHasMoniker(flag);
    setHasExtraFlag(!flag);
  }

  private boolean isLocationKind()
  {
    return hasMoniker() && hasLocation() && hasExtraFlag();
  }

  private void applyLocationFlags(boolean flag)
  {
    if(flag)
    {
      setHasMoniker(flag);
      setHasLocation(flag);
      setHasExtraFlag(flag);
    }
  }

  private void applyUncFlags(boolean flag)
  {
    if(flag)
    {
      setHasMoniker(false);
      setHasLocation(false);
      hasUncPath = true;
      setHasExtraFlag(false);
    }
  }

  private boolean hasMoniker()
  {
    return hasMoniker;
  }

  private void setHasMoniker(boolean flag)
  {
    hasMoniker = flag;
  }

  private boolean hasLocation()
  {
    return hasLocation;
  }

  private void setHasLocation(boolean flag)
  {
    hasLocation = flag;
  }

  private boolean hasExtraFlag()
  {
    return hasExtraFlag;
  }

  private void setHasExtraFlag(boolean flag)
  {
    hasExtraFlag = flag;
  }

  /**
   * Description presence needs bits 2 and 4 together; setDescriptionFlag sets both.
   */
  private boolean hasDescriptionFlag()
  {
    return hasTargetFrame && hasTextMark;
  }

  private void setDescriptionFlag(boolean flag)
  {
    hasTargetFrame = flag;
    hasTextMark = flag;
  }

  private boolean hasItemMoniker()
  {
    return hasItemMoniker;
  }

  private String getUrl()
  {
    return url;
  }

  private void setUrl(String s)
  {
    if(url == null || !url.equals(s))
    {
      url = s;
      // Byte count with a 2-byte terminator: abc gives 8, null gives 2; an unchanged URL leaves
      // length and type alone.
      urlLength = s == null ? 2 : s.length() * 2 + 2;
      setKindUrl(true);
    }
  }

  private void setKindUrl(boolean flag)
  {
    if(flag)
    {
      linkType = 1;
      applyUrlFlags(true);
    }
  }

  private String getFilePath()
  {
    return filePath;
  }

  private void setFilePath(String s)
  {
    // Null becomes empty; the length excludes the terminator, which writeFilePath appends.
    filePath = s != null ? s : "";
    filePathLength = filePath.length();
    setKindFile(true);
  }

  private void setKindFile(boolean flag)
  {
    if(flag)
    {
      linkType = 2;
      applyFileFlags(true);
    }
  }

  private String getLocation()
  {
    return location;
  }

  private void setLocation(String s)
  {
    location = s;
    // Counts one char for the terminator, so s must not be null.
    locationLength = location.length() + 1;
  }

  private String getUncPath()
  {
    return uncPath;
  }

  private void setUncPath(String s)
  {
    if(uncPath == null || !uncPath.equals(s))
    {
      uncPath = s != null ? s : "";
      uncPathLength = s == null ? 0 : uncPath.length() + 1;
    }
  }

  public final String getDescription()
  {
    return description;
  }

  public final void setDescription(String s)
  {
    if(description == null || !description.equals(s))
    {
      description = s != null ? s : "";
      descriptionLength = s == null ? 0 : description.length() + 1;
      setDescriptionFlag(true);
    }
  }

  public final String getScreenTip()
  {
    return screenTip;
  }

  public final void setScreenTip(String s)
  {
    screenTip = s;
  }

}
