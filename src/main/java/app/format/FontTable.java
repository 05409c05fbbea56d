/*
 * Classifies characters into bit flags and uses those flags to settle text direction, digit
 * shaping and per-line text for layouts. Flags live in static per-block tables keyed by a
 * character's high byte; each table is built on first use, and one array is shared between blocks
 * whose contents match. Instances are per locale id, cached process-wide and also registered in a
 * ThreadContext. indicesFor must run first: it returns per-character flags with summary bits ORed
 * into element 0. detectKind, resolveLineKind, shapeDigits and applyLineBreaks read and rewrite
 * that array.
 */
package app.format;

import com.mirafen.CellException;
import com.mirafen.util.KeyedEntry;
import com.mirafen.util.CharBuffer;
import com.mirafen.util.KeyedEntryList;
import com.mirafen.util.CodePageUtil;
import com.mirafen.util.TextIterator;
import com.mirafen.util.ThreadContext;
import java.text.BreakIterator;
import java.util.Locale;

public class FontTable extends KeyedEntry {

  /**
   * Indexed by a character's high byte; each entry is a 257-int array of flags for the 256 low
   * bytes, with a sum signature at index 256. Tables are static, so every locale instance shares
   * them, and nothing in this class writes to a table after it is stored.
   */
  private static int[][] charTables = new int[256][];
  public int localeId;
  /**
   * Created on first need inside indicesFor while holding this instance's lock, from the language
   * and country decoded from localeId.
   */
  public BreakIterator lineBreaker;
  /**
   * Process-wide store of instances keyed by the (id, id) pair; all access is synchronized on the
   * list itself.
   */
  private static KeyedEntryList cache = new KeyedEntryList(4);
  /**
   * Set once at class initialization from allocateId; typeId returns it as the type key for
   * context lookups and for each instance's KeyedEntry identity.
   */
  private static int defaultLength = allocateId();

  protected FontTable(int id) {
    // The locale id fills both halves of the key pair, which is what findExact(typeId(), id, id)
    // and findByPair(id, id) look for.
    super(typeId(), id, id);
    localeId = id;
  }

  public static final FontTable create(ThreadContext mi) {
    return getInstance(mi, mi.getCodePage());
  }

  public static final FontTable getInstanceById(int iLocaleId) {
    return getInstance(null, iLocaleId);
  }

  /**
   * Normalizes the id, then checks the context's store, then the static cache under its lock,
   * creating an instance only if both miss. Repeated calls for one id therefore return the same
   * object. Example: getInstance(null, 0) first takes CodePageUtil's default code, then uses the
   * fixed fallback id only if that code is not loadable.
   */
  public static final FontTable getInstance(ThreadContext mi, int iLocaleId) {
    if (iLocaleId == 0) {
	iLocaleId = mi != null ? mi.getCodePage() : CodePageUtil.getDefaultCode();
    }

    if (!CodePageUtil.isLoadable(iLocaleId)) {
	// An id that cannot be loaded is swapped for this fixed id, so the call still yields an
	// instance instead of failing.
	iLocaleId = 1415342;
    }

    FontTable result = null;
    Object pending = null;
    KeyedEntry cacheHit;
    if (mi != null) {
      cacheHit = mi.findExact(typeId(), iLocaleId, iLocaleId);
    } else {
 	cacheHit = null;
    }

    if (cacheHit == null) {
      synchronized (cache) {
        cacheHit = cache.findByPair(iLocaleId, iLocaleId);
        if (cacheHit == null) {
          result = new FontTable(iLocaleId);
          cache.add(result);
        } else {
          result = (FontTable)cacheHit;
        }

        // Registering in the context lets later calls with the same context hit at findExact
        // without taking the cache lock.
        if (mi != null) {
          mi.add(result);
        }
      }
    } else {
      result = (FontTable)cacheHit;
    }

    return result;
  }

