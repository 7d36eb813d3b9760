/**
 * Grid of per-cell flag bytes, mapWidth by mapHeight, with conversion from pixels to cells and
 * scans for cells that match a bit mask. All state is static: indexAt and trace both write index,
 * pixelX and pixelY as side effects, so after a hit from trace pixelY holds the row of the cell
 * where the scan stopped. scaleX/scaleY turn pixels into cells in 16.16 fixed point, while
 * tileWidth/tileHeight turn cells back into pixels.
 */
public final class CollisionMap {
   static int[][] levelRooms;
   static byte[] mainRoomIndex;
   static int halfTileHeight;
   static int scaleX;
   static int scaleY;
   static byte[] kindBits;
   static int layerCount;
   static Placement[] layers;
   static Placement currentLayer;
   static int mainRoom;
   static int loadingRoom;
   static int mapWidth;
   static int mapHeight;
   static byte[] flags;
   static int index;
   private static int pixelX;
   static int pixelY;

   /**
    * Coordinates are in cells; outside the grid the call does nothing.
    */
   public static void setFlag(int x, int y, int mask) {
      if (x >= 0 && x < mapWidth && y >= 0 && y < mapHeight) {
         int cell = x + mapWidth * y;
         flags[cell] = (byte)(flags[cell] | mask);
      }
   }

   public static int trace(int x, int y, int dx, int dy, int mask, boolean horizontal, int length) {
      --length;
      int max = Math.max(Math.abs(dx), Math.abs(dy));
      // Each halving doubles the number of samples: with dx 40 and tileWidth 16, dx becomes 10
      // after two halvings and steps becomes 5, which samples the start plus four steps of 10 and
      // reaches the end point.
      int steps = 2;
      int increment = 1;

      // halve the step until it is no longer than a cell
      for(; max > tileWidth; max = Math.max(Math.abs(dx), Math.abs(dy))) {
         dx >>= 1;
         dy >>= 1;
         steps += increment;
         increment <<= 1;
      }

      for(int step = steps; step > 0; --step) {
         index = indexAt(x, y);
         // A hit reports the pixel row (horizontal scan) or pixel column (vertical scan) of the
         // sample's first cell.
         int result = horizontal ? pixelY : pixelX;
         int savedX = pixelX;
         int savedY = pixelY;
         int end;
         if (horizontal) {
            end = indexAt(x + length, y) + 1;
         } else {
            end = indexAt(x, y + length) + mapWidth;
         }

         // indexAt for the end cell overwrote pixelX/pixelY, so they are set back to the start
         // cell before the walk.
         pixelX = savedX;
         pixelY = savedY;

         while(index != end) {
            if ((flags[index] & mask) > 0) {
               return result;
            }

            if (horizontal) {
               ++index;
               pixelX += tileWidth;
            } else {
               index += mapWidth;
               pixelY += tileHeight;
            }

            // Returns -1 when the walk runs past the end of the grid.
            if (index >= flags.length) {
               return -1;
            }
         }

         x += dx;
         y += dy;
      }

      return -1;
   }

   public static int indexAt(int x, int y) {
      // Negative coordinates clamp to cell 0; a cell outside the grid gives index 0, though
      // pixelX/pixelY still reflect the unclamped cell.
      int cellX = x > 0 ? x * scaleX >> 16 : 0;
      int cellY = y > 0 ? y * scaleY >> 16 : 0;
      int cell;
      if ((cell = cellY * mapWidth + cellX) >= flags.length) {
         cell = 0;
      }

      pixelX = cellX * tileWidth;
      pixelY = cellY * tileHeight;
      return cellX < mapWidth && cellY < mapHeight ? cell : 0;
   }

   static int tileWidth;
   static int tileHeight;
   static int mapNumber;
   static int minX;
   static int maxX;
   static int minY;
   static int maxY;

}
