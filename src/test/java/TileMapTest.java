/*
 * Writes a 15 x 20 tile room file once beside the test classes, then checks TileMap's static API:
 * cell index within its chapter, room size, tile lookup by tile coordinates and by 8-bit
 * fixed-point pixel positions, air outside the room, and rectangle fills. Each test calls
 * TileMap.load first because the map lives in static fields that the tests share.
 */
import static org.junit.Assert.*;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.BeforeClass;
import org.junit.Test;

public class TileMapTest {

    /** Cell 33 is chapter 3, index 9, whose levelTable row {1, 1, 22, 1} makes it one screen. */
    private static final int CELL = 33;

    /**
     * Writes a 15 x 20 tile room next to the test classes: solid bottom row, a hazard at
     * column 5 row 18, water at column 3 row 10, air elsewhere.
     */
    @BeforeClass
    public static void putRoomOnClassPath() throws Exception {
        // Tiles are stored row by row with 15 columns, so tile (col, row) sits at row * 15 + col,
        // and row 19 is the bottom row.
        byte[] room = new byte[15 * 20];
        for (int col = 0; col < 15; col++) {
            room[19 * 15 + col] = 1;
        }
        room[18 * 15 + 5] = 10;
        room[10 * 15 + 3] = 2;
        // The room file is written into a bin folder beside the compiled test class.
        File dir = new File(TileMapTest.class.getResource("TileMapTest.class").toURI()).getParentFile();
        File bin = new File(dir, "bin");
        bin.mkdirs();
        FileOutputStream out = new FileOutputStream(new File(bin, "room" + CELL + ".bin"));
        out.write(room);
        out.close();
    }

    @Test
    public void indexIsThePlaceOfTheCellInItsChapter() {
        assertEquals(0, TileMap.indexOf(1));
        assertEquals(0, TileMap.indexOf(9));
        assertEquals(9, TileMap.indexOf(CELL));
    }

    @Test
    public void roomSizeComesFromLevelTable() {
        TileMap.load(CELL);
        // 240 pixels over 15 columns and 320 over 20 rows both give 16-pixel tiles.
        assertEquals(240, TileMap.width);
        assertEquals(320, TileMap.height);
    }

    @Test
    public void tilesAreReadAtTileAndFixedPointPositions() {
        TileMap.load(CELL);
        assertEquals(1, TileMap.tileAt(0, 19));
        assertEquals(10, TileMap.tileAt(5, 18));
        assertEquals(0, TileMap.tileAt(5, 17));
        // pixel (53, 175) lies in column 3, row 10
        assertEquals(2, TileMap.getTile(53 << 8, 175 << 8));
        // Pixel 239 falls in column 239 / 16 = 14 and pixel 304 in row 19, the solid bottom row.
        assertEquals(1, TileMap.getTile(239 << 8, 304 << 8));
    }

    @Test
    public void outsideTheRoomIsAir() {
        TileMap.load(CELL);
        assertEquals(0, TileMap.tileAt(15, 19));
        assertEquals(0, TileMap.tileAt(0, 20));
        // x = -1 is left of column 0, so the lookup reads as air.
        assertEquals(0, TileMap.getTile(-1 << 8, 304 << 8));
    }

    @Test
    public void fillTilesChangesTheCellsTheRectCovers() {
        TileMap.load(CELL);
        // The rectangle {32, 64, 64, 80} covers columns 2 and 3 of row 4, so its right and bottom
        // edges are excluded.
        TileMap.fillTiles(new short[]{32, 64, 64, 80}, (byte) 17);
        assertEquals(17, TileMap.tileAt(2, 4));
        assertEquals(17, TileMap.tileAt(3, 4));
        assertEquals(0, TileMap.tileAt(4, 4));
        assertEquals(0, TileMap.tileAt(2, 5));
        TileMap.fillTiles(new short[]{32, 64, 64, 80}, (byte) 0);
        assertEquals(0, TileMap.tileAt(2, 4));
    }
}
