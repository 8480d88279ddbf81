import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The pool of cell 4: a leap over its rim lands the hero floating on the surface; DOWN without
 * diving gear only dips while held; forward swims; with the gear DOWN dives to the bottom.
 */
public class WaterTest {

    @BeforeClass
    public static void play() throws Exception {
        Phone.newGame();
    }

    static int get(String field) throws Exception {
        return (Integer) Phone.get(Phone.get("player"), field);
    }

    @Test
    public void floatSwimDipAndDive() throws Exception {
        Phone.room(0, 4);
        Phone.place(270, 288);
        Thread.sleep(200);
        Phone.key(51);
        Thread.sleep(2500);
        assertEquals(49, get("state"));
        assertEquals(240, get("posY") >> 8);
        Phone.call("keyPressed", -2);
        Thread.sleep(600);
        assertEquals(43, get("action"));
        Phone.call("keyReleased", -2);
        Thread.sleep(200);
        assertEquals(40, get("action"));
        int x = get("posX");
        Phone.call("keyPressed", -4);
        Thread.sleep(500);
        Phone.call("keyReleased", -4);
        assertTrue(get("posX") > x);
        assertEquals(240, get("posY") >> 8);
        CombatMovesTest.equip(12);
        Phone.key(-2);
        Thread.sleep(1500);
        assertEquals(Boolean.TRUE, Phone.get(Phone.get("player"), "diving"));
        assertEquals(288, get("posY") >> 8);
    }
}
