/*
 * Plays levels in the emulator and checks the fight rules through the game's live objects:
 * breaking and scoring asteroids, the Krystaloid, bonuses and power shots, the bomb, energy, lives
 * and the HUD, the end of a level and the wrapping world. Each test starts a game with InGame.play
 * and empties the world with clearWorld. It then places sprites, fires or presses keys, and waits
 * for the result with Emulator.waitFor. Where several values are read or set together, the test
 * holds the game object's lock.
 */
import java.util.Arrays;
import java.util.Vector;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

// Shots and asteroids, the Krystaloid, bonuses, the bomb, energy and lives, the end of a level
public class FightTest {
   /**
    * The live bullets vector is polled, so this returns once every shot has hit something or left
    * the screen.
    */
   private static void waitForShotsToEnd() throws Exception {
      final Vector bullets = InGame.list("bullets");
      Emulator.waitFor("the shots to hit or leave", () -> bullets.isEmpty());
   }

   @Test
   public void shotsBreakBigAsteroidsIntoMediumOnesAndThoseIntoSmallOnesAndScore() throws Exception {
      InGame.play();
      InGame.clearWorld();
      InGame.dice(100); // no bonuses
      Vector entities = InGame.list("entities");
      Actor target = InGame.asteroid(0, 88, 15);
      Actor aside = InGame.asteroid(2, 160, 180);
      // These are the running scores: 50 for the big asteroid, then 100 more for a medium one and
      // 200 more for a small one.
      int[] scores = {50, 150, 350};
      for(int kind = 0; kind < 3; kind++) {
         InGame.fire(Emulator.FIRE);
         waitForShotsToEnd();
         synchronized(InGame.game()) {
            assertTrue("a shot hits only what is in its way", entities.contains(aside));
            assertFalse(entities.contains(target));
            assertEquals(scores[kind], InGame.ship().score);
            // The 4 counts aside, the two new pieces and the one entity clearWorld keeps. Once the
            // small asteroid breaks, only aside and that entity are left.
            assertEquals(kind < 2 ? 4 : 2, entities.size());
            if(kind < 2) {
               assertEquals(2, InGame.count(kind + 1));
               // Pieces are appended at the end and start within 5 pixels of their parent.
               Actor piece = (Actor)entities.lastElement();
               assertTrue(Math.abs(piece.x - target.x) <= 5 && Math.abs(piece.y - target.y) <= 5);
               entities.removeElement(aside);
               // Once the old aside is removed, the first new piece sits second from the end and
               // becomes the next aside, while the last piece becomes the next target.
               aside = (Actor)entities.elementAt(entities.size() - 2);
               target = piece;
               InGame.show(aside, 160, 180);
               InGame.show(target, 88, 30);
            }
         }
      }
      // at level 3, asteroids break into four pieces worth three times as much
      InGame.ship().level = 3;
      target = InGame.asteroid(0, 88, 15);
      InGame.fire(Emulator.FIRE);
      waitForShotsToEnd();
      assertEquals(4, InGame.count(1));
      // The earlier hits left the score at 350. A big asteroid at level 3 adds 150 instead of 50,
      // and each of its pieces is worth 300 instead of 100.
      assertEquals(350 + 150, InGame.ship().score);
      assertEquals(300, ((Actor)entities.lastElement()).scoreValue);
   }

