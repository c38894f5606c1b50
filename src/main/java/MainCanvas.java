/*
 * Runs the main screen. A worker thread loops at most about twenty times a second: it turns key
 * events into bit masks, advances a small state machine (intro pages, menus, game, a scrolling
 * text page) and repaints. A state change takes two ticks. First the old state's update returns a
 * next state, its leave method runs and a transition flag is set. On the next tick the new state's
 * enter method runs, keys are cleared and the flag drops; paint skips the state body in between.
 * Menus and text pages are drawn through the shared static TextPanel, soft-key hint arrows are
 * kept on a small stack, and settings are loaded and saved through Draw.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

/**
 * Serves as the canvas, its own frame-loop Runnable and the listener for media players. The
 * constructor stores itself in instance and its owner in host, so static code can reach them and
 * call host.quit.
 */
public class MainCanvas extends GameCanvas implements Runnable, PlayerListener {
   /**
    * The loop in run keeps going only while this is non-null. stopThread clears it, so the loop
    * ends after its current frame and then calls host.quit.
    */
   private Thread thread;

   public static MainCanvas instance;
   public static Kry host;

   /**
    * Full screen size. sizeChanged updates it unless resizeLocked is set, and layoutView centers
    * the view inside it.
    */
   public static int screenWidth;
   public static int screenHeight;

   /**
    * The view rectangle that layoutView centers on the screen. It normally fills the screen; the
    * help page shrinks it and restores it when the page closes.
    */
   private static int viewX;
   private static int viewY;
   public static int viewWidth;
   private static int viewHeight;
   public static int centerX;
   private static int centerY;
   private static int halfViewWidth;
   private static int halfViewHeight;

   /**
    * Set by pauseGame and cleared only in the run loop when bit 16 or 32 is pressed, so showNotify
    * by itself does not resume play.
    */
   private boolean paused;
   private static long lastTimeMillis;
   /**
    * Length of the last frame in 1/1024 second units, 1 to 127. At the 50 ms frame floor it comes
    * out as 50*1024/1000 = 51.
    */
   private static int frameDelta;
   public static boolean loopMedia;
   public static boolean soundEnabled;
   /**
    * Adds up frameDelta while an intro page is shown; 3000 units is about 2.9 seconds, roughly 59
    * frames at 51 each.
    */
   private static int introTime;
   public static boolean hasError;
   public static String errorMessage;
   private static boolean resizeLocked;

   /**
    * 1 intro, 2 menu, 3 game, 4 passes straight back to the menu, 5 scrolling text page.
    */
   private byte state;
   /**
    * Non-zero between leaving one state and entering the next. While it is set, updateState runs
    * the enter method and paint draws no state body.
    */
   private byte transition;

   /**
    * True from construction until the first tick finishes enterIntro. Meanwhile paint shows the
    * splash image or a wait message.
    */
   private boolean introShowing;
   public static boolean confirmPending;
   private static int panelX;
   private static int panelY;
   private static int panelWidth;
   /**
    * Whether the bottom-left and bottom-right hint arrows are drawn; the run loop derives them
    * from the current soft-key set.
    */
   private static boolean showLeftArrow;
   private static boolean showRightArrow;

   /**
    * Bit masks built by keyToMask. keysHeld keeps bits until the key is released, keysPressed
    * gathers bits since the last frame and is zeroed after every update.
    */
   public static int keysHeld;
   public static int keysPressed;
   public static int keysReleased;

   /**
    * 0 and 1 choose which intro image is shown; reaching 2 moves to the menu.
    */
   private int introPage;
   /**
    * In the menu: 0 the item list, 1 quit prompt, 2 high scores, 3 reset confirmation, 4 help
    * text. In the game, 1 shows a text page.
    */
   public byte subState;

   /**
    * Saved soft-key sets, at most ten deep. softKeys is the current set; shownSoftKeys is the set
    * the corner arrows were last worked out for.
    */
   private static byte[] softKeyStack;
   private static int softKeyDepth;
   private static byte softKeys;
   private static byte shownSoftKeys;

   public static final Font font;

   /**
    * Localized labels made by buildMenus. optionsMenu keeps a null at index 3; the list drawing
    * skips it and selecting it does nothing.
    */
   private String[] mainMenu;
   private String[] optionsMenu;
   private String[] soundLevelMenu;
   private String[] soundPrompt;
   private String[] vibrateMenu;
   private String[] languageMenu;
   private String[] autoFireMenu;
   private String[] newGameMenu;

   /**
    * Which list the menu shows: 0 main, 1 options, 2 sound level, 3 vibrate, 4 language, 5 new or
    * saved game, 6 auto-fire, 7 first-run sound prompt.
    */
   private static int menuMode;
   /**
    * True until the first sound prompt has been shown after start.
    */
   private static boolean firstRun;
   /**
    * Image ids drawn in order, one for each '^' marker met on the help page.
    */
   private static int[] helpIcons;
   private String[] creditsLines;
   /**
    * cheatIndex is -1 when no code is being typed; otherwise it counts the characters matched so
    * far.
    */
   private static final String[] cheatCode;
   public static boolean cheatActive;
   private static int cheatIndex;
   public static Player player;

   /**
    * Sets TextPanel.noSpaces only when the current language code starts with the characters z then
    * h. The code needs at least two characters.
    */
   private static void updateLocaleFlag() {
      char[] ch;
      TextPanel.noSpaces = ((ch = GameSettings.languageCodes[GameSettings.language].toCharArray())[0] == 'z')
         && (ch[1] == 'h');
   }

   /**
    * Picks the first language code that is a prefix of the device locale. For example, a locale
    * "en-US" matches a code "en", so language becomes that index. Returns false when the property
    * is missing or no code matches.
    */
   public static boolean detectLocale() {
      boolean needsSelection = true;
      String systemLocale;
      if ((systemLocale = System.getProperty("microedition.locale")) != null) {
         char[] localeChars = systemLocale.toCharArray();

         for (int i = 0;i < GameSettings.languageCodes.length;i++) {
            char[] codeChars = GameSettings.languageCodes[i].toCharArray();
            // A locale shorter than the code cannot match, and the check also keeps the index
            // inside localeChars.
            if (localeChars.length >= codeChars.length) {
               int j;
               for (j = 0;j < codeChars.length;j++) {
                  if (localeChars[j] != codeChars[j]) {
                     break;
                  }
               }

               // j reaches the code length only when every character matched, that is, the loop
               // ended without a break.
               if (j >= codeChars.length) {
                  needsSelection = false;
                  GameSettings.language = (byte)i;
                  updateLocaleFlag();
                  break;
               }
            }
         }
      }

      if (needsSelection) {
         return false;
      } else {
         return true;
      }
   }

   /**
    * -1 when no track is playing. pauseGame keeps it through a pause so the run loop can start the
    * same track again.
    */
   public static int currentTrack = -1;

   /**
    * Handles player events. At end of media it restarts the player when loopMedia is set;
    * otherwise it marks no track and stops and deallocates the player. Any exception here is
    * ignored so playback errors never reach the frame loop.
    */
   public void playerUpdate(Player event, String data, Object payload) {
      try {
         if (player == null) {
            return;
         }

         if (data.equals("endOfMedia")) {
            if (loopMedia) {
               event.start();
               return;
            }

            currentTrack = -1;
            event.stop();
            event.deallocate();
         }
      } catch (Exception e) {
      }
   }

