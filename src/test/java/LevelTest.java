/*
 * Exercises the main menu's moving background, the start of level 1, the keys used in play
 * (turning, thrust and brake, firing, bomb, teleport, map), the question asked when leaving, and
 * the cheat code. Tests reach play through InGame.play and, for most of them, empty the world with
 * InGame.clearWorld so that only the Krystaloid is left, far from the ship. Keys go in through
 * Emulator.press or InGame.hold, and the results are read from the ship and the game's fields,
 * often after a span of game time has passed. thrustThenBrake and typeCheat are steps shared by
 * the key tests.
 */
import java.util.Vector;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

// The menu's background, a level's start and its keys, leaving a game, the cheat
public class LevelTest {
   @Test
   public void asteroidsAndAKrystaloidDriftBehindTheMainMenu() throws Exception {
      InGame.toMainMenu();
      final Vector entities = InGame.list("entities");
      final int[] start = new int[14];
      synchronized(InGame.game()) {
         // Index 0 is the Krystaloid (kind 3) and the other six are asteroids of kinds 0 to 2; the
         // start positions are taken under the lock, so all fourteen values come from the same
         // tick.
         assertEquals(7, entities.size());
         for(int i = 0; i < 7; i++) {
            Actor actor = (Actor)entities.elementAt(i);
            assertTrue(i == 0 ? actor.kind == 3 : actor.kind <= 2);
            start[2 * i] = actor.fixedX;
            start[2 * i + 1] = actor.fixedY;
         }
      }
      // Passes only once every actor has left its recorded fixed-point position, so a single actor
      // standing still keeps the test waiting.
      Emulator.waitFor("all of them to move", () -> {
         for(int i = 0; i < 7; i++) {
            Actor actor = (Actor)entities.elementAt(i);
            if(actor.fixedX == start[2 * i] && actor.fixedY == start[2 * i + 1]) {
               return false;
            }
         }
         return true;
      });
   }

   @Test
   public void playShowsLevelOneThenPlaysItWithTheKrystaloidAndSixAsteroids() throws Exception {
      InGame.toMainMenu();
      Emulator.choose(0);
      // State 2 is the level title; while it shows, the level is already built, with the
      // Krystaloid first and six big (kind 0) asteroids.
      InGame.waitForState(2);
      final Actor krystaloid;
      synchronized(InGame.game()) {
         assertEquals(1, InGame.ship().level);
         assertTrue(InGame.get("startTime") > 0);
         Vector entities = InGame.list("entities");
         krystaloid = (Actor)entities.elementAt(0);
         assertEquals(3, krystaloid.kind);
         assertEquals(6, InGame.count(0));
         assertEquals(7, entities.size());
      }
      final int x = krystaloid.fixedX;
      // In state 1 the level is played, and a change in the Krystaloid's x shows that the world
      // moves.
      InGame.waitForState(1);
      Emulator.waitFor("the Krystaloid to move", () -> krystaloid.fixedX != x);
   }

   @Test
   public void fourSixAndTheArrowsTurnTwoAndUpThrustEightAndDownBrake() throws Exception {
      InGame.play();
      InGame.clearWorld();
      final Player2 ship = InGame.ship();
      // Left keys step the heading down and right keys step it up, wrapping within 0 to 7: from 0,
      // LEFT gives 7, '4' gives 6, RIGHT gives 7, '6' wraps to 0, then 1, RIGHT gives 2 and '4'
      // gives 1.
      int[] keys = {Emulator.LEFT, '4', Emulator.RIGHT, '6', '6', Emulator.RIGHT, '4'};
      final int[] headings = {7, 6, 7, 0, 1, 2, 1};
      for(int i = 0; i < keys.length; i++) {
         Emulator.press(keys[i]);
         final int heading = headings[i];
         Emulator.waitFor("heading " + heading, () -> ship.direction == heading);
      }
      // At heading 1 the ship thrusts with '2' (speedX turns positive, as thrustThenBrake checks)
      // and brakes with DOWN; LEFT then turns it to 0, straight up, for the other pair of keys.
      thrustThenBrake('2', Emulator.DOWN);
      Emulator.press(Emulator.LEFT);
      Emulator.waitFor("heading 0", () -> ship.direction == 0);
      int y = ship.y;
      thrustThenBrake(Emulator.UP, '8');
      // Flying straight up never adds sideways speed, so speedX stays 0 while y changes.
      assertEquals(0, ship.speedX);
      assertNotEquals(y, ship.y);
   }

   // thrusts until the ship flies 3 pixels a tick, then brakes: it stops far sooner than by drifting
   private static void thrustThenBrake(int thrust, int brake) throws Exception {
      final Player2 ship = InGame.ship();
      // 3 << 16 is 3 pixels a tick in the 16.16 fixed point the sprites use, the same shift put
      // applies to positions.
      InGame.hold(thrust, "speed", () -> Math.abs(ship.speedX) + Math.abs(ship.speedY) >= 3 << 16);
      assertTrue(ship.direction == 0 ? ship.speedY < 0 && ship.speedX == 0 : ship.speedX > 0);
      int braking = InGame.get("gameTime");
      InGame.hold(brake, "a stop", () -> ship.speedX == 0 && ship.speedY == 0);
      // The limit is 25 ticks of 20 ms, so braking must stop the ship in under 500 ms of game
      // time.
      assertTrue(InGame.get("gameTime") - braking < 25 * 20);
   }