   @Test
   public void theKrystaloidSpawnsAsteroidsUntilShotDownThenBlowsUpWhileTheScreenShakes() throws Exception {
      InGame.play();
      final Actor krystaloid = InGame.clearWorld();
      GameScreen game = InGame.game();
      final Vector entities = InGame.list("entities");
      synchronized(game) {
         // Setting lastSpawnTime one spawnInterval back makes a spawn due at once instead of after
         // a full interval.
         Emulator.set(game, "lastSpawnTime", InGame.get("gameTime") - InGame.get("spawnInterval"));
      }
      Emulator.waitFor("an asteroid from the Krystaloid", () -> entities.size() == 2);
      synchronized(game) {
         Actor asteroid = (Actor)entities.lastElement();
         assertEquals(0, asteroid.kind);
         // The new asteroid is big (kind 0) and appears within 30 pixels of the Krystaloid's
         // centre.
         assertTrue(Math.abs(asteroid.centerX - krystaloid.centerX) < 30 && Math.abs(asteroid.centerY - krystaloid.centerY) < 30);
         // one asteroid left far away, so that the level goes on
         InGame.put(asteroid, krystaloid.x, krystaloid.y);
         InGame.show(krystaloid, 88, 0);
      }
      InGame.fire(Emulator.FIRE);
      waitForShotsToEnd();
      assertEquals("its power bar goes down", 100 + 10 - 1, krystaloid.health);
      synchronized(game) {
         // With health 1, the next shot is the one that brings it down.
         krystaloid.health = 1;
      }
      InGame.fire(Emulator.FIRE);
      Emulator.waitFor("its end", () -> (Boolean)Emulator.get(InGame.game(), "krystaloidExploding"));
      synchronized(game) {
         assertTrue(entities.contains(krystaloid));
         assertEquals(2500, InGame.ship().score);
         assertTrue(InGame.get("shakeTimer") > 0);
      }
      InGame.fastClock(true);
      Emulator.waitFor("it to be gone", () -> !entities.contains(krystaloid));
      // The Krystaloid leaves the list only after more than 3000 ms of game time from the start of
      // its explosion, and the game then drops its reference too.
      assertTrue(InGame.get("gameTime") - InGame.get("explosionStartTime") > 3000);
      assertNull(Emulator.get(game, "krystaloid"));
   }

   @Test
   public void destroyedAsteroidsDropBonusesThatTheShipPicksUp() throws Exception {
      InGame.play();
      InGame.clearWorld();
      final Player2 ship = InGame.ship();
      final Vector entities = InGame.list("entities");
      InGame.dice(23); // a bomb
      Actor asteroid = InGame.asteroid(2, 88, 30);
      InGame.fire(Emulator.FIRE);
      Emulator.waitFor("a bonus", () -> entities.lastElement() instanceof Particle);
      Particle bomb = (Particle)entities.lastElement();
      assertEquals(2, bomb.kind);
      // The bonus appears within 3 pixels of where the asteroid was.
      assertTrue(Math.abs(bomb.x - asteroid.x) <= 3 && Math.abs(bomb.y - asteroid.y) <= 3);
      int lives = Player2.lives;
      synchronized(InGame.game()) {
         // Energy is lowered to 40, so the 100 checked later shows that a pickup refilled it.
         ship.health = 40;
         InGame.show(bomb, 78, 100);
         int[] rolls = {0, 9, 31, 42, 49}; // gun, points, teleport, shield, life
         for(int i = 0; i < rolls.length; i++) {
            InGame.bonus(rolls[i]);
         }
      }
      Emulator.waitFor("the ship to pick them up", () -> entities.size() == 1);
      assertTrue(ship.hasBomb && ship.hasTeleport);
      assertEquals(100, ship.health);
      assertEquals(lives + 1, Player2.lives);
      assertEquals(200 + 1000 + 5 * 10, ship.score);
      // One gun bonus raises the gun from its first stage to the second, as the next test also
      // shows.
      assertEquals(2, (int)(Integer)Emulator.get(ship, "gunLevel"));
   }

   @Test
   public void gunBonusesGiveThreeGunStagesThenPowerShotsThatPassThroughForAWhile() throws Exception {
      InGame.play();
      InGame.clearWorld();
      final Vector entities = InGame.list("entities");
      final Vector bullets = InGame.list("bullets");
      // Each stage fires once to check that damage equals the stage, then takes a gun bonus. The
      // bonus after the third stage gives 150 power shots.
      for(int stage = 1; stage <= 3; stage++) {
         InGame.fire(Emulator.FIRE);
         assertEquals(stage, ((Bullet)bullets.lastElement()).damage);
         final Particle gun = InGame.bonus(0);
         Emulator.waitFor("the gun", () -> !entities.contains(gun));
      }
      assertEquals(150, Bullet.powerShots);
      // Leaving one power shot makes the next shot the last one, which the Bullet constructor
      // counts down to 0.
      Bullet.powerShots = 1;
      waitForShotsToEnd();
      InGame.dice(100);
      // Both asteroids must fall to one power shot, so the shot has to pass through the nearer one
      // and reach the farther one.
      Actor near = InGame.asteroid(2, 88, 66);
      Actor far = InGame.asteroid(2, 88, 18);
      InGame.fire(Emulator.FIRE);
      assertEquals("the last power shot", 0, Bullet.powerShots);
      waitForShotsToEnd();
      assertFalse("a power shot passes through", entities.contains(near) || entities.contains(far));
      InGame.fire(Emulator.FIRE);
      Bullet bullet = (Bullet)bullets.lastElement();
      assertTrue("power shots over: back to the third gun", bullet.type == 3 && bullet.damage == 3);
   }

