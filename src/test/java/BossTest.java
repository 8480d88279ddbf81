import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The boss of cell 8 shows its red bar at the bottom of the screen; hits shorten the bar by hp per
 * segment, and its death drops coins and runs its death script (the chapter's closing text).
 */
public class BossTest {

    @Test
    public void theBarFollowsTheBossHpAndItsDeathRunsTheScript() throws Exception {
        Phone.newGame();
        Phone.room(0, 8);
        Thread.sleep(300);
        Object boss = Phone.actor(2);
        short[] stats = (short[]) Phone.get(boss, "stats");
        int scale = (Integer) Phone.getStatic("Monster", "healthBarScale");
        assertEquals(Boolean.TRUE, Phone.get("barOn"));
        assertEquals(stats[1] / scale, Phone.get("cooldown"));

        Phone.invoke(boss, "damage", stats[1] / 2, 0);
        assertEquals(stats[0] / scale, Phone.get("cursorY"));

        Phone.invoke(boss, "damage", (int) stats[0], 0);
        assertEquals(0, Phone.get("cursorY"));
        assertTrue(Phone.waitState(5, 5000));
    }
}
