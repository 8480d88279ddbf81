/*
 * Drives the shop and gem-inlay menus that NPC scripts open, by running an NPC's script directly
 * and then pressing keys. It checks the hero's stats, equipment table and gem counts after each
 * step. All tests share one running game and its hero, so each writes the stats it needs and
 * closes its menus until the game is back in state 4.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Hashtable;

import org.junit.Before;
import org.junit.Test;

/** The shops and the gem inlay that the NPCs of the first room open (script op 16, var 0 and 1). */
public class ShopAndInlayTest {

    private Object hero;
    private short[] stats;

    @Before
    public void play() throws Exception {
        // A new game starts only if nothing in this JVM has started the phone yet; otherwise the
        // running game is reused as it stands.
        if (Phone.canvas == null) {
            Phone.newGame();
        }
        assertTrue(Phone.waitState(4, 10000));
        hero = Phone.get("player");
        stats = (short[]) Phone.get(hero, "stats");
    }

    private static int menu() throws Exception {
        return (Integer) Phone.getStatic("GameMenu", "currentMenu");
    }

    private static boolean flag(String name) throws Exception {
        return (Boolean) Phone.getStatic("GameMenu", name);
    }

    /** Runs the script of the NPC standing at x (as talking to it does) and answers its line. */
    private static void talk(int x) throws Exception {
        for (Object a : (Object[]) Phone.get("actors")) {
            if (a != null && ((Number) Phone.get(a, "posX")).intValue() >> 8 == x) {
                // The actor is matched by its pixel x (posX >> 8), and its first script runs as a
                // talk would start it; the loop stops at the first match.
                Phone.call("startScript", a, ((byte[][]) Phone.get(a, "scriptMeta"))[0]);
                break;
            }
        }
        assertTrue(Phone.waitState(5, 3000));
        Phone.key(-5);
        assertTrue(Phone.waitState(6, 3000));
    }

    /** Moves the grid cursor onto cell k. */
    private static void cell(int k) throws Exception {
        // navState[0] holds the cursor's cell, which right presses raise and left presses lower,
        // so these loops step until it equals k.
        while (((int[]) Phone.getStatic("GameMenu", "navState"))[0] < k) {
            Phone.key(-4);
        }
        while (((int[]) Phone.getStatic("GameMenu", "navState"))[0] > k) {
            Phone.key(-3);
        }
    }

    @Test
    public void buySellAtHalfPriceAndLeaveBackToTheScript() throws Exception {
        // With 100 coins in stats[9], the item in cell 2 costs more than that, so the buy raises
        // notEnoughMoney and leaves the money at 100.
        stats[9] = 100;
        talk(224);
        assertEquals(8, menu());
        Phone.key(-5);
        cell(2);
        Phone.key(-5);
        Phone.key(-5);
        assertTrue(flag("notEnoughMoney"));
        assertEquals(100, stats[9]);
        Phone.key(-5);
        Phone.key(-7);
        cell(0);
        short weapons = stats[47];
        // Setting stats[47] to 52, the bag list's length, makes the bag count as full, so the buy
        // is refused with bagFull; the real count is restored before the next buy.
        stats[47] = 52;
        Phone.key(-5);
        Phone.key(-5);
        assertTrue(flag("bagFull"));
        assertEquals(100, stats[9]);
        Phone.key(-5);
        stats[47] = weapons;
        Phone.key(-5);
        int id = ((Number) Phone.get(hero, "nextEquipId")).intValue();
        Hashtable equips = (Hashtable) Phone.get(hero, "equips");
        short price = ((short[]) Phone.get(equips.get(String.valueOf(id)), "attrs"))[7];
        assertEquals(100 - price, stats[9]);

        // Switches to the sell grid, finds the bought id's position in weaponIds and sells it for
        // half its attrs[7] price, rounded down by integer division: a price of 31 gives back 15.
        Phone.key(-7);
        Phone.key(-4);
        Phone.key(-5);
        int[] ids = (int[]) Phone.getStatic("GameMenu", "weaponIds");
        int k = 0;
        while (ids[k] != id) {
            k++;
        }
        cell(k);
        Phone.key(-5);
        Phone.key(-5);
        assertTrue(flag("confirmSell"));
        Phone.key(-5);
        assertFalse(equips.containsKey(String.valueOf(id)));
        assertEquals(100 - price + price / 2, stats[9]);

        Phone.key(-7);
        Phone.key(-7);
        // Leaving may pass through state 13 on the way back to 4, so either state is accepted
        // before waiting for 4.
        assertTrue(Phone.waitState(13, 2000) || Phone.getInt("gameState") == 4);
        assertTrue(Phone.waitState(4, 3000));
    }

    @Test
    public void theOtherShopsBetweenTheVillagersOpenTheirGoods() throws Exception {
        for (int shop = 1; shop <= 3; shop++) {
            talk(64 + 64 * shop);
            assertEquals(8, menu());
            assertEquals(shop, Phone.getStatic("GameMenu", "shopId"));
            if (shop == 2) {
                // The sell grid counts 156 cells, the bag list 52: a cell past it sells nothing.
                Phone.key(-4);
                Phone.key(-5);
                ((int[]) Phone.getStatic("GameMenu", "navState"))[0] = 60;
                Phone.invoke("GameMenu", "updateShopGrid");
                Phone.key(-7);
            }
            Phone.key(-7);
            assertTrue(Phone.waitState(4, 3000));
        }
    }

    @Test
    public void inlayIntoTheWornItemRaisesItsBonus() throws Exception {
        Phone.invoke(hero, "addEquip", Phone.invoke("GameData", "createItem", 1), false, 0, 0);
        int id = ((Number) Phone.get(hero, "nextEquipId")).intValue();
        stats[4] = 10;
        assertTrue((Boolean) Phone.invoke(hero, "equipItem", id));
        short[] attrs = (short[]) Phone.get(((Hashtable) Phone.get(hero, "equips")).get(String.valueOf(id)), "attrs");
        short attack = stats[5];
        short bonus = attrs[0];
        int[] gems = (int[]) Phone.get(hero, "pouch2");
        // addKey puts gems of kind 2 into pouch2, and held records their count so that the single
        // gem spent can be checked.
        Phone.invoke(hero, "addKey", 2, 2, false, 0, 0);
        int held = gems[2];
        talk(288);
        assertEquals(11, menu());
        Phone.key(-5);
        int[] slots = (int[]) Phone.getStatic("GameMenu", "gemSlots");
        int k = 0;
        while (slots[k] != 2) {
            k++;
        }
        cell(k);
        Phone.key(-5);
        assertEquals(12, menu());
        // Confirming in menu 12 returns to menu 11, adds 4 to both stats[5] and the worn item's
        // attrs[0], sets attrs[35] to 1 and spends one gem.
        Phone.key(-5);
        assertEquals(11, menu());
        assertEquals(attack + 4, stats[5]);
        assertEquals(bonus + 4, attrs[0]);
        assertEquals(1, attrs[35]);
        assertEquals(held - 1, gems[2]);

        // Inlaying the same gem again raises showNoEquipHint and leaves the gem count unchanged;
        // the three right soft presses close the menus.
        Phone.key(-7);
        Phone.key(-4);
        Phone.key(-4);
        Phone.key(-5);
        cell(k);
        Phone.key(-5);
        Phone.key(-5);
        assertTrue(flag("showNoEquipHint"));
        assertEquals(held - 1, gems[2]);
        Phone.key(-5);
        Phone.key(-7);
        Phone.key(-7);
        Phone.key(-7);
        assertTrue(Phone.waitState(4, 3000));
    }
}
