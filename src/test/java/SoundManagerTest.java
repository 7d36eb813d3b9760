/*
 * Checks SoundManager's play and sound-switch rules by reading the state of its private Player
 * objects. Starting a second slot must stop the first. Turning sound off stops the playing track
 * and makes later play calls do nothing. Turning it back on lets play start a track again.
 */
import static org.junit.Assert.*;

import java.lang.reflect.Field;

import javax.microedition.media.Player;

import org.junit.Test;

/** SoundManager on the game's music (bank 55), as GameScreen.runStage loads it. */
public class SoundManagerTest {
    /**
     * Reads the private players array through reflection and indexes it directly by slot.
     */
    static Player player(SoundManager sounds, int slot) throws Exception {
        Field players = SoundManager.class.getDeclaredField("players");
        players.setAccessible(true);
        return ((Player[]) players.get(sounds))[slot];
    }

    @Test
    public void aNewTrackStopsThePlayingOneAndSoundTurnsOnAndOff() throws Exception {
        Emu.Canvas canvas = new Emu.Canvas();
        SoundManager sounds = new SoundManager(canvas, 5);
        sounds.enableSound(true);
        // 56320 is 55 << 10, so slots 0 and 1 hold entries 0 and 1 of bank 55.
        sounds.loadSound(0, 56320, -1, 1);
        sounds.loadSound(1, 56321, -1, 1);
        sounds.play(0);
        assertEquals(Player.STARTED, player(sounds, 0).getState());
        sounds.play(1);
        assertEquals(Player.STARTED, player(sounds, 1).getState());
        assertTrue("the first track stopped", player(sounds, 0).getState() != Player.STARTED);
        // off: the playing track stops and nothing plays; on again: it plays
        sounds.enableSound(false);
        assertTrue(player(sounds, 1).getState() != Player.STARTED);
        sounds.play(0);
        assertTrue(player(sounds, 0).getState() != Player.STARTED);
        sounds.enableSound(true);
        sounds.play(0);
        assertEquals(Player.STARTED, player(sounds, 0).getState());
        sounds.close();
    }
}
