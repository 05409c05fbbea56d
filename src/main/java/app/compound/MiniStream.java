/*
 * Gives buffered, sector-by-sector access to one stream stored as a chain of sectors in a compound
 * document. Callers position with seekExisting or seekNew, which load the needed sector into the
 * single buffer and return the offset inside it. After changing buffer bytes, callers call
 * setDirty so the sector is written back before the buffer moves on or when _flush runs. setSize
 * resizes the chain and repositions the buffer, and the writable flag copied from the document
 * gates every write.
 */
package app.compound;

import com.mirafen.util.BaseValue;

import java.io.IOException;
import java.util.Arrays;

final class MiniStream extends BaseValue {
   CompoundDocumentImpl file;
   /**
    * Maps a logical sector index (position divided by sector size) to the document's sector
    * number.
    */
   int[] sectorChain;
   long size;
   int sectorIndex;
   byte[] buffer;
   /**
    * The byte range [bufferStart, bufferEnd) held in buffer; both are -1 when nothing is loaded,
    * so any seek misses the cached range.
    */
   long bufferStart;
   long bufferEnd;
   /**
    * When true, buffer differs from disk and must be written to sectorChain[sectorIndex] before
    * the buffer is reused.
    */
   boolean dirty = false;
   boolean readable;
   boolean writable;

   private MiniStream(CompoundDocumentImpl document) {
      this.file = document;
      this.readable = document.readable;
      this.writable = document.writable;
   }

   MiniStream(CompoundDocumentImpl document, long size) {
      this(document, size, (byte[])null);
   }

   MiniStream(CompoundDocumentImpl document, long size, byte[] data) {
      this(document);
      if (!this.writable) {
         this.throwAccessDenied();
      }

      this.size = size;
      // A zero-length stream still gets one sector, so the chain is never empty.
      this.sectorChain = this.file.createSectorChain(size != 0L ? document.getSectorsRequired(size) : 1, data);
      this.buffer = new byte[this.file.getSectorSize()];
      this.bufferStart = this.bufferEnd = -1L;
      this.sectorIndex = -1;
   }

   MiniStream(CompoundDocumentImpl document, int startSector, long size) {
      this(document);
      this.size = size;
      // Reads an existing chain from startSector; unlike the other constructor, this one does not
      // require the document to be writable.
      this.sectorChain = this.file.getSectorChain(startSector, document.getSectorsRequired(size));
      this.buffer = new byte[this.file.getSectorSize()];
      this.bufferStart = this.bufferEnd = -1L;
      this.sectorIndex = -1;
   }

   private void throwAccessDenied() {
      try {
         throw new IOException("Access denied");
      } catch (Throwable e) {
         // rethrow lets the checked IOException leave without a throws clause, and the leading
         // throw tells the compiler this path never completes normally.
         throw rethrow(e);
      }
   }

   private void throwSeekPastEnd() {
      try {
         throw new IOException("Seek past end");
      } catch (Throwable e) {
         throw rethrow(e);
      }
   }

   /**
    * Returns position's offset inside buffer, loading the sector that holds it when needed. With
    * 512-byte sectors, position 1300 gives sectorIndex 2, bufferStart 1024, bufferEnd 1536 and
    * offset 276. A position equal to size is accepted; a larger one throws.
    */
   final int seekExisting(long position) {
      if (this.bufferStart <= position && this.bufferEnd > position) {
         return (int)(position - this.bufferStart);
      } else if (position > this.size) {
         this.throwSeekPastEnd();
         // Not reached because throwSeekPastEnd always throws; it only satisfies the return type.
         return 0;
      } else {
         // Unsaved changes to the current sector go out first, because the buffer is about to be
         // overwritten.
         if (this.dirty) {
            this.write();
         }

         this.sectorIndex = (int)(position / (long)this.buffer.length);
         this.file.readSectorDirect(this.sectorChain[this.sectorIndex], this.buffer);
         this.bufferStart = (long)this.sectorIndex * (long)this.buffer.length;
         this.bufferEnd = this.bufferStart + (long)this.buffer.length;
         return (int)(position - this.bufferStart);
      }
   }

