/*
 * Builds the game's binary resources from text sources. main reads fonts.txt, then walks banks.txt
 * row by row; each row's kind picks a generator, and put files the bytes under bank id >> 10 and
 * entry id & 1023. Each bank is then written as an RP file with a size index and a type byte per
 * entry. The static maps are shared state filled in file order, so a set row must come before rows
 * that name it. Sprite and font rows also claim a free entry in the same bank for their PNG.
 */
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

/**
 * Writes the game's resources from the plain sources in data/:
 * the banks /RP<bank> (bank = id >> 10, entry = id & 1023) and the two loose PNGs.
 * Usage: java tools/MakeData.java data target/data
 * data/banks.txt lists every entry; the other files hold the texts, menus, levels, rooms,
 * animations, fonts and AI tables it refers to.
 */
public class MakeData {
    /**
     * Set once in main before any reader runs; table, readStrings and room resolve their file
     * names against src.
     */
    static Path src;
    static Path out;
    // bank -> entry -> bytes, and the entry's type byte (0 = midi for sounds)
    static final TreeMap<Integer, TreeMap<Integer, byte[]>> banks = new TreeMap<>();
    /**
     * Keyed by the full id rather than the entry number, so bank looks up bank << 10 | i.
     */
    static final Map<Integer, Integer> types = new HashMap<>();
    /**
     * Named id lists from "set" rows. entry and animOverrides expand a name to its members, so a
     * set must be defined before a row uses it.
     */
    static final Map<String, List<String>> sets = new HashMap<>();
    /**
     * fonts.txt rows keyed by their first word, read by font and extraGlyphs through options(row,
     * 1).
     */
    static final Map<String, String[]> fontSpecs = new HashMap<>();

    public static void main(String[] args) throws Exception {
        // Headless AWT lets the font and image code draw into BufferedImages with no display
        // attached.
        System.setProperty("java.awt.headless", "true");
        src = Paths.get(args.length > 0 ? args[0] : "data");
        out = Paths.get(args.length > 1 ? args[1] : "target/data");
        Files.createDirectories(out);
        // Must run before the banks.txt rows, because font and glyphs rows look their names up in
        // fontSpecs.
        readFonts();
        for (String[] t : table("banks.txt")) {
            entry(t);
        }
        // The TreeMap yields banks in ascending order; bank 55, for example, is written as RP55.
        for (Map.Entry<Integer, TreeMap<Integer, byte[]>> b : banks.entrySet()) {
            Files.write(out.resolve("RP" + b.getKey()), bank(b.getKey(), b.getValue()));
        }
        System.out.println("MakeData: " + banks.size() + " banks written to " + out);
    }

    // ---------------------------------------------------------------- sources

    /** Lines of a data file split on blanks, without comments (#) and empty lines. */
    static List<String[]> table(String name) throws IOException {
        List<String[]> rows = new ArrayList<>();
        for (String line : Files.readAllLines(src.resolve(name), StandardCharsets.UTF_8)) {
            // A # anywhere cuts the rest of the line, so no value in these files can contain #.
            int hash = line.indexOf('#');
            if (hash >= 0) {
                line = line.substring(0, hash);
            }
            line = line.trim();
            if (line.length() > 0) {
                // Splitting after trim on runs of whitespace never yields an empty first word.
                rows.add(line.split("\\s+"));
            }
        }
        return rows;
    }

    /**
     * Turns key=value words into a map and maps a bare word to "". A repeated key joins its values
     * with ";": mark=1,2,3 mark=4,5,6 gives "1,2,3;4,5,6", which group splits again.
     */
    static Map<String, String> options(String[] t, int from) {
        Map<String, String> m = new HashMap<>();
        for (int i = from; i < t.length; i++) {
            int eq = t[i].indexOf('=');
            // eq > 0 means a word that starts with "=" is stored whole as a bare key.
            if (eq > 0) {
                String key = t[i].substring(0, eq);
                String old = m.get(key);
                String value = t[i].substring(eq + 1);
                m.put(key, old == null ? value : old + ";" + value);
            } else {
                m.put(t[i], "");
            }
        }
        return m;
    }

    static int num(String s) {
        // With the 0x prefix the digits are parsed as hex through a long and cast, so 0xFFFFFFFF
        // gives -1 instead of overflowing parseInt. Other words parse as decimal, a leading minus
        // included.
        return s.startsWith("0x") ? (int) Long.parseLong(s.substring(2), 16) : Integer.parseInt(s);
    }

    static int[] nums(String s) {
        String[] p = s.split(",");
        int[] r = new int[p.length];
        for (int i = 0; i < p.length; i++) {
            r[i] = num(p[i].trim());
        }
        return r;
    }

    /** "1,4-6,9" -> 1 4 5 6 9 */
    static List<Integer> list(String s) {
        List<Integer> r = new ArrayList<>();
        for (String p : s.split(",")) {
            // The search starts at index 1 so a leading minus is read as a sign: "-3" is one
            // value, while "2-4" gives 2, 3 and 4.
            int dash = p.indexOf('-', 1);
            if (dash > 0) {
                // When the end is below the start the range adds nothing.
                for (int i = num(p.substring(0, dash)); i <= num(p.substring(dash + 1)); i++) {
                    r.add(i);
                }
            } else {
                r.add(num(p));
            }
        }
        return r;
    }

    static void put(int id, byte[] bytes) {
        put(id, bytes, 255);
    }

    /**
     * Splits the id into bank and entry: 56321 is entry 1 of bank 55. Writing the same entry twice
     * throws, so ids in banks.txt must not overlap, and the type is recorded under the full id.
     */
    static void put(int id, byte[] bytes, int type) {
        TreeMap<Integer, byte[]> b = banks.computeIfAbsent(id >> 10, k -> new TreeMap<>());
        if (b.containsKey(id & 1023)) {
            throw new IllegalStateException("entry " + id + " written twice");
        }
        b.put(id & 1023, bytes);
        types.put(id, type);
    }

    /** A free entry of the bank of id, for the PNG behind a sprite table. */
    static int freeId(int id) {
        TreeMap<Integer, byte[]> b = banks.computeIfAbsent(id >> 10, k -> new TreeMap<>());
        // Takes the first unused entry from 64 up: if 64 and 65 are taken the result is 66. It
        // keeps the bank bits of id.
        int e = 64;
        while (b.containsKey(e)) {
            e++;
        }
        return (id & ~1023) | e;
    }

