/*
 * Represents one open storage, a directory entry that holds other entries, inside a compound
 * document. Its children live in the document's directory as a binary search tree. This storage's
 * record points to one child, and each entry links to others through leftSibling and rightSibling,
 * ordered by compare. Lookup, insertion, counting and listing walk that tree through the shared
 * record field, which every read reloads. Separately, objects opened from it register through
 * addChild into a list linked by firstChild and nextSibling. Reference counts tie each such object
 * to its parent, so releasing the last reference flushes, unlinks and releases upward.
 */
package app.compound;

import app.io.Storage;
import app.io.RandomAccessInOut;

import com.mirafen.util.CharBuffer;
import com.mirafen.util.Guid;
import com.mirafen.util.BaseValue;

import java.io.IOException;
import java.util.ArrayDeque;
import java.util.HashSet;
import java.util.Set;

final class StorageImpl extends BaseValue implements Storage, Entry, StorageNode {
   CompoundDocumentImpl file;
   Directory entries;
   int entryIndex;
   /**
    * Set from the constructor's read argument; it gates requests for read access on children.
    */
   boolean canWrite;
   /**
    * Set from the write argument; false blocks creating children, flush, setClass and opening
    * children for write.
    */
   boolean modifiable;
   /**
    * A scratch record reused by every directory read; after a lookup it holds the last entry read,
    * not necessarily this storage's own entry.
    */
   DirectoryRecord record;
   StorageNode parent;
   Entry firstChild;
   Entry nextSibling;
   /**
    * Starts at 1 for the reference held by whoever constructs it.
    */
   int refCount = 1;

   StorageImpl(StorageNode parent, CompoundDocumentImpl document, int index, boolean read, boolean write) throws IOException {
      this.file = document;
      this.entries = document.directory;
      this.parent = parent;
      // Registration with the parent happens before the entry is validated, so each failure path
      // below must undo both steps.
      this.parent.addRef();
      this.parent.addChild(this);

      try {
         this.entryIndex = index;
         this.canWrite = read;
         this.modifiable = write;
         this.record = this.entries.readEntry(this.entryIndex, this.record);
         // Only record types 1 and 5 count as storages.
         if (this.record.type != 1 && this.record.type != 5) {
            this.throwNotAStorage();
         }

      } catch (RuntimeException e) {
         this.cleanupAfterError();
         throw e;
      } catch (IOException e) {
         this.cleanupAfterError();
         throw e;
      }
   }

   /**
    * Undoes the constructor's registration: unlinks from the parent's open list and drops the
    * reference taken on it.
    */
   private void cleanupAfterError() throws IOException {
      this.refCount = 0;
      this.parent.removeChild(this);
      this.parent.release();
   }

   public final int addRef() {
      return ++this.refCount;
   }

   public final int release() throws IOException {
      // At zero this object flushes if modifiable, detaches, clears its references and then
      // releases the parent, which can cascade up the chain of parents.
      if (--this.refCount == 0) {
         if (this.modifiable) {
            this.flush();
         }

         this.parent.removeChild(this);
         this.file = null;
         this.entries = null;
         this.record = null;
         this.parent.release();
         this.parent = null;
      }

      return this.refCount;
   }

   public final void addChild(Entry child) {
      // Pushes the child onto the head of the open list.
      child.setNextSibling(this.firstChild);
      this.firstChild = child;
   }

   public final Entry getFirstChild() {
      return this.firstChild;
   }

   public final void removeChild(Entry child) {
      if (this.firstChild == child) {
         // setNextSibling returns the link it replaces, so detaching a node yields its successor,
         // which is then linked to the predecessor; a child not in the list leaves the list
         // unchanged.
         this.firstChild = this.firstChild.setNextSibling((Entry)null);
      } else {
         Entry next;
         for(Entry current = this.firstChild; current != null; current = next) {
            next = current.getNextSibling();
            if (next == child) {
               next = next.setNextSibling((Entry)null);
               current.setNextSibling(next);
               break;
            }
         }
      }

   }

