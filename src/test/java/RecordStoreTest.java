/*
 * Checks that GameCanvas.saveRecordData and loadRecordData round-trip a byte array in slot 0 after
 * Emu.start has run once for the class. It also checks that a second save replaces the first and
 * that saving null leaves nothing to load.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

/** GameCanvas.saveRecordData / loadRecordData through the MIDP record store. */
public class RecordStoreTest {
    @BeforeClass
    public static void setUp() {
        Emu.start();
    }

    @Test
    public void savesAndReadsBack() {
        byte[] progress = new byte[20];
        for (int i = 0; i < progress.length; i++) {
            // The values run from -40 up in steps of 7 to 93, so both negative and positive bytes
            // must survive the round trip.
            progress[i] = (byte) (i * 7 - 40);
        }
        assertTrue(GameCanvas.saveRecordData(0, progress));
        assertArrayEquals(progress, GameCanvas.loadRecordData(0));
        // saving again replaces the record
        assertTrue(GameCanvas.saveRecordData(0, new byte[] {4, 5}));
        assertArrayEquals(new byte[] {4, 5}, GameCanvas.loadRecordData(0));
        // saving nothing deletes the store
        assertTrue(GameCanvas.saveRecordData(0, null));
        assertNull(GameCanvas.loadRecordData(0));
    }
}
