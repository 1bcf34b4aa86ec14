import javax.microedition.lcdui.Display;

/**
 * Starts the game in MicroEmulator's headless phone, in this JVM (--usesystemclassloader), so a test
 * sees the game's static state, and sends it key presses as the phone does.
 */
public final class GameDriver {

    /**
     * It is shared by all test classes in the JVM, so the emulator starts only once.
     */
    public static GameCanvas canvas;

    public static void start() throws Exception {
        if (canvas == null) {
            org.microemu.app.Headless.main(new String[] { "--usesystemclassloader", "--resizableDevice", "240", "320", "CMIDlet" });
            waitFor(new Condition() {
                public boolean met() {
                    return CMIDlet.instance != null
                            && Display.getDisplay(CMIDlet.instance).getCurrent() instanceof GameCanvas;
                }
            }, 10000);
            canvas = (GameCanvas) Display.getDisplay(CMIDlet.instance).getCurrent();
        }
        // Every call waits for the main menu (3), so a test must leave the game there or return it
        // there.
        waitForState(3, 20000);
    }

    public interface Condition {
        boolean met();
    }

    public static void waitFor(Condition c, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (!c.met()) {
            if (System.currentTimeMillis() > end) {
                // The message names the state the game was stuck in.
                throw new AssertionError("timed out; game state " + GameCanvas.state);
            }
            Thread.sleep(20);
        }
    }

    public static void waitForState(final int state, long millis) throws InterruptedException {
        waitFor(new Condition() {
            public boolean met() {
                return GameCanvas.state == state;
            }
        }, millis);
    }

    /** Holds a key for about three frames. */
    public static void press(int keyCode) throws InterruptedException {
        canvas.keyPressed(keyCode);
        Thread.sleep(250);
        canvas.keyReleased(keyCode);
        Thread.sleep(250);
    }

    public static void hold(int keyCode, long millis) throws InterruptedException {
        canvas.keyPressed(keyCode);
        Thread.sleep(millis);
        canvas.keyReleased(keyCode);
    }

    /**
     * Direction, fire and soft keys are negative codes, while digits, '*' and '#' are sent as
     * their characters.
     */
    public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

    /** From the main menu: steps to item and confirms it. */
    public static void menu(int item) throws InterruptedException {
        for (int i = 0; i < item; i++) {
            // The menu wraps, so any item can be reached by stepping right.
            press(RIGHT);
        }
        press(FIRE);
    }

    /** From the main menu, starts a new game and waits until play begins. */
    public static void newGame() throws InterruptedException {
        menu(0);
        // State 20 is the question shown when a save exists, and FIRE confirms it.
        if (GameCanvas.state == 20) {
            press(FIRE);
        }
        waitPlay();
    }

    /** Waits until play runs: the opening is over and the hero (or the plane) is set up. */
    public static void waitPlay() throws InterruptedException {
        waitForState(6, 30000);
        Thread.sleep(300);
        waitFor(new Condition() {
            public boolean met() {
                // The alt stage has no hero to check; otherwise the hero must be live and in state
                // 0.
                return !ActorManager.opening && (ActorManager.altMode || ActorManager.player.live && ActorManager.player.state == 0);
            }
        }, 20000);
    }

    /** Waits until the window of the current screen is open, so its keys act. */
    public static void waitWindow() throws InterruptedException {
        Thread.sleep(100);
        waitFor(new Condition() {
            public boolean met() {
                return GameCanvas.windowReady;
            }
        }, 5000);
    }

    /** Moves the hero (and the view with it) to map pixel x, y, falling. */
    public static void placeHero(int x, int y) {
        // The camera keeps the hero 100 px from the left edge, clamped to the map: x = 144 gives
        // 44, and x = 1900 on a 1920 map gives 1679.
        int camera = Math.max(0, Math.min(x - 100, TileMap.mapWidth - 241));
        ActorManager.cameraX = camera;
        // 120 is the middle of the 240 px view.
        ActorManager.viewTargetX = camera + 120;
        ActorManager.viewBounds[0] = (short) camera;
        ActorManager.viewBounds[2] = (short) (camera + 240);
        Hero hero = ActorManager.player;
        // Pixels are shifted into 8.8 fixed point.
        hero.posX = x << 8;
        hero.posY = y << 8;
        hero.velX = 0;
        hero.velY = 0;
        hero.changeState(6);
        hero.setAction(9);
    }

    /** Waits until the hero stands again. */
    public static void waitStanding() throws InterruptedException {
        waitFor(new Condition() {
            public boolean met() {
                return ActorManager.player.state == 0 || ActorManager.player.state == 2;
            }
        }, 15000);
    }

    /** Before a play test: play runs (the game started, a new game if it had ended) and the hero is healthy. */
    public static void ensurePlay() throws Exception {
        // In the pause menu (7), FIRE resumes play.
        if (GameCanvas.state == 7) {
            waitWindow();
            press(FIRE);
        }
        if (GameCanvas.state != 6) {
            start();
            GameCanvas.loadGame();
            newGame();
        }
        // 50 is full health, which the play tests take as their start.
        ActorManager.player.health = 50;
    }

    /** In play: the pause menu's "main menu" leaves the stage. */
    public static void toMainMenu() throws InterruptedException {
        press(SOFT_LEFT);
        waitForState(7, 1000);
        waitWindow();
        // The second item of the pause menu leaves to the main menu.
        press(RIGHT);
        press(FIRE);
        waitForState(3, 5000);
    }

    /** On the results screen: waits for all lines, then a key goes on. */
    public static void leaveResults() throws InterruptedException {
        waitForState(15, 15000);
        waitFor(new Condition() {
            public boolean met() {
                // The results lines appear over frames, and a key only moves on once all are
                // shown.
                return GameCanvas.frameCounter > 50;
            }
        }, 10000);
        press(FIRE);
    }
}
