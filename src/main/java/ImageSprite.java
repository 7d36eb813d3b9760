/*
 * One rectangular frame cut from a shared Image, drawn relative to an anchor point with optional
 * horizontal (bit 2) and vertical (bit 1) mirroring. load fills the geometry from ten decoded
 * values. draw clips the source rectangle to the Graphics clip by hand before calling drawRegion,
 * and getX/getY report the same mirrored bounds that draw uses.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ImageSprite extends Sprite {
   private Image image;
   public short srcOffsetX;
   public short srcOffsetY;
   public short width;
   public short height;
   public short cropX;
   public short cropY;
   public short pivotX;
   public short pivotY;
   private short frameX;
   private short frameY;

   public ImageSprite(Image image) {
      this.image = image;
   }

   /**
    * Order of values: source offset x/y, frame x/y in the image, width, height, crop x/y, pivot
    * x/y.
    */
   public final void load(short[] values) {
      this.srcOffsetX = values[0];
      this.srcOffsetY = values[1];
      this.frameX = values[2];
      this.frameY = values[3];
      this.width = values[4];
      this.height = values[5];
      this.cropX = values[6];
      this.cropY = values[7];
      this.pivotX = values[8];
      this.pivotY = values[9];
   }

   public final void draw(Graphics graphics, int x, int y, int transform) {
      // Mirroring reflects the box around the anchor: an offset of 3 with a width of 10 covers
      // 3..13, or -13..-3 when flipped.
      int drawX = x + ((transform & 2) != 0 ? -(this.srcOffsetX + this.width) : this.srcOffsetX);
      int drawY = y + ((transform & 1) != 0 ? -(this.srcOffsetY + this.height) : this.srcOffsetY);
      int drawWidth = this.width;
      int drawHeight = this.height;
      int srcX = this.frameX;
      int srcY = this.frameY;

      // clip against the left edge
      int clipX = graphics.getClipX();
      int overflow;
      if ((overflow = clipX - drawX) > 0) {
         drawWidth -= overflow;
         if ((transform & 2) == 0) {
            // Unmirrored, the hidden left pixels come from the source's left side, so srcX moves
            // past them; mirrored, they come from its right end, so only the width shrinks.
            // Example: drawX -5 with the clip at 0 trims 5 pixels and, unmirrored, moves srcX by
            // 5.
            srcX += overflow;
         }
         drawX = clipX;
      }

      // clip against the right edge
      if ((overflow = drawX + drawWidth - (clipX + graphics.getClipWidth())) > 0) {
         drawWidth -= overflow;
         // Mirrored, the pixels past the right clip edge are the source's leftmost ones, so srcX
         // moves.
         if ((transform & 2) != 0) {
            srcX += overflow;
         }
      }

      // clip against the top edge
      int clipY = graphics.getClipY();
      if ((overflow = clipY - drawY) > 0) {
         drawHeight -= overflow;
         if ((transform & 1) == 0) {
            srcY += overflow;
         }
         drawY = clipY;
      }

      // clip against the bottom edge
      if ((overflow = drawY + drawHeight - (clipY + graphics.getClipHeight())) > 0) {
         drawHeight -= overflow;
         if ((transform & 1) != 0) {
            srcY += overflow;
         }
      }

      // Nothing is drawn when the sprite lies wholly outside the clip.
      if (drawWidth > 0 && drawHeight > 0) {
         graphics.drawRegion(this.image, srcX, srcY, drawWidth, drawHeight, transform, drawX, drawY, Graphics.TOP | Graphics.LEFT);
      }

   }

   public final int getX(int transform) {
      return (transform & 2) != 0 ? -(this.srcOffsetX + this.width) : this.srcOffsetX;
   }

   public final int getY(int transform) {
      return (transform & 1) != 0 ? -(this.srcOffsetY + this.height) : this.srcOffsetY;
   }

   public final int getWidth(int transform) {
      return this.width;
   }

   public final int getHeight(int transform) {
      return this.height;
   }
}
