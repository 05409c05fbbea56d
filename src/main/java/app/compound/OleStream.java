/*
 * Reads and writes one stream entry of a compound document by random access. A stream below the
 * document's miniStreamCutoff lives wholly in buffer and is stored in the mini sectors listed in
 * sectors; a larger one is read and written in place through a MiniStream chain over regular
 * sectors. A write reaching the cutoff moves the data into a chain, and _flush moves a chain
 * smaller than the cutoff back to mini storage before saving start sector and size to the
 * directory entry. Each open stream holds a reference on its parent and sits in the parent's child
 * list until its count reaches zero.
 */
package app.compound;

import app.io.RandomAccessInOut;

import com.mirafen.util.BaseValue;

import java.io.IOException;

final class OleStream
  extends BaseValue
  implements RandomAccessInOut, Entry
{
  byte[] buffer;
  CompoundDocumentImpl document;
  int[] sectors;
  MiniStream chain;
  /**
   * In mini mode, the absolute offset in buffer; in chain mode, the offset within chain.buffer,
   * whose absolute start is chain.bufferStart.
   */
  int position;
  boolean writable;
  boolean readable;
  StorageNode parent;
  Directory directory;
  int sid;
  DirectoryRecord record;
  int size;
  boolean inMiniStream;
  Entry nextSibling;
  
  public final Entry getNextSibling()
  {
    return this.nextSibling;
  }
  
  public final int getSid()
  {
    return this.sid;
  }
  
  public final Entry setNextSibling(Entry sibling)
  {
    Entry previousSibling = this.nextSibling;
    this.nextSibling = sibling;
    return previousSibling;
  }
  
  int refCount = 1;
  
  public final int addRef()
  {
    return ++this.refCount;
  }
  
  /**
   * On the last release, pending data is flushed if writable, the stream leaves the parent's child
   * list, its buffers are dropped and the reference the constructor took on the parent is
   * released.
   */
  public final int release()
    throws IOException
  {
    if (--this.refCount == 0)
    {
      if (this.writable) {
        flush();
      }
      this.parent.removeChild(this);
      this.buffer = null;
      this.sectors = null;
      this.chain = null;
      this.document = null;
      this.directory = null;
      
      this.parent.removeChild(this);
      this.parent.release();
      this.parent = null;
    }
    return this.refCount;
  }
  
  private void cleanupAfterError()
    throws IOException
  {
    this.refCount = 0;
    this.parent.removeChild(this);
    this.parent.release();
  }
  
  OleStream(StorageNode parent, CompoundDocumentImpl document, int sid, boolean readable, boolean writable)
    throws IOException
  {
    this.parent = parent;
    // Both happen before the try so cleanupAfterError can undo them on any failure.
    parent.addRef();
    this.parent.addChild(this);
    try
    {
      this.readable = readable;
      this.writable = writable;
      this.document = document;
      this.directory = this.document.directory;
      this.sid = sid;
      this.record = this.directory.readEntry(this.sid, this.record);
      // entry type 2 is a stream
      if (this.record.type != 2) {
        throwNotAStream();
      }
      // streams smaller than the cutoff are kept in memory and stored in mini sectors
      this.inMiniStream = (this.record.size < this.document.miniStreamCutoff);
      // A mini stream is loaded whole; the loop reads sectors until the first negative entry in
      // the returned chain.
      if (this.inMiniStream)
      {
        this.size = ((int)this.record.size);
        this.buffer = new byte[this.document.miniStreamCutoff];
        if (this.record.startSector >= 0)
        {
          this.sectors = this.document.getMiniSectorChain(this.record.startSector, this.document.getMiniSectorsRequired(this.record.size));
          for (int i = 0; this.sectors[i] >= 0; i++) {
            this.document.readMiniSectorDirect(this.sectors[i], this.buffer, i * this.document.miniSectorSize);
          }
        }
      }
      else if (this.record.startSector >= 0)
      {
        this.chain = new MiniStream(this.document, this.record.startSector, this.record.size);
      }
      else
      {
        // A stream with no start sector and a size at or above the cutoff gets a fresh empty
        // chain.
        this.chain = new MiniStream(this.document, 0L);
      }
      // A write-only stream starts at its end, so writes append.
      seek(readable ? 0L : length());
    }
    catch (RuntimeException e)
    {
      cleanupAfterError();
      throw e;
    }
    catch (IOException e)
    {
      cleanupAfterError();
      throw e;
    }
  }
  
  private void throwNotAStream()
    throws IOException
  {
    throw new IOException("Not a stream");
  }
  
  /**
   * seek, read(byte[], int, int) and write declare no IOException, so it leaves through rethrow.
   */
  private void throwSeekPastEnd()
  {
    try
    {
      throw new IOException("Seek past end");
    }
    catch (Throwable e)
    {
      throw rethrow(e);
    }
  }
  
  private void throwReadPastEnd()
    throws IOException
  {
    throw new IOException("Read past end");
  }
  
  private void throwAccessDenied()
  {
    try
    {
      throw new IOException("Access denied");
    }
    catch (Throwable e)
    {
      throw rethrow(e);
    }
  }
  
  public final boolean isSeekable()
  {
    return true;
  }
  
  public final long length()
  {
    return this.inMiniStream ? this.size : this.chain.size;
  }
  
  /**
   * Reads four bytes as one little-endian int, not a single byte, and fails if fewer than four
   * remain.
   */
  public final int read()
    throws IOException
  {
    if (!this.readable) {
      throwAccessDenied();
    }
    if (this.inMiniStream)
    {
      if (this.position + 4 > this.size) {
        throwReadPastEnd();
      }
      return this.buffer[(this.position++)] & 0xFF | (this.buffer[(this.position++)] & 0xFF) << 8 | (this.buffer[(this.position++)] & 0xFF) << 16 | (this.buffer[(this.position++)] & 0xFF) << 24;
    }
    // A negative bufferStart means no sector is loaded yet, so the first is loaded.
    if (this.chain.bufferStart < 0L) {
      this.position = this.chain.seekExisting(0L);
    }
    if (this.position + this.chain.bufferStart + 4L > this.chain.size) {
      throwReadPastEnd();
    }
    int result;
    if (this.position < this.chain.buffer.length - 4)
    {
      result = this.chain.buffer[(this.position++)] & 0xFF | (this.chain.buffer[(this.position++)] & 0xFF) << 8 | (this.chain.buffer[(this.position++)] & 0xFF) << 16 | (this.chain.buffer[(this.position++)] & 0xFF) << 24;
      if (this.position == this.chain.buffer.length) {
        this.position = this.chain.seekNextExisting();
      }
    }
    else
    {
      // the value spans two sectors
      result = 0;
      for (int i = 0; i < 4; i++)
      {
        result |= (this.chain.buffer[(this.position++)] & 0xFF) << i * 8;
        if (this.position == this.chain.buffer.length) {
          this.position = this.chain.seekNextExisting();
        }
      }
    }
    return result;
  }
  
  /**
   * Returns the count copied, clamped to the bytes left, so it is 0 at the end of the stream.
   */
  public final int read(byte[] buf, int offset, int length)
  {
    if (!this.readable) {
      throwAccessDenied();
    }
    if (this.inMiniStream)
    {
      if (this.position + length > this.size) {
        length = this.size - this.position;
      }
      System.arraycopy(this.buffer, this.position, buf, offset, length);
      this.position += length;
    }
    else
    {
      if (this.chain.bufferStart < 0L) {
        this.position = this.chain.seekExisting(0L);
      }
      if (this.position + this.chain.bufferStart + length > this.chain.size) {
        length = (int)(this.chain.size - this.chain.bufferStart - this.position);
      }
      // A copy crossing a sector goes in pieces: with a 512-byte buffer, position 500 and length
      // 30, 12 bytes are copied, the next sector is loaded, then 18 more.
      if (this.position + length > this.chain.buffer.length)
      {
        int amt = length;
        do
        {
          int partial = amt;
          if (partial > this.chain.buffer.length - this.position) {
            partial = this.chain.buffer.length - this.position;
          }
          System.arraycopy(this.chain.buffer, this.position, buf, offset, partial);
          amt -= partial;
          offset += partial;
          advancePosition(partial);
        } while (amt > 0);
      }
      else
      {
        System.arraycopy(this.chain.buffer, this.position, buf, offset, length);
        advancePosition(length);
      }
    }
    return length;
  }
  
  /**
   * Loads the next sector only if data lies beyond the current buffer; at the end of the stream
   * position stays equal to the buffer length.
   */
  private void advancePosition(int count)
  {
    this.position += count;
    if ((this.position == this.chain.buffer.length) && (this.chain.bufferEnd < this.chain.size)) {
      this.position = this.chain.seekNextExisting();
    }
  }
  
  public final void seek(long pos)
  {
    if (this.inMiniStream)
    {
      if (pos > this.size) {
        throwSeekPastEnd();
      }
      this.position = ((int)pos);
    }
    else
    {
      if (pos > this.chain.size) {
        throwSeekPastEnd();
      }
      this.position = this.chain.seekExisting(pos);
    }
  }
  
  public final long getPosition()
  {
    if (this.inMiniStream) {
      return this.position;
    }
    if (this.chain.bufferStart < 0L) {
      this.position = this.chain.seekExisting(0L);
    }
    return this.chain.bufferStart + this.position;
  }
  
  public final void flush()
    throws IOException
  {
    if (!this.writable) {
      throwAccessDenied();
    }
    this.document.flush();
  }
  
  /**
   * Saves location and size into the directory entry, re-reading it first so its other fields are
   * kept. The storage form is settled before that, so a chain stream below the cutoff ends up in
   * mini sectors.
   */
  public final void _flush()
    throws IOException
  {
    if (this.writable)
    {
      this.record = this.directory.readEntry(this.sid, this.record);
      if (!this.inMiniStream) {
        if (this.chain.size >= this.document.miniStreamCutoff)
        {
          this.chain._flush();
          this.record.startSector = this.chain.sectorChain[0];
          this.record.size = this.chain.size;
        }
        else
        {
          convertToMiniStream();
        }
      }
      if (this.inMiniStream) {
        // An empty stream frees any mini sectors and is saved with start sector -2.
        if (this.size == 0)
        {
          if (this.sectors != null) {
            this.document.freeMiniChain(this.sectors[0]);
          }
          this.record.startSector = -2;
          this.record.size = 0L;
        }
        else
        {
          // Resize or create the mini chain to fit size, then write each mini sector's slice of
          // buffer.
          int len = this.document.getMiniSectorsRequired(this.size);
          if (this.sectors == null) {
            this.sectors = this.document.createMiniSectorChain(len);
          } else {
            this.sectors = this.document.setMiniChainSize(this.sectors, len);
          }
          for (int i = 0; i < len; i++) {
            this.document.writeMiniSectorDirect(this.sectors[i], this.buffer, i * this.document.miniSectorSize);
          }
          this.record.startSector = this.sectors[0];
          this.record.size = this.size;
        }
      }
      this.directory.writeEntry(this.sid, this.record);
    }
  }
  
  public final void write(byte[] buf, int offset, int length)
  {
    if (!this.writable) {
      throwAccessDenied();
    }
    if (this.inMiniStream)
    {
      // The data stays in buffer while its end is below the cutoff; a write reaching the cutoff
      // first moves the contents into a chain and then falls through to the chain path.
      if (this.position + length < this.document.miniStreamCutoff)
      {
        if (this.position + length > this.size) {
          this.size = (this.position + length);
        }
        System.arraycopy(buf, offset, this.buffer, this.position, length);
        this.position += length;
        return;
      }
      convertFromMiniStream();
    }
    boolean isNew = false;
    if (this.chain.bufferStart < 0L) {
      this.position = this.chain.seekExisting(this.chain.size);
    }
    // Grow the chain to cover the write before copying; if setSize moved the loaded buffer,
    // re-seek to the same absolute position.
    if (this.position + this.chain.bufferStart + length > this.chain.size)
    {
      // When the loaded buffer already runs past the old end, later sectors are entered with
      // seekNextNew instead of seekNextExisting.
      isNew = this.chain.bufferEnd > this.chain.size;
      long oldStart = this.chain.bufferStart;
      long absPos = this.position + oldStart;
      this.chain.setSize(absPos + length);
      if (this.chain.bufferStart != oldStart) {
        this.position = this.chain.seekExisting(absPos);
      }
    }
    if (this.position + length > this.chain.buffer.length)
    {
      int amt = length;
      do
      {
        int partial = amt;
        if (partial > this.chain.buffer.length - this.position) {
          partial = this.chain.buffer.length - this.position;
        }
        System.arraycopy(buf, offset, this.chain.buffer, this.position, partial);
        this.chain.setDirty();
        amt -= partial;
        offset += partial;
        this.position += partial;
        if (this.position == this.chain.buffer.length) {
          this.position = (isNew ? this.chain.seekNextNew() : this.chain.seekNextExisting());
        }
      } while (amt > 0);
    }
    else
    {
      System.arraycopy(buf, offset, this.chain.buffer, this.position, length);
      this.chain.setDirty();
      this.position += length;
      if (this.position == this.chain.buffer.length) {
        this.position = (isNew ? this.chain.seekNextNew() : this.chain.seekNextExisting());
      }
    }
  }
  
  /**
   * Called from _flush only when the chain is below the cutoff, so its contents fit in buffer. The
   * chain is read while inMiniStream is still false, then its sectors are freed and the saved
   * absolute position restored.
   */
  private void convertToMiniStream()
  {
    if (this.buffer == null) {
      this.buffer = new byte[this.document.miniStreamCutoff];
    }
    long pos = getPosition();
    seek(0L);
    this.size = ((int)this.chain.size);
    read(this.buffer, 0, this.size);
    this.inMiniStream = true;
    this.document.freeChain(this.chain.sectorChain[0]);
    this.chain = null;
    seek(pos);
  }
  
  /**
   * The position is taken while still in mini mode; once inMiniStream is false, the nested write
   * takes the chain path and copies the old contents from the chain's start, and the saved
   * position is restored for the caller's write.
   */
  private void convertFromMiniStream()
  {
    this.chain = new MiniStream(this.document, this.size);
    long pos = getPosition();
    this.position = this.chain.seekNew(0L);
    this.inMiniStream = false;
    if (this.sectors != null)
    {
      this.document.freeMiniChain(this.sectors[0]);
      this.sectors = null;
    }
    write(this.buffer, 0, this.size);
    this.size = 0;
    seek(pos);
  }
  
  // throws a checked exception without declaring it
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException rethrow(Throwable t)
    throws T
  {
    throw (T) t;
  }
}