   /**
    * Sets up full-screen mode and the view layout. When no saved settings load, it takes the
    * language from the device locale (flagging a manual choice if none fits) and uses default
    * sound and vibration.
    */
   public MainCanvas(Kry host) {
      super(false);
      this.state = 1;
      this.introShowing = true;
      this.setFullScreenMode(true);
      instance = this;
      MainCanvas.host = host;
      screenWidth = this.getWidth();
      screenHeight = this.getHeight();
      resizeLocked = false;
      errorMessage = null;
      hasError = false;
      layoutView(screenWidth, screenHeight);
      if (!Draw.loadSettings()) {
         if (!detectLocale()) {
            GameSettings.languageInvalid = true;
         }

         GameSettings.soundVolume = 0;
         GameSettings.vibrateOn = true;
      }

      // Runs again so noSpaces also matches a language that came from loaded settings, not only
      // one found by detectLocale.
      updateLocaleFlag();
      softKeyDepth = 0;
      softKeys = 0;
      shownSoftKeys = 0;
      showLeftArrow = false;
      showRightArrow = false;
      // Saves even after a successful load, so the defaults chosen above are stored on first
      // start.
      Draw.saveSettings();
   }

   /**
    * Centers a view of the given size. Example: screen 240x320 with layoutView(200, 310) gives
    * viewX 20, viewY 5, centerX 120, centerY 160, panelWidth 224, panelX 8, panelY 302.
    */
   private static void layoutView(int screenW, int screenH) {
      viewWidth = screenW;
      viewHeight = screenH;
      halfViewWidth = viewWidth >> 1;
      halfViewHeight = viewHeight >> 1;
      // Shift binds more loosely than minus, so this is half of the screen width minus the view
      // width.
      viewX = screenWidth - viewWidth >> 1;
      viewY = screenHeight - viewHeight >> 1;
      centerX = viewX + halfViewWidth;
      centerY = viewY + halfViewHeight;
      // The bottom panel always spans the screen less 16 pixels, centered on the view, 18 pixels
      // above the bottom edge.
      panelWidth = screenWidth - 16;
      panelX = centerX - (panelWidth >> 1);
      panelY = screenHeight - 18;
   }

   /**
    * Ignored while resizeLocked is set; otherwise the view is laid out again for the new size.
    */
   protected void sizeChanged(int width, int height) {
      if (!resizeLocked) {
         screenWidth = width;
         screenHeight = height;
         layoutView(screenWidth, screenHeight);
      }
   }

   /**
    * Saves the current set before replacing it, but only when it is non-zero and the stack has
    * room. Past ten levels the current set is overwritten and lost.
    */
   public static void pushSoftKeys(byte keys) {
      if (softKeys != 0 && softKeyDepth < 10) {
         softKeyStack[softKeyDepth++] = softKeys;
      }

      softKeys = keys;
   }

   /**
    * Example: current 6, push 3 leaves stack [6] and current 3; the first pop restores 6; the next
    * pop clears it to 0; a third returns false.
    */
   public static boolean popSoftKeys() {
      if (softKeyDepth > 0) {
         softKeys = softKeyStack[--softKeyDepth];
         return true;
      } else if (softKeys != 0) {
         softKeys = 0;
         return true;
      } else {
         return false;
      }
   }

   /**
    * Pauses at most once. Soft-key set 7 shows only the left arrow, held keys are dropped and
    * sound and vibration stop.
    */
   public final synchronized void pauseGame() {
      if (!resizeLocked && !paused) {
         pushSoftKeys((byte)7);
         clearKeys();
         paused = true;
         // Keeps the track number as it was before stopSound so the run loop can restart that
         // track on resume.
         int track = currentTrack;
         Draw.stopSound();
         currentTrack = track;
         Draw.stopVibration();
      }
   }

   /**
    * Only clears keys; paused stays set until the run loop sees a confirming key.
    */
   public final synchronized void resumeGame() {
      if (!resizeLocked) {
         clearKeys();
      }
   }

   public final void startThread() {
      thread = new Thread(this);
      thread.start();
   }

   public final void stopThread() {
      thread = null;
   }

   public static void clearConfirmPending() {
      confirmPending = false;
   }

   /**
    * Draws nothing before startThread. Otherwise the order of precedence is error text, pause
    * screen, intro splash, then the current state when no transition is pending; the corner arrows
    * go on top in every case except the error screen.
    */
   public void paint(Graphics g) {
      if (thread != null) {
         g.setClip(0, 0, screenWidth, screenHeight);
         g.setFont(font);
         if (hasError) {
            GameSettings.clearScreen(g, 0, 0, 0);
            Draw.drawString(g, errorMessage, 0, 0, 255, 255, 255, 0);
         } else {
            if (paused) {
               String line = Draw.localize(GameSettings.pauseLabels);
               GameSettings.clearScreen(g, 0, 0, 0);
               // Lifts the text half a font height above centerY so its middle sits on the center.
               Draw.drawStringCentered(g, line, centerX, centerY - Draw.fontHeight(g.getFont())
                  / 2, 255, 255, 255, 0);
            } else if (introShowing) {
               // Image 20 may not be loaded on the first frames; until it is, a localized wait
               // message is drawn on white.
               if (GameSettings.images != null && GameSettings.images[20] != null) {
                  GameSettings.clearScreen(g, 255, 255, 255);
                  Draw.drawImageCentered(g, 20, centerX, centerY);
               } else {
                  String line = Draw.localize(GameSettings.pleaseWaitMessages);
                  GameSettings.clearScreen(g, 255, 255, 255);
                  Draw.drawStringCentered(g, line, centerX, centerY - Draw.fontHeight(g.getFont())
                     / 2, 0, 0, 0, 0);
               }
            } else if (transition == 0) {
               this.paintState(g);
            }

            // The clip is set again because state painting may leave it narrowed.
            g.setClip(0, 0, screenWidth, screenHeight);
            if (showLeftArrow) {
               // Image 16 holds both arrows as 16x12 regions, the left at y 0 and the right at y
               // 12; both sit 5 pixels below panelY.
               Draw.drawRegion(g, 16, 3, panelY + 3 + 2, 0, 0, 16, 12, 0);
            }

            if (showRightArrow) {
               Draw.drawRegion(g, 16, screenWidth - 16 - 3, panelY + 3
                  + 2, 0, 12, 16, 12, 0);
            }
         }
      }
   }

   /**
    * Draws the body of the current state. Synchronized with updateState so a state change never
    * happens halfway through a paint.
    */
   private synchronized void paintState(Graphics g) {
      switch(this.state) {
      case 1:
         switch(this.introPage) {
         case 0:
            GameSettings.clearScreen(g, 255, 255, 255);
            Draw.drawImageCentered(g, 20, centerX, centerY);
            break;
         case 1:
            GameSettings.clearScreen(g, 0, 0, 0);
            Draw.drawImageCentered(g, 17, centerX, centerY);
            break;
         case 2:
            GameSettings.clearScreen(g, 0, 0, 0);
            TextPanel.paint(g);
            break;
         }
         break;
      case 2:
         this.paintMenu(g);
         break;
      case 3:
         this.paintGame(g);
         break;
      case 5:
         GameSettings.clearScreen(g, 0, 0, 0);
         TextPanel.paint(g);
         break;
      }
   }

