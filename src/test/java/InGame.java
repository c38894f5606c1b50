import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Image;

/**
 * Plays Krystaloids for the gameplay tests. A tick of the game loop holds the
 * canvas's lock (MainCanvas.updateState is synchronized), so a test arranges
 * the world between two ticks inside synchronized(InGame.game()).
 */
final class InGame {
   /**
    * The running canvas must be the GameScreen; any other canvas fails the cast.
    */
   static GameScreen game() {
      return (GameScreen)MainCanvas.instance;
   }

   static Player2 ship() {
      return game().player2;
   }

   // an int field of the game, such as "gameState", "gameTime", "timeLeft"
   static int get(String name) throws Exception {
      // The field must hold an int; anything else fails the cast.
      return (Integer)Emulator.get(game(), name);
   }

   // "entities" (asteroids, the Krystaloid, bonuses, the bomb), "bullets" or "effects"
   static Vector list(String name) throws Exception {
      return (Vector)Emulator.get(game(), name);
   }

   // a fresh Kry at its main menu, as it is with nothing saved
   static void toMainMenu() throws Exception {
      // These are static and carry over from test to test, so each is reset before the menu
      // appears.
      GameSettings.level = 1;
      GameSettings.savedScore = 0;
      GameSettings.nextLifeScore = 0;
      GameSettings.autoFire = false;
      for(int i = 0; i < 3; i++) {
         GameSettings.highScores[i] = 0;
      }
      MainCanvas.cheatActive = false;
      Bullet.powerShots = 0;
      Emulator.toMainMenu();
   }

   // from Kry's start, Play, until level 1 is played
   static void play() throws Exception {
      toMainMenu();
      Emulator.choose(0);
      skipLevelTitle();
   }

   // waits out "Level N" on a quicker clock
   static void skipLevelTitle() throws Exception {
      // The title is awaited at the normal clock; the quick clock then runs only the title, and
      // play goes back to 20 ms a tick.
      waitForState(2);
      fastClock(true);
      waitForState(1);
      fastClock(false);
   }

   // after at least one tick in that game state
   static void waitForState(final int gameState) throws Exception {
      Emulator.waitFor("game state " + gameState, () -> {
         // The three values are read under the lock, so they come from one tick and not from
         // either side of it.
         synchronized(game()) {
            return Emulator.state() == 3 && get("gameState") == gameState && get("gameTime") > 0;
         }
      });
   }

   // the game's clock moves 20 ms a tick (50 ms); 100 makes its timers run five times quicker
   static void fastClock(boolean fast) throws Exception {
      Emulator.set(game(), "timeStep", fast ? 100 : 20);
   }

   // every random number of the game is value from now on; -1: random again
   static void dice(final int value) throws Exception {
      // Only nextInt() is fixed; the value stays until dice(-1) is called, not just for the next
      // roll.
      Emulator.set(game(), "random", value < 0 ? new Random() : new Random() {
         public int nextInt() {
            return value;
         }
      });
   }

   // the Krystaloid alone and still, far from the ship; no shots or effects
   static Actor clearWorld() throws Exception {
      synchronized(game()) {
         Vector entities = list("entities");
         // Element 0 is taken as the Krystaloid; an empty list, or another sprite first, fails
         // here.
         Actor krystaloid = (Actor)entities.elementAt(0);
         entities.removeAllElements();
         entities.addElement(krystaloid);
         list("bullets").removeAllElements();
         list("effects").removeAllElements();
         // Half a world away from the ship on both axes.
         put(krystaloid, ship().x + game().worldWidth / 2, ship().y + game().worldHeight / 2);
         return krystaloid;
      }
   }

   // stops the sprite at world position x, y (its top left)
   static void put(Sprite sprite, int x, int y) throws Exception {
      sprite.speedX = 0;
      sprite.speedY = 0;
      // Positions are 16.16 fixed point: 88 becomes 88 << 16 = 5767168, so x and y must stay
      // within plus or minus 32767.
      sprite.fixedX = x << 16;
      sprite.fixedY = y << 16;
      sprite.animate(get("gameTime"), game());
   }

   // stops the sprite with its centre at screen point x, y; the ship's centre is 88, 110
   static void show(Sprite sprite, int x, int y) throws Exception {
      // A sprite 16 pixels wide shown at x 88 gets its left edge at cameraX + 80.
      put(sprite, game().cameraX + x - sprite.width / 2, game().cameraY + y - sprite.height / 2);
   }

   // a still asteroid as the game makes them, kind 0 big, 1 medium, 2 small, centred at screen point x, y
   static Actor asteroid(int kind, int x, int y) throws Exception {
      synchronized(game()) {
         // The kind goes as a byte so the reflective call matches the method's parameter; the new
         // asteroid is the list's last element and is moved from 0, 0 by show.
         Emulator.call(game(), "spawnAt", (byte)kind, 0, 0, get("gameTime"));
         Actor asteroid = (Actor)list("entities").lastElement();
         show(asteroid, x, y);
         return asteroid;
      }
   }

   // the bonus a destroyed asteroid drops for a roll of the dice (0 gun, 9 points, 23 bomb,
   // 31 teleport, 42 shield, 49 life), laid on the ship
   static Particle bonus(int roll) throws Exception {
      synchronized(game()) {
         // The roll stays fixed after this returns; every later random number is the same until
         // dice(-1).
         dice(roll);
         Emulator.call(game(), "spawnDrop", ship());
         Particle bonus = (Particle)list("entities").lastElement();
         show(bonus, 78, 100);
         return bonus;
      }
   }

   // holds the key until the condition holds
   static void hold(int key, String what, Emulator.Condition condition) throws Exception {
      MainCanvas.instance.keyPressed(key);
      // The key is released even when the wait fails, so a timed-out test leaves no key held for
      // the next one.
      try {
         Emulator.waitFor(what, condition);
      } finally {
         MainCanvas.instance.keyReleased(key);
      }
   }

   static int lastShot() throws Exception {
      return (Integer)Emulator.get(ship(), "lastFireTime");
   }

   // holds the key until the ship shoots once
   static void fire(int key) throws Exception {
      final int before = lastShot();
      // A shot shows as a new lastFireTime, however many bullets are on screen.
      hold(key, "a shot", () -> lastShot() != before);
   }

   /**
    * Only Actors count; Particles such as bonuses and the bomb never do.
    */
   static int count(int kind) throws Exception {
      synchronized(game()) {
         Vector entities = list("entities");
         int n = 0;
         for(int i = 0; i < entities.size(); i++) {
            Object sprite = entities.elementAt(i);
            if(sprite instanceof Actor && ((Actor)sprite).kind == kind) {
               n++;
            }
         }
         return n;
      }
   }

   // the picture the canvas paints now, as RGB values
   static int[] frame() {
      int width = game().getWidth();
      int height = game().getHeight();
      Image image = Image.createImage(width, height);
      // Painting under the lock gives a picture of one state between two ticks.
      synchronized(game()) {
         game().paint(image.getGraphics());
      }
      int[] rgb = new int[width * height];
      image.getRGB(rgb, 0, width, 0, 0, width, height);
      return rgb;
   }
}