  /**
   * lo and hi are the first and last character codes of the block; each if block tests whether a
   * code range overlaps it before ORing flags in. Because every setter ORs bits, the order of
   * calls does not change the result. Example: block 3 gives lo 768 and hi 1023, so only the
   * 768..879 and 880..1023 sections apply, and 864..865 gets one extra bit.
   */
  protected final void buildBlockTable(int block) {
    int lo = block << 8;
    int hi = (block << 8) + 255;
    // 256 slots hold flags; slot 256 is reserved for the signature used when sharing tables.
    int[] table = new int[257];
    if (lo <= 127) {
      this.setRange(block, table, 0, 32, 1835008);
      this.setRange(block, table, 33, 44, 131072);
      this.setRange(block, table, 45, 45, 262144);
      this.setRange(block, table, 46, 127, 131072);
      this.setRangePairs(block, table, "&&@@AZaz", 32);
      this.setRange(block, table, 48, 57, 128);
      this.setRangeChars(block, table, "/", 1024);
      this.setRangeChars(block, table, "#$%+-", 2048);
      this.setRangeChars(block, table, ",.:", 4096);
      this.setRange(block, table, 9, 9, 16384);
      this.setRange(block, table, 32, 32, 32768);
    }

    if (lo <= 767 && hi >= 128) {
      this.setRange(block, table, 128, 767, 131072);
      this.setRangePairs(block, table, "\u00c0\u00d6\u00d8\u00f6\u00f8\u00ff\u0101?", 32);
      this.setRangeChars(block, table, "\u00b2\u00b3\u00b9", 128);
      this.setRangePairs(block, table, "\u00a2\u00a5\u00b0\u00b1", 2048);
      this.setRange(block, table, 160, 160, 32768);
    }

    if (lo <= 879 && hi >= 768) {
      this.setRange(block, table, 768, 879, 2490400);
      this.setRange(block, table, 864, 865, 4194304);
    }

    if (lo <= 1023 && hi >= 880) {
      this.setRange(block, table, 880, 1023, 131104);
    }

    if (lo <= 1279 && hi >= 1024) {
      this.setRange(block, table, 1024, 1279, 131104);
      this.setRange(block, table, 1156, 1158, 2359296);
    }

    if (lo <= 1423 && hi >= 1280) {
      this.setRange(block, table, 1280, 1423, 131104);
    }

    if (lo <= 1535 && hi >= 1424) {
      this.setRange(block, table, 1424, 1535, 131136);
      this.setRangePairs(block, table, "??????????", 2359296);
    }

    if (lo <= 1791 && hi >= 1536) {
      this.setRange(block, table, 1536, 1791, 196608);
      this.setRangePairs(block, table, "??????????", 2359296);
      this.setRangePairs(block, table, "??????", 64);
      this.setRange(block, table, 1776, 1785, 128);
      this.setRange(block, table, 1642, 1642, 2048);
      this.setRangePairs(block, table, "????", 256);
      this.setRange(block, table, 1548, 1548, 512);
    }

    if (lo <= 2431 && hi >= 2304) {
      this.setRange(block, table, 2304, 2431, 131104);
      this.setRangePairs(block, table, "??????????", 2359296);
    }

    if (lo <= 2559 && hi >= 2432) {
      this.setRange(block, table, 2432, 2559, 131104);
      this.setRangePairs(block, table, "??????????????", 2359296);
    }

    if (lo <= 2687 && hi >= 2560) {
      this.setRange(block, table, 2560, 2687, 131104);
      this.setRangePairs(block, table, "??????????", 2359296);
    }

    if (lo <= 2815 && hi >= 2688) {
      this.setRange(block, table, 2688, 2815, 131104);
      this.setRangePairs(block, table, "??????????", 2359296);
    }

    if (lo <= 2943 && hi >= 2816) {
      this.setRange(block, table, 2816, 2943, 131104);
      this.setRangePairs(block, table, "????????????", 2359296);
    }

    if (lo <= 3071 && hi >= 2944) {
      this.setRange(block, table, 2944, 3071, 131104);
      this.setRangePairs(block, table, "??????????", 2359296);
    }

    if (lo <= 3199 && hi >= 3072) {
      this.setRange(block, table, 3072, 3199, 131104);
      this.setRangePairs(block, table, "??????????", 2359296);
    }

    if (lo <= 3327 && hi >= 3200) {
      this.setRange(block, table, 3200, 3327, 131104);
      this.setRangePairs(block, table, "??????????", 2359296);
    }

    if (lo <= 3455 && hi >= 3328) {
      this.setRange(block, table, 3328, 3455, 131104);
      this.setRangePairs(block, table, "??????????", 2359296);
    }

    if (lo <= 3583 && hi >= 3456) {
      this.setRange(block, table, 3456, 3583, 131104);
    }

    if (lo <= 3711 && hi >= 3584) {
      this.setRange(block, table, 3584, 3711, 67239936);
      this.setRangePairs(block, table, "??????", 2359296);
      this.setRangePairs(block, table, "????", 32);
    }

    if (lo <= 3839 && hi >= 3712) {
      this.setRange(block, table, 3712, 3839, 67239936);
      this.setRangePairs(block, table, "????????", 2359328);
    }

    if (lo <= 4031 && hi >= 3840) {
      this.setRangePairs(block, table, "??????????????????????", 2359328);
    }

    if (lo <= 4351 && hi >= 4032) {
      this.setRange(block, table, 4032, 4351, 131104);
    }

    if (lo <= 4607 && hi >= 4352) {
      this.setRange(block, table, 4352, 4607, 16908320);
    }

    if (lo <= 8351 && hi >= 7680) {
      this.setRange(block, table, 7680, 8351, 131072);
      this.setRange(block, table, 7680, 8191, 32);
      this.setRangeChars(block, table, "???", 32);
      this.setRangeChars(block, table, "???", 64);
      this.setRangePairs(block, table, "??????", 128);
      this.setRange(block, table, 8199, 8199, 1024);
      this.setRangeChars(block, table, "????", 2048);
      this.setRange(block, table, 8232, 8233, 8192);
      this.setRangePairs(block, table, "????", 32768);
    }

    if (lo <= 8399 && hi >= 8352) {
      this.setRange(block, table, 8352, 8399, 133120);
      this.setRange(block, table, 8361, 8361, 262144);
    }

    if (lo <= 8447 && hi >= 8400) {
      this.setRange(block, table, 8400, 8447, 2490400);
    }

    if (lo <= 12287 && hi >= 8448) {
      this.setRange(block, table, 8448, 12287, 131072);
      this.setRange(block, table, 8544, 8578, 32);
      this.setRange(block, table, 8722, 8723, 2048);
    }

    if (lo <= 12351 && hi >= 12288) {
      this.setRangeChars(block, table, "\u3008\u300a\u300c\u300e\u3010\u3014\u3016??\u301d", 131072);
      this.setRangeChars(block, table, "\u3000\u3001\u3002\u3003\u3005\u3009\u300b\u300d\u300f\u3011\u3015\u3017??\u301e?", 262144);
      this.setRangeChars(block, table, "\u3000\u3001\u3002?", 524288);
      this.setRangeChars(block, table, "\u3000?", 1048576);
      this.setRange(block, table, 12330, 12335, 2359296);
      this.setRangePairs(block, table, "\u3000\u3007\u3012\u3012????", 16777216);
      this.setRangePairs(block, table, "\u3008\u3011\u3013?", 8388608);
      this.setRange(block, table, 12288, 12288, 32768);
    }

    if (lo <= 12447 && hi >= 12352) {
      this.setRangeChars(block, table, "\u3041\u3043\u3045\u3047\u3049\u3063\u3083\u3085\u3087\u308e\u309d\u309e", 262144);
      this.setRange(block, table, 12441, 12444, 2359296);
      this.setRange(block, table, 12352, 12447, 16777248);
    }

    if (lo <= 12543 && hi >= 12448) {
      this.setRange(block, table, 12448, 12543, 32);
      this.setRangeChars(block, table, "\u30a1\u30a3\u30a5\u30a7\u30a9\u30c3\u30e3\u30e5\u30e7\u30f5\u30f6?\u30fc\u30fd\u30fe", 262144);
      this.setRangePairs(block, table, "??\u30fd\u30fe", 16777216);
      this.setRange(block, table, 12540, 12540, 8388608);
    }

    if (lo <= 12591 && hi >= 12544) {
      this.setRange(block, table, 12544, 12591, 16777248);
    }

    if (lo <= 12687 && hi >= 12592) {
      this.setRange(block, table, 12592, 12687, 16908320);
    }

    if (lo <= 44031 && hi >= 12688) {
      this.setRange(block, table, 12688, 44031, 16777248);
    }

    if (lo <= 55215 && hi >= 44032) {
      this.setRange(block, table, 44032, 55215, 16908320);
    }

    if (lo <= 55295 && hi >= 55216) {
      this.setRange(block, table, 55216, 55295, 16777216);
    }

    if (lo <= 56319 && hi >= 55296) {
      this.setRange(block, table, 55296, 56319, 131072);
    }

    if (lo <= 57343 && hi >= 56320) {
      this.setRange(block, table, 56320, 57343, 2490368);
    }

    if (lo <= 63743 && hi >= 57344) {
      this.setRange(block, table, 57344, 63743, 131072);
    }

    if (lo <= 64255 && hi >= 63744) {
      this.setRange(block, table, 63744, 64255, 16777248);
    }

    if (lo <= 64335 && hi >= 64256) {
      this.setRange(block, table, 64256, 64335, 131072);
      this.setRange(block, table, 64286, 64286, 2359296);
      this.setRange(block, table, 64256, 64279, 32);
    }

    if (lo <= 65023 && hi >= 64336) {
      this.setRange(block, table, 64336, 65023, 196672);
    }

    if (lo <= 65055 && hi >= 65024) {
      this.setRange(block, table, 65024, 65055, 131072);
    }

    if (lo <= 65071 && hi >= 65056) {
      this.setRange(block, table, 65056, 65071, 2490400);
    }

    if (lo <= 65103 && hi >= 65072) {
      this.setRangeChars(block, table, "\ufe35\ufe37\ufe39\ufe3b\ufe3d\ufe3f\ufe41\ufe43", 131072);
      this.setRangeChars(block, table, "\ufe30\ufe31\ufe33\ufe34\ufe36\ufe38\ufe3a\ufe3c\ufe3e\ufe40\ufe42\ufe44\ufe4f", 262144);
    }

    if (lo <= 65135 && hi >= 65104) {
      this.setRangeChars(block, table, "??\ufe59\ufe5b\ufe5d", 131072);
      this.setRange(block, table, 65119, 65135, 131072);
      this.setRangePairs(block, table, "\ufe50\ufe52\ufe54\ufe57", 262144);
      this.setRangePairs(block, table, "\ufe5a\ufe5c\ufe5e", 262144);
    }

    if (lo <= 65136 && hi >= 65279) {
      this.setRange(block, table, 65136, 65279, 196672);
      this.setRange(block, table, 65279, 65279, 32768);
    }

    if (lo <= 65519 && hi >= 65280) {
      this.setRangeChars(block, table, "\uff06\uff08\uff3b\uff5b?\uffe1\uffe5", 131072);
      this.setRange(block, table, 65440, 65500, 131072);
      this.setRangeChars(block, table, "\uff01\uff02\uff05\uff07\uff09\uff0c\uff0e\uff1a\uff1b\uff1f\uff3d\uff40\uff5c\uff5d\uff5e????\uffe0?", 262144);
      this.setRange(block, table, 65383, 65392, 262144);
      this.setRange(block, table, 65438, 65439, 2359296);
      this.setRangeChars(block, table, "\uff08\uff09\uff3b\uff3d\uff3f\uff5b\uff5d\uff5e??\uffe3", 8388608);
      this.setRangePairs(block, table, "???\uffe2\uffe4?", 16777216);
      this.setRangePairs(block, table, "\uff21\uff3a\uff41\uff5a??", 32);
      this.setRange(block, table, 65296, 65305, 128);
      this.setRangeChars(block, table, "\uff0e\uff0f", 1024);
      this.setRangeChars(block, table, "\uff03\uff04\uff05\uff0b\uff0d\uffe0\uffe1\uffe5?", 2048);
      this.setRangeChars(block, table, "\uff0c\uff1a", 4096);
      // Only in this section do the table contents depend on the process-wide default code. Tables
      // are built once and are static, so the default in force at the first build of this block
      // decides the extra bit on fullwidth digits.
      if ((CodePageUtil.getDefaultCode() & 2047) == 840) {
        this.setRange(block, table, 65296, 65305, 131072);    
      }
    }

    if (hi >= 65520) {
      this.setRange(block, table, 65520, 65533, 131072);
    }

    // Integer overflow in the sum only wraps. The signature is just a cheap filter before the full
    // comparison.
    int signature = 0;

    int i;
    for (i = 0; i < 256; ++i) {
      signature += table[i];
    }

    table[256] = signature;

    // share an identical table already built for another block
    for (i = 0; i < 256; ++i) {
      // Equal sums do not prove equal tables, so a signature match still goes through the
      // element-by-element check below.
      if (i != block && charTables[i] != null && charTables[i][256] == signature) {
        boolean matches = true;

        for (int j = 0; j < 256; ++j) {
          if (charTables[i][j] != table[j]) {
           matches = false;
         	break;
          }
        }

        if (matches) {
          // The two blocks now alias one array. The table built here is discarded.
          charTables[block] = charTables[i];
          return;
        }
      }
    }

    charTables[block] = table;
  }

