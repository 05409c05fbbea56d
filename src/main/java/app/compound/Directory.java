/*
 * Manages the directory of a compound document, an array of 128-byte entries kept in a MiniStream
 * chain and encoded field by field in little-endian order through a shared position cursor. The
 * constructor either reopens the existing chain or, for a writable document without one, creates
 * it and writes a root entry at index 0. findEmpty hands out free entry indexes and grows the
 * chain when none are left. It also keeps a singly linked list of open child entries through their
 * sibling links, flushes them, and forwards reference counting to the owning document.
 */
package app.compound;

import com.mirafen.util.BaseValue;

import java.io.IOException;
import java.util.Arrays;

final class Directory
  extends BaseValue
  implements StorageNode
{
  /**
   * One entry's worth of bytes used to fill new chain space; apart from the bytes the static block
   * sets, all are zero, so a fresh entry reads as type 0, unused.
   */
  static byte[] fillPattern = new byte[128];
  MiniStream directoryChain;
  /**
   * Cursor into directoryChain.buffer shared by the read and write helpers; readEntry and
   * writeEntry set it from seekExisting before use.
   */
  int position;
  boolean readable;
  boolean writable;
  
  private Entry firstChild = null;
  
  public final void addChild(Entry child)
  {
    child.setNextSibling(this.firstChild);
    this.firstChild = child;
  }
  
  public final Entry getFirstChild()
  {
    return this.firstChild;
  }
  
  /**
   * Unlinks child and clears its sibling link; if child is not in the list, nothing changes.
   */
  public final void removeChild(Entry child)
  {
    if (this.firstChild != child)
    {
      Entry u = this.firstChild;
      while (u != null)
      {
        Entry v = u.getNextSibling();
        if (v == child)
        {
          u.setNextSibling(v.getNextSibling());
          v.setNextSibling(null);
          break;
        }
        u = v;
      }
    }
    else
    {
      this.firstChild = this.firstChild.getNextSibling();
      child.setNextSibling(null);
    }
  }
  
  /**
   * Reference counts live on the owning document, not on the directory.
   */
  public final int addRef()
  {
    return this.directoryChain.file.addRef();
  }
  
  public final int release()
    throws IOException
  {
    return this.directoryChain.file.release();
  }
  
  Directory(CompoundDocumentImpl document)
    throws IOException
  {
    this.readable = document.readable;
    this.writable = document.writable;
    // directorySectorCount holds the first sector of the directory chain; -2 means the document
    // has none yet, and only a writable document may create one.
    if (document.directorySectorCount == -2)
    {
      if (!this.writable) {
        throwAccessDenied();
      }
      this.directoryChain = new MiniStream(document, document.getSectorSize(), fillPattern);
      document.directorySectorCount = this.directoryChain.sectorChain[0];
      
      DirectoryRecord root = new DirectoryRecord();
      root.name.appendString("Root Entry");
      
      // root storage entry, coloured black
      root.type = 5;
      root.color = 1;
      root.leftSibling = (root.rightSibling = root.child = -1);
      
      MiniStream miniStream = this.directoryChain.file.miniStream;
      // The root entry points at the document's mini stream, or at -2 with size 0 when there is
      // none.
      if (miniStream == null)
      {
        CompoundDocumentImpl owningDocument = this.directoryChain.file;
        root.size = 0L;
        root.startSector = -2;
      }
      else
      {
        root.startSector = miniStream.sectorChain[0];
        root.size = miniStream.size;
      }
      writeEntry(0, root);
    }
    else
    {
      this.directoryChain = new MiniStream(document, document.directorySectorCount, document.getChainSize(document.directorySectorCount) * document.getSectorSize());
    }
  }
  
  private void throwAccessDenied()
    throws IOException
  {
    throw new IOException("Access denied");
  }
  
  final void _flushChildren()
    throws IOException
  {
    Entry entry = getFirstChild();
    while (entry != null)
    {
      entry._flush();
      entry = entry.getNextSibling();
    }
  }
  
  final void _flush()
    throws IOException
  {
    // Re-read the root so its other fields are kept, then refresh the mini stream location before
    // the chain is flushed; writeEntry only marks the chain dirty, so this order matters.
    DirectoryRecord record = readEntry(0, null);
    MiniStream miniStream = this.directoryChain.file.miniStream;
    if (miniStream == null)
    {
      CompoundDocumentImpl owningDocument = this.directoryChain.file;
      record.size = 0L;
      record.startSector = -2;
    }
    else
    {
      record.startSector = miniStream.sectorChain[0];
      record.size = miniStream.size;
    }
    writeEntry(0, record);
    
    this.directoryChain._flush();
  }
  
  /**
   * Returns the first index whose entry has type 0. If none, the chain grows by one buffer filled
   * from fillPattern and the first new index is returned: with 512 bytes of four used entries, the
   * scan ends at i = 512 and index 4 comes back.
   */
  final int findEmpty()
  {
    DirectoryRecord record = null;
    
    int i = 0;
    for (; i < this.directoryChain.size; i += 128)
    {
      record = readEntry(i / 128, record);
      // type 0 marks an unused entry
      if (record.type == 0) {
        return i / 128;
      }
    }
    this.directoryChain.setSize(this.directoryChain.size + this.directoryChain.buffer.length, fillPattern);
    return i / 128;
  }
  
  /**
   * Decodes entry sid, reusing record when given. Offsets: name chars at 0, name byte length at
   * 64, type 66, colour 67, left, right and child ids at 68, 72 and 76, class id at 80, user flags
   * at 96, start sector at 116, size at 120; bytes 100 to 115 are skipped.
   */
  final DirectoryRecord readEntry(int sid, DirectoryRecord record)
  {
    if (record == null) {
      record = new DirectoryRecord();
    }
    int offset = this.directoryChain.seekExisting(sid * 128L);
    this.position = (offset + 64);
    // The stored length counts bytes including a terminating char, so 22 gives 22 / 2 - 1 = 10
    // chars; the result is capped at the name buffer's capacity.
    record.name.length = Math.min(readShort() / 2 - 1, record.name.buffer.length);
    this.position = offset;
    for (int i = 0; i < record.name.length; i++) {
      record.name.buffer[i] = readChar();
    }
    this.position = (offset + 66);
    record.type = this.directoryChain.buffer[(this.position++)];
    record.color = this.directoryChain.buffer[(this.position++)];
    record.leftSibling = readInt();
    record.rightSibling = readInt();
    record.child = readInt();
    System.arraycopy(this.directoryChain.buffer, this.position, record.clsid.bytes, 0, 16);
    this.position += 16;
    record.userFlags = readInt();
    this.position += 16;
    record.startSector = readInt();
    record.size = (readInt() & 0xFFFFFFFF);
    return record;
  }
  
  private final char readChar()
  {
    return (char)(this.directoryChain.buffer[(this.position++)] & 0xFF | (this.directoryChain.buffer[(this.position++)] & 0xFF) << 8);
  }
  
  private final int readInt()
  {
    return this.directoryChain.buffer[(this.position++)] & 0xFF | (this.directoryChain.buffer[(this.position++)] & 0xFF) << 8 | (this.directoryChain.buffer[(this.position++)] & 0xFF) << 16 | (this.directoryChain.buffer[(this.position++)] & 0xFF) << 24;
  }
  
  private final short readShort()
  {
    return (short)(this.directoryChain.buffer[(this.position++)] & 0xFF | (this.directoryChain.buffer[(this.position++)] & 0xFF) << 8);
  }
  
  final void writeEntry(int sid, DirectoryRecord record)
    throws IOException
  {
    if (!this.writable) {
      throwAccessDenied();
    }
    long pos = sid * 128L;
    // Grow in whole sectors until pos is covered: with size 512, sector size 512 and sid 4, pos is
    // 512, n steps from 512 to 1024 and the chain becomes 1024 bytes.
    if (pos >= this.directoryChain.size)
    {
      long n;
      for (n = this.directoryChain.size; n <= pos; n += this.directoryChain.file.getSectorSize()) {}
      this.directoryChain.setSize(n, fillPattern);
    }
    this.position = this.directoryChain.seekExisting(pos);
    int i;
    for (i = 0; i < record.name.length; i++) {
      writeChar(record.name.buffer[i]);
    }
    for (; i < 32; i++) {
      writeChar('\0');
    }
    // Byte length including the terminator, the inverse of readEntry's decoding.
    writeShort((short)(2 + record.name.length * 2));
    
    this.directoryChain.buffer[(this.position++)] = record.type;
    this.directoryChain.buffer[(this.position++)] = record.color;
    writeInt(record.leftSibling);
    writeInt(record.rightSibling);
    writeInt(record.child);
    System.arraycopy(record.clsid.bytes, 0, this.directoryChain.buffer, this.position, 16);
    this.position += 16;
    writeInt(record.userFlags);
    Arrays.fill(this.directoryChain.buffer, this.position, this.position + 16, (byte)0);
    this.position += 16;
    writeInt(record.startSector);
    writeInt((int)record.size);
    // Only marks the buffer changed; _flush writes it out through directoryChain._flush.
    this.directoryChain.setDirty();
  }
  
  private final void writeChar(char c)
  {
    this.directoryChain.buffer[(this.position++)] = ((byte)c);
    // '\b' has the value 8, so this stores the high byte.
    this.directoryChain.buffer[(this.position++)] = ((byte)(c >>> '\b'));
  }
  
  private final void writeInt(int i)
  {
    this.directoryChain.buffer[(this.position++)] = ((byte)i);
    this.directoryChain.buffer[(this.position++)] = ((byte)(i >>> 8));
    this.directoryChain.buffer[(this.position++)] = ((byte)(i >>> 16));
    this.directoryChain.buffer[(this.position++)] = ((byte)(i >>> 24));
  }
  
  private final void writeShort(short s)
  {
    this.directoryChain.buffer[(this.position++)] = ((byte)s);
    this.directoryChain.buffer[(this.position++)] = ((byte)(s >>> 8));
  }
  
  // an empty entry has its sibling and child ids (bytes 68..79) set to -1
  static
  {
    for (int i = 68; i < 80; i++) {
      fillPattern[i] = -1;
    }
  }
}
