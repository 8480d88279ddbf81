/*
 * Unit tests on Player and GameData that check item bonuses through the Player's stats array. Each
 * item is built with GameData.createItem and given to a fresh Player by give(). The stats are read
 * before and after equipItem, enchant and throwEquip, so each test checks the exact amount added
 * and that the same amount is taken off again. The remaining tests walk the static tables (shop
 * groups, drop rates, item definitions, attack actions) and check that every index they hold falls
 * inside the table it points into.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class GameDataTest {

    /** A player at level 10 with nothing worn, holding item; returns the id the item got. */
    private static int give(Player p, GameData item) {
        // Level 10 lets equipItem's level check pass for the items used here. Slots 43 to 45 are
        // set to -1, the value the armour test expects slot 44 to return to after throwEquip.
        p.stats[4] = 10;
        p.stats[43] = -1;
        p.stats[44] = -1;
        p.stats[45] = -1;
        p.addEquip(item, false, 0, 0);
        return p.nextEquipId;
    }

    @Test
    public void equipAddsBonusesAndUnequipTakesThemOff() {
        Player p = new Player();
        GameData armour = GameData.createItem(9);
        int id = give(p, armour);
        // Defence is read before equipping, so the test checks the rise by exactly armour.attrs[1]
        // and its full removal, not a fixed number.
        short defence = p.stats[20];
        assertTrue(p.equipItem(id));
        assertEquals(defence + armour.attrs[1], p.stats[20]);
        p.throwEquip(id);
        assertEquals(defence, p.stats[20]);
        assertEquals(-1, p.stats[44]);
    }

    @Test
    public void equipFailsBelowTheItemLevel() {
        Player p = new Player();
        GameData gun = GameData.createItem(4);
        int id = give(p, gun);
        // One level below the item's own level is the nearest failing case, and only equipItem's
        // false return is checked.
        p.stats[4] = (short) (gun.getLevel() - 1);
        assertTrue(!p.equipItem(id));
    }

    @Test
    public void inlayRaisesTheBonusThatUnequipTakesOff() {
        Player p = new Player();
        GameData sword = GameData.createItem(1);
        int id = give(p, sword);
        short attack = p.stats[5];
        p.equipItem(id);
        // The expected attack is read after enchant(sword, 4). It therefore checks that the raised
        // attrs[0] is what counts while worn: gemLevels[4] goes from 0 to 1, stats[14] to 2, and
        // throwEquip must take off the raised value and bring stats[14] back to 0.
        p.enchant(sword, 4);
        assertEquals(attack + sword.attrs[0], p.stats[5]);
        assertEquals(1, sword.gemLevels[4]);
        assertEquals(2, p.stats[14]);
        p.throwEquip(id);
        assertEquals(attack, p.stats[5]);
        assertEquals(0, p.stats[14]);
    }

    @Test
    public void eachShopListHoldsItsTabsGoods() {
        // Each shop's groupTabs entry picks its getter. Equipment shops need a non-empty list.
        // Potion and gem lists hold ids that must index POUCH_ITEMS and KEY_ITEMS, and a tab other
        // than these three fails the TAB_GEM assertion.
        for (int shop = 0; shop < GameData.groupTabs.length; ++shop) {
            if (GameData.groupTabs[shop] == GameMenu.TAB_EQUIPMENT) {
                assertTrue(GameData.getShopEquipment(shop).length > 0);
            } else if (GameData.groupTabs[shop] == GameMenu.TAB_POTION) {
                int[] potions = GameData.getShopGoods(shop);
                assertTrue(potions.length > 0);
                for (int i = 0; i < potions.length; ++i) {
                    assertTrue(potions[i] < GameData.POUCH_ITEMS.length);
                }
            } else {
                assertEquals(GameMenu.TAB_GEM, GameData.groupTabs[shop]);
                int[] gems = GameData.getShopGoods(shop);
                assertTrue(gems.length > 0);
                for (int i = 0; i < gems.length; ++i) {
                    assertTrue(gems[i] < GameData.KEY_ITEMS.length);
                }
            }
        }
    }

    @Test
    public void dropRatesAreWithinTheirTables() {
        assertEquals(GameData.POUCH_ITEMS.length, GameData.potionRates.length);
        assertEquals(GameData.KEY_ITEMS.length, GameData.gemRates.length);
        for (int id = 0; id < GameData.itemDefs.length; ++id) {
            // The test requires index attrs[12] * 2 + 1 to lie inside qualityColors, so attrs[12]
            // = 2 needs at least 6 colours.
            int rate = GameData.itemDefs[id][22][0];
            assertTrue(rate >= 0 && rate <= 1000);
            GameData item = GameData.createItem(id);
            assertTrue(item.getType() >= 0 && item.getType() <= 4);
            assertTrue(item.attrs[12] * 2 + 1 < GameData.qualityColors.length);
        }
    }

    @Test
    public void eachShotFollowsThePoseItReturnsTo() {
        // Style 0 is not checked. For every other style, the first two entries must be one past
        // ACTIONS[0][0] and the third one past ACTIONS[4][0].
        for (int style = 1; style < GameMenuKeys.ATTACK_ACTIONS.length; ++style) {
            assertEquals(GameMenuKeys.ACTIONS[0][0], GameMenuKeys.ATTACK_ACTIONS[style][0] - 1);
            assertEquals(GameMenuKeys.ACTIONS[0][0], GameMenuKeys.ATTACK_ACTIONS[style][1] - 1);
            assertEquals(GameMenuKeys.ACTIONS[4][0], GameMenuKeys.ATTACK_ACTIONS[style][2] - 1);
        }
    }
}