  /**
   * Clips the inclusive range to this block and ORs iFlags into slot (char & 255). Example: block
   * 3 with 864..865 sets slots 96 and 97; a range wholly outside 768..1023 returns at once.
   */
  protected final void setRange(int block, int[] iCharTable, int iMinChar, int iMaxChar, int iFlags) {
    int lo = block << 8;
    int hi = (block << 8) + 255;
    if (iMinChar > hi || iMaxChar < lo) {
      return;
    }

    if (iMinChar < lo) {
	iMinChar = lo;
    }

    if (iMaxChar > hi) {
	iMaxChar = hi;
    }

    for (int i = iMinChar; i <= iMaxChar; ++i) {
      iCharTable[i & 255] |= iFlags;
    }

  }

  protected final void setRangePairs(int block, int[] iCharTable, String iChars, int iFlags) {
    if (iChars.charAt(0) > (block << 8) + 255
	  || iChars.charAt(iChars.length() - 1) < block << 8 ) {
      return;
    }

    for (int i = 0; i < iChars.length(); i += 2) {
      setRange(block, iCharTable, iChars.charAt(i), iChars.charAt(i + 1), iFlags);
    }

  }

  /**
   * Each character is set on its own if it falls inside the block. For example, "/" in block 0
   * sets slot 47. The early exit assumes the string's first and last characters bound the rest.
   */
  protected final void setRangeChars(int block, int[] iCharTable, String iChars, int iFlags) {
    int lo = block << 8;
    int hi = (block << 8) + 255;
    if (iChars.charAt(0) > hi || iChars.charAt(iChars.length() - 1) < lo) {
      return;
    }

    for (int i = 0; i < iChars.length(); ++i) {
      char iChar = (char)iChars.charAt(i);
      if (iChar >= lo && iChar <= hi) {
        iCharTable[iChar & 255] |= iFlags;
      }
    }

  }

