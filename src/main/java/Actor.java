/*
 * Moves an actor in a random direction at a speed set by its kind, and draws it with an optional
 * power bar. Both constructors pick a random direction, scale it so |speedX| + |speedY| roughly
 * equals the chosen speed, and add a random jitter. Only the first constructor also scales the
 * speed by GameSettings.level. paint draws the current frame at drawX, drawY.
 */
import javax.microedition.lcdui.Graphics;

/**
 * Actor that has random movement
 */

public final class Actor extends Sprite {
   private static int speedNormal = 98304;
   private static int speedFast = 196608;
   private static int speedTurbo = 294912;
   public byte kind;
   private int power;
   /**
    * Create actor which has it's own physics
    */
   public Actor(byte kind, int x, int y, int frameCount, int[] bodyFrames, int[] bodyTiming, boolean active, boolean dir, int currentTime, int power, int points, GameScreen root) {
      super(x, y, frameCount, bodyFrames, bodyTiming, true, dir, 0, true, power, root);

      try {
         // The static speeds are replaced on every construction, so kinds 1 and 2 move two and
         // three times as fast as the others, whatever the initializers above say.
         speedNormal = 65536;
         speedFast = 131072;
         speedTurbo = 196608;
         this.kind = kind;
         this.scoreValue = points;
         this.power = power;
         this.update(0);
         int deltaX = game.randomRange(0, 200) - 100;
         int deltaY = game.randomRange(0, 200) - 100;
         int deltaSum = Math.abs(deltaX) + Math.abs(deltaY);
         int speed;
          switch(this.kind) {
            case 1:
               speed = speedFast;
               break;
            case 2:
               speed = speedTurbo;
               break;
            default:
               speed = speedNormal;
          }

          //Speed grows with the level up to level 100
          if(GameSettings.level < 100) {
             // The speed grows in steps of four levels. Level 0 gives 101/101, level 10 gives
             // (3*9+98)/101 = 125/101, and level 99 gives 389/101, the same factor the else branch
             // uses from level 100 on.
             speed = speed * (3 * (4 * (GameSettings.level / 4) + 1) + 98)
                   / 101;
          }
          else {
             speed = speed * 389 / 101;
          }

         speed += game.randomRange(0, 16384) - 8192;
         if(deltaSum > 0) {
            // For example, deltaX 30, deltaY -10 and speed 65536 give speedX 49152 and speedY
            // -16384. The direction varies while |speedX| + |speedY| stays near speed.
            speedX = deltaX * speed / deltaSum;
            speedY = deltaY * speed / deltaSum;
            return;
         }
         else {
            // When both offsets are zero the divide above would fail, so the actor moves
            // diagonally instead.
            speedX = speed / 2;
            speedY = speed / 2;
            return;
         }

      }
      catch(Exception ex) {
         System.out.println("E1 ex " + ex.toString());
      }
   }

   /**
    * Create actor which has it's own physics
    */
   public Actor(byte kind, int x, int y, int frameCount, int[] frames, int[] timing, boolean flag, boolean dir, int picture, GameScreen root) {
      super(x, y, frameCount, frames, timing, true, dir, 0, false, 0, null);
      try {
         speedNormal = 65536;
         speedFast = 131072;
         speedTurbo = 196608;
         this.kind = kind;
         animate(0, root);
         int randX = root.randomRange(0, 200) - 100;
         int randY = root.randomRange(0, 200) - 100;
         int randSum = Math.abs(randX) + Math.abs(randY);
         int speed;
         switch(this.kind) {
            case 1:
               speed = speedFast;
               break;
            case 2:
               speed = speedTurbo;
               break;
            default:
               speed = speedNormal;
         }

         speed += root.randomRange(0, 16384) - 8192;
         if(randSum > 0) {
            speedX = randX * speed / randSum;
            speedY = randY * speed / randSum;
            return;
         }
         else {
            speedX = speed / 2;
            speedY = speed / 2;
            return;
         }

      }
      catch(Exception ex) {
         System.out.println("E2 ex " + ex.toString());
      }
   }

   /**
    * Draw actor
    */
   public final void paint(Graphics graphics) {
      Draw.drawImage(graphics, frames[frameIndex], drawX, drawY, 0);
      // The bar is half the frame width and is offset a quarter width so it sits centred above the
      // frame. The inner fill is health/power of its width: a 40 px frame at health 5 of power 10
      // gives a 20 px bar with a 9 px fill. Power 0 is skipped, since it is the divisor.
      if(kind == 3 && power != 0) { // Draws the power bar
         int powerBarW = Draw.imageWidth(frames[frameIndex]) / 2;
         graphics.setColor(170, 0, 0);
         graphics.fillRect(drawX + (powerBarW >> 1), drawY - 6, powerBarW, 4);
         graphics.setColor(255, 0, 0);
         graphics.fillRect(drawX + (powerBarW >> 1) + 1, drawY - 5, health * (powerBarW - 2)
                           / power, 2);
      }
   }
}
