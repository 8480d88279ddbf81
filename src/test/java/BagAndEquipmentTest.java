/*
 * Drives a running game through the Phone helper to check the menu hub's bag and equipment
 * screens: potions used on the hero or the companion, equipping with a level check, discarding and
 * a blocked unequip. Each test adds items straight through Player methods, opens a hub entry by
 * key presses, moves the cursor by reading GameMenu's static lists, then checks the hero's stats,
 * pouch and equips. One game is shared by all tests, so a test that changes hero state such as
 * diving puts it back.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Hashtable;

import org.junit.Before;
import org.junit.Test;

/** The bag (potions on the hero and the companion) and the equipment screen of the menu hub. */
public class BagAndEquipmentTest {

    private Object hero;
    private short[] stats;
    private int[] pouch;

    @Before
    public void play() throws Exception {
        // The canvas is created only once; later tests reuse the game left by the one before.
        if (Phone.canvas == null) {
            Phone.newGame();
        }
        // Presses -7 at most six times, and only while gameState stays 6, then waits up to ten
        // seconds for state 4, the state every test starts from.
        for (int i = 0; i < 6 && Phone.getInt("gameState") == 6; i++) {
            Phone.key(-7);
        }
        assertTrue(Phone.waitState(4, 10000));
        hero = Phone.get("player");
        stats = (short[]) Phone.get(hero, "stats");
        pouch = (int[]) Phone.get(hero, "pouch");
    }

    private static int menu() throws Exception {
        return (Integer) Phone.getStatic("GameMenu", "currentMenu");
    }

    /** Opens hub entry n (0 bag, 1 equipment) from play. */
    private static void open(int n) throws Exception {
        Phone.key(-6);
        // Assumes entry n is reachable with -4; if gridIndex never equals n the loop does not end.
        while ((Integer) Phone.getStatic("GameMenu", "gridIndex") != n) {
            Phone.key(-4);
        }
        Phone.key(-5);
    }

    /** On the equipment screen's tab row, moves to tab t (0 weapon, 1 armour, 2 accessory) and into its grid. */
    private static void tab(int t) throws Exception {
        while ((Integer) Phone.getStatic("GameMenu", "tabIndex") != t) {
            Phone.key(-4);
        }
        Phone.key(-5);
    }

    /** Moves the grid cursor right onto the cell whose list entry is value. */
    private static void select(String list, int value) throws Exception {
        int[] cells = (int[]) Phone.getStatic("GameMenu", list);
        // Counts one -4 press per cell from index 0, so the cursor must start on the first cell
        // and value must be in the list, or k runs past its end.
        for (int k = 0; cells[k] != value; k++) {
            Phone.key(-4);
        }
    }

    /** Gives the hero a new item of equipment row and returns its id. */
    private int give(int row) throws Exception {
        // Relies on nextEquipId naming the item just added once addEquip returns.
        Phone.invoke(hero, "addEquip", Phone.invoke("GameData", "createItem", row), false, 0, 0);
        return ((Number) Phone.get(hero, "nextEquipId")).intValue();
    }

    @Test
    public void potionHealsTheHeroAndItsEmptySlotClosesUp() throws Exception {
        Phone.invoke(hero, "addPouch", 4, 1, false, 0, 0);
        Phone.invoke(hero, "addPouch", 9, 1, false, 0, 0);
        stats[0] = 10;
        open(0);
        select("bagSlots", 4);
        int[] slots = (int[]) Phone.getStatic("GameMenu", "bagSlots");
        int cell = ((int[]) Phone.getStatic("GameMenu", "navState"))[0];
        // Kept so the check below can see the following slot move down into the emptied one.
        int next = slots[cell + 1];
        Phone.key(-5);
        assertEquals(7, menu());
        Phone.key(-5);
        assertEquals(1, menu());
        // Potion 4 heals 30% of stats[1] with integer division: with stats[1] at 150 the hero goes
        // from 10 to 10 + 45 = 55.
        assertEquals(10 + stats[1] * 30 / 100, stats[0]);
        assertEquals(0, pouch[4]);
        assertEquals(next, slots[cell]);
    }