   /**
    * Frame loop. Each pass measures elapsed time, handles the error screen, pause or a state
    * update, refreshes the hint arrows, paints synchronously and then waits until at least 50 ms
    * have passed since the frame began.
    */
   public void run() {
      lastTimeMillis = System.currentTimeMillis();

      while(thread != null) {
         Runtime.getRuntime();
         long currentTime;
         // elapsed time scaled to 1/1024 s, clamped to 1..127
         if ((frameDelta = (int)(((currentTime = System.currentTimeMillis()) - lastTimeMillis << 10) / 1000L)) < 1) {
            frameDelta = 1;
         } else if (frameDelta > 127) {
            frameDelta = 127;
         }

         // Taken before the update, so the update's own time counts toward the next frame's delta.
         lastTimeMillis = currentTime;
         // After an error only bit 16 or 32 does anything, and it quits.
         if (hasError) {
            if ((keysPressed & 16) != 0 || (keysPressed & 32) != 0) {
               host.quit();
            }
         } else if (this.paused) {
            // Bit 16 or 32 ends the pause: the soft keys pushed by pauseGame are popped and music
            // restarts. With GameScreen.menuOpen set it restarts only in the menu state.
            if ((keysPressed & 16) != 0 || (keysPressed & 32) != 0) {
               popSoftKeys();
               clearKeys();
               this.paused = false;
               if (!GameScreen.menuOpen) {
                  if (currentTrack != -1) {
                     Draw.loadSound(currentTrack);
                     Draw.playSound(currentTrack, loopMedia);
                  }
               } else if (this.state == 2 && currentTrack != -1) {
                  Draw.loadSound(currentTrack);
                  Draw.playSound(currentTrack, loopMedia);
               }
            }
         } else {
            // Any exception from an update switches to the error screen and shows its text instead
            // of ending the thread.
            try {
               this.updateState();
            } catch (Exception e) {
               hasError = true;
               errorMessage = e.toString();
            }
         }

         // Pressed bits last exactly one update; presses arriving during paint count toward the
         // next frame.
         keysPressed = 0;
         // The arrows are worked out only when the set changes. Sets 2, 3, 6 and 8 show both, sets
         // 4, 5 and 11 only the right, set 7 only the left, any other none.
         if (shownSoftKeys != softKeys) {
            showLeftArrow = false;
            showRightArrow = false;
            shownSoftKeys = 0;
            switch(shownSoftKeys = softKeys) {
            case 2:
            case 3:
            case 6:
            case 8:
               showLeftArrow = true;
               showRightArrow = true;
               break;
            case 4:
            case 5:
            case 11:
               showLeftArrow = false;
               showRightArrow = true;
               break;
            case 7:
               showLeftArrow = true;
               showRightArrow = false;
            }

            shownSoftKeys = softKeys;
         }

         // serviceRepaints blocks until paint finishes, so painting never overlaps the next
         // update.
         this.repaint(0, 0, screenWidth, screenHeight);
         this.serviceRepaints();
         Thread.yield();

         // Yields in a loop instead of sleeping, holding the frame to at least 50 ms.
         while(System.currentTimeMillis() - currentTime < 50L) {
            Thread.yield();
         }
      }

      host.quit();
   }

   /**
    * Hiding the canvas pauses the game; showNotify only clears keys.
    */
   protected void hideNotify() {
      this.pauseGame();
   }

   protected void showNotify() {
      this.resumeGame();
   }

   /**
    * Feeds the key to any cheat being typed, then ORs its bit into the held and pressed masks, so
    * cheat keys also act as normal input.
    */
   protected void keyPressed(int keyCode) {
      // '*' starts entering a cheat code
      if (cheatIndex != -1) {
         int cheatId = -1;
         int startIndex = cheatIndex;

         for(int i = 0;i < cheatCode.length;i++) {
            // A code advances only when its next character equals this key. A code fully matched
            // records its index and ends typing.
            if (cheatIndex < cheatCode[i].length() && cheatCode[i].charAt(cheatIndex) == keyCodeToChar(keyCode) && ++cheatIndex == cheatCode[i].length()) {
               cheatId = i;
               cheatIndex = -1;
               break;
            }
         }

         // No code advanced, so typing stops and the next '*' has to start it again.
         if (startIndex == cheatIndex) {
            cheatIndex = -1;
         } else {
            // Entry 0 toggles cheatActive; other indices have no effect.
            switch(cheatId) {
            case 0:
               cheatActive = !cheatActive;
            default:
            }
         }
      } else if (keyCodeToChar(keyCode) == '*') {
         cheatIndex = 0;
         if (keyToMask(keyCode) == -3) {
            cheatIndex = 0;
         }
      }

      int mask;
      // Keys with no mapping, mask 0, leave the masks untouched.
      if ((mask = this.keyToMask(keyCode)) != 0) {
         keysHeld |= mask;
         keysPressed |= mask;
         keysReleased |= mask;
      }
   }

   /**
    * Clears only the held bits, so a press seen earlier in the frame still counts.
    */
   protected void keyReleased(int keyCode) {
      int mask = this.keyToMask(keyCode);
      keysHeld &= ~mask;
   }

   /**
    * Bits: 1 up, 2 down, 4 left, 8 right, 16 fire, 32 key -6, 64 key -7, 128 star, 256 pound, and
    * 512 up to 262144 for digits 0 to 9. A digit the device also maps to a game action sets both
    * bits.
    */
   private int keyToMask(int keyCode) {
      int mask = 0;
      boolean skipDirection = false;
      switch(keyCode) {
      case -7:
         mask = 64;
         skipDirection = true;
         break;
      case -6:
         mask = 32;
         skipDirection = true;
         break;
      case KEY_POUND:
         mask = 256;
         break;
      case KEY_STAR:
         mask = 128;
         break;
      case KEY_NUM0:
         mask = 512;
         break;
      case KEY_NUM1:
         mask = 1024;
         break;
      case KEY_NUM2:
         mask = 2048;
         break;
      case KEY_NUM3:
         mask = 4096;
         break;
      case KEY_NUM4:
         mask = 8192;
         break;
      case KEY_NUM5:
         mask = 16384;
         break;
      case KEY_NUM6:
         mask |= 32768;
         break;
      case KEY_NUM7:
         mask = 65536;
         break;
      case KEY_NUM8:
         mask |= 131072;
         break;
      case KEY_NUM9:
         mask = 262144;
      }

      // Codes -6 and -7 get only their own bit and are never passed to getGameAction.
      if (!skipDirection) {
         switch(this.getGameAction(keyCode)) {
         case UP:
            mask |= 1;
            break;
         case LEFT:
            mask |= 4;
            break;
         case RIGHT:
            mask |= 8;
            break;
         case DOWN:
            mask |= 2;
            break;
         case FIRE:
            mask |= 16;
         }
      }

      return mask;
   }

   /**
    * keysReleased is left as it is.
    */
   public static void clearKeys() {
      keysHeld = 0;
      keysPressed = 0;
   }

