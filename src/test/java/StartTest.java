/*
 * Starts the game once for the class and walks its opening: a first state with a background image,
 * then the music prompt, then title-menu actions driven by key presses. All tests share one
 * running game, so each calls title(), which answers the prompt only if it is still up.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The start of the game as the phone runs it: logo, music prompt, and the title menu's items
 * other than exit (ExitTest) and new game (NewGameTest).
 */
public class StartTest {

    private static boolean logoFirst;
    private static boolean promptNext;

    @BeforeClass
    public static void start() throws Exception {
        Phone.start();
        // This is read right after start() and before any wait, so it sees state 0 only if the
        // logo is the first state shown.
        logoFirst = Phone.getInt("gameState") == 0 && Phone.get("backgroundImage2") != null;
        // This is captured once here, because any test's title() call answers the prompt and moves
        // the game past state 1.
        promptNext = Phone.waitState(1, 10000);
    }

    /** Answers the music prompt with yes (left soft) if it is still up, then waits for the title. */
    private static void title() throws Exception {
        if (Phone.getInt("gameState") == 1) {
            Phone.key(-6);
        }
        assertTrue(Phone.waitState(2, 5000));
    }

    @Test
    public void logoThenMusicPrompt() throws Exception {
        assertTrue(logoFirst);
        assertTrue(promptNext);
    }

    @Test
    public void musicPromptYesTurnsMusicOn() throws Exception {
        title();
        assertEquals(Boolean.TRUE, Phone.get("soundOn"));
    }

    @Test
    public void titleMenuWrapsAround() throws Exception {
        title();
        // Four right presses from 0 reach the last entry, 4, and the fifth wraps to 0; a left
        // press from 0 then wraps back to 4, and the final right press returns to 0.
        int[] expected = {1, 2, 3, 4, 0};
        for (int i = 0; i < expected.length; i++) {
            Phone.key(-4);
            assertEquals(expected[i], Phone.getInt("menuIndex"));
        }
        Phone.key(-3);
        assertEquals(4, Phone.getInt("menuIndex"));
        Phone.key(-4);
    }

    @Test
    public void helpPagesAndBack() throws Exception {
        title();
        Phone.set("menuIndex", 2);
        Phone.key(-5);
        assertEquals(9, Phone.getInt("gameState"));
        assertEquals(2, Phone.getInt("animStep"));
        Phone.key(-4);
        Phone.key(-4);
        assertEquals(1, Phone.getInt("animFrame"));
        Phone.key(-3);
        assertEquals(0, Phone.getInt("animFrame"));
        Phone.key(-7);
        assertTrue(Phone.waitState(2, 5000));
    }

    @Test
    public void aboutTextScrollsUpAndBack() throws Exception {
        title();
        Phone.set("menuIndex", 3);
        Phone.key(-5);
        assertEquals(10, Phone.getInt("gameState"));
        int before = Phone.getInt("frameTicks");
        Thread.sleep(500);
        assertTrue(Phone.getInt("frameTicks") > before);
        Phone.key(-7);
        assertTrue(Phone.waitState(2, 5000));
    }

    @Test
    public void continueWithoutSaveShowsNoticeUntilAKey() throws Exception {
        title();
        Phone.set("menuIndex", 1);
        Phone.key(-5);
        // busy marks the no-save notice; a right press dismisses it without moving the cursor or
        // leaving the title.
        assertEquals(Boolean.TRUE, Phone.get("busy"));
        Phone.key(-4);
        assertEquals(Boolean.FALSE, Phone.get("busy"));
        assertEquals(1, Phone.getInt("menuIndex"));
        assertEquals(2, Phone.getInt("gameState"));
    }

    @Test
    public void keySequenceSevenNineSevenNineTogglesTheCheat() throws Exception {
        title();
        boolean was = ((Boolean) Phone.get("cheatEnabled")).booleanValue();
        // 55, 57 and 49 are the MIDP codes of keys 7, 9 and 1, so 7-9-1-7-9 leaves the cheat flag
        // unchanged, and the next 7-9 completes 7-9-7-9 and toggles it.
        Phone.key(55);
        Phone.key(57);
        Phone.key(49);
        Phone.key(55);
        Phone.key(57);
        assertEquals(Boolean.valueOf(was), Phone.get("cheatEnabled"));
        Phone.key(55);
        Phone.key(57);
        assertEquals(Boolean.valueOf(!was), Phone.get("cheatEnabled"));
    }
}
