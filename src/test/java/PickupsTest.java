import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Hashtable;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Coins and dropped equipment: walking over a coin of cell 2 adds its value once, a hit raises a
 * coin's value (1 to 3) and throws it up to fall back, the coins before the walker pay for shop 0's
 * dagger, and the equipment lying in cell 5 (the dagger, the cloud boots) goes into the bag.
 */
public class PickupsTest {

    @BeforeClass
    public static void play() throws Exception {
        Phone.newGame();
    }

    static int money() throws Exception {
        return ((short[]) Phone.get(Phone.get("player"), "stats"))[9];
    }

    @Test
    public void coinsAreTakenOnceAndAHitRaisesTheirValue() throws Exception {
        Phone.room(0, 2);
        int money = money();
        Phone.place(150, 288);
        Thread.sleep(500);
        assertEquals(money + 1, money());
        assertNull(Phone.actor(4));

        Phone.place(140, 288);
        Thread.sleep(300);
        Object coin = Phone.actor(5);
        Phone.key(-5);
        assertEquals(7, Phone.get(coin, "action"));
        Thread.sleep(300);
        boolean down = false;
        for (long end = System.currentTimeMillis() + 3000; !down && System.currentTimeMillis() < end; Thread.sleep(40)) {
            down = (Integer) Phone.get(coin, "posY") >> 8 >= 286;
        }
        assertTrue(down);
        Phone.place((Integer) Phone.get(coin, "posX") >> 8, 288);
        Thread.sleep(500);
        assertEquals(money + 4, money());

        Phone.place(100, 288);
        Thread.sleep(300);
        Phone.place(120, 288);
        Thread.sleep(300);
        assertTrue(money() >= ((short[]) Phone.get(((Object[]) Phone.invoke("GameData", "getShopEquipment", 0))[0], "attrs"))[7]);
    }

    @Test
    public void droppedEquipmentGoesIntoTheBag() throws Exception {
        Phone.room(0, 5);
        int n = ((Hashtable) Phone.get(Phone.get("player"), "equips")).size();
        Phone.place(200, 608);
        Thread.sleep(500);
        assertEquals(n + 1, ((Hashtable) Phone.get(Phone.get("player"), "equips")).size());
        assertNull(Phone.actor(2));
        Phone.place(560, 608);
        Thread.sleep(500);
        boolean boots = false;
        for (Object e : ((Hashtable) Phone.get(Phone.get("player"), "equips")).values()) {
            boots |= "踏云靴".equals(Phone.get(e, "name"));
        }
        assertTrue(boots);
    }
}