    @Test
    public void potionOnTheCompanionOrTheNoCompanionNotice() throws Exception {
        Phone.invoke(hero, "dismissPet");
        Phone.invoke(hero, "addPouch", 5, 2, false, 0, 0);
        open(0);
        select("bagSlots", 5);
        Phone.key(-5);
        Phone.key(-4);
        Phone.key(-5);
        // With no companion the potion is not used, so both stay in the pouch.
        assertTrue((Boolean) Phone.getStatic("GameMenu", "noCompanion"));
        assertEquals(2, pouch[5]);
        Phone.key(-5);
        Phone.key(-7);
        Phone.key(-7);
        Phone.key(-7);
        assertTrue(Phone.waitState(4, 3000));
        // The pet is unlocked and spawned in play state, so the potion can now reach it.
        Phone.invoke("Player", "unlockPet", 0);
        assertTrue((Boolean) Phone.invoke(hero, "spawnPet", 0, true, true));
        short[] pet = (short[]) Phone.get(Phone.get(hero, "currentPet"), "stats");
        pet[0] = 1;
        open(0);
        select("bagSlots", 5);
        Phone.key(-5);
        Phone.key(-4);
        Phone.key(-5);
        // Potion 5 heals 60% of the companion's stats[1], and only one potion is spent.
        assertEquals(1 + pet[1] * 60 / 100, pet[0]);
        assertEquals(1, pouch[5]);
    }

    @Test
    public void equipNeedsTheLevelThenRaisesAttack() throws Exception {
        int id = give(4);
        short attack = stats[5];
        // Row 4 needs level 6 (attrs[4]), so level 1 is refused and level 10 passes.
        stats[4] = 1;
        open(1);
        tab(0);
        select("weaponIds", id);
        Phone.key(-5);
        Phone.key(-5);
        assertTrue((Boolean) Phone.getStatic("GameMenu", "levelTooLow"));
        assertFalse(stats[43] == id);
        Phone.key(-5);
        stats[4] = 10;
        Phone.key(-5);
        assertEquals(2, menu());
        assertEquals(id, stats[43]);
        Object gun = ((Hashtable) Phone.get(hero, "equips")).get(String.valueOf(id));
        // BONUS_STATS maps attrs[0] to stats[5], so equipping adds the weapon's attack once.
        assertEquals(attack + ((short[]) Phone.get(gun, "attrs"))[0], stats[5]);
    }

    @Test
    public void discardAsksFirst() throws Exception {
        int id = give(8);
        Hashtable equips = (Hashtable) Phone.get(hero, "equips");
        open(1);
        tab(1);
        select("armorIds", id);
        Phone.key(-5);
        Phone.key(-4);
        Phone.key(-5);
        // The first confirm only asks; the item is removed by the next -5.
        assertTrue((Boolean) Phone.getStatic("GameMenu", "confirmDiscard"));
        assertTrue(equips.containsKey(String.valueOf(id)));
        Phone.key(-5);
        assertFalse(equips.containsKey(String.valueOf(id)));
        assertEquals(2, menu());
    }

    @Test
    public void divingGearStaysOnWhileDiving() throws Exception {
        int id = give(12);
        stats[4] = 10;
        assertTrue((Boolean) Phone.invoke(hero, "equipItem", id));
        hero.getClass().getField("diving").setBoolean(hero, true);
        open(1);
        tab(2);
        select("accessoryIds", id);
        Phone.key(-5);
        Phone.key(-4);
        Phone.key(-5);
        assertTrue((Boolean) Phone.getStatic("GameMenu", "cannotUnequip"));
        assertFalse((Boolean) Phone.getStatic("GameMenu", "confirmDiscard"));
        Phone.key(-5);
        // Reset before asserting so later tests, sharing this hero, do not start out diving.
        hero.getClass().getField("diving").setBoolean(hero, false);
        assertEquals(id, stats[45]);
    }
}