   /**
    * When settled, runs the current state's update and, if it returns a next state, calls the old
    * state's leave method and switches. Otherwise (first tick or mid-transition) it runs the enter
    * method of the state now set, clears keys and settles.
    */
   private synchronized void updateState() {
      if (!this.introShowing && this.transition == 0) {
         byte nextState = 0;
         switch(this.state) {
         case 1:
            boolean shouldAdvance = false;
            introTime += frameDelta;
            // Any pressed key skips the rest of the current page.
            if (introTime >= 3000 || keysPressed != 0) {
               introTime = 0;
               shouldAdvance = true;
            }

            if (shouldAdvance) {
               this.introPage++;
               // Two pages are shown, image 20 then image 17, before the menu.
               if (this.introPage >= 2) {
                  nextState = 2;
               }
            }
            break;
         case 2:
            nextState = this.updateMenuInput();
            break;
         case 3:
            nextState = this.updateGame();
            break;
         // State 4 has no update or enter of its own; it returns to the menu on the next settled
         // tick.
         case 4:
            nextState = 2;
            break;
         case 5:
            // Bit 16 or 32 closes the text page and goes to the menu.
            TextPanel.scroll(keysPressed, frameDelta);
            if ((keysPressed & 32) != 0 || (keysPressed & 16) != 0) {
               nextState = 2;
            }
         }

         if (nextState != 0) {
            this.transition = 1;
            switch(this.state) {
            case 1:
               this.leaveIntro();
               break;
            case 2:
               this.leaveMenu();
               break;
            case 3:
               this.leaveGame();
               break;
            case 5:
               // Pops the arrows pushed when the credits page opened and drops its text.
               popSoftKeys();
               this.creditsLines = null;
               TextPanel.clearText();
            }

            // Frees what the leave method released before the next state loads its own resources.
            System.gc();
            this.state = nextState;
         }

      } else {
         switch(this.state) {
         case 1:
            this.enterIntro();
            break;
         case 2:
            this.enterMenu();
            break;
         case 3:
            this.enterGame();
            break;
         case 5:
            // Wraps the fixed credits line with noSpaces forced off, then restores the language's
            // setting.
            boolean savedNoSpaces = TextPanel.noSpaces;
            TextPanel.noSpaces = false;
            this.creditsLines = TextPanel.wrapText("Krystaloids=v01.01.30=Copyright Bluefin Works 2007", viewWidth, font);
            TextPanel.noSpaces = savedNoSpaces;
            showTextPage(this.creditsLines);
            pushSoftKeys((byte)7);
         }

         // Keys pressed during loading must not act on the new state.
         clearKeys();
         this.transition = 0;
         this.introShowing = false;
      }
   }

   /**
    * Loads image 20 and paints it at once so the splash shows while images 16 and 17 load. It also
    * sets TextPanel's arrow, selected (red) and marked (yellow) colours used by all later menus.
    */
   public void enterIntro() {
      Draw.loadImage(20);
      this.repaint(0, 0, screenWidth, screenHeight);
      this.serviceRepaints();
      Draw.loadImage(16);
      Draw.loadImage(17);
      introTime = 0;
      Draw.setBackgroundColor(25, 25, 25);
      TextPanel.arrowMargin = 5;
      TextPanel.arrowSize = 5;
      TextPanel.arrowFillR = TextPanel.arrowFillG = TextPanel.arrowFillB = 255;
      TextPanel.arrowBorderR = TextPanel.arrowBorderG = TextPanel.arrowBorderB = 100;
      TextPanel.selectedRed = 255;
      TextPanel.selectedGreen = 0;
      TextPanel.selectedBlue = 0;
      TextPanel.markedRed = 255;
      TextPanel.markedGreen = 255;
      TextPanel.markedBlue = 0;
   }

   /**
    * Image 16 stays loaded because paint draws the corner arrows from it.
    */
   public void leaveIntro() {
      Draw.freeImage(20);
      Draw.freeImage(17);
   }

   /**
    * Shows selectable items across the whole view with the given extra line spacing on top of 2.
    */
   private static void showMenu(String[] menuData, int extraSpacing) {
      TextPanel.lineSpacing = extraSpacing + 2;
      TextPanel.setItems(menuData, viewX, viewY, viewWidth, viewHeight, 5, font, 255, 255, 255, 1, true);
   }

   /**
    * Shows read-only scrolling text across the whole view with spacing 2.
    */
   private static void showTextPage(String[] lines) {
      TextPanel.lineSpacing = 2;
      TextPanel.setup(lines, viewX, viewY, viewWidth, viewHeight, 7, font, 255, 255, 255, 0, true);
   }

   /**
    * Used after a language change or a reset, so labels and the optional new-game menu match the
    * new settings.
    */
   private void reloadMenus() {
      this.clearMenus();
      this.buildMenus();
   }

   /**
    * Copies each localized label list into its own menu array.
    */
   private void buildMenus() {
      String[] mainItems = new String[]{Draw.localize(GameSettings.playLabels), Draw.localize(GameSettings.highScoresLabels), Draw.localize(GameSettings.optionsLabels), Draw.localize(GameSettings.helpLabels), Draw.localize(GameSettings.quitLabels)};
      this.mainMenu = new String[mainItems.length];

      for(int i = 0;i < mainItems.length;i++) {
         this.mainMenu[i] = mainItems[i];
      }

      // The null at index 3 leaves a slot the list skips; the main options keep their indices 0,
      // 1, 2, 4 and 5.
      String[] optItems = new String[]{Draw.localize(GameSettings.soundLabels), Draw.localize(GameSettings.vibrateLabels), Draw.localize(GameSettings.languageLabels), null, Draw.localize(GameSettings.autoFireLabels), Draw.localize(GameSettings.resetGameLabels)};
      this.optionsMenu = new String[optItems.length];

      for(int i = 0;i < optItems.length;i++) {
         this.optionsMenu[i] = optItems[i];
      }

      String[] soundItems = new String[]{Draw.localize(GameSettings.offLabels), Draw.localize(GameSettings.lowLabels), Draw.localize(GameSettings.normalLabels)};
      // The second slot is null, so the prompt shows only the sound label.
      this.soundPrompt = new String[]{Draw.localize(GameSettings.soundLabels), null};
      this.soundLevelMenu = new String[soundItems.length];

      for(int i = 0;i < soundItems.length;i++) {
         this.soundLevelMenu[i] = soundItems[i];
      }

      String[] toggleItems = new String[]{Draw.localize(GameSettings.offLabels), Draw.localize(GameSettings.onLabels)};
      this.vibrateMenu = new String[toggleItems.length];

      for(int i = 0;i < toggleItems.length;i++) {
         this.vibrateMenu[i] = toggleItems[i];
      }

      // Built only when a level other than 1 is recorded, which is also the only case the Play
      // item opens it.
      if (GameSettings.level != 1) {
         this.newGameMenu = new String[2];
         this.newGameMenu[0] = Draw.localize(GameSettings.newGameLabels);
         this.newGameMenu[1] = Draw.localize(GameSettings.savedGameLabels);
      }

      this.autoFireMenu = new String[2];
      this.autoFireMenu[0] = Draw.localize(GameSettings.offLabels);
      this.autoFireMenu[1] = Draw.localize(GameSettings.onLabels);
   }

   /**
    * Leaves languageMenu and soundPrompt in place.
    */
   private void clearMenus() {
      this.mainMenu = null;
      this.optionsMenu = null;
      this.soundLevelMenu = null;
      this.vibrateMenu = null;
      this.newGameMenu = null;
      this.autoFireMenu = null;
      System.gc();
   }

   /**
    * Marks and selects the current language so the list opens on it.
    */
   private void openLanguageSelection() {
      menuMode = 4;
      showMenu(this.languageMenu, 5);
      TextPanel.selectItem(GameSettings.language);
      TextPanel.markedIndex = GameSettings.language;
   }

   /**
    * Builds the menus, then opens one of three screens: forced language choice when
    * languageInvalid, else the sound prompt on first run, else the main menu.
    */
   public void enterMenu() {
      this.buildMenus();
      this.subState = 0;
      this.languageMenu = new String[GameSettings.languageNames.length];

      for(int i = 0;i < GameSettings.languageNames.length;i++) {
         this.languageMenu[i] = GameSettings.languageNames[i];
      }

      if (GameSettings.languageInvalid) {
         this.openLanguageSelection();
         pushSoftKeys((byte)7);
      }

      // Skipped while languageInvalid, because the language handler opens the next screen once a
      // choice is made.
      if (!GameSettings.languageInvalid) {
         if (firstRun) {
            menuMode = 7;
            showMenu(this.soundPrompt, 0);
            pushSoftKeys((byte)2);
            firstRun = false;
         } else {
            showMenu(this.mainMenu, 0);
            menuMode = 0;
            pushSoftKeys((byte)6);
         }

      }
   }