   public final Entry getNextSibling() {
      return this.nextSibling;
   }

   public final int getSid() {
      return this.entryIndex;
   }

   public final Entry setNextSibling(Entry sibling) {
      Entry previous = this.nextSibling;
      this.nextSibling = sibling;
      return previous;
   }

   public final void copyTo(Storage target) throws IOException {
      String[] names = this.getElementNames();

      for(int i = 0; i < names.length; ++i) {
         // Copies each element through moveElementTo with mode 1, the only mode it accepts.
         this.moveElementTo(names[i], target, names[i], 1);
      }

   }

   public final Storage createStorage(String name, int mode) throws IOException {
      // mode & 1 equal to 0 means read and mode & 3 nonzero means write. Creation needs this
      // storage modifiable, plus canWrite when read is asked for, and mode & 16 must be set.
      boolean read = (mode & 1) == 0;
      boolean write = (mode & 3) != 0;
      if ((read & !this.canWrite) | !this.modifiable) {
         this.throwAccessDenied();
      }

      if ((mode & 16) == 0) {
         this.throwNotSupported();
      }

      return new StorageImpl(this, this.file, this.addEntry(name, (byte)1, mode), read, write);
   }

   public final RandomAccessInOut createStream(String name, int mode) throws IOException {
      boolean read = (mode & 1) == 0;
      boolean write = (mode & 3) != 0;
      if ((read && !this.canWrite) | !this.modifiable) {
         this.throwAccessDenied();
      }

      if ((mode & 16) == 0) {
         this.throwNotSupported();
      }

      // Same mode rules as createStorage; the new entry gets type 2.
      return new OleStream(this, this.file, this.addEntry(name, (byte)2, mode), read, write);
   }

   public final void flush() throws IOException {
      if (!this.modifiable) {
         this.throwAccessDenied();
      }

      this.file.flush();
   }

   public final void _flush() throws IOException {
      if (this.modifiable) {
         // Each open child flushes its own pending data; an unmodifiable storage skips its
         // children entirely.
         for(Entry child = this.getFirstChild(); child != null; child = child.getNextSibling()) {
            child._flush();
         }
      }

   }

   public final String[] getElementNames() {
      // Counts the children first so the array is exactly sized, then fills it, reading the tree
      // twice.
      String[] names = new String[this.getEntryCount()];
      this.getEntryNames(names);
      return names;
   }

   public final void moveElementTo(String name, Storage target, String newName, int mode) throws IOException {
      if (mode != 1) {
         this.throwNotSupported();
      }

      if (this.findEntry(name) < 0) {
         this.throwNotFound();
      }

      Object copy;
      // findEntry leaves the found entry in record, so record.type is the named element's type.
      // Type 2 copies a stream, type 1 copies a storage recursively, and any other type copies
      // nothing.
      if (this.record.type == 2) {
         // Mode 16 opens the source read-only; mode 18 gives the target both read and write under
         // the mode rules.
         RandomAccessInOut source = this.openStream(name, 16);
         copy = target.createStream(newName, 18);
         long remaining = Math.max(0L, source.length());
         // Copies in chunks of at most 65536 bytes: a 100000-byte stream goes as 65536 then 34464
         // bytes, while an empty one allocates a zero-length array and skips the loop.
         byte[] bytes = new byte[(int)Math.min(remaining, 65536L)];
         while(remaining > 0L) {
            int count = (int)Math.min(remaining, (long)bytes.length);
            source.read(bytes, 0, count);
            ((RandomAccessInOut)copy).write(bytes, 0, count);
            remaining -= (long)count;
         }
         ((RandomAccessInOut)copy).release();
         source.release();
      }

      if (this.record.type == 1) {
         Storage sourceStorage = this.openStorage(name, 16);
         copy = target.createStorage(newName, 18);
         sourceStorage.copyTo((Storage)copy);
         ((Storage)copy).release();
         sourceStorage.release();
      }

   }

