import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.microemu.MIDletBridge;

/**
 * The music prompt answered no, then the title's exit item: its prompt goes back with the right
 * soft key, and confirming ends the game loop and destroys the MIDlet (Game.exitGame).
 */
public class ExitTest {

    @Test
    public void musicOffThenExitPromptBackAndConfirm() throws Exception {
        assertTrue(Phone.title());
        assertEquals(Boolean.FALSE, Phone.get("soundOn"));
        Phone.set("menuIndex", 4);
        Phone.key(-5);
        assertEquals(12, Phone.getInt("gameState"));
        Phone.key(-7);
        assertTrue(Phone.waitState(2, 5000));
        Phone.key(-5);
        assertEquals(12, Phone.getInt("gameState"));
        Phone.key(-5);
        Thread.sleep(500);
        assertEquals(Boolean.FALSE, Phone.get("running"));
        assertNotSame(Phone.midlet, MIDletBridge.getCurrentMIDlet());
    }
}
