/*
 * Runs a full-screen MIDP game as a state machine keyed by the static state field. startGame
 * starts run on its own thread; run repaints about every 80 ms, and paint switches on state to
 * draw one screen and read keys through InputHandler. changeState switches screens: it resets the
 * cursor and typing state, tracks time spent paused, saves progress when leaving the loading
 * screen, loads images and opens animated windows for the new state. Levels load in numbered steps
 * through performAction, which reads scenes, strings, tiles and animations from binary resources
 * under /bin. Progress and a six-row high-score table live in two record stores, and on-screen
 * panels are slots in s_windowTable that updateWindows animates open and closed.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

/**
 * Nearly all fields and helpers are static, so changeState and the loading code can reach them
 * without the canvas instance. run is the frame loop, and paint is the per-frame dispatcher it
 * drives through repaint and serviceRepaints.
 */
public final class GameCanvas extends FullCanvas implements Runnable {

    /**
     * When true, drawWindowFrame fills panels through DirectGraphics with an ARGB colour, so they
     * can be translucent. When false it falls back to an opaque fillRect.
     */
    public static boolean useDirectGraphics = true;
    /**
     * Background loader started on entering state 0 or 5. paint sets it back to null once
     * LoaderThread.loaded is seen, so the null checks in changeState keep a second loader from
     * starting while one still runs.
     */
    private static Thread loaderThread;
    public static boolean renderEnabled = true;

    public static ActorManager actorManager;
    public static Graphics graphics;

    /**
     * Starts at -3 so the first paint moves on to the loading screen; -2 ends the loop in run.
     */
    public static int state = -3;
    /**
     * Screens such as exit confirm, about, help, settings and score list return here on their back
     * key, and states 12 and 17 read it to know which screen opened them.
     */
    public static int previousState;
    public static boolean paused;

    public static int helpPage;

    public static boolean showVignette;

    /**
     * Key mask that the role-select screen (21) remembers while its windows close; -1 means no
     * action is waiting.
     */
    private static int pendingAction = -1;

    public static String message;

    /**
     * Grows by each interval spent hidden or in the pause menu; advanceLevel subtracts it from the
     * current time when it computes a stage time.
     */
    public static long pausedTime;

    /**
     * Timestamp taken when the canvas is hidden or the pause menu opens, so the matching resume
     * can add the elapsed time to pausedTime.
     */
    public static long lastTickTime;

    public static boolean soundOn;

    /**
     * Role-select animation step, cycling 0..3 every 20 frames; animIndexLastStep differs from it
     * for one frame after each change, so the sound plays once per step.
     */
    private static byte animIndex = 0;
    private static byte animIndexLastStep = 0;

    /**
     * Set by saveOrLoad from whether store "r" holds a record. Menu item 0 goes straight to
     * loading when it is true, otherwise it asks for confirmation first on screen 20.
     */
    public static boolean noSaveData;

    public static Image backgroundImage = null;

    /**
     * Main-menu labels indexed by cursor. drawPageTitle passes the cursor straight to
     * handleMenuKey as the item type, so this order must match handleMenuKey cases 0 to 5.
     */
    public static final String[] menuLabels = new String[] { "新游戏", "继续游戏", "帮助", "关于", "设置", "退出" };

    /**
     * Raised outside this class to request the next level; commitLevelChange consumes it during
     * the in-game frame.
     */
    public static boolean levelChangePending = false;

    public static int cursor;
    public static int frameCounter = 0;

    /**
     * stringsMain indices of the settings rows; each row is drawn with the on or off string (33 or
     * 32) picked by soundOn.
     */
    public static final int[] menuOptionItems = new int[] { 31 };
    public static final int[] pauseOptionItems = new int[] { 31 };

    /**
     * Index of the level just finished, or -1 after returning to the main menu.
     */
    public static int savedLevel = -1;
    public static int levelIndex = 0;
    public static int loadProgress;

    /**
     * Actor type numbers whose animations are loaded during the start-up load (state 0); each is
     * turned into an animation index through ActorManager.typeAnimations.
     */
    private static int[] startTypes = new int[] { 0, 1, 41 };

    /**
     * Number of levels, read from config.bin; reaching it in advanceLevel ends the campaign.
     */
    public static int levelCount;

    public static final int[] transformTable = new int[] { 0, 90, 180, 270, 8192, 16384, 8282, 8462 };

    /**
     * Text colours passed to drawText. colorStringBack is the outline drawn at four one-pixel
     * offsets around each string, and a negative value turns the outline off.
     */
    public static int colorStringBack = 20512;
    public static int colorStringNormal = 10143738;
    public static int colorStringSelectedBack = 8713868;

    /**
     * Creates the shared ActorManager only once, allocates s_maxWindows window slots of 9 ints
     * each, and enters state -3, which loads the logo shown during start-up loading.
     */
    public GameCanvas(CMIDlet midlet) {
        if (GameCanvas.actorManager == null) {
            GameCanvas.actorManager = new ActorManager(this);
        }

        s_windowTable = new int[s_maxWindows][9];

        changeState(-3);
    }

    /**
     * Prepares the tile map, then starts the frame loop in run on a new thread.
     */
    public final void startGame() {
        TileMap.initialize(0, 0, true);
        new Thread(this).start();
    }

    /**
     * Drops held keys so nothing stays pressed while hidden, and stamps lastTickTime so showNotify
     * can add the hidden interval to pausedTime.
     */
    public final void hideNotify() {
        InputHandler.clear();
        GameCanvas.lastTickTime = System.currentTimeMillis();
        System.gc();
    }

    /**
     * A game that was running (state 6) comes back in the pause menu instead of resuming play at
     * once.
     */
    public final void showNotify() {
        GameCanvas.pausedTime += System.currentTimeMillis() - GameCanvas.lastTickTime;
        if (state == 6) {
            changeState(7);
        }
        InputHandler.clear();
        System.gc();
    }

    /**
     * Per-screen UI state is reset first, before the early return below, so even a rejected pause
     * request clears the cursor, wrapped text and fade buffer. The timing steps come next: leaving
     * state 7 adds the pause interval, entering 7 stamps its start, and leaving the loading screen
     * 5 records the resume level and writes the save record. Only then does the state change and
     * the new screen's resources and windows get set up.
     */
    public static void changeState(int newState) {
        previousState = state;
        LoaderThread.loaded = false;

        menuScroll = 0;
        cursor = 0;
        wrappedLines = null;
        resetTyping();
        pixelBuffer = null;

        // A pause request during the level-end screen is ignored.
        if (GameCanvas.state == 12 && newState == 7) {
            return;
        }

        if (GameCanvas.state == 7) {
            pausedTime += System.currentTimeMillis() - lastTickTime;

        }

        if (newState == 7) {
            GameCanvas.lastTickTime = System.currentTimeMillis();
        }

        // levelIndex here is the level just loaded, so Continue from the main menu restarts at it.
        if (GameCanvas.state == 5) {
            resumeLevel = levelIndex;
            GameCanvas.saveGame();
        }

        previousState = GameCanvas.state;
        GameCanvas.state = newState;

        switch (newState) {
            // The logo is drawn by the state-0 loading screen that follows on the first frame.
            case -3:
                GameCanvas.logoImage = loadImage("/bin/logo");
                break;
            // Start-up load: paint fills the progress bar while the loader thread works.
            case 0:
                if (loaderThread == null) {
                    loaderThread = new Thread(new LoaderThread());
                    loaderThread.start();
                }
                break;
            // Main menu: resets the camera, forgets savedLevel and loads the menu images. It opens
            // a 90x80 window near the bottom, then reads the high-score table.
            case 3: {
                ActorManager.cameraX = 0;
                ActorManager.cameraY = 0;
                savedLevel = -1;
                loadImages();

                panelWidth = 90;
                panelHeight = 80;
                // Centred horizontally and 5 px above the bottom: windowX = 120 - 45 = 75, windowY
                // = 320 - 80 - 5 = 235.
                int windowX = 120 - (panelWidth >> 1);
                int windowY = 320 - panelHeight - 5;
                listY = 320 - panelHeight - 5;
                s_windowSubsteps = 1;

                // Old windows are freed at once rather than animated out, so addWindow hands out
                // the first slot for the new panel.
                if (s_activeWindow != -1) {
                    clearWindows();
                }
                s_activeWindow = GameCanvas.addWindow(windowX, windowY, panelWidth, panelHeight, 2, 3231359, 3);

                loadScores();

                if (backgroundImage == null) {
                    backgroundImage = GameCanvas.loadImage("/bin/menu");
                }
                break;
            }
            // Level loading screen: opens a 224x106 panel and a small 70x76 window, zeroes the
            // progress bar and starts the loader thread unless one is already running.
            case 5: {
                ActorManager.role = 0;
                panelWidth = 224;
                panelHeight = 106;
                int windowX = 120 - (panelWidth >> 1);
                int windowY = 320 - panelHeight - 5;
                listY = 320 - panelHeight - 5;
                s_windowSubsteps = 1;
                if (s_activeWindow != -1) {
                    clearWindows();
                }
                s_activeWindow = GameCanvas.addWindow(windowX, windowY, panelWidth, panelHeight, 2, 3231359, 3);

                GameCanvas.addWindow(25, 14, 70, 76, 2, 3231359, 3);
                loadProgress = 0;
                noSaveData = false;
                if (loaderThread == null) {
                    loaderThread = new Thread(new LoaderThread());
                    loaderThread.start();
                }
                System.gc();
                break;
            }
            // Gameplay: loads the in-game images (blood, warning, ui) and widens the panel to the
            // full 240 px screen.
            case 6:
                loadImages();
                System.gc();
                panelWidth = 240;
                listY = 320;

                break;
            // Pause menu panel of 100x160, centred: windowX = 120 - 50 = 70, windowY = ((320 -
            // 160) >> 1) - 5 = 75.
            case 7: {
                panelWidth = 100;
                panelHeight = 160;
                int windowX = 120 - (panelWidth >> 1);
                int windowY = ((320 - panelHeight) >> 1) - 5;
                s_windowSubsteps = 1;
                if (s_activeWindow != -1) {
                    clearWindows();
                }
                s_activeWindow = GameCanvas.addWindow(windowX, windowY, panelWidth, panelHeight, 2, 3231359, 3);
                break;
            }
            // Results panel of 180x160, centred the same way: windowX = 30, windowY = 75.
            case 15: {
                panelWidth = 180;
                panelHeight = 160;
                int windowX = 120 - (panelWidth >> 1);
                int windowY = ((320 - panelHeight) >> 1) - 5;
                s_windowSubsteps = 1;
                if (s_activeWindow != -1) {
                    clearWindows();
                }
                s_activeWindow = GameCanvas.addWindow(windowX, windowY, panelWidth, panelHeight, 2, 3231359, 3);
                break;
            }
            case 18:
                loadImages();
                break;
            case 19:
                loadImages();
                break;
            // Role selection: a 224x106 panel 25 px above the bottom, plus two 70x76 windows at x
            // 25 and 145 that frame the portraits paint draws at x 28 and 148.
            case 21: {
                loadImages();
                panelWidth = 224;
                panelHeight = 106;
                int windowX = 120 - (panelWidth >> 1);
                int windowY = 320 - panelHeight - 25;
                s_windowSubsteps = 1;
                if (s_activeWindow != -1) {
                    clearWindows();
                }
                s_activeWindow = GameCanvas.addWindow(windowX, windowY, panelWidth, panelHeight, 2, 3231359, 3);

                GameCanvas.addWindow(25, 14, 70, 76, 2, 3231359, 3);
                GameCanvas.addWindow(145, 14, 70, 76, 2, 3231359, 3);
                break;
            }
            case 22:
                releaseImages();
                break;
            case 23:
                loadImages();
                break;
            default:
                break;
        }

        // Both counters restart so each screen's timed effects (scrolls, blinks, fades) begin from
        // frame 0.
        GameCanvas.cursor = 0;
        GameCanvas.frameCounter = 0;
    }

    /**
     * Key mask 4096 opens the pause menu only when isInGame is false, which paint sets when
     * ActorManager.activeMapId is negative.
     */
    private static void checkBackKey(boolean isInGame) {

        if (InputHandler.isPressed(4096)) {

            if (!isInGame) {
                changeState(7);
                return;
            }

        }

    }

    /**
     * Handles a pending level change once: it remembers the finished level, clears the actors
     * without a full reset, then hands over to advanceLevel.
     */
    private static void commitLevelChange() {
        if (levelChangePending) {
            savedLevel = levelIndex;
            ActorManager.clearLevel(false);
            levelChangePending = false;
            advanceLevel();
        }
    }