   public final Storage openStorage(String name, int mode) throws IOException {
      boolean read = (mode & 1) == 0;
      boolean write = (mode & 3) != 0;
      // Unlike creation, an unmodifiable storage can still open children read-only; only write
      // access needs modifiable.
      if ((read & !this.canWrite) | write & !this.modifiable) {
         this.throwAccessDenied();
      }

      if ((mode & 16) == 0) {
         this.throwNotSupported();
      }

      int index = this.findEntry(name);
      if (index < 0) {
         this.throwNotFound();
      }

      // An entry already open from this storage is refused, so these open methods give each entry
      // at most one live object here.
      if (this.isOpen(index)) {
         this.throwAccessDenied();
      }

      return new StorageImpl(this, this.file, index, read, write);
   }

   public final RandomAccessInOut openStream(String name, int mode) throws IOException {
      boolean read = (mode & 1) == 0;
      boolean write = (mode & 3) != 0;
      if ((read && !this.canWrite) | write & !this.modifiable) {
         this.throwAccessDenied();
      }

      if ((mode & 16) == 0) {
         this.throwNotSupported();
      }

      int index = this.findEntry(name);
      if (index < 0) {
         this.throwNotFound();
      }

      if (this.isOpen(index)) {
         this.throwAccessDenied();
      }

      return new OleStream(this, this.file, index, read, write);
   }

   public final void setClass(Guid clsid) throws IOException {
      if (!this.modifiable) {
         this.throwAccessDenied();
      }

      // Reloads its own entry first, since record may hold another entry from an earlier lookup.
      this.record = this.entries.readEntry(this.entryIndex, this.record);
      this.record.clsid.copy(clsid);
      this.entries.writeEntry(this.entryIndex, this.record);
   }

   private void throwNotAStorage() throws IOException {
      throw new IOException("Not a storage");
   }

   private void throwNotSupported() throws IOException {
      throw new IOException("Unsupported feature");
   }

   private void throwAccessDenied() throws IOException {
      throw new IOException("Access denied");
   }

   private void throwAlreadyExists() throws IOException {
      throw new IOException("Element already exists");
   }

   private void throwNameTooLong() throws IOException {
      throw new IOException("Name too long");
   }

   private void throwNotFound() throws IOException {
      throw new IOException("Element not found");
   }

   // Inserts a new entry into this storage's tree of children and returns its index.
   private int addEntry(String name, byte type, int mode) throws IOException {
      // Mode bit 4096 is rejected, and names over 31 characters are too long.
      if ((mode & 4096) != 0) {
         this.throwNotSupported();
      }

      if (name.length() > 31) {
         this.throwNameTooLong();
      }

      int parentIndex = this.entryIndex;
      this.record = this.entries.readEntry(parentIndex, this.record);
      int current = this.record.child;
      int newIndex;
      // With no child yet, the new entry becomes this storage's direct child.
      if (current < 0) {
         newIndex = this.entries.findEmpty();
         this.record.child = newIndex;
      } else {
         int cmp = 0;
         Set<Integer> visited = new HashSet<Integer>();

         // Descends right when the existing name compares smaller or equal and left when larger; a
         // link of 0 or below ends the walk. The visited set turns a looping tree into an error
         // instead of an endless walk.
         while(current > 0) {
            if (!visited.add(current)) {
               throw new IOException("Invalid directory structure");
            }

            this.record = this.entries.readEntry(current, this.record);
            cmp = this.compare(this.record.name, name);
            if (cmp == 0) {
               this.throwAlreadyExists();
            }

            // parentIndex trails current, so at loop end record holds the last entry visited,
            // which receives the new link.
            parentIndex = current;
            current = cmp <= 0 ? this.record.rightSibling : this.record.leftSibling;
         }

         newIndex = this.entries.findEmpty();
         // The last comparison picks the side: an existing name that is larger takes the new entry
         // on its left.
         if (cmp > 0) {
            this.record.leftSibling = newIndex;
         } else {
            this.record.rightSibling = newIndex;
         }
      }

      // The parent's updated link must be saved before record is reused below to build the new
      // entry.
      this.entries.writeEntry(parentIndex, this.record);
      this.record.name.length = 0;
      this.record.name.appendString(name);
      this.record.type = type;
      this.record.color = 1;
      // The fresh entry starts with no links and size 0.
      this.record.leftSibling = this.record.rightSibling = this.record.child = -1;
      this.record.clsid.flush2();
      this.record.userFlags = 0;
      this.record.startSector = -2;
      this.record.size = 0L;
      this.entries.writeEntry(newIndex, this.record);
      return newIndex;
   }

