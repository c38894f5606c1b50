/*
 * Checks how a game of Kry ends and what it leaves behind: losing the last life, the three high
 * scores, extra lives earned by points, and the saved level and score offered on the next start.
 * Every test begins at the main menu through InGame.toMainMenu, directly or through InGame.play,
 * which zeroes the settings, so no test depends on another's scores. Changes to the world are made
 * inside synchronized(InGame.game()) so they land between two ticks of the game loop. quit and
 * setHighScores are steps the tests share.
 */
import java.util.Vector;

import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

// Lives and game over, the high scores, the saved game
public class GameEndTest {
   // the right soft key, then yes (left soft key): back to the main menu
   private static void quit() throws Exception {
      // The two presses are ordered by the wait on GameScreen.menuOpen: the left soft key is sent
      // only once the question is showing, and it answers yes.
      Emulator.press(Emulator.SOFT_RIGHT);
      Emulator.waitFor("the question", () -> GameScreen.menuOpen);
      Emulator.press(Emulator.SOFT_LEFT);
      Emulator.waitForMainMenu();
   }

   /**
    * Writes the shared static array directly, best score first, which is the order the assertions
    * compare against.
    */
   private static void setHighScores(int first, int second, int third) {
      GameSettings.highScores[0] = first;
      GameSettings.highScores[1] = second;
      GameSettings.highScores[2] = third;
   }

   @Test
   public void withNoLifeLeftTheGameIsOverThenTheSoftKeyGoesToTheMenuAndTheScoreIntoTheHighScores() throws Exception {
      InGame.play();
      InGame.clearWorld();
      // On the quick clock the 1000 ms of game time waited below passes in about a fifth of the
      // real time.
      InGame.fastClock(true);
      setHighScores(5000, 3000, 1000);
      // With no lives left and health 3, a big asteroid laid on the ship's centre (88, 110 on
      // screen) ends the game; the lock keeps a tick from seeing the changes half made.
      synchronized(InGame.game()) {
         Player2.lives = 0;
         InGame.ship().score = 4000;
         InGame.ship().health = 3;
         InGame.asteroid(0, 88, 110);
      }
      // State 3 is game over, as the assertion below states; letting more than 1000 ms of game
      // time pass shows that it does not leave that state by itself.
      InGame.waitForState(3);
      int over = InGame.get("gameTime");
      Emulator.waitFor("a while", () -> InGame.get("gameTime") > over + 1000);
      assertEquals("game over waits for the soft key", 3, InGame.get("gameState"));
      Emulator.press(Emulator.SOFT_LEFT);
      Emulator.waitForMainMenu();
      // 4000 falls between 5000 and 3000, so it takes second place, 3000 moves to third and 1000
      // drops out.
      assertArrayEquals(new int[] {5000, 4000, 3000}, GameSettings.highScores);
   }

   @Test
   public void aScoreTakesItsPlaceAmongTheThreeBestTiesAndLowerOnesDoNot() throws Exception {
      InGame.toMainMenu();
      setHighScores(5000, 3000, 1000);
      // Each pass plays a new game, sets its score and quits, and the expected array is the same
      // after every pass: 6000 goes first and pushes the rest down, a tied 3000 adds no second
      // 3000, and 999 is below third place.
      int[] scores = {6000, 3000, 999};
      for(int i = 0; i < scores.length; i++) {
         Emulator.choose(0);
         InGame.skipLevelTitle();
         InGame.ship().score = scores[i];
         quit();
         assertArrayEquals(new int[] {6000, 5000, 3000}, GameSettings.highScores);
      }
   }

   @Test
   public void pointsPast25000GiveALifeThenAgainPastEachDoublingButNineLivesAtMost() throws Exception {
      InGame.play();
      InGame.clearWorld();
      // With no drop, the list holds only the Krystaloid after the hit, so the later size() == 1
      // check can only mean that the life bonus was picked up.
      InGame.dice(100); // no bonuses
      Player2 ship = InGame.ship();
      int[] lives = {2, 9};
      for(int i = 0; i < 2; i++) {
         synchronized(InGame.game()) {
            Player2.lives = lives[i];
            // Pass 0 uses score 24900 with 2 lives, pass 1 uses 49900 with 9 lives. Shooting the
            // small asteroid straight ahead, above the ship's centre, must cross 25000 << i: the
            // first pass gains a life (3), the second stays at the cap of 9, and each pass doubles
            // the next threshold to 50000 << i.
            ship.score = (25000 << i) - 100;
            InGame.asteroid(2, 88, 30);
         }
         InGame.fire(Emulator.FIRE);
         Emulator.waitFor("a hit", () -> InGame.count(2) == 0);
         assertEquals(i == 0 ? 3 : 9, Player2.lives);
         assertEquals(50000 << i, ship.nextLifeScore);
      }
      final Vector entities = InGame.list("entities");
      // Roll 49 lays the life bonus on the ship; once it has left the list, the lives must still
      // be 9.
      InGame.bonus(49);
      Emulator.waitFor("the life bonus picked up", () -> entities.size() == 1);
      assertEquals(9, Player2.lives);
   }

   @Test
   public void afterLevelOnePlayOffersANewGameOrTheSavedGameAtItsLevelWithItsScore() throws Exception {
      InGame.play();
      InGame.fastClock(true);
      synchronized(InGame.game()) {
         // With every entity and the Krystaloid gone, level 1 finishes and level 2 begins, which
         // the assertion below checks.
         InGame.list("entities").removeAllElements();
         Emulator.set(InGame.game(), "krystaloid", null);
      }
      InGame.skipLevelTitle();
      assertEquals(2, InGame.ship().level);
      int score = InGame.ship().score;
      quit();
      // another session: Kry starts from what it saved
      GameSettings.level = 1;
      // Zeroing these in-memory values before the restart means that the level and score checked
      // below can only come from what Kry stored.
      GameSettings.savedScore = 0;
      GameSettings.nextLifeScore = 0;
      Emulator.restart("Kry");
      Emulator.skipIntro();
      Emulator.waitForMainMenu();
      Emulator.choose(0);
      // With a game saved past level 1, Play asks first: index 1 resumes at level 2 with the old
      // score, and index 0 below starts again at level 1 with a score of 0.
      Emulator.waitFor("New game or Saved game", () -> Emulator.menuMode() == 5);
      assertEquals("New game", TextPanel.items[0]);
      assertEquals("Saved game", TextPanel.items[1]);
      Emulator.choose(1);
      InGame.skipLevelTitle();
      assertEquals(2, InGame.ship().level);
      assertEquals(score, InGame.ship().score);
      quit();
      Emulator.choose(0);
      Emulator.waitFor("New game or Saved game", () -> Emulator.menuMode() == 5);
      Emulator.choose(0);
      InGame.skipLevelTitle();
      assertEquals(1, InGame.ship().level);
      assertEquals(0, InGame.ship().score);
   }
}
