/*
 * Feeds banks to ResourceLoader, some built in memory and one written to disk, and checks what
 * comes back: entry sizes, raw bytes, streams, images decoded from an indexed PNG and sprite
 * fields decoded from a hand-made table. It also checks the palette swap, where a new PLTE payload
 * with its CRC recolours sprites but leaves the bank's own image alone. The fixture table names
 * image id 1, so useBank must get the table first and the PNG second.
 */
import static org.junit.Assert.*;

import java.awt.image.BufferedImage;
import java.awt.image.IndexColorModel;
import java.io.ByteArrayOutputStream;
import java.util.zip.CRC32;

import javax.imageio.ImageIO;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/** The bank reader: entries, sprite tables, PNG palettes and the palette swap. */
public class ResourceLoaderTest {
    @BeforeClass
    public static void setUp() throws Exception {
        Emu.start();
    }

    // a 2x1 indexed PNG: pixel 0 red, pixel 1 green (PLTE before IDAT)
    static byte[] png() throws Exception {
        byte[] r = {(byte) 255, 0};
        byte[] g = {0, (byte) 255};
        byte[] b = {0, 0};
        // A 1-bit IndexColorModel with two entries makes ImageIO write a palette PNG with two RGB
        // entries, and every pixel starts at index 0, which is red.
        BufferedImage image = new BufferedImage(2, 1, BufferedImage.TYPE_BYTE_BINARY, new IndexColorModel(1, 2, r, g, b));
        // Sets the second pixel to palette index 1, which is green.
        image.getRaster().setSample(1, 0, 0, 1);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    // two sprites on image id 1: f0 1-byte, f1 2-byte, f2..f5 1-byte, group 2 absent
    static byte[] spriteTable() {
        int mask = 4 | 1 << 5 | 1 << 7 | 1 << 8 | 1 << 9 | 1 << 10;
        byte[] table = {-3, 5, (byte) 0xFF, (byte) 0xE2, 0, 7, 0, 1, 0, 0, 1, 1, 1, 1};
        // The header follows the order MakeData.spriteTable writes: image id 1 in the first two
        // bytes, a zero byte, the table length plus 4, the two-byte field mask, then the count
        // word, whose low bits give 2 sprites.
        byte[] entry = new byte[9 + table.length];
        entry[1] = 1;
        entry[4] = (byte) (4 + table.length);
        entry[5] = (byte) (mask >> 8);
        entry[6] = (byte) mask;
        entry[7] = 0x10; // bits 12-15 of the count word are ignored
        entry[8] = 2;
        System.arraycopy(table, 0, entry, 9, table.length);
        return entry;
    }

    /**
     * Reads one ARGB pixel and drops the alpha byte, so expected values are plain RGB.
     */
    static int pixel(Image image, int x, int y) {
        int[] rgb = new int[1];
        image.getRGB(rgb, 0, 1, x, y, 1, 1);
        return rgb[0] & 0xFFFFFF;
    }

    @Test
    public void readsEntriesOfABank() throws Exception {
        Emu.useBank(spriteTable(), png(), "abc".getBytes("US-ASCII"));
        // sizes holds one slot per entry, and useBank was given three.
        assertEquals(3, ResourceLoader.sizes.length);
        assertEquals("abc", new String(ResourceLoader.loadRaw(2), "US-ASCII"));
        java.io.DataInputStream stream = ResourceLoader.openStream(2);
        // Skipping one byte of "abc" leaves 'b' as the next byte.
        stream.skipBytes(1);
        assertEquals('b', stream.read());
        Image image = ResourceLoader.loadImage(1);
        assertEquals(2, image.getWidth());
        assertEquals(0xFF0000, pixel(image, 0, 0));
        // u16 sizes read the same
        ResourceLoader.readIndex(new java.io.DataInputStream(new java.io.ByteArrayInputStream(Emu.bank(false, new byte[][] {{1, 2}, {3}}))));
        assertEquals(3, ResourceLoader.loadRaw(1)[0]);
    }

    @Test
    public void loadsABankFileByItsId() throws Exception {
        // /RP63 beside the test classes: id 63 << 10 | k is entry k of it
        java.io.File dir = new java.io.File(ResourceLoaderTest.class.getResource("/d800").toURI()).getParentFile();
        java.nio.file.Files.write(new java.io.File(dir, "RP63").toPath(), Emu.bank(false, new byte[][] {{9}, "xyz".getBytes("US-ASCII")}));
        // 63 << 10 | 1 = 64513, which is bank 63, entry 1, the string "xyz".
        assertEquals("xyz", new String(ResourceLoader.loadRaw(63 << 10 | 1), "US-ASCII"));
        // Entry 0 of RP63 holds 9. After RP63 is read by its full id, the plain id 0 below also
        // returns 9.
        assertEquals(9, ResourceLoader.loadRaw(63 << 10)[0]);
        // ids below 1024 read the bank that is loaded
        assertEquals(9, ResourceLoader.loadRaw(0)[0]);
    }

    @Test
    public void decodesASpriteTable() throws Exception {
        Emu.useBank(spriteTable(), png());
        ImageSprite[] sprites = ResourceLoader.loadSprites(0);
        assertEquals(2, sprites.length);
        assertEquals(-3, sprites[0].srcOffsetX);
        assertEquals(-30, sprites[0].srcOffsetY);
        assertEquals(5, sprites[1].srcOffsetX);
        assertEquals(7, sprites[1].srcOffsetY);
        assertEquals(1, sprites[1].width);
        assertEquals(1, sprites[1].height);
        assertEquals(0, sprites[1].cropX);
        assertEquals(-3, sprites[0].getX(0));
        // For transform 2 the test expects the offset mirrored around the anchor: -(srcOffsetX +
        // width) = -(-3 + 1) = 2.
        assertEquals(-(-3 + 1), sprites[0].getX(2));
    }

    @Test
    public void chunkCrcIsThePngCrc() {
        // Six palette bytes, then four zero bytes that appendChunkCrc fills with the CRC.
        byte[] data = {1, 2, 3, 4, 5, 6, 0, 0, 0, 0};
        GameCanvas.appendChunkCrc(data);
        CRC32 crc = new CRC32();
        crc.update(new byte[] {'P', 'L', 'T', 'E', 1, 2, 3, 4, 5, 6});
        // Rebuilds the CRC big-endian from the last four bytes. A long keeps a set top bit from
        // turning the value negative before it is compared with CRC32.getValue.
        long got = (data[6] & 0xFFL) << 24 | (data[7] & 0xFF) << 16 | (data[8] & 0xFF) << 8 | data[9] & 0xFF;
        assertEquals(crc.getValue(), got);
    }

    @Test
    public void swapsThePaletteOfASprite() throws Exception {
        Emu.useBank(spriteTable(), png());
        byte[] palette = ResourceLoader.loadPalette(1);
        assertArrayEquals(new byte[] {(byte) 255, 0, 0, 0, (byte) 255, 0}, java.util.Arrays.copyOf(palette, 6));
        // Ten bytes are the two RGB entries plus four trailing CRC bytes, the same layout that
        // swapped uses below.
        assertEquals(10, palette.length);
        // blue and yellow, with the CRC the engine computes
        byte[] swapped = {0, 0, (byte) 255, (byte) 255, (byte) 255, 0, 0, 0, 0, 0};
        GameCanvas.appendChunkCrc(swapped);
        // Decodes the table in entry 0 with the replacement palette instead of the PNG's own.
        ImageSprite[] sprites = ResourceLoader.decodeSprites(0, swapped);
        assertNotNull(sprites);
        // A black background makes any pixel the sprites draw stand out.
        Image target = Image.createImage(16, 40);
        Graphics g = target.getGraphics();
        g.setColor(0);
        g.fillRect(0, 0, 16, 40);
        // Sprite 0 drawn at (3, 30) with offset (-3, -30) puts its pixel at (0, 0). Sprite 1 drawn
        // at (0, 0) with offset (5, 7) lands at (5, 7).
        sprites[0].draw(g, 3, 30, 0);
        sprites[1].draw(g, 0, 0, 0);
        // Index 0 was red and is now blue; index 1 was green and is now yellow.
        assertEquals(0x0000FF, pixel(target, 0, 0));
        assertEquals(0xFFFF00, pixel(target, 5, 7));
        // the bank keeps its own palette
        assertEquals(0xFF0000, pixel(ResourceLoader.loadImage(1), 0, 0));
    }
}
