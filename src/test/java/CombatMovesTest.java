import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Enumeration;
import java.util.Hashtable;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The hero's attacks and the cloud boots, through the keys: a melee swing hurts the walker of
 * cell 2 that touches the blinking hero, a gun spends one shot per press, the shot flies, and
 * the ammo refills; with the boots a press of UP while falling lifts the hero again.
 */
public class CombatMovesTest {

    @BeforeClass
    public static void play() throws Exception {
        Phone.newGame();
    }

    static Object hero() throws Exception {
        return Phone.get("player");
    }

    /** Puts equipment row on the hero as the bag's equip item does. */
    static void equip(int row) throws Exception {
        ((short[]) Phone.get(hero(), "stats"))[4] = 10;
        Object item = Phone.invoke("GameData", "createItem", 0, row, false);
        Phone.invoke(hero(), "addEquip", item, false, 0, 0);
        Hashtable equips = (Hashtable) Phone.get(hero(), "equips");
        for (Enumeration e = equips.keys(); e.hasMoreElements(); ) {
            String id = (String) e.nextElement();
            if (equips.get(id) == item) {
                assertEquals(Boolean.TRUE, Phone.invoke(hero(), "equipItem", Integer.parseInt(id)));
            }
        }
    }

    static int shots() throws Exception {
        return (Integer) Phone.get(hero(), "shotsLeft");
    }

    /** Hit once, the hero blinks: the walker's touch neither hurts nor pushes him out of reach. */
    @Test
    public void meleeSwingHurtsTheWalkerThatTouchesTheBlinkingHero() throws Exception {
        Phone.room(0, 2);
        Phone.place(372, 288);
        Thread.sleep(300);
        Object walker = Phone.actor(3);
        Phone.invoke(hero(), "damage", 1, 0);
        Thread.sleep(500);
        int x = (Integer) Phone.get(hero(), "posX") >> 8;
        Phone.invoke(walker, "setPos", (short) (x + 12), (short) 288);
        Thread.sleep(150);
        assertEquals(x, (Integer) Phone.get(hero(), "posX") >> 8);
        short hp = ((short[]) Phone.get(walker, "stats"))[0];
        Phone.key(-5);
        assertTrue(((short[]) Phone.get(walker, "stats"))[0] < hp);
    }

    @Test
    public void aGunSpendsOneShotPerPressAndRefills() throws Exception {
        Phone.room(0, 1);
        Phone.place(48, 288);
        equip(3);
        int full = shots();
        Phone.key(-5);
        assertEquals(full - 1, shots());
        while (shots() > 0) {
            Phone.key(-5);
            Thread.sleep(200);
        }
        Thread.sleep(100 * ((short[]) Phone.get(hero(), "stats"))[32]);
        assertEquals(full, shots());
    }

    @Test
    public void cloudBootsLiftTheHeroAgainInTheAir() throws Exception {
        Phone.room(0, 2);
        Phone.place(300, 288);
        equip(11);
        Phone.key(-1);
        while ((Integer) Phone.get(hero(), "velY") < 0) {
            Thread.sleep(20);
        }
        Phone.key(-1);
        assertTrue((Integer) Phone.get(hero(), "velY") < 0);
    }
}
