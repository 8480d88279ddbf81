import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The companion that joins in cell 1 stays through the camera move of the trigger after it and
 * comes through the door to cell 2 inside the room, standing on the floor with its hit points.
 */
public class CompanionThroughDoorTest {

    static Object pet() throws Exception {
        return Phone.get(Phone.get("player"), "currentPet");
    }

    /** Waits up to ms for the state, answering dialogs on the way. */
    static void play(int state, long ms) throws Exception {
        for (long end = System.currentTimeMillis() + ms; Phone.getInt("gameState") != state && System.currentTimeMillis() < end; ) {
            if (Phone.getInt("gameState") == 5) {
                Phone.key(-5);
            } else {
                Thread.sleep(100);
            }
        }
    }

    @Test
    public void theCompanionStaysThroughTheCameraMoveAndTheDoor() throws Exception {
        Phone.newGame();
        Phone.place(340, 288);
        Thread.sleep(200);
        Phone.key(-5);
        for (long end = System.currentTimeMillis() + 20000; pet() == null && System.currentTimeMillis() < end; ) {
            play(4, 100);
        }
        Phone.place(420, 288);
        play(15, 5000);
        play(4, 15000);
        assertNotNull(pet());

        Phone.place(470, 288);
        Phone.call("keyPressed", -4);
        for (int i = 0; i < 100 && Phone.getInt("cellIndex") != 2; i++) {
            Thread.sleep(40);
        }
        Phone.call("keyReleased", -4);
        Thread.sleep(800);
        int x = (Integer) Phone.get(pet(), "posX") >> 8;
        assertTrue(x >= 0 && x < 480);
        assertEquals(288, (Integer) Phone.get(pet(), "posY") >> 8);
        assertTrue(((short[]) Phone.get(pet(), "stats"))[1] > 0);
    }
}
