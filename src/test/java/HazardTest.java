import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** Cell 4's spikes hurt the hero standing on them; its pit drops the hero out of the map into game over. */
public class HazardTest {

    @BeforeClass
    public static void play() throws Exception {
        Phone.newGame();
    }

    static short hp() throws Exception {
        return ((short[]) Phone.get(Phone.get("player"), "stats"))[0];
    }

    @Test
    public void spikesHurtAndThePitEndsTheGame() throws Exception {
        Phone.room(0, 4);
        Phone.place(770, 288);
        short hp = hp();
        Phone.key(51);
        Thread.sleep(2500);
        assertTrue(hp() < hp);
        Phone.place(1100, 288);
        Phone.call("keyPressed", -4);
        assertTrue(Phone.waitState(8, 5000));
        Phone.call("keyReleased", -4);
    }
}