  /**
   * The caller's array is reused if it is long enough; otherwise one with 64 spare slots is
   * allocated. The caller must keep the returned array. Each character's table flags are stored at
   * its index, building missing block tables on the way. Selected bits of all characters gather in
   * allTypes and are ORed into element 0 after the loop.
   */
  public final int[] indicesFor(int[] oLineTypes, CharBuffer iText) {
    if (oLineTypes == null || oLineTypes.length < iText.size()) {
	oLineTypes = new int[iText.size() + 64];
    }

    int allTypes = 0;
    int currentFlags = 0;
    int iTextLen = iText.size();

    for (int iChar = 0; iChar < iTextLen; ++iChar) {
      char cc = iText.buffer[iChar];
      int block = cc >> 8;
      int subindex = cc & 255;
      if (charTables[block] == null) {
     	buildBlockTable(block);
      }

      currentFlags = charTables[block][subindex];
      // The mask keeps only the bits 32, 64, 128, 256, 8388608, 16777216 and 67108864 for the
      // summary.
      allTypes |= currentFlags & 92275168;
      if (cc >= '0' && cc <= '9') {
        // The digit bit comes from the character range test, not from the table, so it marks plain
        // ASCII digits only.
        allTypes |= 536870912;
      }

      // The backward scan reads entries already overwritten in this call, so it sees current
      // flags. It walks left past entries that carry 2097152 and ORs 2359296 (2097152 | 262144)
      // into the first entry without 2097152. A second 4194304 entry ends the walk once a
      // non-4194304 entry has been passed.
      if ((currentFlags & 4194304) != 0) {
 	boolean seenDigit = false;
        int jChar = iChar;

        while (jChar-- > 0) {
          if ((oLineTypes[jChar] & 2097152) == 0) {
            oLineTypes[jChar] |= 2359296;
        	  break;
          }

          if ((oLineTypes[jChar] & 4194304) != 0) {
            if (seenDigit) {
             	break;
            }
          } else {
       	    seenDigit = true;
          }
        }
      }

      oLineTypes[iChar] = currentFlags;
    }

    // 320 is 64 | 256 and 416 is 32 | 128 | 256. So 268435456 is set when 64 or 256 occurred, and
    // 1073741824 as well when 64 occurred with none of 32, 128 or 256.
    if ((allTypes & 320) != 0) {
	oLineTypes[0] |= 268435456;
 	if ((allTypes & 416) == 0) {
	    oLineTypes[0] |= 1073741824;
 	}
    }

    // 25165824 is 8388608 | 16777216; either one sets the sign bit of element 0.
    if ((allTypes & 25165824) != 0) {
	oLineTypes[0] |= -2147483648;
    }

    // The digit summary bit is what resolveLineKind and shapeDigits test before doing any work.
    oLineTypes[0] |= allTypes & 536870912;
    if ((allTypes & 67108864) != 0) {
      // The lock guards both the lazy creation and setText, which changes the shared iterator's
      // state.
      synchronized (this) {
        if (lineBreaker == null) {
          String iLanguage = CodePageUtil.decodeFull(localeId);
          String iCountry = CodePageUtil.decodeUpperPair(localeId);
          lineBreaker = BreakIterator.getLineInstance(new Locale(iLanguage, iCountry));
        }

        lineBreaker.setText(new TextIterator(iText));
        int innerBreak = lineBreaker.first();

        while (innerBreak != -1) {
          if (innerBreak > 0) {
            // -131073 is ~131072. Each boundary after position 0 clears 131072 on the character
            // before it and sets 262144, overriding the table flags. A boundary at 5 updates index
            // 4; the loop stops when next returns -1 (DONE).
            oLineTypes[innerBreak - 1] = oLineTypes[innerBreak - 1] & -131073 | 262144;
          }

          innerBreak = lineBreaker.next();
        }
      }
    }

    return oLineTypes;
  }

