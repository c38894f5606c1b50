import java.io.InputStream;
import java.util.Hashtable;

/**
 * Receives a menu answer with its headers and length, and is started and stopped.
 */
interface MenuListener {
   void loadMenu(Hashtable headers, String contentType, long length, InputStream stream);

   void onStart();

   void onStop();
}