    /**
     * Key mask 5 steps the cursor back and mask 10 steps it forward. The main and pause menus (3
     * and 7) wrap around, while other screens clamp to 0..max-1; for example, with max 6 in state
     * 3, cursor 0 stepping back becomes 5. On state 21 a move restarts the typed role description.
     * Only the step back returns true.
     */
    private boolean moveCursor(int max) {
        if (InputHandler.isPressed(5)) {
            if (state != 3 && state != 7) {
                cursor = cursor == 0 ? 0 : cursor - 1;

                if (state == 21) {
                    wrappedLines = null;
                    resetTyping();
                }
            } else {
                cursor = cursor == 0 ? max - 1 : cursor - 1;
            }
            return true;
        } else if (InputHandler.isPressed(10)) {
            if (state != 3 && state != 7) {
                cursor = cursor == max - 1 ? max - 1 : cursor + 1;

                if (state == 21) {
                    wrappedLines = null;
                    resetTyping();
                }

            } else {
                cursor = cursor == max - 1 ? 0 : cursor + 1;
            }
            return false;
        }

        return false;
    }

    /**
     * Called once per frame through serviceRepaints in run. It stores g for the static helpers,
     * counts the frame and polls input, then dispatches on state. Cases that return skip the
     * soft-key label at the end; only states 9 and 19 break out to draw it.
     */
    public final void paint(Graphics g) {

        GameCanvas.graphics = g;
        GameCanvas.frameCounter++;
        InputHandler.poll();

        switch (GameCanvas.state) {
            case -3:
                changeState(0);
                return;
            // Exit confirmation: key mask 20480 calls exitGame, and mask 8192 returns to the
            // screen that opened it.
            case -1:
                fillStrip(g, 0, 0, 320);
                drawText(stringsMain[15], 120, 160, colorStringNormal, colorStringBack,
                        Graphics.HCENTER | Graphics.BOTTOM);
                drawSoftKeys(stringsMain[11], stringsMain[12]);
                if (InputHandler.isPressed(20480)) {
                    exitGame();
                } else if (InputHandler.isPressed(8192)) {
                    cursor = 0;
                    changeState(previousState);
                }
                drawSparkles(g, true, 0);
                return;
            // The bar rises 2 per frame no matter how far the loader has got, so the logo shows
            // for at least 50 frames. The menu opens only when the bar is full and
            // LoaderThread.loaded is also set.
            case 0:
                loadProgress += 2;
                if (loadProgress >= 100) {
                    loadProgress = 100;
                }

                if (loadProgress < 100) {
                    g.setColor(0xFFFFFF);
                    g.fillRect(0, 0, 240, 320);
                    g.drawImage(logoImage, 120, 160, Graphics.HCENTER | Graphics.VCENTER);

                    g.setColor(0x555555);
                    g.drawLine(0, 288, 240, 288);
                    g.setColor(colorStringNormal);
                    // The bar's length is proportional: at loadProgress 50 the line ends at x =
                    // 240 * 50 / 100 = 120.
                    g.drawLine(0, 288, 240 * loadProgress / 100, 288);
                    return;
                }
                if (LoaderThread.loaded && loadProgress == 100) {
                    changeState(3);
                    loadProgress = 0;
                    loaderThread = null;
                    return;
                }
                return;
            case 1:
                return;
            // About screen: the text scrolls up 2 px per frame from the bottom edge. Once
            // frameCounter * 2 - 320 reaches the block height of 22 px per line, frameCounter
            // resets and the scroll starts over. For example, 8 wrapped lines give 176, so the
            // reset comes at frame 248.
            case 2: {
                fillStrip(g, 0, 0, 320);

                String showString = "示例游戏|工作室|网址：|www.studio.example|客服电话：|000-00000000|客服邮箱：|help@studio.example";

                if (wrappedLines == null) {
                    wrappedLines = wrapText(showString, Fonts.mediumFont, 100);
                }
                if (wrappedLines != null) {
                    drawLines(wrappedLines, 120, 320 - frameCounter * 2, colorStringNormal,
                            colorStringBack, Graphics.HCENTER | Graphics.BOTTOM);
                }

                if (frameCounter * 2 - 320 >= wrappedLines.length * 22) {
                    GameCanvas.frameCounter = 0;
                }

                drawSparkles(g, false, 1);

                drawSoftKeys("", stringsMain[12]);

                if (InputHandler.isPressed(8192)) {
                    changeState(previousState);
                    return;
                }
                return;
            }
            case 3:
                fillStrip(g, 0, 0, 320);
                drawPageTitle(g);

                drawStripe(g, 0, 320);
                return;
            case 4:
                return;
            // Level loading: the bar rises 1 per frame, and the level starts only when it reaches
            // 100 and the loader has reported completion. changeState(6) loads the gameplay images
            // before ActorManager begins the stage.
            case 5:
                fillStrip(g, 0, 0, 320);
                loadProgress++;
                if (loadProgress >= 100) {
                    loadProgress = 100;
                }
                Animation.lastIndex = -1;
                drawText(loadProgress + "%", 120, 150, colorStringNormal, colorStringBack,
                        Graphics.TOP | Graphics.LEFT);
                g.setClip(0, 0, 240, 320);
                g.setColor(0x555555);
                g.drawLine(0, 170, 240, 170);
                g.setColor(colorStringNormal);
                g.drawLine(0, 170, 240 * loadProgress / 100, 170);
                if (loadProgress >= 100 && LoaderThread.loaded) {
                    LoaderThread.loaded = false;
                    loaderThread = null;
                    System.gc();
                    closeWindows();
                    changeState(6);
                    ActorManager.beginStage(1);
                    ActorManager.resetLevel();
                    return;
                }
                return;
            // Gameplay frame, in drawing order: actor update, optional screen shake, world and
            // health bar, letterbox, back key, level change, bonus message, warning, opening
            // window and fade overlay.
            case 6: {

                boolean isInGame = ActorManager.activeMapId >= 0;

                ActorManager.updateActors();

                applyShake(g);
                actorManager.render(g);
                ActorManager.drawHealthBar(g);

                if (showVignette) {
                    drawLetterbox();
                }
                checkBackKey(isInGame);
                commitLevelChange();

                updateMessage();

                // The warning overlay counts down once per frame; when it runs out or is off, the
                // flag is cleared.
                if (ActorManager.warningOn && ActorManager.warningTicks > 0) {
                    ActorManager.warningTicks--;
                    drawWarning(g);
                } else {
                    ActorManager.warningOn = false;
                }

                if (ActorManager.openingTicks > 0) {
                    ActorManager.openingTicks--;
                } else {
                    ActorManager.opening = false;
                }

                // The opening window animates only while openingTicks counts down, so it vanishes
                // when the count reaches zero.
                if (ActorManager.opening) {
                    updateWindows(g);
                }

                if (AltPlayerActor.fading) {
                    drawFadeImage(GameCanvas.graphics, null, 0, 0, 240, 320, true, true);
                    return;
                }
                return;
            }
            // Pause menu: the frozen game frame is redrawn under the menu list each frame because
            // no actor update runs here.
            case 7:

                actorManager.render(g);
                ActorManager.drawHealthBar(g);
                drawMenuList(g);
                return;
            // Help: two pages that key masks 4 and 8 both toggle. wrappedLines is cleared so the
            // next frame wraps the other page's text, and leaving resets the page to 0.
            case 9: {
                fillStrip(g, 0, 0, 320);
                switch (helpPage) {
                    case 0:
                        if (wrappedLines == null) {
                            wrappedLines = wrapText(stringsMain[25], Fonts.mediumFont, 160);
                        }
                        if (wrappedLines != null) {
                            drawLines(wrappedLines, 120, 8, colorStringNormal, colorStringBack,
                                    Graphics.TOP | Graphics.HCENTER);
                        }
                        break;
                    case 1:
                        if (wrappedLines == null) {
                            wrappedLines = wrapText(stringsMain[26], Fonts.mediumFont, 160);
                        }
                        if (wrappedLines != null) {
                            drawLines(wrappedLines, 120, 8, colorStringNormal, colorStringBack,
                                    Graphics.TOP | Graphics.HCENTER);
                        }
                        break;
                    default:
                        break;
                }

                if (InputHandler.isPressed(8192)) {
                    helpPage = 0;
                    changeState(previousState);
                } else if (InputHandler.isPressed(4)) {
                    wrappedLines = null;
                    helpPage = (helpPage + 1) % 2;
                } else if (InputHandler.isPressed(8)) {
                    helpPage = (helpPage + 1) % 2;
                    wrappedLines = null;
                }
                // Page indicator: one chunk of at most 11 characters, so "<1 / 2>" with its 7
                // characters fits on a single line at y 304; colour 0 draws it white.
                drawWrappedText("<" + (helpPage + 1) + " / 2" + ">", 0, 120, 304, 1, 1, 11, false, 1, 0);
            }

            break;
            // Moves on to the next level and reloads through the loading screen.
            case 10:
                savedLevel = levelIndex;
                ++levelIndex;
                changeState(5);
                return;
            // Message screen for stringsMain[10]; the back key returns to the main menu and fully
            // clears the level if it was opened from gameplay.
            case 12:
                fillStrip(g, 0, 0, 320);

                if (wrappedLines == null) {
                    wrappedLines = wrapText(stringsMain[10], Fonts.mediumFont, 150);
                }
                if (wrappedLines != null) {
                    drawLines(wrappedLines, 120, 160, colorStringNormal, colorStringBack,
                            Graphics.HCENTER | Graphics.BOTTOM);
                }
                drawSoftKeys(null, stringsMain[12]);
                if (InputHandler.isPressed(8192)) {
                    if (previousState == 6) {
                        ActorManager.clearLevel(true);
                    }
                    changeState(3);
                    return;
                }
                return;
            // Dialog: the player is held in action 0 while the text boxes page through.
            case 14:
                ActorManager.player.setAction(0);
                drawDialog(g);
                return;
            // Results: once the window is open, a new row appears every 8 frames (frameCounter /
            // 8), capped at 3 rows from frame 48. After frame 48 the total and a blinking prompt
            // appear, and any key starts closing the window.
            case 15:
                fillStrip(g, 0, 0, 320);
                updateWindows(g);
                if (windowReady) {

                    int[] results = ActorManager.stageResults;
                    for (int i = 0; i < (frameCounter >= 48 ? 3 : (frameCounter / 8)); i++) {

                        if (i == 0) {
                            // Time left is the stage's allowed seconds minus the seconds used,
                            // shown as h:mm:ss. For example, 3725 gives hour 1 with 125 left over,
                            // min 2 with 5 left over, so "1:02:05".
                            int remain = ActorManager.stageDurations[levelIndex - 1] - results[i];
                            if (remain < 0) {
                                remain = 0;
                            }

                            int hour = remain / 3600;
                            remain = remain - hour * 3600;
                            String str = hour + ":";

                            int min = remain / 60;
                            remain = remain - min * 60;

                            if (min < 10) {
                                str += "0";
                            }
                            str += min + ":";

                            if (remain < 10) {
                                str += "0";
                            }
                            str += remain;

                            drawText("剩余时间  :" + str, ActorManager.startX,
                                    ActorManager.startY + i * Fonts.lineHeight, colorStringNormal, colorStringBack,
                                    Graphics.TOP | Graphics.LEFT);

                        } else {
                            String s = String.valueOf(results[i]);

                            if (i == 1) {
                                drawText("关卡得分  :" + s, ActorManager.startX, ActorManager.startY + i * Fonts.lineHeight,
                                        colorStringNormal, colorStringBack, Graphics.TOP | Graphics.LEFT);
                            } else if (i == 2) {
                                drawText("时间奖励  :" + s, ActorManager.startX, ActorManager.startY + i * Fonts.lineHeight,
                                        colorStringNormal, colorStringBack, Graphics.TOP | Graphics.LEFT);
                            }
                        }
                    }

                    if (frameCounter > 48) {
                        drawText("总分  :" + ActorManager.stageResults[3], 80, 180, colorStringNormal, colorStringBack,
                                Graphics.TOP | Graphics.LEFT);
                        if ((frameCounter % 8) >= 4) {
                            drawText(stringsMain[24], 120, 317, colorStringNormal, colorStringBack,
                                    Graphics.HCENTER | Graphics.BOTTOM);
                        }
                        if (InputHandler.isPressed()) {
                            s_windowTable[s_activeWindow][0] = 3;
                        }
                    }

                }
                // Type 0 means updateWindows has finished the close animation started above. The
                // last level then leads to the ending screen (23); any other level loads the next
                // one.
                if (s_windowTable[s_activeWindow][0] == 0) {
                    if (levelIndex == levelCount) {
                        changeState(23);
                        return;
                    }
                    changeState(5);
                    System.gc();
                    return;
                }
                return;
            // Settings: the sound row is drawn from the pause or main-menu list depending on the
            // opener, and key mask 20480 toggles soundOn.
            case 17:
                fillStrip(g, 0, 0, 320);
                if (previousState == 7) {
                    drawMenuItems(pauseOptionItems);
                    moveCursor(pauseOptionItems.length);
                } else {
                    drawMenuItems(menuOptionItems);
                    moveCursor(menuOptionItems.length);
                }
                if (InputHandler.isPressed(20480)) {
                    soundOn = !soundOn;
                } else if (InputHandler.isPressed(8192)) {
                    changeState(previousState);
                }
                drawSoftKeys(stringsMain[11], stringsMain[12]);
                return;
            // Name entry: each pressed key code goes to handleNameKey through lastKey. Key mask
            // 4096 stores the name and the table, then returns to the main menu with progress
            // reset and the level cleared.
            case 18:
                fillStrip(g, 0, 0, 320);
                g.setColor(0xFFFFFF);
                drawScoreTable(g, 20, 20);

                if (InputHandler.isPressed()) {
                    handleNameKey(GameCanvas.lastKey);
                }

                if (InputHandler.isPressed(4096)) {
                    commitName();
                    saveScores();
                    changeState(3);
                    resetGame();
                    ActorManager.clearLevel(true);
                }

                // The heading picks string 28 when the score made no row in the table (newScoreRow
                // -1), and string 29 otherwise.
                if (newScoreRow == -1) {
                    drawText(stringsMain[28], 120, 25, colorStringSelectedBack,
                            colorStringBack, Graphics.HCENTER | Graphics.BOTTOM);
                } else {
                    drawText(stringsMain[29], 120, 25, colorStringSelectedBack,
                            colorStringBack, Graphics.HCENTER | Graphics.BOTTOM);
                }

                if ((GameCanvas.frameCounter % 8) >= 4) {
                    drawText(stringsMain[27], 120, 315, colorStringNormal,
                            colorStringBack, Graphics.HCENTER | Graphics.BOTTOM);
                    return;
                }
                return;

            // Score list: newScoreRow is forced to -1 so no row is drawn as editable.
            case 19:
                fillStrip(g, 0, 0, 320);
                drawText("战争机器荣誉榜", 120, 25, colorStringNormal, colorStringBack,
                        Graphics.HCENTER | Graphics.BOTTOM);
                g.setColor(0xFFFFFF);
                newScoreRow = -1;
                drawScoreTable(g, 20, 20);

                if (InputHandler.isPressed(8192)) {
                    changeState(3);
                }
                break;

            // New game over an existing save: confirming resets progress, starts loading the first
            // level, and writes the reset record right away so the old save is replaced.
            case 20:
                fillStrip(g, 0, 0, 320);
                if (wrappedLines == null) {
                    wrappedLines = wrapText(stringsMain[30], Fonts.mediumFont, 150);
                }
                if (wrappedLines != null) {
                    drawLines(wrappedLines, 120, 160, colorStringNormal, colorStringBack,
                            Graphics.HCENTER | Graphics.BOTTOM);
                }
                if (InputHandler.isPressed(20480)) {
                    resetGame();
                    changeState(5);
                    saveGame();
                } else if (InputHandler.isPressed(8192)) {
                    changeState(3);
                }
                drawSoftKeys(stringsMain[22], stringsMain[23]);
                return;

            // Role selection: the ActorManager.touchArea rectangle is set from the cursor, with
            // its right edge at 110 for the first role and 240 otherwise.
            case 21:
                fillStrip(g, 0, 0, 320);
                if (cursor == 0) {
                    ActorManager.touchArea[0] = 40;
                    ActorManager.touchArea[1] = 230;
                    ActorManager.touchArea[2] = 110;
                    ActorManager.touchArea[3] = 285;
                } else {
                    ActorManager.touchArea[0] = 40;
                    ActorManager.touchArea[1] = 230;
                    ActorManager.touchArea[2] = 240;
                    ActorManager.touchArea[3] = 285;
                }
                fillStrip(g, 0, 0, 320);
                updateWindows(g);
                if (windowReady) {
                    if (role1Image != null) {
                        g.drawImage(role1Image, 28, 16, Graphics.TOP | Graphics.LEFT);
                    }
                    if (role2Image != null) {
                        g.drawImage(role2Image, 148, 16, Graphics.TOP | Graphics.LEFT);
                    }
                    // The animation step advances every 20 frames and wraps after 3.
                    if (frameCounter % 20 == 0) {
                        animIndex++;
                        if (animIndex >= 4) {
                            animIndex = 0;
                        }
                    }
                    if (animIndexLastStep != animIndex) {
                        animIndexLastStep = animIndex;
                        Audio.play();
                    }
                    // The highlighted portrait's frame blinks on even frames, and its description
                    // is typed out in a loop (mode 1) from stringsMain[35 + cursor].
                    if (cursor == 0) {
                        g.setColor(15658475);
                        if (frameCounter % 2 == 0) {
                            g.drawRect(28, 16, 64, 70);
                            g.drawRect(27, 15, 66, 72);
                        }
                        typeText(g, stringsMain[35 + cursor], 15, 193, 50, 1);
                    } else {
                        g.setColor(15658475);
                        if (frameCounter % 2 == 0) {
                            g.drawRect(148, 16, 64, 70);
                        }
                        g.drawRect(147, 15, 66, 72);
                        typeText(g, stringsMain[35 + cursor], 15, 193, 50, 1);
                    }
                    drawSoftKeys(stringsMain[11], stringsMain[12]);
                    moveCursor(2);
                    drawStripe(g, 0, 320);
                    // Confirm or back starts closing the windows and remembers which key was
                    // pressed, so the action runs after the close animation.
                    if (InputHandler.isPressed(20480)) {
                        pendingAction = 20480;
                        closeWindows();
                    } else if (InputHandler.isPressed(8192)) {
                        pendingAction = 8192;
                        closeWindows();
                    }
                }
                // The chosen action runs once the windows have finished closing.
                if (pendingAction == 20480 && s_windowTable[s_activeWindow][0] == 0) {
                    pendingAction = -1;
                    ActorManager.role = (byte) cursor;
                    Audio.play();
                    changeState(5);
                    return;
                }
                if (pendingAction == 8192 && s_windowTable[s_activeWindow][0] == 0) {
                    pendingAction = -1;
                    clearWindows();
                    Audio.play();
                    changeState(3);
                    return;
                }
                return;

            case 22:
                return;

            // Ending: the plane image bobs one pixel on odd frames. Frames 81 to 99 fade in over
            // the sky, and at frame 100 the screen moves to name entry (18).
            case 23:
                fillStrip(g, 0, 0, 320);
                if (endSkyImage != null) {
                    g.drawImage(endSkyImage, 120, 176, Graphics.HCENTER | Graphics.VCENTER);
                    if (frameCounter % 2 == 0) {
                        g.drawImage(endPlaneImage, 120, 176,
                                Graphics.HCENTER | Graphics.VCENTER);
                    } else {
                        g.drawImage(endPlaneImage, 120, 177,
                                Graphics.HCENTER | Graphics.VCENTER);
                    }

                }

                if (frameCounter > 80 && frameCounter < 100) {
                    drawFadeImage(g, null, 0, 64, 240, endSkyImage.getHeight(), true, true);

                } else if (frameCounter >= 100) {
                    changeState(18);
                }

                typeText(g, stringsMain[17], 45, 5, 150, 0);

                return;

            default:
                return;
        }

        drawSoftKeys("", stringsMain[12]);
    }