  /**
   * Element 0's 1073741824 bit gives 2 at once. Otherwise the first entry whose bits in 16352 (32
   * through 8192) equal exactly 32 gives 1, or exactly 64 gives 2. An entry with more than one of
   * those bits matches no case. A 256 seen before any such entry gives 2 at the end, and 1 is the
   * default.
   */
  public final short detectKind(int[] iLineTypes) {
    if ((iLineTypes[0] & 1073741824) != 0) {
	return 2;
    } else {
      boolean minChar = false;

      for (int iChar = 0; iChar < iLineTypes.length; ++iChar) {
        switch(iLineTypes[iChar] & 16352) {
         case 32:
          return 1;
         case 64:
          return 2;
         case 256:
          minChar = true;
        }
      }

      return (short)(minChar ? 2 : 1);
    }
  }

  public final short getCharKindOf(CharBuffer s) {
    // Scans s.buffer from 0 for s.length characters.
    return getCharKindAt(s.buffer, 0, s.length);
  }

  /**
   * Same rule as detectKind, but it reads the static tables directly, so it needs no indicesFor
   * array. Example: for "a1", 'a' has table bits 131072 | 32, which mask to 32, so the result is 1
   * at the first character.
   */
  public final short getCharKindAt(char[] buf, int off, int len) {
    boolean stop = false;
    int jOff = off + len;

    for (int i = off; i < jOff; ++i) {
      char cc = buf[i];
      int block = cc >> 8;
      int subindex = cc & 255;
      if (charTables[block] == null) {
 	buildBlockTable(block);
  	}

      switch (charTables[block][subindex] & 16352) {
        case 32:
          return 1;
        case 64:
          return 2;
        case 256:
          stop = true;
      }
    }

    return (short)(stop ? 2 : 1);
  }