   /**
    * Stops and frees sound 21, the music the sound options and first-run prompt start.
    */
   public void leaveMenu() {
      popSoftKeys();
      TextPanel.releaseItems();
      this.clearMenus();
      this.languageMenu = null;
      Draw.stopSound();
      Draw.freeSound(21);
   }

   /**
    * Draws help text with inline icons. It temporarily moves TextPanel.left to a twelfth of the
    * screen width and narrows the clip, restoring both at the end.
    */
   public static void paintHelp(Graphics g) {
      int savedLeft = TextPanel.left;
      TextPanel.left = screenWidth / 12;
      int topY = TextPanel.top + TextPanel.scrollOffset;
      int lineIndex = 0;
      int totalLines = TextPanel.lines.length;
      int lineHeight = TextPanel.lineHeight();
      g.setFont(TextPanel.textFont);
      int clipX = g.getClipX();
      int clipY = g.getClipY();
      int clipW = g.getClipWidth();
      int clipH = g.getClipHeight();
      // Extra width covers arrows drawn left of the text plus a 10 pixel margin.
      g.setClip(TextPanel.left, TextPanel.top, TextPanel.width + (TextPanel.arrowsOnLeft ? TextPanel.arrowSize << 1 : 0) + 10, TextPanel.height);

      // a '^' in a line marks where the next icon is drawn
      for(int imgIdx = 0;lineIndex < totalLines && topY < TextPanel.top + TextPanel.height;topY += lineHeight) {
            int i = 0;
            int specialPos = -1;
            String line;
            int lineLen = (line = TextPanel.lines[lineIndex]).length();
            for(;i < lineLen;i++) {
               if (line.charAt(i) == '^') {
                  specialPos = i;
                  break;
               }
            }

            // Lines wholly above the top are skipped, but icon lines are always drawn so imgIdx
            // stays in step with the '^' order.
            if (topY + lineHeight > TextPanel.top || specialPos >= 0) {
               if (specialPos >= 0) {
                  Draw.drawString(g, TextPanel.lines[lineIndex].substring(0, specialPos), TextPanel.left, topY, TextPanel.textRed, TextPanel.textGreen, TextPanel.textBlue, TextPanel.style);
                  Draw.drawImage(g, helpIcons[imgIdx], TextPanel.left + 5 + font.stringWidth(TextPanel.lines[lineIndex].substring(0, specialPos)), topY, 0);
                  Draw.drawString(g, TextPanel.lines[lineIndex].substring(specialPos + 1), TextPanel.left + 10 + font.stringWidth(TextPanel.lines[lineIndex].substring(0, specialPos)) + Draw.imageWidth(helpIcons[imgIdx]), topY, TextPanel.textRed, TextPanel.textGreen, TextPanel.textBlue, TextPanel.style);
                  // Pushes later lines down by the icon's extra height plus 5. Example: a 30 pixel
                  // icon with 14 pixel lines adds 21, so the next line starts 35 below.
                  topY = topY + (Draw.imageHeight(helpIcons[imgIdx]) - lineHeight) + 5;
                  ++imgIdx;
               } else if (TextPanel.lines[lineIndex].length() > 0 && TextPanel.lines[lineIndex].charAt(0) == '~') {
                  Draw.drawStringCentered(g, TextPanel.lines[lineIndex].substring(1), TextPanel.left + TextPanel.width / 2, topY + 1, TextPanel.textRed, TextPanel.textGreen, TextPanel.textBlue, TextPanel.style);
               } else {
                  Draw.drawString(g, TextPanel.lines[lineIndex], TextPanel.left, topY, TextPanel.textRed, TextPanel.textGreen, TextPanel.textBlue, TextPanel.style);
               }
            }
            lineIndex++;
      }

      // Scroll arrows only when text flag 4 is set.
      if ((TextPanel.textFlags & 4) != 0) {
         int arrowX = TextPanel.left + TextPanel.width + (TextPanel.arrowsOnLeft ? TextPanel.arrowSize : -TextPanel.arrowSize - TextPanel.arrowMargin) + 10;
         // Up arrow while scrolled down and blinkOn; the down arrow uses the opposite blink phase,
         // so the two alternate.
         if (TextPanel.scrollOffset < 0 && TextPanel.blinkOn) {
            int arrowY = TextPanel.top + TextPanel.arrowMargin;
            Draw.setColor(g, TextPanel.arrowBorderR, TextPanel.arrowBorderG, TextPanel.arrowBorderB);
            TextPanel.drawArrow(g, arrowX, arrowY, TextPanel.arrowSize, 0);
            Draw.setColor(g, TextPanel.arrowFillR, TextPanel.arrowFillG, TextPanel.arrowFillB);
            TextPanel.drawArrow(g, arrowX, arrowY + 1, TextPanel.arrowSize - 2, 0);
         }

         if (TextPanel.scrollOffset > TextPanel.maxScroll && !TextPanel.blinkOn) {
            int arrowY = TextPanel.top + TextPanel.height - 1 - TextPanel.arrowMargin;
            Draw.setColor(g, TextPanel.arrowBorderR, TextPanel.arrowBorderG, TextPanel.arrowBorderB);
            TextPanel.drawArrow(g, arrowX, arrowY, TextPanel.arrowSize, 1);
            Draw.setColor(g, TextPanel.arrowFillR, TextPanel.arrowFillG, TextPanel.arrowFillB);
            TextPanel.drawArrow(g, arrowX, arrowY - 1, TextPanel.arrowSize - 2, 1);
         }
      }

      TextPanel.left = savedLeft;
      g.setClip(clipX, clipY, clipW, clipH);
   }