    static void entry(String[] t) throws Exception {
        String kind = t[0];
        // "set" rows only record a name and its member words; nothing is written.
        if (kind.equals("set")) {
            List<String> ids = new ArrayList<>();
            for (int i = 2; i < t.length; i++) {
                ids.add(t[i]);
            }
            sets.put(t[1], ids);
            return;
        }
        if (kind.equals("file")) {
            // "file" rows write a loose WxH PNG straight into out, not into a bank. A new ARGB
            // image starts with all pixels zero, so the PNG is fully transparent.
            int[] size = size(t[2]);
            Files.write(out.resolve(t[1]), rgbaPng(new BufferedImage(size[0], size[1], BufferedImage.TYPE_INT_ARGB)));
            return;
        }
        // Each comma part of the second word is either a set name, whose members go through num,
        // or a number or range for list.
        List<Integer> ids = new ArrayList<>();
        for (String s : t[1].split(",")) {
            if (sets.containsKey(s)) {
                for (String m : sets.get(s)) {
                    ids.add(num(m));
                }
            } else {
                ids.addAll(list(s));
            }
        }
        // Options are parsed from the third word on. Kinds that take a file or font name read that
        // word directly and ignore the map.
        Map<String, String> o = options(t, 2);
        // Every id in the list gets its own freshly built copy of the resource.
        for (int id : ids) {
            switch (kind) {
                case "group": put(id, group(id, o)); break;
                case "sprites": sprites(id, o); break;
                case "font": font(id, t[2]); break;
                case "glyphs": put(id, extraGlyphs(t[2])); break;
                // A 1x1 indexed PNG whose only pixel is index 0; only its palette, built from the
                // row's options, carries data.
                case "palette": put(id, indexedPng(1, 1, new byte[1], palette(o))); break;
                case "tilesheet": put(id, tileSheet(num(o.get("tile")), o.get("colors").split(","))); break;
                // A fully transparent RGBA PNG of the size given by size=WxH.
                case "png": { int[] s = size(o.get("size")); put(id, rgbaPng(new BufferedImage(s[0], s[1], BufferedImage.TYPE_INT_ARGB))); break; }
                case "strings": put(id, strings(t[2])); break;
                case "nodes": put(id, nodes(t[2])); break;
                case "levels": put(id, levels(t[2])); break;
                case "room": put(id, room(t[2])); break;
                case "ai": put(id, ai(t[2])); break;
                // MIDI entries are the only ones given type byte 0; every other kind goes through
                // put's default of 255.
                case "midi": put(id, midi(o), 0); break;
                default: throw new IllegalArgumentException("banks.txt: unknown kind " + kind);
            }
        }
    }

    /**
     * Parses "WxH" as two numbers: "16x24" gives {16, 24}.
     */
    static int[] size(String s) {
        String[] p = s.split("x");
        return new int[] {num(p[0]), num(p[1])};
    }

    // ---------------------------------------------------------------- bank

    static byte[] bank(int bank, TreeMap<Integer, byte[]> entries) throws IOException {
        // The count covers every slot up to the highest entry. A bank with entries 0 and 64 gets
        // 65 slots, and each gap is written as size 0 with type 255.
        int n = entries.lastKey() + 1;
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(bytes);
        d.writeByte(1);                     // sizes are u32
        d.writeShort(n);
        int total = 0;
        for (int i = 0; i < n; i++) {
            byte[] e = entries.get(i);
            d.writeInt(e == null ? 0 : e.length);
            total += e == null ? 0 : e.length;
        }
        for (int i = 0; i < n; i++) {
            Integer type = types.get(bank << 10 | i);
            d.writeByte(type == null ? 255 : type);
        }
        // The total of all entry sizes, which is also the length of the data that follows.
        d.writeInt(total);
        for (int i = 0; i < n; i++) {
            if (entries.get(i) != null) {
                d.write(entries.get(i));
            }
        }
        return bytes.toByteArray();
    }

    // ---------------------------------------------------------------- PNG

