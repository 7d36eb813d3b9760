/*
 * Reads one animation library from a resource group and serves it by cell index. forGroup fills
 * every table from the stream. load must then supply the sprite table that part indices point
 * into, before drawFrame runs. getSprite, collect and drawFrame each take a cell. In every
 * transform, bit 2 mirrors x and bit 1 mirrors y about the anchor.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;

public final class ActorLayer {
   // per animation: first frame << 16 | loop count << 10 | frame total
   int[] frameInfo;
   // per frame: cell << 22 | root motion dx << 12 | dy << 2 | interpolate
   int[] frameData;
   // per frame: priority << 6 | index into frameDurations
   byte[] frameFlags;
   /**
    * Frames reach these durations through the low six bits of frameFlags, so frames of equal
    * length can share one entry.
    */
   char[] frameDurations;
   // per cell: bounds {x, y, w, h}, parts {sprite, dx, dy, t}*, markers {kind, x, y, extra}*
   private int[][] bounds;
   private short[][] parts;
   private short[][] markers;
   /**
    * Set by load; drawFrame indexes it with each part's sprite number, so it must be set before
    * drawing.
    */
   private ImageSprite[] sprites;
   /**
    * One bounds sprite per cell, made on first request.
    */
   private ProxySprite[] proxies;

   // reads a group entry: the runtime arrays as they are, then the cells
   public static ActorLayer forGroup(int id) {
      ActorLayer layer = new ActorLayer();

      // Any read failure, such as a truncated stream, yields null instead of a half-filled layer.
      try {
         DataInputStream stream = ResourceLoader.openStream(id);
         int count = stream.readUnsignedShort();
         layer.frameInfo = new int[count];
         for(int i = 0; i < count; ++i) {
            layer.frameInfo[i] = stream.readInt();
         }

         count = stream.readUnsignedShort();
         layer.frameData = new int[count];
         for(int i = 0; i < count; ++i) {
            layer.frameData[i] = stream.readInt();
         }

         // One flag byte per frame, so the count read for frameData is reused here.
         layer.frameFlags = new byte[count];
         stream.readFully(layer.frameFlags);
         count = stream.readUnsignedShort();
         layer.frameDurations = new char[count];
         for(int i = 0; i < count; ++i) {
            layer.frameDurations[i] = stream.readChar();
         }

         count = stream.readUnsignedShort();
         layer.bounds = new int[count][4];
         layer.parts = new short[count][];
         layer.markers = new short[count][];
         layer.proxies = new ProxySprite[count];
         for(int cell = 0; cell < count; ++cell) {
            for(int i = 0; i < 4; ++i) {
               layer.bounds[cell][i] = stream.readShort();
            }

            // The part count byte times four: each part is a sprite index, dx, dy and its own
            // transform.
            short[] part = layer.parts[cell] = new short[stream.readUnsignedByte() << 2];
            for(int i = 0; i < part.length; i += 4) {
               part[i] = (short)stream.readUnsignedShort();
               part[i + 1] = stream.readShort();
               part[i + 2] = stream.readShort();
               part[i + 3] = (short)stream.readUnsignedByte();
            }

            // Markers are stored raw, four shorts each, and are mirrored only when collected.
            short[] marker = layer.markers[cell] = new short[stream.readUnsignedByte() << 2];
            for(int i = 0; i < marker.length; ++i) {
               marker[i] = stream.readShort();
            }
         }
      } catch (Exception e) {
         layer = null;
      }

      return layer;
   }

   public final void load(ImageSprite[] sprites) {
      this.sprites = sprites;
   }

   public final int cellCount() {
      // Every cell gets a parts array, possibly empty, so its length is the cell count.
      return this.parts.length;
   }

   public final int frameCount(int animation) {
      // The low ten bits hold the frame total: 3 << 16 | 1 << 10 | 2 gives 2.
      return this.frameInfo[animation] & 1023;
   }

   public final Sprite getSprite(int cell) {
      // Created once and cached, so later calls return the same object.
      if (this.proxies[cell] == null) {
         this.proxies[cell] = new ProxySprite(this, cell, this.bounds[cell]);
      }

      return this.proxies[cell];
   }

   public final int collect(int cell, int transform, int[] out) {
      return this.collect(cell, transform, out, -1);
   }

   // writes the cell's markers of the given kind (-1 = all) as {kind, x, y, extra}; returns their count
   public final int collect(int cell, int transform, int[] out, int filter) {
      short[] marker = this.markers[cell];
      int count = 0;

      // Stops at the last whole record the output can hold: a 4-int array takes one marker, an
      // 8-int array two.
      for(int i = 0; i < marker.length && (count << 2) + 4 <= out.length; i += 4) {
         if (filter == -1 || marker[i] == filter) {
            int pos = count++ << 2;
            out[pos] = marker[i];
            // Markers are points, so they mirror with zero size: x 4 under transform 2 becomes -4.
            out[pos + 1] = transformX(marker[i + 1], marker[i + 2], 0, 0, transform);
            out[pos + 2] = transformY(marker[i + 1], marker[i + 2], 0, 0, transform);
            out[pos + 3] = marker[i + 3];
         }
      }

      return count;
   }

   // draws every part of the cell, mirrored as a whole by the transform
   public final void drawFrame(Graphics graphics, int cell, int x, int y, int transform) {
      short[] part = this.parts[cell];

      for(int i = 0; i < part.length; i += 4) {
         // A part's offset mirrors as a point, and its own transform is XORed with the layer's, so
         // a part flipped in the data flips back when the whole cell is mirrored.
         this.sprites[part[i]].draw(graphics, x + transformX(part[i + 1], 0, 0, 0, transform), y + transformY(0, part[i + 2], 0, 0, transform), transform ^ part[i + 3]);
      }
   }

   public static int transformX(int x, int y, int width, int height, int transform) {
      // A box at x -2 of width 10 spans -2 to 8, so its mirror starts at -(−2 + 10) = -8.
      return (transform & 2) != 0 ? -(x + width) : x;
   }

   public static int transformY(int x, int y, int width, int height, int transform) {
      return (transform & 1) != 0 ? -(y + height) : y;
   }
}
