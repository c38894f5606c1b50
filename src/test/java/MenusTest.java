/*
 * Walks through Kry's menus and text pages: the first-run language and sound questions, the high
 * scores, the options, reset, help, menu scrolling, quitting, pausing while hidden, settings that
 * survive a restart, and line wrapping. Tests move between screens with Emulator.choose and key
 * presses, then wait on Emulator.state, Emulator.menuMode and MainCanvas.instance.subState before
 * they read TextPanel's items or lines. waitForMenu and waitForPage wrap these two kinds of waits.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class MenusTest {
   /**
    * A menu counts as shown only when state 2, the given mode and subState 0 all hold at once, so
    * a screen that is still changing doesn't pass the wait.
    */
   private static void waitForMenu(final int mode) throws Exception {
      Emulator.waitFor("menu " + mode, () -> Emulator.state() == 2 && Emulator.menuMode() == mode && MainCanvas.instance.subState == 0);
   }

   /**
    * A page counts as shown only once its lines are built, so reading TextPanel.lines right
    * afterwards never sees null.
    */
   private static void waitForPage(final int subState) throws Exception {
      Emulator.waitFor("page " + subState, () -> MainCanvas.instance.subState == subState && TextPanel.lines != null);
   }

   @Test
   public void anUnknownLocaleAsksForTheLanguageThenTheSound() throws Exception {
      // With this locale and firstRun set, Kry asks for the language first (item 2 is Deutsch) and
      // then about sound; the left soft key turns sound on, and the main menu appears in German.
      System.setProperty("microedition.locale", "ja-JP");
      Emulator.set(MainCanvas.class, "firstRun", Boolean.TRUE);
      Emulator.start("Kry");
      Emulator.skipIntro();
      waitForMenu(4);
      assertEquals("Deutsch", TextPanel.items[2]);
      Emulator.choose(2);
      waitForMenu(7);
      assertEquals("Sound", TextPanel.items[0]);
      Emulator.press(Emulator.SOFT_LEFT);
      Emulator.waitForMainMenu();
      assertTrue(GameSettings.soundOn);
      assertEquals("Spielen", TextPanel.items[0]);
   }

   @Test
   public void highScoresShowTheThreeBest() throws Exception {
      Emulator.toMainMenu();
      GameSettings.highScores[0] = 300;
      GameSettings.highScores[1] = 200;
      GameSettings.highScores[2] = 100;
      Emulator.choose(1);
      waitForPage(2);
      String page = "";
      for(int i = 0; i < TextPanel.lines.length; i++) {
         page += TextPanel.lines[i] + "|";
      }
      // Each line is joined with '|', so an empty line shows as '||': the title, a blank line,
      // then places 1 to 3 with their scores.
      assertTrue(page, page.startsWith("HighScores||1/-  300|2/-  200|3/-  100|"));
      Emulator.press(Emulator.FIRE);
      Emulator.waitForMainMenu();
   }

   @Test
   public void optionsChangeTheSettingsAndSkipTheEmptyEntry() throws Exception {
      Emulator.toMainMenu();
      Emulator.choose(2);
      waitForMenu(1);
      // The options list holds a null entry at index 3. Each choice below opens a sub-menu, and a
      // pick there returns to options with the setting changed: sound on at volume 0, vibration
      // off, auto-fire on, and language 1.
      assertNull(TextPanel.items[3]);
      Emulator.choose(0);
      waitForMenu(2);
      Emulator.choose(1);
      waitForMenu(1);
      assertTrue(GameSettings.soundOn);
      assertEquals(0, GameSettings.soundVolume);
      Emulator.choose(1);
      waitForMenu(3);
      Emulator.choose(0);
      waitForMenu(1);
      assertFalse(GameSettings.vibrateOn);
      // The loop brings the selection to index 2, and one more DOWN skips the null entry at 3 and
      // lands on 4, Auto-Fire.
      while(TextPanel.selectedIndex != 2) {
         Emulator.press(Emulator.DOWN);
      }
      Emulator.press(Emulator.DOWN);
      Emulator.waitFor("Auto-Fire", () -> TextPanel.selectedIndex == 4);
      Emulator.press(Emulator.FIRE);
      waitForMenu(6);
      Emulator.choose(1);
      waitForMenu(1);
      assertTrue(GameSettings.autoFire);
      Emulator.choose(2);
      waitForMenu(4);
      Emulator.choose(1);
      waitForMenu(1);
      assertEquals(1, GameSettings.language);
      assertEquals("Son", TextPanel.items[0]);
   }

   @Test
   public void resetGameClearsTheScoresAndTheLevel() throws Exception {
      Emulator.toMainMenu();
      GameSettings.highScores[0] = 500;
      GameSettings.level = 4;
      Emulator.choose(2);
      waitForMenu(1);
      // Entry 5 opens a confirming page (subState 3); FIRE confirms, which zeroes the high scores
      // and sets the level back to 1.
      Emulator.choose(5);
      waitForPage(3);
      Emulator.press(Emulator.FIRE);
      waitForMenu(1);
      assertEquals(0, GameSettings.highScores[0]);
      assertEquals(1, GameSettings.level);
   }

   @Test
   public void helpScrollsUpAndDown() throws Exception {
      Emulator.toMainMenu();
      Emulator.choose(3);
      waitForPage(4);
      // Scrolling down makes scrollOffset fall below where it started, and UP must bring it back
      // to exactly that value.
      assertEquals("~Story Introduction", TextPanel.lines[0]);
      final int top = TextPanel.scrollOffset;
      Emulator.press(Emulator.DOWN);
      Emulator.waitFor("the scroll down", () -> TextPanel.scrollOffset < top);
      Emulator.press(Emulator.UP);
      Emulator.waitFor("the scroll up", () -> TextPanel.scrollOffset == top);
      Emulator.press(Emulator.FIRE);
      Emulator.waitForMainMenu();
   }

   @Test
   public void aMenuTallerThanItsAreaScrollsBackToTheTop() throws Exception {
      Emulator.toMainMenu();
      // With the area only two items tall, SOFT_RIGHT selects Quit at index 4 and scrolls the list
      // up, making itemScroll negative; selecting item 0 must bring itemScroll back to 0 or above.
      TextPanel.areaHeight = 2 * TextPanel.itemHeight();
      Emulator.press(Emulator.SOFT_RIGHT);
      Emulator.waitFor("Quit scrolled into view", () -> TextPanel.selectedIndex == 4 && TextPanel.itemScroll < 0);
      TextPanel.selectItem(0);
      assertTrue(TextPanel.itemScroll >= 0);
   }

   @Test
   public void quitAsksThenEndsTheMidlet() throws Exception {
      Emulator.toMainMenu();
      Emulator.choose(4);
      waitForPage(1);
      Emulator.press(Emulator.FIRE);
      // Quit shows a page (subState 1), and FIRE confirms it; Kry's destroyed flag turning true
      // shows that the MIDlet has ended.
      Emulator.waitFor("the MIDlet's end", () -> ((Boolean)Emulator.get(Kry.class, "destroyed")).booleanValue());
   }

   @Test
   public void hidingTheGamePausesItUntilASoftKey() throws Exception {
      Emulator.toMainMenu();
      final Display display = Display.getDisplay(MainCanvas.host);
      // Making another Displayable current hides the canvas, and that sets paused; once the canvas
      // is back, the pause lasts until the left soft key.
      display.setCurrent(new Form("call"));
      Emulator.waitFor("the pause", () -> ((Boolean)Emulator.get(MainCanvas.instance, "paused")).booleanValue());
      display.setCurrent(MainCanvas.instance);
      Emulator.waitFor("the game's return", () -> MainCanvas.instance.isShown());
      Thread.sleep(200);
      Emulator.press(Emulator.SOFT_LEFT);
      Emulator.waitFor("the end of the pause", () -> !((Boolean)Emulator.get(MainCanvas.instance, "paused")).booleanValue());
   }

   @Test
   public void settingsAndScoresSurviveARestart() throws Exception {
      Emulator.toMainMenu();
      Emulator.choose(2);
      waitForMenu(1);
      Emulator.choose(1);
      waitForMenu(3);
      Emulator.choose(0);
      waitForMenu(1);
      // Vibration was turned off through the menus and 777 is set as the best score before Quit
      // ends Kry; both are then overwritten in memory, so after the restart only what Kry stored
      // can bring back false and 777.
      GameSettings.highScores[0] = 777;
      Emulator.press(Emulator.SOFT_RIGHT);
      Emulator.waitForMainMenu();
      Emulator.choose(4);
      waitForPage(1);
      Emulator.press(Emulator.FIRE);
      GameSettings.vibrateOn = true;
      GameSettings.highScores[0] = 0;
      Emulator.restart("Kry");
      Emulator.skipIntro();
      assertFalse(GameSettings.vibrateOn);
      assertEquals(777, GameSettings.highScores[0]);
   }

   @Test
   public void textBreaksAtEqualsSignsAndAtTheWidth() throws Exception {
      Emulator.toMainMenu();
      // An equals sign breaks the line even at a width of 1000, where the whole text fits; a width
      // one pixel wider than "one two" then pushes "three" onto the second line.
      String[] lines = TextPanel.wrapText("one two=three", 1000, MainCanvas.font);
      assertEquals(2, lines.length);
      assertEquals("one two", lines[0]);
      lines = TextPanel.wrapText("one two three", MainCanvas.font.stringWidth("one two") + 1, MainCanvas.font);
      assertEquals(2, lines.length);
      assertEquals("three", lines[1]);
   }
}