  /**
   * Returns 2 early unless the caller asked for 1; a kind of 0 is resolved with detectKind. When
   * legacyWrap is set and the text has digits, the class bits of weak characters are rewritten
   * from their neighbours. j starts as a virtual previous character (32, 64 or 65600) and 8192
   * stands for past the end. Example: kind 2, format 50, text "1,2": '1' (128) becomes 256; ','
   * (4096) sits between 256-treated neighbours and becomes 256; '2' becomes 256; the change bit is
   * set.
   */
  public final short resolveLineKind(TextLayout iLine, int[] iLineTypes, CharBuffer iText, short iKind) {
    if ((iLineTypes[0] & 1073741824) != 0 && iKind != 1) {
	return 2;
    } else {
      if (iKind == 0) {
       	iKind = this.detectKind(iLineTypes);
   	}

      if (iLine.legacyWrap && (iLineTypes[0] & 536870912) != 0) {
        boolean isKindChanged = false;
        boolean isRightToLeftNumbers = false;
        int iTextLen = iText.size();
        int j = 32;
        if (iKind == 2) {
          // Only format 50 starts with right-to-left numbers on, through the 65536 bit in 65600
          // (65536 | 64).
          switch(iLine.formatBits & 2047) {
            case 50:
              j = 65600;
              isRightToLeftNumbers = true;
              break;
            default:
              j = 64;
              break;
          }
        }

        int nextFlags;
        if (iTextLen <= 0) {
	    nextFlags = 8192;
        } else {
 	    nextFlags = iLineTypes[0];
        }

        for (int i = 0; i < iTextLen; ++i) {
          // jType and kType describe the previous character from its original flags. Rewrites to
          // iLineTypes do not feed back into the neighbour tests.
          int jType = j;
          int kType = j & 16352;
          j = nextFlags;
          if (i >= iTextLen - 1) {
	      nextFlags = 8192;
          } else {
 	      nextFlags = iLineTypes[i + 1];
          }

          int lType = nextFlags & 16352;
          if ((j & 96) != 0) {
            // A strong character (32 or 64) decides from its own 65536 bit whether the digits
            // after it count as right-to-left.
            isRightToLeftNumbers = (j & 65536) != 0;
  	    } else {
	    if (isRightToLeftNumbers) {
              if (kType == 128) {
         	    kType = 256;
              }

	      if (lType == 128) {
    	        lType = 256;
              }
            }

            switch (j & 16352) {
              case 128:
  	        if (isRightToLeftNumbers) {
             	  // Replaces only the class bits (-16353 is ~16352) and keeps every other bit,
             	  // including element 0's summary bits.
             	  iLineTypes[i] = j & -16353 | 256;
      	          isKindChanged = true;
	        }
    	        continue;
	      case 512:
	        if (kType == 256 && lType == 256) {
                  iLineTypes[i] = j & -16353 | 256;
    	        } else {
  	          // The else branch sets 64 and 65536, so the character counts as strong with
  	          // right-to-left numbers.
  	          iLineTypes[i] = j & -16353 | 65600;
  	        }
    	        continue;
	      case 4096:
                if (kType == 256 && lType == 256) {
                  iLineTypes[i] = j & -16353 | 256;
                  isKindChanged = true;
                  continue;
                }
                // otherwise handled like a separator between two digits
	      case 1024:
	        // This test uses the raw 128 class of both neighbours, not the 256 promotion above.
	        if ((jType & 16352) == 128 && (nextFlags & 16352) == 128) {
                  iLineTypes[i] = j & -16353 | (isRightToLeftNumbers ? 256 : 128);
                  isKindChanged = true;
                  continue;
                }
		break;
	      case 2048:
	        break;
	      case 8192:
              default:
		  continue;
            }

            // Classes 1024 and 2048 that were not resolved above lose all their class bits.
            iLineTypes[i] = j & -16353;
          }
        }

        if (isKindChanged) {
	  // Records in element 0 that some class was rewritten; shapeDigits treats this as a reason to
	  // shape.
	  iLineTypes[0] |= 134217728;
        }

   	return iKind;
      }
   	    return iKind;
     }
  }

