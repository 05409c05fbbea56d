/*
 * Turns a key string and a server name into a LicenseInfo. The key must have at least 20
 * characters, all upper-case letters or digits. It is read as base-32 digits into bytes, unmasked
 * with the server name, possibly reordered, and checked against a byte-sum checksum before its
 * fields are unpacked. Format errors throw ReportException, while a checksum mismatch returns
 * null.
 */
package report;

import java.math.BigInteger;
import java.util.Date;
import java.util.GregorianCalendar;

class KeyDecoder {
  private void swap(byte[] bytes, int first, int second) {
    byte tmp;
    tmp = bytes[first];
    bytes[first] = bytes[second];
    bytes[second] = tmp;
  }

  /**
   * Applies four fixed byte swaps, then XORs every byte except the first and last with the same
   * mask.
   */
  private void mix(byte[] bytes) {
    swap(bytes, 1, 10);
    swap(bytes, 2, 5);
    swap(bytes, 3, 7);
    swap(bytes, 8, 13);
    for (int i = 1; i < bytes.length - 1; i++) {
      bytes[i] = (byte) (bytes[i] ^ 0xAAAA);
    }
  }

  public final LicenseInfo decode(String serverName, String key) {
    // The length and character checks both throw ReportException, and the message carries the key
    // and the server name.
    if (key.length() < 20) {
      throw new ReportException("KEY LENGTH LESS 20:" + key.length() + ", key:" + key + "," + serverName);
    }

    byte[] keyBytes = null;

    try {
      // "8859_1" is Java's alias for ISO-8859-1, so each character maps to one byte; if encoding
      // fails, keyBytes stays null.
      keyBytes = key.getBytes("8859_1");
    } catch (Exception e) {
    }

    // only upper-case letters and digits are allowed in a key
    for (int i = 0; i < keyBytes.length; i++) {
      if (((keyBytes[i] >= 65) && (keyBytes[i] <= 90)) || ((keyBytes[i] >= 48) && (keyBytes[i] <= 57))) {
        continue;
      }
      throw new ReportException(
          "KEY CONTENT ERROR:" + i + "," + Integer.toHexString(keyBytes[i]) + ", key:" + key + "," + serverName);
    }

    // Each character contributes five bits, so a 24-character key yields 24 * 5 / 8 = 15 bytes,
    // the length the reorder step below expects.
    byte[] data = decodeBase32(keyBytes);
    byte[] nameBytes = null;

    try {
      nameBytes = serverName.getBytes("8859_1");
    } catch (Exception e) {
    }

    // unmask the decoded key with the server name
    int count = Math.min(data.length, nameBytes.length);
    for (int i = 0; i < count; i++) {
      int value = data[i] & 0xFF;
      byte mixed;
      mixed = nameBytes[i];
      // The cast to byte keeps only the low eight bits of the XOR, and the result replaces the
      // name byte before it masks the key byte at the same position.
      mixed = (byte) (mixed ^ 0xA0EF);
      nameBytes[i] = mixed;
      if (i >= 0) {
        value ^= nameBytes[i] & 0xFF;
      }
      data[i] = (byte) (value & 0xFF);
    }
    // For a 15-byte result, the last byte's low nibble is a swap count and its high nibble a
    // pivot; each index from count-1 down to 0 is swapped with |pivot - index|, so count 2 and
    // pivot 5 swap index 1 with 4, then 0 with 5.
    if (data.length == 15) {
      int swapCount;
      int pivot;
      swapCount = data[(data.length - 1)] & 0xF;
      pivot = data[(data.length - 1)] >> 4 & 0xF;
      for (int end = swapCount - 1; end >= 0; end--) {
        byte tmp = data[end];
        data[end] = data[Math.abs(pivot - end)];
        data[Math.abs(pivot - end)] = tmp;
      }
    }

    // Bits 0x20 and 0x10 of the first byte choose the dates: both set gives start and end, 0x20
    // alone gives start only, anything else gives only an end date and is the only case that runs
    // mix.
    boolean bothDates = (data[0] & 0x20) == 32;
    bothDates &= (data[0] & 0x10) == 16;
    boolean startOnly = (data[0] & 0x10) != 16;
    startOnly &= (data[0] & 0x20) == 32;

    if ((!bothDates) && (!startOnly)) {
      mix(data);
    }

    int checksum = 0;

    // Every byte except the last two is summed, and only the low eight bits are compared with byte
    // 13, so for 15 bytes the sum covers bytes 0 to 12.
    for (int i = 0; i < data.length - 2; i++) {
      checksum += (data[i] & 0xFF);
    }

    if (data[13] != (byte) checksum) {
      return null;
    }

    LicenseInfo info = new LicenseInfo();

    info.setServerName(serverName);
    info.setEdition((byte) (data[0] & 0xF));
    info.setModes((data[0] & 0x80) != 0, (data[0] & 0x40) != 0);

    // The low nibble of byte 1 is the level; a nonzero level reads a network flag, switches the
    // date to a two-byte day count and widens users and sessions.
    int level = data[1] & 0xF;
    info.setLicenseLevel(level);
    if (level > 0) {
      info.setNetworked((data[1] & 0x10) != 0);
    }

    info.setUsers(toUnsigned(data[2]));
    info.setMaxSessions(toUnsigned(data[3]));

    info.setActive((data[4] & 0x80) != 0);
    info.setLicenseCount(data[4] & 0x7F);

    long day = 0L;

    if (level > 0) {
      // days since 2000-01-01
      day = (toUnsigned(data[5]) + toUnsigned(data[6]) * 256) * msPerDay + baseTime;
      // Two bits each from byte 7 extend users and sessions past 255; for example, a users byte of
      // 44 with low bits 01 gives 44 + 256 = 300.
      info.setUsers(info.getUsers() + ((data[7] & 0x3) << 8));
      info.setMaxSessions(info.getMaxSessions() + ((data[7] >> 2 & 0x3) << 8));
    } else {
      // With level 0, bytes 5 to 12 form a 64-bit millisecond value with byte 5 as the lowest byte
      // and byte 12 as the highest.
      for (int i = 12; i >= 5; i--) {
        day <<= 8;
        day |= (data[i] & 0xFF);
      }
    }

    if (bothDates) {
      info.setStartDate(new Date(day));
      info.setEndDate(new Date(day));
    } else if (startOnly) {
      info.setStartDate(new Date(day));
    } else {
      info.setEndDate(new Date(day));
    }

    return info;
  }

