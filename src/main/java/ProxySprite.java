/*
 * Sprite view of one ActorLayer cell: its bounds are fixed at construction and drawing is handed
 * to the owner's drawFrame.
 */
import javax.microedition.lcdui.Graphics;

public final class ProxySprite extends Sprite {
   private final ActorLayer owner;
   private final short cell;
   private final short offsetX;
   private final short offsetY;
   private final short width;
   private final short height;

   /**
    * bounds holds the x offset, y offset, width and height in that order; each is truncated to
    * short.
    */
   ProxySprite(ActorLayer owner, int cell, int[] bounds) {
      this.owner = owner;
      this.cell = (short)cell;
      this.offsetX = (short)bounds[0];
      this.offsetY = (short)bounds[1];
      this.width = (short)bounds[2];
      this.height = (short)bounds[3];
   }

   public final int getX(int transform) {
      // When mirrored horizontally the box is reflected around the anchor; for example, an offset
      // of 2 with a width of 6 gives -8.
      return (transform & 2) != 0 ? -(this.offsetX + this.width) : this.offsetX;
   }

   public final int getY(int transform) {
      return (transform & 1) != 0 ? -(this.offsetY + this.height) : this.offsetY;
   }

   public final int getWidth(int transform) {
      return this.width;
   }

   public final int getHeight(int transform) {
      return this.height;
   }

   public final void draw(Graphics graphics, int x, int y, int transform) {
      this.owner.drawFrame(graphics, this.cell, x, y, transform);
   }
}
