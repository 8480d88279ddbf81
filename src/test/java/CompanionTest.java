/*
 * Drives one long scenario on a fresh game in the order the companion's life needs: join, follow,
 * shoot, change room, swim and dive, then leave. Each stage waits by sleeping or polling, so later
 * assertions depend on the earlier stages having passed. The helpers read the hero's currentPet
 * and walk the live actor list.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The companion: talking to the fifth villager of cell 1 makes 胖子 join; it walks after the hero,
 * shoots when the hero attacks, comes through an exit (to cell 4), lands on the water there and
 * dives after a diving hero, and leaves when a link with a negative id comes.
 */
public class CompanionTest {

    static Object hero() throws Exception {
        return Phone.get("player");
    }

    static Object pet() throws Exception {
        return Phone.get(hero(), "currentPet");
    }

    static int shots(int action) throws Exception {
        int n = 0;
        int[] next = (int[]) Phone.get("nextLinks");
        // Follows the actor list from headIndex through nextLinks until a negative index, counting
        // class-54 actors in the given action; the shot check asks for action 20.
        for (int i = Phone.getInt("headIndex"); i >= 0; i = next[i]) {
            Object a = ((Object[]) Phone.get("actors"))[i];
            n += (Integer) Phone.get(a, "classId") == 54 && (Integer) Phone.get(a, "action") == action ? 1 : 0;
        }
        return n;
    }

    @Test
    public void joinsFollowsFightsDivesAndLeaves() throws Exception {
        Phone.newGame();
        Phone.place(340, 288);
        Thread.sleep(200);
        Phone.key(-5);
        // The first fire starts the talk; after that, whenever a dialog (state 5) shows, fire
        // answers it, for up to 20 s, until the hero has a pet.
        for (long end = System.currentTimeMillis() + 20000; pet() == null && System.currentTimeMillis() < end; ) {
            if (Phone.getInt("gameState") == 5) {
                Phone.key(-5);
            } else {
                Thread.sleep(100);
            }
        }
        assertNotNull(pet());
        Thread.sleep(300);
        assertEquals("\u80d6\u5b50", Phone.get(pet(), "title"));

        // The hero moves 110 px right, and within 1.5 s the pet must have moved more than 30 px
        // after him.
        Phone.place(450, 288);
        int x = (Integer) Phone.get(pet(), "posX") >> 8;
        Thread.sleep(1500);
        assertTrue((Integer) Phone.get(pet(), "posX") >> 8 > x + 30);

        Phone.key(-5);
        assertTrue(shots(20) > 0);

        // The pet goes to Player.savePet before the direct scene change to cell 4; the wait for
        // state 4 is not asserted, so the non-null check after it confirms that the companion came
        // along.
        Phone.invoke("Player", "savePet", pet());
        Phone.call("enterSceneC", 4, 0, 0, 0, false);
        Thread.sleep(300);
        Phone.waitState(4, 10000);
        assertNotNull(pet());
        // Item row 12 is created and equipped as id 0; the pet, placed 20 px left of the hero,
        // must settle in action 14 at y 240, then sink below 250 after the hero presses DOWN (-2).
        Phone.invoke(hero(), "addEquip", Phone.invoke("GameData", "createItem", 0, 12, false), false, 0, 0);
        Phone.invoke(hero(), "equipItem", 0);
        Phone.place(440, 200);
        Phone.invoke(pet(), "setPos", (short) 420, (short) 200);
        Thread.sleep(1500);
        assertEquals(14, Phone.get(pet(), "action"));
        assertEquals(240 << 8, Phone.get(pet(), "posY"));
        Phone.key(-2);
        Thread.sleep(2500);
        assertTrue((Integer) Phone.get(pet(), "posY") > 250 << 8);

        // A class-63 actor with params[0] set to -1 right after it spawns is the link with a
        // negative id; within 500 ms the hero's pet is gone.
        Object link = Phone.invoke("Character", "spawn", 63, 14, 400 << 8, 288 << 8, false);
        ((int[]) Phone.get(link, "params"))[0] = -1;
        Thread.sleep(500);
        assertNull(pet());
    }
}
