import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Each chapter's boss shows its red bar at the bottom of the screen as it appears, in the chapter
 * where Monster gives its class the bar (class 5 in chapter 1, 17 in 2, 13 in 3, 9 and 12 in 4, 13
 * and 17 in 5); on chapter 1's, hits shorten the bar by hp per segment, and its death drops coins
 * and runs its death script (the chapter's closing text).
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
        short[] at = (short[]) Phone.get("actorY");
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
}
