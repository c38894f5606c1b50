/*
 * Checks that the game reaches its main menu, with Play first and Quit fifth.
 */
import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class StartTest {
   @Test
   public void kryReachesTheMainMenu() throws Exception {
      Emulator.toMainMenu();
      assertEquals("Play", TextPanel.items[0]);
      assertEquals("Quit", TextPanel.items[4]);
   }
}
