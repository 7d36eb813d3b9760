import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.microemu.app.Headless;

/** Test support: MicroEmulator started headless once, in-memory banks and a bare canvas. */
final class Emu {
    private Emu() {
    }

    /** Starts MicroEmulator (800x480 device, record store in memory) with a do-nothing MIDlet; returns it. */
    static synchronized EmuMIDlet start() {
        // Starts MicroEmulator only once per JVM; later calls, and each canvas built here, get the
        // same MIDlet. Synchronized so two callers cannot both start it.
        if (EmuMIDlet.instance == null) {
            Headless.main(new String[] {"--usesystemclassloader", "--device", "d800/device.xml", "EmuMIDlet"});
            // The MIDlet appears on the emulator's own thread, so this polls up to 100 x 50 ms = 5
            // s; if it never appears, null is returned.
            for (int i = 0; i < 100 && EmuMIDlet.instance == null; i++) {
                sleep(50);
            }
        }
        return EmuMIDlet.instance;
    }

    /** A bank file: flags (bit0: sizes are u32), count, sizes, types, data length, data. */
    static byte[] bank(boolean wide, byte[][] entries) throws IOException {
        // With wide set, two entries of 3 and 5 bytes give 1 + 2 + 8 + 2 + 4 + 8 = 25 bytes.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeByte(wide ? 1 : 0);
        out.writeShort(entries.length);
        int length = 0;
        for (byte[] e : entries) {
            if (wide) {
                out.writeInt(e.length);
            } else {
                out.writeShort(e.length);
            }
            length += e.length;
        }
        for (byte[] e : entries) {
            // Every entry gets type 0.
            out.writeByte(0);
        }
        out.writeInt(length);
        for (byte[] e : entries) {
            out.write(e);
        }
        return bytes.toByteArray();
    }

    /** Makes the entries the current bank: ids 0..1023 then read them. */
    static void useBank(byte[]... entries) throws IOException {
        // Always builds a wide bank; a false from readIndex becomes an IOException so the test
        // stops there.
        if (!ResourceLoader.readIndex(new DataInputStream(new ByteArrayInputStream(bank(true, entries))))) {
            throw new IOException("bank not read");
        }
    }

    /** A red square sprite of the given size, drawn from its top-left corner. */
    static ImageSprite redSquare(int size) {
        Image red = Image.createImage(size, size);
        Graphics g = red.getGraphics();
        g.setColor(0xFF0000);
        g.fillRect(0, 0, size, size);
        ImageSprite sprite = new ImageSprite(red);
        sprite.load(new short[] {0, 0, 0, 0, (short) size, (short) size, 0, 0, 0, 0});
        return sprite;
    }

    static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            // Sets the interrupt flag again so callers can still see it; the sleep may then end
            // early.
            Thread.currentThread().interrupt();
        }
    }

    /** A canvas with no game: records the level decoder's hook calls. */
    static class Canvas extends GameCanvas {
        final StringBuilder calls = new StringBuilder();

        Canvas() {
            // Building a canvas starts the emulator if no test has done so yet.
            super(start());
        }

        public void drawScene(Graphics graphics) {
        }

        public void update() {
        }

        public void onDecodeStart() {
            calls.append("start;");
        }

        public void onHeader(int slot, int imageId, int tileW, int tileH) {
            calls.append("header " + slot + " " + imageId + " " + tileW + " " + tileH + ";");
        }

        public void onGridSize(int w, int h) {
            calls.append("grid " + w + " " + h + ";");
        }

        public void onTile(int x, int y, int cell) {
            calls.append("tile " + x + " " + y + " " + Integer.toHexString(cell) + ";");
        }

        public void onLayer(int type, int count) {
            calls.append("layer " + type + " " + count + ";");
        }

        public void onSprite(int type, int x, int y) {
            calls.append("object " + type + " " + x + " " + y + ";");
        }
    }
}
