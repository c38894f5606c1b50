import javax.microedition.lcdui.Graphics;

/**
 * Sprite living in the world of the game, which wraps around;
 * its screen position follows the camera
 */

public class Sprite {
   //World position, in pixels and in 16.16 fixed point
   public int x;
   public int y;
   public int fixedX;
   public int fixedY;
   //Speed in 16.16 fixed point per step
   public int speedX;
   public int speedY;
   public int width;
   public int height;
   public int centerX;
   public int centerY;
   //Screen position and collision box
   public int drawX;
   public int drawY;
   public int boxX;
   public int boxY;
   public int boxWidth;
   public int boxHeight;
   //Kept for the ship; the collision box is the whole frame
   public int[] collisionSize;
   public int[] frames;
   public int frameIndex;
   private int frameCount;
   private int[] frameTimes;
   private boolean loop;
   public int frameTime;
   public boolean vulnerable;
   public int health;
   public int scoreValue;
   public boolean removed;
   public boolean visible = true;
   public boolean controllable = true;
   protected GameScreen game;

   public Sprite(int x, int y, int frameCount, int[] frames, int[] frameTimes, boolean loop, boolean dir, int currentTime, boolean vulnerable, int health, GameScreen root) {
      this.x = x;
      this.y = y;
      // Fixed point keeps fractions of a pixel: x 10 becomes 655360.
      fixedX = x << 16;
      fixedY = y << 16;
      this.frameCount = frameCount;
      this.frames = frames;
      this.frameTimes = frameTimes;
      this.loop = loop;
      frameTime = currentTime;
      this.vulnerable = vulnerable;
      this.health = health;
      game = root;
      // Size comes from the first frame and is used for all frames.
      width = Draw.imageWidth(frames[0]);
      height = Draw.imageHeight(frames[0]);
   }

   public boolean update(int time) {
      return animate(time, game);
   }

   /**
    * Moves one step and plays the frames; true when a sprite
    * that does not loop has played out
    */
   public boolean animate(int time, GameScreen screen) {
      // Wraps around the world: with worldWidth 240 a sprite past the right edge comes back from
      // 0, one below 0 from the far side.
      fixedX = wrap(fixedX + speedX, screen.worldWidth << 16);
      fixedY = wrap(fixedY + speedY, screen.worldHeight << 16);
      x = fixedX >> 16;
      y = fixedY >> 16;
      centerX = x + width / 2;
      centerY = y + height / 2;
      // Adding width before wrapping lets a sprite just left of or above the camera keep a
      // negative position down to -width: x - cameraX of -5 with width 16 gives drawX -5.
      drawX = wrap(x - screen.cameraX + width, screen.worldWidth) - width;
      drawY = wrap(y - screen.cameraY + height, screen.worldHeight) - height;
      boxX = drawX;
      boxY = drawY;
      boxWidth = width;
      boxHeight = height;
      // With no frameTimes the frame changes every step; otherwise once frameTimes[frameIndex] has
      // passed.
      if(frameTimes == null || time - frameTime >= frameTimes[frameIndex]) {
         frameTime = time;
         if(++frameIndex >= frameCount) {
            if(!loop) {
               // A sprite that does not loop holds its last frame and returns true again each time
               // the delay passes.
               frameIndex = frameCount - 1;
               return true;
            }
            frameIndex = 0;
         }
      }
      return false;
   }

   private static int wrap(int value, int size) {
      // % keeps the sign, so -3 % 240 is -3 and becomes 237.
      value %= size;
      return value < 0 ? value + size : value;
   }

   public void paint(Graphics graphics) {
      if(visible) {
         Draw.drawImage(graphics, frames[frameIndex], drawX, drawY, 0);
      }
   }

   /**
    * Takes damage; true when it destroys the sprite
    */
   public boolean hit(int damage) {
      // Ignoring hits once health is 0 means a kill is reported only once.
      if(!vulnerable || health <= 0) {
         return false;
      }
      health -= damage;
      if(health > 0) {
         return false;
      }
      // Overkill leaves 0, not negative health.
      health = 0;
      return true;
   }

   public boolean isPickup() {
      return false;
   }
}
