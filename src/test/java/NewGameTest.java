import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Jobs 7, 8, 9 and 14's main-menu item: new game with and without a save, continue, loading. */
public class NewGameTest {

    @Test
    public void newGameAndContinue() throws Exception {
        GameDriver.start();
        // The first start finds no save.
        assertTrue(GameCanvas.noSaveData);
        // No save: stage 0 loads at once, and the bar runs to 100.
        GameDriver.menu(0);
        assertEquals(5, GameCanvas.state);
        GameDriver.waitPlay();
        // The bar reaches 100 before play.
        assertEquals(100, GameCanvas.loadProgress);
        assertEquals(0, GameCanvas.levelIndex);
        assertFalse(ActorManager.altMode);

        GameDriver.toMainMenu();

        // Leaving the loading saved progress, so after a new start a new game asks; back returns.
        GameCanvas.loadGame();
        GameDriver.menu(0);
        assertEquals(20, GameCanvas.state);
        GameDriver.press(GameDriver.SOFT_RIGHT);
        assertEquals(3, GameCanvas.state);
        // Setting lives to 7 shows that a confirmed new game resets them to 3.
        ActorManager.lives = 7;
        GameDriver.menu(0);
        GameDriver.press(GameDriver.FIRE);
        assertEquals(5, GameCanvas.state);
        assertEquals(3, ActorManager.lives);
        GameDriver.waitPlay();
        GameDriver.toMainMenu();

        // Continue resumes where the save says, as read back by a new start.
        GameCanvas.resumeLevel = 1;
        GameCanvas.saveGame();
        GameCanvas.resumeLevel = 0;
        GameCanvas.loadGame();
        GameDriver.menu(1);
        assertEquals(5, GameCanvas.state);
        assertEquals(1, GameCanvas.levelIndex);
        GameDriver.waitPlay();
        assertTrue(ActorManager.altMode);

        // A new game over that save starts stage 0 whole, not a mix of the two stages.
        GameDriver.toMainMenu();
        GameDriver.menu(0);
        assertEquals(20, GameCanvas.state);
        GameDriver.press(GameDriver.FIRE);
        GameDriver.waitPlay();
        assertEquals(0, GameCanvas.levelIndex);
        assertFalse(ActorManager.altMode);
        // 1920 px is 120 columns of 16 px, which shows that stage 0's map loaded and not stage
        // 1's.
        assertEquals(1920, TileMap.mapWidth);
        assertEquals(3, ActorManager.lives);
    }
}
