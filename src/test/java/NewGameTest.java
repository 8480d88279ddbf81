import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * A new game with no save, as the player takes it: prologue, chapter select, loading screen with
 * a hint, chapter intro, first room (which saves the chapter start).
 */
public class NewGameTest {

    @Test
    public void newGameThroughPrologueChapterSelectLoadingAndIntroToTheFirstRoom() throws Exception {
        assertTrue(Phone.title());
        assertFalse(((Boolean) Phone.call("hasSavedGame")).booleanValue());

        // New game: no overwrite question without a save; the prologue scrolls up.
        Phone.key(-5);
        assertEquals(21, Phone.getInt("gameState"));
        assertFalse(((Boolean) Phone.get("needsRefresh")).booleanValue());
        Thread.sleep(300);
        assertTrue(Phone.getInt("pivot") < 320);

        // Skip: chapter select. Back does nothing here, locked chapters are passed over.
        Phone.key(-7);
        assertEquals(6, Phone.getInt("gameState"));
        assertEquals(15, ((Number) Phone.getStatic("GameMenu", "currentMenu")).intValue());
        Phone.key(-7);
        assertEquals(6, Phone.getInt("gameState"));
        Phone.key(-4);
        assertEquals(0, ((Number) Phone.getStatic("GameMenu", "faceIndex")).intValue());

        // Chapter 1: the loading screen shows a hint for at least 20 frames and loads to 100.
        Phone.key(-5);
        assertEquals(18, Phone.getInt("gameState"));
        assertEquals(0, Phone.getInt("coinCount"));
        int hint = Phone.getInt("trail");
        assertTrue(hint >= 0 && hint < ((String[]) Phone.get("hints")).length);
        int frames = 0;
        int shown = Phone.getInt("loadingFrame");
        while (Phone.getInt("gameState") == 18) {
            frames = Math.max(frames, Phone.getInt("frameTicks"));
            Thread.sleep(10);
        }
        assertTrue(frames >= 19);
        // the loading box cycles its three frames, one a frame (the key press took the first few)
        assertTrue(Phone.getInt("loadingFrame") - shown >= 3);
        assertEquals(100, Phone.getInt("fontSize"));

        // Intro, skipped: the chapter's first room, the intro marked seen, the start saved.
        assertEquals(19, Phone.getInt("gameState"));
        Phone.key(-7);
        assertTrue(Phone.waitState(4, 10000));
        assertEquals(1, Phone.getInt("cellIndex"));
        assertTrue(((boolean[]) Phone.get("flags"))[0]);
        assertTrue(((Boolean) Phone.call("hasSavedGame")).booleanValue());
    }
}