   @Test
   public void zeroFiveAndFireShootAheadHeldKeepShootingAutoFireNeedsNoKey() throws Exception {
      InGame.play();
      InGame.clearWorld();
      // The quick clock makes the one-second wait below pass sooner.
      InGame.fastClock(true);
      InGame.fire(Emulator.FIRE);
      Bullet bullet = (Bullet)InGame.list("bullets").lastElement();
      assertTrue(bullet.speedX == 0 && bullet.speedY < 0);
      InGame.fire('5');
      // shots[0] holds the last fire time seen and shots[1] counts its changes; the array lets the
      // lambda update both while '0' stays held until three more shots are fired.
      final int[] shots = {InGame.lastShot(), 0};
      InGame.hold('0', "three shots", () -> {
         if(InGame.lastShot() != shots[0]) {
            shots[0] = InGame.lastShot();
            shots[1]++;
         }
         return shots[1] == 3;
      });
      final int last = InGame.lastShot();
      final int start = InGame.get("gameTime");
      // A second of game time with no key pressed and autoFire off must bring no shot; with
      // autoFire on, a shot follows without any key.
      Emulator.waitFor("a second", () -> InGame.get("gameTime") - start > 1000);
      assertEquals("no key, no shot", last, InGame.lastShot());
      GameSettings.autoFire = true;
      Emulator.waitFor("an automatic shot", () -> InGame.lastShot() != last);
      GameSettings.autoFire = false;
   }

   @Test
   public void hashLaysAPickedUpBombStarTeleportsNineShowsOrHidesTheMap() throws Exception {
      InGame.play();
      InGame.clearWorld();
      final Player2 ship = InGame.ship();
      final Vector entities = InGame.list("entities");
      // Nothing has been picked up, so '#' and '*' do nothing: after a tick the list still holds
      // only the Krystaloid, and the ship is still at 0, 0.
      Emulator.press('#');
      Emulator.press('*');
      int start = InGame.get("gameTime");
      Emulator.waitFor("a tick", () -> InGame.get("gameTime") > start);
      assertEquals("no bomb nor teleport picked up", 1, entities.size());
      assertTrue(ship.x == 0 && ship.y == 0);
      synchronized(InGame.game()) {
         ship.hasBomb = true;
         ship.hasTeleport = true;
      }
      Emulator.press('#');
      // With both flags set, '#' lays a bomb particle of kind 7 at the ship's position and clears
      // hasBomb; '*' clears hasTeleport and moves the ship away from 0, 0.
      Emulator.waitFor("the bomb", () -> entities.size() == 2);
      Particle bomb = (Particle)entities.lastElement();
      assertEquals(7, bomb.kind);
      assertTrue(bomb.x == ship.x && bomb.y == ship.y && !ship.hasBomb);
      Emulator.press('*');
      Emulator.waitFor("the teleport", () -> !ship.hasTeleport);
      assertTrue(ship.x != 0 || ship.y != 0);
      // The map starts shown, so the first '9' hides it and the second shows it again.
      Emulator.press('9');
      Emulator.waitFor("no map", () -> !(Boolean)Emulator.get(InGame.game(), "showMinimap"));
      Emulator.press('9');
      Emulator.waitFor("the map", () -> (Boolean)Emulator.get(InGame.game(), "showMinimap"));
   }

   @Test
   public void theRightSoftKeyAsksFirstRightSoftKeyPlaysOnLeftSoftKeyGoesToTheMainMenu() throws Exception {
      InGame.play();
      // While the question is open the game clock stands still: gameTime doesn't move over 300 ms
      // of real time. Pressing the right soft key again closes it and play goes on in state 1; the
      // left soft key leaves for the main menu instead.
      Emulator.press(Emulator.SOFT_RIGHT);
      Emulator.waitFor("the question", () -> GameScreen.menuOpen);
      int asked = InGame.get("gameTime");
      Thread.sleep(300);
      assertEquals("play waits for the answer", asked, InGame.get("gameTime"));
      Emulator.press(Emulator.SOFT_RIGHT);
      Emulator.waitFor("play again", () -> !GameScreen.menuOpen && InGame.get("gameTime") > asked);
      assertEquals(1, InGame.get("gameState"));
      Emulator.press(Emulator.SOFT_RIGHT);
      Emulator.waitFor("the question", () -> GameScreen.menuOpen);
      Emulator.press(Emulator.SOFT_LEFT);
      Emulator.waitForMainMenu();
   }

   @Test
   public void starOneTwoThreeMakesTheShipSafeAndAgainEndsIt() throws Exception {
      InGame.play();
      InGame.clearWorld();
      InGame.fastClock(true);
      final Player2 ship = InGame.ship();
      // The ship can't be hurt while it blinks at the start, so the test waits until vulnerable is
      // set, so that only the cheat can explain the full health below.
      Emulator.waitFor("the end of the start's blinking", () -> ship.vulnerable);
      typeCheat();
      assertTrue(MainCanvas.cheatActive);
      synchronized(InGame.game()) {
         // Setting speedY to 0 keeps the ship under the big asteroid laid on its centre; health
         // must still be 100 after a second of game time. Once the code is typed again, the same
         // asteroid lowers health.
         ship.speedY = 0;
         InGame.asteroid(0, 88, 110);
      }
      final int start = InGame.get("gameTime");
      Emulator.waitFor("a second", () -> InGame.get("gameTime") - start > 1000);
      assertEquals(100, ship.health);
      typeCheat();
      assertFalse(MainCanvas.cheatActive);
      Emulator.waitFor("harm", () -> ship.health < 100);
   }

   /**
    * Typing '*', '1', '2', '3' toggles MainCanvas.cheatActive: the first call in the test sets it
    * and the second clears it.
    */
   private static void typeCheat() throws Exception {
      Emulator.press('*');
      Emulator.press('1');
      Emulator.press('2');
      Emulator.press('3');
   }
}
