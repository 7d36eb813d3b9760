/*
 * Base for drawables whose offset, size and drawing all take a transform, so mirrored forms report
 * their own extent.
 */
import javax.microedition.lcdui.Graphics;

public abstract class Sprite {
   public abstract int getX(int transform);

   public abstract int getY(int transform);

   public abstract int getWidth(int transform);

   public abstract int getHeight(int transform);

   public abstract void draw(Graphics graphics, int x, int y, int transform);
}
