/**
 * Loads in the background while the canvas draws the bar: the start-up data in state 0, the six
 * steps of a stage in state 5. loaded tells the canvas that the loads are done.
 */
public final class LoaderThread implements Runnable {

    /**
     * Set only after the last start-up load, so the canvas reads it as all done.
     */
    public static boolean loaded;

    public void run() {
        // The state is read once, when the thread starts.
        if (GameCanvas.state == 0) {
            GameCanvas.loadConfig();
            GameCanvas.loadStrings(1);
            GameCanvas.loadGame();
            GameCanvas.loadAnimations(0, -1);
            loaded = true;
        } else if (GameCanvas.state == 5) {
            // The last step sets loaded itself.
            for (int line = 1; line <= 6; line++) {
                // The six steps run in order, one after another, in this thread.
                GameCanvas.performAction(GameCanvas.levelIndex, GameCanvas.savedLevel, line);
            }
        }
    }
}
