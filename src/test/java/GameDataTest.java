/*
 * Checks that the packaged game data decodes through the real readers. Each test walks the id
 * tables at the top of the class through ResourceLoader and the engine types: groups and their
 * animations, sprite tables with and without swapped palettes, closed shapes, AI tables, sounds,
 * strings against the fonts, menu nodes and level rooms. Rooms decoding goes through
 * GameCanvas.decodeTiles, whose hook calls land in the nested Rooms canvas; its onSprite reads
 * each object's extra bits so the bit stream stays aligned. One Rooms instance is built before any
 * test and shared by all of them, so glyphs, strings and room state carry over from one test to
 * the next. One test also reruns the data generator in a separate JVM and compares its banks byte
 * for byte.
 */
import static org.junit.Assert.*;

import java.io.DataInputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The generated game data (tools/MakeData.java from data/, packaged as /RP<bank>): every id the
 * code loads decodes through the real readers, and every level's rooms decode into a map with the
 * player and its objects.
 */
public class GameDataTest {
    // ActorLayer groups (ResourceLoader.getGroup / new SpriteSet(.., group))
    static final int[] GROUPS = {1024, 2048, 2049, 2050, 3072, 4096, 5120, 5121, 6144, 6145, 6146, 6147, 7168,
        8192, 9216, 9217, 9218, 9219, 9220, 10240, 10241, 10242, 10243, 10244, 10245, 10246, 11264, 12288,
        13312, 14336, 15360, 16384, 17408, 18432, 19456, 20480, 21504, 22528, 23552, 24576, 25600, 26624,
        27648, 28672, 29696, 29697, 29698, 29699, 29700, 29701, 29702, 29703, 29704, 29705, 29706, 30720};
    // sprite tables read without a palette, each with the group it is loaded into (0 = none)
    static final int[][] SPRITES = {{1027, 1024}, {1028, 0}, {1029, 0}, {1030, 0}, {2051, 2048}, {2052, 2049},
        {2053, 0}, {2054, 2050}, {3073, 0}, {3074, 3072}, {4097, 4096}, {5122, 5120}, {5123, 5121},
        {6148, 6144}, {6149, 6145}, {6150, 6146}, {6151, 6147}, {8193, 0}, {8194, 8192}, {9221, 9216},
        {9222, 9217}, {9223, 9218}, {9224, 9219}, {9225, 9220}, {10247, 10240}, {10248, 10241},
        {10249, 10242}, {10250, 10243}, {10251, 10244}, {10252, 10245}, {10253, 10246}, {11265, 11264},
        {12289, 12288}, {13314, 13312}, {14337, 14336}, {15361, 15360}, {16385, 16384}, {17409, 17408},
        {18433, 18432}, {21505, 21504}, {28673, 28672}, {29707, 29696}, {29708, 29697}, {29709, 29698},
        {29710, 29699}, {29711, 29700}, {29712, 29701}, {29713, 29702}, {29714, 29703}, {29715, 29704},
        {29716, 29705}, {29717, 29706}, {30721, 30720}};
    // palette-swapped sprite tables: sprites, palette source, group, blood header copied in first
    static final int[][] SWAPS = {{1030, 1036, 0, 0}, {2055, 2060, 0, 1}, {25601, 25602, 25600, 1},
        {19458, 19459, 19456, 1}, {22530, 22531, 22528, 1}, {22530, 22532, 22528, 1}, {26626, 26627, 26624, 1},
        {23554, 23555, 23552, 1}, {27652, 27653, 27648, 1}, {20483, 20484, 20480, 1}, {24578, 24579, 24576, 1},
        {7169, 7170, 7168, 1}};
    // ShapeLayer ranges: group, start, end, restart
    static final int[][] SHAPES = {{25600, 343, 346, 345}, {9220, 32, 35, 34}, {20480, 140, 143, 142},
        {23552, 138, 141, 140}, {24576, 169, 172, 171}, {26624, 208, 211, 210}, {27648, 200, 203, 202}};
    // 34 x 16 AI tables (GameScreen.toRows)
    static final int[] AI = {19457, 20481, 20482, 22529, 23553, 24577, 26625, 27649, 27650, 27651};
    // actor classes 0..10 -> their group
    static final int[] CLASS_GROUPS = {19456, 22528, 22528, 26624, 23552, 18432, 27648, 21504, 20480, 28672, 24576};
    // string indices the code asks for directly
    static final int[] TEXTS = {0, 1, 2, 5, 14, 15, 16, 17, 19, 22, 25, 26, 27, 30, 45, 47, 49, 50, 51, 52, 56,
        60, 61, 62, 63, 65, 66, 67, 68, 69, 70, 72, 73, 76, 77, 78, 79, 82, 83, 84, 85, 86, 87, 88, 89, 91, 92,
        93, 94, 95, 96, 97, 98, 99, 110, 200, 229, 230, 231, 232};
    // extra glyph rects appended to the main font (GameScreen.glyphFrames)
    static final short[][] GLYPH_FRAMES = {{0, -56, 0, 0, 10, 12, -1, 0, 9, 0}, {0, 4, 11, 0, 8, 12, 0, 0, 9, 0},
        {0, 11, 20, 0, 9, 13, 0, 0, 9, 0}, {0, 15, 30, 2, 7, 11, 0, 2, 8, 0}, {0, 12, 38, 2, 5, 10, 1, 2, 7, 0},
        {0, 1, 44, 2, 5, 10, 0, 2, 7, 0}, {0, 12, 50, 2, 8, 11, 0, 2, 9, 0}, {0, 88, 59, 5, 11, 8, 0, 5, 11, 0},
        {0, 7891, 71, 9, 11, 4, 0, 9, 11, 0}};
    // Hit script opcodes (HIT_FORMAT.md): number of arguments, by opcode
    static final int[] HIT_ARGS = {0, 0, 2, 0, 0, 0, 0, 0, 1, 1, 4, 1, 3, 2, 2, 2, 1, 1, 3, 1, 5, 0, 2, 1, 0, 0};

