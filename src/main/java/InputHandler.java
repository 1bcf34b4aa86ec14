/**
 * Keys as bit masks: 1 up, 2 down, 4 left, 8 right, 16 drop, 32/64 up-left/up-right, 256/512
 * down-left/down-right, 1024 weapon, 2048 special strike, 4096 left soft key or star, 8192 right soft
 * key, 16384 fire/select.
 */
public final class InputHandler {

    /** Every key down now, kept by the canvas's key events. */
    public static int heldKeys;

    private static int downKeys;
    // Keys that went down since the last poll, so a tap between two frames still counts once.
    private static int latchedKeys;
    private static int pressedKeys;

    /**
     * Digit keys map to ASCII codes: 2 up, 4 left, 6 right, 8 drop, 1/3/7/9 diagonals, # weapon, 0
     * strike, * soft key, 5 fire.
     */
    public static int keyMask(int keyCode) {
        switch (keyCode) {
            case -1:
            case 50:
                return 1;
            case -2:
                return 2;
            case -3:
            case 52:
                return 4;
            case -4:
            case 54:
                return 8;
            case 56:
                return 16;
            case 49:
                return 32;
            case 51:
                return 64;
            case 55:
                return 256;
            case 57:
                return 512;
            case 35:
                return 1024;
            case 48:
                return 2048;
            case -6:
            case 42:
                return 4096;
            case -7:
                return 8192;
            case -5:
            case 53:
                return 16384;
            default:
                return 0;
        }
    }

    /**
     * keys is the whole set down now. Only keys that were not down before get latched, so a held
     * key is latched once.
     */
    public static synchronized void setKeys(int keys) {
        latchedKeys |= keys & ~downKeys;
        downKeys = keys;
    }

    /** Once a frame: what went down since the last poll becomes this frame's presses. */
    public static synchronized void poll() {
        // Both this and setKeys hold the class lock, so a key event between these two lines is not
        // lost.
        pressedKeys = latchedKeys;
        latchedKeys = 0;
    }

    /** Whether any key in mask was pressed since the last frame. */
    public static boolean isPressed(int mask) {
        return (pressedKeys & mask) != 0;
    }

    public static boolean isPressed() {
        return pressedKeys != 0;
    }

    /** Whether any key in mask is down now (a tap counts for its frame). */
    public static boolean isHeld(int mask) {
        // Adding pressedKeys lets a tap released before the frame still read as held in that
        // frame.
        return ((downKeys | pressedKeys) & mask) != 0;
    }

    /**
     * Drops every key state, latched taps included, so nothing carries over.
     */
    public static synchronized void clear() {
        heldKeys = 0;
        downKeys = 0;
        latchedKeys = 0;
        pressedKeys = 0;
    }
}