   /**
    * Text sub-screens draw only the panel. The list screen draws background and frame, then either
    * a single horizontal choice with side arrows or a vertical list that scrolls to follow the
    * selection.
    */
   public void paintMenu(Graphics g) {
      switch(this.subState) {
      case 1:
      case 2:
      case 3:
         GameSettings.clearScreen(g, 0, 0, 0);
         TextPanel.paint(g);
         break;
      default:
         GameSettings.clearScreen(g, 255, 255, 255);
         Draw.drawBackground(g, 0);
         Draw.drawFrame(g, viewX, viewY, viewWidth, viewHeight);
         // Flag 2 shows only the selected item with left and right arrows; flag 1 centers items.
         boolean horizontal = (TextPanel.flags & 2) != 0;
         int savedClipX = g.getClipX();
         int savedClipY = g.getClipY();
         int savedClipW = g.getClipWidth();
         int savedClipH = g.getClipHeight();
         g.setClip(TextPanel.originX, TextPanel.originY, TextPanel.areaWidth, TextPanel.areaHeight);
         int topY = TextPanel.originY;
         boolean centered = (TextPanel.flags & 1) != 0;
         if (horizontal) {
            String selectedText = TextPanel.items[TextPanel.selectedIndex];
            int labelWidth = Draw.stringWidth(TextPanel.itemFont, selectedText);
            int arrowsY = TextPanel.originY + (TextPanel.itemHeight() - TextPanel.arrowSize);
            int leftArrowX;
            int rightArrowX;
            if (centered) {
               int centerX = TextPanel.originX + TextPanel.areaWidth / 2;
               if (TextPanel.selectedIcons != null) {
                  Draw.drawImageCentered(g, TextPanel.selectedIcons[TextPanel.selectedIndex], centerX, topY + (Draw.fontHeight(g.getFont()) >> 1));
               }

               Draw.drawStringCentered(g, selectedText, centerX, topY, TextPanel.itemRed, TextPanel.itemGreen, TextPanel.itemBlue, TextPanel.itemStyle);
               // Example: originX 20, areaWidth 200, label 60 wide, arrow size 5 and margin 5 give
               // labelLeft 90, left arrow at 80 and right arrow base at 155.
               int labelLeft = TextPanel.originX + (TextPanel.areaWidth - labelWidth >> 1);
               rightArrowX = labelLeft + labelWidth + TextPanel.arrowMargin;
               leftArrowX = labelLeft - (TextPanel.arrowSize + TextPanel.arrowMargin);
            } else {
               // Left-aligned labels start after one arrow and its margin so the left arrow fits
               // at originX.
               int iconPosX = TextPanel.originX + TextPanel.arrowSize + TextPanel.arrowMargin;
               if (TextPanel.selectedIcons != null) {
                  Draw.drawImageCentered(g, TextPanel.selectedIcons[TextPanel.selectedIndex], iconPosX, topY + (Draw.fontHeight(g.getFont()) >> 1));
               }

               Draw.drawString(g, selectedText, iconPosX, topY, TextPanel.itemRed, TextPanel.itemGreen, TextPanel.itemBlue, TextPanel.itemStyle);
               leftArrowX = TextPanel.originX;
               rightArrowX = TextPanel.originX + labelWidth + (TextPanel.arrowMargin << 1) + TextPanel.arrowSize;
            }

            // Arrows blink and show only where a non-null item exists in that direction.
            if (TextPanel.blinkOn) {
               boolean canLeft = false;
               boolean canRight = false;

               // look for a non-empty item on either side of the selection
               int i = TextPanel.selectedIndex;
               while (i > 0) {
                  if (--i >= 0 && TextPanel.items[i] != null) {
                     canLeft = true;
                     break;
                  }
               }

               i = TextPanel.selectedIndex;
               while (i < TextPanel.items.length - 1) {
                  i++;
                  if (i <= TextPanel.items.length - 1 && TextPanel.items[i] != null) {
                     canRight = true;
                     break;
                  }
               }

               if (canLeft) {
                  Draw.setColor(g, TextPanel.arrowBorderR, TextPanel.arrowBorderG, TextPanel.arrowBorderB);
                  TextPanel.drawArrow(g, leftArrowX, arrowsY, TextPanel.arrowSize, 2);
                  Draw.setColor(g, TextPanel.arrowFillR, TextPanel.arrowFillG, TextPanel.arrowFillB);
                  TextPanel.drawArrow(g, leftArrowX + 1, arrowsY, TextPanel.arrowSize - 2, 2);
               }

               if (canRight) {
                  Draw.setColor(g, TextPanel.arrowBorderR, TextPanel.arrowBorderG, TextPanel.arrowBorderB);
                  TextPanel.drawArrow(g, rightArrowX + TextPanel.arrowSize, arrowsY, TextPanel.arrowSize, 3);
                  Draw.setColor(g, TextPanel.arrowFillR, TextPanel.arrowFillG, TextPanel.arrowFillB);
                  TextPanel.drawArrow(g, rightArrowX + TextPanel.arrowSize - 1, arrowsY, TextPanel.arrowSize - 2, 3);
               }
            }
         } else {
            // entryY starts at the top offset by itemScroll, which is zero or negative once the
            // list has scrolled.
            int entryY = topY + TextPanel.itemScroll;
            int iterIdx = 0;
            int totalItems = TextPanel.items.length;
            int itemHeight = TextPanel.itemHeight();
            g.setFont(TextPanel.itemFont);
            int scrollDirection = 0;
            boolean moreBelow = false;

            while(iterIdx < totalItems) {
               short iconId = -1;
               if (iterIdx == TextPanel.selectedIndex) {
                  if (TextPanel.selectedIcons != null) {
                     iconId = TextPanel.selectedIcons[iterIdx];
                  }
               } else if (TextPanel.itemIcons != null) {
                  iconId = TextPanel.itemIcons[iterIdx];
               }

               int saveX;
               String label;
               // Null items take no space and are not drawn.
               if ((label = TextPanel.items[iterIdx]) != null) {
                  int colorR;
                  int colorG;
                  int colorB;
                  if (iterIdx == TextPanel.selectedIndex) {
                     colorR = TextPanel.selectedRed;
                     colorG = TextPanel.selectedGreen;
                     colorB = TextPanel.selectedBlue;
                     // A selection above the top scrolls down; one in or past the last full row
                     // scrolls up. Scrolling is applied after the loop, a step per frame.
                     if (entryY < topY) {
                        scrollDirection = 1;
                     } else if (entryY >= TextPanel.originY + TextPanel.areaHeight - itemHeight) {
                        scrollDirection = 2;
                     }
                  } else {
                     // A non-selected item reaching the last row means there is more below.
                     if (entryY >= TextPanel.originY + TextPanel.areaHeight - itemHeight) {
                        moreBelow = true;
                     }

                     if (iterIdx == TextPanel.markedIndex) {
                        colorR = TextPanel.markedRed;
                        colorG = TextPanel.markedGreen;
                        colorB = TextPanel.markedBlue;
                     } else {
                        colorR = TextPanel.itemRed;
                        colorG = TextPanel.itemGreen;
                        colorB = TextPanel.itemBlue;
                     }
                  }

                  // Disabled items are drawn black whatever their state, with disabledIcon over
                  // them when one is set.
                  if (TextPanel.disabledFlags != null && TextPanel.disabledFlags[iterIdx]) {
                     colorR = colorG = colorB = 0;
                  }

                  if (centered) {
                     saveX = TextPanel.originX + TextPanel.areaWidth / 2;
                     if (iconId >= 0) {
                        Draw.drawImageCentered(g, iconId, saveX, entryY + (Draw.fontHeight(g.getFont()) >> 1));
                     }

                     Draw.drawStringCentered(g, label, saveX, entryY, colorR, colorG, colorB, TextPanel.itemStyle);
                     if (TextPanel.disabledFlags != null && TextPanel.disabledFlags[iterIdx] && TextPanel.disabledIcon >= 0) {
                        Draw.drawImageCentered(g, TextPanel.disabledIcon, saveX, entryY + (Draw.fontHeight(g.getFont()) >> 1));
                     }
                  } else {
                     saveX = TextPanel.originX;
                     if (iconId >= 0) {
                        Draw.drawImageCentered(g, iconId, saveX, entryY + (Draw.fontHeight(g.getFont()) >> 1));
                     }

                     Draw.drawString(g, label, TextPanel.originX, entryY, colorR, colorG, colorB, TextPanel.itemStyle);
                     if (TextPanel.disabledFlags != null && TextPanel.disabledFlags[iterIdx] && TextPanel.disabledIcon >= 0) {
                        Draw.drawImageCentered(g, TextPanel.disabledIcon, saveX, entryY + (Draw.fontHeight(g.getFont()) >> 1));
                     }
                  }

                  entryY += itemHeight;
               }

               iterIdx++;
            }

            // Half an item per frame, at least 1. Example: itemHeight 17 moves 8 pixels a frame.
            int step;
            if ((step = itemHeight >> 1) <= 0) {
               step = 1;
            }

            switch(scrollDirection) {
            case 1:
               TextPanel.itemScroll += step;
               break;
            case 2:
               TextPanel.itemScroll -= step;
            }

            int scrollArrowX = TextPanel.originX + TextPanel.areaWidth - TextPanel.arrowSize - 1;
            // Up arrow while scrolled, blinking out of phase with the down arrow.
            if (TextPanel.itemScroll < 0 && TextPanel.blinkOn) {
               int scrollArrowY = TextPanel.originY + 1;
               Draw.setColor(g, TextPanel.arrowBorderR, TextPanel.arrowBorderG, TextPanel.arrowBorderB);
               TextPanel.drawArrow(g, scrollArrowX, scrollArrowY, TextPanel.arrowSize, 0);
               Draw.setColor(g, TextPanel.arrowFillR, TextPanel.arrowFillG, TextPanel.arrowFillB);
               TextPanel.drawArrow(g, scrollArrowX, scrollArrowY + 1, TextPanel.arrowSize - 2, 0);
            }

            if (moreBelow && !TextPanel.blinkOn) {
               int scrollArrowY = TextPanel.originY + TextPanel.areaHeight - 2;
               Draw.setColor(g, TextPanel.arrowBorderR, TextPanel.arrowBorderG, TextPanel.arrowBorderB);
               TextPanel.drawArrow(g, scrollArrowX, scrollArrowY, TextPanel.arrowSize, 1);
               Draw.setColor(g, TextPanel.arrowFillR, TextPanel.arrowFillG, TextPanel.arrowFillB);
               TextPanel.drawArrow(g, scrollArrowX, scrollArrowY - 1, TextPanel.arrowSize - 2, 1);
            }
         }

         g.setClip(savedClipX, savedClipY, savedClipW, savedClipH);
      }
   }

