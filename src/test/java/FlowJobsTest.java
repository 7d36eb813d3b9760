import static org.junit.Assert.*;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import javax.microedition.rms.RecordStoreException;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;
import org.microemu.RecordStoreManager;
import org.microemu.app.Common;

/**
 * Jobs 7-10 in the real game under Game.jad (demo on, limit of one game): pause menu, end of a level, death,
 * results, saved progress read back at start, demo screens and upsell links, and the exit prompt.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class FlowJobsTest {
    /**
     * Timeout in ms for every state wait: 15 s.
     */
    static final int T = 15000;

    /**
     * Tests run in name order and share one running game, so each one must leave the main menu
     * (state 5) for the next.
     */
    @BeforeClass
    public static void setUp() {
        // Boots the game and goes to the main menu once for all tests.
        GameRun.start();
        toMenu();
    }

    @Test
    public void job07PauseResumeAndQuitToMenu() {
        playLevel(-1);
        // the game is hidden (a call comes in) and shown again: it pauses
        GameRun.screen.hideNotify();
        // Hiding and then showing the canvas is what pauses the game.
        GameRun.screen.showNotify();
        // 21 is the first node of the pause menu group.
        GameRun.waitForState(7, T);
        assertEquals(21, GameRun.get("currentNode"));
        Emu.sleep(1500); // the canvas resumes 750 ms after it is shown
        key(GameRun.SOFT_RIGHT, 6);
        key(GameRun.SOFT_RIGHT, 7);
        GameRun.press(GameRun.RIGHT);
        // "quit to the menu": the demo shows its notice (17) first
        key(GameRun.FIRE, 17);
        key(GameRun.SOFT_RIGHT, 5);
    }

    @Test
    public void job08LevelEndNextLevelDeathAndResults() throws Exception {
        // level 0 is the one game of the demo: its exit ends the demo
        playLevel(-1);
        putAtExit();
        GameRun.waitForState(17, T);
        key(GameRun.SOFT_RIGHT, 5);
        // the full game's level list starts level 1: its exit leads to level 2 through the intro (14)
        playLevel(1);
        putAtExit();
        GameRun.waitForState(14, T);
        key(GameRun.SOFT_LEFT, 13);
        // The level intro led on to map 2.
        assertEquals(2, GameRun.get("CollisionMap.mapNumber"));
        key(GameRun.SOFT_RIGHT, 6);
        // death (the damage an enemy's hit deals): the message screen asks to try again; the hero is set back,
        // and the demo then shows its notice
        call("applyDamage", 10000);
        // 51 is the text of the try-again question.
        GameRun.waitForState(12, T);
        assertEquals(51, GameRun.get("questionTextId"));
        key(GameRun.FIRE, 17);
        // The hero comes back with health left.
        assertTrue(((Actor) GameRun.get("player")).health > 0);
        key(GameRun.SOFT_RIGHT, 5);
        // the arena (level 10): death shows the results with the best score
        playLevel(10);
        set("bestScore", 100);
        set("score", 250);
        call("applyDamage", 10000);
        // Results (18) come up instead of the try-again question.
        GameRun.waitForState(18, T);
        // The higher score of the run replaces the best score.
        assertEquals(250, GameRun.get("bestScore"));
        key(GameRun.SOFT_LEFT, 5);
    }

    @Test
    public void job09ProgressIsReadBackAtStart() {
        // job08 saved the progress: levels unlocked and the best score
        byte[] saved = GameCanvas.loadRecordData(1);
        int unlocked = ((Integer) GameRun.get("unlockedLevels")).intValue();
        int best = ((Integer) GameRun.get("bestScore")).intValue();
        // The record must hold the unlocked levels at byte 6 and the best score in bytes 18 and
        // 19.
        assertEquals(4, saved[0]);
        assertEquals(unlocked, saved[6]);
        // Only holds after job08 has reached level 2 and set a score.
        assertTrue(unlocked >= 2 && best > 0);
        // Big-endian: a best score of 250 is stored as 0x00, 0xFA.
        assertEquals(best, (saved[18] & 255) << 8 | saved[19] & 255);
        set("unlockedLevels", 0);
        set("bestScore", 0);
        // the next start (state 0) reads them back
        set("screenId", 0);
        // Leaving state 0 means the start has read the record store back.
        GameRun.waitUntil("the start reads the record store", new GameRun.Condition() {
            public boolean holds() {
                return GameRun.state() != 0;
            }
        }, T);
        assertEquals(unlocked, GameRun.get("unlockedLevels"));
        assertEquals(best, GameRun.get("bestScore"));
        // Back to the main menu for the next test.
        toMenu();
    }

    @Test
    public void job10DemoLimitAndUpsellLinks() {
        assertEquals(Boolean.TRUE, GameRun.get("Config.enabled"));
        assertEquals(1, GameRun.get("Config.level"));
        // the arena is hidden in the demo, "buy" and "more games" are shown
        int[] nodes = (int[]) GameRun.get("nodeFlags");
        // Bit 0x800 marks a node as shown: node 3 is hidden, nodes 0 and 2 are shown.
        assertTrue((nodes[3] & 0x800) == 0 && (nodes[0] & 0x800) != 0 && (nodes[2] & 0x800) != 0);
        assertEquals(0, GameRun.get("currentNode"));
        key(GameRun.FIRE, 12);
        // After the link node, the screen's emptyString field holds the demo link.
        assertEquals("http://localhost/demo", GameRun.get("emptyString"));
        key(GameRun.SOFT_RIGHT, 5);
        GameRun.press(GameRun.RIGHT);
        key(GameRun.FIRE, 16);
        key(GameRun.SOFT_RIGHT, 5);
        GameRun.press(GameRun.RIGHT);
        GameRun.press(GameRun.RIGHT);
        key(GameRun.FIRE, 12);
        assertEquals("http://localhost/upsell", GameRun.get("emptyString"));
        key(GameRun.SOFT_RIGHT, 5);
    }

    /**
     * Its name sorts after every "job" test, so it runs last; the record store it breaks stays
     * broken for the rest of the JVM.
     */
    @Test
    public void lastExitPromptWhenSavingFails() throws Exception {
        // a record store that cannot be opened: the start's save fails and the game says it will close
        ((Common) MIDletBridge.getMicroEmulator()).setRecordStoreManager((RecordStoreManager) Proxy.newProxyInstance(
                getClass().getClassLoader(), new Class<?>[] {RecordStoreManager.class}, new InvocationHandler() {
                    public Object invoke(Object p, Method m, Object[] a) throws Throwable {
                        throw new RecordStoreException("no storage");
                    }
                }));
        set("screenId", 0);
        // 20 is the exit prompt.
        GameRun.waitForState(20, T);
        GameRun.press(GameRun.SOFT_RIGHT);
        // destroyed is private, so it is read by reflection.
        Field destroyed = GameCanvas.class.getDeclaredField("destroyed");
        destroyed.setAccessible(true);
        assertEquals(Boolean.TRUE, destroyed.get(GameRun.screen));
    }

    /** From the boot screens (language, sound question) on to the main menu. */
    static void toMenu() {
        // Up to 60 presses 200 ms apart, about 12 s; the wait after them fails if the menu did not
        // come up.
        for (int i = 0; i < 60 && GameRun.state() != 5; i++) {
            GameRun.press(GameRun.FIRE);
            Emu.sleep(200);
        }
        GameRun.waitForState(5, T);
    }

    /** Starts a level from the main menu: -1 = the demo's "Play" (level 0), else the full game's menu path. */
    static void playLevel(int level) {
        // The demo's path goes through the menu, passing state 16.
        if (level < 0) {
            GameRun.press(GameRun.RIGHT);
            key(GameRun.FIRE, 16);
            GameRun.press(GameRun.SOFT_LEFT);
        } else {
            // The full game starts the level directly through the private enterLevel.
            call("enterLevel", level);
        }
        GameRun.waitUntil("the level runs", new GameRun.Condition() {
            public boolean holds() {
                // State 13 is passed with the right soft key on every poll until the level runs
                // (6).
                if (GameRun.state() == 13) {
                    GameRun.press(GameRun.SOFT_RIGHT);
                }
                return GameRun.state() == 6;
            }
        }, T);
    }

    /** Puts the hero into the level's exit area (the script area that runs op 25). */
    static void putAtExit() throws Exception {
        Hit[] areas = (Hit[]) GameRun.get("triggerScripts");
        Field data = Hit.class.getDeclaredField("data");
        data.setAccessible(true);
        // Only the first triggerCount areas are in use.
        for (int i = 0; i < ((Short) GameRun.get("triggerCount")).intValue(); i++) {
            // An area whose byte 1 is 25, the exit opcode, is taken as the exit.
            if (((byte[]) data.get(areas[i]))[1] == 25) {
                ((Actor) GameRun.get("player")).setPosX(((short[]) GameRun.get("triggerX"))[i] + 8);
                return;
            }
        }
        // Reached only when no area in use has that opcode.
        fail("no exit area");
    }

    static void key(int keyCode, int state) {
        GameRun.press(keyCode);
        GameRun.waitForState(state, T);
    }

    static void call(String method, int arg) {
        try {
            Method m = GameScreen.class.getDeclaredMethod(method, int.class);
            m.setAccessible(true);
            m.invoke(GameRun.screen, Integer.valueOf(arg));
        } catch (Exception e) {
            // Reflection failures fail the test with their cause.
            throw new AssertionError(e);
        }
    }

    static void set(String field, int value) {
        try {
            Field f = GameScreen.class.getDeclaredField(field);
            f.setAccessible(true);
            // A null target only works for a static field; the Integer is unwrapped, so the field
            // must accept an int.
            f.set(null, Integer.valueOf(value));
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }
}
