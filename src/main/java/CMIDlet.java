import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet: its first start makes the one GameCanvas, shows it and starts the game loop.
 */
public class CMIDlet extends MIDlet {

    public static CMIDlet instance;

    private GameCanvas canvas;

    public CMIDlet() {
        instance = this;
    }

    protected void startApp() {
        // startApp runs again after a pause. The null check keeps one canvas and one game loop.
        if (canvas == null) {
            canvas = new GameCanvas(this);
            Display.getDisplay(this).setCurrent(canvas);
            canvas.startGame();
        }
    }

    // Hiding is handled by the canvas (hideNotify/showNotify open the pause menu).
    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
        // Saves on every destroy, the unconditional one too.
        GameCanvas.saveGame();
    }
}
