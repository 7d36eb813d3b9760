/*
 * Wraps text with TextLayout over a font of four blank glyph sprites whose pivotY values give a
 * line height of 12 and a 10-pixel advance. The lines are then read back through getLineCount and
 * getLine. The single layout built in setUp is shared by all tests, and each wrap replaces its
 * lines.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

/** TextLayout.wrap with a glyph font where every character is 10 pixels wide. */
public class TextLayoutTest {
    static TextLayout layout;

    @BeforeClass
    public static void setUp() {
        Emu.Canvas canvas = new Emu.Canvas();
        ImageSprite[] glyphs = new ImageSprite[4];
        for (int i = 0; i < glyphs.length; i++) {
            glyphs[i] = new ImageSprite(null);
        }
        glyphs[0].pivotY = 12; // line height
        glyphs[2].pivotY = 10; // advance of a character without a glyph
        canvas.setGlyphs(glyphs);
        layout = new TextLayout(canvas);
    }

    static String[] lines() {
        String[] lines = new String[layout.getLineCount()];
        for (int i = 0; i < lines.length; i++) {
            lines[i] = layout.getLine(i);
        }
        return lines;
    }

    @Test
    public void breaksAtSpacesWithinTheWidth() {
        // 90 pixels fit nine characters. "one two" is 70; adding " three" would make 130, and
        // "three four" is 100, so each line breaks at a space.
        assertEquals(3, layout.wrap("one two three four", 90));
        assertArrayEquals(new String[] {"one two", "three", "four"}, lines());
        assertEquals(12, layout.getLineHeight());
    }

    @Test
    public void breaksAtNewlinesAndAfterHyphens() {
        layout.wrap("ab\ncd", 100);
        assertArrayEquals(new String[] {"ab", "cd"}, lines());
        // "well-" takes 50 of the 60 pixels and the whole word would take 100, so the break comes
        // right after the hyphen.
        layout.wrap("well-known", 60);
        assertArrayEquals(new String[] {"well-", "known"}, lines());
    }

    @Test
    public void cutsAWordLongerThanTheLine() {
        // 30 pixels hold three characters, so the word is cut every three characters with no
        // hyphen added.
        layout.wrap("abcdefgh", 30);
        assertArrayEquals(new String[] {"abc", "def", "gh"}, lines());
    }

    @Test
    public void aLastLineOfSpacesEndsTheText() {
        // The trailing line of spaces comes back as one empty line, not as spaces.
        layout.wrap("ab\n   ", 100);
        assertArrayEquals(new String[] {"ab", ""}, lines());
    }
}
