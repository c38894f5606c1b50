/*
 * Keeps the portal login as one record in the "account" record store, as three UTF strings written
 * and read back in the same order. Reading turns any failure, a missing store included, into null.
 * Writing adds record 1 the first time and overwrites it after that.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;

//The portal account, kept across restarts
final class Account {
   private static final String STORE = "account";

   //Returns {name, password, id}, or null when nobody has logged in
   public static String[] getCredentials() {
      try {
         // The false flag makes a missing store throw instead of creating one, and the catch below
         // turns that into null.
         RecordStore store = RecordStore.openRecordStore(STORE, false);
         try {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
            return new String[] {in.readUTF(), in.readUTF(), in.readUTF()};
         }
         finally {
            store.closeRecordStore();
         }
      }
      catch (Exception ex) {
         return null;
      }
   }

   public static void setCredentials(String[] credentials) throws Exception {
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      DataOutputStream out = new DataOutputStream(bytes);
      // Only the first three entries are written, and a shorter array throws before the store is
      // opened.
      for(int i = 0; i < 3; ++i) {
         out.writeUTF(credentials[i]);
      }

      byte[] data = bytes.toByteArray();
      RecordStore store = RecordStore.openRecordStore(STORE, true);
      try {
         if(store.getNumRecords() == 0) {
            store.addRecord(data, 0, data.length);
         }
         else {
            store.setRecord(1, data, 0, data.length);
         }
      }
      finally {
         store.closeRecordStore();
      }
   }
}
