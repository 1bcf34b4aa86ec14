/*
 * Checks stage 0's map, loaded once for the class: its size, its tile codes, air outside its
 * bounds, pixel lookups in fixed point with 8 fraction bits, which tiles block or count as floor,
 * and slope heights.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** The tile queries and slope rules of stage 0's map. */
public class TileMapTest {

    @BeforeClass
    public static void loadMap() {
        TileMap.loadLevel(0);
    }

    @Test
    public void mapSizeAndTileTypes() {
        assertEquals(120 * 16, TileMap.mapWidth);
        assertEquals(24 * 16, TileMap.mapHeight);
        assertEquals(TileMap.mapHeight, TileMap.rowCount);
        assertEquals(1, TileMap.getTile(0, 20));
        assertEquals(2, TileMap.getTile(30, 18));
        assertEquals(4, TileMap.getTile(70, 20));
        assertEquals(8, TileMap.getTile(36, 19));
        assertEquals(13, TileMap.getTile(45, 19));
        assertEquals(14, TileMap.getTile(50, 19));
        // Outside the map is air, also left of it and below it.
        assertEquals(0, TileMap.getTile(-1, 20));
        assertEquals(0, TileMap.getTile(0, 24));
    }

    @Test
    public void pixelQueriesTakeFixedPointAndColumnsGoUp() {
        // Pixel y 320 is tile row 20, which is solid at column 0, while y 319 still lies in row
        // 19.
        assertEquals(1, TileMap.getTileAtPixel(5 << 8, 320 << 8));
        assertEquals(0, TileMap.getTileAtPixel(5 << 8, 319 << 8));
        assertEquals(0, TileMap.getTileAtPixel(-1 << 8, 330 << 8));
        // Reads upward from row 20 (325 / 16) of column 50, and a count of 3 gives four tiles.
        assertArrayEquals(new byte[] { 1, 14, 14, 0 }, TileMap.getTileColumn(50 * 16 << 8, 325 << 8, 3));
    }

    @Test
    public void onlySolidAndWallsBlockAndFloorsAreStoodOn() {
        assertEquals(1, TileMap.getBlock(0, 20));
        assertEquals(1, TileMap.getBlock(50, 19));
        assertEquals(0, TileMap.getBlock(30, 18));
        assertEquals(0, TileMap.getBlock(36, 19));
        assertTrue(Actor.isFloorTile(1) && Actor.isFloorTile(8) && Actor.isFloorTile(13));
        assertFalse(Actor.isFloorTile(0) || Actor.isFloorTile(4) || Actor.isFloorTile(2));
    }

    @Test
    public void activationMasksReachTheLowRowsOfATallMap() {
        // The static sizes become a 256 by 1024 map, so the values 600 and 700 lie below stage 0's
        // 384-pixel height.
        TileMap.mapWidth = 256;
        TileMap.mapHeight = 1024;
        assertEquals(1L << 2, ActorManager.computeTileMask(new short[] { 10, 600, 100, 700 }));
        // Restores the stage 0 sizes for the other tests.
        TileMap.loadLevel(0);
    }

    @Test
    public void slopesRiseTheirOwnWay() {
        assertEquals(1, Entity.slopeType(8));
        assertEquals(-1, Entity.slopeType(13));
        assertEquals(0, Entity.slopeType(1));
        // Slope 8 climbs from height 1 at column 0 to 16 at column 15, and slope 13 falls the
        // other way.
        assertEquals(1, Entity.slopeHeight(0, 8));
        assertEquals(16, Entity.slopeHeight(15, 8));
        assertEquals(16, Entity.slopeHeight(0, 13));
        assertEquals(1, Entity.slopeHeight(15, 13));
    }
}