    static byte[] chunk(String type, byte[] data) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(b);
        d.writeInt(data.length);
        byte[] t = type.getBytes(StandardCharsets.US_ASCII);
        d.write(t);
        d.write(data);
        CRC32 crc = new CRC32();
        crc.update(t);
        crc.update(data);
        d.writeInt((int) crc.getValue());
        return b.toByteArray();
    }

    static byte[] png(int w, int h, int colorType, byte[] rows, byte[] plte, byte[] trns) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        // The fixed eight-byte PNG signature.
        b.write(new byte[] {(byte) 137, 80, 78, 71, 13, 10, 26, 10});
        ByteArrayOutputStream ih = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(ih);
        d.writeInt(w);
        d.writeInt(h);
        // IHDR takes bit depth 8, then the colour type, then compression, filter and interlace
        // methods all 0.
        d.writeByte(8);
        d.writeByte(colorType);
        d.writeByte(0);
        d.writeByte(0);
        d.writeByte(0);
        b.write(chunk("IHDR", ih.toByteArray()));
        // tRNS is written whenever a palette is, so trns must not be null when plte is given.
        if (plte != null) {
            b.write(chunk("PLTE", plte));     // PLTE before IDAT: the palette swap looks for it
            b.write(chunk("tRNS", trns));
        }
        // Deflater's default zlib wrapping is the stream format IDAT needs. The loop drains output
        // in 8 KB pieces until finish has taken all input.
        Deflater z = new Deflater(9);
        z.setInput(rows);
        z.finish();
        ByteArrayOutputStream zb = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        while (!z.finished()) {
            zb.write(buf, 0, z.deflate(buf));
        }
        b.write(chunk("IDAT", zb.toByteArray()));
        b.write(chunk("IEND", new byte[0]));
        return b.toByteArray();
    }

    static byte[] rgbaPng(BufferedImage img) throws IOException {
        int w = img.getWidth(), h = img.getHeight();
        // Each row is a filter byte of 0 followed by 4 bytes per pixel, so a 16-pixel row takes 65
        // bytes.
        byte[] rows = new byte[h * (w * 4 + 1)];
        int p = 0;
        for (int y = 0; y < h; y++) {
            rows[p++] = 0;
            for (int x = 0; x < w; x++) {
                int argb = img.getRGB(x, y);
                // The ARGB int is reordered to R, G, B, A; >>> 24 moves alpha to the last byte, as
                // colour type 6 expects.
                rows[p++] = (byte) (argb >> 16);
                rows[p++] = (byte) (argb >> 8);
                rows[p++] = (byte) argb;
                rows[p++] = (byte) (argb >>> 24);
            }
        }
        return png(w, h, 6, rows, null, null);
    }

    /** An 8-bit indexed PNG; pal holds argb entries (alpha goes to tRNS). */
    static byte[] indexedPng(int w, int h, byte[] pixels, int[] pal) throws IOException {
        // The array starts zeroed, so each row's leading filter byte stays 0. Row y's pixels start
        // at y * (w + 1) + 1; for w = 3, row 1 starts at 5.
        byte[] rows = new byte[h * (w + 1)];
        for (int y = 0; y < h; y++) {
            System.arraycopy(pixels, y * w, rows, y * (w + 1) + 1, w);
        }
        byte[] plte = new byte[pal.length * 3];
        byte[] trns = new byte[pal.length];
        for (int i = 0; i < pal.length; i++) {
            // PLTE takes the RGB bytes of each entry, and tRNS takes its alpha byte.
            plte[i * 3] = (byte) (pal[i] >> 16);
            plte[i * 3 + 1] = (byte) (pal[i] >> 8);
            plte[i * 3 + 2] = (byte) pal[i];
            trns[i] = (byte) (pal[i] >>> 24);
        }
        return png(w, h, 3, rows, plte, trns);
    }

    /** A palette of n entries: 0 transparent, then a ramp of the colour with rising alpha. */
    static int[] palette(Map<String, String> o) {
        int n = o.containsKey("n") ? num(o.get("n")) : 16;
        // The colour is hex without a 0x prefix, such as FF8000, and defaults to white.
        int rgb = o.containsKey("color") ? (int) Long.parseLong(o.get("color"), 16) : 0xFFFFFF;
        int[] pal = new int[n];
        for (int i = 1; i < n; i++) {
            // For the default n = 16, entry 1 gets alpha 17 and entry 15 gets 255. Entry 0 stays
            // fully transparent black. With n = 1 the loop never runs, so nothing divides by zero.
            pal[i] = (i * 255 / (n - 1)) << 24 | rgb;
        }
        return pal;
    }

    /** A row of flat-coloured square tiles (AARRGGBB each; 00000000 = empty). */
    static byte[] tileSheet(int size, String[] colors) throws IOException {
        // The sheet is one tile high and one tile wide per colour: 4 colours of size 16 give
        // 64x16.
        BufferedImage img = new BufferedImage(size * colors.length, size, BufferedImage.TYPE_INT_ARGB);
        for (int i = 0; i < colors.length; i++) {
            // Parsed through a long so AARRGGBB values with a high alpha byte fit in an int.
            int argb = (int) Long.parseLong(colors[i], 16);
            for (int y = 0; y < size; y++) {
                for (int x = 0; x < size; x++) {
                    img.setRGB(i * size + x, y, argb);
                }
            }
        }
        return rgbaPng(img);
    }

    // ---------------------------------------------------------------- sprite tables

    /** Sprite table: all ten fields present, two bytes each (mask 0), column-major. */
    static byte[] spriteTable(int imageId, short[][] v) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(b);
        d.writeShort(imageId);
        d.writeByte(0);
        // The length counts the two header words plus 20 bytes per sprite (ten 2-byte fields): 64
        // sprites give 1284.
        d.writeShort(4 + v.length * 20);
        d.writeShort(0);
        d.writeShort(v.length);
        // Writes field 0 of every sprite, then field 1 of every sprite, and so on, matching a mask
        // of 0.
        for (int f = 0; f < 10; f++) {
            for (short[] s : v) {
                d.writeShort(s[f]);
            }
        }
        return b.toByteArray();
    }

    /** n sprites of w x h (anchored at the bottom centre) on one PNG, blank unless "fill" is given;
     * indexed with a 16-entry palette when "pal" is given. */
    static void sprites(int id, Map<String, String> o) throws IOException {
        int n = o.containsKey("n") ? num(o.get("n")) : 64;
        int[] s = size(o.containsKey("size") ? o.get("size") : "16x16");
        short[][] v = new short[n][];
        for (int i = 0; i < n; i++) {
            // Every sprite cuts the same w x h rectangle at 0,0 of one image. The offset is -w/2,
            // -h, so 16x16 gives -8, -16.
            v[i] = new short[] {(short) (-s[0] / 2), (short) -s[1], 0, 0, (short) s[0], (short) s[1], 0, 0, 0, 0};
        }
        put(id, new byte[0]);               // reserve the entry before picking a free one
        int png = freeId(id);
        // The placeholder has to be removed before the real table goes in, because put throws on
        // an entry already present.
        banks.get(id >> 10).remove(id & 1023);
        put(id, spriteTable(png, v));
        // fill = a flat box (a palette index, or AARRGGBB without a palette) instead of a blank sprite
        long fill = o.containsKey("fill") ? Long.parseLong(o.get("fill"), 16) : 0;
        if (o.containsKey("pal")) {
            byte[] px = new byte[s[0] * s[1]];
            // With a palette only the low byte of fill is used, as the index for every pixel.
            java.util.Arrays.fill(px, (byte) fill);
            put(png, indexedPng(s[0], s[1], px, palette(o)));
        } else {
            BufferedImage img = new BufferedImage(s[0], s[1], BufferedImage.TYPE_INT_ARGB);
            for (int y = 0; y < s[1]; y++) {
                for (int x = 0; x < s[0]; x++) {
                    // Without a palette the cast gives ARGB, so FF00FF00 is opaque green and the
                    // default 0 leaves the box transparent.
                    img.setRGB(x, y, (int) fill);
                }
            }
            put(png, rgbaPng(img));
        }
    }

    // ---------------------------------------------------------------- fonts

    static void readFonts() throws IOException {
        for (String[] t : table("fonts.txt")) {
            // A later row with the same first word replaces an earlier one.
            fontSpecs.put(t[0], t);
        }
    }

    static String chars(String set) {
        StringBuilder b = new StringBuilder();
        // Turns a list of character codes into a string: "65-67" gives "ABC".
        for (int c : list(set)) {
            b.append((char) c);
        }
        return b.toString();
    }

    static Font awtFont(Map<String, String> o) {
        int style = "bold".equals(o.get("style")) ? Font.BOLD : Font.PLAIN;
        // The size option is required; the style is bold only for "bold", and the face defaults to
        // SansSerif.
        return new Font(o.containsKey("face") ? o.get("face") : "SansSerif", style, num(o.get("size")));
    }

    /**
     * A glyph font for GameCanvas.setGlyphs: one sprite per character, each cell as wide as the
     * advance and as high as the line, laid out in rows. f0/f1 carry the code delta from the previous
     * glyph, f6/f7 the draw offset, f8 the advance; f9 = line height, baseline, missing-char advance
     * on glyphs 0..2 and the 255 marker on glyph 3.
     */
    static void font(int id, String name) throws IOException {
        Map<String, String> o = options(fontSpecs.get(name), 1);
        Font f = awtFont(o);
        String cs = chars(o.get("chars"));
        BufferedImage probe = new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB);
        FontMetrics fm = probe.createGraphics().getFontMetrics(f);
        // Every cell is one line high: ascent plus descent.
        int lineH = fm.getAscent() + fm.getDescent();
        // The sheet is a fixed 512 pixels wide. A glyph that would pass the right edge starts a
        // new row lineH lower.
        int sheetW = 512;
        int x = 0, y = 0;
        short[][] v = new short[cs.length()][];
        int[][] at = new int[cs.length()][];
        int prev = 0;
        for (int i = 0; i < cs.length(); i++) {
            char c = cs.charAt(i);
            // The advance is at least 1, so a zero-width character still gets a cell.
            int adv = Math.max(1, fm.charWidth(c));
            if (x + adv > sheetW) {
                x = 0;
                y += lineH;
            }
            at[i] = new int[] {x, y};
            // Each code is stored as the difference from the previous one, starting from 0: "ABC"
            // gives 65, 1, 1.
            int delta = c - prev;
            prev = c;
            v[i] = new short[] {0, (short) delta, (short) x, (short) y, (short) adv, (short) lineH, 0, 0, (short) adv, 0};
            x += adv;
        }
        // Glyphs 0 to 3 carry the font-wide values, so the chars list must hold at least four
        // characters.
        v[0][9] = (short) lineH;
        v[1][9] = (short) fm.getAscent();
        v[2][9] = (short) fm.charWidth(' ');
        v[3][9] = 255;
        // The height ends one line below the top of the last row.
        int sheetH = y + lineH;
        BufferedImage img = new BufferedImage(sheetW, sheetH, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = img.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        g.setFont(f);
        int rgb = (int) Long.parseLong(o.get("color"), 16);
        g.setColor(new Color(rgb));
        for (int i = 0; i < cs.length(); i++) {
            // Clipping to the cell keeps an overhanging glyph from spilling into its neighbour.
            // The baseline sits ascent pixels below the cell top.
            g.setClip(at[i][0], at[i][1], v[i][4], lineH);
            g.drawString(String.valueOf(cs.charAt(i)), at[i][0], at[i][1] + fm.getAscent());
        }
        g.dispose();
        // The same reserve, pick and replace steps as in sprites, so the PNG cannot take the
        // font's own entry.
        put(id, new byte[0]);
        int png = freeId(id);
        banks.get(id >> 10).remove(id & 1023);
        put(id, spriteTable(png, v));
        if (o.containsKey("indexed")) {
            // 16 alpha levels of one colour; a palette swap recolours the text
            byte[] px = new byte[sheetW * sheetH];
            for (int yy = 0; yy < sheetH; yy++) {
                for (int xx = 0; xx < sheetW; xx++) {
                    // Maps alpha 0 to 255 onto indices 0 to 15 with rounding: 255 gives 15, 128
                    // gives 8, 8 gives 0. The palette built below gives index k alpha k * 17.
                    px[yy * sheetW + xx] = (byte) (((img.getRGB(xx, yy) >>> 24) * 15 + 127) / 255);
                }
            }
            Map<String, String> p = new HashMap<>();
            p.put("color", o.get("color"));
            put(png, indexedPng(sheetW, sheetH, px, palette(p)));
        } else {
            put(png, rgbaPng(img));
        }
    }

    /**
     * The sheet of extra glyphs (GameScreen.glyphFrames): rects of the form {0,delta,x,y,w,h,ox,oy,adv,0}
     * cut from this image and appended to the main font. Each character is drawn with its line top at
     * y - oy, its baseline extrabase below, and clipped to its rect (the data file's "extra" list,
     * drawn at extrasize).
     */
    static byte[] extraGlyphs(String name) throws IOException {
        Map<String, String> o = options(fontSpecs.get(name), 1);
        // Replaces the size with extrasize so awtFont builds the smaller font for these glyphs.
        o.put("size", o.get("extrasize"));
        Font f = awtFont(o);
        int base = num(o.get("extrabase"));
        String cs = chars(o.get("extra"));
        // Six numbers per character: x, y, w, h, then the offsets ox and oy. All rects must lie
        // within the fixed 96x16 image.
        int[] rects = nums(o.get("rects"));
        BufferedImage img = new BufferedImage(96, 16, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = img.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        g.setFont(f);
        g.setColor(new Color((int) Long.parseLong(o.get("color"), 16)));
        FontMetrics fm = g.getFontMetrics();
        for (int i = 0; i < cs.length(); i++) {
            int rx = rects[i * 6], ry = rects[i * 6 + 1], rw = rects[i * 6 + 2], rh = rects[i * 6 + 3];
            int ox = rects[i * 6 + 4], oy = rects[i * 6 + 5];
            g.setClip(rx, ry, rw, rh);
            String s = String.valueOf(cs.charAt(i));
            // centre the character in its cell
            int cx = rx + (rw - fm.stringWidth(s)) / 2;
            // The baseline is ry - oy + base: with ry 0, oy 2 and base 12 it lands at 10.
            g.drawString(s, cx, ry - oy + base);
        }
        g.dispose();
        return rgbaPng(img);
    }

    // ---------------------------------------------------------------- ActorLayer groups

    /**
     * Contract format 2(f). Animation i uses cell i in all its frames. Defaults come from banks.txt
     * (anims, size, dur, loops); data/anims.txt overrides single animations: loops, dur, move=dx,dy
     * (root motion over one cycle), box=x1,y1,x2,y2 (two records kind 1/2), mark=kind,x,y.
     * Groups with shape=start,end,restart get one quad per cell for ShapeLayer.
     */
    static byte[] group(int id, Map<String, String> o) throws IOException {
        // anims is required, and each animation i gets cell i.
        int anims = num(o.get("anims"));
        int[] sz = size(o.containsKey("size") ? o.get("size") : "16x16");
        int defDur = o.containsKey("dur") ? num(o.get("dur")) : 200;
        int defLoops = o.containsKey("loops") ? num(o.get("loops")) : 1;
        int[] shape = o.containsKey("shape") ? nums(o.get("shape")) : null;
        Map<Integer, Map<String, String>> over = animOverrides(id);
        List<Integer> durations = new ArrayList<>();
        List<int[]> frames = new ArrayList<>();      // {cell, dx, dy, lerp, durIndex}
        int[] info = new int[anims];
        List<List<int[]>> cells = new ArrayList<>();
        for (int a = 0; a < anims; a++) {
            Map<String, String> ao = over.containsKey(a) ? over.get(a) : new HashMap<>();
            int loops = ao.containsKey("loops") ? num(ao.get("loops")) : defLoops;
            int dur = ao.containsKey("dur") ? num(ao.get("dur")) : defDur;
            int first = frames.size();
            if (ao.containsKey("move")) {
                int[] m = nums(ao.get("move"));
                // A move override makes two frames. The first sits at the origin with lerp flag 1
                // for dur. The second is displaced by the move and lasts 1.
                frames.add(new int[] {a, 0, 0, 1, durIndex(durations, dur)});
                frames.add(new int[] {a, m[0], m[1], 0, durIndex(durations, 1)});
            } else {
                frames.add(new int[] {a, 0, 0, 0, durIndex(durations, dur)});
            }
            // Packs the first frame index into the high 16 bits, loops into 6 bits at bit 10 and
            // the frame count into the low 10. first 4, loops 1, count 2 gives 263170. Loops above
            // 63 wrap.
            info[a] = first << 16 | (loops & 63) << 10 | (frames.size() - first);
            List<int[]> recs = new ArrayList<>();
            if (ao.containsKey("mark")) {
                // Several mark= options arrive joined by ";", and each adds one record kind,x,y.
                for (String m : ao.get("mark").split(";")) {
                    int[] k = nums(m);
                    recs.add(new int[] {k[0], k[1], k[2], 0});
                }
            }
            if (ao.containsKey("box")) {
                int[] b = nums(ao.get("box"));
                recs.add(new int[] {1, b[0], b[1], 0});
                recs.add(new int[] {2, b[2], b[3], 0});
            }
            if (shape != null) {
                // mid starts just after the start value and skips the end and restart values:
                // shape 1,2,3 moves mid from 2 past 2 and 3 to 4.
                int w = sz[0] / 2, h = sz[1], mid = shape[0] + 1;
                while (mid == shape[1] || mid == shape[2]) {
                    mid++;                   // a plain vertex: neither start, end nor restart
                }
                // Eight vertex records: the start, two top corners, the restart at the bottom
                // left, then top right, bottom left and bottom right, then the end.
                recs.add(new int[] {shape[0], 0, 0, 0});
                recs.add(new int[] {mid, -w, -h, 0});
                recs.add(new int[] {mid, w, -h, 0});
                recs.add(new int[] {shape[2], -w, 0, 0});   // restart: the next two vertices begin a new strip
                recs.add(new int[] {mid, w, -h, 0});
                recs.add(new int[] {mid, -w, 0, 0});
                recs.add(new int[] {mid, w, 0, 0});
                recs.add(new int[] {shape[1], 0, 0, 0});
            }
            cells.add(recs);
        }
        // Each frame stores its duration index in one byte, and more than 64 distinct durations
        // throws.
        if (durations.size() > 64) {
            throw new IllegalStateException("group " + id + ": more than 64 durations");
        }
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(b);
        // Layout: animation count and info words, frame count and frame words, one duration-index
        // byte per frame, the duration table, then one cell per animation.
        d.writeShort(anims);
        for (int i : info) {
            d.writeInt(i);
        }
        d.writeShort(frames.size());
        for (int[] f : frames) {
            // The cell goes in the bits from 22 up, then dx and dy in 10 bits each as two's
            // complement (-512 to 511), then lerp. Cell 3 with dx -4 gives 3 << 22 | 1020 << 12 =
            // 16760832.
            d.writeInt(f[0] << 22 | (f[1] & 1023) << 12 | (f[2] & 1023) << 2 | f[3]);
        }
        for (int[] f : frames) {
            d.writeByte(f[4]);
        }
        d.writeShort(durations.size());
        for (int dur : durations) {
            d.writeShort(dur);
        }
        d.writeShort(anims);
        // Each cell's bounds match the sprites' bottom-centre anchor: -w/2, -h, w, h.
        for (List<int[]> recs : cells) {
            d.writeShort(-sz[0] / 2);
            d.writeShort(-sz[1]);
            d.writeShort(sz[0]);
            d.writeShort(sz[1]);
            d.writeByte(1);                  // one part: sprite 0 at the anchor
            d.writeShort(0);
            d.writeShort(0);
            d.writeShort(0);
            d.writeByte(0);
            // The record count is a single byte, so a cell holds at most 255 records.
            d.writeByte(recs.size());
            for (int[] r : recs) {
                for (int k = 0; k < 4; k++) {
                    d.writeShort(r[k]);
                }
            }
        }
        return b.toByteArray();
    }

    /**
     * Returns a shared index per distinct duration: 200, then 1, then 200 again give 0, 1, 0. A
     * duration below 1 throws.
     */
    static int durIndex(List<Integer> durations, int dur) {
        if (dur < 1) {
            throw new IllegalStateException("durations must be >= 1");
        }
        int i = durations.indexOf(dur);
        if (i < 0) {
            durations.add(dur);
            i = durations.size() - 1;
        }
        return i;
    }

    static Map<Integer, Map<String, String>> animOverrides(int group) throws IOException {
        Map<Integer, Map<String, String>> r = new HashMap<>();
        // anims.txt is read again for each group. A row applies when any comma part of its first
        // word is this group's id or a set that contains it.
        for (String[] t : table("anims.txt")) {
            boolean mine = false;
            for (String g : t[0].split(",")) {
                if (sets.containsKey(g) ? sets.get(g).stream().anyMatch(m -> num(m) == group) : num(g) == group) {
                    mine = true;
                }
            }
            if (mine) {
                Map<String, String> o = options(t, 2);
                for (int a : list(t[1])) {
                    // Later rows are merged over earlier ones with putAll, so a later row
                    // overrides the same key for the same animation.
                    Map<String, String> m = r.computeIfAbsent(a, k -> new HashMap<>());
                    m.putAll(o);
                }
            }
        }
        return r;
    }

    // ---------------------------------------------------------------- strings

    /**
     * String table: s16 N, then N x {s16 len, UTF-8 bytes}. The file has lines "index text" with
     * \n for a new line and \s for a space at either end; a file may start with "base other.txt" to take the missing indices from it.
     */
    static byte[] strings(String name) throws IOException {
        TreeMap<Integer, String> s = new TreeMap<>();
        readStrings(name, s);
        // Holds every index up to the highest one; missing indices are written as empty strings.
        int n = s.lastKey() + 1;
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(b);
        d.writeShort(n);
        for (int i = 0; i < n; i++) {
            String text = s.containsKey(i) ? s.get(i) : "";
            byte[] u = text.getBytes(StandardCharsets.UTF_8);
            for (byte x : u) {
                int v = x & 255;
                // Bytes of 0xF0 and above only start 4-byte UTF-8 sequences, so these characters
                // are rejected.
                if (v >= 0xF0) {
                    throw new IllegalStateException(name + ": string " + i + " needs a 4-byte UTF-8 sequence");
                }
            }
            if (text.contains("  ") || text.contains("\n ") || text.contains(" \n")) {
                throw new IllegalStateException(name + ": string " + i + " has a double space or a space at a line break");
            }
            // The length is the byte count, not the character count: "é" takes 2.
            d.writeShort(u.length);
            d.write(u);
        }
        return b.toByteArray();
    }

    static void readStrings(String name, TreeMap<Integer, String> s) throws IOException {
        for (String line : Files.readAllLines(src.resolve(name), StandardCharsets.UTF_8)) {
            if (line.startsWith("#") || line.trim().length() == 0) {
                continue;
            }
            // The first space splits index from text. The text is trimmed before \s is replaced,
            // so an escaped space at either end survives.
            int sp = line.indexOf(' ');
            String key = line.substring(0, sp);
            String text = line.substring(sp + 1).trim();
            if (key.equals("base")) {
                // The base file is read into the same map at that point, so lines after it in this
                // file override its entries.
                readStrings(text, s);
                continue;
            }
            s.put(num(key), text.replace("\\n", "\n").replace("\\s", " "));
        }
    }

    // ---------------------------------------------------------------- menu nodes

    /** Node words: text id | flags (first 0x200, last 0x400, show 0x800) | action | target << 16. */
    static byte[] nodes(String name) throws IOException {
        TreeMap<Integer, Integer> words = new TreeMap<>();
        for (String[] t : table(name)) {
            // The text id keeps its low 8 bits; the action and flag bits start at 0x200 and above.
            int w = num(t[1]) & 255;
            switch (t[2]) {
                case "cmd": w |= 0x1000; break;
                // sub takes its target from the fourth word, so that word never matches a flag
                // name.
                case "sub": w |= 0x2000 | num(t[3]) << 16; break;
                case "toggle": w |= 0x3000; break;
                case "none": break;
                default: throw new IllegalArgumentException(name + ": action " + t[2]);
            }
            for (int i = 3; i < t.length; i++) {
                if (t[i].equals("first")) w |= 0x200;
                if (t[i].equals("last")) w |= 0x400;
                if (t[i].equals("show")) w |= 0x800;
            }
            // "5 12 sub 7 last" stores 12 | 0x2000 | 7 << 16 | 0x400 = 467980 at index 5.
            words.put(num(t[0]), w);
        }
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(b);
        for (int i = 0; i <= words.lastKey(); i++) {
            // One word per index up to the highest, with 0 for gaps.
            d.writeInt(words.containsKey(i) ? words.get(i) : 0);
        }
        return b.toByteArray();
    }

    // ---------------------------------------------------------------- levels

    /** Level table: s8 n; per level s8 rooms, s8 main room, rooms x s32 resource id. */
    static byte[] levels(String name) throws IOException {
        List<String[]> rows = table(name);
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(b);
        // The level count is one byte, and each row's first word must equal its position: 0, 1, 2
        // and so on.
        d.writeByte(rows.size());
        for (int i = 0; i < rows.size(); i++) {
            String[] t = rows.get(i);
            if (num(t[0]) != i) {
                throw new IllegalArgumentException(name + ": levels must be listed in order");
            }
            // The room count is the number of words after index and main room: "0 1 3072 3073"
            // gives 2 rooms with main room 1.
            d.writeByte(t.length - 2);
            d.writeByte(num(t[1]));
            for (int k = 2; k < t.length; k++) {
                d.writeInt(num(t[k]));
            }
        }
        return b.toByteArray();
    }

    /**
     * A most-significant-bit-first writer. cur collects bits and n counts them, and each full
     * eight bits becomes one byte.
     */
    static final class Bits {
        final ByteArrayOutputStream b = new ByteArrayOutputStream();
        int cur, n;

        void put(int bits, long v) {
            for (int i = bits - 1; i >= 0; i--) {
                // Takes bit i of v from the highest down, so put(3, 5) writes 1, 0, 1. The long
                // argument lets 31- and 32-bit fields through.
                cur = cur << 1 | (int) (v >> i & 1);
                if (++n == 8) {
                    b.write(cur);
                    cur = 0;
                    n = 0;
                }
            }
        }

        byte[] bytes() {
            if (n > 0) {
                // Pads the last byte with zero bits; put(8 - n, 0) fills it exactly.
                put(8 - n, 0);
            }
            return b.toByteArray();
        }
    }

    /**
     * The bits needed to hold v: 4 gives 3, 3 gives 2, and 0 or any negative value gives 0.
     */
    static int bitLength(long v) {
        int n = 0;
        for (; v > 0; v >>= 1) {
            n++;
        }
        return n;
    }

    /**
     * A room (layer) as GameCanvas.decodeTiles reads it. The text gives: types (the 11 actor-type
     * flags of section 1), tiles slot image w h tileCount, grid cols rows, then rows of tile digits
     * ('.' = 0), then "obj TYPE X Y payload..." lines with x/y in tiles (payload values per type:
     * see data/rooms/README).
     */
    static byte[] room(String name) throws IOException {
        List<String> lines = Files.readAllLines(src.resolve(name), StandardCharsets.UTF_8);
        int[] typeFlags = new int[11];
        int slot = 0, image = 0, tw = 16, th = 16, tiles = 4, cols = 0, rows = 0;
        List<String> grid = new ArrayList<>();
        TreeMap<Integer, List<long[][]>> objs = new TreeMap<>();  // type -> {idx, payload pairs}
        boolean inGrid = false;
        for (String raw : lines) {
            // Comments are stripped and blank lines skipped, so grid rows cannot contain # or be
            // empty.
            String line = raw.replaceAll("#.*", "").trim();
            if (line.length() == 0) {
                continue;
            }
            String[] t = line.split("\\s+");
            // After "grid", the next rows non-blank lines are taken verbatim as tile rows before
            // any keyword check.
            if (inGrid && grid.size() < rows) {
                grid.add(line);
                continue;
            }
            switch (t[0]) {
                case "types":
                    for (int i = 1; i < t.length; i++) {
                        typeFlags[num(t[i])] = 1;
                    }
                    break;
                case "tiles":
                    slot = num(t[1]);
                    image = num(t[2]);
                    tw = num(t[3]);
                    th = num(t[4]);
                    tiles = num(t[5]);
                    break;
                case "grid":
                    cols = num(t[1]);
                    rows = num(t[2]);
                    inGrid = true;
                    break;
                case "obj": {
                    int type = num(t[1]);
                    // COL may carry a pixel offset from the tile centre: "24:-8" = the left edge of column 24
                    String[] col = t[2].split(":");
                    // x is the centre of the column plus any offset, and y is the bottom pixel of
                    // the tile row. With 16x16 tiles, column 24, row 3 gives x 392, y 63, and
                    // "24:-8" gives 384.
                    long x = num(col[0]) * (long) tw + tw / 2 + (col.length > 1 ? num(col[1]) : 0), y = (num(t[3]) + 1) * (long) th - 1;
                    // The position index is y times the level's pixel width plus x. With 40
                    // columns that is 63 * 640 + 392 = 40712.
                    objs.computeIfAbsent(type, k -> new ArrayList<>()).add(new long[][] {{y * cols * tw + x}, payload(type, t, 4)});
                    break;
                }
                default:
                    throw new IllegalArgumentException(name + ": " + line);
            }
        }
        Bits w = new Bits();
        w.put(8, 0);                         // options: no extra 6-bit fields
        w.put(1, 1);                         // section 1
        w.put(10, 0);
        for (int f : typeFlags) {
            w.put(1, f);
        }
        w.put(1, 1);                         // section 2
        w.put(8, slot);
        w.put(12, tiles);
        w.put(17, image);
        w.put(10, tw);
        w.put(10, th);
        w.put(1, 0);
        w.put(12, tiles);                    // no extra tile types
        w.put(4, 1);
        w.put(12, cols);
        w.put(12, rows);
        // Tile numbers take just enough bits for the tiles count: 4 tiles give 3 bits.
        int wb = bitLength(tiles);
        w.put(wb, 0);
        int prev = -1;
        // Each cell gets a 2-bit code: 0 repeats the previous tile, 1 is followed by the tile
        // number. prev starts at -1, so the first cell is always written in full.
        for (int r = 0; r < rows; r++) {
            String line = grid.get(r);
            for (int c = 0; c < cols; c++) {
                // A short row is padded with '.', which is tile 0; other characters count as
                // digits, so '3' gives 3.
                char ch = c < line.length() ? line.charAt(c) : '.';
                int tile = ch == '.' ? 0 : ch - '0';
                if (tile == prev) {
                    w.put(2, 0);
                } else {
                    w.put(2, 1);
                    w.put(wb, tile);
                }
                prev = tile;
            }
        }
        w.put(1, objs.isEmpty() ? 0 : 1);    // section 3
        if (!objs.isEmpty()) {
            // cols * tw is also the row stride used in each object's position index.
            w.put(16, cols * tw);
            w.put(10, 0);
            w.put(10, 0);
            w.put(10, objs.size());
            w.put(5, 31);
            for (Map.Entry<Integer, List<long[][]>> e : objs.entrySet()) {
                List<long[][]> list = e.getValue();
                // Positions are sorted and written as 31-bit differences from the previous one,
                // starting from 0: 40712 and 41000 give 40712 and 288.
                list.sort((p, q) -> Long.compare(p[0][0], q[0][0]));
                w.put(10, e.getKey());
                w.put(12, list.size());
                long idx = 0;
                for (long[][] ob : list) {
                    w.put(31, ob[0][0] - idx);
                    idx = ob[0][0];
                }
                // Payloads follow all positions of the type in the same sorted order, so each
                // payload lines up with its position.
                for (long[][] ob : list) {
                    for (int k = 0; k < ob[1].length; k += 2) {
                        w.put((int) ob[1][k], ob[1][k + 1]);
                    }
                }
            }
        }
        return w.bytes();
    }

    /** Bit widths of the values each object type carries (GameScreen.onSprite). */
    static final Map<Integer, int[]> PAYLOAD = new HashMap<>();
    static {
        // Types 1, 6 and 19 carry 7 bits and then 4; types 3, 9 and 13 carry 6 and then 4.
        for (int t : new int[] {1, 3, 6, 9, 13, 19}) {
            PAYLOAD.put(t, new int[] {t == 1 || t == 6 || t == 19 ? 7 : 6, 4});
        }
        PAYLOAD.put(15, new int[] {3, 4});
        PAYLOAD.put(14, new int[] {2, 8, 8, 8, 8});
        PAYLOAD.put(17, new int[] {1});
        PAYLOAD.put(16, new int[] {4, 4, 1});
        PAYLOAD.put(12, new int[] {1});
        PAYLOAD.put(8, new int[] {8, 3, 1, 1});
        PAYLOAD.put(11, new int[] {3, 1, 1, 32});
        PAYLOAD.put(4, new int[] {2, 8});
        PAYLOAD.put(23, new int[] {8, 3, 16, 16, 1, 1});
        PAYLOAD.put(24, new int[] {8, 8, 32});
        PAYLOAD.put(18, new int[] {2});         // readBits(0) in the first commit; GameScreen now reads 2 bits
        PAYLOAD.put(5, new int[] {4, 16});
        PAYLOAD.put(7, new int[] {8, 8});
        PAYLOAD.put(0, new int[] {3});
        PAYLOAD.put(22, new int[] {2, 1});
    }

    /** Payload as {bits, value} pairs; types 2 and 20 end with a Hit script (hit=op,arg,...). */
    static long[] payload(int type, String[] t, int from) {
        List<Long> r = new ArrayList<>();
        int[] widths;
        // Types 2 and 20 have their widths here rather than in PAYLOAD, because a script follows
        // their values.
        if (type == 2) {
            widths = new int[] {8, 4, 4, 16, 1, 1};
        } else if (type == 20) {
            widths = new int[] {8, 8};
        } else {
            widths = PAYLOAD.get(type);
            if (widths == null) {
                throw new IllegalArgumentException("object type " + type + " is not read by the game");
            }
        }
        int i = from;
        for (int width : widths) {
            r.add((long) width);
            // Values are taken in order after the position words. Bits.put writes only the low
            // width bits, so 300 in an 8-bit field is written as 44.
            r.add((long) num(t[i++]));
        }
        if (type == 2 || type == 20) {
            byte[] script = new byte[0];
            if (i < t.length && t[i].startsWith("hit=")) {
                // Each hit word becomes two big-endian bytes, and the 16-bit length counts bytes:
                // hit=1,2 gives length 4 and bytes 0, 1, 0, 2.
                int[] words = nums(t[i].substring(4));
                script = new byte[words.length * 2];
                for (int k = 0; k < words.length; k++) {
                    script[k * 2] = (byte) (words[k] >> 8);
                    script[k * 2 + 1] = (byte) words[k];
                }
            }
            r.add(16L);
            r.add((long) script.length);
            for (byte x : script) {
                r.add(8L);
                r.add((long) (x & 255));
            }
        }
        long[] a = new long[r.size()];
        for (int k = 0; k < a.length; k++) {
            a[k] = r.get(k);
        }
        return a;
    }

    // ---------------------------------------------------------------- AI tables

    /**
     * 34 x 16 StateMachine table: table[state][input] = next state (0 = stay). The file's section
     * "table NAME" has lines "STATE input>next ...".
     */
    static byte[] ai(String name) throws IOException {
        // The table holds 34 states of 16 inputs, indexed state * 16 + input.
        byte[] t = new byte[34 * 16];
        boolean in = false;
        for (String[] row : table("ai.txt")) {
            // A "table" line may name several tables. in is reset on each such line, so a section
            // only runs to the next one.
            if (row[0].equals("table")) {
                in = false;
                for (int i = 1; i < row.length; i++) {
                    in |= row[i].equals(name);
                }
                continue;
            }
            if (!in) {
                continue;
            }
            // Each input>next pair applies to every listed state: "3-4 2>5" sets slots 50 and 66
            // to 5, and a later row overwrites an earlier one.
            for (int s : list(row[0])) {
                for (int i = 1; i < row.length; i++) {
                    String[] p = row[i].split(">");
                    for (int input : list(p[0])) {
                        t[s * 16 + input] = (byte) num(p[1]);
                    }
                }
            }
        }
        return t;
    }

    // ---------------------------------------------------------------- sounds

    /** A type-0 MIDI file: one track, one instrument, a few notes (notes=60,64,67 len=ticks). */
    static byte[] midi(Map<String, String> o) throws IOException {
        ByteArrayOutputStream tr = new ByteArrayOutputStream();
        int program = o.containsKey("program") ? num(o.get("program")) : 0;
        int len = o.containsKey("len") ? num(o.get("len")) : 96;
        tr.write(new byte[] {0, (byte) 0xFF, 0x51, 3, 0x07, (byte) 0xA1, 0x20});   // 120 bpm
        // Sets the instrument with a program change on channel 0 at delta time 0.
        tr.write(new byte[] {0, (byte) 0xC0, (byte) program});
        for (int note : nums(o.get("notes"))) {
            // Each note is a note-on at velocity 100, then a note-off after len ticks. The status
            // byte is repeated each time rather than using running status.
            tr.write(new byte[] {0, (byte) 0x90, (byte) note, 100});
            writeVar(tr, len);
            tr.write(new byte[] {(byte) 0x80, (byte) note, 0});
        }
        // The end-of-track meta event that closes the track.
        tr.write(new byte[] {0, (byte) 0xFF, 0x2F, 0});
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(b);
        d.writeBytes("MThd");
        d.writeInt(6);
        // Format 0 with one track at 96 ticks per quarter note, so the default len of 96 lasts one
        // beat, half a second at 120 bpm.
        d.writeShort(0);
        d.writeShort(1);
        d.writeShort(96);
        d.writeBytes("MTrk");
        d.writeInt(tr.size());
        d.write(tr.toByteArray());
        return b.toByteArray();
    }

    /**
     * Writes a MIDI variable-length number, 7 bits per byte with the high bit set on all but the
     * last. 200 gives 0x81 0x48.
     */
    static void writeVar(ByteArrayOutputStream b, int v) {
        if (v >= 128) {
            writeVarHigh(b, v >> 7);
        }
        b.write(v & 127);
    }

    /**
     * Recurses first so the most significant group comes out first, each with its continuation bit
     * set.
     */
    static void writeVarHigh(ByteArrayOutputStream b, int v) {
        if (v >= 128) {
            writeVarHigh(b, v >> 7);
        }
        b.write(v & 127 | 128);
    }
}
