import javax.microedition.lcdui.Graphics;

/**
 * Shot of the ship, moving in screen co-ordinates;
 * type 4 is the power shot that passes through what it hits
 */

public final class Bullet {
   //Power shots left
   public static int powerShots;
   public int screenX;
   public int screenY;
   public int speedX;
   public int speedY;
   public int damage;
   public int type;
   private int[] frames;
   private int frameIndex;

   public Bullet(int x, int y, int speedX, int speedY, int damage, int type, int[] frames, int[] hitSize, boolean flag, int time) {
      screenX = x;
      screenY = y;
      this.speedX = speedX;
      this.speedY = speedY;
      this.damage = damage;
      this.type = type;
      this.frames = frames;
      // Making a type 4 shot takes one off powerShots, whatever its value.
      if(type == 4) {
         powerShots--;
      }
   }

   public final void move(int time) {
      // Screen pixels per move, with no wrapping, unlike Sprite.
      screenX += speedX;
      screenY += speedY;
      //A shot's frames may be followed by 0s, which are no frames
      if(++frameIndex >= frames.length || frames[frameIndex] == 0) {
         frameIndex = 0;
      }
   }

   /**
    * Expired once the frame lies wholly past an edge; a shot overlapping the border still counts
    * as on screen.
    */
   public final boolean isExpired(GameScreen screen) {
      return screenX + Draw.imageWidth(frames[frameIndex]) < 0 || screenY + Draw.imageHeight(frames[frameIndex]) < 0
         || screenX > screen.getWidth() || screenY > screen.getHeight();
   }

   //Whether the shot's frame meets the box x, y, w, h
   public final boolean intersects(int x, int y, int w, int h) {
      // All comparisons are inclusive, so edges that only touch count as a hit.
      return screenX <= x + w && screenX + Draw.imageWidth(frames[frameIndex]) >= x
         && screenY <= y + h && screenY + Draw.imageHeight(frames[frameIndex]) >= y;
   }

   public final void paint(Graphics graphics) {
      Draw.drawImage(graphics, frames[frameIndex], screenX, screenY, 0);
   }
}
