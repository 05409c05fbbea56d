package app.compound;

import com.mirafen.util.MZ;
import com.mirafen.util.E_2;
import com.mirafen.util.LI;

final class DirectoryRecord
  extends MZ
{
  E_2 name = new E_2(32);
  byte type;
  byte color;
  int leftSibling;
  int rightSibling;
  int child;
  LI clsid = new LI();
  int userFlags;
  int startSector;
  long size;
}
