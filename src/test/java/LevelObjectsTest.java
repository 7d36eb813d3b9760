import static org.junit.Assert.*;

import org.junit.Test;

/**
 * Job 6 (the level): in level 1 a script area opens the dialog panel, a lever moves its door, a fighter goes
 * out of its spawn state through its AI table (StateMachine) and attacks, and the hero grabs it with the key sequence (QTE).
 */
public class LevelObjectsTest {
    /** Device key for each QTE step (GameScreen.updateHero: 0 up, 1 down, 2 left, 3 right, 4 fire). */
    static final int[] QTE_KEYS = {GameRun.UP, GameRun.DOWN, GameRun.LEFT, GameRun.RIGHT, GameRun.FIRE};

    static int intField(String name) {
        // Number, so int, short and byte fields all read the same way.
        return ((Number) GameRun.get(name)).intValue();
    }

    static boolean flag(String name) {
        return ((Boolean) GameRun.get(name)).booleanValue();
    }

    static Actor hero() {
        return (Actor) GameRun.get("player");
    }

    /** The actor of the given class in the level, or null once it is gone. */
    static Actor actorOfClass(int type) {
        Actor[] actors = (Actor[]) GameRun.get("actors");
        // Only the first actorCount entries are live; the scan goes from the top down and returns
        // the highest-indexed actor of the type.
        for (int i = intField("actorCount") - 1; i >= 0; i--) {
            if (actors[i].type == type) {
                return actors[i];
            }
        }
        return null;
    }

    /** A short tap, as a player types the QTE keys. */
    static void tap(int key) {
        // A tap is shorter than GameRun.press, so the QTE keys can be typed in quick succession.
        GameRun.screen.keyPressed(key);
        Emu.sleep(40);
        GameRun.screen.keyReleased(key);
        Emu.sleep(60);
    }

    /** Puts the hero back beside the fighter, facing it, when a knock-back threw him off its narrow platform. */
    static void besideFighter(Actor hero, Actor fighter) {
        // Same y and within 40 px counts as beside; otherwise the hero is placed 30 px left of the
        // fighter at its height.
        if (hero.getPosY() != fighter.getPosY() || Math.abs(hero.getPosX() - fighter.getPosX()) > 40) {
            GameScreen.moveActor(hero, fighter.getPosX() - 30, fighter.getPosY());
        }
        // The hero is turned after the move so that his attacks and the grab point at the fighter.
        hero.setFacingRight(fighter.getPosX() > hero.getPosX());
    }

    @Test(timeout = 150000)
    public void scriptLeverEnemyAiAndGrab() {
        // menu -> Play -> level 1, the way a player starts it
        GameRun.playFromMenu();
        final Actor hero = hero();

        // walking right enters the hint's script area: its Hit script slides the dialog panel in and types the text
        GameRun.screen.keyPressed(GameRun.RIGHT);
        GameRun.waitUntil("the dialog panel opens", new GameRun.Condition() {
            public boolean holds() {
                return intField("dialogState") != 0;
            }
        }, 10000);
        GameRun.screen.keyReleased(GameRun.RIGHT);
        GameRun.waitUntil("the text is typed", new GameRun.Condition() {
            public boolean holds() {
                return intField("dialogState") == 3;
            }
        }, 10000);
        GameRun.press(GameRun.FIRE);
        GameRun.waitUntil("the panel slides out and play goes on", new GameRun.Condition() {
            public boolean holds() {
                // Play goes on only once the panel is closed and the trigger is cleared.
                return intField("dialogState") == 0 && GameRun.get("currentTrigger") == null;
            }
        }, 5000);

        // on to the lever (x 616); DOWN pulls it and its door (block id 1, open) closes
        GameRun.screen.keyPressed(GameRun.RIGHT);
        GameRun.waitUntil("the hero reaches the lever", new GameRun.Condition() {
            public boolean holds() {
                // 592 is 24 px short of the lever at x 616; the walk is stopped there.
                return hero.getPosX() >= 592;
            }
        }, 15000);
        GameRun.screen.keyReleased(GameRun.RIGHT);
        Emu.sleep(500);
        // Index 1 of blocks is the door with block id 1.
        final Actor door = ((Actor[]) GameRun.get("blocks"))[1];
        assertEquals("the door starts open", 1, door.state);
        GameRun.press(GameRun.DOWN);
        GameRun.waitUntil("the lever closes the door", new GameRun.Condition() {
            public boolean holds() {
                return door.state == 0;
            }
        }, 5000);

        // the class 0 fighter on the first platform: put the hero beside it (reaching it is the hero's job)
        final Actor fighter0 = actorOfClass(0);
        besideFighter(hero, fighter0);
        // Health is taken before the wait, so any drop afterwards is counted as the fighter's hit.
        final int health = hero.health;
        // Comma-delimited, so ",18," cannot match 118 or 181; every polled AI state is appended,
        // so a state seen only briefly still counts.
        final StringBuilder seen = new StringBuilder(",");
        GameRun.waitUntil("the fighter leaves its spawn state and attacks through its AI table", new GameRun.Condition() {
            public boolean holds() {
                seen.append(fighter0.brain.getCurrent()).append(',');
                return (seen.indexOf(",18,") >= 0 || seen.indexOf(",21,") >= 0) && hero.health < health;
            }
        }, 10000);

        // the class 1 fighter on the second platform: hits weaken it (health < 200), then UP grabs it
        final Actor fighter = actorOfClass(1);
        // Up to 20 hits, placing the hero beside the fighter again each time because a knock-back
        // can move him.
        for (int i = 0; i < 20 && !fighter.weakened; i++) {
            besideFighter(hero, fighter);
            tap(GameRun.FIRE);
            Emu.sleep(300);
        }
        assertTrue("the hero's hits hurt the fighter", fighter.weakened);
        for (int i = 0; i < 40 && !flag("grabbing"); i++) {
            besideFighter(hero, fighter);
            tap(GameRun.UP);
            Emu.sleep(150);
        }
        assertTrue("UP next to a weakened fighter starts a grab", flag("grabbing"));
        // While it is grabbed, the fighter's AI table is in state 29.
        assertEquals(29, fighter.brain.getCurrent());
        // Each tap sends the step's expected key: qteKeys[qteIndex] is 0 to 4, which QTE_KEYS maps
        // to a device key; at most 4 steps are tried.
        for (int i = 0; i < 4 && !flag("qteSucceeded") && !flag("qteFailed"); i++) {
            byte[] keys = (byte[]) GameRun.get("qteKeys");
            tap(QTE_KEYS[keys[intField("qteIndex")]]);
        }
        assertTrue("the right keys win the grab", flag("qteSucceeded"));
        GameRun.waitUntil("the grabbed fighter is finished off", new GameRun.Condition() {
            public boolean holds() {
                // actorOfClass returns null once the fighter is no longer among the live actors.
                return actorOfClass(1) == null;
            }
        }, 8000);
        assertEquals(6, GameRun.state());
    }
}