   /**
    * Handles input for the current menu screen. Text sub-screens scroll and close on their keys;
    * the list screen takes TextPanel.navigate's result, -1 meaning no choice, and acts by
    * menuMode. Returns 3 to start the game, otherwise 0.
    */
   public byte updateMenuInput() {
      int selectedIndex;
      boolean wantsExit = false;
      byte nextState = 0;
      switch(this.subState) {
      // Quit prompt: bit 16 or 32 saves settings and quits; bit 64 goes back.
      case 1:
         TextPanel.scroll(keysPressed, frameDelta);
         if ((keysPressed & 32) != 0 || (keysPressed & 16) != 0) {
            Draw.saveSettings();
            host.quit();
         } else if ((keysPressed & 64) != 0) {
            popSoftKeys();
            TextPanel.clearText();
            TextPanel.lineSpacing = 2;
            this.subState = 0;
         }
         break;
      case 2:
         TextPanel.scroll(keysPressed, frameDelta);
         if ((keysPressed & 32) != 0 || (keysPressed & 16) != 0) {
            popSoftKeys();
            TextPanel.clearText();
            TextPanel.lineSpacing = 2;
            this.subState = 0;
         }
         break;
      // Reset confirmation: bit 16 or 32 resets settings, saves them and rebuilds the menus, since
      // the new-game choice depends on the level.
      case 3:
         TextPanel.scroll(keysPressed, frameDelta);
         if ((keysPressed & 32) != 0 || (keysPressed & 16) != 0) {
            GameSettings.reset();
            Draw.saveSettings();
            wantsExit = true;
            this.reloadMenus();
         }

         if ((keysPressed & 64) != 0) {
            wantsExit = true;
         }

         if (wantsExit) {
            popSoftKeys();
            TextPanel.clearText();
            TextPanel.lineSpacing = 2;
            this.subState = 0;
         }
         break;
      // Each icon row adds iconHeight - lineHeight + 5, the same extra paintHelp draws, all sized
      // by the first icon. maxScroll is lowered for the scroll call only, then restored.
      case 4:
         // leave room for the icon rows when scrolling the help text
         int height = helpIcons.length * (Draw.imageHeight(helpIcons[0]) - TextPanel.lineHeight() + 5);
         int savedMaxScroll = TextPanel.maxScroll;
         TextPanel.maxScroll -= height > 0 ? height : 0;
         TextPanel.scroll(keysPressed, frameDelta);
         TextPanel.maxScroll = savedMaxScroll;
         if ((keysPressed & 32) != 0 || (keysPressed & 16) != 0) {
            // Restores the full-screen view that the help page shrank.
            layoutView(screenWidth, screenHeight);
            popSoftKeys();
            TextPanel.clearText();
            TextPanel.lineSpacing = 2;
            this.subState = 0;
         }
         break;
      default:
         selectedIndex = TextPanel.navigate(keysPressed, frameDelta);
         switch(menuMode) {
         case 0:
            // Bit 64 only moves the selection to the last item, Quit; it does not quit.
            if ((keysPressed & 64) != 0) {
               selectedIndex = this.mainMenu.length - 1;
               TextPanel.selectItem(selectedIndex);
               break;
            }

            switch(selectedIndex) {
            case 0:
               // A recorded level lets the player choose, preselecting the saved game at index 1.
               if (GameSettings.level != 1) {
                  menuMode = 5;
                  showMenu(this.newGameMenu, 0);
                  TextPanel.selectItem(1);
                  break;
               }

               GameSettings.continueGame = false;
               nextState = 3;
               break;
            case 1:
               // Builds the label, then one numbered line per score for the top three.
               String msg = "" + Draw.localize(GameSettings.highScoresLabels) + '=' + '=';

               for(int i = 0;i < 3;i++) {
                  msg = msg + "" + (i + 1) + "/-  " + GameSettings.highScores[i] + '=';
               }

               String[] lines = TextPanel.wrapText(msg, viewWidth, font);
               this.subState = 2;
               showTextPage(lines);
               pushSoftKeys((byte)7);
               break;
            case 2:
               menuMode = 1;
               TextPanel.releaseItems();
               showMenu(this.optionsMenu, 0);
               break;
            case 3:
               // Help runs in a smaller view: five sixths of the width and 10 pixels less height.
               layoutView(screenWidth * 5 / 6, screenHeight - 10);
               String[] storyLines = TextPanel.wrapText(Draw.localize(GameSettings.storyTexts), viewWidth, font);
               this.subState = 4;
               showTextPage(storyLines);
               pushSoftKeys((byte)7);
               break;
            case 4:
               String[] promptLines = TextPanel.wrapText(Draw.localize(GameSettings.quitPrompts), viewWidth, font);
               this.subState = 1;
               showTextPage(promptLines);
               pushSoftKeys((byte)2);
            }
            break;
         case 1:
            // Back returns to the main menu with Options, item 2, selected.
            if ((keysPressed & 64) != 0) {
               menuMode = 0;
               TextPanel.releaseItems();
               showMenu(this.mainMenu, 0);
               TextPanel.selectItem(2);
               break;
            }

            String[] resetLines;
            switch(selectedIndex) {
            case 0:
               menuMode = 2;
               TextPanel.releaseItems();
               showMenu(this.soundLevelMenu, 0);
               // Index 0 means off, otherwise volume + 1. Example: sound on at volume 1 selects
               // and marks item 2.
               int soundIndex = 0;
               if (GameSettings.soundOn) {
                  soundIndex = GameSettings.soundVolume + 1;
               }

               TextPanel.selectItem(soundIndex);
               TextPanel.markedIndex = soundIndex;
               pushSoftKeys((byte)3);
               break;
            case 1:
               menuMode = 3;
               TextPanel.releaseItems();
               showMenu(this.vibrateMenu, 0);
               int vibrateIndex = 0;
               if (GameSettings.vibrateOn) {
                  vibrateIndex = 1;
               }

               TextPanel.selectItem(vibrateIndex);
               TextPanel.markedIndex = vibrateIndex;
               pushSoftKeys((byte)3);
               break;
            case 2:
               this.openLanguageSelection();
               pushSoftKeys((byte)3);
               break;
            // Index 3 is the null slot and does nothing.
            case 3:
            default:
               break;
            case 4:
               menuMode = 6;
               TextPanel.releaseItems();
               showMenu(this.autoFireMenu, 0);
               int autoFireIndex = 0;
               if (GameSettings.autoFire) {
                  autoFireIndex = 1;
               }

               TextPanel.selectItem(autoFireIndex);
               TextPanel.markedIndex = autoFireIndex;
               break;
            // Opens the confirmation handled in sub-screen 3.
            case 5:
               resetLines = TextPanel.wrapText(Draw.localize(GameSettings.deleteSavesPrompts), viewWidth, font);
               this.subState = 3;
               showTextPage(resetLines);
               pushSoftKeys((byte)2);
            }
            break;
         case 2:
            if ((keysPressed & 64) != 0) {
               wantsExit = true;
            } else if (selectedIndex != -1) {
               wantsExit = true;
               // Item 0 turns sound off; items 1 and 2 set volume 0 or 1.
               if (selectedIndex == 0) {
                  GameSettings.soundOn = false;
               } else {
                  GameSettings.soundOn = true;
                  GameSettings.soundVolume = (byte)(selectedIndex - 1);
               }

               Draw.saveSettings();
               // Plays the looping music as an audible sample of the choice, or stops and frees
               // it.
               if (GameSettings.soundOn) {
                  Draw.loadSound(21);
                  Draw.playSound(21, true);
               } else {
                  Draw.stopSound();
                  Draw.freeSound(21);
               }
            }

            if (wantsExit) {
               popSoftKeys();
               TextPanel.releaseItems();
               showMenu(this.optionsMenu, 0);
               TextPanel.selectItem(0);
               menuMode = 1;
            }
            break;
         case 3:
            if ((keysPressed & 64) != 0) {
               wantsExit = true;
            } else if (selectedIndex != -1) {
               wantsExit = true;
               // Item 0 turns vibration off; a 200 ms vibration confirms turning it on.
               GameSettings.vibrateOn = !(selectedIndex == 0);
               Draw.saveSettings();
               if (GameSettings.vibrateOn) {
                  Draw.vibrate(200);
               } else {
                  Draw.stopVibration();
               }
            }

            if (wantsExit) {
               popSoftKeys();
               TextPanel.releaseItems();
               showMenu(this.optionsMenu, 0);
               TextPanel.selectItem(1);
               menuMode = 1;
            }
            break;
         case 4:
            // While languageInvalid, bit 64 cannot close the list, so a language must be picked.
            if (GameSettings.languageInvalid || (keysPressed & 64) == 0) {
               if (selectedIndex != -1) {
                  wantsExit = true;
                  GameSettings.language = (byte)selectedIndex;
                  updateLocaleFlag();
                  Draw.saveSettings();
                  this.reloadMenus();
               }
            } else {
               wantsExit = true;
            }

            if (wantsExit) {
               popSoftKeys();
               TextPanel.releaseItems();
               // After the forced first choice it continues as enterMenu would; otherwise it
               // returns to options with Language selected.
               if (GameSettings.languageInvalid) {
                  GameSettings.languageInvalid = false;
                  if (firstRun) {
                     menuMode = 7;
                     showMenu(this.soundPrompt, 0);
                     pushSoftKeys((byte)2);
                     firstRun = false;
                  } else {
                     showMenu(this.mainMenu, 0);
                     menuMode = 0;
                     pushSoftKeys((byte)6);
                  }
               } else {
                  showMenu(this.optionsMenu, 0);
                  TextPanel.selectItem(2);
                  menuMode = 1;
               }
            }
            break;
         case 5:
            // Item 1 continues the saved game, item 0 starts new; either starts the game.
            if (selectedIndex != -1) {
               if (selectedIndex == 1) {
                  GameSettings.continueGame = true;
               } else if (selectedIndex == 0) {
                  GameSettings.continueGame = false;
               }

               nextState = 3;
               break;
            }

            if ((keysPressed & 64) != 0) {
               showMenu(this.mainMenu, 0);
               TextPanel.selectItem(0);
               menuMode = 0;
            }
            break;
         // Moving the selection alone saves nothing; a choice counts only together with bit 16 or
         // 32.
         case 6:
            if ((keysPressed & 64) != 0) {
               wantsExit = true;
            }

            if (selectedIndex != -1 && ((keysPressed & 32) != 0 || (keysPressed & 16) != 0)) {
               if (selectedIndex == 0) {
                  GameSettings.autoFire = false;
               } else {
                  GameSettings.autoFire = true;
               }

               Draw.saveSettings();
               wantsExit = true;
            }

            if (wantsExit) {
               menuMode = 1;
               TextPanel.releaseItems();
               showMenu(this.optionsMenu, 0);
            }
            break;
         case 7:
            // Mask 48 means bit 16 or 32 accepts sound; bit 64 declines it. Either way the main
            // menu opens.
            if ((keysPressed & 48) != 0) {
               popSoftKeys();
               GameSettings.soundOn = true;
               Draw.playSound(21, true);
               showMenu(this.mainMenu, 0);
               menuMode = 0;
               pushSoftKeys((byte)6);
            } else if ((keysPressed & 64) != 0) {
               popSoftKeys();
               GameSettings.soundOn = false;
               showMenu(this.mainMenu, 0);
               menuMode = 0;
               pushSoftKeys((byte)6);
            }
         }
      }

      return nextState;
   }

