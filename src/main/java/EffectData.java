/**
 * Shot definitions and the rows that pick them.
 */
public final class EffectData {

    // Per weapon: the shot's action in the shot animation, its speed in pixels a frame, its damage.
    private static final int[][] WEAPONS = { { 0, 8, 1 }, { 1, 10, 1 }, { 2, 6, 3 }, { 3, 14, 2 } };
    // Directions as 8.8 unit vectors: forward, up diagonal, down diagonal, up, down.
    private static final int[][] DIRECTIONS = { { 256, 0 }, { 181, -181 }, { 181, 181 }, { 0, -256 }, { 0, 256 } };

    /** {action, speed x, speed y (8.8 pixels a frame, facing right), damage}; weapon w, direction d at 5w+d. */
    public static final short[][] frames = new short[WEAPONS.length * DIRECTIONS.length][];

    /** [stage index][row][0]: the shot definition of a row; rows 0-19 role 0, 20-39 role 1, five a weapon. */
    public static final byte[][][] frameMap = new byte[1][40][1];

    static {
        for (int w = 0; w < WEAPONS.length; w++) {
            for (int d = 0; d < DIRECTIONS.length; d++) {
                // Speed times unit vector is already 8.8. Example: weapon 0 forward is 8 * 256 =
                // 2048, 8 pixels a frame.
                frames[w * 5 + d] = new short[] { (short) WEAPONS[w][0], (short) (WEAPONS[w][1] * DIRECTIONS[d][0]),
                        (short) (WEAPONS[w][1] * DIRECTIONS[d][1]), (short) WEAPONS[w][2] };
            }
        }
        for (int row = 0; row < 40; row++) {
            // row % 20, so rows of role 1 pick the same definitions as role 0.
            frameMap[0][row][0] = (byte) (row % 20);
        }
    }
}