    /**
     * Shared by every test as the font and string holder and as the room decoder; what one test
     * loads into it stays there for the next, so each room decode calls reset first.
     */
    static Rooms canvas;

    @BeforeClass
    public static void start() {
        // The Rooms constructor passes Emu.start() to GameCanvas, so the headless emulator is
        // running before any test loads data.
        canvas = new Rooms();
    }

    @Test
    public void everyGroupHasPlayableAnimations() {
        // For each group: at least 16 animations; each animation's top 16 bits of frameInfo give
        // the base index of its frames in frameData and frameFlags. A frame's cell is the top ten
        // bits of its frameData word (>>> 22) and must be below cellCount; the low six bits of
        // frameFlags pick one of up to 64 frameDurations, which must be at least 1.
        for (int id : GROUPS) {
            ActorLayer layer = ResourceLoader.getGroup(id);
            assertNotNull("group " + id, layer);
            int anims = layer.frameInfo.length;
            assertTrue("group " + id + " animations", anims >= 16);
            for (int a = 0; a < anims; a++) {
                assertTrue("group " + id + " animation " + a, layer.frameCount(a) > 0);
                int base = layer.frameInfo[a] >>> 16;
                for (int f = 0; f < layer.frameCount(a); f++) {
                    int cell = layer.frameData[base + f] >>> 22;
                    assertTrue(cell < layer.cellCount());
                    assertTrue(layer.frameDurations[layer.frameFlags[base + f] & 63] >= 1);
                    assertTrue("cell bounds of " + id, layer.getSprite(cell).getWidth(0) > 0);
                }
            }
        }
        // The player's group 25600 must have more than 103 animations and each actor class group
        // more than 49.
        assertTrue(ResourceLoader.getGroup(25600).frameInfo.length > 103);
        for (int id : CLASS_GROUPS) {
            assertTrue(ResourceLoader.getGroup(id).frameInfo.length > 49);
        }
    }

