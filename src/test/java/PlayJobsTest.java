import static org.junit.Assert.*;

import java.lang.reflect.Method;

import javax.microedition.lcdui.Image;

import org.junit.Test;

/**
 * Jobs 5 and 6 (the hero): a game started from the menu reaches play (6) with the hero placed at the
 * level's start; the keys make him walk, turn, jump and chain attacks.
 */
public class PlayJobsTest {
    /** The hero as play (6) began: position, spawn point, health and its maximum. */
    static int startX, startY, spawnX, spawnY, startHealth, maxHealth;
    /**
     * maxHealth stays 0 until play() has run, so it marks whether the game has been started.
     */
    static boolean startVisible;

    /** Starts the game and goes from the menu to play the way a player does (once per JVM). */
    static synchronized Actor play() {
        // Assumes the hero's maxHealth is non-zero; the first test asserts it.
        if (maxHealth == 0) {
            GameRun.playFromMenu();
            Actor hero = hero();
            // The snapshot is taken just as play begins, before any test moves the hero.
            startX = hero.getPosX();
            startY = hero.getPosY();
            spawnX = hero.spawnX;
            spawnY = hero.spawnY;
            startHealth = hero.health;
            maxHealth = hero.maxHealth;
            startVisible = hero.visible;
        }
        return hero();
    }

    static Actor hero() {
        return (Actor) GameRun.get("player");
    }

    /** Holds a key and records the hero's states, and his lowest y, until the time has passed. */
    static String watch(int key, int holdMs, int totalMs, int[] minY) {
        Actor hero = hero();
        StringBuilder states = new StringBuilder(",");
        GameRun.screen.keyPressed(key);
        // Samples about every 10 ms; the key is released only when t equals holdMs exactly, so
        // holdMs must be a multiple of 10 below totalMs, or the key stays down.
        for (int t = 0; t < totalMs; t += 10) {
            if (t == holdMs) {
                GameRun.screen.keyReleased(key);
            }
            // Each state is recorded once, in the order first seen.
            if (states.indexOf("," + hero.state + ",") < 0) {
                states.append(hero.state).append(',');
            }
            // y grows downward, so the lowest y is the highest point reached.
            minY[0] = Math.min(minY[0], hero.getPosY());
            Emu.sleep(10);
        }
        return states.toString();
    }

    @Test(timeout = 90000)
    public void startingAGameReachesPlayWithTheHeroPlaced() {
        play();
        // the level's player start (onSprite type 17) placed him, and he stands on the floor
        assertTrue("spawn point read from the level", spawnX > 0 && spawnY > 0);
        assertEquals(spawnX, startX);
        assertEquals(spawnY, startY);
        assertTrue(startVisible);
        assertTrue("full health", startHealth > 0 && startHealth == maxHealth);
    }

    @Test(timeout = 90000)
    public void theHeroWalksTurnsJumpsAndAttacks() {
        Actor hero = play();
        int[] minY = {Integer.MAX_VALUE};
        int x = hero.getPosX();
        int y = hero.getPosY();

        // right: he faces right and walks (actions 2 start, 4 walk)
        String walk = watch(GameRun.RIGHT, 700, 1000, minY);
        assertTrue(walk, walk.contains(",4,"));
        assertTrue(hero.facingRight);
        assertTrue("walked right from " + x + " to " + hero.getPosX(), hero.getPosX() > x + 30);
        // An unchanged y means he walked along the floor without falling or climbing.
        assertEquals(y, hero.getPosY());

        // left: he turns round (action 48) and walks back until the level's left wall stops him
        x = hero.getPosX();
        String back = watch(GameRun.LEFT, 2000, 2300, minY);
        assertTrue(back, back.contains(",48,"));
        assertFalse(hero.facingRight);
        assertTrue("walked left from " + x + " to " + hero.getPosX(), hero.getPosX() < x - 10);
        assertEquals(y, hero.getPosY());

        // up, there at the wall: he jumps (13), falls (16), lands (19) on the floor he started from
        x = hero.getPosX();
        minY[0] = Integer.MAX_VALUE;
        String jump = watch(GameRun.UP, 50, 1500, minY);
        assertTrue(jump, jump.contains(",13,") && jump.contains(",16,") && jump.contains(",19,"));
        assertTrue("jumped up to " + minY[0], minY[0] < y - 40);
        // One pixel of slack for the landing.
        assertEquals(y, hero.getPosY(), 1);
        assertEquals(0, hero.state);

        // fire three times in a row: the combo chains attacks 6, 7 and 8
        StringBuilder combo = new StringBuilder(",");
        for (int i = 0; i < 3; i++) {
            // substring(1) drops each watch's leading comma: "," plus ",6,7," becomes ",6,7,", so
            // the joined string keeps single commas.
            combo.append(watch(GameRun.FIRE, 30, 150, minY).substring(1));
        }
        assertTrue(combo.toString(), combo.indexOf(",6,") >= 0 && combo.indexOf(",7,") >= 0 && combo.indexOf(",8,") >= 0);
        assertEquals(6, GameRun.state());
    }

    @Test(timeout = 90000)
    public void energyFlyersAndScrollZonesReachAcrossTheWholeView() throws Exception {
        final Actor hero = play();
        // energy flyers, as a defeated enemy releases them (spawnFlyers), 600 pixels into the view: drawn there
        ImageSprite flyer = Emu.redSquare(40);
        ImageSprite[] art = Assets.flyerSprites;
        // Plain red squares let a drawn flyer be told from the scene by its colour.
        Assets.flyerSprites = new ImageSprite[] {flyer, flyer, flyer, flyer};
        Method spawn = GameScreen.class.getDeclaredMethod("spawnFlyers", int.class, int.class, int.class);
        spawn.setAccessible(true);
        spawn.invoke(null, Integer.valueOf(Camera.x + 600), Integer.valueOf(hero.getPosY() - 150), Integer.valueOf(6));
        int slot = ((Integer) GameRun.get("flyerCount")).intValue() << 2;
        // World coordinates minus the camera position give the pixel in the 800×480 view.
        int x = ((int[]) GameRun.get("flyerX"))[slot] - Camera.x + 20;
        int y = ((int[]) GameRun.get("flyerY"))[slot] - Camera.y + 22 + 20;
        // An off-screen image of the device's size, so paint can be checked pixel by pixel.
        Image screen = Image.createImage(800, 480);
        GameRun.screen.paint(screen.getGraphics());
        Assets.flyerSprites = art;
        int[] pixel = new int[1];
        screen.getRGB(pixel, 0, 1, x, y, 1, 1);
        // The mask drops the alpha byte before comparing with red.
        assertEquals("flyer drawn at " + x + "," + y, 0xFF0000, pixel[0] & 0xFFFFFF);

        // past first.txt's scroll zone (direction 0), 700 pixels into the view, the camera's left bound locks at it
        final int zoneX = ((int[]) GameRun.get("zoneXs"))[0];
        // Places the hero 24 px past the zone's x.
        GameScreen.moveActor(hero, zoneX + 24, hero.getPosY());
        try {
            GameRun.waitUntil("the camera locks at the scroll zone", new GameRun.Condition() {
                public boolean holds() {
                    // The bound is the zone's x, but no more than the layer width minus the 800 px
                    // view; for example, a zone at 1000 in a 1500-wide layer gives 700.
                    return Camera.minX == Math.min(zoneX, CollisionMap.currentLayer.width - 800) && Camera.minX > 0;
                }
            }, 5000);
        } finally {
            // Restored even on failure, so later tests find the hero back at his start.
            GameScreen.moveActor(hero, startX, startY);
        }
    }
}
