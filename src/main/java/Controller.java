/*
 * Drives the portal. It builds request URLs from the Portal-URL application property and runs each
 * HTTP exchange on a new thread through HttpTask. The answer becomes either a menu or a page shown
 * in this form. An image answer fills the current MenuCanvas or builds a GameMenuCanvas from
 * numbered response headers; any other answer is parsed line by line into titles, texts, links,
 * form fields and account data. The task field holds the thread last registered by cancelTask, and
 * request and handleResponse act on an answer only when they run on that thread. Commands come
 * back through commandAction, which routes exit, back and labelled menu commands.
 */
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;

//The portal: its menus and the pages it shows in this form
public final class Controller extends Form implements CommandListener {
   private final MIDlet midlet;
   private final String baseUrl;
   private final Command exitCommand = new Command("Exit", Command.EXIT, 1);
   private final Command backCommand = new Command("Back", Command.BACK, 1);
   private String code;
   private WRAPPER wrapper;
   //The menu to go back to
   private Displayable menu;
   //Headers and length of the last response
   private Hashtable headers;
   private long length;
   //The thread of the current task
   private Thread task;

   public Controller(MIDlet midlet) {
      super(null);
      this.midlet = midlet;
      // Every relative path, in requestMenu and postRequest, is appended to this value.
      baseUrl = midlet.getAppProperty("Portal-URL");
      addCommand(exitCommand);
      setCommandListener(this);
   }

   public final void setCode(String code) {
      this.code = code;
   }

   public final void setWrapper(WRAPPER wrapper) {
      this.wrapper = wrapper;
   }

   //Shows the start menu
   public final void runStart() {
      // The canvas is stored as menu and shown before /start is requested, so the image answer
      // that handleResponse receives later is loaded into it.
      MenuCanvas menuCanvas = new MenuCanvas(this);
      menuCanvas.setCommandListener(this);
      menuCanvas.onStart();
      menu = menuCanvas;
      show(menu);
      requestMenu("/start");
   }

   //Shows the exit menu
   public final void runExit() {
      // Menu is left as it was, so an image answer fills the MenuCanvas from runStart if menu
      // still holds one, and otherwise builds a GameMenuCanvas from the headers.
      append("Please wait.");
      show(this);
      requestMenu("/exit");
   }

   private void requestMenu(String path) {
      StringBuffer query = new StringBuffer();
      appendParameter(query, "code", code);
      // With code "a b" and path /exit this gives baseUrl + "/exit?code=a+b". Unlike postRequest,
      // the listener gets no back action.
      startTask(new StringBuffer().append(baseUrl).append(path).append("?").append(query).toString(), null, new ChainedListener(this, null));
   }

   public final void commandAction(Command command, Displayable displayable) {
      // Commands are told apart by identity, and every command that is neither exit nor back must
      // be a LabeledCommand for the cast below.
      if(command == exitCommand) {
         wrapper.finish();
      }
      else if(command == backCommand) {
         show(menu);
      }
      else {
         executeCommand((LabeledCommand)command);
      }
   }

   public final void executeCommand(LabeledCommand command) {
      // The hint chooses the action. cmd:start and cmd:exit act locally, any other cmd:name
      // becomes the portal path /name (cmd:help gives /help), and any other hint is opened as a
      // link as it stands.
      String hint = command.getHint();
      if("cmd:start".equals(hint)) {
         ((MenuCanvas)menu).onStop();
         // The current menu is stopped first, which requires it to be the MenuCanvas set by
         // runStart.
         wrapper.restartApp();
      }
      else if("cmd:exit".equals(hint)) {
         wrapper.finish();
      }
      else {
         // The form is shown before the request starts, so the wait text that openLink adds is
         // visible while the page loads.
         show(this);
         if(hint.startsWith("cmd:")) {
            hint = "/" + hint.substring(4);
         }
         openLink(hint, null);
      }
   }

   public final void openLink(String url, String postData) {
      // Clearing first removes the previous page's items, leaving only the wait text until the
      // answer arrives.
      deleteAll();
      append("Please wait.");
      if(postData == null) {
         getRequest(url);
      }
      else {
         postRequest(url, postData);
      }
   }

   public final void getRequest(String url) {
      // With no body, request leaves the connection on the HttpConnection default method, GET.
      postRequest(url, null);
   }

   public final void postRequest(String url, String data) {
      // A path starting with / is a portal path; anything else is taken as a full URL. Page
      // requests get a back action, which menu requests in requestMenu do not.
      if(url.startsWith("/")) {
         url = baseUrl + url;
      }
      startTask(url, data, new ChainedListener(this, new CommandAction(this, backCommand)));
   }

   private void startTask(String url, String postData, ScreenListener listener) {
      HttpTask httpTask = new HttpTask(this, url, postData);
      httpTask.setListener(listener);
      // Each request runs on a new thread, so the event thread that called it is not held while
      // the connection runs.
      new Thread(httpTask).start();
   }

   //The task that starts replaces, and so cancels, the one before it
   public final void cancelTask() {
      // Once a newer thread stores itself here, request and handleResponse on an older thread see
      // a different value and drop that thread's headers and answer.
      task = Thread.currentThread();
   }