   @Test
   public void theBombExplodesAfterTwoSecondsAndDestroysWhatIsNearTheShipIncluded() throws Exception {
      InGame.play();
      InGame.clearWorld();
      InGame.fastClock(true);
      final Vector entities = InGame.list("entities");
      final int lives = Player2.lives;
      InGame.ship().hasBomb = true;
      // With hasBomb set, '#' lays the bomb, which shows up as the second entity.
      Emulator.press('#');
      Emulator.waitFor("the bomb", () -> entities.size() == 2);
      Actor right;
      Actor far;
      int laid;
      synchronized(InGame.game()) {
         Particle bomb = (Particle)entities.lastElement();
         laid = (Integer)Emulator.get(bomb, "startTime");
         right = InGame.asteroid(2, 0, 0);
         // One asteroid is 20 pixels from the bomb's centre on each axis and one is 150 pixels
         // away along x, so only the first is inside the blast.
         InGame.put(right, bomb.centerX + 20, bomb.centerY + 20);
         far = InGame.asteroid(2, 0, 0);
         InGame.put(far, bomb.centerX + 150, bomb.centerY + 20);
      }
      final Actor near = right;
      Emulator.waitFor("the blast", () -> !entities.contains(near));
      assertTrue(InGame.get("gameTime") - laid > 2000);
      // The ship lies inside the blast too, so it costs a life.
      Emulator.waitFor("the ship's loss", () -> Player2.lives == lives - 1);
      assertTrue(entities.contains(far));
   }

   @Test
   public void theShipLosesEnergyWhenHitAndALifeWhenItIsGoneAndIsSafeAfterEachStartAsTheHudShows() throws Exception {
      InGame.play();
      InGame.clearWorld();
      final Player2 ship = InGame.ship();
      synchronized(InGame.game()) {
         // Each HUD value is set on its own and must change the drawn frame from base. With all of
         // them reset, the frame must equal base again.
         int[] base = InGame.frame();
         ship.score = 12345;
         assertShown("the score", base);
         ship.score = 0;
         Player2.lives = 3;
         assertShown("the lives", base);
         Player2.lives = 2;
         ship.health = 50;
         assertShown("the energy", base);
         ship.health = 100;
         ship.hasBomb = true;
         assertShown("the bomb", base);
         ship.hasBomb = false;
         ship.hasTeleport = true;
         assertShown("the teleport", base);
         ship.hasTeleport = false;
         assertTrue(Arrays.equals(base, InGame.frame()));
      }
      InGame.fastClock(true);
      InGame.asteroid(0, 88, 110);
      assertSafeWhileBlinking();
      Emulator.waitFor("hits", () -> ship.health <= 100 - 2 * 3);
      synchronized(InGame.game()) {
         // With energy at 3, the next hit uses it up and costs a life, after which energy is back
         // at 100.
         ship.health = 3;
      }
      Emulator.waitFor("a life lost", () -> Player2.lives == 1);
      assertEquals(100, ship.health);
      assertSafeWhileBlinking();
   }

   private static void assertShown(String what, int[] base) {
      assertFalse(what + " shows", Arrays.equals(base, InGame.frame()));
   }

