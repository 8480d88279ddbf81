import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Each chapter's boss shows its red bar at the bottom of the screen as it appears, in the chapter
 * where Monster gives its class the bar (class 5 in chapter 1, 17 in 2, 13 in 3, 9 and 12 in 4, 13
 * and 17 in 5); on chapter 1's, hits shorten the bar by hp per segment, and its death drops coins
 * and runs its death script (the chapter's closing text). Chapter 1's boss charges a hero it
 * sees, and stops and turns once he is 100 px behind the charge; class 13 patrols its range rect
 * (32 px wide) between its attacks, turning back at its edges.
 */
public class BossTest {

    @BeforeClass
    public static void play() throws Exception {
        Phone.newGame();
    }

    /** Enters the cell, puts the hero 60 px before its record of the class and returns that actor. */
    private static Object boss(int chapter, int cell, int classId) throws Exception {
        Phone.room(chapter, cell);
        short[] words = (short[]) Phone.get("actorRect2");
        short[] at = (short[]) Phone.get("actorOffsets");
        int r = 0;
        while (words[at[r]] != classId) {
            r++;
        }
        Phone.place(words[at[r] + 8] - 60, words[at[r] + 9]);
        Thread.sleep(400);
        return Phone.actor(r);
    }

    /** The bar is shown with one segment per scale hp of the boss's full hp; returns the scale. */
    private static int barShown(Object boss) throws Exception {
        int scale = (Integer) Phone.getStatic("Monster", "healthBarScale");
        assertEquals(Boolean.TRUE, Phone.get("barOn"));
        assertEquals(((short[]) Phone.get(boss, "stats"))[1] / scale, Phone.get("cooldown"));
        return scale;
    }

    @Test
    public void theBarFollowsTheBossHpAndItsDeathRunsTheScript() throws Exception {
        Object boss = boss(0, 8, 5);
        short[] stats = (short[]) Phone.get(boss, "stats");
        int scale = barShown(boss);

        Phone.invoke(boss, "damage", stats[1] / 2, 0);
        assertEquals(stats[0] / scale, Phone.get("cursorY"));

        Phone.invoke(boss, "damage", (int) stats[0], 0);
        assertEquals(0, Phone.get("cursorY"));
        assertTrue(Phone.waitState(5, 5000));
    }

    @Test
    public void theOtherChaptersBossesShowTheirBars() throws Exception {
        int[][] bosses = {{1, 21, 17}, {2, 23, 13}, {3, 38, 9}, {3, 50, 12}, {4, 62, 13}, {4, 69, 17}};
        for (int[] b : bosses) {
            barShown(boss(b[0], b[1], b[2]));
        }
    }

    @Test
    public void theBruteChargesAndTurnsToAHeroFarBehindIt() throws Exception {
        Object boss = boss(0, 8, 5);
        int x = (Integer) Phone.get(boss, "posX") >> 8;
        Phone.place(x - 90, 288);
        assertTrue(waitFor(boss, 1, 3000));
        int charged = x;
        for (long end = System.currentTimeMillis() + 2000; charged > x - 8 && System.currentTimeMillis() < end; Thread.sleep(10)) {
            charged = (Integer) Phone.get(boss, "posX") >> 8;
        }
        assertTrue(charged <= x - 8);
        assertEquals(1, Phone.get(boss, "state"));
        Phone.place(charged + 150, 288);
        assertTrue(waitFor(boss, 0, 3000));
        assertEquals(1, Phone.invoke(boss, "facing"));
        assertEquals(0, Phone.get(boss, "velX"));
    }

    @Test
    public void theLungePatrolsItsRangeBetweenAttacks() throws Exception {
        Object boss = boss(4, 62, 13);
        int x = (Integer) Phone.get(boss, "posX") >> 8;
        short[] hero = (short[]) Phone.get(Phone.get("player"), "stats");
        hero[0] = hero[1] = 30000;   // its shots would kill a hero of level 1
        assertTrue(waitFor(boss, 1, 8000));
        Phone.place(x - 170, 288);
        assertTrue(waitFor(boss, 0, 3000));
        int min = x, max = x;
        for (long end = System.currentTimeMillis() + 4000; System.currentTimeMillis() < end; Thread.sleep(10)) {
            int at = (Integer) Phone.get(boss, "posX") >> 8;
            min = Math.min(min, at);
            max = Math.max(max, at);
        }
        assertTrue(min < x - 12 && max > x + 12);
        assertTrue(min >= x - 18 && max <= x + 18);
    }

    private static boolean waitFor(Object boss, int phase, long ms) throws Exception {
        for (long end = System.currentTimeMillis() + ms; System.currentTimeMillis() < end; Thread.sleep(20)) {
            if ((Integer) Phone.get(boss, "state") == phase) {
                return true;
            }
        }
        return false;
    }
}