    /**
     * Runs the loading step numbered by line: 1 clears the level, 2 reads the scene, 3 reads its
     * string bank, 4 creates actors, 5 loads the tile map, and 6 loads animations and snapshots
     * actorData. Step 3 uses stringBank and step 6 copies actorData, both written by step 2, and
     * only step 6 sets LoaderThread.loaded, so the steps must run in order. The step number is
     * returned unchanged.
     */
    public static int performAction(int level, int previousLevel, int line) {

        if (line == 1) {

            ActorManager.clearLevel(false);

        } else if (line == 2) {
            loadScene(level);

        } else if (line == 3) {
            loadStrings(stringBank);

        } else if (line == 4) {
            ActorManager.createActors();

        } else if (line == 5) {
            TileMap.loadLevel(level);

        } else if (line == 6) {
            loadAnimations(level, previousLevel);
            // arraycopy throws unless restoreSnapshotData holds at least actorData.length entries.
            System.arraycopy(ActorManager.actorData, 0, ActorManager.restoreSnapshotData, 0, ActorManager.actorData.length);
            LoaderThread.loaded = true;

        }

        // Debug only: both memory lines are drawn at the same spot on the static graphics.
        if (Debug.enabled) {
            System.out.println(" ++++ System Total Memory " + Runtime.getRuntime().totalMemory());
            graphics.setColor(0xff0000);
            graphics.drawString(" ++++ System Total Memory " + Runtime.getRuntime().totalMemory(), 20, 20,
                    Graphics.TOP | Graphics.LEFT);
        }
        if (Debug.enabled) {
            System.out.println(" ++++ System free Memory " + Runtime.getRuntime().freeMemory());
            graphics.setColor(0xff0000);
            graphics.drawString(" ++++ System free Memory " + Runtime.getRuntime().freeMemory(), 20, 20,
                    Graphics.TOP | Graphics.LEFT);
        }

        return line;
    }

