/*
 * Exercises Character on its own: flag words chosen by the top bits of a mask, hit boxes derived
 * from position and facing, damage clamped at zero, and tile physics in a hand-made room. The
 * @BeforeClass step writes room43.bin before either physics test calls TileMap.load(CELL), so
 * those tests rely on that order. Character.onGround and Character.wallHit are static and shared
 * by every Character, so the physics tests read them right after each applyPhysics step.
 */
import static org.junit.Assert.*;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Characters here have no sprite (spriteId -1), so their box is set by hand and Game is never
 * touched.
 */
public class CharacterTest {

    /** Cell 43 is chapter 3, index 19, whose levelTable row {1, 1, 12, 8} makes it one screen. */
    private static final int CELL = 43;

    /** A 15 x 20 tile room: solid floor on row 19 (y 304) and a wall in column 10 (x 160..175). */
    @BeforeClass
    public static void putRoomOnClassPath() throws Exception {
        // The grid is row-major with index row * 15 + col, and a byte of 1 marks a solid tile.
        byte[] room = new byte[15 * 20];
        for (int col = 0; col < 15; col++) {
            room[19 * 15 + col] = 1;
        }
        for (int row = 0; row < 19; row++) {
            room[row * 15 + 10] = 1;
        }
        // The file goes into a bin directory beside the compiled CharacterTest.class, under the
        // same class-path root as the test; mkdirs does nothing when the directory already exists.
        File dir = new File(CharacterTest.class.getResource("CharacterTest.class").toURI()).getParentFile();
        File bin = new File(dir, "bin");
        bin.mkdirs();
        FileOutputStream out = new FileOutputStream(new File(bin, "room" + CELL + ".bin"));
        out.write(room);
        out.close();
    }

    /** A 16 x 32 body standing at pixel (x, y). */
    private static Character body(int x, int y) {
        Character c = new Character();
        // box holds the left, top and right offsets from the feet; box[3] is left as constructed,
        // and getRect below gives a bottom of 200 for y 200.
        c.box[0] = -8;
        c.box[1] = -32;
        c.box[2] = 8;
        // Positions are 8.8 fixed point: pixels shifted left by 8.
        c.posX = x << 8;
        c.posY = y << 8;
        return c;
    }

    @Test
    public void prefixPicksTheFlagWord() {
        Character c = new Character();
        // 0x40 in the top byte sends the low bits to flags, while 0x80 or no prefix sends them to
        // status: flags ends as 0x00100000 and status as 8 | 2 = 0xA.
        c.setFlag(0x40100000);
        c.setFlag(0x80000008);
        c.setFlag(2);
        assertEquals(0x00100000, c.flags);
        assertEquals(0x0000000A, c.status);
        assertTrue(c.hasFlag(0x40100000));
        // Bit 8 is in status, not flags, so the 0x40 prefix misses it.
        assertFalse(c.hasFlag(0x40000008));
        assertTrue(c.hasFlag(0x8000000A));
        c.clearFlag(0x80000002);
        assertFalse(c.hasFlag(2));
        assertTrue(c.hasFlag(0x80000008));
    }

    @Test
    public void boxesFollowPositionAndFacing() {
        Character a = body(100, 200);
        Character b = body(110, 200);
        short[] r = new short[4];
        a.getRect(1, r);
        assertArrayEquals(new short[]{92, 168, 108, 200}, r);
        assertTrue(a.overlaps(b));
        assertTrue(a.isFacing(b));
        a.turnAround();
        assertEquals(-1, a.facing());
        assertFalse(a.isFacing(b));
        // At x 116, b spans 108..124 and a spans 92..108: edges that only meet at 108 do not count
        // as overlap.
        b.posX = 116 << 8;
        assertFalse(a.overlaps(b));
        // no attack box on this frame
        assertFalse(a.attackHits(b));
    }

    @Test
    public void hurtStopsAtDeath() {
        Character c = new Character();
        c.stats[1] = 10;
        c.stats[0] = 10;
        // 6 of 10 hp leaves 4 and sets the 0x40100000 flag; the next 6 clamps hp at 0 instead of
        // reaching -2, and a dead character refuses more damage with false.
        assertTrue(c.damage(6, 0));
        assertTrue(c.hasFlag(0x40100000));
        assertTrue(c.damage(6, 1));
        assertEquals(0, c.stats[0]);
        assertFalse(c.damage(1, 0));
    }

    @Test
    public void fallingBodyLandsOnTheFloor() {
        TileMap.load(CELL);
        Character c = body(40, 250);
        // The body falls 4 px in the first step and 1 px faster each step after, from y 250 (4 + 5
        // + ... + 10 = 49 reaches 299 after 7 steps), so it lands near the 8th step at the floor
        // row's top, 304; 40 steps is ample.
        c.velY = 4 << 8;
        c.accY = 1 << 8;
        for (int i = 0; i < 40 && !Character.onGround; i++) {
            c.applyPhysics();
        }
        assertTrue(Character.onGround);
        assertEquals(304 << 8, c.posY);
        assertEquals(0, c.velY);
    }

    @Test
    public void walkingBodyStopsAtTheWall() {
        TileMap.load(CELL);
        Character c = body(130, 304);
        // At 3 px per step from x 130, the right box edge x + 8 meets the wall at 160, so posX
        // ends at 152 instead of 190 (130 + 60).
        c.velX = 3 << 8;
        boolean hit = false;
        for (int i = 0; i < 20; i++) {
            c.applyPhysics();
            // wallHit is OR-ed over the steps because it is read after each step rather than once
            // at the end.
            hit |= Character.wallHit;
        }
        assertTrue(hit);
        assertEquals(152 << 8, c.posX);
        assertEquals(0, c.velX);
        assertTrue(Character.onGround);
    }
}
