import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The stage's tile grid, 16x16 pixel tiles. Tile types: 0 air, 1 solid, 2 platform (stood on, passed
 * from below), 4 spikes, 8 slope rising to the right, 13 slope rising to the left, 14 wall.
 * The map file /bin/map{level}.txt is one text line per tile row, one character per tile:
 * '.' 0, '#' 1, '=' 2, '^' 4, '/' 8, '\' 13, '|' 14.
 */
public final class TileMap {

    /**
     * A tile's type is its character's index in this string; the '?' entries fill unused types so
     * later characters keep their index. A '?' in a map gives type 3, its first position.
     */
    public static final String TILE_CHARS = ".#=?^???/????\\|";

    public static int tileWidth = 16;
    public static int tileHeight = 16;

    public static int columns;
    public static int rows;
    public static int mapWidth;
    public static int mapHeight;
    /** The map's height in pixel rows: reaching the last one is a fall out of the map. */
    public static int rowCount;

    public static byte[][] tiles;

    public static boolean scrollEnabled;
    public static int scrollX;
    public static int scrollY;

    private static Image tileImage;

    /** The tile sheet: one 16x16 cell per tile type, in type order. */
    public static void load() {
        // If the sheet fails to load, tileImage stays null and drawBackground draws only the sky
        // and hills.
        try {
            tileImage = Image.createImage("/bin/tiles.png");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void initialize(int x, int y, boolean scroll) {
        scrollX = x;
        scrollY = y;
        scrollEnabled = scroll;
    }

    public static void loadLevel(int level) {
        try {
            // The path is absolute, so any class's getResourceAsStream finds it. A missing file
            // gives a null stream, and the exception that follows leaves tiles as it was.
            InputStream in = "".getClass().getResourceAsStream("/bin/map" + level + ".txt");
            StringBuffer text = new StringBuffer();
            int c;
            while ((c = in.read()) != -1) {
                // Dropping '\r' makes CRLF and LF files split into the same rows.
                if (c != '\r') {
                    text.append((char) c);
                }
            }
            in.close();
            // The trim removes a trailing newline, which would otherwise count as an empty last
            // row.
            String s = text.toString().trim();
            // Rows are newlines plus one, so "ab\ncd" gives 2.
            int count = 1;
            for (int i = 0; i < s.length(); i++) {
                if (s.charAt(i) == '\n') {
                    count++;
                }
            }
            tiles = new byte[count][];
            int start = 0;
            for (int row = 0; row < count; row++) {
                int end = s.indexOf('\n', start);
                if (end < 0) {
                    end = s.length();
                }
                // Rows keep their own length, which is why getTile checks each row's bound.
                tiles[row] = new byte[end - start];
                for (int col = 0; col < tiles[row].length; col++) {
                    // Characters not in TILE_CHARS give -1, which is clamped to 0 so they load as
                    // air.
                    tiles[row][col] = (byte) Math.max(0, TILE_CHARS.indexOf(s.charAt(start + col)));
                }
                start = end + 1;
            }
            rows = count;
            // The width comes from the first row only.
            columns = tiles[0].length;
            mapWidth = columns * tileWidth;
            mapHeight = rows * tileHeight;
            // This is the height in pixels, not in rows: 20 rows give 320.
            rowCount = mapHeight;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void reset() {
        tiles = null;
    }

    /** The type of the tile at a column and row; outside the map is air. */
    public static int getTile(int col, int row) {
        if (tiles == null || row < 0 || row >= rows || col < 0 || col >= tiles[row].length) {
            return 0;
        }
        return tiles[row][col];
    }

    /** 1 where the tile stops a body from every side (solid or wall), else 0. */
    public static int getBlock(int col, int row) {
        int tile = getTile(col, row);
        return tile == 1 || tile == 14 ? 1 : 0;
    }

    /** The tile under a point given in 8.8 fixed-point pixels. */
    public static int getTileAtPixel(int x, int y) {
        // floorDiv rounds negative pixels down, so x = -5 is column -1 (air) rather than column 0.
        return getTile(floorDiv(x >> 8, tileWidth), floorDiv(y >> 8, tileHeight));
    }

    /** The tiles at x from y upward, rows + 1 of them; x and y in 8.8 fixed-point pixels. */
    public static byte[] getTileColumn(int x, int y, int rows) {
        // Entry 0 is the tile at y and entry i is i rows above it. The parameter hides the field
        // of the same name.
        byte[] column = new byte[rows + 1];
        int col = floorDiv(x >> 8, tileWidth);
        int row = floorDiv(y >> 8, tileHeight);
        for (int i = 0; i <= rows; i++) {
            column[i] = (byte) getTile(col, row - i);
        }
        return column;
    }

    private static int floorDiv(int a, int b) {
        // -1 / 16 gives -1 and -17 / 16 gives -2, where plain division would give 0 and -1.
        return a >= 0 ? a / b : -((-a + b - 1) / b);
    }

    /** The background follows the camera at half speed. */
    public static void scrollTo(int x, int y, boolean jump) {
        if (!scrollEnabled) {
            return;
        }
        if (jump) {
            scrollX = x >> 1;
            scrollY = y;
        } else {
            // Each call closes half the remaining gap, rounded up: from 0 toward 10 it goes 5, 8,
            // 9, 10.
            scrollX += ((x >> 1) - scrollX + 1) >> 1;
            scrollY = y;
        }
    }

    public static void drawBackground(Graphics g, int cameraX, int cameraY) {
        // The screen is 240x320, the size GameDriver starts the phone at.
        g.setClip(0, 0, 240, 320);
        g.setColor(0x203048);
        g.fillRect(0, 0, 240, 320);
        // A band of far hills, moving with scrollX.
        g.setColor(0x2c4060);
        // Starting one hill width left of the offset leaves no gap at the left edge.
        for (int x = -(scrollX % 64) - 64; x < 240; x += 64) {
            g.fillTriangle(x, 200 - scrollY / 4, x + 32, 150 - scrollY / 4, x + 64, 200 - scrollY / 4);
        }
        if (tiles == null || tileImage == null) {
            return;
        }
        int firstCol = cameraX / tileWidth;
        int firstRow = cameraY / tileHeight;
        // One extra row and column cover partly shown tiles: rows firstRow to firstRow + 21.
        for (int row = firstRow; row <= firstRow + 320 / tileHeight + 1; row++) {
            for (int col = firstCol; col <= firstCol + 240 / tileWidth + 1; col++) {
                int tile = getTile(col, row);
                if (tile != 0) {
                    // A tile's cell starts at type * 16 on the sheet, so a wall (14) starts at x
                    // 224.
                    g.drawRegion(tileImage, tile * tileWidth, 0, tileWidth, tileHeight, 0,
                            col * tileWidth - cameraX, row * tileHeight - cameraY, Graphics.TOP | Graphics.LEFT);
                }
            }
        }
    }
}
