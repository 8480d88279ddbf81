import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import org.junit.Test;

/**
 * The generated data (tools/datagen.py) loads through the game's own loaders for every cell, every
 * monster has a drop that Monster.die can roll (chapter 1's give potions, gems and equipment), and
 * a new game puts the hero on the floor of the first room.
 */
public class DataLoadTest {

    /** A static field of another game class (loaded by the MIDlet's class loader). */
    private static Object get(String p_class, String p_name) throws Exception {
        Field f = Phone.game.getClassLoader().loadClass(p_class).getDeclaredField(p_name);
        f.setAccessible(true);
        return f.get(null);
    }

    @Test
    public void everyCellLoadsThenNewGameStandsOnTheFloor() throws Exception {
        Phone.start();
        assertTrue(Phone.waitState(1, 10000));
        int[][] codes = (int[][]) get("NameLookup", "tileCodes");
        int[][][] sizes = (int[][][]) get("NameLookup", "levelTable");
        int classes = ((byte[]) Phone.get("classSpriteIds")).length;
        boolean[] monster = new boolean[classes];
        for (short k : (short[]) get("Monster", "STAT_CLASS_IDS")) {
            monster[k] = true;
        }
        short[][][] items = (short[][][]) get("GameData", "itemDefs");
        int[] potions = (int[]) get("GameData", "potionRates");
        int[] gems = (int[]) get("GameData", "gemRates");
        int dropKinds = 0;
        Object lastScripts = null;
        // Every cell twice: the first and the later loads of script.bin take different paths.
        for (int pass = 0; pass < 2; pass++) {
            for (int ch = 0; ch < codes.length; ch++) {
                for (int i = 0; i < codes[ch].length; i++) {
                    int cell = codes[ch][i] & 0xFFF;
                    String at = "cell " + cell;
                    Phone.set("cellIndex", cell);
                    Phone.call("loadCell");
                    assertEquals(at, sizes[ch][i][0] * 240, ((Integer) get("TileMap", "width")).intValue());
                    assertEquals(at, sizes[ch][i][1] * 320, ((Integer) get("TileMap", "height")).intValue());
                    byte[] grid = (byte[]) get("TileMap", "grid");
                    assertTrue(at, grid.length == 0 || grid[grid.length - 1] == 1);
                    short[] words = (short[]) Phone.get("actorRect2");
                    short[] offsets = (short[]) Phone.get("actorOffsets");
                    int count = Phone.getInt("actorCount");
                    assertEquals(at, offsets[count], words.length);
                    assertEquals(at, 0, words[0]);
                    assertEquals(at, 4, words[2] & 4);
                    // The loaders catch their own exceptions: a failed read keeps the last scripts
                    // or leaves texts null.
                    for (Object text : (Object[]) Phone.get("stringsA")) {
                        assertNotNull(at, text);
                    }
                    byte[][][] scripts = (byte[][][]) Phone.get("dataC");
                    assertNotSame(at, lastScripts, scripts);
                    lastScripts = scripts;
                    int groups = scripts.length;
                    for (int k = 0; k < count; k++) {
                        assertTrue(at, words[offsets[k]] < classes);
                        assertTrue(at, words[offsets[k] + 1] < groups);
                        int drop = words[offsets[k] + 15];
                        if (monster[words[offsets[k]]]) {
                            assertTrue(at, (drop < 100 ? items[drop][22][0] : drop < 200 ? potions[drop - 100] : gems[drop - 200]) > 0);
                            dropKinds |= ch == 0 ? 1 << drop / 100 : 0;
                        }
                    }
                }
            }
        }
        assertEquals(7, dropKinds);
        Phone.newGame();
        assertEquals(4, Phone.getInt("gameState"));
        assertEquals(1, Phone.getInt("cellIndex"));
        Object hero = Phone.get("player");
        int floor = ((Integer) get("TileMap", "height")).intValue() - 32;
        assertEquals(floor, ((Integer) Phone.get(hero, "posY")).intValue() >> 8);
        Thread.sleep(500);
        assertEquals(floor, ((Integer) Phone.get(hero, "posY")).intValue() >> 8);
    }
}