   public final void finishTask() {
      // Only the registered thread clears the field, so an older task that finishes late cannot
      // wipe out the marker of a newer one.
      if(task == Thread.currentThread()) {
         task = null;
      }
   }

   //Does the HTTP exchange and hands the answer to the handler
   public static void request(Controller controller, ResponseHandler handler, String url, String postData) {
      try {
         HttpConnection connection = (HttpConnection)Connector.open(url);
         try {
            // The body has to be written before getResponseCode, because reading the code sends
            // the request.
            if(postData != null) {
               connection.setRequestMethod(HttpConnection.POST);
               connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
               OutputStream out = connection.openOutputStream();
               out.write(postData.getBytes());
               out.close();
            }

            int code = connection.getResponseCode();
            // Codes from 400 up become a RuntimeException such as "HTTP 404 Not Found", and the
            // finally blocks still close the connection.
            if(code >= 400) {
               throw new RuntimeException(new StringBuffer().append("HTTP ").append(code).append(" ").append(connection.getResponseMessage()).toString());
            }

            Hashtable responseHeaders = new Hashtable();
            String key;
            // Keys are read by index until the first null key. A later header with the same key
            // replaces an earlier one in the table.
            for(int i = 0; (key = connection.getHeaderFieldKey(i)) != null; ++i) {
               responseHeaders.put(key, connection.getHeaderField(i));
            }

            //"text/plain; charset=UTF-8"
            String contentType = connection.getType();
            // UTF-8 is the default when no charset is named. "text/plain; charset=ISO-8859-1"
            // gives charset ISO-8859-1 and type text/plain, while "image/png" has no ';' and keeps
            // both as they are.
            String charset = "UTF-8";
            int separator = contentType.indexOf(';');
            if(separator >= 0) {
               int charsetStart = contentType.indexOf("charset=", separator);
               if(charsetStart >= 0) {
                  charset = contentType.substring(charsetStart + 8).trim();
               }
               contentType = contentType.substring(0, separator).trim();
            }

            //Only the current task's answer is kept
            if(controller.task == Thread.currentThread()) {
               controller.headers = responseHeaders;
               controller.length = connection.getLength();
            }
            InputStream stream = connection.openInputStream();
            try {
               // The handler must read the whole body here, because the finally blocks close the
               // stream and the connection as soon as it returns.
               handler.handleResponse(code, charset, contentType, stream);
            }
            finally {
               stream.close();
            }
         }
         finally {
            connection.close();
         }
      }
      catch (IOException ex) {
         // I/O failures are rethrown unchecked and carry only the text of the original exception.
         throw new RuntimeException(ex.toString());
      }
   }

   public final void handleResponse(int code, String charset, String contentType, InputStream stream) {
      //Answer of a task that was replaced
      if(task != Thread.currentThread()) {
         return;
      }

      // Any image type, such as image/png, counts as a menu answer. The start canvas takes the
      // image with the stored headers and length, and any other menu is replaced by a game menu
      // built from the headers alone.
      if(contentType.startsWith("image")) {
         if(menu instanceof MenuCanvas) {
            MenuCanvas menuCanvas = (MenuCanvas)menu;
            menuCanvas.loadMenu(headers, contentType, length, stream);
            menuCanvas.repaint();
         }
         else {
            showGameMenu();
         }
         return;
      }

      try {
         showPage(new InputStreamReader(stream, charset));
      }
      catch (Exception ex) {
         throw new RuntimeException(ex.toString());
      }
   }

   private void showGameMenu() {
      Vector items = new Vector();
      // Entries are numbered from 0 and read until the first missing TextN header, so Text0/Uri0
      // and Text1/Uri1 give two commands. A missing or unparsable type falls back to
      // Command.SCREEN, and a missing or unparsable priority falls back to 0.
      for(int i = 0; headers.get("Text" + i) != null; ++i) {
         int type = parseInt((String)headers.get("Type" + i), Command.SCREEN);
         int priority = parseInt((String)headers.get("Priority" + i), 0);
         items.addElement(new LabeledCommand((String)headers.get("Uri" + i), (String)headers.get("Text" + i), type, priority));
      }

      LabeledCommand[] commands = new LabeledCommand[items.size()];
      items.copyInto(commands);
      // The new canvas replaces menu, so Back returns to it.
      menu = new GameMenuCanvas(this, commands);
      show(menu);
   }

