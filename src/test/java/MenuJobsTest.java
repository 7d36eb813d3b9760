/*
 * Drives one running game through its menus in a fixed order. Each test starts where the previous
 * one left the screen state and the menu cursor, so a single method run on its own can fail. Keys
 * go in through GameRun's press, and results are read back by reflection: the state (screenId),
 * the cursor node and stack depth, the label text of the node, and whether the sound object's
 * current Player is started.
 */
import static org.junit.Assert.*;

import java.lang.reflect.Field;

import javax.microedition.media.Player;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * GUIDE jobs 1-4 and 11 in the real game (one running game, so the methods run in name order): the start
 * screens, the main menu, the options, help and about, and the exit.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuJobsTest {
    /**
     * BACK is the right soft key, which leaves a submenu or a text screen.
     */
    static final int RIGHT = GameRun.RIGHT, LEFT = GameRun.LEFT, FIRE = GameRun.FIRE, BACK = GameRun.SOFT_RIGHT;

    /**
     * Reads a field declared on the object's own class; getDeclaredField does not find inherited
     * fields.
     */
    static Object field(Object owner, String name) throws Exception {
        Field f = owner.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(owner);
    }

    static int node() {
        return ((Integer) GameRun.get("currentNode")).intValue();
    }

    static int depth() {
        return ((Integer) GameRun.get("stackDepth")).intValue();
    }

    /** The menu label the screen shows: the string of the node's text id. */
    static String label() {
        // The low 8 bits of the node's flags hold its text id; for example, flags 0x1234 would
        // give string 0x34.
        return GameRun.screen.getString(((int[]) GameRun.get("nodeFlags"))[node()] & 0xFF);
    }

    /** Moves right until the cursor stands on the node. */
    static void moveTo(int wanted) {
        // Stops after at most 12 presses, so a node that RIGHT never reaches fails the assertion
        // instead of looping forever.
        for (int i = 0; i < 12 && node() != wanted; i++) {
            GameRun.press(RIGHT);
        }
        assertEquals(wanted, node());
    }

    /** True while the menu music plays. */
    static boolean musicPlays() throws Exception {
        // With no current player, the menu counts as silent.
        Player p = (Player) field(GameRun.get("sounds"), "currentPlayer");
        return p != null && p.getState() == Player.STARTED;
    }

    @Test(timeout = 60000)
    public void job01StartScreensTimeOutOrSkipThenLoadingThenMenu() {
        GameRun.start();
        GameRun.waitForState(4, 5000);
        // Screen 4 has to leave on its own: more than 2 seconds passing shows that a timeout, not
        // a key press, ended it.
        long t = System.currentTimeMillis();
        GameRun.waitForState(21, 6000);
        assertTrue("screen 4 times out after about 3 s", System.currentTimeMillis() - t > 2000);
        // From 21, FIRE leads to 3 and then to the language screen 8. Choosing English passes
        // through state 1 while loading, then reaches 12, where the left soft key opens the main
        // menu 5.
        GameRun.press(FIRE);
        GameRun.waitForState(3, 1000);
        GameRun.waitForState(8, 6000);
        assertEquals("English", label());
        GameRun.press(FIRE);
        assertEquals(1, GameRun.state());
        GameRun.waitForState(12, 20000);
        GameRun.press(GameRun.SOFT_LEFT);
        GameRun.waitForState(5, 5000);
    }

    @Test(timeout = 60000)
    public void job02MainMenuMovesOpensAndGoesBack() {
        assertEquals(0, node());
        assertEquals("Buy full game", label());
        GameRun.press(RIGHT);
        assertEquals("Play", label());
        moveTo(4);
        assertEquals("Options", label());
        GameRun.press(LEFT);
        assertEquals(2, node());
        GameRun.press(RIGHT);
        // FIRE opens a submenu whose first node is 30 and pushes one level onto the stack; BACK
        // pops it and puts the cursor back on node 4.
        GameRun.press(FIRE);
        assertEquals(30, node());
        assertEquals(1, depth());
        GameRun.press(BACK);
        assertEquals(4, node());
        assertEquals(0, depth());
        assertEquals(5, GameRun.state());
    }

    @Test(timeout = 60000)
    public void job03OptionsSoundAndLanguage() throws Exception {
        // FIRE on node 30 toggles the music: the first press clears musicEnabled and stops the
        // player, and the second starts it again.
        GameRun.press(FIRE);
        assertEquals(30, node());
        assertTrue(musicPlays());
        GameRun.press(FIRE);
        assertEquals(Boolean.FALSE, GameRun.get("musicEnabled"));
        assertFalse(musicPlays());
        GameRun.press(FIRE);
        assertTrue(musicPlays());
        // Language nodes are chosen from 29 down to 24, and each choice must change string 4 to
        // that language's word for Play. Ending on 24 leaves English in place for the later tests.
        String[] play = {"Play", "Jouer", "Gioca", "Spielen", "Jugar", "Jogar"};
        for (int i = 5; i >= 0; i--) {
            moveTo(31);
            GameRun.press(FIRE);
            moveTo(24 + i);
            GameRun.press(FIRE);
            assertEquals(31, node());
            assertEquals(play[i], GameRun.screen.getString(4));
        }
        GameRun.press(BACK);
        assertEquals(0, depth());
    }

    @Test(timeout = 60000)
    public void job04HelpScrollsAndAboutShowsTheVersion() throws Exception {
        // Node 6 opens help (state 9), where holding DOWN raises textScroll; node 5 opens about
        // (state 10), whose text must contain the version and no % character.
        moveTo(6);
        GameRun.press(FIRE);
        assertEquals(9, GameRun.state());
        GameRun.hold(GameRun.DOWN, 600);
        assertTrue("help scrolls", ((Integer) GameRun.get("textScroll")).intValue() > 0);
        GameRun.press(BACK);
        assertEquals(5, GameRun.state());
        moveTo(5);
        GameRun.press(FIRE);
        assertEquals(10, GameRun.state());
        String about = (String) field(GameRun.get("titleText"), "text");
        assertTrue(about, about.indexOf("Version 1.0.0") >= 0 && about.indexOf('%') < 0);
        GameRun.press(BACK);
        assertEquals(5, GameRun.state());
    }

    @Test(timeout = 60000)
    public void job11ExitItemClosesSoundAndEndsTheMidlet() throws Exception {
        // The first FIRE on node 7 shows state 12, which BACK cancels. The second time, two FIRE
        // presses must stop the game thread within 5 seconds and mark the sound object closed.
        moveTo(7);
        GameRun.press(FIRE);
        assertEquals(12, GameRun.state());
        GameRun.press(BACK);
        assertEquals(5, GameRun.state());
        moveTo(7);
        Object sounds = GameRun.get("sounds");
        GameRun.press(FIRE);
        GameRun.press(FIRE);
        // gameThread is a static field of GameCanvas, hence the "Class.field" form that
        // GameRun.get resolves.
        Thread loop = (Thread) GameRun.get("GameCanvas.gameThread");
        loop.join(5000);
        assertFalse(loop.isAlive());
        assertEquals(Boolean.TRUE, field(sounds, "closed"));
    }
}
