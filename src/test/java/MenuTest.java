import static org.junit.Assert.assertEquals;

import org.junit.BeforeClass;
import org.junit.Test;

public class MenuTest {

    @BeforeClass
    public static void startGame() throws Exception {
        GameDriver.start();
    }

    @Test
    public void menuWrapsBothWays() throws Exception {
        GameDriver.press(GameDriver.LEFT);
        assertEquals(5, GameCanvas.cursor);
        GameDriver.press(GameDriver.RIGHT);
        assertEquals(0, GameCanvas.cursor);
    }
}