    @Test
    public void actorAnimationsEndAndMove() {
        ActorLayer player = ResourceLoader.getGroup(25600);
        AnimatedSprite s = new AnimatedSprite();
        s.setLibrary(player);
        // a one-shot animation ends, so code waiting for it goes on
        s.setAnimation(13);
        // update(50) advances 50 ms and returns true while the animation goes on; the cap of 100
        // steps allows 5 s, so reaching it means the one-shot animation never ended.
        int steps = 0;
        while (s.update(50) && steps < 100) {
            steps++;
        }
        assertTrue(steps < 100);
        assertTrue("jump moves up", s.getPosY() < 0);
        // walking moves forward (unmirrored art faces left) and goes on
        s.setPosX(0);
        s.setAnimation(5);
        for (int i = 0; i < 20; i++) {
            assertTrue(s.update(50));
        }
        assertTrue(s.getPosX() < -50);
        // With transform 2 the same animation must move x the other way, increasing it within one
        // 200 ms update.
        s.setTransform(2);
        s.setAnimation(5);
        int x = s.getPosX();
        s.update(200);
        assertTrue(s.getPosX() > x);
        // attacks carry an attack box (marker kinds 1 and 2)
        s.setAnimation(6);
        // pollEvents writes four ints per event and returns how many it wrote; the kind sits at
        // index i << 2, so event 3's kind is events[12]. Kinds 1, 2 and 3 must all appear.
        int[] events = new int[64];
        int n = s.pollEvents(events);
        Set<Integer> kinds = new HashSet<Integer>();
        for (int i = 0; i < n; i++) {
            kinds.add(events[i << 2]);
        }
        assertTrue(kinds.contains(1) && kinds.contains(2) && kinds.contains(3));
        // no actor animation loops forever (GameScreen.updateHero runs a grabbed actor's animation to its end)
        for (int id : CLASS_GROUPS) {
            ActorLayer layer = ResourceLoader.getGroup(id);
            for (int a = 0; a < layer.frameInfo.length; a++) {
                // The shift pair keeps bits 10 to 15 of the entry as a signed six-bit number: <<
                // 16 puts bit 15 at the sign bit, >> 26 brings the six bits down with the sign. A
                // field of 000011 gives 3 and passes; 111111 gives -1 and fails, as does 0.
                assertTrue(id + " animation " + a, (layer.frameInfo[a] << 16 >> 26) > 0);
            }
        }
    }

    @Test
    public void spriteTablesDecodeAndDraw() {
        // The 64 x 64 image is only a target for drawing; no pixels are checked, so a failure here
        // is a decode or draw exception.
        Image image = Image.createImage(64, 64);
        Graphics g = image.getGraphics();
        for (int[] p : SPRITES) {
            ImageSprite[] sprites = ResourceLoader.loadSprites(p[0]);
            assertNotNull("sprites " + p[0], sprites);
            assertTrue(sprites.length > 0);
            // Tables tied to a group need at least 36 sprites and have every cell of that group
            // drawn from them; tables with group 0 are only decoded.
            if (p[1] != 0) {
                assertTrue("sprites " + p[0], sprites.length >= 36);
                drawAll(p[1], sprites, g);
            }
        }
    }

    @Test
    public void paletteSwapsDecode() {
        Image image = Image.createImage(64, 64);
        Graphics g = image.getGraphics();
        // The blood palette 1038 and green palette 1037 must have the same length.
        byte[] blood = ResourceLoader.loadPalette(1038);
        byte[] green = ResourceLoader.loadPalette(1037);
        assertNotNull(blood);
        assertEquals(blood.length, green.length);
        for (int[] p : SWAPS) {
            byte[] palette = ResourceLoader.loadPalette(p[1]);
            assertNotNull("palette " + p[1], palette);
            // For swaps flagged with 1, the blood palette is copied over the start of the target
            // palette except its last four bytes, then GameCanvas.appendChunkCrc is run on the
            // patched bytes before decoding; the length check comes first because arraycopy would
            // throw on a shorter target.
            if (p[3] == 1) {
                assertTrue(blood.length <= palette.length);
                System.arraycopy(blood, 0, palette, 0, blood.length - 4);
                GameCanvas.appendChunkCrc(palette);
            }
            ImageSprite[] sprites = ResourceLoader.decodeSprites(p[0], palette);
            assertNotNull("sprites " + p[0] + " with palette " + p[1], sprites);
            // Only the entry with group 0 (1030 with palette 1036) skips drawing.
            if (p[2] != 0) {
                drawAll(p[2], sprites, g);
            }
        }
    }

    /**
     * Loads the sprites into the group's layer and draws every cell at the image's centre (32,
     * 32), once with transform 0 and once with transform 2.
     */
    private static void drawAll(int group, ImageSprite[] sprites, Graphics g) {
        ActorLayer layer = ResourceLoader.getGroup(group);
        layer.load(sprites);
        for (int c = 0; c < layer.cellCount(); c++) {
            layer.drawFrame(g, c, 32, 32, 0);
            layer.drawFrame(g, c, 32, 32, 2);
        }
    }

