import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.microemu.app.Headless;

import static org.junit.Assert.fail;

/**
 * Starts a MIDlet of the suite headless in MicroEmulator, in the test's own
 * class loader, so that a test reaches the MIDlet's classes and presses keys.
 */
final class Emulator {
   static final int SOFT_LEFT = -6;
   static final int SOFT_RIGHT = -7;
   static final int UP = -1;
   static final int DOWN = -2;
   static final int LEFT = -3;
   static final int RIGHT = -4;
   static final int FIRE = -5;
   private static final File HOME = new File("target/emulator-home");

   interface Condition {
      boolean holds() throws Exception;
   }

   // starts with no saved record stores
   static void start(String midlet) throws Exception {
      // Quit before deleting, so no running game still has the stores open.
      quit();
      delete(HOME);
      restart(midlet);
   }

   // starts again, keeping the record stores
   static void restart(String midlet) throws Exception {
      quit();
      // --rms file keeps the record stores under user.home, here HOME.
      System.setProperty("user.home", HOME.getAbsolutePath());
      Headless.main(new String[] {"--appclassloader", "system", "--rms", "file", "--propertiesjad", "target/Krystaloids.jad", midlet});
   }

   // ends the game that runs, as its Quit does
   static void quit() throws Exception {
      if(MainCanvas.instance != null) {
         MainCanvas.host.quit();
         // Gives the game time to stop before another starts.
         Thread.sleep(200);
      }
   }

   static void waitFor(String what, Condition condition) throws Exception {
      // At most 20 seconds, checked every 20 ms; fail throws and ends the wait.
      long end = System.currentTimeMillis() + 20000;
      while(!condition.holds()) {
         if(System.currentTimeMillis() > end) {
            fail("timed out waiting for " + what);
         }
         Thread.sleep(20);
      }
   }

   static void press(int key) throws Exception {
      MainCanvas canvas = MainCanvas.instance;
      canvas.keyPressed(key);
      Thread.sleep(120);
      canvas.keyReleased(key);
   }

   // moves the menu's selection to index with up and down, then presses Fire
   static void choose(int index) throws Exception {
      // index must be a reachable item, or the loop never ends.
      while(TextPanel.selectedIndex != index) {
         press(TextPanel.selectedIndex < index ? DOWN : UP);
      }
      press(FIRE);
   }

   static Object get(Object owner, String name) throws Exception {
      return field(owner, name).get(owner);
   }

   static void set(Object owner, String name, Object value) throws Exception {
      field(owner, name).set(owner, value);
   }

   // calls the method of that name and number of arguments, even a private one
   static Object call(Object owner, String name, Object... args) throws Exception {
      Method[] methods = owner.getClass().getDeclaredMethods();
      for(int i = 0; i < methods.length; i++) {
         // The first declared method with that name and count is called; overloads with the same
         // count are not told apart, and inherited methods are not searched.
         if(methods[i].getName().equals(name) && methods[i].getParameterTypes().length == args.length) {
            methods[i].setAccessible(true);
            return methods[i].invoke(owner, args);
         }
      }
      throw new NoSuchMethodException(name);
   }

   private static Field field(Object owner, String name) throws Exception {
      // A Class gives its static fields; for an object the search climbs from its class through
      // the superclasses.
      Class type = owner instanceof Class ? (Class)owner : owner.getClass();
      while(true) {
         try {
            Field f = type.getDeclaredField(name);
            f.setAccessible(true);
            return f;
         } catch(NoSuchFieldException e) {
            type = type.getSuperclass();
            if(type == null) {
               throw e;
            }
         }
      }
   }

   // the state, once the change to it is done
   static int state() throws Exception {
      // Gives 0 while transition is nonzero, so waiting on a state waits for the change to finish.
      return ((Byte)get(MainCanvas.instance, "transition")).intValue() != 0 ? 0 : ((Byte)get(MainCanvas.instance, "state")).intValue();
   }

   static int menuMode() throws Exception {
      return ((Integer)get(MainCanvas.class, "menuMode")).intValue();
   }

   // from the start of Kry to the main menu, in English, with the sound off
   static void toMainMenu() throws Exception {
      System.setProperty("microedition.locale", "en-GB");
      start("Kry");
      skipIntro();
      waitFor("the sound prompt or the main menu", () -> state() == 2 && (menuMode() == 7 || menuMode() == 0));
      // Mode 7 is answered with the right soft key; at mode 0 the main menu is already up.
      if(menuMode() == 7) {
         press(SOFT_RIGHT);
      }
      waitForMainMenu();
   }

   static void skipIntro() throws Exception {
      waitFor("the intro", () -> MainCanvas.instance != null && state() == 1 && GameSettings.images[20] != null);
      while(state() == 1) {
         press(FIRE);
      }
   }

   static void waitForMainMenu() throws Exception {
      waitFor("the main menu", () -> state() == 2 && menuMode() == 0 && MainCanvas.instance.subState == 0 && TextPanel.items != null);
   }

   private static void delete(File file) {
      // listFiles is null for a plain file or a missing path, which ends the recursion.
      File[] files = file.listFiles();
      for(int i = 0; files != null && i < files.length; i++) {
         delete(files[i]);
      }
      file.delete();
   }
}
