import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The hero's death (game over: retry from the save, or back to the title) and the pause when the
 * phone hides the game. Each test enters chapter 1's first room, which saves the chapter start.
 */
public class GameOverTest {

    @BeforeClass
    public static void start() throws Exception {
        assertTrue(Phone.title());
    }

    /** Enters the first room and hurts the hero down to 0; the death ends in the game-over prompt. */
    private static void die() throws Exception {
        Phone.room(0, 1);
        Phone.invoke(Phone.get("player"), "damage", 999, 0);
        assertTrue(Phone.waitState(8, 10000));
    }

    private static short[] stats() throws Exception {
        return (short[]) Phone.get(Phone.get("player"), "stats");
    }

    @Test
    public void gameOverYesRetriesFromTheSave() throws Exception {
        die();
        Phone.key(-5);
        assertTrue(Phone.waitState(4, 10000));
        assertEquals(1, Phone.getInt("cellIndex"));
        assertEquals(1, Phone.getInt("mode"));
        assertEquals(stats()[1], stats()[0]);
    }

    /**
     * Killed at cell 2's save point, the hero talks to it while falling: it adds 1 hp before it
     * saves, and its dialog puts him back on his feet. Killed again, he retries from that save.
     */
    @Test
    public void aHeroKilledAtTheSavePointPlaysOnFromItsSave() throws Exception {
        Phone.room(0, 2);
        Phone.place(240, 288);
        Phone.invoke(Phone.get("player"), "damage", 999, 0);
        Thread.sleep(200);
        Phone.key(-5);
        assertTrue(Phone.waitState(5, 5000));
        Phone.key(-5);
        assertFalse(Phone.waitState(8, 2000));
        assertEquals(1, stats()[0]);
        Phone.invoke(Phone.get("player"), "damage", 999, 0);
        assertTrue(Phone.waitState(8, 10000));
        Phone.key(-5);
        assertTrue(Phone.waitState(4, 10000));
        assertEquals(2, Phone.getInt("cellIndex"));
        assertEquals(1, stats()[0]);
        assertFalse(Phone.waitState(8, 2000));
    }

    @Test
    public void gameOverNoReturnsToTheTitle() throws Exception {
        die();
        Phone.key(-7);
        assertTrue(Phone.waitState(2, 5000));
    }

    @Test
    public void hidingTheGamePausesToTheMenu() throws Exception {
        Phone.room(0, 1);
        Phone.call("hideNotify");
        assertEquals(6, Phone.getInt("gameState"));
        Phone.call("showNotify");
        Thread.sleep(300);
        assertEquals(6, Phone.getInt("gameState"));
        assertEquals(0, ((Number) Phone.getStatic("GameMenu", "currentMenu")).intValue());
        Phone.key(-7);
        assertEquals(4, Phone.getInt("gameState"));
    }
}
