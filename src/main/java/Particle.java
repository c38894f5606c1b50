/**
 * Particle that flies off in a random direction and expires after a while;
 * kind 7 stays in place and keeps spawning effects before it expires
 */

public final class Particle extends Sprite {
   private static int baseSpeed = 294912;
   private byte phase;
   private int startTime;
   private int lastTime;
   public int kind;


   /**
    * Constructor for particle
    */
   public Particle(int kind, int points, int x, int y, int frameCount, int[] frames, int[] timing, boolean active, boolean dir, int currentTime, GameScreen root) {
      // Frame count is always 2 and currentTime is passed on, whatever the caller gives.
      super(x, y, 2, frames, timing, true, false, currentTime, false, 0, root);
      // Every particle resets the shared base speed.
      baseSpeed = 196608;
      this.kind = kind;
      phase = 0;
      startTime = currentTime;
      this.scoreValue = points;
      // Kind 7 stays put and never gets a direction.
      if(this.kind == 7) {
         speedX = 0;
         speedY = 0;
         return;
      }
      // The direction is split as in Actor: |speedX| + |speedY| stays near the speed, with a
      // diagonal fallback when both offsets are zero.
      int deltaX = game.randomRange(0, 200) - 100;
      int deltaY = game.randomRange(0, 200) - 100;
      int deltaSum = Math.abs(deltaX) + Math.abs(deltaY);
      int speed = baseSpeed + (game.randomRange(0, 16384) - 8192);
      if(deltaSum > 0) {
         speedX = deltaX * speed / deltaSum;
         speedY = deltaY * speed / deltaSum;
         return;
      }
      speedX = speed / 2;
      speedY = speed / 2;
   }

   public final boolean isPickup() {
      return true;
   }

   public final boolean update(int currentTime) {
      super.update(currentTime);
      int elapsed = currentTime - startTime;
      // Kind 7 waits 2000 ms and then resets the timers. It then spawns a spark and a bomb blast
      // at its centre more than every 125 ms, and is removed 3000 ms after the reset, about 5 s
      // after creation.
      if(kind == 7) {
         switch (phase) {
         case 0:
            {
               if(elapsed > 2000) {
                  ++phase;
                  startTime = currentTime;
                  lastTime = currentTime;
               }

               break;
            }
         case 1:
            {
               if(currentTime - lastTime > 125) {
                  lastTime = currentTime;
                  game.addEffect(centerX - game.randomRange(0, game.spreadWidth / 2), centerY - game.randomRange(0, game.spreadHeight / 2), GameSettings.sparkFrames);
                  game.explodeBomb(centerX, centerY);
               }

               if(elapsed > 3000) {
                  removed = true;
               }

               break;
            }
         }

         return false;
      }

      // Other kinds are removed 10000 ms after creation; update always returns false.
      if(elapsed > 10000) {
         removed = true;
      }

      return false;
   }
}
