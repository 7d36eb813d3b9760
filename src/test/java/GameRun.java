import java.lang.reflect.Field;

import javax.microedition.lcdui.Displayable;

import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Test support: the real game, started once per JVM from its descriptor under MicroEmulator (headless) as the
 * README says, driven through the canvas' own key handlers and read through its fields.
 */
final class GameRun {
    // device key codes (GameCanvas.keyCodeMap)
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

    /**
     * Set once and then shared by every test in the JVM, because the emulator starts the game only
     * once.
     */
    static GameScreen screen;

    private GameRun() {
    }

    /** Starts GameMIDlet from src/main/jad/Game.jad and waits until the boot state (0) is over. */
    static synchronized GameScreen start() {
        // Synchronized, and screen is null only before the first start, so concurrent callers
        // never launch a second emulator.
        if (screen == null) {
            Headless.main(new String[] {"--usesystemclassloader", "--device", "d800/device.xml",
                    "--propertiesjad", "src/main/jad/Game.jad", "GameMIDlet"});
            // Allows 400 × 25 ms, about 10 s, for the GameScreen to become current.
            for (int i = 0; i < 400 && screen == null; i++) {
                MIDletAccess access = MIDletBridge.getMIDletAccess();
                Displayable current = access == null || access.getDisplayAccess() == null ? null
                        : access.getDisplayAccess().getCurrent();
                if (current instanceof GameScreen) {
                    screen = (GameScreen) current;
                }
                Emu.sleep(25);
            }
            if (screen == null) {
                throw new AssertionError("GameMIDlet did not show its GameScreen");
            }
            // The boot state (0) loads the game and may take up to 20 s.
            waitUntil("the boot state ends", new Condition() {
                public boolean holds() {
                    return state() != 0;
                }
            }, 20000);
        }
        return screen;
    }

    /** The screen state (GameScreen.screenId). */
    static int state() {
        return ((Integer) get("screenId")).intValue();
    }

    /** A static field of GameScreen (or, with a dot, "Class.field"). */
    static Object get(String name) {
        try {
            Class<?> owner = GameScreen.class;
            // A name without a dot, or one that starts with a dot, is read from GameScreen;
            // "GameCanvas.gameThread" is read from GameCanvas.
            int dot = name.indexOf('.');
            if (dot > 0) {
                owner = Class.forName(name.substring(0, dot));
                name = name.substring(dot + 1);
            }
            Field f = owner.getDeclaredField(name);
            f.setAccessible(true);
            return f.get(null);
        } catch (Exception e) {
            // Reflection failures become an AssertionError, so callers need no throws clause.
            throw new AssertionError(e);
        }
    }

    /** Presses and releases a key, holding it for a few frames. */
    static void press(int keyCode) {
        hold(keyCode, 150);
    }

    /** Holds a key down for the given time. */
    static void hold(int keyCode, long ms) {
        screen.keyPressed(keyCode);
        Emu.sleep(ms);
        screen.keyReleased(keyCode);
        // The pause after release lets the game loop see the key go up before the next press; one
        // press takes about 300 ms.
        Emu.sleep(150);
    }

    interface Condition {
        boolean holds();
    }

    /** Waits until the condition holds; fails with the description after the time-out. */
    static void waitUntil(String what, Condition c, long ms) {
        // Checks every 25 ms, so at most ms / 25 times; a time of 0 or less fails without checking
        // the condition.
        for (long t = 0; t < ms; t += 25) {
            if (c.holds()) {
                return;
            }
            Emu.sleep(25);
        }
        throw new AssertionError("timed out: " + what + " (state " + state() + ")");
    }

    /** Waits for the screen state. */
    static void waitForState(final int wanted, long ms) {
        waitUntil("state " + wanted, new Condition() {
            public boolean holds() {
                return state() == wanted;
            }
        }, ms);
    }

    /** From the start screens to play (6) the way a player starts a game: menu, Play, past the notices. */
    static void playFromMenu() {
        start();
        // FIRE skips each start screen; this gives up after 40 presses and lets waitForState
        // report the failure.
        for (int i = 0; i < 40 && state() != 5; i++) {
            press(FIRE);
            Emu.sleep(200);
        }
        waitForState(5, 5000);
        // the second menu item (node 1) starts a game
        for (int i = 0; i < 10 && ((Integer) get("currentNode")).intValue() != 1; i++) {
            press(RIGHT);
        }
        press(FIRE);
        // The key for each pass depends on the state the game is in at that moment.
        for (int i = 0; i < 30 && state() != 6; i++) {
            int s = state();
            // 16 (demo notice): left soft key plays; 13 (level text): right soft key skips it
            press(s == 16 ? SOFT_LEFT : s == 13 ? SOFT_RIGHT : FIRE);
            Emu.sleep(300);
        }
        waitForState(6, 5000);
    }
}