  /**
   * Acts only for format 50 with a nonzero formatMode and digits present, and only when formatMode
   * is 1 or resolveLineKind flagged a change. It works on a new CharBuffer, so the caller's text
   * stays as it was and applyLineBreaks can spot the change by reference. Digits move up by 1584:
   * '0' (48) becomes char 1632 and '9' (57) becomes 1641. The vAlign and hAlign characters are
   * replaced by fixed characters.
   */
  public final CharBuffer shapeDigits(TextLayout iLine, CharBuffer iText, int[] iLineTypes) {
    if (iLine.formatMode != 0 && (iLineTypes[0] & 536870912) != 0) {
      boolean isRightToLeftNumbers = false;
      switch (iLine.formatBits & 2047) {
        default:
	  break;
        case 50:
	  isRightToLeftNumbers = iLine.formatMode == 1;
	  if (!(isRightToLeftNumbers || (iLineTypes[0] & 134217728) != 0)) {
	    break;
  	  }
	  iText = new CharBuffer(iText);
          for (int i = 0; i < iText.length; ++i) {
   	    int tmp = iLineTypes[i];
   	    if ((tmp & 16352) == 256 || isRightToLeftNumbers && (tmp & 16352) == 128) {
	      char cc = iText.buffer[i];
   	      if (cc >= '0' && cc <= '9') {
   		  iText.buffer[i] = (char)(cc + 1584);
   	      } else if (cc == iLine.vAlign) {
   	        iText.buffer[i] = (char)1643;
   	      } else if (cc == iLine.hAlign) {
   		  iText.buffer[i] =  (char)1548;
 	      }
              // Every converted position, not only the digits, gets class 256.
              iLineTypes[i] =  iLineTypes[i] & -16353 | 256;
            }
	  }
  	  break;
        }

    }
    return iText;
  }