   /**
    * While the ship blinks it is not vulnerable, and its energy must stay at 100 until the
    * blinking ends. After that, a hit must get through.
    */
   private static void assertSafeWhileBlinking() throws Exception {
      final Player2 ship = InGame.ship();
      Emulator.waitFor("the end of the blinking", () -> {
         synchronized(InGame.game()) {
            assertTrue(ship.vulnerable || ship.health == 100);
            return ship.vulnerable;
         }
      });
      Emulator.waitFor("a hit", () -> ship.health < 100);
   }

   @Test
   public void whenAllIsShotTheTimeBonusCountsAndTheNextLevelBringsMoreAndFasterAsteroids() throws Exception {
      InGame.play();
      Actor krystaloid = InGame.clearWorld();
      GameScreen game = InGame.game();
      InGame.dice(100); // no bonus
      Actor last;
      synchronized(game) {
         // Removing the Krystaloid and the game's reference to it leaves one small asteroid as the
         // last thing to shoot.
         InGame.list("entities").removeElement(krystaloid);
         Emulator.set(game, "krystaloid", null);
         last = InGame.asteroid(2, 88, 30);
         InGame.ship().level = 7;
      }
      final int start = InGame.get("gameTime");
      // Waiting 200 ms of game time checks that the level does not end while an asteroid is left.
      Emulator.waitFor("a while", () -> InGame.get("gameTime") - start > 200);
      assertEquals("an asteroid left", 1, InGame.get("gameState"));
      InGame.fire(Emulator.FIRE);
      InGame.waitForState(4);
      synchronized(game) {
         int bonus = InGame.ship().score - last.scoreValue;
         assertTrue(bonus > 100000);
         // The bonus is timeLeft rounded down to whole seconds and multiplied by 1000, so 123456
         // ms left gives 123000 points.
         assertEquals(InGame.get("timeLeft") / 1000 * 1000, bonus);
         InGame.dice(-1);
      }
      InGame.fastClock(true);
      InGame.waitForState(2);
      synchronized(game) {
         assertEquals(8, InGame.ship().level);
         Vector entities = InGame.list("entities");
         // Level 8 starts with 13 asteroids plus one other entity, the first one, which the speed
         // loop skips.
         assertEquals(1 + 13, entities.size());
         int speeds = 0;
         for(int i = 1; i < entities.size(); i++) {
            Actor asteroid = (Actor)entities.elementAt(i);
            speeds += Math.abs(asteroid.speedX) + Math.abs(asteroid.speedY);
         }
         // The mean of |speedX| + |speedY| must exceed 65536 + 8192, which is 1.125 pixels per
         // step in 16.16 fixed point.
         assertTrue("faster than any at level 1", speeds / 13 > 65536 + 8192);
      }
   }

   @Test
   public void theWorldWrapsAroundSoThatItsEdgesMeetOnTheScreen() throws Exception {
      InGame.play();
      InGame.clearWorld();
      GameScreen game = InGame.game();
      final Player2 ship = game.player2;
      final Actor right;
      Actor above;
      final int x;
      int drawX;
      int drawY;
      synchronized(game) {
         right = InGame.asteroid(2, 60, 160);
         // 3 << 16 is 3 pixels per step in 16.16, so the asteroid soon crosses the right edge.
         right.speedX = 3 << 16;
         above = InGame.asteroid(2, 88, 20);
         x = right.x;
         drawX = right.drawX;
         drawY = above.drawY;
      }
      assertTrue(x > game.worldWidth - 50 && ship.y == 0);
      Emulator.waitFor("the asteroid past the right edge", () -> right.x < x);
      synchronized(game) {
         // Wrapping makes x drop by worldWidth, yet the screen position moves on by the distance
         // travelled, right.x + worldWidth - x.
         assertEquals(right.x + game.worldWidth - x, right.drawX - drawX);
      }
      // Holding '2' moves the ship up past the top edge, so its y wraps into the lower half of the
      // world.
      InGame.hold('2', "the ship past the top edge", () -> ship.y > game.worldHeight / 2);
      synchronized(game) {
         // The camera follows the ship across the edge, so the asteroid above moves down on screen
         // by worldHeight - ship.y.
         assertEquals(game.worldHeight - ship.y, above.drawY - drawY);
      }
   }
}