   /**
    * Soft-key set 4 shows only the right arrow during play.
    */
   public void enterGame() {
      this.subState = 0;
      pushSoftKeys((byte)4);
   }

   public void leaveGame() {
      popSoftKeys();
   }

   public void paintGame(Graphics g) {
      if (this.subState == 1) {
         GameSettings.clearScreen(g, 0, 0, 0);
         TextPanel.paint(g);
      } else {
         GameSettings.clearScreen(g, 0, 0, 0);
      }
   }

   /**
    * Only the text sub-screen takes input. Bit 16 or 32 returns 4, which leads back to the menu;
    * bit 64 closes the text.
    */
   public byte updateGame() {
      if (this.subState == 1) {
         TextPanel.scroll(keysPressed, frameDelta);
         if ((keysPressed & 32) != 0 || (keysPressed & 16) != 0) {
            popSoftKeys();
            TextPanel.clearText();
            return 4;
         }

         if ((keysPressed & 64) != 0) {
            popSoftKeys();
            TextPanel.clearText();
            this.subState = 0;
         }
      }

      return 0;
   }

   static {
      // Ten slots, matching the depth limit in pushSoftKeys.
      softKeyStack = new byte[10];
      font = GameSettings.defaultFont;
      menuMode = 0;
      firstRun = true;
      // Six icons, one for each '^' expected in the help text, in order.
      helpIcons = new int[]{96, 102, 100, 104, 98, 106};
      cheatCode = new String[]{"123"};
      cheatActive = false;
      // -1 until a '*' press starts typing a code.
      cheatIndex = -1;
   }

   /**
    * Gives the ASCII character of a digit, '#' or '*', and a space for any other key, so those
    * keys never match a code character.
    */
   private static char keyCodeToChar(int keyCode) {
      byte c = 32;
      switch(keyCode) {
      case KEY_NUM0:
         c = 48;
         break;
      case KEY_NUM1:
         c = 49;
         break;
      case KEY_NUM2:
         c = 50;
         break;
      case KEY_NUM3:
         c = 51;
         break;
      case KEY_NUM4:
         c = 52;
         break;
      case KEY_NUM5:
         c = 53;
         break;
      case KEY_NUM6:
         c = 54;
         break;
      case KEY_NUM7:
         c = 55;
         break;
      case KEY_NUM8:
         c = 56;
         break;
      case KEY_NUM9:
         c = 57;
         break;
      case KEY_POUND:
         c = 35;
         break;
      case KEY_STAR:
         c = 42;
      }

      return (char)c;
   }
}
