// The view into the level: scroll position, its bounds and a timed pan toward a target.
public final class Camera {
   // current scroll position (world pixels of the view's top-left)
   static int x;
   static int y;
   // where the current pan ends
   static int targetX;
   static int targetY;
   static int speedX;
   static int speedY;
   // pan length in ticks, and its upper limit
   static int followDistance = 200;
   static int followLimit = 300;
   // timed pan: ticks left of duration, distance covered by the whole pan
   static int remaining;
   static int duration;
   static int deltaX;
   static int deltaY;
   // false: scrollTo jumps straight to the target instead of panning
   static boolean tracking = true;
   static boolean lockInput;
   // scroll bounds
   static int minX;
   static int maxX;
   static int minY;
   static int maxY;

   public static void setBounds(int minX, int maxX, int minY, int maxY) {
      Camera.minX = minX;
      Camera.maxX = maxX;
      Camera.minY = minY;
      Camera.maxY = maxY;
   }

   // sets the target (kept inside the bounds) and starts a pan toward it
   public static void scrollTo(int x, int y) {
      // If minX exceeds maxX, minX wins.
      x = Math.max(minX, Math.min(x, maxX));
      y = Math.max(minY, Math.min(y, maxY));
      if (!tracking) {
         Camera.x = targetX = x;
         Camera.y = targetY = y;
         remaining = 0;
         return;
      }
      // Repeating the current target while a pan runs does not restart the timer.
      if (x == targetX && y == targetY && remaining > 0) {
         return;
      }
      targetX = x;
      targetY = y;
      // The distance is measured from the current view, so a pan that is cut off starts from where
      // the view stands.
      deltaX = x - Camera.x;
      deltaY = y - Camera.y;
      // The pan lasts at least one tick even when followDistance is 0 or negative.
      duration = remaining = Math.max(1, followDistance);
   }
}