   private boolean isOpen(int index) {
      // Matches open children by directory index.
      for(Entry child = this.getFirstChild(); child != null; child = child.getNextSibling()) {
         if (child.getSid() == index) {
            return true;
         }
      }

      return false;
   }

   private void getEntryNames(String[] names) {
      this.record = this.entries.readEntry(this.entryIndex, this.record);
      this.getEntryNames(this.record.child, names, 0);
   }

   private int getEntryNames(int index, String[] names, int count) {
      // An iterative depth-first walk with an explicit stack. The visited set stops cycles and the
      // count check keeps writes inside the array. Names come out in stack order, not sorted.
      Set<Integer> visited = new HashSet<Integer>();
      ArrayDeque<Integer> pending = new ArrayDeque<Integer>();
      pending.push(index);

      while(!pending.isEmpty()) {
         int current = pending.pop();
         if (current > 0 && count < names.length && visited.add(current)) {
            this.record = this.entries.readEntry(current, this.record);
            names[count++] = this.record.name.toString();
            pending.push(this.record.leftSibling);
            pending.push(this.record.rightSibling);
         }
      }

      return count;
   }

   private int getEntryCount() {
      this.record = this.entries.readEntry(this.entryIndex, this.record);
      return this.getEntryCount(this.record.child);
   }

   private int getEntryCount(int index) {
      // The same walk as getEntryNames without the array bound; a storage whose child link is -1
      // counts 0.
      Set<Integer> visited = new HashSet<Integer>();
      ArrayDeque<Integer> pending = new ArrayDeque<Integer>();
      pending.push(index);
      int count = 0;

      while(!pending.isEmpty()) {
         int current = pending.pop();
         if (current > 0 && visited.add(current)) {
            this.record = this.entries.readEntry(current, this.record);
            ++count;
            pending.push(this.record.leftSibling);
            pending.push(this.record.rightSibling);
         }
      }

      return count;
   }

   private int findEntry(String name) {
      this.record = this.entries.readEntry(this.entryIndex, this.record);

      int cmp;
      Set<Integer> visited = new HashSet<Integer>();
      // Follows addEntry's search path and returns the matching index, or -1 when the name is
      // absent or a repeated index ends the walk.
      for(int index = this.record.child; index > 0 && visited.add(index); index = cmp <= 0 ? this.record.rightSibling : this.record.leftSibling) {
         this.record = this.entries.readEntry(index, this.record);
         cmp = this.compare(this.record.name, name);
         if (cmp == 0) {
            return index;
         }
      }

      return -1;
   }

   // Orders names by length first, then case-insensitively by character.
   private int compare(CharBuffer entryName, String name) {
      // "AB" sorts before "ABC" because the length difference of -1 decides first; "abc" against
      // "ABD" gives 'C' minus 'D', which is -1.
      int length = entryName.length;
      int result = length - name.length();

      for(int i = 0; result == 0 && i < length; ++i) {
         result = Character.toUpperCase(entryName.charAt2(i)) - Character.toUpperCase(name.charAt(i));
      }

      return result;
   }
}
