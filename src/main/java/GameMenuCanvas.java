/*
 * Draws a full-screen icon menu with a header bar, a welcome line, a logo and one row per command,
 * and runs the chosen command through the controller. Unselected rows are rendered once into a
 * cached image. paint draws that image, then redraws only the selected row in highlight colors on
 * top. Keys move the selection or, when the next row would not fit on screen, shift scrollY
 * instead; fits decides which, using the same header, font and logo heights that paint stacks.
 * Icons are cut out of one horizontal strip image by clipping.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Menu with icons customizable
 * To customize, please change the parts in the
 * "Customization" section.
 * The icons currently uses a combined horizontal strip
 */
public final class GameMenuCanvas extends Canvas {
   //Reference to controller
   private final Controller host;
   private final LabeledCommand[] items;
   /**
    * Index into items of the highlighted row.
    */
   private int selected;
   /**
    * Vertical offset of everything below the header. It is zero or negative, and a negative value
    * shifts the content up.
    */
   private int scrollY;
   //Icon changes here
   private Image iconImage;
   /**
    * Height of the icon strip, also used as each icon's width. It stays 0 when the strip fails to
    * load, so rows size to the font alone.
    */
   private int iconSize;
   //Icon changes end here

   //Customization START
   //Fonts
   private final Font titleFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, 16);
   private final Font smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, 8);

   //Colors
   private final int colorText = 0x499BD5;
   private final int colorSelectedText = 0x499BD5;
   private final int colorSelectedBg = 0x0E283A;
   private final int colorSelectedBorder = 0x323232;

   private final int padding = 0;

   //Background
   private final Image logo = loadImage("/hovr/hovr.png");
   //Customization END

   private Image headerImage;
   private Image menuImage;
   private final int itemHeight;
   private final int titleHeight;

   //Utility
   private static Image loadImage(String path) {
      // Returns null on any load failure, so every use of logo and iconImage checks for null.
      try {
         return Image.createImage(path);
      }
      catch (Exception ex) {
         return null;
      }
   }

   //Constructor
   public GameMenuCanvas(Controller controller, LabeledCommand[] items) {
      super();
      setTitle("Game Menu");
      setFullScreenMode(true);
      this.host = controller;
      this.items = items;

      titleHeight = titleFont.getHeight();
      //Icon changes
      iconImage = loadImage("/hovr/icon.png");
      if (iconImage != null) {
         iconSize = iconImage.getHeight();
      }

      // The row is the taller of font and icon plus 2 px above and below; for example, a 16 px
      // font and an 18 px icon give 22.
      itemHeight = (titleHeight > iconSize ? titleHeight : iconSize) + 2 + 2;
   }

   private void drawIcon(Graphics graphics, int iconIndex, int x, int y) {
      //If icon is loaded
      if (iconImage != null) {
         // The caller's clip is saved so it can be restored after cropping to one icon.
         int clipX = graphics.getClipX();
         int clipY = graphics.getClipY();
         int clipWidth = graphics.getClipWidth();
         int clipHeight = graphics.getClipHeight();

         //Sets the clip based on the icon size
         //specified
         graphics.setClip(x, y, iconSize, iconSize);

         // The strip is shifted left so the wanted icon lands in the clip window; icon 2 with size
         // 16 is drawn at x - 32.
         int drawX = x - (iconIndex * iconSize);
         graphics.drawImage(iconImage, drawX, y,
                            Graphics.LEFT | Graphics.TOP);

         graphics.setClip(clipX, clipY, clipWidth, clipHeight);
      }
   }

   /**
    * The cached image is rebuilt only when missing or when the canvas width changes. It holds
    * every row in the plain black style.
    */
   private Image buildMenuImage() {
      int width = getWidth();
      if(menuImage == null || menuImage.getWidth() != width) {
         menuImage = Image.createImage(width, items.length * itemHeight);
         Graphics graphics = menuImage.getGraphics();
         graphics.setFont(titleFont);
         for (int i = 0; i < items.length; ++i) {
            drawItem(items[i], graphics, width, i, 0, 0x000000, 0x000000,
                     colorText);
         }
      }

      return menuImage;
   }

   //Draws the menu items
   private void drawItem(LabeledCommand command, Graphics graphics, int width,
                         int index, int top, int bgColor, int borderColor,
                         int textColor) {
      // Row y is relative to top, which is 0 in the cache and the current layout y when the
      // selected row is redrawn.
      final int y = top + (index * itemHeight);

      //Background
      graphics.setColor(bgColor);
      graphics.fillRect(0, y, width, itemHeight);

      //Border
      graphics.setColor(borderColor);
      graphics.drawRect(0, y, width, itemHeight);

      String hint = command.getHint();

      //Icon changes here
      int iconId = 3;
      // Hints map to strip positions; position 0 is reserved for the header and unknown hints use
      // 3.
      if("cmd:start".equals(hint)) {
         iconId = 1;
      }
      else if("cmd:login".equals(hint)) {
         iconId = 2;
      }
      else if("cmd:exit".equals(hint)) {
         iconId = 6;
      }
      else if("cmd:help".equals(hint)) {
         iconId = 4;
      }
      else if("cmd:community".equals(hint)) {
         iconId = 5;
      }

      // Centres the icon vertically in the row.
      drawIcon(graphics, iconId, 5, y + ((itemHeight - iconSize) / 2) );

      //Icon changes end here
      //Text
      graphics.setColor(textColor);
      graphics.drawString(command.getLabel(), 10 + iconSize,
                          y + (itemHeight - titleFont.getHeight()) / 2,
                          Graphics.TOP | Graphics.LEFT);
   }

   //Draws the title bar
   private Image buildHeaderImage() {
      // With no title, no header is drawn and paint and fits add no header height.
      if(getTitle() == null) {
         return null;
      }

      int width = getWidth();
      if(headerImage == null || headerImage.getWidth() != width) {
         int iconBase = (iconSize > titleFont.getHeight() ? iconSize : titleFont.getHeight());
         int height = iconBase + 3 + 3;
         headerImage = Image.createImage(width, height);
         Graphics graphics = headerImage.getGraphics();
         graphics.setColor(0x282828);
         graphics.fillRect(0, 0, width, height);

         graphics.setColor(0x3B3B3B);
         graphics.drawLine(0, height - 1, width, height-1);

         // The header always shows the first icon in the strip.
         drawIcon(graphics, 0, 4, 3);

         //Title
         graphics.setFont(titleFont);
         graphics.setColor(0xFF9905);


         graphics.drawString(getTitle(), 8 + iconSize,
                             (height - titleFont.getHeight()) / 2,
                             Graphics.TOP | Graphics.LEFT);

      }

      return headerImage;
   }

   //Paints the full screen
   protected final void paint(Graphics graphics) {
      int width = getWidth();
      int height = getHeight();
      Image menuImage = null;
      int currentY = 0;
      graphics.setColor(0x000000);
      graphics.fillRect(0, 0, getWidth(), getHeight());

      Image headerImage = buildHeaderImage();
      if(headerImage != null) {
         graphics.drawImage(headerImage, 0, 0, Graphics.TOP | Graphics.LEFT);
         currentY += headerImage.getHeight();
         // Clips below the header so scrolled content cannot overdraw it.
         graphics.setClip(0, headerImage.getHeight(), width,
                          getHeight() - headerImage.getHeight());
      }

      // The translation moves the welcome line, logo and menu together by scrollY.
      graphics.translate(0, scrollY);//TRANSLATION for menu when scrolling
      String[] user = Account.getCredentials();
      String username = null;
      // A username is shown only when exactly three credential fields exist.
      if(user != null && user.length == 3) {
         username = user[0];
      }

      graphics.setColor(colorText);
      graphics.setFont(smallFont);
      String welcome = "Unregistered";
      if(username != null) {
         welcome = new StringBuffer().append("Welcome ").append(username).toString();
      }

      // Right-aligns the greeting with a 5 px margin.
      graphics.drawString(welcome, width - smallFont.stringWidth(welcome) - 5,
                          currentY, Graphics.TOP | Graphics.LEFT);
      currentY += smallFont.getHeight();
      if(logo != null) {
         graphics.drawImage(logo, (width - logo.getWidth()) / 2, currentY,
                            Graphics.TOP | Graphics.LEFT);
         currentY += logo.getHeight();
      }

      // The selected row is redrawn at the same layout y as the cache so it overlays its plain
      // version.
      if((menuImage = buildMenuImage()) != null) {
         graphics.drawImage(menuImage, 0, currentY, Graphics.TOP | Graphics.LEFT);
         graphics.setFont(titleFont);
         drawItem(items[selected], graphics, width, selected,
                  currentY, colorSelectedBg, colorSelectedBorder,
                  colorSelectedText);
      }
   }

   //Handles menu selection
   protected final void keyPressed(int keyCode) {
      // Game actions are checked first; the raw keys 2, 8 and 5 then cover devices where those
      // keys map to no game action.
      switch(getGameAction(keyCode)) {
         case Canvas.UP:
         case Canvas.LEFT:
            moveUp();
            return;
         case Canvas.RIGHT:
         case Canvas.DOWN:
            moveDown();
            return;
         case Canvas.FIRE:
            activateSelected();
            return;
      }
      switch(keyCode) {
         case Canvas.KEY_NUM8:
            moveDown();
            return;
         case Canvas.KEY_NUM2:
            moveUp();
            return;
         case Canvas.KEY_NUM5:
            activateSelected();
            return;
      }

   }

   private final void activateSelected() {
      LabeledCommand selectedCmd = items[selected];

      if(items != null) {
         host.executeCommand(selectedCmd);
      }
   }

   private final void moveDown() {
      // If the next row is visible it becomes selected. Otherwise the view scrolls up one row and
      // the selection stays, so a later press can select it.
      if(selected + 1 < items.length) {
         if(fits(selected + 1)) {
            selected += 1;
         } else {
            scrollY -= itemHeight;
         }
         repaint();
      }
   }

   private final void moveUp() {
      // At the first row, or when the row above is hidden, the view scrolls back down one row,
      // clamped so scrollY never goes above 0.
      if(selected - 1 >= 0) {
         if(fits(selected - 1)) {
            selected -= 1;
         } else {
            scrollY += itemHeight;
            if(scrollY > 0) {
               scrollY = 0;
            }
         }
      } else {
         scrollY += itemHeight;
         if(scrollY > 0) {
            scrollY = 0;
         }
      }
      repaint();

   }

   /**
    * Computes the row's on-screen top the way paint stacks the layout. It rejects rows in the
    * first itemHeight pixels and rows that leave less than one spare row below. Example: header
    * 22, font 10, logo 100, rows 20 high, scroll 0: row 3 starts at 192, and 192 + 40 > 220 on a
    * 220 px screen, so it does not fit. After scrolling to -20 it starts at 172, and 212 fits.
    */
   private boolean fits(int index) {
      int scroll = scrollY;
      scroll += smallFont.getHeight();
      Image headerImage = buildHeaderImage();
      if(headerImage != null) {
         scroll += headerImage.getHeight();
      }

      if(logo != null) {
         scroll += logo.getHeight();
      }

      int y = scroll;
      y += index * itemHeight;
      if (y < itemHeight) {
         return false;
      }
      if(y + itemHeight * 2 > getHeight()) {
         return false;
      }
      else {
         return true;
      }
   }

   /**
    * Full-screen mode is reapplied each time the canvas is shown again.
    */
   protected final void showNotify() {
      setFullScreenMode(true);
   }
}
