/*
 * Checks the main menu, state 3, and the help, about and settings screens reached from it. The
 * game starts once for the whole class, and every test first waits for state 3, so each test must
 * end back at the menu.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** Jobs 1 to 5: start, main menu, help, about, settings. */
public class MenuTest {

    @BeforeClass
    public static void startGame() throws Exception {
        GameDriver.start();
    }

    @Before
    public void atMenu() throws Exception {
        GameDriver.waitForState(3, 5000);
    }

    @Test
    public void startLoadsTheDataAndShowsTheMenu() {
        // Entry 3 of the main string table is the new-game label, and the animation used by actor
        // type 41 must already be loaded at the menu.
        assertEquals("新游戏", GameCanvas.stringsMain[3]);
        assertNotNull(GameCanvas.backgroundImage);
        assertNotNull(ActorManager.animations[ActorManager.typeAnimations[41]]);
        assertEquals(0, GameCanvas.cursor);
    }

    @Test
    public void menuStepsThroughSixItemsAndWraps() throws Exception {
        // The six items wrap both ways, LEFT from 0 gives 5 and RIGHT from 5 gives 0; DOWN and UP
        // step the same way as RIGHT and LEFT.
        GameDriver.press(GameDriver.LEFT);
        assertEquals(5, GameCanvas.cursor);
        GameDriver.press(GameDriver.RIGHT);
        assertEquals(0, GameCanvas.cursor);
        GameDriver.press(GameDriver.DOWN);
        assertEquals(1, GameCanvas.cursor);
        GameDriver.press(GameDriver.UP);
        assertEquals(0, GameCanvas.cursor);
    }

    @Test
    public void helpFlipsItsTwoPagesAndGoesBack() throws Exception {
        // Item 2 opens help, state 9. Its two pages wrap in both directions, and leaving with the
        // right soft key resets the page to 0 for the next visit.
        GameDriver.menu(2);
        assertEquals(9, GameCanvas.state);
        assertEquals(0, GameCanvas.helpPage);
        GameDriver.press(GameDriver.RIGHT);
        assertEquals(1, GameCanvas.helpPage);
        GameDriver.press(GameDriver.RIGHT);
        assertEquals(0, GameCanvas.helpPage);
        GameDriver.press(GameDriver.LEFT);
        assertEquals(1, GameCanvas.helpPage);
        GameDriver.press(GameDriver.SOFT_RIGHT);
        assertEquals(3, GameCanvas.state);
        assertEquals(0, GameCanvas.helpPage);
    }

    @Test
    public void aboutScrollsTheCreditsAndGoesBack() throws Exception {
        GameDriver.menu(3);
        assertEquals(2, GameCanvas.state);
        // With no key pressed, the frame counter must still advance within 300 ms, so the about
        // screen keeps updating on its own.
        int frame = GameCanvas.frameCounter;
        Thread.sleep(300);
        assertTrue(GameCanvas.frameCounter > frame);
        assertNotNull(GameCanvas.wrappedLines);
        GameDriver.press(GameDriver.SOFT_RIGHT);
        assertEquals(3, GameCanvas.state);
    }

    @Test
    public void settingsToggleTheSound() throws Exception {
        GameDriver.menu(4);
        assertEquals(17, GameCanvas.state);
        boolean before = GameCanvas.soundOn;
        // Each fire on the settings screen, state 17, flips the sound flag, so two presses leave
        // the setting as the test found it.
        GameDriver.press(GameDriver.FIRE);
        assertEquals(!before, GameCanvas.soundOn);
        GameDriver.press(GameDriver.FIRE);
        assertEquals(before, GameCanvas.soundOn);
        GameDriver.press(GameDriver.SOFT_RIGHT);
        assertEquals(3, GameCanvas.state);
        assertFalse(GameCanvas.state == 17);
    }
}
