import javax.microedition.lcdui.Graphics;

/**
 * Shot of the ship, moving in screen co-ordinates;
 * type 4 is the power shot that passes through what it hits
 */

public final class Bullet {
   //Power shots left
   public static int powerTime;
   public int screenX;
   public int screenY;
   public int speedX;
   public int speedY;
   public int damage;
   public int type;
   private int[] frames;
   private int frameIndex;
   private int[] hitSize;

   public Bullet(int x, int y, int speedX, int speedY, int damage, int type, int[] frames, int[] hitSize, boolean flag, int time) {
      screenX = x;
      screenY = y;
      this.speedX = speedX;
      this.speedY = speedY;
      this.damage = damage;
      this.type = type;
      this.frames = frames;
      this.hitSize = hitSize;
      if(type == 4) {
         powerTime--;
      }
   }

   public final void move(int time) {
      screenX += speedX;
      screenY += speedY;
      frameIndex = (frameIndex + 1) % frames.length;
   }

   public final boolean isExpired(GameScreen screen) {
      return screenX + Draw.imageWidth(frames[frameIndex]) < 0 || screenY + Draw.imageHeight(frames[frameIndex]) < 0
         || screenX > screen.getWidth() || screenY > screen.getHeight();
   }

   //Whether the shot's box, hitSize percent of the frame, meets the box x, y, w, h
   public final boolean intersects(int x, int y, int w, int h) {
      int width = Draw.imageWidth(frames[frameIndex]);
      int height = Draw.imageHeight(frames[frameIndex]);
      int hitWidth = width * hitSize[frameIndex % hitSize.length] / 100;
      int hitHeight = height * hitSize[frameIndex % hitSize.length] / 100;
      int left = screenX + (width - hitWidth) / 2;
      int top = screenY + (height - hitHeight) / 2;
      return left <= x + w && left + hitWidth >= x && top <= y + h && top + hitHeight >= y;
   }

   public final void paint(Graphics graphics) {
      Draw.drawImage(graphics, frames[frameIndex], screenX, screenY, 0);
   }
}
