/*
 * Installs LcduiDevice, then checks that SceneManager.play leaves its player field, read by
 * reflection, null while Game.soundOn is false, and that stop and release still run afterwards.
 */
import static org.junit.Assert.*;

import java.lang.reflect.Field;

import org.junit.BeforeClass;
import org.junit.Test;

public class SceneManagerTest {

    @BeforeClass
    public static void device() {
        LcduiDevice.install();
    }

    @Test
    public void playsNothingWhileSoundIsOff() throws Exception {
        Game.soundOn = false;
        SceneManager.play(1, -1);
        Field player = SceneManager.class.getDeclaredField("player");
        player.setAccessible(true);
        assertNull(player.get(null));
        SceneManager.stop();
        SceneManager.release();
    }
}
