import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class Kry extends MIDlet {
   //Control variables
   private static boolean destroyed = false;

   public Kry() {
      //Stops a game left over from a previous instance
      if(MainCanvas.instance != null) {
         MainCanvas.instance.stopThread();
         Display.getDisplay(this).setCurrent(null);
         MainCanvas.instance = null;
      }
   }

   public void startApp() {
      //Starts the game
      if(null == MainCanvas.instance) {
         destroyed = false;
         MainCanvas.instance = new GameScreen(this);
         Display.getDisplay(this).setCurrent(MainCanvas.instance);
         MainCanvas.instance.startThread();

      }
      //Continues the game (if game is paused it
      //continues it)
      else {
         // Reuses the existing game instead of creating a new one.
         Display.getDisplay(this).setCurrent(MainCanvas.instance);
         MainCanvas.instance.resumeGame();
      }

   }

   public void pauseApp() {
      if(MainCanvas.instance != null) {
         MainCanvas.instance.pauseGame();
      }
      //Notifies the MIDlet that the pause has been set successfully
      notifyPaused();
   }

   public final void quit() {
      // Prevents running the shutdown twice. Whether notifyDestroyed follows is left to
      // WRAPPER.quitWithCheck.
      if(!destroyed) {
         destroyed = true;
         MainCanvas.instance.stopThread();
         Display.getDisplay(this).setCurrent(null);
         destroyApp(true);
         WRAPPER.quitWithCheck(this);

      }
   }

   public void destroyApp(boolean unconditional) {
   }
}
