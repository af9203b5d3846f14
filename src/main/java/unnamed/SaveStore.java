/*
 * Keeps one RecordStore record in a byte buffer. open allocates the buffer and loads record 1, or
 * starts empty. The read and write methods move a shared position through it in little-endian
 * order, and save writes it back as record 1. Callers must open before reading or writing. status
 * becomes 3 on success, 0 when a read or seek runs past the data, 2 when no record or store
 * exists, and -1 after an exception.
 */
package unnamed;

import javax.microedition.rms.RecordStore;

public final class SaveStore {
   /**
    * Fixed buffer size. Writes past it throw, and a larger stored record fails to load with status
    * -1.
    */
   public static int bufferSize = 4096;
   private RecordStore store = null;
   private byte[] buffer = null;
   private String name = null;
   /**
    * position is the next byte to read or write. length counts valid bytes; writes grow it and
    * loading sets it.
    */
   private int position = 0;
   private int length = 0;
   public byte status = 3;

   public SaveStore(String name) {
      this.name = name;
   }

   public final void close() {
      this.buffer = null;
      this.store = null;
   }

   public final void writeInt(int value) {
      // Little-endian: 0x01020304 is stored as 04 03 02 01.
      this.buffer[this.position + 0] = (byte)(value & 255);
      this.buffer[this.position + 1] = (byte)(value >> 8 & 255);
      this.buffer[this.position + 2] = (byte)(value >> 16 & 255);
      this.buffer[this.position + 3] = (byte)(value >> 24 & 255);
      this.position += 4;
      // Writes overwrite in place and length only grows, so rewriting from an earlier seek keeps
      // trailing bytes.
      if(this.position > this.length) {
         this.length = this.position;
      }

   }

   public final void writeByte(byte value) {
      this.buffer[this.position + 0] = (byte)(value & 255);
      ++this.position;
      if(this.position > this.length) {
         this.length = this.position;
      }

   }

   public final void writeBoolean(boolean value) {
      this.buffer[this.position + 0] = (byte)(value?1:0);
      ++this.position;
      if(this.position > this.length) {
         this.length = this.position;
      }

   }

   public final int readInt() {
      if(this.position + 4 > this.length) {
         this.status = 0;
         // A stored -1 reads the same as running out of data, so only status tells them apart.
         return -1;
      } else {
         int value = this.buffer[this.position + 0] & 255 | (this.buffer[this.position + 1] & 255) << 8 | (this.buffer[this.position + 2] & 255) << 16 | (this.buffer[this.position + 3] & 255) << 24;
         this.position += 4;
         this.status = 3;
         return value;
      }
   }

   public final byte readByte() {
      if(this.position + 1 > this.length) {
         this.status = 0;
         return -1;
      } else {
         // Bytes come back signed, so a stored 200 reads as -56.
         byte value = this.buffer[this.position + 0];
         ++this.position;
         this.status = 3;
         return value;
      }
   }

   public final boolean readBoolean() {
      if(this.position + 1 > this.length) {
         this.status = 0;
         return false;
      } else {
         byte value = this.buffer[this.position + 0];
         ++this.position;
         this.status = 3;
         // Only a stored 1 reads as true.
         return value == 1;
      }
   }

   public final boolean open(boolean reset) {
      this.position = 0;
      if(this.buffer == null) {
         this.buffer = new byte[bufferSize];
         this.length = 0;
      }

      System.out.println(new StringBuffer("ilen ").append(this.length).append(" : ").append(reset).toString());
      // The store is loaded only when the buffer holds no data. Once loaded, open just rewinds.
      // reset=true empties the buffer for fresh writes.
      if(!reset && this.length == 0) {
         try {
            this.store = RecordStore.openRecordStore(this.name, true);
            if(this.store.getNumRecords() == 0) {
               log("openRecStore > NumRecords = 0");
               this.status = 2;
               this.store.closeRecordStore();
               return false;
            }

            log(new StringBuffer("openRecStore > Loading data... ").append(this.store.getNumRecords()).append(" records!").toString());
            // Only record id 1 is read, and length becomes its size.
            this.length = this.store.getRecord(1, this.buffer, 0);
            this.store.closeRecordStore();
         } catch (Exception e) {
            log(e.toString());
            this.status = -1;
            return false;
         }
      } else if(reset) {
         this.length = 0;
      }

      this.status = 3;
      return true;
   }

   /**
    * Writes the first length bytes as record 1, adding it if the store has no records yet.
    */
   public final void save() {
      try {
         this.store = RecordStore.openRecordStore(this.name, true);
         if(this.store.getNumRecords() == 0) {
            this.store.addRecord(this.buffer, 0, this.length);
         } else {
            this.store.setRecord(1, this.buffer, 0, this.length);
         }

         this.store.closeRecordStore();
      } catch (Exception e) {
         log(e.toString());
         this.status = -1;
         try {
            // Any error while closing after a failure is ignored.
            this.store.closeRecordStore();
         } catch (Exception closeError) {
         }
      }
   }

   /**
    * Drops the buffer and the whole named store. status is 2 when the suite has no record stores
    * at all.
    */
   public final void delete() {
      this.buffer = null;
      System.gc();
      this.length = 0;
      byte result = 3;
      if(RecordStore.listRecordStores() != null) {
         try {
            RecordStore.deleteRecordStore(this.name);
         } catch (Exception e) {
            log(e.toString());
            result = -1;
         }
      } else {
         result = 2;
      }

      this.status = result;
   }

   public final int seek(int offset) {
      byte result = 3;
      // The offset isn't checked against length. With length 10, seek(2) returns 2, while seek(20)
      // sets position 20 and returns -1, so later reads report status 0.
      if(this.position > this.length || offset == -1) {
         this.position = this.length;
         result = 0;
      } else {
         this.position = offset;
      }

      this.status = result;
      return this.position > this.length?-1:this.position;
   }

   private static void log(String message) {
      System.err.println(new StringBuffer("Msg: ").append(message).toString());
   }
}
