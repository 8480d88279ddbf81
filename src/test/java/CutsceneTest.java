/*
 * Runs both scripted scenes of cell 1 on one game started once in @BeforeClass, so each test first
 * waits for play state 4 before moving the hero. The scenes are observed only through polled
 * fields: gameState, activeSeq, viewX, shakeTicks and slot 8 of screenEffectFlag, which is on
 * during both letterbox scenes.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Cell 1's scripted scenes: the companion's cut-scene (sequence 0 in state 14 behind letterbox
 * bars, then a scripted walk in state 13) and the trigger's camera move (state 15) with its bars,
 * text and shake.
 */
public class CutsceneTest {

    @BeforeClass
    public static void play() throws Exception {
        Phone.newGame();
    }

    private static int effect(int n) throws Exception {
        return ((int[]) Phone.get("screenEffectFlag"))[n];
    }

    /** The least viewX seen while the game stays in the state. */
    private static int leftmostView(int state) throws Exception {
        int min = Phone.getInt("viewX");
        // Polls every 20 ms, at most 200 times (about 4 s), and stops as soon as the state
        // changes, so it also waits out the scene.
        for (int i = 0; i < 200 && Phone.getInt("gameState") == state; i++, Thread.sleep(20)) {
            min = Math.min(min, Phone.getInt("viewX"));
        }
        return min;
    }

    @Test
    public void companionCutscenePansWalksAndJoins() throws Exception {
        Phone.waitState(4, 5000);
        Phone.place(340, 288);
        // The first fire starts the talk and the second answers it; the cut-scene must then be
        // running at once, with sequence 0 and the bars on.
        Phone.key(-5);
        Phone.key(-5);
        assertEquals(14, Phone.getInt("gameState"));
        assertEquals(0, Phone.getInt("activeSeq"));
        assertEquals(1, effect(8));
        // The camera pans to within 16 px of the room's left edge; once state 14 ends, the
        // sequence is cleared to -1 and the bars go off.
        assertTrue(leftmostView(14) < 16);
        assertEquals(-1, Phone.getInt("activeSeq"));
        assertEquals(0, effect(8));
        assertTrue(Phone.waitState(4, 5000));
        // After the scripted walk, no Character is left busy, slot 5 is empty, and the pet arrives
        // within 3 s.
        assertEquals(0, Phone.getStatic("Character", "busyCount"));
        assertNull(Phone.actor(5));
        for (int i = 0; i < 60 && Phone.get(Phone.get("player"), "currentPet") == null; i++) {
            Thread.sleep(50);
        }
        assertNotNull(Phone.get(Phone.get("player"), "currentPet"));
    }

    @Test
    public void triggerMovesTheCameraAndShakes() throws Exception {
        Phone.waitState(4, 5000);
        Phone.place(396, 288);
        Thread.sleep(1500);
        // At x 396 the trigger has not fired yet, and the view stands at 239.
        assertEquals(239, Phone.getInt("viewX"));
        Image shot = Image.createImage(240, 320);
        Phone.invoke("TileMap", "draw", shot.getGraphics(), 239, 0);
        int[] rgb = new int[1];
        shot.getRGB(rgb, 0, 1, 230, 100, 1, 1);
        assertEquals(0x806040, rgb[0] & 0xFFFFFF);   // the room's right wall, at the view's right
        // Stepping to 414 fires the trigger within 1 s; the camera move runs with the bars on and
        // reaches viewX 0, and after its text (state 5) play resumes with the screen shaking and
        // slot 6 empty.
        Phone.place(414, 288);
        assertTrue(Phone.waitState(15, 1000));
        assertEquals(1, effect(8));
        assertEquals(0, leftmostView(15));
        assertTrue(Phone.waitState(5, 3000));
        assertTrue(Phone.waitState(4, 5000));
        assertTrue(Phone.getInt("shakeTicks") > 0);
        assertNull(Phone.actor(6));
    }
}
