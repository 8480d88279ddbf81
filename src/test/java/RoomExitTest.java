import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Walking out of chapter 1's rooms through their exits (cells 1, 2 and 3, with snow in 2 and rain
 * in 3, and a pushed crate kept across visits), the save point's fades, and the room map of the
 * visited rooms after a chapter start (with its wipe).
 */
public class RoomExitTest {

    @BeforeClass
    public static void play() throws Exception {
        Phone.newGame();
    }

    private static int effect(int n) throws Exception {
        return ((int[]) Phone.get("screenEffectFlag"))[n];
    }

    /** Walks the hero into the exit at x on the floor and waits for the next room. */
    private static void exit(int x, int cell) throws Exception {
        Phone.place(x, 288);
        for (int i = 0; i < 200 && (Phone.getInt("cellIndex") != cell || Phone.getInt("gameState") != 4); i++) {
            Thread.sleep(20);
        }
        assertEquals(cell, Phone.getInt("cellIndex"));
    }

    private static int x(Object actor) throws Exception {
        return (Integer) Phone.get(actor, "posX") >> 8;
    }

    @Test
    public void exitsLeadBetweenRoomsAndKeepTheCrate() throws Exception {
        Phone.waitState(4, 5000);
        exit(488, 2);
        assertEquals(8, x(Phone.get("player")));
        assertTrue((Boolean) Phone.call("isFlagSet", (byte) 16));
        exit(488, 3);
        assertTrue((Boolean) Phone.call("isFlagSet", (byte) 32));
        assertEquals(10, ((Image) Phone.get("particleImage")).getWidth());   // yu.png, not the snow's
        Phone.invoke(Phone.actor(3), "setPos", (short) 260, (short) 288);
        exit(-10, 2);
        assertEquals(470, x(Phone.get("player")));
        exit(488, 3);
        assertEquals(260, x(Phone.actor(3)));
    }

    @Test
    public void savePointFadesOutAndIn() throws Exception {
        Phone.room(0, 2);
        Phone.place(240, 288);
        Phone.key(-5);
        assertEquals(13, Phone.getInt("gameState"));
        assertEquals(1, effect(10));
        assertTrue(Phone.waitState(5, 3000));
        assertTrue((Boolean) Phone.call("hasSavedGame"));
        for (int i = 0; i < 50 && effect(10) != 0; i++) {
            Thread.sleep(20);
        }
        assertEquals(0, effect(10));
        Phone.key(-5);
        assertTrue(Phone.waitState(4, 3000));
    }

    @Test
    public void roomMapShowsVisitedRoomsInTheirColours() throws Exception {
        Phone.room(0, 1);
        assertEquals(1, effect(2));
        exit(488, 2);
        Phone.key(-7);
        assertEquals(17, Phone.getInt("gameState"));
        Image map = Image.createImage(240, 320);
        Phone.call("paintWorld", map.getGraphics());
        int[] rgb = new int[3];
        map.getRGB(rgb, 0, 1, 10, 80, 1, 1);
        map.getRGB(rgb, 1, 1, 50, 80, 1, 1);
        map.getRGB(rgb, 2, 1, 150, 80, 1, 1);
        assertEquals(0x00FF00, rgb[0] & 0xFFFFFF);
        assertEquals(0x0000FF, rgb[1] & 0xFFFFFF);
        assertEquals(0xF7A952, rgb[2] & 0xFFFFFF);
        Phone.key(-7);
        assertEquals(4, Phone.getInt("gameState"));
    }
}
