import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The monsters of chapter 1: the walker of cell 2 is thrown back and shows the damage when hit,
 * runs at the hero and bites, shows its name and bar after '*', and dies into coins without coming
 * back, and a hero who strikes it as it comes wins that first fight unhurt, as its bite reaches
 * less far than the hero's strike; the flyer of cell 7 dives at the hero, the shooter's shots
 * hurt, and a shot-down bee falls.
 */
public class MonstersTest {

    @BeforeClass
    public static void play() throws Exception {
        Phone.newGame();
    }

    static short[] stats(Object actor) throws Exception {
        return (short[]) Phone.get(actor, "stats");
    }

    static int x(Object actor) throws Exception {
        return (Integer) Phone.get(actor, "posX") >> 8;
    }

    /** Waits up to ms for the hero's hp to drop below full. */
    static boolean heroHurt(long ms) throws Exception {
        for (long end = System.currentTimeMillis() + ms; System.currentTimeMillis() < end; Thread.sleep(40)) {
            if (stats(Phone.get("player"))[0] < stats(Phone.get("player"))[1]) {
                return true;
            }
        }
        return false;
    }

    /** Active actors of the class. */
    static int count(int classId) throws Exception {
        int n = 0;
        int[] next = (int[]) Phone.get("nextLinks");
        for (int i = Phone.getInt("headIndex"); i >= 0; i = next[i]) {
            n += (Integer) Phone.get(((Object[]) Phone.get("actors"))[i], "classId") == classId ? 1 : 0;
        }
        return n;
    }

    @Before
    public void heal() throws Exception {
        stats(Phone.get("player"))[0] = stats(Phone.get("player"))[1];
    }

    @Test
    public void theWalkerIsThrownBackBitesShowsItsBarAndDiesIntoCoins() throws Exception {
        Phone.room(0, 2);
        Phone.place(372, 288);
        Thread.sleep(300);
        Object wolf = Phone.actor(3);
        Phone.invoke(wolf, "setPos", (short) 400, (short) 288);
        short hp = stats(wolf)[0];
        Phone.call("keyPressed", -5);
        int back = 0;
        for (long end = System.currentTimeMillis() + 600; System.currentTimeMillis() < end; Thread.sleep(20)) {
            back = Math.max(back, x(wolf) - 400);
        }
        Phone.call("keyReleased", -5);
        assertTrue(stats(wolf)[0] < hp);
        assertEquals(hp - stats(wolf)[0], Phone.get(wolf, "shownDamage"));
        assertTrue("thrown back " + back, back >= 8);

        assertTrue(heroHurt(4000));

        assertEquals(Boolean.FALSE, Phone.get("showHud"));
        Phone.key(42);
        assertEquals(Boolean.TRUE, Phone.get("showHud"));

        int coins = count(60);
        // Monster.die drops stats[25] / 2 to stats[25] coins, 0 or 1 at level 1: 2 make it at least one.
        stats(wolf)[25] = 2;
        Phone.invoke(wolf, "damage", (int) stats(wolf)[0], 0);
        assertTrue(count(60) > coins);
        Thread.sleep(1500);
        assertNull(Phone.actor(3));
    }

    @Test
    public void strikingTheComingWalkerWinsTheFirstFight() throws Exception {
        Phone.room(0, 2);
        Phone.place(300, 288);
        Thread.sleep(300);
        Object hero = Phone.get("player");
        Object wolf = Phone.actor(3);
        for (long end = System.currentTimeMillis() + 30000; stats(wolf)[0] > 0 && System.currentTimeMillis() < end; Thread.sleep(20)) {
            if (x(wolf) > x(hero) && x(wolf) - x(hero) < 42) {
                Phone.key(-5);
            }
        }
        assertEquals(0, Math.max(0, stats(wolf)[0]));
        assertEquals(stats(hero)[1], stats(hero)[0]);
    }

    @Test
    public void theFlyerDivesAtTheHero() throws Exception {
        Phone.room(0, 7);
        Phone.place(250, 608);
        assertTrue(heroHurt(5000));
    }

    @Test
    public void theShootersShotsHurt() throws Exception {
        Phone.room(0, 7);
        Phone.place(980, 608);
        Thread.sleep(300);
        Phone.invoke(Phone.actor(5), "setPos", (short) 1000, (short) 540);
        boolean shot = false;
        for (long end = System.currentTimeMillis() + 5000; !shot && System.currentTimeMillis() < end; Thread.sleep(40)) {
            shot = count(54) > 0;
        }
        assertTrue(shot);
        assertTrue(heroHurt(3000));
    }

    @Test
    public void aShotDownBeeFalls() throws Exception {
        Phone.room(0, 3);
        Phone.place(540, 288);
        Object bee = Phone.invoke("Character", "spawn", 2, 0, 500 << 8, 150 << 8, false);
        stats(bee)[4] = 1;
        Phone.invoke(bee, "init");
        Thread.sleep(200);
        Phone.invoke(bee, "damage", 5, 0);
        Thread.sleep(300);
        int y = (Integer) Phone.get(bee, "posY");
        Thread.sleep(300);
        assertTrue((Integer) Phone.get(bee, "posY") > y);
    }
}
