/*
 * Runs the portal MIDlet WRAPPER in the emulator against the test server in
 * stubs/PortalServer.java. The server runs as a separate JVM on port 8765. The tests check the
 * start menu, pages, GET and POST forms, login, the exit menu and the error paths. The server
 * process is shared by every test: it is started once before them and destroyed after, and one
 * test stops and restarts it. Helpers read the shown Displayable through MIDletBridge and private
 * fields through Emulator.get. They drive the UI by key presses, or by running an item's command
 * on the event thread through callSerially. Most tests begin with startMenu, which waits until the
 * menu holds five commands.
 */
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.net.Socket;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemCommandListener;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.device.j2se.J2SEDisplayGraphics;
import org.microemu.device.j2se.J2SEMutableImage;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

// The portal (WRAPPER) with the stand-in for its server, stubs/PortalServer.java
public class PortalTest {
   /**
    * Assigned by startServer, so the restart in the stopped-server test replaces it with a new
    * process.
    */
   private static Process server;

   @BeforeClass
   public static void startServer() throws Exception {
      // Launches the server as a single-file source program on the tests' own JVM. Both this path
      // and the log path are relative, so the working directory must be the project root.
      ProcessBuilder builder = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/PortalServer.java", "8765");
      // Merges stderr into stdout and appends rather than truncates, so the output of a restart
      // follows the first run in the same log.
      builder.redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.appendTo(new File("target/portal-server.log")));
      server = builder.start();
      // Checking isAlive on each poll turns a server that has exited, for example because binding
      // failed, into a failed assertion pointing at the log instead of a wait until timeout.
      Emulator.waitFor("the stand-in on port 8765", () -> {
         assertTrue("the stand-in ended, see target/portal-server.log", server.isAlive());
         try {
            // Only probes for a listening socket; no request is sent, and the connection is closed
            // at once.
            new Socket("localhost", 8765).close();
            return true;
         } catch(IOException e) {
            return false;
         }
      });
   }

   @AfterClass
   public static void stopServer() throws Exception {
      server.destroy();
      // Waiting for the process to end means it no longer holds the port when startServer binds it
      // again.
      server.waitFor();
   }

   private static Displayable current() {
      // May be a canvas or a form, so callers cast only after an instanceof check or a wait.
      return MIDletBridge.getMIDletAccess().getDisplayAccess().getCurrent();
   }

   // starts the portal and waits for its start menu
   private static MenuCanvas startMenu() throws Exception {
      Emulator.start("WRAPPER");
      // Checking the type alone could return before the entries are loaded, so the wait also
      // requires all five commands.
      Emulator.waitFor("the start menu", () -> current() instanceof MenuCanvas && ((Vector)Emulator.get(current(), "commands")).size() == 5);
      return (MenuCanvas)current();
   }

   // opens the menu and picks its entry index
   private static void choose(MenuCanvas menu, int index) {
      menu.keyPressed(Emulator.SOFT_LEFT);
      // A char plus an int is the key code of a digit: index 0 sends '1' and index 3 sends '4'.
      menu.keyPressed('1' + index);
   }

   // the shown page: its title, then each item's text or label, '|' before each
   private static String page() {
      // Throws ClassCastException while a canvas is shown; waitForPage treats that and any other
      // RuntimeException as "not ready yet".
      Controller controller = (Controller)current();
      // A missing title becomes the text null, which the stopped-server test expects.
      String text = String.valueOf(controller.getTitle());
      for(int i = 0; i < controller.size(); i++) {
         Item item = controller.get(i);
         // For example, a page titled Help with two StringItems gives Help|first|second, while a
         // field contributes its label.
         text += "|" + (item instanceof StringItem ? ((StringItem)item).getText() : item.getLabel());
      }
      return text;
   }

   private static Controller waitForPage(String start) throws Exception {
      try {
         // Matches a prefix only, so the rest of a long page need not be spelled out.
         Emulator.waitFor("the page " + start, () -> {
            try {
               return page().startsWith(start);
            } catch(RuntimeException e) {
               return false; // not shown yet, or being filled
            }
         });
      } catch(AssertionError e) {
         // When the wait fails, comparing the prefix with the whole page makes the failure message
         // show what was actually displayed.
         assertEquals(start, page());
      }
      return (Controller)current();
   }

   // selects a link or a button, on the event thread as a user does
   private static void click(Item item) throws Exception {
      ItemCommandListener listener = (ItemCommandListener)Emulator.get(item, "commandListener");
      Command command = (Command)Emulator.get(item, "defaultCommand");
      // callSerially runs the action on the emulator's event thread and returns before it has run,
      // so callers wait for the resulting page.
      Display.getDisplay(MIDletBridge.getCurrentMIDlet()).callSerially(() -> listener.commandAction(command, item));
   }

   private static Vector commands(Displayable displayable) throws Exception {
      // Called through reflection with setAccessible, so a test can see which commands a screen
      // carries.
      Method method = Displayable.class.getDeclaredMethod("getCommands");
      method.setAccessible(true);
      return (Vector)method.invoke(displayable);
   }

   private static String labels(Object[] commands) {
      String text = "";
      for(int i = 0; i < commands.length; i++) {
         // Joins labels with single spaces and no leading space, e.g. Play and Login give "Play
         // Login"; an empty array gives "".
         text += (i > 0 ? " " : "") + ((Command)commands[i]).getLabel();
      }
      return text;
   }

   // the strings that the canvas draws, '|' after each
   private static String drawnText(GameMenuCanvas canvas) {
      StringBuffer text = new StringBuffer();
      J2SEMutableImage image = new J2SEMutableImage(canvas.getWidth(), canvas.getHeight());
      Graphics2D awt = (Graphics2D)((BufferedImage)image.getImage()).getGraphics();
      awt.setClip(0, 0, image.getWidth(), image.getHeight());
      // Paints onto an off-screen image through a Graphics that records each drawString instead of
      // drawing it, so the text comes out in paint order.
      canvas.paint(new J2SEDisplayGraphics(awt, image) {
         public void drawString(String string, int x, int y, int anchor) {
            text.append(string).append('|');
         }
      });
      return text.toString();
   }

   private static GameMenuCanvas waitForExitMenu() throws Exception {
      // The exit menu is a GameMenuCanvas, unlike the start MenuCanvas, so its type alone marks
      // the switch.
      Emulator.waitFor("the exit menu", () -> current() instanceof GameMenuCanvas);
      return (GameMenuCanvas)current();
   }

   @Test
   public void theStartMenuShowsTheServersEntries() throws Exception {
      MenuCanvas menu = startMenu();
      assertEquals("Play Login Help Community Exit", labels(((Vector)Emulator.get(menu, "commands")).toArray()));
      assertEquals("Krystaloids", Emulator.get(menu, "title"));
      // The splash image may still be null after the commands are set, so it is awaited rather
      // than asserted.
      Emulator.waitFor("the splash image", () -> Emulator.get(menu, "splashImage") != null);
   }

   @Test
   public void playStartsTheGameWhoseQuitShowsTheExitMenuWhoseExitEndsTheMidlet() throws Exception {
      choose(startMenu(), 0);
      // Kept so the end can be detected: once the MIDlet exits, the current MIDlet is no longer
      // this object.
      MIDlet wrapper = MIDletBridge.getCurrentMIDlet();
      // past the loading of the intro: hidden while enterIntro runs, MainCanvas deadlocks (serviceRepaints under updateState's lock)
      Emulator.waitFor("the game's intro", () -> MainCanvas.instance != null && current() == MainCanvas.instance
            && Emulator.state() == 1 && !((Boolean)Emulator.get(MainCanvas.instance, "introShowing")).booleanValue());
      Emulator.quit();
      GameMenuCanvas menu = waitForExitMenu();
      LabeledCommand[] items = (LabeledCommand[])Emulator.get(menu, "items");
      assertEquals("Login Help Community Exit", labels(items));
      // Presses 8 until the selected item is Exit, giving up after ten presses so a missing entry
      // fails instead of looping; 5 then activates it.
      for(int i = 0; i < 10 && !"Exit".equals(items[((Integer)Emulator.get(menu, "selected")).intValue()].getLabel()); i++) {
         menu.keyPressed('8');
      }
      menu.keyPressed('5');
      Emulator.waitFor("the MIDlet's end", () -> MIDletBridge.getCurrentMIDlet() != wrapper);
   }

   @Test
   public void helpAndCommunityPagesShowAndALinkIsFollowed() throws Exception {
      MenuCanvas menu = startMenu();
      choose(menu, 2);
      Controller controller = waitForPage("Help|Krystaloids portal.|Choose Play");
      // Fires Back straight on the controller, which must return to the same start menu object.
      controller.commandAction((Command)Emulator.get(controller, "backCommand"), controller);
      Emulator.waitFor("the start menu again", () -> current() == menu);
      choose(menu, 3);
      waitForPage("Community|News|Search for|Search");
      // The earlier reference is reused, so this relies on the same Controller now holding the
      // Community page, where item 0 is the News link.
      click(controller.get(0));
      waitForPage("News|No news today.|Community");
   }

   @Test
   public void aGetFormSendsItsFieldAndShowsTheAnswer() throws Exception {
      choose(startMenu(), 3);
      Controller controller = waitForPage("Community|News|Search for|Search");
      ((FormField)controller.get(1)).setString("a b&c=\u00e9");
      // The value set above holds a space, &, = and é. The echoed page therefore shows that the
      // GET query was encoded and decoded intact. The trailing | requires a further item after the
      // text.
      click(controller.get(2));
      waitForPage("Search|You searched for: a b&c=\u00e9|");
   }

   @Test
   public void aLoginByPostFormIsWelcomedOnTheExitMenu() throws Exception {
      // Entry 1 is Login; on its page, items 0 and 1 are the name and password fields and item 2
      // is the submit button.
      choose(startMenu(), 1);
      Controller controller = waitForPage("Login|Name|Password|Log in");
      ((FormField)controller.get(0)).setString("Ann Lee");
      ((FormField)controller.get(1)).setString("p&ss");
      click(controller.get(2));
      // The account line adds no item, so the welcome text directly follows the title.
      waitForPage("Login|Welcome Ann Lee");
      // what the game calls when it quits
      WRAPPER.quitWithCheck(MIDletBridge.getCurrentMIDlet());
      // Expects the welcome text to be the first string the exit menu draws.
      String text = drawnText(waitForExitMenu());
      assertTrue(text, text.startsWith("Welcome Ann Lee|"));
   }

   @Test
   public void withTheServerStoppedTheStartShowsTheErrorAndExit() throws Exception {
      // Stopping the shared server makes the first request fail with a refused connection; finally
      // restarts it for later tests.
      stopServer();
      try {
         Emulator.start("WRAPPER");
         Controller controller = waitForPage("null|Error: java.net.ConnectException");
         // The error page must carry the exit command.
         assertTrue(commands(controller).contains(Emulator.get(controller, "exitCommand")));
      } finally {
         startServer();
      }
   }

   @Test
   public void markupLinesBecomeTheItemsOfThePage() throws Exception {
      // The start menu's command listener is the Controller; here it is fed markup directly.
      Controller controller = (Controller)Emulator.get(startMenu(), "commandListener");
      // Mixes CRLF and LF endings, a colon inside text, a blank line, an account line and an
      // unknown "plain:" prefix. The asserts show that blank and account lines add no item and
      // that the unknown line is kept whole as text.
      String markup = "title:Page\r\ntext:At 10:30\nlink:News|/news\n\nform:post|/login\ninput:name|Name\n"
            + "password:password|Password\nsubmit:Log in\naccount:Bo|pw|7\nplain: line\n";
      // handleResponse parses synchronously, since the asserts follow with no wait.
      controller.cancelTask();
      controller.handleResponse(200, "UTF-8", "text/plain", new ByteArrayInputStream(markup.getBytes("UTF-8")));
      assertEquals("Page", controller.getTitle());
      assertEquals(6, controller.size());
      assertEquals("At 10:30", ((StringItem)controller.get(0)).getText());
      assertEquals("News", ((StringItem)controller.get(1)).getText());
      assertEquals("/news", Emulator.get(Emulator.get(controller.get(1), "commandListener"), "url"));
      FormField name = (FormField)controller.get(2);
      FormField password = (FormField)controller.get(3);
      // An input has constraints 0 (TextField.ANY), while a password field has TextField.PASSWORD.
      assertEquals("name Name 0", name.getName() + " " + name.getLabel() + " " + name.getConstraints());
      assertEquals("password " + TextField.PASSWORD, password.getName() + " " + password.getConstraints());
      // The submit button's listener is the form itself: a Vector of its fields in order, which
      // also carries the method and action URL.
      Vector form = (Vector)Emulator.get(controller.get(4), "commandListener");
      assertEquals("post /login", Emulator.get(form, "method") + " " + Emulator.get(form, "actionUrl"));
      assertArrayEquals(new Object[] {name, password}, form.toArray());
      assertEquals("plain: line", ((StringItem)controller.get(5)).getText());
      // The account line stores name, password and id as credentials.
      assertArrayEquals(new String[] {"Bo", "pw", "7"}, Account.getCredentials());
   }

   @Test
   public void parametersAreUrlEncodedInUtf8AndJoinedByAmpersands() {
      StringBuffer query = new StringBuffer();
      Controller.appendParameter(query, "q r", "a b&c=\u00e9*~.-_");
      Controller.appendParameter(query, "n", "");
      // Space becomes +, & becomes %26, = becomes %3D, é becomes its two UTF-8 bytes %C3%A9 and ~
      // becomes %7E, while * . - _ stay as they are. An empty value still gives n=, and & comes
      // only before the second pair.
      assertEquals("q+r=a+b%26c%3D%C3%A9*%7E.-_&n=", query.toString());
   }

   @Test
   public void menuEntriesAreOrderedByPriorityUpToTheFirstWithoutUri() throws Exception {
      // The returned menu is unused; the call only brings the portal to its started state before a
      // new MenuCanvas is built.
      startMenu();
      MenuCanvas menu = new MenuCanvas(null);
      Hashtable headers = new Hashtable();
      // Text and priority pairs: B 3, A 1, C 3, First x, NoUri 0, After 0; entry 4 gets no Uri.
      String[] entries = {"B", "3", "A", "1", "C", "3", "First", "x", "NoUri", "0", "After", "0"};
      for(int i = 0; i < entries.length / 2; i++) {
         headers.put("Text" + i, entries[2 * i]);
         headers.put("Priority" + i, entries[2 * i + 1]);
         if(i != 4) {
            headers.put("Uri" + i, "/" + i);
         }
      }
      menu.loadMenu(headers, "image/png", 0, new ByteArrayInputStream(new byte[0]));
      // First, with its non-numeric priority, comes ahead of A with 1. B precedes C at equal
      // priority 3. NoUri and After are dropped, since the list stops at the first entry without a
      // URI.
      assertEquals("First A B C", labels(((Vector)Emulator.get(menu, "commands")).toArray()));
   }

   @Test
   public void aFailedPageShowsTheErrorAndBack() throws Exception {
      Controller controller = (Controller)Emulator.get(startMenu(), "commandListener");
      // The test server answers an unknown path with 404.
      controller.openLink("/missing", null);
      // The error page is complete once Back is among its commands, so the test waits on that.
      Emulator.waitFor("the error", () -> commands(controller).contains(Emulator.get(controller, "backCommand")));
      assertEquals(1, controller.size());
      assertEquals("Error: HTTP 404 Not Found", ((StringItem)controller.get(0)).getText());
   }
}
