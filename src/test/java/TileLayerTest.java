/*
 * Puts two recording sprites into a 100x100 TileLayer, paints it at offset 0,0, and checks each
 * sprite's draw calls. Each sprite must be drawn exactly once, at the anchor given to addSprite
 * and with its own transform, whether or not that transform mirrors the box.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;

/** Sprites drawn into a TileLayer (the level's layer sprites, GameScreen.runStage). */
public class TileLayerTest {
    /** A 10x10 sprite anchored at its bottom-left corner, mirrored by transform 2; records where it is drawn. */
    static class Box extends Sprite {
        /**
         * Each draw appends "x,y,transform;", so a single call at the right place leaves exactly
         * one entry.
         */
        String drawn = "";

        public int getX(int transform) {
            // Transform 2 puts the left edge 10 pixels left of the anchor, the mirror image of the
            // unmirrored box.
            return (transform & 2) != 0 ? -10 : 0;
        }

        public int getY(int transform) {
            return -10;
        }

        public int getWidth(int transform) {
            return 10;
        }

        public int getHeight(int transform) {
            return 10;
        }

        public void draw(Graphics graphics, int x, int y, int transform) {
            drawn += x + "," + y + "," + transform + ";";
        }
    }

    @Test
    public void drawsEachSpriteAtItsAnchorWithItsFrame() {
        Emu.start();
        Box plain = new Box();
        Box mirrored = new Box();
        TileLayer layer = TileLayer.create(100, 100);
        // The capacity of 2 matches the two sprites added below.
        layer.setAnimCapacity(2, false);
        layer.addSprite(plain, 20, 50, 0);
        layer.addSprite(mirrored, 60, 50, 2);
        layer.setOffset(0, 0);
        layer.paint(Image.createImage(100, 100).getGraphics());
        assertEquals("20,50,0;", plain.drawn);
        assertEquals("60,50,2;", mirrored.drawn);
    }
}
