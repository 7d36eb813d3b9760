/*
 * Builds two resource groups byte by byte in the layout forGroup reads and loads them through
 * Emu.useBank. The tests check table reading, frame timing with root motion, marker collection,
 * part drawing and shape filling. setUp runs once and the static layer is shared, so each test
 * builds its own AnimatedSprite.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/** An ActorLayer group read from a bank and played through AnimatedSprite. */
public class ActorLayerTest {
    static ActorLayer layer;

    /**
     * Packs a frameData word. dx and dy are masked to 10-bit fields, so -2 is stored as 1022, and
     * the low two bits, including interpolate, stay clear.
     */
    static int frame(int cell, int dx, int dy) {
        return cell << 22 | (dx & 1023) << 12 | (dy & 1023) << 2;
    }

    // anim 0 loops forever over cells 0,1,2; anim 1 plays cells 1,2 once
    static byte[] group() throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeShort(2);
        // Animation 0 starts at frame 0 with 3 frames and loop field 63; animation 1 starts at
        // frame 3 with 2 frames and loop field 1.
        out.writeInt(0 << 16 | 63 << 10 | 3);
        out.writeInt(3 << 16 | 1 << 10 | 2);
        // Root motion offsets count from the animation's start, not per frame: frame 2's dx 8 puts
        // the sprite at 108, not 112.
        int[] frames = {frame(0, 0, 0), frame(1, 4, 0), frame(2, 8, -2), frame(1, 0, 0), frame(2, 5, 0)};
        out.writeShort(frames.length);
        for (int f : frames) {
            out.writeInt(f);
        }
        // Only frame 1 points at duration index 1 (20), so animation 0 lasts 10 + 20 + 10 = 40 and
        // animation 1 lasts 10 + 10 = 20.
        out.write(new byte[] {0, 1, 0, 0, 0});
        // Two durations, 10 and 20, then a cell count of 3.
        out.writeShort(2);
        out.writeShort(10);
        out.writeShort(20);
        out.writeShort(3);
        // cell 0: bounds, one part, no markers
        writeShorts(out, -5, -10, 10, 10);
        out.writeByte(1);
        out.writeShort(0);
        writeShorts(out, 0, 0);
        out.writeByte(0);
        out.writeByte(0);
        // cell 1: one part at (2,-3), two markers
        writeShorts(out, -2, -12, 10, 12);
        out.writeByte(1);
        out.writeShort(0);
        writeShorts(out, 2, -3);
        out.writeByte(0);
        out.writeByte(2);
        // The first marker's kind 342 and extra 7 must come back unchanged from pollEvents.
        writeShorts(out, 342, 4, -8, 7);
        writeShorts(out, 1, -2, -3, 0);
        // cell 2: empty
        writeShorts(out, 0, 0, 1, 1);
        out.writeByte(0);
        out.writeByte(0);
        return bytes.toByteArray();
    }

    // one cell whose records outline a triangle away from the anchor: start 10, three vertices, end 11
    static byte[] shapeGroup() throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeShort(1);
        out.writeInt(0 << 16 | 1 << 10 | 1);
        out.writeShort(1);
        out.writeInt(frame(0, 0, 0));
        out.writeByte(0);
        // One duration of 10, then one cell.
        writeShorts(out, 1, 10, 1);
        writeShorts(out, 0, 0, 40, 40);
        out.writeByte(0);
        out.writeByte(5);
        // The start marker, three vertex markers at (20,20), (30,20) and (20,30), then the end
        // marker.
        writeShorts(out, 10, 0, 0, 0, 13, 20, 20, 0, 13, 30, 20, 0, 13, 20, 30, 0, 11, 0, 0, 0);
        return bytes.toByteArray();
    }

    static void writeShorts(DataOutputStream out, int... values) throws Exception {
        for (int v : values) {
            out.writeShort(v);
        }
    }

    @BeforeClass
    public static void setUp() throws Exception {
        Emu.start();
        // Group indices follow the order given: getGroup(0) is the sprite group and getGroup(1)
        // the shape group.
        Emu.useBank(group(), shapeGroup());
        layer = ResourceLoader.getGroup(0);
        // One sprite, the one every part's index 0 draws.
        layer.load(new ImageSprite[] {Emu.redSquare(1)});
    }

    /**
     * Every sprite starts at (100, 50), so position checks read the root motion as offsets from
     * there.
     */
    static AnimatedSprite sprite(int animation, int flags) {
        AnimatedSprite sprite = new AnimatedSprite();
        sprite.setLibrary(layer);
        sprite.setTransform(flags);
        sprite.setPosX(100);
        sprite.setPosY(50);
        sprite.setAnimation(animation);
        return sprite;
    }

    @Test
    public void readsTheGroup() {
        assertEquals(3, layer.cellCount());
        assertEquals(3, layer.frameCount(0));
        assertEquals(2, layer.frameCount(1));
        assertEquals(20, layer.frameDurations[1]);
        Sprite bounds = layer.getSprite(1);
        assertEquals(-2, bounds.getX(0));
        assertEquals(-12, bounds.getY(0));
        assertEquals(10, bounds.getWidth(0));
        // Mirrored x is -(x + width) = -8. The unmirrored query after it must still give -2, so
        // the proxy holds no transform state.
        assertEquals(-8, bounds.getX(2));
        assertEquals(-2, bounds.getX(0));
    }

    @Test
    public void loopsFramesWithRootMotion() {
        AnimatedSprite s = sprite(0, 0);
        // After 5 it is still on frame 0. At 10 it reaches frame 1 (x 104), and at 30 frame 2 (x
        // 108, y 48, a delta of 4 from 104).
        assertTrue(s.update(5));
        assertEquals(0, s.getCell());
        s.update(5);
        assertEquals(1, s.getCell());
        assertEquals(104, s.getPosX());
        s.update(20);
        assertEquals(2, s.getCell());
        assertEquals(108, s.getPosX());
        assertEquals(48, s.getPosY());
        assertEquals(4, s.getDeltaX());
        // wraps to the first frame and keeps the distance walked
        assertTrue(s.update(10));
        assertEquals(0, s.getCell());
        assertEquals(108, s.getPosX());
        s.update(30);
        assertEquals(116, s.getPosX());
        // mirrored: the root motion goes left
        AnimatedSprite m = sprite(0, 2);
        // Transform 2 mirrors root motion: frame 1's dx 4 gives 100 - 4 = 96.
        m.update(10);
        assertEquals(96, m.getPosX());
    }

    @Test
    public void playsOnceAndStopsOnTheLastFrame() {
        AnimatedSprite s = sprite(1, 0);
        // Frame 3 lasts 10, so this reaches frame 4 (cell 2, dx 5) and still reports running. The
        // next update ends the play and returns false, holding cell 2 and x 105.
        assertTrue(s.update(10));
        assertEquals(2, s.getCell());
        assertEquals(105, s.getPosX());
        assertFalse(s.update(10));
        assertEquals(2, s.getCell());
        assertFalse(s.update(50));
        assertEquals(105, s.getPosX());
    }

    @Test
    public void collectsTheCellEvents() {
        AnimatedSprite s = sprite(0, 0);
        s.update(10);
        int[] out = new int[8];
        // Cell 1 is shown. Under transform 0 both markers come back as stored, and a 4-int array
        // holds only one.
        assertEquals(2, s.pollEvents(out));
        assertArrayEquals(new int[] {342, 4, -8, 7, 1, -2, -3, 0}, out);
        assertEquals(1, s.pollEvents(new int[4]));
        s.setTransform(2);
        // Mirrored, the first marker's x of 4 becomes -4.
        assertEquals(2, s.collectEventsFrom(out, 0));
        assertEquals(-4, out[1]);
        // Filter 1 keeps only the second marker. A large array still gets just the cell's two, and
        // cell 0 has none.
        assertEquals(1, layer.collect(1, 0, out, 1));
        assertEquals(1, out[0]);
        assertEquals(2, layer.collect(1, 0, new int[800]));
        assertEquals(0, layer.collect(0, 0, out));
    }

    @Test
    public void drawsTheCellParts() {
        Image target = Image.createImage(20, 20);
        Graphics g = target.getGraphics();
        g.setColor(0);
        g.fillRect(0, 0, 20, 20);
        AnimatedSprite s = sprite(0, 0);
        s.update(10);
        // Moved after the update, so the anchor is (10, 10) and cell 1's part sits at offset (2,
        // -3).
        s.setPosX(10);
        s.setPosY(10);
        s.render(g);
        s.setTransform(2);
        s.render(g);
        int[] rgb = new int[3];
        // Reads x 6 to 8 on row 10 - 3 = 7: the mirrored copy must cover x 7 but not x 6. The
        // plain copy at 10 + 2 = 12 is checked next.
        target.getRGB(rgb, 0, 3, 6, 7, 3, 1);
        assertEquals(0xFF0000, rgb[1] & 0xFFFFFF);
        assertEquals(0, rgb[0] & 0xFFFFFF);
        target.getRGB(rgb, 0, 1, 12, 7, 1, 1);
        assertEquals(0xFF0000, rgb[0] & 0xFFFFFF);
    }

    @Test
    public void shapeLayerFillsOnlyTheOutlinedTriangles() {
        ShapeLayer shape = ShapeLayer.load(ResourceLoader.getGroup(1), 10, 11, 12);
        Image target = Image.createImage(40, 40);
        Graphics g = target.getGraphics();
        g.setColor(0);
        g.fillRect(0, 0, 40, 40);
        shape.draw(g, null, 0, 0, 0, 0, 0xFFFFFFFF);
        int[] rgb = new int[1];
        // (22, 22) lies inside the triangle (20,20), (30,20), (20,30), since 2 + 2 is within its
        // 10-pixel legs.
        target.getRGB(rgb, 0, 1, 22, 22, 1, 1);
        assertEquals(0xFFFFFF, rgb[0] & 0xFFFFFF);
        // nothing between the triangle and the anchor
        target.getRGB(rgb, 0, 1, 12, 12, 1, 1);
        assertEquals(0, rgb[0] & 0xFFFFFF);
    }
}