   // Like seekExisting, but starts the sector with an empty buffer instead of reading it.
   final int seekNew(long position) {
      if (this.bufferStart <= position && this.bufferEnd > position) {
         return (int)(position - this.bufferStart);
      } else if (position > this.size) {
         this.throwSeekPastEnd();
         return 0;
      } else {
         if (this.dirty) {
            this.write();
         }

         this.sectorIndex = (int)(position / (long)this.buffer.length);
         // Any bytes the caller leaves untouched stay zero when this sector is later saved.
         Arrays.fill(this.buffer, (byte)0);
         this.bufferStart = (long)this.sectorIndex * (long)this.buffer.length;
         this.bufferEnd = this.bufferStart + (long)this.buffer.length;
         return (int)(position - this.bufferStart);
      }
   }

   final int seekNextExisting() {
      return this.seekExisting(this.bufferEnd);
   }

   final int seekNextNew() {
      return this.seekNew(this.bufferEnd);
   }

   /**
    * Writes only when a sector is loaded and marked dirty, so repeated calls cost nothing extra.
    */
   final void _flush() {
      if (this.dirty && this.sectorIndex >= 0) {
         this.write();
      }

   }

   private final void write() {
      if (!this.writable) {
         this.throwAccessDenied();
      }

      this.file.writeSectorDirect(this.sectorChain[this.sectorIndex], this.buffer);
      // Cleared only after writeSectorDirect returns, so a failed write leaves the sector still
      // marked dirty.
      this.dirty = false;
   }

   final int setSize(long newSize) {
      return this.setSize(newSize, (byte[])null);
   }

   /**
    * Resizes the chain to newSize (one sector minimum). When growing moves the buffer, it returns
    * the buffer offset of the old end; otherwise it returns -1.
    */
   final int setSize(long newSize, byte[] data) {
      int offset = -1;
      if (!this.writable) {
         this.throwAccessDenied();
      }

      this.sectorChain = this.file.setChainSize(this.sectorChain, newSize != 0L ? this.file.getSectorsRequired(newSize) : 1, data);
      int lastSector;
      if (newSize > this.size) {
         // The index of the sector holding byte number size, which is the first byte being
         // appended.
         lastSector = this.file.getSectorsRequired(this.size + 1L) - 1;
         if (this.sectorIndex != lastSector) {
            if (this.dirty && this.sectorIndex >= 0) {
               this.write();
            }

            this.sectorIndex = lastSector;
            this.bufferStart = (long)this.sectorIndex * (long)this.buffer.length;
            this.bufferEnd = this.bufferStart + (long)this.buffer.length;
            this.dirty = false;
            // When the old end falls on this sector's start (size 1024 with 512-byte sectors),
            // offset is 0 and there is no old data, so the buffer is zero-filled rather than read.
            offset = (int)(this.size - this.bufferStart);
            if (offset == 0) {
               Arrays.fill(this.buffer, (byte)0);
            } else {
               this.file.readSectorDirect(this.sectorChain[this.sectorIndex], this.buffer);
            }
         }
      } else {
         // On shrink the buffered sector may lie past the new end, so after saving it the buffer
         // is dropped and the next seek reloads.
         if (this.dirty && this.sectorIndex >= 0) {
            this.write();
         }

         this.bufferStart = -1L;
         this.bufferEnd = -1L;
         this.sectorIndex = -1;
         this.dirty = false;
      }

      this.size = newSize;
      return offset;
   }

   /**
    * Must follow each direct change to buffer; otherwise the change is lost at the next sector
    * switch.
    */
   final void setDirty() {
      if (!this.writable) {
         this.throwAccessDenied();
      }

      this.dirty = true;
   }

   // Throws a checked exception without declaring it.
   private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
      throw (T) thrown;
   }
}
