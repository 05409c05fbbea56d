/*
 * Holds one decoded 128-byte directory entry, filled by Directory.readEntry and written back by
 * Directory.writeEntry.
 */
package app.compound;

import com.mirafen.util.BaseValue;
import com.mirafen.util.CharBuffer;
import com.mirafen.util.Guid;

final class DirectoryRecord
  extends BaseValue
{
  CharBuffer name = new CharBuffer(32);
  byte type;
  byte color;
  int leftSibling;
  int rightSibling;
  int child;
  Guid clsid = new Guid();
  int userFlags;
  int startSector;
  long size;
}