  /**
   * Linear search over the alphabet; returns -1 when the byte is not in it.
   */
  private int alphabetIndex(byte value) {
    int i = -1;
    for (int index = 0; index < alphabetBytes.length; index++) {
      if (alphabetBytes[index] == value) {
        i = index;
        break;
      }
    }
    return i;
  }

  private int toUnsigned(int value) {
    // Maps a negative byte value to its unsigned form, so -1 becomes 255; non-negative values pass
    // through unchanged.
    if ((value & 0x80) == 0) {
      return value;
    }
    return value + 256;
  }

  /**
   * Characters are read from last to first, each shifted in as five bits, so the first character
   * ends up least significant. The number is then written out big-endian into length * 5 / 8
   * bytes, and any leftover high bits are dropped. Returns null on any character outside the
   * alphabet.
   */
  public final byte[] decodeBase32(byte[] encoded) {
    BigInteger number = new BigInteger("0");
    BigInteger shifted = null;
    for (int j = encoded.length - 1; j >= 0; j--) {
      shifted = number.shiftLeft(5);
      int k = alphabetIndex(encoded[j]);
      if (k == -1) {
        return null;
      }
      BigInteger digit = new BigInteger(k + "");
      number = shifted.or(digit);
    }
    byte[] result = new byte[encoded.length * 5 / 8];
    for (int j = result.length - 1; j >= 0; j--) {
      result[j] = (byte) (number.intValue() & 0xFF);
      number = number.shiftRight(8);
    }
    return result;
  }

  static String alphabet = "ABCDEFGHIJKLMNOPQRSTUVWXYZ987654";
  static byte[] alphabetBytes = null;
  static long msPerDay = 86400000L;
  /**
   * Base time for level-based day counts, taken in the JVM's default time zone.
   */
  static long baseTime = new GregorianCalendar(2000, 0, 1).getTime().getTime();

  static {
    try {
      alphabetBytes = alphabet.getBytes("8859_1");
    } catch (Exception e) {
      e.printStackTrace();
    }
  }
}
