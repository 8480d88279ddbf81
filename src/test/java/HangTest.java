import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * Cell 4's block is too high to jump onto: jumping at it while holding forward grabs its ledge,
 * the hero hangs with its head at the ledge top, Down lets go and Up climbs onto the block.
 */
public class HangTest {

    static int get(String field) throws Exception {
        return (Integer) Phone.get(Phone.get("player"), field);
    }

    /** Jumps at the block from the floor by its left side and holds Right until the hero hangs. */
    static void jumpAndGrab() throws Exception {
        Phone.key(-1);
        Phone.call("keyPressed", -4);
        for (int i = 0; i < 60 && get("state") != 19; i++) {
            Thread.sleep(50);
        }
        Phone.call("keyReleased", -4);
        Thread.sleep(500);
    }

    @Test
    public void jumpAtTheLedgeHangLetGoAndClimb() throws Exception {
        Phone.newGame();
        Phone.room(0, 4);
        Phone.place(948, 288);
        Thread.sleep(200);
        jumpAndGrab();
        assertEquals(19, get("state"));
        assertEquals(224, get("posY") >> 8);
        Phone.key(-2);
        Thread.sleep(1500);
        assertEquals(288, get("posY") >> 8);
        jumpAndGrab();
        Phone.key(-1);
        Thread.sleep(500);
        assertEquals(0, get("state"));
        assertEquals(192, get("posY") >> 8);
    }
}