    /**
     * Each level owns two 64-bit masks in bitMasks, at 2*level and 2*level+1. Animation i below 64
     * is bit 63-i of the left mask, and animation i from 64 up is bit 63-(i-64) of the right mask.
     * The start-up load (state 0) instead builds the masks from startTypes.
     */
    public static void loadAnimations(int level, int previousLevel) {
        long animMarkLeft = 0;
        long animMarkRight = 0;
        if (state != 0) {
            if (previousLevel == -1) {
                animMarkLeft = 0;
                animMarkRight = 0;
            } else {
                animMarkLeft = bitMasks[previousLevel << 1];
                animMarkRight = bitMasks[(previousLevel << 1) + 1];
            }
            // Only the animations the new scene needs and the previous one did not load.
            animMarkLeft = (bitMasks[level << 1] ^ animMarkLeft) & bitMasks[level << 1];
            animMarkRight = (bitMasks[(level << 1) + 1] ^ animMarkRight) & bitMasks[(level << 1) + 1];

            // Role 1 swaps one animation for another: it clears the bit for typeAnimations[0], or
            // [23] in altMode, and sets the bit for [1] or [24]. Only the left mask is touched, so
            // those animation numbers must be below 64.
            if (ActorManager.role == 1) {
                if (ActorManager.altMode) {
                    animMarkLeft = animMarkLeft & (~(1L << (63 - ActorManager.typeAnimations[23])));
                    animMarkLeft = animMarkLeft | (1L << (63 - ActorManager.typeAnimations[24]));
                } else {
                    animMarkLeft = animMarkLeft & (~(1L << (63 - ActorManager.typeAnimations[0])));
                    animMarkLeft = animMarkLeft | (1L << (63 - ActorManager.typeAnimations[1]));
                }
            }

        } else {
            // i counts entries of startTypes, not animation numbers, so with three entries only
            // the left mask is ever set here.
            for (int i = 0; i < startTypes.length; i++) {
                if (i < 64) {
                    animMarkLeft = animMarkLeft | (1L << (63 - ActorManager.typeAnimations[startTypes[i]]));
                } else {
                    animMarkRight = animMarkRight | (1L << (63 - ActorManager.typeAnimations[startTypes[i]]));
                }
            }

        }

        // Nothing is read when both masks are empty, for example when the new level needs no
        // animation the previous one lacked.
        if (animMarkLeft != 0 || animMarkRight != 0) {

            try {
                DataInputStream input = new DataInputStream("".getClass().getResourceAsStream("/bin/animation.bin"));
                // The header is a count n followed by n+1 offsets, so animation i spans offsets[i]
                // to offsets[i+1]. The stream is read strictly in order, which is why unwanted
                // entries are skipped by that length.
                int[] animOffsets = new int[input.readShort() + 1];
                for (int i = 0; i < animOffsets.length; i++) {
                    animOffsets[i] = input.readInt();
                }

                for (int i = 0; i < animCount; i++) {
                    long mask = 0;

                    if (i < 64) {
                        mask = animMarkLeft;
                    } else {
                        mask = animMarkRight;
                    }
                    // Already loaded animations are skipped as well, so animations still in memory
                    // are not read again.
                    if (((mask) & (1L << (63 - (i < 64 ? i : i - 64)))) != 0
                            && ActorManager.animations[i] == null) {
                        ActorManager.animations[i] = new Animation();
                        ActorManager.animations[i].read(input);
                    } else {
                        input.skipBytes(animOffsets[i + 1] - animOffsets[i]);
                    }

                }

                input.close();
                input = null;
                animOffsets = null;
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Reads config.bin in this order: a byte level count, levelCount+1 int scene offsets, a byte
     * animation count, two longs per level for the animation masks, a byte entry count, then three
     * bytes per entry. It must run before loadScene and loadAnimations, which index these tables.
     * Errors are printed only when Debug.logErrors is set, and the counts are signed bytes, so
     * each holds at most 127.
     */
    public static void loadConfig() {
        try {
            DataInputStream input = new DataInputStream("".getClass().getResourceAsStream("/bin/config.bin"));
            levelCount = input.readByte();
            sceneOffsets = new int[levelCount + 1];
            for (int i = 0; i < sceneOffsets.length; i++) {
                sceneOffsets[i] = input.readInt();
            }
            animCount = input.readByte();

            // An existing animations array is kept, so a second call does not drop animations
            // already loaded.
            if (ActorManager.animations == null) {
                ActorManager.animations = new Animation[animCount];
            }
            bitMasks = new long[levelCount << 1];
            for (int i = 0; i < bitMasks.length; i++) {
                bitMasks[i] = input.readLong();
            }

            entryCount = input.readByte();
            ActorManager.typeAnimations = new byte[entryCount];
            ActorManager.typeDrawOrders = new byte[entryCount];
            ActorManager.typeFlags = new byte[entryCount];
            for (int i = 0; i < entryCount; i++) {
                ActorManager.typeAnimations[i] = input.readByte();
                ActorManager.typeDrawOrders[i] = input.readByte();
                ActorManager.typeFlags[i] = input.readByte();
            }

            input.close();
            input = null;
        } catch (Exception ex) {
            if (Debug.logErrors) {
                System.out.println("/bin/config.binis  failing Load");
                ex.printStackTrace();
            }
        }
    }

    /**
     * string.bin starts with a count n and n+1 bank offsets, measured from the end of that header.
     * Bank 1 fills stringsMain only the first time, leaving indices 0 to 2 null so its strings
     * start at index 3. Any other bank, or bank 1 once stringsMain exists, replaces stringsTemp. A
     * negative index reads the bank that follows the header.
     */
    public static void loadStrings(int index) {
        try {
            DataInputStream input = new DataInputStream("".getClass().getResourceAsStream("/bin/string.bin"));

            int[] stringOffsets = new int[input.readShort() + 1];
            for (int i = 0; i < stringOffsets.length; i++) {
                stringOffsets[i] = input.readInt();
            }
            if (index >= 0) {
                input.skipBytes(stringOffsets[index]);
            }
            if (index == 1) {
                if (GameCanvas.stringsMain == null) {
                    stringsMain = new String[input.readShort() + 3];

                    for (int i = 3; i < stringsMain.length; i++) {
                        stringsMain[i] = input.readUTF();
                    }
                } else {
                    stringsTemp = new String[input.readShort()];

                    for (int i = 0; i < stringsTemp.length; i++) {
                        stringsTemp[i] = input.readUTF();
                    }

                }
            } else {
                stringsTemp = new String[input.readShort()];

                for (int i = 0; i < stringsTemp.length; i++) {
                    stringsTemp[i] = input.readUTF();
                }

            }
            input.close();
            input = null;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Seeks to the level's entry in scenes.bin, then reads the string bank, scene flags, one short
     * that is not used, the actor slot count, slotCount+1 int byte offsets, the actor data as
     * shorts, and tile data. Byte offsets are halved into short indices: offsets 0, 40, 100 give
     * dataOffsets 0, 20, 50 and a 50-entry actorData.
     */
    private static void loadScene(int level) {
        try {
            DataInputStream input = new DataInputStream("".getClass().getResourceAsStream("/bin/scenes.bin"));
            input.skipBytes(sceneOffsets[level]);
            stringBank = input.readShort();

            sceneFlags = input.readInt();
            input.readShort();
            ActorManager.slotCount = input.readShort();
            ActorManager.actorLinks = new short[ActorManager.slotCount];

            int[] actorOffsets = new int[ActorManager.slotCount + 1];
            ActorManager.dataOffsets = new short[ActorManager.slotCount + 1];
            ActorManager.actorMasks = new long[ActorManager.slotCount];
            for (int i = 0; i < actorOffsets.length; i++) {
                actorOffsets[i] = input.readInt();
                ActorManager.dataOffsets[i] = (short) (actorOffsets[i] >> 1);
            }

            ActorManager.actorData = new short[actorOffsets[ActorManager.slotCount] >> 1];
            for (int i = 0; i < ActorManager.actorData.length; i++) {
                ActorManager.actorData[i] = input.readShort();
            }

            ActorManager.readTileData(input);

            // Bit 0 of the scene flags selects altMode, which loadAnimations and drawWindowFrame
            // read.
            ActorManager.altMode = (sceneFlags & 0x1) != 0;

            input.close();
            input = null;
            actorOffsets = null;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Each frame is budgeted 80 ms: a frame that took 30 ms sleeps 50, and one over 80 ms runs the
     * next frame at once. Once paused is set, each pass calls exitGame, whose second call ends the
     * MIDlet and sets state -2.
     */
    public final void run() {
        while (state != -2) {

            GameCanvas.frameStartTime = System.currentTimeMillis();

            if (!GameCanvas.paused) {
                repaint();
                serviceRepaints();

                GameCanvas.frameDeltaTime = System.currentTimeMillis() - GameCanvas.frameStartTime;

                if (GameCanvas.frameDeltaTime >= 0 && GameCanvas.frameDeltaTime <= 80) {
                    try {
                        Thread.sleep(80 - GameCanvas.frameDeltaTime);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            } else {
                GameCanvas.exitGame();
            }

        }

    }

    /**
     * The key's mask is ORed into the held set. The raw code is kept in lastKey for the name-entry
     * screen.
     */
    public final void keyPressed(int id) {
        int mask = InputHandler.keyMask(id);
        GameCanvas.lastKey = id;
        InputHandler.heldKeys |= mask;
        InputHandler.setKeys(InputHandler.heldKeys);
    }

    public final void keyReleased(int id) {
        // Any release clears lastKey, even one for a key other than the last pressed.
        GameCanvas.lastKey = 0;
        InputHandler.heldKeys &= ~InputHandler.keyMask(id);
        InputHandler.setKeys(InputHandler.heldKeys);
    }


    /**
     * Runs after a level ends: levelIndex moves on, and both branches open the results screen 15
     * before writing the save record. After the last level, the total is entered in the high-score
     * table, which is saved, and resumeLevel drops to 0 so Continue starts the campaign over.
     * After any other level, resumeLevel points at the next level and maxLevelReached rises to
     * include it.
     */
    private static void advanceLevel() {

        ++levelIndex;
        Audio.play();
        if (levelIndex == levelCount) {
            // stageResults[3] is the running total; it gains the two values shown as rows 1 and 2
            // on the results screen.
            ActorManager.stageResults[3] += ActorManager.stageResults[2] + ActorManager.stageResults[1];
            if (levelIndex >= maxLevelReached) {
                ActorManager.stageResults[0] = (int) ((System.currentTimeMillis() - pausedTime) / 1000);
            }
            insertScore(ActorManager.stageResults[3]);
            saveScores();

            if (maxLevelReached < levelCount) {
                maxLevelReached = levelCount;
            }
            resumeLevel = 0;
            if (levelIndex == levelCount) {
                changeState(15);
            } else {
                changeState(15);
                System.gc();
            }

        } else {
            ActorManager.stageResults[0] = (int) ((System.currentTimeMillis() - pausedTime) / 1000);
            resumeLevel = levelIndex;
            if (maxLevelReached < levelIndex + 1) {
                maxLevelReached = levelIndex + 1;
            }
            ActorManager.stageResults[3] += ActorManager.stageResults[2] + ActorManager.stageResults[1];
            if (levelIndex == levelCount) {
                changeState(15);
            } else {
                changeState(15);
                System.gc();
            }
        }

        saveGame();
    }

    /**
     * Each shaken frame moves the view by shakeOffset and flips its sign, so the picture jitters
     * up and down. The post-decrement test makes shakeTicks 3 give 4 shaken frames before shaking
     * stops.
     */
    private static void applyShake(Graphics graphics) {
        if (shaking) {
            graphics.translate(0, shakeOffset);
            shakeOffset = -shakeOffset;
            if (shakeTicks-- == 0) {
                shaking = false;
            }
        }
    }

    /**
     * Acts on key mask 20480 for the selected item type: 0 is new game, with confirmation when a
     * save exists; 1 resumes play from the pause menu, otherwise it continues from resumeLevel; 2
     * is help; 3 is about; 4 is settings; 5 saves and asks to exit; 6 quits to the main menu; 7 is
     * the score list.
     */
    private static void handleMenuKey(int index) {
        if (InputHandler.isPressed(20480)) {
            GameCanvas.frameCounter = -1;
            switch (index) {
                case 0:
                    if (!noSaveData) {
                        changeState(20);
                        return;
                    }
                    changeState(5);
                    return;
                case 1:
                    if (GameCanvas.state == 7) {
                        changeState(6);
                        return;
                    }
                    levelIndex = resumeLevel;
                    changeState(5);
                    return;
                case 2:
                    changeState(9);
                    return;
                case 3:
                    changeState(2);
                    return;
                case 4:
                    changeState(17);
                    return;
                case 5: {
                    GameCanvas.saveGame();
                    System.gc();
                    changeState(-1);
                }

                break;

                case 6:
                    changeState(3);
                    ActorManager.clearLevel(true);
                    ActorManager.weapon = 0;
                    return;
                case 7:
                    changeState(19);
                    return;
                default:
                    break;
            }
        }

    }

    /**
     * Fills a full-width band from y with the given height, then restores the full-screen clip
     * that later drawing expects.
     */
    private static void fillStrip(Graphics g, int color, int y, int height) {
        g.setClip(0, y, 240, height);
        g.setColor(color);
        g.fillRect(0, y, 240, height);
        g.setClip(0, 0, 240, 320);
    }

    /**
     * x -1 centres the text using mediumFont; for example, a 12 px wide string starts at x = 114.
     * The outline colour is drawn at the four one-pixel offsets first, so the main colour sits on
     * top.
     */
    private static void drawText(String s, int x, int y, int c1, int c2, int a) {
        if (x == -1) {
            x = (240 - Fonts.mediumFont.stringWidth(s)) / 2;
        }

        graphics.setFont(Fonts.mediumFont);
        graphics.setClip(0, 0, 240, 320);

        if (c2 >= 0) {
            graphics.setColor(c2);
            graphics.drawString(s, x + 1, y, a);
            graphics.drawString(s, x - 1, y, a);
            graphics.drawString(s, x, y + 1, a);
            graphics.drawString(s, x, y - 1, a);
        }
        graphics.setColor(c1);
        graphics.drawString(s, x, y, a);
    }

    /**
     * Left label at the bottom-left corner and right label right-aligned at the bottom-right; a
     * null label is not drawn.
     */
    private static void drawSoftKeys(String l, String r) {

        if (l != null) {
            drawText(l, 0, 320 - Fonts.lineHeight, colorStringNormal, colorStringBack, Graphics.TOP | Graphics.LEFT);
        }

        if (r != null) {
            drawText(r, 240, 320 - Fonts.lineHeight, colorStringNormal, colorStringBack, Graphics.TOP | Graphics.RIGHT);
        }

    }


    /**
     * Counts lines split at '|' when atBars is true, else in fixed chunks of dist skipping one
     * following comma; empty text still counts one line.
     */
    private static int countLines(String str, int i, int dist, boolean atBars) {
        int lines = 0;
        int sLen = str.length();
        // Example: "a|b|c" from index 0 stops at the bars at 1 and 3, then at the end at 5, giving
        // 3 lines.
        do {
            if (atBars) {
                while (i < sLen && str.charAt(i) != '|') {
                    ++i;
                }
            } else {
                if ((i += dist) < sLen) {
                    if (str.charAt(i) == ',') {
                        ++i;
                    }
                } else {
                    i = sLen;
                }
            }
            ++lines;
            if (i == sLen) {
                break;
            }
            if (atBars) {
                ++i;
            }
        } while (true);
        return lines;
    }

    /**
     * Draws on the graphics stored by paint; see drawWrappedTextOn.
     */
    private static boolean drawWrappedText(String s, int offset, int x, int y, int anchor, int amount, int line,
            boolean atBars,
            int font, int color) {
        return drawWrappedTextOn(graphics, s, offset, x, y, anchor, amount, line, atBars, font, color);
    }

    /**
     * Draws at most amount lines from offset, 22 px apart. Each line ends at a '|' or, with atBars
     * false, after line characters, plus one comma if one follows. textCursor grows by every
     * character consumed, so drawDialog's next page starts where this one stopped. It returns
     * false once a line would start below y 320, and otherwise whether the last y was above the
     * screen. Colour 0 is drawn white; font 0 is large, 1 is medium, and any other value keeps the
     * current font.
     */
    private static boolean drawWrappedTextOn(Graphics g, String s, int offset, int x, int y, int anchor, int amount,
            int line, boolean atBars, int font, int color) {
        if (color == 0) {
            color = 0xFFFFFF;
        }
        g.setColor(color);

        if (font == 0) {
            g.setFont(Fonts.largeFont);
        } else if (font == 1) {
            g.setFont(Fonts.mediumFont);
        }

        int i = offset;
        int sLen = s.length();

        while (amount > 0) {

            if (atBars) {
                while (i < sLen && (s.charAt(i) != '|')) {
                    ++i;
                    ++textCursor;
                }
            } else {
                if ((i += line) < sLen) {
                    if (s.charAt(i) == ',') {
                        ++i;
                        ++textCursor;
                    }
                } else {
                    i = sLen;
                }
            }

            if (y > 320) {
                return false;
            }

            if (y >= 0) {
                drawOutlinedSubstring(g, s, offset, i, x, y, anchor, color);
            }

            if (i == sLen) {
                return y < 0;
            }

            y += 22;
            if (atBars) {
                ++i;
                ++textCursor;
            }

            offset = i;
            --amount;
        }
        return y < 0;

    }

    /**
     * The outline goes to the static graphics and the main text to g; the two only line up when g
     * is that same object, as in every call here.
     */
    private static void drawOutlinedSubstring(Graphics g, String s, int offset, int i, int x, int y, int anchor,
            int color) {
        if (colorStringBack >= 0) {
            graphics.setColor(colorStringBack);
            graphics.drawSubstring(s, offset, i - offset, x + 1, y, anchor | Graphics.TOP);
            graphics.drawSubstring(s, offset, i - offset, x - 1, y, anchor | Graphics.TOP);
            graphics.drawSubstring(s, offset, i - offset, x, y + 1, anchor | Graphics.TOP);
            graphics.drawSubstring(s, offset, i - offset, x, y - 1, anchor | Graphics.TOP);
        }
        graphics.setColor(color);
        g.drawSubstring(s, offset, i - offset, x, y, anchor | Graphics.TOP);
    }



    /**
     * The first call only sets paused; a later call ends the MIDlet and the game loop.
     */
    private static void exitGame() {
        if (!paused) {
            paused = true;
        } else {
            CMIDlet.instance.notifyDestroyed();
            // -2 ends the loop in run.
            state = -2;
        }
    }

    /**
     * scrollDirection 1 shrinks scrollOffset by 1 per frame to 0, -1 grows it by 2, and 0 resets
     * it. The offset is capped at step 8, and the top bar is 64 + step*97/8 high and the bottom
     * bar 32 + step*129/8. Step 0 gives 64 and 32, step 4 gives 112 and 96, and step 8 gives 161
     * each, which covers the whole screen, so the edge lines are skipped then.
     */
    private static void drawLetterbox() {

        if (scrollDirection == 1) {
            scrollOffset--;
            if (scrollOffset < 0) {
                scrollOffset = 0;
                scrollDirection = 0;
            }
        } else if (scrollDirection == -1) {
            scrollOffset += 2;
            if (scrollOffset > 32 && levelIndex == levelCount - 2) {
            }
        } else {
            scrollOffset = 0;
        }

        int step = scrollOffset > 8 ? 8 : scrollOffset;
        int offset = 64 + step * 97 / 8;
        int endOffset = 32 + step * 129 / 8;
        graphics.setClip(0, 0, 240, 320);
        graphics.setColor(0);

        graphics.fillRect(0, 0, 240, offset);
        graphics.fillRect(0, 320 - endOffset, 240, endOffset);
        if (step != 8) {
            graphics.setColor(0x414141);
            graphics.drawLine(0, offset, 240, offset);
            graphics.drawLine(0, 320 - endOffset - 1, 240, 320 - endOffset - 1);
            graphics.setColor(0x6A6A6A);
            graphics.drawLine(0, offset + 1, 240, offset + 1);
            graphics.drawLine(0, 320 - endOffset - 2, 240, 320 - endOffset - 2);
        }

    }

    /**
     * Entries in stringsTemp look like "number|text": "12|Hello" sets parsedValue 12 and message
     * "Hello". An entry without '|' runs charAt past the end and throws.
     */
    private static void parseEntry() {

        String str = stringsTemp[textIndex];
        String numStr = null;

        int splicingIndex = 0;
        while (str.charAt(splicingIndex) != '|') {
            ++splicingIndex;
        }

        numStr = stringsTemp[textIndex].substring(0,
                splicingIndex);

        message = stringsTemp[textIndex].substring(splicingIndex + 1,
                stringsTemp[textIndex].length());
        parsedValue = Integer.parseInt(numStr);

    }

    private static void prepareHighlight() {
        graphics.setColor(0xFF0000);

        if (parsedValue <= 28 && parsedValue != -1) {
            return;
        }
    }

    /**
     * Shows the stringsTemp entries from textIndex to textEnd, two lines to a page, so 5 lines
     * make 3 pages. The box is redrawn only when needsRedraw is set, so text is not redrawn over
     * itself each frame. Any key turns the page, then moves to the next entry, and after textEnd
     * it returns to gameplay and resets every dialog field.
     */
    private static void drawDialog(Graphics g) {
        if (textIndex == -1) {
            return;
        }

        int pages = -1, value;
        parseEntry();

        value = countLines(message, 0, 0, true);
        pages = value % 2 == 0 ? value / 2 : value / 2 + 1;
        if (pages > 0) {

            if (needsRedraw) {
                actorManager.render(g);
                fillStrip(graphics, 0, 281, 39);
                drawWrappedText(message, textCursor, 19, 281, 4, 2, 11, true, 1, colorStringSelectedBack);
                prepareHighlight();
                needsRedraw = false;
            }
            if (InputHandler.isPressed()) {
                if (textPage < pages) {
                    ++textPage;
                    needsRedraw = true;
                } else if (textPage == pages) {
                    if (textIndex != textEnd) {
                        textIndex++;
                        textPage = 1;
                        textCursor = 0;
                        needsRedraw = true;
                    } else if (textIndex == textEnd) {
                        changeState(6);
                        textEnd = -1;
                        textIndex = -1;
                        message = null;
                        textCursor = 0;
                        textPage = 1;
                        parsedValue = -1;
                        needsRedraw = true;

                    }
                }
            }
        }

    }

    /**
     * Persists or restores progress in the single record of store "r"; the layout is 1 byte max
     * level, 1 byte resume level, 1 byte role, 1 byte lives, one byte per slot flag, then a
     * 4-byte big-endian total score, 12 bytes in all only while slotFlags holds exactly 4 entries.
     */
    private static void saveOrLoad(boolean save) {
        RecordStore rs = null;

        if (!save) {
            // The defaults are set first, so a missing record or a failed read leaves a fresh
            // game.
            maxLevelReached = 1;
            resumeLevel = 0;
        }

        try {
            rs = RecordStore.openRecordStore("r", true);

            RecordEnumeration e = rs.enumerateRecords(null, null, false);
            // Checked before saving, so saving into an empty store still reports noSaveData as
            // true until the next load.
            if (e.hasNextElement()) {
                noSaveData = false;
            } else {
                noSaveData = true;
            }

            if (save) {
                int i = 0;
                byte[] data = new byte[12];
                data[i++] = (byte) maxLevelReached;
                data[i++] = (byte) resumeLevel;
                data[i++] = ActorManager.role;
                data[i++] = ActorManager.lives;

                // Each slot flag takes one byte, and the 12-byte record leaves room for exactly 4
                // flags before the 4-byte total.
                for (int j = 0; j < ActorManager.slotFlags.length; j++) {
                    data[i++] = ActorManager.slotFlags[j];
                }
                writeInt(data, i, ActorManager.stageResults[3]);

                // An existing record is overwritten, so the store keeps a single record.
                if (e.hasNextElement()) {
                    rs.setRecord(e.nextRecordId(), data, 0, 12);
                } else {
                    rs.addRecord(data, 0, 12);
                }
            } else if (e.hasNextElement()) {
                byte[] data = rs.getRecord(e.nextRecordId());
                int i = 0;
                maxLevelReached = data[i++];
                resumeLevel = data[i++];
                ActorManager.role = data[i++];
                ActorManager.lives = data[i++];

                for (int j = 0; j < ActorManager.slotFlags.length; j++) {
                    ActorManager.slotFlags[j] = data[i++];
                }
                ActorManager.stageResults[3] = readInt(data, i);
            }
            // Any failure is swallowed, and the store is closed in its own try so it is released
            // even when reading or writing failed.
            e.destroy();
            e = null;
        } catch (Exception ex) {
        }
        try {
            if (rs != null) {
                rs.closeRecordStore();
            }
        } catch (Exception ex) {
        }

        rs = null;
    }

    /**
     * Fresh campaign: level 0, first weapon, only the first slot flag set, 3 lives and a zero
     * total score.
     */
    public static void resetGame() {
        maxLevelReached = 1;
        resumeLevel = 0;
        levelIndex = 0;
        ActorManager.weapon = 0;
        ActorManager.slotFlags = new byte[] { 1, 0, 0, 0 };
        ActorManager.lives = 3;
        ActorManager.stageResults[3] = 0;
    }

    public static void saveGame() {
        saveOrLoad(true);
    }

    public static void loadGame() {
        saveOrLoad(false);
    }

    /**
     * Big-endian: 1000, which is 0x000003E8, is stored as the bytes 0, 0, 3 and 0xE8.
     */
    private static void writeInt(byte[] b, int i, int value) {
        b[i++] = (byte) (0xFF & (value >> 24));
        b[i++] = (byte) (0xFF & (value >> 16));
        b[i++] = (byte) (0xFF & (value >> 8));
        b[i] = (byte) (0xFF & value);
    }

    private static int readInt(byte[] b, int i) {
        // Each byte is masked with 0xFF so a negative byte such as 0xE8 (-24) adds 232 and not a
        // sign-extended value; 0, 0, 3, -24 read back as 1000.
        return (b[i++] & 0xFF) << 24 | (b[i++] & 0xFF) << 16 | (b[i++] & 0xFF) << 8 | b[i] & 0xFF;
    }

    /**
     * Rows are 22 px apart, with the block placed two rows below centre. For one item, y = (320 -
     * 22) / 2 + 2 * 22 = 193, and the selected row uses the highlight colour.
     */
    private static void drawMenuItems(int[] menuItems) {

        int y = 0;
        int total = menuItems.length;

        String label = null;
        for (int i = 0; i < total; i++) {
            y = (320 - total * 22) / 2 + (i + 2) * 22;
            label = stringsMain[menuItems[i]] + " : " + stringsMain[soundOn ? 33 : 32];

            if (cursor == i) {
                drawText(label, 120, y, colorStringSelectedBack, colorStringBack, Graphics.HCENTER | Graphics.BOTTOM);
            } else {
                drawText(label, 120, y, colorStringNormal, colorStringBack, Graphics.HCENTER | Graphics.BOTTOM);
            }

        }

    }

    /**
     * bonusTimer is a byte that drops each in-game frame. The message is drawn at y 160 +
     * bonusTimer, so it rises as the timer falls, and when the timer hits 0 the message and count
     * are cleared.
     */
    private static void updateMessage() {
        bonusTimer--;

        if (bonusTimer == 0) {
            bonusTimer = 0;
            bonusCount = 0;
            message = null;
        }
        if (message != null) {
            drawText(message + " x " + String.valueOf(bonusCount), 120, 160 + bonusTimer, colorStringNormal,
                    colorStringBack, Graphics.HCENTER | Graphics.BOTTOM);
        }
    }

    /**
     * Finds the first row whose score is not above the new one, so a tie goes above the older
     * entry. Lower rows shift down and the last one drops off. The new row gets the default name,
     * which is copied into nameBuffer for editing. For example, {500, 300, 100, 0, 0, 0} with 300
     * returns row 1, and the old 300 moves to row 2. It returns -1 when the score is below every
     * row.
     */
    private static int insertScore(int score) {
        int row = -1;

        for (int i = 0; i < bestScores.length; i++) {
            if (score < bestScores[i]) {
                continue;
            }

            for (int j = bestScores.length - 2; j >= i; j--) {
                bestScores[j + 1] = bestScores[j];
                bestNames[j + 1] = bestNames[j];
            }

            bestScores[i] = score;
            bestNames[i] = "MIG";
            nameBuffer.delete(0, nameBuffer.length());
            nameBuffer.insert(0, bestNames[i]);
            row = i;
            break;
        }

        newScoreRow = row;

        return row;
    }

    /**
     * Copies the edited name into the table only when the last insert made a row.
     */
    private static void commitName() {
        if (newScoreRow >= 0) {
            bestNames[newScoreRow] = nameBuffer.toString();
        }
    }

    /**
     * Six rows, starting two text lines below y, with names at x and scores 100 px to the right.
     * The row just inserted is drawn by drawNameEntry so its cursor shows.
     */
    private static void drawScoreTable(Graphics g, int x, int y) {
        int left = x;
        int top = y;
        top += Fonts.lineHeight * 2;
        for (int i = 0; i < 6; i++) {

            g.setColor(0xffffff);
            if (i == newScoreRow) {
                drawNameEntry(g, left, top);
            } else {
                drawGlyphs(bestNames[i], 0, bestNames[i].length(), left, top);
            }

            g.setColor(0xffffff);
            drawGlyphs(String.valueOf(bestScores[i]), 0, String.valueOf(bestScores[i]).length(),
                    left + 100, top);

            top += Fonts.lineHeight;
        }
    }

    /**
     * Key codes -4 and 5 move the name cursor right and -3 and 2 move it left, both wrapping over
     * the name's length. keyToChar runs first for every key, so a non-letter key also resets the
     * multi-tap cycle. A letter it returns replaces the character under the cursor.
     */
    private static void handleNameKey(int keyCode) {
        char enteredLetter = keyToChar(keyCode);
        switch (keyCode) {
            case -4:
            case 5:
                nameCursor++;
                if (nameCursor > nameBuffer.length() - 1) {
                    nameCursor = 0;
                }
                break;

            case -3:
            case 2:
                nameCursor--;
                if (nameCursor < 0) {
                    nameCursor = nameBuffer.length() - 1;
                }
                break;

            default:
                break;
        }

        if (enteredLetter != '\0') {
            nameBuffer.setCharAt(nameCursor, enteredLetter);
        }
    }

    /**
     * Characters are 9 px apart. The one under the cursor is red and is skipped on each frame
     * where blinkCounter is a multiple of 10; blinkCounter advances once per drawn frame.
     */
    private static void drawNameEntry(Graphics g, int x, int y) {
        int alphabetSpacing = 9;

        for (int i = 0; i < nameBuffer.length(); i++) {
            String message = String.valueOf(nameBuffer.charAt(i));

            if (i == nameCursor) {
                // The character under the cursor blinks off for one frame in ten.
                if (blinkCounter++ % 10 == 0) {
                    x += alphabetSpacing;
                    continue;
                } else {
                    g.setColor(0xff0000);
                }

            } else {
                g.setColor(0xffffff);
            }
            drawGlyphs(message, 0, 1, x, y);
            x += alphabetSpacing;
        }

    }

    /**
     * Glyph positions in the font sheet's alphabet: letters start at 0 and digits at 26.
     */
    public final static int digitBase = ("ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789").indexOf('0');
    public final static int letterBase = ("ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789").indexOf('A');

    /**
     * Each character maps to its position in the sheet's alphabet, for example "M" to 12 and "3"
     * to 29, and any other character to glyph 0. Glyphs sit 10 px apart, measured by the
     * character's index in the string.
     */
    private static void drawGlyphs(String string, int begin, int end, int x, int y) {
        int glyph = 0;
        for (int i = begin; i < end; i++) {
            char character = string.charAt(i);


            if ('0' <= character && character <= '9') {
                glyph = character - '0' + digitBase;
            } else {
                glyph = ("ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789").indexOf(character);
            }

            if (glyph < 0) {
                glyph = 0;
            }
            graphics.drawImage(fontGlyphs[glyph], (x + (i * 10)), y, Graphics.TOP | Graphics.LEFT);
        }

    }


    /**
     * Letters each digit key cycles through, indexed by the digit, and ending with the digit
     * itself.
     */
    private static final String keypadLetters[] = {
            "0",
            "1",
            "ABC2",
            "DEF3",
            "GHI4",
            "JKL5",
            "MNO6",
            "PQRS7",
            "TUV8",
            "WXYZ9"
    };

    private static int lastKeyGroup = -1;
    /**
     * Every count starts at -1, so the first press of a key gives its first letter.
     */
    private static int[] keyPressCounts = new int[keypadLetters.length];
    static {
        for (int i = 0; i < keyPressCounts.length; i++) {
            keyPressCounts[i] = -1;
        }
    }

    // Multi-tap entry: repeated presses of one key cycle through its letters.
    private static final char keyToChar(int keyValue) {
        int keyGroup = keyToIndex(keyValue);
        if (keyGroup == -128 || keyGroup >= keypadLetters.length) {
            lastKeyGroup = -1;

            return '\0';
        }

        if (lastKeyGroup != keyGroup) {
            lastKeyGroup = keyGroup;
            for (int i = 0; i < keyPressCounts.length; i++) {
                keyPressCounts[i] = -1;
            }
        }

        keyPressCounts[keyGroup]++;

        if (keyPressCounts[keyGroup] > keypadLetters[keyGroup].length() - 1) {
            keyPressCounts[keyGroup] = 0;
        }

        return keypadLetters[keyGroup].charAt(keyPressCounts[keyGroup]);
    }

    /**
     * Digit key codes map to 0 to 9 by offset from KEY_NUM0, star to 10, pound to 11, and anything
     * else to -128.
     */
    private static final int keyToIndex(int key) {
        if ((Canvas.KEY_NUM0 <= key) && (key <= Canvas.KEY_NUM9)) {
            return key - Canvas.KEY_NUM0;
        } else if (key == Canvas.KEY_STAR) {
            return 0xA;
        } else if (key == Canvas.KEY_POUND) {
            return 0xB;
        } else {
            return -128;
        }
    }


    /**
     * The "score" store is opened once and kept open in scoreStore for saveScores. Record 1 holds
     * six UTF names followed by six ints. An empty store leaves the defaults, "MIG" with score 0.
     */
    private static void loadScores() {
        try {
            if (scoreStore == null) {
                scoreStore = RecordStore.openRecordStore("score", true);
            }
            if (scoreStore.getNumRecords() == 0) {
                scoreStoreExists = false;


            } else {
                scoreStoreExists = true;


                byte[] buf;
                buf = scoreStore.getRecord(1);
                DataInputStream dis = new DataInputStream(new ByteArrayInputStream(buf));

                for (int i = 0; i < bestNames.length; ++i) {
                    bestNames[i] = dis.readUTF();
                }

                for (int i = 0; i < bestScores.length; ++i) {
                    bestScores[i] = dis.readInt();
                }

                dis.close();
                dis = null;
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Writes the same layout loadScores reads. The first save adds the record, which becomes id 1
     * in an empty store, and later saves overwrite record 1. It needs scoreStore opened by
     * loadScores, which runs on entering the main menu.
     */
    private static void saveScores() {
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(baos);

            for (int i = 0; i < bestNames.length; ++i) {
                dos.writeUTF(bestNames[i]);
            }

            for (int i = 0; i < bestScores.length; ++i) {
                dos.writeInt(bestScores[i]);
            }

            dos.close();

            byte[] buf = baos.toByteArray();

            if (!scoreStoreExists) {
                scoreStore.addRecord(buf, 0, buf.length);
                scoreStoreExists = true;
            } else {
                scoreStore.setRecord(1, buf, 0, buf.length);
            }

            baos.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Maps a menu item type to its image using the same numbers handleMenuKey acts on; unknown
     * types give null.
     */
    private static Image getMenuItemImage(byte type) {
        switch (type) {
            case 0:
                return newGameImage;
            case 1:
                return continueImage;
            case 2:
                return helpImage;
            case 3:
                return aboutImage;
            case 4:
                return optionImage;
            case 5:
                return exitImage;
            case 6:
                return midMenuImage;
            case 7:
                return scoreImage;
            default:
                return null;
        }
    }

    /**
     * Main menu: the selected label is shown between arrows, the cursor wraps over six items, and
     * the cursor doubles as the item type passed to handleMenuKey.
     */
    private void drawPageTitle(Graphics g) {
        g.drawImage(backgroundImage, 120, 160, Graphics.HCENTER | Graphics.VCENTER);
        drawText("<<  " + menuLabels[cursor] + "  >>", 120, 315, colorStringNormal, colorStringBack,
                Graphics.HCENTER | Graphics.BOTTOM);
        moveCursor(6);
        handleMenuKey(cursor);
    }

    /**
     * Pause menu: nothing is listed until the window has finished opening. Items are 14 px apart
     * from top + 3, so a 160 px panel puts the first one at y 81. The selector images flank the
     * selected item just beyond half its image width.
     */
    private void drawMenuList(Graphics g) {
        updateWindows(g);
        int top = ((320 - panelHeight) >> 1) - 2;
        byte[] items = menuItemTypes;
        if (items != null && windowReady) {
            int y = top + 3;
            for (int i = menuScroll; i < items.length; i++) {
                g.setColor(0);
                g.drawImage(getMenuItemImage(items[i]), 120, y, Graphics.TOP | Graphics.HCENTER);
                if (i == cursor) {
                    int halfWidth = getMenuItemImage(items[i]).getWidth() >> 1;
                    g.drawImage(selectorLeft, 120 - halfWidth - selectorLeft.getWidth(), y,
                            Graphics.TOP | Graphics.HCENTER);
                    g.drawImage(selectorRight, 120 + halfWidth + selectorRight.getWidth(), y,
                            Graphics.TOP | Graphics.HCENTER);
                }
                y += 14;
            }
            moveCursor(items.length);
            handleMenuKey(items[cursor]);
        }
    }

    /**
     * Loads only the images the current state needs and keeps any already loaded, so entering a
     * screen again does not reload them. The font sheet is cut into glyphs once, when first
     * loaded.
     */
    public static final void loadImages() {
        if (state == 3) {
            if (selectorLeft == null) {
                selectorLeft = loadImage("/bin/me_SelectorL");
            }
            if (selectorRight == null) {
                selectorRight = loadImage("/bin/me_SelectorR");
            }
            if (role1Image == null) {
                role1Image = loadImage("/bin/role1");
            }
            if (role2Image == null) {
                role2Image = loadImage("/bin/role2");
            }
            if (leaderImage == null) {
                leaderImage = loadImage("/bin/leader");
            }
        }
        if (state == 3 || state == 7) {
            if (newGameImage == null) {
                newGameImage = loadImage("/bin/newgame");
            }
            if (continueImage == null) {
                continueImage = loadImage("/bin/continue");
            }
            if (helpImage == null) {
                helpImage = loadImage("/bin/help");
            }
            if (aboutImage == null) {
                aboutImage = loadImage("/bin/about");
            }
            if (exitImage == null) {
                exitImage = loadImage("/bin/exit");
            }
            if (scoreImage == null) {
                scoreImage = loadImage("/bin/score");
            }
            if (optionImage == null) {
                optionImage = loadImage("/bin/option");
            }
            if (midMenuImage == null) {
                midMenuImage = loadImage("/bin/midmenu");
            }
            if (cornerBL == null) {
                cornerBL = loadImage("/bin/me_CornerBL");
            }
            if (cornerBR == null) {
                cornerBR = loadImage("/bin/me_CornerBR");
            }
            if (cornerTL == null) {
                cornerTL = loadImage("/bin/me_CornerTL");
            }
            if (cornerTR == null) {
                cornerTR = loadImage("/bin/me_CornerTR");
            }
        }
        if ((state == 19 || state == 18 || state == 3) && fontImage == null) {
            fontImage = loadImage("/bin/font");
            createFontGlyphs();
        }
        if (state == 6) {
            if (bloodImage == null) {
                bloodImage = loadImage("/bin/blood");
            }
            if (warningImage == null) {
                warningImage = loadImage("/bin/warning");
            }
            if (uiImage == null) {
                uiImage = loadImage("/bin/ui");
            }
        }
        if (state == 23) {
            if (endPlaneImage == null) {
                endPlaneImage = loadImage("/bin/endPlane");
            }
            if (endSkyImage == null) {
                endSkyImage = loadImage("/bin/endSky");
            }
        }
        System.gc();
    }

    /**
     * Drops the image references chosen by the current state so the garbage collector can reclaim
     * them.
     */
    private static void releaseImages() {
        if (state == 0) {
            logoImage = null;
        } else if (state == 3) {
            endSkyImage = null;
            endPlaneImage = null;
        } else if (state == 6) {
            role2Image = null;
            role1Image = null;
        }
        System.gc();
    }

    /**
     * Adds ".png" to the resource path. On failure the trace is printed and null returned, so
     * callers that draw the result must handle null.
     */
    private static Image loadImage(String path) {
        Image image = null;
        try {
            image = Image.createImage(path + ".png");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return image;
    }

    // Window slot layout: [0] type, [1..4] x, y, width, height, [5] colour, [6..7] inset steps, [8] pulse flag.
    public static int addWindow(int x, int y, int width, int height, int type, int color, int extra) {
        // Takes the first free slot (type 0) and returns its index, or -1. Inset counts are in 8
        // px steps: 90x80 gives 4 and 4, so an opening window starts 32 px in from each side and
        // grows outward. Type 4 instead counts single pixels, width/4 - 1.
        int slot = -1;
        for (int i = 0; i < 10; i++) {
            if (s_windowTable[i][0] == 0) {
                s_windowTable[i][0] = type;
                s_windowTable[i][1] = x;
                s_windowTable[i][2] = y;
                s_windowTable[i][3] = width;
                s_windowTable[i][4] = height;
                s_windowTable[i][5] = color;
                if (s_windowTable[i][0] == 4) {
                    s_windowTable[i][6] = width / 4 - 1;
                    s_windowTable[i][7] = height / 4 - 1;
                } else {
                    s_windowTable[i][6] = width / 2 / 8 - 1;
                    s_windowTable[i][7] = height / 2 / 8 - 1;
                }
                s_windowTable[i][8] = extra;
                slot = i;
                i = 10;
            }
        }
        return slot;
    }

    /**
     * Frees every slot at once with no closing animation.
     */
    public static void clearWindows() {
        if (s_windowTable == null) {
            return;
        }
        for (int i = 0; i < s_maxWindows; i++) {
            s_windowTable[i][0] = 0;
        }
    }

    /**
     * Only fully open windows (type 1) start closing; windows still opening are left as they are.
     */
    private static void closeWindows() {
        if (s_windowTable == null) {
            return;
        }
        for (int i = 0; i < s_maxWindows; i++) {
            if (s_windowTable[i][0] == 1) {
                s_windowTable[i][0] = 3;
            }
        }
    }

    /**
     * Runs once per frame for every slot. An open window draws its full frame, and windowReady
     * becomes true once animTicks passes 3; animTicks rises for each open window and resets
     * whenever one is opening, closing or pulsing. Opening and closing move the inset one step per
     * substep, drawing only the last substep's frame. With one substep, a window with inset 4
     * opens in 4 frames.
     */
    private void updateWindows(Graphics g) {
        g.setClip(0, 0, 240, 320);
        if (s_windowTable == null) {
            return;
        }
        for (int i = 0; i < s_maxWindows; i++) {
            switch (s_windowTable[i][0]) {
                case 1:
                    drawWindowFrame(g, s_windowTable[i][1], s_windowTable[i][2], s_windowTable[i][3],
                            s_windowTable[i][4], 0);
                    // Gives a window a few frames fully open before screens start drawing their
                    // contents over it.
                    animTicks++;
                    if (animTicks > 3) {
                        windowReady = true;
                    }
                    break;
                case 2:
                    // Opening: the frame grows outward until fully open.
                    animTicks = 0;
                    windowReady = false;
                    for (int step = 0; step < s_windowSubsteps; step++) {
                        int insetX = s_windowTable[i][6] * 8;
                        int insetY = s_windowTable[i][7] * 8;
                        if (step == s_windowSubsteps - 1) {
                            drawWindowFrame(g, s_windowTable[i][1] + insetX, s_windowTable[i][2] + insetY,
                                    s_windowTable[i][3] - 2 * insetX, s_windowTable[i][4] - 2 * insetY, 0);
                        }
                        if (s_windowTable[i][6] > 0) {
                            s_windowTable[i][6]--;
                        }
                        if (s_windowTable[i][7] > 0) {
                            s_windowTable[i][7]--;
                        }
                        if (s_windowTable[i][6] == 0 && s_windowTable[i][7] == 0) {
                            s_windowTable[i][0] = 1;
                        }
                    }
                    break;
                case 3:
                    // Closing: the frame shrinks inward, then the slot is freed.
                    animTicks = 0;
                    windowReady = false;
                    for (int step = 0; step < s_windowSubsteps; step++) {
                        int insetX = s_windowTable[i][6] * 8;
                        int insetY = s_windowTable[i][7] * 8;
                        if (step == s_windowSubsteps - 1) {
                            drawWindowFrame(g, s_windowTable[i][1] + insetX, s_windowTable[i][2] + insetY,
                                    s_windowTable[i][3] - 2 * insetX, s_windowTable[i][4] - 2 * insetY, 0);
                        }
                        if (s_windowTable[i][6] < s_windowTable[i][3] / 2 / 8 - 1) {
                            s_windowTable[i][6]++;
                        }
                        if (s_windowTable[i][7] < s_windowTable[i][4] / 2 / 8 - 1) {
                            s_windowTable[i][7]++;
                        }
                        if (s_windowTable[i][6] == s_windowTable[i][3] / 2 / 8 - 1
                                && s_windowTable[i][7] == s_windowTable[i][4] / 2 / 8 - 1) {
                            s_windowTable[i][0] = 0;
                        }
                    }
                    break;
                // Type 4 pulses by single pixels, three substeps per frame: slot entry 8 at 0
                // shrinks the frame inward until the inset limit, then 1 grows it back out.
                case 4:
                    animTicks = 0;
                    s_windowSubsteps = 3;
                    if (s_windowTable[i][8] == 0) {
                        for (int step = 0; step < s_windowSubsteps; step++) {
                            int insetX = s_windowTable[i][6];
                            int insetY = s_windowTable[i][7];
                            if (step == s_windowSubsteps - 1) {
                                drawWindowFrame(g, s_windowTable[i][1] + insetX, s_windowTable[i][2] + insetY,
                                        s_windowTable[i][3] - 2 * insetX, s_windowTable[i][4] - 2 * insetY,
                                        s_windowTable[i][0]);
                            }
                            if (s_windowTable[i][6] < s_windowTable[i][3] / 4 - 1) {
                                s_windowTable[i][6]++;
                            }
                            if (s_windowTable[i][7] < s_windowTable[i][4] / 4 - 1) {
                                s_windowTable[i][7]++;
                            }
                            if (s_windowTable[i][6] == s_windowTable[i][3] / 4 - 1
                                    && s_windowTable[i][7] == s_windowTable[i][4] / 4 - 1) {
                                s_windowTable[i][8] = 1;
                            }
                        }
                        break;
                    }
                    for (int step = 0; step < s_windowSubsteps; step++) {
                        int insetX = s_windowTable[i][6];
                        int insetY = s_windowTable[i][7];
                        if (step == s_windowSubsteps - 1) {
                            drawWindowFrame(g, s_windowTable[i][1] + insetX, s_windowTable[i][2] + insetY,
                                    s_windowTable[i][3] - 2 * insetX, s_windowTable[i][4] - 2 * insetY,
                                    s_windowTable[i][0]);
                        }
                        if (s_windowTable[i][6] > 0) {
                            s_windowTable[i][6]--;
                        }
                        if (s_windowTable[i][7] > 0) {
                            s_windowTable[i][7]--;
                        }
                        if (s_windowTable[i][6] == 0 && s_windowTable[i][7] == 0) {
                            s_windowTable[i][8] = 0;
                        }
                    }
                    break;
                default:
                    break;
            }
        }
    }

    private static void drawWindowFrame(Graphics g, int x, int y, int width, int height, int type) {
        int halfCornerW = cornerTL.getWidth() >> 1;
        int halfCornerH = cornerTL.getHeight() >> 1;
        if (type != 4) {
            if (useDirectGraphics) {
                DirectGraphics directGraphics = DirectUtils.getDirectGraphics(g);
                int[] xs = new int[4];
                int[] ys = new int[4];
                xs[0] = x;
                ys[0] = y;
                xs[1] = x + width;
                ys[1] = y;
                xs[2] = x + width;
                ys[2] = y + height;
                xs[3] = x;
                ys[3] = y + height;
                directGraphics.fillPolygon(xs, 0, ys, 0, 4, 1337903564);
            } else {
                g.setColor(12503500);
                g.fillRect(x, y, width, height);
            }
            g.setColor(8947848);
            g.drawLine(x, y - 4, x + width, y - 4);
            g.drawLine(x, y + height + 3, x + width, y + height + 3);
            g.drawLine(x - 4, y, x - 4, y + height);
            g.drawLine(x + width + 3, y, x + width + 3, y + height);
            g.setColor(14211288);
            g.drawLine(x, y - 3, x + width, y - 3);
            g.drawLine(x, y + height + 2, x + width, y + height + 2);
            g.drawLine(x - 3, y, x - 3, y + height);
            g.drawLine(x + width + 2, y, x + width + 2, y + height);
        }
        if (state == 6) {
            if (!ActorManager.altMode) {
                x -= ActorManager.cameraX;
                y -= ActorManager.cameraY;
            }
        }
        g.drawImage(cornerTL, x - halfCornerW, y - halfCornerH, Graphics.TOP | Graphics.LEFT);
        g.drawImage(cornerBL, x - halfCornerW, y + height - halfCornerH, Graphics.TOP | Graphics.LEFT);
        g.drawImage(cornerTR, x + width - halfCornerW, y - halfCornerH, Graphics.TOP | Graphics.LEFT);
        g.drawImage(cornerBR, x + width - halfCornerW, y + height - halfCornerH, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Draws the vertical streaks, then the horizontal ones.
     */
    private void drawSparkles(Graphics g, boolean random, int mode) {
        drawVerticalSparkles(random, mode);
        drawHorizontalSparkles(random, mode);
    }

    /**
     * One streak column every 10 px from sparkleBaseX, while 10 * i stays within sparkleCountX, so
     * a count of 0 still draws one. Mode 1 draws streak A, mode 2 streak B and mode 0 both.
     * Without random, A moves down 4 px per frame from the top and B up from y 320, wrapping every
     * 80 frames.
     */
    private static void drawVerticalSparkles(boolean random, int mode) {
        for (int i = 0; sparkleCountX >= 10 * i; i++) {
            if (random) {
                sparkRowA = ActorManager.randomRange(1, 79) % 80 * ActorManager.randomRange(1, 4);
                sparkRowB = 320 - ActorManager.randomRange(1, 79) % 80 * ActorManager.randomRange(1, 4);
            } else {
                sparkRowA = frameCounter % 80 * 4;
                sparkRowB = 320 - frameCounter % 80 * 4;
            }
            if (mode == 1 || mode == 0) {
                graphics.setColor(4358214);
                graphics.drawLine(sparkleBaseX + 10 * i, sparkRowA - 8, sparkleBaseX + 10 * i, sparkRowA + 1);
                graphics.setColor(6537065);
                graphics.drawLine(sparkleBaseX + 10 * i, sparkRowA - 5, sparkleBaseX + 10 * i, sparkRowA + 1);
                graphics.setColor(8715916);
                graphics.drawLine(sparkleBaseX + 10 * i, sparkRowA - 2, sparkleBaseX + 10 * i, sparkRowA);
            }
            if (mode == 2 || mode == 0) {
                graphics.setColor(8715916);
                graphics.drawLine(sparkleBaseX + 10 * i, sparkRowB - 8, sparkleBaseX + 10 * i, sparkRowB + 1);
                graphics.setColor(6537065);
                graphics.drawLine(sparkleBaseX + 10 * i, sparkRowB - 5, sparkleBaseX + 10 * i, sparkRowB + 1);
                graphics.setColor(4358214);
                graphics.drawLine(sparkleBaseX + 10 * i, sparkRowB - 5, sparkleBaseX + 10 * i, sparkRowB + 1);
            }
        }
    }

    /**
     * Same as the vertical streaks but in rows from sparkleBaseY, moving across the 240 px width
     * and wrapping every 60 frames.
     */
    private static void drawHorizontalSparkles(boolean random, int mode) {
        for (int i = 0; sparkleCountY >= 10 * i; i++) {
            if (random) {
                sparkColA = ActorManager.randomRange(1, 59) % 60 * ActorManager.randomRange(1, 4);
                sparkColB = 240 - ActorManager.randomRange(1, 59) % 60 * ActorManager.randomRange(1, 4);
            } else {
                sparkColA = frameCounter % 60 * 4;
                sparkColB = 240 - frameCounter % 60 * 4;
            }
            if (mode == 0 || mode == 1) {
                graphics.setColor(4358214);
                graphics.drawLine(sparkColA - 8, sparkleBaseY + 10 * i, sparkColA + 1, sparkleBaseY + 10 * i);
                graphics.setColor(6537065);
                graphics.drawLine(sparkColA - 5, sparkleBaseY + 10 * i, sparkColA + 1, sparkleBaseY + 10 * i);
                graphics.setColor(8715916);
                graphics.drawLine(sparkColA - 2, sparkleBaseY + 10 * i, sparkColA, sparkleBaseY + 10 * i);
            }
            if (mode == 0 || mode == 2) {
                graphics.setColor(8715916);
                graphics.drawLine(sparkColB - 8, sparkleBaseY + 10 * i, sparkColB + 1, sparkleBaseY + 10 * i);
                graphics.setColor(6537065);
                graphics.drawLine(sparkColB - 5, sparkleBaseY + 10 * i, sparkColB + 1, sparkleBaseY + 10 * i);
                graphics.setColor(4358214);
                graphics.drawLine(sparkColB - 2, sparkleBaseY + 10 * i, sparkColB + 1, sparkleBaseY + 10 * i);
            }
        }
    }

    // Splits the text at '|' and wherever a line would exceed the given width.
    private static String[] wrapText(String text, Font font, int width) {
        // A character starts a new line when adding it would pass width. "ab|cd" gives "ab" and
        // "cd", and "a||b" gives an empty middle line. A trailing '|' adds no empty line, and
        // empty text returns null.
        Vector lines = new Vector(10, 5);
        StringBuffer buffer = new StringBuffer();
        int length = text.length();
        int i;
        for (i = 0; i < length; i++) {
            char c = text.charAt(i);
            if (c == '|') {
                lines.addElement(buffer.toString());
                buffer.delete(0, buffer.length());
            } else {
                if (font.stringWidth(buffer.toString()) + font.charWidth(c) > width) {
                    lines.addElement(buffer.toString());
                    buffer.delete(0, buffer.length());
                }
                buffer.append(c);
            }
        }
        if (i == length && buffer.length() > 0) {
            lines.addElement(buffer.toString());
        }
        int size = lines.size();
        if (size > 0) {
            String[] result = new String[size];
            for (int j = 0; j < size; j++) {
                result[j] = (String) lines.elementAt(j);
            }
            return result;
        }
        return null;
    }

    /**
     * Restarts typeText from the first character of the first page and forces the text to be
     * wrapped again.
     */
    public static void resetTyping() {

        pageIndex = 0;
        lineIndex = 0;
        pageCount = 0;
        lineCount = 0;
        charIndex = 0;
        wrappedLines = null;
    }

    // Types the text out one character per call, three lines to a page.
    private static boolean typeText(Graphics g, String text, int x, int y, int width, int mode) {
        // Each call reveals one more character of the current line and redraws the page's earlier
        // lines whole. On even frames a small bar under the next character marks the typing point.
        // Seven lines make 3 pages, the last holding one line. On the frame the last page finishes
        // it returns true: mode 0 then holds the final text fully shown, and mode 1 starts again
        // from the beginning.
        if (text == null) {
            System.out.println("m_showString is null");
            return false;
        }
        if (wrappedLines == null) {
            wrappedLines = wrapText(text, Fonts.mediumFont, width);
        }
        lineCount = wrappedLines.length;
        pageCount = lineCount % 3 == 0 ? lineCount / 3 : lineCount / 3 + 1;
        int length = wrappedLines[lineIndex + pageIndex * 3].length();
        if (frameCounter % 2 == 0) {
            g.fillRect(x + 4 + Fonts.mediumFont.stringWidth(wrappedLines[lineIndex + pageIndex * 3].substring(0, charIndex)),
                    y + lineIndex * Fonts.lineHeight + Fonts.lineHeight, Fonts.mediumFont.charWidth('A'), 2);
        }
        drawText(wrappedLines[lineIndex + pageIndex * 3].substring(0, charIndex), x, y + lineIndex * Fonts.lineHeight,
                colorStringNormal, colorStringBack, Graphics.TOP | Graphics.LEFT);
        if (lineIndex > 0) {
            for (int i = 0; i < lineIndex; i++) {
                drawText(wrappedLines[i + pageIndex * 3], x, y + i * Fonts.lineHeight, colorStringNormal,
                        colorStringBack, Graphics.TOP | Graphics.LEFT);
            }
        }
        if (charIndex <= length) {
            charIndex++;
        }
        if (charIndex > length) {
            charIndex = 0;
            lineIndex++;
            int linesOnPage;
            if (lineCount >= (pageIndex + 1) * 3) {
                linesOnPage = 3;
            } else {
                linesOnPage = lineCount % 3;
            }
            if (lineIndex == linesOnPage && pageIndex < pageCount) {
                lineIndex = 0;
                pageIndex++;
            }
            if (pageIndex == pageCount) {
                if (mode == 0) {
                    pageIndex = pageCount - 1;
                    lineIndex = linesOnPage - 1;
                    charIndex = length;
                } else {
                    pageIndex = 0;
                    lineIndex = 0;
                    charIndex = 0;
                }
                return true;
            }
        }
        return false;
    }

    /**
     * Stacks the lines Fonts.lineHeight apart from y, all with the same anchor.
     */
    private static void drawLines(String[] lines, int x, int y, int color, int backColor, int anchor) {
        for (int i = 0; i < lines.length; i++) {
            drawText(lines[i], x, y + Fonts.lineHeight * i, color, backColor, anchor);
        }
    }

    /**
     * Two thin translucent bands, one and two pixels high, sweep down one pixel per call and jump
     * back to top after passing bottom.
     */
    private static void drawStripe(Graphics g, int top, int bottom) {
        DirectGraphics directGraphics = DirectUtils.getDirectGraphics(g);
        g.setColor(4358214);
        int[] xs = new int[4];
        int[] ys = new int[4];
        xs[0] = 0;
        xs[1] = 240;
        xs[2] = 240;
        xs[3] = 0;
        ys[0] = top + stripeOffset;
        ys[1] = top + stripeOffset;
        ys[2] = top + stripeOffset + 1;
        ys[3] = top + stripeOffset + 1;
        directGraphics.fillPolygon(xs, 0, ys, 0, 4, -1891467194);
        int[] xs2 = new int[4];
        int[] ys2 = new int[4];
        xs2[0] = 0;
        xs2[1] = 240;
        xs2[2] = 240;
        xs2[3] = 0;
        ys2[0] = top + stripeOffset;
        ys2[1] = top + stripeOffset;
        ys2[2] = top + stripeOffset - 2;
        ys2[3] = top + stripeOffset - 2;
        directGraphics.fillPolygon(xs2, 0, ys2, 0, 4, 1329758278);
        stripeOffset++;
        if (stripeOffset > bottom) {
            stripeOffset = top;
        }
    }

    /**
     * A solid fade needs no image. The width by height buffer is allocated once per screen,
     * because changeState clears pixelBuffer, and starts transparent for a fade-in. Each call then
     * raises every pixel's alpha by 15, so 0 reaches 255 in 17 frames. drawPixels format 8888
     * draws the buffer as ARGB.
     */
    private static void drawFadeImage(Graphics g, Image image, int x, int y, int width, int height, boolean fadeIn,
            boolean solid) {
        DirectGraphics directGraphics = DirectUtils.getDirectGraphics(g);
        if (solid && pixelBuffer == null) {
            pixelBuffer = new int[width * height];
            for (int i = 0; i < pixelBuffer.length; i++) {
                if (fadeIn) {
                    pixelBuffer[i] &= 0;
                } else {
                    pixelBuffer[i] |= 0xff000000;
                }
            }
        } else if (image != null) {
            width = image.getWidth();
            height = image.getHeight();
            pixelTmp = new int[width * height];
            image.getRGB(pixelTmp, 0, width, 0, 0, width, height);
            pixelBuffer = new int[pixelTmp.length];
            System.arraycopy(pixelTmp, 0, pixelBuffer, 0, pixelBuffer.length);
            for (int i = 0; i < pixelBuffer.length; i++) {
                if (fadeIn) {
                    pixelBuffer[i] |= 0;
                    pixelTmp[i] |= 0xff000000;
                } else {
                    pixelBuffer[i] |= 0xff000000;
                    pixelTmp[i] |= 0;
                }
            }
        }
        int limit = 0;
        // Step every pixel's alpha by 15 per frame.
        for (int i = 0; i < pixelBuffer.length; i++) {
            int alpha = (pixelBuffer[i] & ~0xffffff) >>> 24;
            if (solid) {
                if (fadeIn) {
                    if (solid) {
                        limit = 255;
                    }
                    if (alpha < limit) {
                        pixelBuffer[i] = alpha + 15 << 24 | pixelBuffer[i] & 0xffffff;
                    }
                } else {
                    limit = 0;
                    if (alpha > 0) {
                        pixelBuffer[i] = alpha - 15 << 24 | pixelBuffer[i] & 0xffffff;
                    }
                }
            } else {
                limit = 255;
                if (fadeIn) {
                    if (alpha < 255) {
                        pixelBuffer[i] = alpha + 15 << 24 | pixelBuffer[i] & 0xffffff;
                    }
                } else if (alpha > 255) {
                    pixelBuffer[i] = alpha - 15 << 24 | pixelBuffer[i] & 0xffffff;
                }
            }
        }
        directGraphics.drawPixels(pixelBuffer, true, 0, width, x, y, width, height, 0, 8888);
    }

    /**
     * The image shows while frameCounter is at most 4, and resetting frameCounter after 6 repeats
     * the blink. The red screen border blinks on even frames.
     */
    private static void drawWarning(Graphics g) {
        if (warningImage != null) {
            if (frameCounter <= 4) {
                g.drawImage(warningImage, 120, 160, Graphics.HCENTER | Graphics.VCENTER);
            }
            if (frameCounter > 6) {
                frameCounter = 0;
            }
        }
        if (frameCounter % 2 == 0) {
            g.setColor(0xFF0000);
            g.drawRect(0, 0, 239, 319);
        }
    }

    // Cuts the font sheet into 10x10 glyphs, 18 to a row.
    private static void createFontGlyphs() {
        // Glyph i comes from (i % 18 * 10, i / 18 * 10), so glyph 20 is at (20, 10) and the 36
        // glyphs use two rows. A failed cut leaves that glyph null.
        for (int i = 0; i < fontGlyphs.length; i++) {
            try {
                fontGlyphs[i] = Image.createImage(fontImage, i % 18 * 10, i / 18 * 10, 10, 10, 0);
            } catch (Exception e) {
                System.out.println("s_fontImage[" + i + "] is created Wrong ");
            }
        }
    }



    /**
     * Opened by loadScores and left open so saveScores can write without reopening it.
     */
    public static RecordStore scoreStore;
    /**
     * Decides whether saveScores adds the first record or overwrites record 1.
     */
    public static boolean scoreStoreExists;

    public static int listY;

    public static Image logoImage;

    public static Image selectorLeft;
    public static Image selectorRight;

    public static Image cornerBL;
    public static Image cornerBR;
    public static Image cornerTL;
    public static Image cornerTR;
    public static Image role1Image;
    public static Image role2Image;
    public static Image leaderImage;

    public static Image newGameImage;
    public static Image continueImage;
    public static Image helpImage;
    public static Image aboutImage;
    public static Image scoreImage;
    public static Image optionImage;
    public static Image exitImage;
    public static Image midMenuImage;

    public static Image bloodImage;
    public static Image warningImage;
    public static Image uiImage;
    public static Image fontImage;
    public static Image endPlaneImage;
    public static Image endSkyImage;



    /**
     * Item types of the pause list, top to bottom; they index the images in getMenuItemImage and
     * the actions in handleMenuKey.
     */
    public static byte[] menuItemTypes = new byte[] { 1, 6, 2, 3, 4, 5 };


    /**
     * Origin and extent of the sparkle streaks drawn by drawSparkles.
     */
    public static int sparkleBaseX = 0;
    public static int sparkleBaseY = 0;
    public static int sparkleCountX = 0;
    public static int sparkleCountY = 0;

    /**
     * Size of the panel opened by the current screen; drawMenuList centres its list with
     * panelHeight.
     */
    public static int panelWidth;
    public static int panelHeight;

    public static int menuScroll;


    /**
     * One row per window: see addWindow for the slot layout. A type of 0 marks a free slot.
     */
    public static int[][] s_windowTable;

    /**
     * Animation steps applied per frame to opening and closing windows; pulsing windows raise it
     * to 3.
     */
    public static int s_windowSubsteps = 1;

    public static int s_maxWindows = 4;

    /**
     * Slot of the screen's main window, whose type paint checks to learn when closing has
     * finished.
     */
    public static int s_activeWindow = -1;

    /**
     * True after a window has stayed open for a few frames; screens wait for it before drawing
     * their contents.
     */
    public static boolean windowReady = false;

    private static int animTicks;

    /**
     * Typing position for typeText: the page, the line on that page and the characters revealed so
     * far.
     */
    public static int charIndex;
    public static int lineCount;
    public static int pageCount;
    public static int lineIndex;
    public static int pageIndex;

    /**
     * Text wrapped for the current screen, or null to make the next draw wrap it again.
     */
    public static String[] wrappedLines;

    private static int sparkColA;
    private static int sparkRowA;
    private static int sparkColB;
    private static int sparkRowB;
    private static int stripeOffset;

    /**
     * Per-screen fade buffer; changeState sets it to null so each screen starts a new fade.
     */
    public static int pixelBuffer[];
    private static int pixelTmp[];


    /**
     * One image per character of the glyph alphabet: 26 letters and 10 digits.
     */
    public static Image[] fontGlyphs = new Image[36];


    /**
     * Byte offsets of each level's entry in scenes.bin, read by loadConfig.
     */
    public static int[] sceneOffsets;
    public static int animCount;
    public static int entryCount;
    /**
     * Two animation masks per level, read by loadConfig and used by loadAnimations.
     */
    public static long[] bitMasks;
    /**
     * String bank number read by loadScene and then loaded by loading step 3.
     */
    public static int stringBank;
    public static int sceneFlags;

    /**
     * stringsMain holds the shared UI strings from index 3; stringsTemp holds the current level's
     * bank, which the dialog reads.
     */
    public static String[] stringsMain;
    public static String[] stringsTemp;


    /**
     * Start time and length of the current frame, used by run to pace frames at 80 ms.
     */
    public static long frameStartTime;
    public static long frameDeltaTime;


    public static int lastKey;

    /**
     * Highest level unlocked, saved as one byte; a load starts it at 1.
     */
    public static int maxLevelReached = 1;

    /**
     * Level that Continue loads, saved as one byte.
     */
    public static int resumeLevel = 0;


    public static boolean shaking = false;
    public static int shakeTicks = 0;
    public static int shakeOffset = 0;

    /**
     * Character index where the next dialog page starts, advanced by drawWrappedTextOn.
     */
    public static int textCursor;
    /**
     * Letterbox animation state used by drawLetterbox.
     */
    public static int scrollOffset;
    public static int scrollDirection;
    public static boolean needsRedraw = true;


    /**
     * The dialog runs from stringsTemp[textIndex] to stringsTemp[textEnd], and -1 in textIndex
     * means no dialog.
     */
    public static int textIndex = 0;

    public static int textEnd = 2;

    /**
     * Dialog page being shown, counted from 1.
     */
    public static int textPage = 1;

    public static int parsedValue = -1;

    /**
     * Countdown in frames for the bonus message; a byte, so it holds at most 127.
     */
    public static byte bonusTimer;
    public static int bonusCount;

    /**
     * Six high-score names, defaulting to "MIG" until loadScores reads the store.
     */
    public static String[] bestNames = new String[6];
    static {
        for (int i = 0; i < bestNames.length; i++) {
            bestNames[i] = "MIG";
        }
    }

    /**
     * Six high scores in descending order, kept that way by insertScore.
     */
    public static int[] bestScores = new int[6];

    /**
     * Row just inserted and being named, or -1 when no row is editable.
     */
    public static int newScoreRow;

    /**
     * Name being edited; handleNameKey only replaces characters, so it keeps the length of the
     * default name.
     */
    public static StringBuffer nameBuffer = new StringBuffer("MIG");

    public static int nameCursor = 0;

    /**
     * Frame counter for the blinking name cursor, advanced only while drawNameEntry draws.
     */
    public static int blinkCounter;

}
