import static org.junit.Assert.*;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Displayable;

import org.junit.Test;
import org.microemu.EmulatorContext;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.ui.DisplayRepaintListener;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.device.MutableImage;

/**
 * Starts the real MIDlet from its descriptor under MicroEmulator, headless, the way the README says:
 * Headless --usesystemclassloader --device d800/device.xml --propertiesjad src/main/jad/Game.jad GameMIDlet
 * (--usesystemclassloader lets the test read the game's classes; the resource banks come from target/classes).
 */
public class GameMIDletTest {
    /**
     * Volatile so that the test thread sees the increments the repaint listener makes on the
     * emulator's display thread.
     */
    static volatile int repaints;

    /**
     * Reads a declared field, private ones included, on exactly the given class; pass null as
     * target for a static field.
     */
    static Object field(Class<?> owner, String name, Object target) throws Exception {
        Field f = owner.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(target);
    }

    /**
     * Polls 200 times, 50 ms apart, which is about 10 s; the MIDlet access and its display access
     * stay null until the emulator has started the MIDlet.
     */
    static GameScreen waitForScreen() {
        for (int i = 0; i < 200; i++) {
            MIDletAccess access = MIDletBridge.getMIDletAccess();
            Displayable current = access == null || access.getDisplayAccess() == null ? null : access.getDisplayAccess().getCurrent();
            if (current instanceof GameScreen) {
                return (GameScreen) current;
            }
            Emu.sleep(50);
        }
        throw new AssertionError("GameMIDlet did not show its GameScreen");
    }

    @Test(timeout = 60000)
    public void startsRunsTheLoopAndEnds() throws Exception {
        Headless.main(new String[] {"--usesystemclassloader", "--device", "d800/device.xml",
                "--propertiesjad", "src/main/jad/Game.jad", "GameMIDlet"});
        GameScreen screen = waitForScreen();
        assertEquals(800, screen.getWidth());
        assertEquals(480, screen.getHeight());

        // every repaint of the display paints the canvas, whose paint calls drawScene
        EmulatorContext context = (EmulatorContext) field(Common.class, "emulatorContext", MIDletBridge.getMicroEmulator());
        // The headless device's display component is a NoUiDisplayComponent, so the listener is
        // attached there to count repaints.
        NoUiDisplayComponent display = (NoUiDisplayComponent) context.getDisplayComponent();
        display.addDisplayRepaintListener(new DisplayRepaintListener() {
            public void repaintInvoked(MutableImage image) {
                repaints++;
            }
        });
        // update runs: the first state (0) loads the game and moves on
        for (int i = 0; i < 200 && ((Integer) field(GameScreen.class, "screenId", null)).intValue() == 0; i++) {
            Emu.sleep(50);
        }
        assertNotEquals(0, ((Integer) field(GameScreen.class, "screenId", null)).intValue());
        // A second of running lets the loop repaint well over the 5 times checked below.
        Emu.sleep(1000);
        assertTrue("the loop repaints the canvas", repaints > 5);

        // the descriptor's properties: demo on, without limits, so one game; getString puts the game
        // limit (openTag) in place of the {{ marker
        assertTrue(Config.enabled);
        assertEquals(1, Config.level);
        assertEquals("1", Config.url);
        assertEquals("http://localhost/demo", Config.name);
        assertEquals("1", GameCanvas.openTag);

        // destroyApp ends the game through the canvas' exit path
        MIDletAccess access = MIDletBridge.getMIDletAccess();
        access.destroyApp(true);
        // destroyed is declared on GameCanvas but read from the screen instance.
        assertTrue((Boolean) field(GameCanvas.class, "destroyed", screen));
        Thread loop = (Thread) field(GameCanvas.class, "gameThread", null);
        // The join has a time-out, so a loop that never ends fails the next assertion instead of
        // hanging the test.
        loop.join(5000);
        assertFalse(loop.isAlive());
    }
}
