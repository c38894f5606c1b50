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
   private Vector commands = new Vector();
   private int selected;
   private boolean menuOpen;
   private Image splashImage;
   private String title;
   private CommandListener commandListener;

   public MenuCanvas(Controller controller) {
      setFullScreenMode(true);
   }

   //Adds commands
   public final void addCommand(Command cmd) {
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

   public final void loadMenu(Hashtable hashtable, String contentType, long length, InputStream splashScreenStream) {
      if(!contentType.startsWith("image")) {
         return;
      }

      for(int i = 0; i < 10; ++i) {
         String text = (String)hashtable.get("Text" + i);
         String uri = (String)hashtable.get("Uri" + i);
         if(text == null) {
            break;
         }

         if(uri == null) {
            break;
         }

         String typeValue = (String)hashtable.get("Type" + i);
         int type = Controller.parseInt(typeValue, -1);
         if(type <= 0 || type > 8) {
            type = 8;
         }

         String priorityValue = (String)hashtable.get("Priority" + i);
         int priority = Controller.parseInt(priorityValue, 0);
         String target = (String)hashtable.get("Target" + i);
         LabeledCommand labeledCommand = new LabeledCommand(null, type, priority, uri, target, text);
         addCommand(labeledCommand);
      }

      String titleValue = (String)hashtable.get("Title");
      setTitle(titleValue);
      try {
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
      if(menuOpen && keyCode >= 49 && keyCode <= 57) {
         index = keyCode - 49;
         if(index >= 0 && index < commands.size()) {
            fireCommand(index);
            return;
         }
      }

      switch (getGameAction(keyCode)) {
      case 2:
         return;
      case 6:
         if(++selected >= commands.size()) {
            selected = commands.size() - 1;
         }

         repaint();
         return;
      case 1:
         if(--selected < 0) {
            selected = 0;
         }

         repaint();
         return;
      case 5:
         return;
      case 8:
         fireCommand(selected);
         return;
         default: {
            //Number keys do nothing when they select no command
            switch(keyCode) {
               case 48:
               case 49:
               case 50:
               case 51:
               case 52:
               case 53:
               case 54:
               case 55:
               case 56:
               case 57:
                  return;
            }
         }
      }

      menuOpen = !menuOpen;
      repaint();
   }

   protected final void paint(Graphics graphics) {
      Font font;
      int width = getWidth();
      int height = getHeight();
      int barHeight = (font = graphics.getFont()).getHeight() + 6;
      graphics.setColor(0);
      graphics.fillRect(0, 0, width, height);
      if(splashImage != null) {
         graphics.drawImage(splashImage, (width - splashImage.getWidth()) / 2, (height - splashImage.getHeight()) / 2, 20);
      }

      if(title != null) {
         graphics.setColor(3355443);
         graphics.fillRect(0, 0, width, barHeight);
         int titleWidth = font.stringWidth(title);
         graphics.setColor(16777215);
         graphics.drawString(title, (width - titleWidth) / 2, 3, 20);
      }

      Command command;
      if(menuOpen) {
         int rowY = 0;
         int maxWidth = 0;
         int rowHeight = font.getHeight() + 6;
         int i;
         for(i = 0; i < commands.size(); ++i) {
            command = (LabeledCommand)commands.elementAt(i);
            int textWidth = font.stringWidth(new StringBuffer().append(i + 1).append(".  ").append(command.getLabel()).toString());
            if(textWidth > maxWidth) {
               maxWidth = textWidth;
            }
         }

         rowY = height - commands.size() * rowHeight;
         for(i = 0; i < commands.size(); ++i) {
            command = (LabeledCommand)commands.elementAt(i);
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

            graphics.drawString(line, 5, rowY + 3, 20);
            rowY += rowHeight;
         }
      }
      else {
         graphics.setColor(0);
         graphics.fillRect(0, height - barHeight, width, barHeight);
         int menuWidth = font.stringWidth("Menu");
         graphics.setColor(3355443);
         graphics.fillRect(0, height - barHeight, menuWidth + 10, barHeight);
         graphics.fillTriangle(menuWidth + 10, height - barHeight, menuWidth + 10, height, menuWidth + 30, height);
         graphics.setColor(16777215);
         graphics.drawString("Menu", 5, height - barHeight + 3, 20);
      }

   }

   public final void setCommandListener(CommandListener commandListener) {
      super.setCommandListener(commandListener);
      this.commandListener = commandListener;
   }

   //Sets the title of the splash screen
   public final void setTitle(String title) {
      this.title = title;
      super.setTitle(null);
   }
}
