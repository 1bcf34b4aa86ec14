/*
 * Walks the hero through stage 0 by placing it at columns 9, 77 and 108 in turn: the dialog, then
 * the warning, then the exit run and results. It ends by checking that leaving the results loads
 * stage 1 in alt mode.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Jobs 15 and 16: the dialog, the warning, the exit run, the results and the next stage. */
public class LevelFlowTest {

    @Test
    public void dialogWarningExitAndResults() throws Exception {
        GameDriver.start();
        GameDriver.newGame();

        // Column 9 starts the dialog, state 14; each fire moves textIndex on, and after the second
        // line play resumes with textIndex back at -1.
        GameDriver.placeHero(9 * 16, 300);
        GameDriver.waitForState(14, 5000);
        assertEquals(0, GameCanvas.textIndex);
        GameDriver.press(GameDriver.FIRE);
        assertEquals(1, GameCanvas.textIndex);
        GameDriver.press(GameDriver.FIRE);
        assertEquals(6, GameCanvas.state);
        assertEquals(-1, GameCanvas.textIndex);

        GameDriver.placeHero(77 * 16, 300);
        GameDriver.waitFor(new GameDriver.Condition() {
            public boolean met() {
                return ActorManager.warningOn;
            }
        }, 5000);

        // A known score makes the table checkable: t[1] keeps 300, t[2] lies between 0 and 180*15,
        // t[3] is their sum, and t[0] lies in 0..179.
        ActorManager.stageResults[1] = 300;
        GameDriver.placeHero(108 * 16, 300);
        GameDriver.waitFor(new GameDriver.Condition() {
            public boolean met() {
                return ActorManager.player.state == 13;
            }
        }, 5000);
        GameDriver.waitForState(15, 10000);
        int[] t = ActorManager.stageResults;
        assertEquals(300, t[1]);
        assertTrue(t[2] > 0 && t[2] < 180 * 15);
        assertEquals(t[1] + t[2], t[3]);
        assertTrue(t[0] >= 0 && t[0] < 180);
        assertEquals(1, GameCanvas.resumeLevel);
        GameDriver.leaveResults();
        GameDriver.waitForState(5, 5000);
        assertEquals(1, GameCanvas.levelIndex);
        GameDriver.waitPlay();
        assertTrue(ActorManager.altMode);
    }
}
