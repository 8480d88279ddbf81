import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Saving at the save point of chapter 1's second room (its script), back to the title through the
 * menu, the overwrite question of a new game, and Continue back into the saved room.
 */
public class SaveLoadTest {

    private static short[] stats() throws Exception {
        return (short[]) Phone.get(Phone.get("player"), "stats");
    }

    /** Menu (left soft), its last entry (return to title; the menu keeps its cursor), confirmed. */
    private static void toTitle() throws Exception {
        Phone.key(-6);
        for (int i = 0; i < 6 && ((Number) Phone.getStatic("GameMenu", "gridIndex")).intValue() != 5; i++) {
            Phone.key(-3);
        }
        Phone.key(-5);
        Phone.key(-5);
        assertTrue(Phone.waitState(2, 5000));
    }

    @Test
    public void saveByScriptThenOverwriteQuestionThenContinue() throws Exception {
        assertTrue(Phone.title());

        // The save point's script (talk: fire) adds 1 hp and saves the game and the music answer (off).
        Phone.room(0, 2);
        stats()[0] = 7;
        Phone.invoke(Phone.get("player"), "setPos", (short) 240, (short) 288);
        Phone.key(-5);
        assertTrue(Phone.waitState(5, 5000));
        Phone.key(-5);
        assertTrue(Phone.waitState(4, 5000));
        stats()[0] = 30;
        toTitle();
        Phone.set("soundOn", Boolean.TRUE);

        // New game asks before it would delete the save; the right soft key keeps the title.
        Phone.key(-5);
        assertTrue(((Boolean) Phone.get("needsRefresh")).booleanValue());
        Phone.key(-7);
        assertFalse(((Boolean) Phone.get("needsRefresh")).booleanValue());
        assertEquals(2, Phone.getInt("gameState"));

        // Continue: the saved chapter's loading screen, then the saved room and hero.
        Phone.key(-4);
        Phone.key(-5);
        assertEquals(18, Phone.getInt("gameState"));
        assertEquals(0, Phone.getInt("coinCount"));
        assertEquals(Boolean.FALSE, Phone.get("soundOn"));
        assertTrue(Phone.waitState(4, 10000));
        assertEquals(2, Phone.getInt("cellIndex"));
        assertEquals(8, stats()[0]);

        // With the save, confirming the question starts the prologue.
        toTitle();
        Phone.set("menuIndex", 0);
        Phone.key(-5);
        Phone.key(-5);
        assertEquals(21, Phone.getInt("gameState"));
    }
}
