/*
 * Shows a splash image with a title bar and a pop-up numbered command menu, all loaded from
 * response headers. loadMenu builds LabeledCommands from numbered header entries, and addCommand
 * keeps them in priority order. keyPressed opens or closes the menu, moves the selection or fires
 * a command at the registered listener. paint draws either the open menu, stacked up from the
 * bottom edge, or a closed "Menu" tab.
 */
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MenuCanvas extends Canvas implements MenuListener {
   /**
    * Holds LabeledCommands in ascending priority order.
    */
   private Vector commands = new Vector();
   private int selected;
   /**
    * True while the numbered list is shown; commands can fire only then.
    */
   private boolean menuOpen;
   private Image splashImage;
   private String title;
   private CommandListener commandListener;

   public MenuCanvas(Controller controller) {
      setFullScreenMode(true);
   }

   //Adds commands
   public final void addCommand(Command cmd) {
      // Other Command types are ignored. The strict comparison places a command after existing
      // ones of equal priority, e.g. priorities 1, 2, 2 then a new 2 goes last.
      if(cmd instanceof LabeledCommand) {
         LabeledCommand labeledCommand = (LabeledCommand)cmd;

         for(int i = 0; i < commands.size(); ++i) {
            LabeledCommand existing = (LabeledCommand)commands.elementAt(i);
            if(existing.getPriority() > labeledCommand.getPriority()) {
               commands.insertElementAt(labeledCommand, i);
               return;
            }
         }

         commands.addElement(labeledCommand);
      }
   }

   //Fires the command
   private void fireCommand(int index) {
      // Fires only when the menu is open, a listener is set and the index is valid, then closes
      // the menu.
      if(!menuOpen) {
         return;
      }

      if(commandListener == null) {
         return;
      }

      if(index < 0 || index >= commands.size()) {
         return;
      }

      LabeledCommand selectedCommand = (LabeledCommand)commands.elementAt(index);
      commandListener.commandAction(selectedCommand, this);
      menuOpen = false;
      repaint();
   }

   public final void loadMenu(Hashtable headers, String contentType, long length, InputStream splashScreenStream) {
      // A non-image response loads nothing, neither commands nor title nor splash.
      if(!contentType.startsWith("image")) {
         return;
      }

      // Reads Text0/Uri0 through Text9/Uri9 and stops at the first entry missing either, so at
      // most ten commands are added.
      for(int i = 0; i < 10; ++i) {
         String text = (String)headers.get("Text" + i);
         String uri = (String)headers.get("Uri" + i);
         if(text == null) {
            break;
         }

         if(uri == null) {
            break;
         }

         String typeValue = (String)headers.get("Type" + i);
         int type = Controller.parseInt(typeValue, -1);
         // A missing, unparsable or out-of-range type falls back to Command.ITEM.
         if(type <= 0 || type > Command.ITEM) {
            type = Command.ITEM;
         }

         String priorityValue = (String)headers.get("Priority" + i);
         int priority = Controller.parseInt(priorityValue, 0);
         String target = (String)headers.get("Target" + i);
         LabeledCommand labeledCommand = new LabeledCommand(null, type, priority, uri, target, text);
         addCommand(labeledCommand);
      }

      String titleValue = (String)headers.get("Title");
      setTitle(titleValue);
      try {
         // A splash that fails to decode leaves the previous image in place.
         splashImage = Image.createImage(splashScreenStream);
      } catch(Exception ex) {
      }

   }

   public final void onStart() {
   }

   public final void onStop() {
   }

   protected final void keyPressed(int keyCode) {
      int index;
      // Keys 1 to 9 fire the matching command directly while the menu is open; key 1 maps to index
      // 0.
      if(menuOpen && keyCode >= KEY_NUM1 && keyCode <= KEY_NUM9) {
         index = keyCode - KEY_NUM1;
         if(index >= 0 && index < commands.size()) {
            fireCommand(index);
            return;
         }
      }

      switch (getGameAction(keyCode)) {
      case LEFT:
         return;
      case DOWN:
         if(++selected >= commands.size()) {
            selected = commands.size() - 1;
         }

         repaint();
         return;
      case UP:
         if(--selected < 0) {
            selected = 0;
         }

         repaint();
         return;
      case RIGHT:
         return;
      case FIRE:
         fireCommand(selected);
         return;
         default: {
            //Number keys do nothing when they select no command
            switch(keyCode) {
               case KEY_NUM0:
               case KEY_NUM1:
               case KEY_NUM2:
               case KEY_NUM3:
               case KEY_NUM4:
               case KEY_NUM5:
               case KEY_NUM6:
               case KEY_NUM7:
               case KEY_NUM8:
               case KEY_NUM9:
                  return;
            }
         }
      }

      // Reached only by keys outside the cases above, such as soft keys, and these toggle the
      // menu.
      menuOpen = !menuOpen;
      repaint();
   }

   protected final void paint(Graphics graphics) {
      Font font;
      int width = getWidth();
      int height = getHeight();
      // Title bar, rows and the closed tab all use the font height plus 6 px padding.
      int barHeight = (font = graphics.getFont()).getHeight() + 6;
      graphics.setColor(0);
      graphics.fillRect(0, 0, width, height);
      if(splashImage != null) {
         graphics.drawImage(splashImage, (width - splashImage.getWidth()) / 2, (height - splashImage.getHeight()) / 2, Graphics.TOP | Graphics.LEFT);
      }

      if(title != null) {
         graphics.setColor(3355443);
         graphics.fillRect(0, 0, width, barHeight);
         int titleWidth = font.stringWidth(title);
         graphics.setColor(16777215);
         graphics.drawString(title, (width - titleWidth) / 2, 3, Graphics.TOP | Graphics.LEFT);
      }

      Command command;
      if(menuOpen) {
         int rowY = 0;
         int maxWidth = 0;
         int rowHeight = font.getHeight() + 6;
         int i;
         // The widest numbered label sets the width of every row.
         for(i = 0; i < commands.size(); ++i) {
            command = (Command)commands.elementAt(i);
            int textWidth = font.stringWidth(new StringBuffer().append(i + 1).append(".  ").append(command.getLabel()).toString());
            if(textWidth > maxWidth) {
               maxWidth = textWidth;
            }
         }

         // Rows are stacked so the last one touches the bottom edge.
         rowY = height - commands.size() * rowHeight;
         for(i = 0; i < commands.size(); ++i) {
            command = (Command)commands.elementAt(i);
            String line = new StringBuffer().append(i + 1).append(".  ").append(command.getLabel()).toString();
            if(selected == i) {
               graphics.setColor(14540253);
            }
            else {
               graphics.setColor(16777215);
            }

            graphics.fillRect(0, rowY, maxWidth + 10, rowHeight);
            if(selected == i) {
               graphics.setColor(16711680);
            }
            else {
               graphics.setColor(8947848);
            }

            graphics.drawRect(0, rowY, maxWidth + 10, rowHeight - 1);
            if(selected == i) {
               graphics.setColor(-16777216);
            }
            else {
               graphics.setColor(0);
            }

            graphics.drawString(line, 5, rowY + 3, Graphics.TOP | Graphics.LEFT);
            rowY += rowHeight;
         }
      }
      else {
         // The closed state draws a "Menu" tab with a sloped edge in the bottom bar.
         graphics.setColor(0);
         graphics.fillRect(0, height - barHeight, width, barHeight);
         int menuWidth = font.stringWidth("Menu");
         graphics.setColor(3355443);
         graphics.fillRect(0, height - barHeight, menuWidth + 10, barHeight);
         graphics.fillTriangle(menuWidth + 10, height - barHeight, menuWidth + 10, height, menuWidth + 30, height);
         graphics.setColor(16777215);
         graphics.drawString("Menu", 5, height - barHeight + 3, Graphics.TOP | Graphics.LEFT);
      }

   }

   public final void setCommandListener(CommandListener commandListener) {
      super.setCommandListener(commandListener);
      // The reference is kept because fireCommand calls the listener directly.
      this.commandListener = commandListener;
   }

   //Sets the title of the splash screen
   public final void setTitle(String title) {
      this.title = title;
      // The title is drawn in the bar, so the platform title is cleared.
      super.setTitle(null);
   }
}
