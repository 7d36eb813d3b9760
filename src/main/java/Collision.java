// Point and rectangle tests; rectangles are given as x, y, width, height.
public final class Collision {
   // true when (px, py) lies inside the rectangle
   public static boolean pointInRect(int px, int py, int x, int y, int w, int h) {
      // The right and bottom edges are exclusive: x 10, w 5 covers 10 to 14.
      return px >= x && px < x + w && py >= y && py < y + h;
   }

   // true when the two rectangles overlap
   public static boolean intersects(int x1, int y1, int w1, int h1, int x2, int y2, int w2, int h2) {
      // Rectangles that only touch at an edge do not intersect.
      return x1 < x2 + w2 && x2 < x1 + w1 && y1 < y2 + h2 && y2 < y1 + h1;
   }

   // centre of the overlap of the two rectangles, packed as x << 16 | y
   public static int hitPoint(int x1, int y1, int w1, int h1, int x2, int y2, int w2, int h2) {
      int left = Math.max(x1, x2);
      int right = Math.min(x1 + w1, x2 + w2);
      int top = Math.max(y1, y2);
      int bottom = Math.min(y1 + h1, y2 + h2);
      // This assumes an overlap. Overlaps x 10..20 and y 4..8 give 15 << 16 | 6. y is cut to 16
      // bits, so a negative y loses its sign.
      return (left + right >> 1) << 16 | (top + bottom >> 1) & 0xffff;
   }
}
