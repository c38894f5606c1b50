import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

public class WRAPPER extends Kry {
   /**
    * Static so quitWithCheck can set it. While it is true, startApp does not start the game.
    */
   private static boolean exiting = false;
   private boolean started = false;
   private Displayable savedScreen;
   private static final String testCode = "YOUR_APP_ID";

   public static void quitWithCheck(MIDlet wrapper) {
      if(wrapper instanceof WRAPPER) {
         exiting = true;

         //Controller is instantiated with the wrapper midlet
         Controller controller = new Controller(wrapper);
         controller.setCode(testCode);
         controller.setWrapper((WRAPPER)wrapper);
         controller.runExit();
      }
      else {
         // MIDlets that are not WRAPPER are destroyed at once.
         wrapper.notifyDestroyed();
      }
   }

   /**
    * Ends a start or exit flow and closes the MIDlet.
    */
   public final void finish() {
      exiting = false;
      notifyDestroyed();
   }

   public void startApp() {
      //The 'started' boolean flag is false only when
      //the start action is called for the first time.
      if(!started) {
         //Here the 'exiting' boolean flag is set to true.
         //This flag is not used in this block,
         //but is used in the following block.
         exiting = true;
         started = true;

         //Saves its own current screen
         savedScreen = Display.getDisplay(this).getCurrent();

         Controller controller = new Controller(this);
         controller.setCode(testCode);
         controller.setWrapper(this);
         controller.runStart();

      }else if(!exiting) {
         //Here the exiting boolean flag is false
         if (savedScreen != null) {
            //Restores its own screen
            Display.getDisplay(this).setCurrent(savedScreen);
         }
         // Exceptions from starting the game are ignored here.
         try {
            super.startApp();
         }
         catch (Exception ex) {
         }
      }
   }

   /**
    * Clears exiting and reruns startApp, which now restores the saved screen and starts the game.
    * Exceptions are rethrown as Error carrying only their message.
    */
   public final void restartApp() {
      exiting = false;
      try {
         startApp();
      }
      catch (Exception ex) {
         throw new Error(ex.getMessage());
      }
   }
}
