/*
 * Checks the exit item, main menu item 5: the first time the right soft key backs out to the menu
 * from state -1, the second time fire confirms and the game reaches state -2.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

/** Job 6: exit asks first, saves, and ends the MIDlet and its loop. */
public class ExitTest {

    @Test
    public void exitAsksThenSavesAndEnds() throws Exception {
        GameDriver.start();
        GameDriver.menu(5);
        assertEquals(-1, GameCanvas.state);
        GameDriver.press(GameDriver.SOFT_RIGHT);
        assertEquals(3, GameCanvas.state);
        GameDriver.menu(5);
        GameDriver.press(GameDriver.FIRE);
        GameDriver.waitForState(-2, 5000);
        // Opened with create set to false, so this throws if the exit saved nothing; exactly one
        // record is expected.
        RecordStore store = RecordStore.openRecordStore("r", false);
        assertTrue(store.getNumRecords() == 1);
        store.closeRecordStore();
    }
}