  public final void applyLineBreaks(TextLayout iLine, int[] iLineTypes) throws CellException {
    CellFormat2 iLayout = iLine.rootLayout;
    CharBuffer iText = iLayout.getText();
    short iKind = (short)iLayout.getTextDirection();
    if (iKind == 0) {
	iKind = ((iLineTypes[0] & 268435456) != 0) ? this.detectKind(iLineTypes) : 1;
    }
    CharBuffer cchars;
    CellFormat2 Layout;
    iLine.copyLayout = Layout = new CellFormat2();
    if ((iLineTypes[0] & 268435456) == 0 && iKind != 2) {
      cchars = shapeDigits(iLine, iText, iLineTypes);
      // Reference comparison: the copy layout is used only when shapeDigits produced a new buffer.
      if (cchars != iLayout.getText()) {
    	Layout.getStyles().copy(iLayout.getStyles(), null);
        Layout.setDirection(iKind);
        Layout.setText(cchars);
        iLine.layout = iLine.copyLayout;
      }

    } else {
      // This branch resolves the kind first, so shapeDigits can see the change bit that only
      // resolveLineKind sets in this class.
      iKind = resolveLineKind(iLine, iLineTypes, iText, iKind);
      cchars = shapeDigits(iLine, iText, iLineTypes);
      Layout.getStyles().copy(iLayout.getStyles(), null);
      Layout.setDirection(iKind);
      CharBuffer jText = Layout.getText();
      jText.flush2();
      int numOfLines = iLine.getLineCount();
      jText.reserve(cchars.size() * 2);

      for (int iLineIndex = 0; iLineIndex < numOfLines; ++iLineIndex) {
        LineInfo jLineInfo = iLine.lineInfo(iLineIndex);
        // Lines must go in order, because each start offset is the current length of the text
        // built so far.
        int jStartOffset = jText.length;
        boolean isDirectional = false;

        // The scan stops at the first character with bit 64.
        for (int jChar = jLineInfo.start; jChar <= jLineInfo.end && !isDirectional; ++jChar) {
     	  isDirectional = (iLineTypes[jChar] & 64) != 0;
        }

        if (isDirectional) {
	    // The mark character is chosen by the resolved kind: one value for kind 1 and another for
	    // any other kind.
	    jText.appendChar((char)(iKind != 1 ? '\u200f' : '\u200e'));
        }

        boolean hasEmbedding = false;

        for (int jChar = jLineInfo.start; jChar <= jLineInfo.end; ++jChar) {
          int kFlags = iLineTypes[jChar] & 16352;
   	  jText.appendChar(cchars.buffer[jChar]);
        }

        if (hasEmbedding) {
	    jText.appendChar('\u202c');
        }

	jLineInfo.start = jStartOffset;
        jLineInfo.end = jText.length - 1;
      }

      // After this the line infos' offsets index copyLayout's text, not the root layout's.
      iLine.layout = iLine.copyLayout;
    }
  }

  /**
   * Returns the id allocated once at class initialization.
   */
  public static final int typeId() {
    return defaultLength;
  }
}
