import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Jobs 18 and 19: after the last stage the ending, the name entry, the saved table and resume point. */
public class EndingTest {

    @Test
    public void endingNameEntryAndSavedTable() throws Exception {
        GameDriver.start();
        // With two high rows, this stage's total must land in row 2.
        GameCanvas.bestScores = new int[] { 900000, 800000, 0, 0, 0, 0 };
        GameCanvas.levelIndex = 1;
        GameDriver.menu(0);
        GameDriver.waitPlay();
        ActorManager.viewTargetX = TileMap.mapWidth - 100;
        GameDriver.waitForState(15, 15000);
        // Entry 3 of the results is the total, as LevelFlowTest checks.
        int total = ActorManager.stageResults[3];
        // Inserted below the two better rows, the rows under it shifted down.
        assertEquals(2, GameCanvas.newScoreRow);
        assertEquals(total, GameCanvas.bestScores[2]);
        assertEquals(800000, GameCanvas.bestScores[1]);
        GameDriver.leaveResults();
        // The ending screen (23) comes before the name entry (18).
        GameDriver.waitForState(23, 5000);
        GameDriver.waitForState(18, 15000);

        // Multi-tap: 2 gives A, B, C, 2, then A again; another key starts its own letters.
        String[] expected = { "A", "B", "C", "2", "A" };
        for (int i = 0; i < expected.length; i++) {
            // Repeated presses of one key cycle the letter in place.
            GameDriver.press('2');
            assertEquals(expected[i], GameCanvas.nameBuffer.substring(0, 1));
        }
        GameDriver.press(GameDriver.RIGHT);
        GameDriver.press('9');
        GameDriver.press('9');
        GameDriver.press(GameDriver.LEFT);
        GameDriver.press(GameDriver.LEFT);
        // The expected "AXD" means the two lefts end on the third letter, where '3' gives D.
        GameDriver.press('3');
        assertEquals("AXD", GameCanvas.nameBuffer.toString());
        GameDriver.press('*');
        GameDriver.waitForState(3, 5000);

        // A new start reads the table and the resume point back.
        GameCanvas.bestNames[2] = "MIG";
        GameCanvas.resumeLevel = 1;
        GameCanvas.loadGame();
        GameDriver.menu(2);
        GameDriver.press(GameDriver.SOFT_RIGHT);
        GameDriver.waitForState(3, 5000);
        assertEquals("AXD", GameCanvas.bestNames[2]);
        // Finishing the last stage sets the resume point back to 0.
        assertEquals(0, GameCanvas.resumeLevel);
    }
}
