/*
 * Tests of the menu hub on the running game, driven through Phone. The @Before brings each test
 * back to play, state 4, from whatever the previous one left: no game yet, the title, or nested
 * menus. open() enters the hub with the left soft key and steps gridIndex to an entry. The tests
 * then read GameMenu's static fields (currentMenu, gridIndex, listEntries, listNav, scrollPos,
 * confirmMenu) to see which screen is shown and where its cursor lies.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

/** The menu hub (left soft key in play) and its collection, companion and settings screens. */
public class MenuHubTest {

    @Before
    public void play() throws Exception {
        if (Phone.canvas == null) {
            Phone.newGame();
        } else if (Phone.getInt("gameState") == 2) {
            // back from the title: confirm the new game over the save, then as Phone.newGame
            Phone.key(-5);
            // Each key waits for the state the previous one leads to (21, then 6, then 19). A
            // timeout here is not checked, and the final wait for state 4 below catches it.
            Phone.key(-5);
            Phone.waitState(21, 5000);
            Phone.key(-7);
            Phone.waitState(6, 5000);
            Phone.key(-5);
            Phone.waitState(19, 10000);
            Phone.key(-7);
        }
        // Up to six right-soft presses back out of menu screens, state 6, left open by a previous
        // test.
        for (int i = 0; i < 6 && Phone.getInt("gameState") == 6; i++) {
            Phone.key(-7);
        }
        assertTrue(Phone.waitState(4, 10000));
        // the left soft key opens the hub only while no sequence runs
        for (int i = 0; i < 50 && Phone.getInt("activeSeq") != -1; i++) {
            Thread.sleep(100);
        }
    }

    private static int menu() throws Exception {
        return (Integer) Phone.getStatic("GameMenu", "currentMenu");
    }

    /** Opens the hub and moves the grid cursor right to entry n (0 bag .. 5 title). */
    private static void open(int n) throws Exception {
        // The asserts confirm that the left soft key opened the hub at its root before the cursor
        // moves.
        Phone.key(-6);
        assertEquals(6, Phone.getInt("gameState"));
        assertEquals(0, menu());
        // The cursor only moves right and this loop has no bound, so it never ends if gridIndex
        // can't reach n.
        while ((Integer) Phone.getStatic("GameMenu", "gridIndex") != n) {
            Phone.key(-4);
        }
        Phone.key(-5);
    }

    @Test
    public void hubOpensFromPlayAndRightSoftReturns() throws Exception {
        open(0);
        Phone.key(-7);
        assertEquals(0, menu());
        // From entry 0, Right gives 1 and Down gives 4, which puts three entries in a row.
        Phone.key(-4);
        Phone.key(-2);
        assertEquals(4, Phone.getStatic("GameMenu", "gridIndex"));
        Phone.key(-7);
        assertEquals(4, Phone.getInt("gameState"));
    }

    @Test
    public void lastEntryAsksThenReturnsToTheTitle() throws Exception {
        open(5);
        assertTrue((Boolean) Phone.getStatic("GameMenu", "confirmMenu"));
        Phone.key(-5);
        assertTrue(Phone.waitState(2, 3000));
    }

    @Test
    public void collectionListsCollectedEntriesThreeAPage() throws Exception {
        // entry 0 lies in cell 2 (prop 400); the others are set by hand
        Phone.room(0, 2);
        Phone.place(60, 288);
        int[] collected = (int[]) Phone.get("collected");
        // Standing at x 60 picks up entry 0. The loop waits up to 2 seconds (50 × 40 ms) for its
        // count to become 1.
        for (int i = 0; i < 50 && collected[0] == 0; i++) {
            Thread.sleep(40);
        }
        assertEquals(1, collected[0]);
        // With entries 0, 2, 3 and 6 collected the list has four rows, and row 2 is entry 3 with
        // its count shown as "99". Three Downs reach the fourth row, which the test expects as
        // listNav[1] = 1 and listNav[0] = 0.
        collected[2] = 5;
        collected[3] = 99;
        collected[6] = 2;
        open(2);
        assertEquals(3, menu());
        String[][] entries = (String[][]) Phone.getStatic("GameMenu", "listEntries");
        assertEquals(4, entries.length);
        assertEquals("99", entries[2][1]);
        byte[] nav = (byte[]) Phone.getStatic("GameMenu", "listNav");
        Phone.key(-2);
        Phone.key(-2);
        Phone.key(-2);
        assertEquals(1, nav[1]);
        assertEquals(0, nav[0]);
        Phone.key(-7);
        assertEquals(0, menu());
    }

    @Test
    public void companionStatusScrollsTheCompanionsText() throws Exception {
        Object hero = Phone.get("player");
        // Unlocking and spawning companion 2 gives the status screen text. Holding Down for 600 ms
        // must scroll scrollPos below 0.
        Phone.invoke("Player", "unlockPet", 2);
        assertTrue((Boolean) Phone.invoke(hero, "spawnPet", 2, true, true));
        open(3);
        assertEquals(4, menu());
        Phone.call("keyPressed", -2);
        Thread.sleep(600);
        Phone.call("keyReleased", -2);
        assertTrue((Integer) Phone.getStatic("GameMenu", "scrollPos") < 0);
        Phone.key(-7);
        assertEquals(0, menu());
    }

    @Test
    public void settingsTurnMusicOffAndOnAndShowThePlayTime() throws Exception {
        long played = (Long) Phone.get("lastTime");
        Thread.sleep(500);
        open(4);
        // lastTime must have moved on by at least 400 of the 500 ms slept by the time settings
        // open.
        assertTrue((Long) Phone.get("lastTime") >= played + 400);
        assertEquals(6, menu());
        // Right then fire turns music off and goes back to the hub. Fire reopens settings, as
        // gridIndex is still 4, and Left then fire turns music on.
        Phone.key(-4);
        Phone.key(-5);
        assertEquals(0, menu());
        assertEquals(false, Phone.get("soundOn"));
        Phone.key(-5);
        Phone.key(-3);
        Phone.key(-5);
        assertEquals(true, Phone.get("soundOn"));
    }
}
