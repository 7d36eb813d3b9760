/*
 * Builds a string table in memory and checks how GameCanvas looks up its texts: plain lookups, the
 * {{ }} markers filled in from openTag and closeTag, and the || part of string 69 replaced when
 * the soft keys are swapped. The table is loaded once for the class, and each test clears the
 * shared static flags afterwards.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

/** GameCanvas.loadStrings and getString on a string table. */
public class GetStringTest {
    static Emu.Canvas canvas;

    @BeforeClass
    public static void setUp() throws Exception {
        // There are 233 entries so that indexes 231 and 232 exist, since the swapped form of
        // string 69 takes its text from them.
        String[] texts = new String[233];
        for (int i = 0; i < texts.length; i++) {
            texts[i] = "text " + i;
        }
        texts[1] = "Olá, €5";
        texts[2] = "";
        texts[3] = "Play {{ game}} now";
        texts[69] = "Buy ||the full game|| today\nfooter";
        texts[231] = "\nmirrored footer";
        texts[232] = "the softkey";
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // The table is a short count followed by each text as a short byte length and its UTF-8
        // bytes; entry 1 shows that non-ASCII text comes back intact.
        out.writeShort(texts.length);
        for (String text : texts) {
            byte[] utf8 = text.getBytes("UTF-8");
            out.writeShort(utf8.length);
            out.write(utf8);
        }
        Emu.useBank(new byte[] {1}, bytes.toByteArray());
        canvas = new Emu.Canvas();
        canvas.loadStrings(1);
    }

    @After
    public void tearDown() {
        // These are statics shared by every GameCanvas, so leaving them set would change the other
        // tests' results.
        GameCanvas.softKeysSwapped = false;
        GameCanvas.openTag = null;
        GameCanvas.closeTag = null;
    }

    @Test
    public void returnsTheText() {
        assertEquals("text 0", canvas.getString(0));
        assertEquals("Olá, €5", canvas.getString(1));
        assertEquals("", canvas.getString(2));
        assertEquals("text 100", canvas.getString(100));
    }

    @Test
    public void replacesTheTagMarkers() {
        GameCanvas.openTag = "1";
        GameCanvas.closeTag = "s";
        assertEquals("Play 1 games now", canvas.getString(3));
    }

    @Test
    public void keepsOrSwapsTheMarkedPartOfString69() {
        assertEquals("Buy the full game today\nfooter", canvas.getString(69));
        GameCanvas.softKeysSwapped = true;
        assertEquals("Buy the softkey today\nmirrored footer", canvas.getString(69));
    }
}