    @Test
    public void shapesAreClosed() {
        Image image = Image.createImage(100, 100);
        Graphics g = image.getGraphics();
        for (int[] s : SHAPES) {
            ActorLayer layer = ResourceLoader.getGroup(s[0]);
            // Each SHAPES row gives the group and the start, end and restart values that
            // ShapeLayer.load receives.
            ShapeLayer shape = ShapeLayer.load(layer, s[1], s[2], s[3]);
            int[] records = new int[800];
            for (int c = 0; c < layer.cellCount(); c++) {
                // collect fills four ints per record and returns the record count; the 800 ints
                // hold up to 200 records. Only the first start and first end records are kept.
                int n = layer.collect(c, 0, records);
                int start = -1, end = -1;
                for (int i = 0; i < n; i++) {
                    if (records[i << 2] == s[1] && start < 0) start = i;
                    if (records[i << 2] == s[2] && end < 0) end = i;
                }
                // The end must lie more than three records after the start, and the fourth record
                // from the start must be the restart value; for 25600 that is 343 first, 345 three
                // records later, and 346 after it.
                assertTrue("shape in cell " + c + " of " + s[0], start >= 0 && end > start + 3);
                assertEquals("a restart vertex begins a second strip", s[3], records[(start + 3) << 2]);
            }
            g.setColor(0);
            g.fillRect(0, 0, 100, 100);
            // The shape is drawn white on black with its anchor at (50, 80); the pixel at (50,
            // 60), 20 pixels above the anchor, must come out white, so the shape fills that point.
            // The mask drops the alpha byte before comparing.
            shape.draw(g, canvas, 0, 50, 80, 0, 0xFFFFFFFF);
            int[] pixel = new int[1];
            image.getRGB(pixel, 0, 1, 50, 60, 1, 1);
            assertEquals("shape of " + s[0] + " is drawn", 0xFFFFFF, pixel[0] & 0xFFFFFF);
        }
    }

