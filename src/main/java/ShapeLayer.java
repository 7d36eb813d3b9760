/*
 * Builds filled shapes from an ActorLayer's per-cell event lists and draws them as translucent
 * triangle strips. load scans each cell's events for the first start-kind and end-kind markers,
 * packs each point between them into one int, and records which segment belongs to the cell. draw
 * looks up the cell, unpacks its points through the transform and fills each triangle with the
 * alpha taken from the color's top byte.
 */
import javax.microedition.lcdui.Graphics;

public final class ShapeLayer {
   private char[] indexes;
   private int[][] segments;
   private short startKind;
   private short endKind;

   public static ShapeLayer load(ActorLayer source, int start, int end, int restart) {
      ShapeLayer layer = new ShapeLayer();
      int cellCount = source.cellCount();
      // One char per cell, holding a segment number or 0.
      layer.indexes = new char[cellCount];
      // slot 0 stays empty so that an index of 0 means "no shape"
      layer.segments = growSegments(layer.segments);
      layer.startKind = (short)start;
      layer.endKind = (short)end;
      int segmentCount = 0;
      // Scratch buffer; each collected event takes four ints, of which the first three are read as
      // kind, x and y.
      int[] buffer = new int[800];

      for(int cell = 0; cell < cellCount; ++cell) {
         // collect returns an event count; shifted left by 2, it is the number of ints filled.
         int length = source.collect(cell, 0, buffer) << 2;
         int pos = 0;
         int startPos = -1;
         int endPos = -1;

         while(pos < length) {
            int value = buffer[pos];
            if (startPos < 0 && value == layer.startKind) {
               startPos = pos;
            }

            if (endPos < 0 && value == layer.endKind) {
               endPos = pos;
            }

            // Scanning goes on until both markers have been seen.
            if (startPos < 0 || endPos < 0) {
               pos += 4;
               continue;
            }

            ++segmentCount;
            layer.segments = growSegments(layer.segments);
            // One packed point for each event strictly between the two markers.
            layer.segments[segmentCount] = new int[endPos - startPos - 4 >> 2];
            int read = startPos + 4;
            int write = 0;

            while(read < endPos) {
               int kind = buffer[read];
               int pointX = buffer[read + 1];
               int pointY = buffer[read + 2];
               // An event of the restart kind marks where the triangle strip starts over.
               int restartFlag = kind == restart ? 1 : 0;
               // packed as: 2 bits flag, 15 bits x, 15 bits y
               layer.segments[segmentCount][write] |= (restartFlag & 3) << 30;
               // Only the low 15 bits of each coordinate are kept, placed in bits 15-29 for x and
               // 0-14 for y, so read back sign-extended they span -16384..16383.
               layer.segments[segmentCount][write] |= pointX << 17 >>> 2;
               layer.segments[segmentCount][write] |= pointY << 17 >>> 17;
               read += 4;
               ++write;
            }

            layer.indexes[cell] = (char)segmentCount;
            // Only the first marked segment of a cell is kept.
            break;
         }
      }

      return layer;
   }

   public final void draw(Graphics graphics, GameCanvas canvas, int cell, int x, int y, int transform, int color) {
      // Cells without a shape have index 0 and draw nothing; a shape needs at least two points to
      // start the strip.
      if (this.indexes[cell] > 0) {
         int pos = 0;
         int[] points = this.segments[this.indexes[cell]];
         ++pos;
         int firstX = unpackX(points[0], transform);
         int firstY = unpackY(points[0], transform);
         ++pos;
         int secondX = unpackX(points[1], transform);
         int secondY = unpackY(points[1], transform);
         // The low 24 bits are the RGB color; the top byte is passed on separately as alpha.
         graphics.setColor(color & 16777215);

         while(pos < points.length) {
            int point = points[pos++];
            int flag = point >>> 30;
            int thirdX = unpackX(point, transform);
            int thirdY = unpackY(point, transform);
            // Each point closes a triangle with the two before it: points A, B, C, D give
            // triangles ABC and BCD.
            GameCanvas.fillTriangleWithAlpha(graphics, x + firstX, y + firstY, x + secondX, y + secondY, x + thirdX, y + thirdY, color >>> 24);
            // After a restart-flagged point, the next two points start a new strip.
            if (flag == 1) {
               int next = points[pos++];
               firstX = unpackX(next, transform);
               firstY = unpackY(next, transform);
               next = points[pos++];
               secondX = unpackX(next, transform);
               secondY = unpackY(next, transform);
            } else {
               firstX = secondX;
               firstY = secondY;
               secondX = thirdX;
               secondY = thirdY;
            }
         }

      }
   }

   private static int[][] growSegments(int[][] segments) {
      // Grows by exactly one slot, so after load segments.length is the segment count plus one.
      if (segments == null) {
         segments = new int[0][];
      }

      int length = segments.length;
      int[][] grown = new int[length + 1][];
      System.arraycopy(segments, 0, grown, 0, length);
      return grown;
   }

   private static int unpackX(int packed, int transform) {
      // Bits 15-29 are sign-extended back into the x coordinate, then mapped through ActorLayer's
      // transform.
      return ActorLayer.transformX(packed << 2 >> 17, 0, 0, 0, transform);
   }

   private static int unpackY(int packed, int transform) {
      return ActorLayer.transformY(0, packed << 17 >> 17, 0, 0, transform);
   }
}