   //Shows a page: one item a line, "prefix:value"
   private void showPage(Reader reader) throws Exception {
      StringBuffer text = new StringBuffer();
      int c;
      // The whole page is read before the form is touched, so a read failure leaves the form as it
      // was.
      while((c = reader.read()) != -1) {
         text.append((char)c);
      }

      deleteAll();
      setTitle(null);
      String page = text.toString();
      FormSubmitListener form = null;
      int start = 0;
      // Lines are split on '\n' and trimmed, so "\r\n" endings also work, and the last line needs
      // no newline.
      while(start < page.length()) {
         int end = page.indexOf('\n', start);
         if(end < 0) {
            end = page.length();
         }

         String line = page.substring(start, end).trim();
         start = end + 1;
         int colon = line.indexOf(':');
         // With no colon the prefix is empty and, since colon + 1 is 0, the value is the whole
         // line. "link:Help|/help" gives prefix link and parts {"Help", "/help"}, while "Hello"
         // matches no prefix and is shown as plain text by the last branch.
         String prefix = colon < 0 ? "" : line.substring(0, colon);
         String value = line.substring(colon + 1);
         String[] parts = split(value);
         if("title".equals(prefix)) {
            setTitle(value);
         }
         else if("text".equals(prefix)) {
            add(new StringItem(null, value));
         }
         else if("link".equals(prefix)) {
            StringItem link = new StringItem(null, parts[0], Item.HYPERLINK);
            link.setDefaultCommand(new Command(parts[0], Command.ITEM, 1));
            link.setItemCommandListener(new LinkCommandListener(this, parts[1], null));
            add(link);
         }
         else if("form".equals(prefix)) {
            // A form line becomes the target of the input, password and submit lines after it,
            // until the next form line.
            form = new FormSubmitListener(this, parts[0], parts[1]);
         }
         else if("input".equals(prefix) || "password".equals(prefix)) {
            // Input lines read as name|label, so "password:pw|Password" gives a masked field named
            // pw.
            FormField field = new FormField(parts[0], parts[1], "password".equals(prefix) ? TextField.PASSWORD : TextField.ANY);
            form.addElement(field);
            add(field);
         }
         else if("submit".equals(prefix)) {
            StringItem button = new StringItem(null, value, Item.BUTTON);
            button.setDefaultCommand(new Command(value, Command.ITEM, 1));
            button.setItemCommandListener(form);
            add(button);
         }
         else if("account".equals(prefix)) {
            // An account line stores name|password|id through Account for later starts and adds
            // nothing to the form.
            Account.setCredentials(parts);
         }
         else if(line.length() > 0) {
            add(new StringItem(null, line));
         }
      }
   }

   private void add(Item item) {
      item.setLayout(Item.LAYOUT_NEWLINE_AFTER);
      append(item);
   }

   /**
    * Splits on every '|' and keeps empty parts, so "a||b" gives {"a", "", "b"}, and a value
    * without '|' gives a one-element array.
    */
   private static String[] split(String value) {
      Vector parts = new Vector();
      int start = 0;
      int end;
      while((end = value.indexOf('|', start)) >= 0) {
         parts.addElement(value.substring(start, end));
         start = end + 1;
      }
      parts.addElement(value.substring(start));
      String[] array = new String[parts.size()];
      parts.copyInto(array);
      return array;
   }

   //Appends name=value, URL-encoded, '&' between pairs
   public static void appendParameter(StringBuffer buffer, String name, String value) {
      // The '&' goes only before a second or later pair, so the buffer must be empty or hold only
      // earlier pairs.
      if(buffer.length() > 0) {
         buffer.append('&');
      }
      encode(buffer, name);
      buffer.append('=');
      encode(buffer, value);
   }

   private static void encode(StringBuffer buffer, String text) {
      byte[] bytes;
      try {
         bytes = text.getBytes("UTF-8");
      }
      catch (UnsupportedEncodingException ex) {
         throw new RuntimeException(ex.toString());
      }

      for(int i = 0; i < bytes.length; ++i) {
         int b = bytes[i] & 0xFF;
         // Letters, digits and - _ . * pass through, a space becomes '+', and every other UTF-8
         // byte becomes %XX. For example, "a&b" gives a%26b and "é", bytes C3 A9, gives %C3%A9.
         if((b >= 'a' && b <= 'z') || (b >= 'A' && b <= 'Z') || (b >= '0' && b <= '9') || b == '-' || b == '_' || b == '.' || b == '*') {
            buffer.append((char)b);
         }
         else if(b == ' ') {
            buffer.append('+');
         }
         else {
            buffer.append('%').append("0123456789ABCDEF".charAt(b >> 4)).append("0123456789ABCDEF".charAt(b & 15));
         }
      }
   }

   public static int parseInt(String value, int defaultValue) {
      try {
         // A null or non-numeric value gives the default, because Integer.parseInt throws
         // NumberFormatException for both.
         return Integer.parseInt(value);
      }
      catch (NumberFormatException ex) {
         return defaultValue;
      }
   }

   //A page failed: shows why, the user can go back
   public final void showError(Exception e) {
      deleteAll();
      append(new StringBuffer().append("Error: ").append(e.getMessage()).toString());
      // Back is added only after a failed page and returns to the stored menu. It stays on the
      // form once added.
      addCommand(backCommand);
   }

   //A menu failed: shows why, the user can exit
   public final void handleError(Exception e) {
      deleteAll();
      append(new StringBuffer().append("Error: ").append(e.getMessage()).toString());
      // No Back command is added here, and the form is brought to the front because a menu canvas
      // may be the one showing.
      show(this);
   }

   private void show(Displayable displayable) {
      Display.getDisplay(midlet).setCurrent(displayable);
   }
}