    /**
     * The 60 s limit covers starting a second JVM that compiles and runs the generator from
     * source.
     */
    @Test(timeout = 60000)
    public void aSetWrittenInHexGetsTheSameAnimations() throws Exception {
        // data/ again, with the members of banks.txt's sets in hex: the generator must write the same banks
        Path data = Files.createTempDirectory("data");
        Path out = Files.createTempDirectory("out");
        // Files.walk lists each directory before what it holds, so every directory exists in the
        // copy before its files are copied; the root itself maps onto the empty temp directory.
        for (Path p : Files.walk(Paths.get("data")).toArray(Path[]::new)) {
            Files.copy(p, data.resolve(Paths.get("data").relativize(p).toString()), StandardCopyOption.REPLACE_EXISTING);
        }
        StringBuilder banks = new StringBuilder();
        // On lines that start with "set ", every token from the third on is rewritten from decimal
        // to hex: "set a 1024 1025" becomes "set a 0x400 0x401". A token that is not a decimal
        // number makes parseInt throw and the test fail; all lines are rejoined with single
        // spaces.
        for (String line : Files.readAllLines(Paths.get("data/banks.txt"))) {
            String[] t = line.split("\\s+");
            for (int i = 2; line.startsWith("set ") && i < t.length; i++) {
                t[i] = "0x" + Integer.toHexString(Integer.parseInt(t[i]));
            }
            banks.append(String.join(" ", t)).append('\n');
        }
        Files.write(data.resolve("banks.txt"), banks.toString().getBytes("UTF-8"));
        // The generator is run with the java binary of the JVM running the test, with the copied
        // data and a fresh output directory; inheritIO sends its output to the test log, and exit
        // code 0 is required.
        Process make = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
                "tools/MakeData.java", data.toString(), out.toString()).inheritIO().start();
        assertEquals(0, make.waitFor());
        // Only banks RP18 through RP28 are compared, against the copies the build wrote to
        // target/data.
        for (int bank = 18; bank <= 28; bank++) {
            assertArrayEquals("RP" + bank, Files.readAllBytes(Paths.get("target/data/RP" + bank)),
                    Files.readAllBytes(out.resolve("RP" + bank)));
        }
    }

    @Test
    public void tablesAndSounds() throws Exception {
        // Each AI table must be exactly 34 rows of 16 bytes, 544 in all, and every byte must be a
        // state index from 0 to 33.
        for (int id : AI) {
            byte[] t = ResourceLoader.loadRaw(id);
            assertEquals("AI table " + id, 34 * 16, t.length);
            StateMachine m = new StateMachine();
            byte[][] rows = new byte[34][16];
            for (int r = 0; r < 34; r++) {
                System.arraycopy(t, r * 16, rows[r], 0, 16);
                for (int i = 0; i < 16; i++) {
                    assertTrue(rows[r][i] >= 0 && rows[r][i] < 34);
                }
            }
            m.setTable(rows);
            // idle -> attack when the player is near, back when the attack ends
            m.setCurrent(1);
            m.mark(8);
            assertTrue(m.advance() > 1);
            m.setCurrent(1);
            m.mark(7);
            assertTrue(m.advance() > 1);
            m.setCurrent(3);
            m.mark(8);
            assertEquals(16, m.advance());
            m.setCurrent(18);
            m.mark(1);
            assertEquals(5, m.advance());
            m.setCurrent(7);
            m.mark(1);
            assertEquals(1, m.advance());
            // level actors start in state 30 (spawn) and go idle when its animation ends
            m.setCurrent(30);
            m.mark(1);
            assertEquals(1, m.advance());
        }
        // Five raw sounds must start with the "MThd" tag of a Standard MIDI File. The id & 1023
        // keeps the low ten bits: 56320 is 55 × 1024, so the ids read soundTypes[0] to
        // soundTypes[4], each of which must be 0.
        for (int id = 56320; id <= 56324; id++) {
            byte[] midi = ResourceLoader.loadRaw(id);
            assertEquals("MThd", new String(midi, 0, 4, "US-ASCII"));
            assertEquals(0, ResourceLoader.soundTypes[id & 1023]);
        }
        assertNotNull(ResourceLoader.loadImage(1034));
        assertNotNull(ResourceLoader.loadImage(40960));
    }

    @Test
    public void stringsAndFontsCoverEveryText() {
        // The main font is sprite table 1029 followed by the nine extra glyphs cut from image 1034
        // by the GLYPH_FRAMES rows, in that order.
        ImageSprite[] main = ResourceLoader.loadSprites(1029);
        Image extra = ResourceLoader.loadImage(1034);
        ImageSprite[] all = new ImageSprite[main.length + GLYPH_FRAMES.length];
        System.arraycopy(main, 0, all, 0, main.length);
        for (int i = 0; i < GLYPH_FRAMES.length; i++) {
            all[main.length + i] = new ImageSprite(extra);
            all[main.length + i].load(GLYPH_FRAMES[i]);
        }
        canvas.setGlyphs(all);
        // setGlyphs has just installed the full main font, so its height must be at least 12.
        assertTrue(canvas.getFontHeight() >= 12);
        Set<Character> mainChars = codes(all);
        // The main font must include Ä (U+00C4), œ (U+0153) and the ellipsis (U+2026).
        assertTrue(mainChars.contains('\u00C4') && mainChars.contains('\u0153') && mainChars.contains('\u2026'));
        ImageSprite[] small = ResourceLoader.loadSprites(1030);
        canvas.setGlyphs(small);
        Set<Character> smallChars = codes(small);
        ImageSprite[] title = ResourceLoader.loadSprites(1028);
        canvas.setGlyphs(title);
        Set<Character> titleChars = codes(title);
        int[] nodes = nodes();
        // For each of the six string tables, the first short gives the string count, which must be
        // at least 233. Every character other than a newline must have a glyph in all three fonts.
        for (int table = 55296; table <= 55301; table++) {
            DataHolder.count(table);
            assertTrue("strings " + table, DataHolder.count >= 233);
            canvas.loadStrings(table);
            for (int i = 0; i < DataHolder.count; i++) {
                String s = canvas.getString(i);
                assertNotNull(table + ":" + i, s);
                for (int k = 0; k < s.length(); k++) {
                    char c = s.charAt(k);
                    if (c != '\n') {
                        assertTrue(table + ":" + i + " '" + c + "'", mainChars.contains(c));
                        assertTrue(table + ":" + i + " '" + c + "'", smallChars.contains(c));
                        assertTrue(table + ":" + i + " '" + c + "'", titleChars.contains(c));
                    }
                }
            }
            // Strings the code asks for by index, and the label of each node whose 0x800 bit is
            // set (its low byte is the string index), must not be empty.
            for (int i = 0; i < TEXTS.length; i++) {
                assertTrue(table + ":" + TEXTS[i], canvas.getString(TEXTS[i]).length() > 0);
            }
            for (int i = 0; i < nodes.length; i++) {
                if ((nodes[i] & 0x800) != 0) {
                    assertTrue(table + " node " + i, canvas.getString(nodes[i] & 255).length() > 0);
                }
            }
        }
        // Ends with table 55297 loaded in the shared canvas, where string 4 reads "Jouer" rather
        // than the "Play" of 55296.
        canvas.loadStrings(55296);
        assertTrue(canvas.getString(69).indexOf('%') >= 0);
        assertEquals("Play", canvas.getString(4));
        canvas.loadStrings(55297);
        assertEquals("Jouer", canvas.getString(4));
    }

    /**
     * A glyph's cropX value is taken as the character it draws.
     */
    static Set<Character> codes(ImageSprite[] glyphs) {
        Set<Character> set = new HashSet<Character>();
        for (int i = 0; i < glyphs.length; i++) {
            set.add((char) glyphs[i].cropX);
        }
        return set;
    }

    /**
     * count holds the first short of the stream for the last id passed, or 0 when opening or
     * reading fails, so a missing table fails the later assert on count instead of throwing.
     */
    static final class DataHolder {
        static int count;

        static void count(int id) {
            try {
                DataInputStream in = ResourceLoader.openStream(id);
                count = in.readShort();
            } catch (Exception e) {
                count = 0;
            }
        }
    }

    /**
     * Reads raw entry 1025 as big-endian 32-bit words; bytes 00 0B 20 00 give 0x000B2000. Trailing
     * bytes beyond a multiple of four are dropped.
     */
    static int[] nodes() {
        byte[] b = ResourceLoader.loadRaw(1025);
        int[] n = new int[b.length >> 2];
        for (int i = 0; i < n.length; i++) {
            n[i] = (b[i * 4] & 255) << 24 | (b[i * 4 + 1] & 255) << 16 | (b[i * 4 + 2] & 255) << 8 | b[i * 4 + 3] & 255;
        }
        return n;
    }

    @Test
    public void menuNodesFormGroups() {
        int[] n = nodes();
        assertTrue(n.length >= 30);
        // the groups the code opens: main 0, levels 11, pause 21, languages 24
        int[] firsts = {0, 11, 21, 24};
        for (int f : firsts) {
            assertTrue("node " + f + " starts a group", (n[f] & 0x200) != 0);
        }
        for (int i = 0; i < n.length; i++) {
            // The action sits in bits 12 to 15; for action 0x2000, bits 16 to 23 give the target
            // node, which must start a group.
            int action = n[i] & 0xF000;
            if (action == 0x2000) {
                assertTrue("submenu target of node " + i, (n[(n[i] >> 16) & 255] & 0x200) != 0);
            }
            if ((n[i] & 0x200) != 0) {
                int j = i;
                boolean shown = false;
                // Scans from a group's first node to the one carrying 0x400; at least one node in
                // that range must carry 0x800. A group without an end bit would run j past the
                // array.
                while ((n[j] & 0x400) == 0) {
                    shown |= (n[j] & 0x800) != 0;
                    j++;
                }
                shown |= (n[j] & 0x800) != 0;
                assertTrue("group at " + i + " has a selectable node", shown);
            }
        }
        for (int i = 24; i <= 29; i++) {
            assertEquals(0x1000, n[i] & 0xF000);
        }
        // Masking with 0xF800 checks both action 0x1000 and the 0x800 bit on each of nodes 11 to
        // 20.
        for (int i = 11; i <= 20; i++) {
            assertEquals(0x1800, n[i] & 0xF800);
        }
        assertEquals(0x3000, n[21] & 0xF000);
        // Node 21 must have action 0x3000 and low byte 27; node 1 must have action 0x2000 with
        // target 11.
        assertEquals(27, n[21] & 255);
        assertEquals(0x2000, n[1] & 0xF000);
        assertEquals(11, (n[1] >> 16) & 255);
    }

    @Test
    public void levelsDecodeIntoMaps() {
        // Level table layout: a level count byte, then per level a room count byte, the main
        // room's index byte and one big-endian 4-byte id per room. The bytes are read signed, so
        // the counts only work up to 127.
        byte[] table = ResourceLoader.loadRaw(1026);
        int off = 0;
        int levels = table[off++];
        assertEquals(11, levels);
        Set<Integer> types = new HashSet<Integer>();
        Set<Integer> classes = new HashSet<Integer>();
        for (int level = 0; level < levels; level++) {
            int rooms = table[off++];
            int main = table[off++];
            assertTrue(rooms > 0 && main >= 0 && main < rooms);
            for (int r = 0; r < rooms; r++) {
                int id = (table[off] & 255) << 24 | (table[off + 1] & 255) << 16 | (table[off + 2] & 255) << 8
                        | table[off + 3] & 255;
                off += 4;
                // Each room starts from a reset canvas; decodeTiles then drives the Rooms hooks,
                // and one onTile call must come for every grid cell.
                canvas.reset();
                canvas.decodeTiles(id);
                assertTrue("room " + id + " has a grid", canvas.cols > 0 && canvas.rows > 0);
                assertEquals(canvas.cols * canvas.rows, canvas.tiles);
                assertNotNull("tile sheet of room " + id, ResourceLoader.loadImage(canvas.image));
                types.addAll(canvas.types);
                classes.addAll(canvas.classes);
                for (int c : canvas.classes) {
                    // Every actor class placed in a room must have that room's flag set for it.
                    assertTrue("room " + id + " flags class " + c, canvas.flags[c]);
                    assertTrue("class 8 has AI tables for levels 6 and 8 only", c != 8 || level == 6 || level == 8);
                }
                if (r == main) {
                    // In the main room, exactly one object of type 17 (the player start) is
                    // required, plus at least one of types 14 and 2. The start must lie inside the
                    // map's width and above its last 16-pixel row.
                    assertEquals("level " + level + " player start", 1, canvas.count(17));
                    assertTrue(canvas.count(14) > 0);
                    assertTrue(canvas.count(2) > 0);
                    assertTrue("player stands on the map", canvas.playerX > 0 && canvas.playerX < canvas.cols * 16
                            && canvas.playerY < canvas.rows * 16 - 16);
                    // Level 10 is left out; FlowJobsTest's own comments call it the arena.
                    if (level < 10) {
                        assertTrue("level " + level + " has an exit script", canvas.exit);
                    }
                }
            }
        }
        // Types 10 and 21 are left out of the list, so they need not appear.
        int[] all = {0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20, 22, 23, 24};
        for (int t : all) {
            assertTrue("object type " + t + " appears in some room", types.contains(t));
        }
        for (int c = 0; c <= 10; c++) {
            assertTrue("actor class " + c + " appears in some room", classes.contains(c));
        }
    }

    /** Reads rooms through GameCanvas.decodeTiles, consuming each object's bits as GameScreen.onSprite does. */
    static final class Rooms extends GameCanvas {
        /**
         * Filled by the hooks for the room being decoded; tiles counts onTile calls, image is the
         * tile sheet id from the header.
         */
        int cols, rows, tiles, image, playerX, playerY;
        boolean exit;
        /**
         * One flag per actor class 0 to 10, OR-ed across onDecodeStart calls and renewed by reset.
         */
        boolean[] flags = new boolean[11];
        List<Integer> types = new ArrayList<Integer>();
        Set<Integer> classes = new HashSet<Integer>();
        Set<Integer> blockIds = new HashSet<Integer>();
        List<Integer> leverBlocks = new ArrayList<Integer>();
        int flagIndex;

        Rooms() {
            super(Emu.start());
        }

        void reset() {
            cols = rows = tiles = image = 0;
            exit = false;
            flags = new boolean[11];
            types.clear();
            classes.clear();
            blockIds.clear();
            leverBlocks.clear();
        }

        int count(int type) {
            int n = 0;
            for (int t : types) {
                if (t == type) n++;
            }
            return n;
        }

        public void drawScene(Graphics graphics) {
        }

        public void update() {
        }

        /**
         * Reads eleven flag bits from the stream, one per actor class, before any object.
         */
        public void onDecodeStart() {
            for (int i = 0; i < 11; i++) {
                flags[i] |= readFlag();
            }
        }

        public void onHeader(int slot, int imageId, int tileW, int tileH) {
            image = imageId;
            // The room format is checked to use 16 x 16 tiles, which the position checks elsewhere
            // assume.
            assertEquals(16, tileW);
            assertEquals(16, tileH);
        }

        public void onGridSize(int w, int h) {
            cols = w;
            rows = h;
        }

        public void onTile(int x, int y, int cell) {
            tiles++;
        }

        /**
         * Each case reads exactly the bits its object type carries, so the next object starts at
         * the right bit; a wrong width shifts every later object and usually fails the position
         * check. Types with no case carry no extra bits.
         */
        public void onSprite(int type, int x, int y) {
            types.add(type);
            assertTrue("object " + type + " at " + x + "," + y, x >= 0 && x < cols * 16 && y >= 0 && y < rows * 16);
            switch (type) {
                case 1: case 6: case 19: readBits(7); readBits(4); break;
                case 3: case 9: case 13: readBits(6); readBits(4); break;
                case 15: readBits(3); readBits(4); break;
                // Type 2 carries eight bits, a four-bit actor class (at most 10), four and sixteen
                // and two bits, then a 16-bit script length in bytes followed by the script.
                case 2: {
                    readBits(8);
                    int c = readBits(4);
                    assertTrue(c <= 10);
                    classes.add(c);
                    readBits(4);
                    readBits(16);
                    readBits(2);
                    script(readBits(16));
                    break;
                }
                case 14: readBits(2); readBits(32); break;
                case 17: readBits(1); playerX = x; playerY = y; break;
                case 16: readBits(9); break;
                case 12: readBits(1); break;
                case 8: {
                    // Block ids are kept so later levers in the same room can be checked against
                    // them; a lever must therefore come after its block in the stream.
                    blockIds.add(readBits(8));
                    assertTrue("block type", readBits(3) <= 4);
                    readBits(2);
                    break;
                }
                case 11: {
                    assertTrue("lever class", readBits(3) <= 5);
                    readBits(2);
                    int attr = readBits(8);
                    readBits(24);
                    assertTrue("lever's block exists", blockIds.contains(attr));
                    break;
                }
                case 4: readBits(10); break;
                case 23: {
                    readBits(8);
                    int c = readBits(3);
                    assertTrue("marker class", c != 3 && c <= 5);
                    readBits(34);
                    break;
                }
                case 24: readBits(48); break;
                // Type 20 also ends with a 16-bit script length and its script.
                case 20: readBits(16); script(readBits(16)); break;
                case 5: readBits(20); break;
                case 7: readBits(16); break;
                case 0: readBits(3); break;
                case 22: readBits(3); break;
                case 18: readBits(2); break;
                default: break;
            }
        }

        // a Hit script: opcodes with their arguments; text ids must exist
        private void script(int length) {
            // Bytes are packed in pairs into signed 16-bit words, high byte first: 0x00 0x02 gives
            // 2, 0xFF 0xFE gives -2.
            int[] words = new int[length >> 1];
            for (int i = 0; i < length; i++) {
                int b = readBits(8);
                words[i >> 1] = (short) (i % 2 == 0 ? b << 8 : words[i >> 1] | b);
            }
            int p = 0;
            // Each opcode is followed by HIT_ARGS[op] argument words; op 2's second argument is a
            // dialog text id that must be within 1 to 232, op 25 marks the room as having an exit,
            // and op 0 stops the scan.
            while (p < words.length) {
                int op = words[p++];
                assertTrue("opcode " + op, op >= 0 && op < HIT_ARGS.length);
                if (op == 2) {
                    int text = words[p + 1];
                    assertTrue("dialog text " + text, text > 0 && text < 233);
                }
                if (op == 25) {
                    exit = true;
                }
                p += HIT_ARGS[op];
                if (op == 0) {
                    break;
                }
            }
            // The last opcode's arguments must fit inside the script.
            assertTrue(p <= words.length);
        }
    }
}
