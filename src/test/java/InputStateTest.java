/*
 * Unit tests of InputState's static queue: enqueue adds a key value, each update takes the next
 * one into keyState, and isPressed, held and isTapped read the result. The state is static, so the
 * reset before each test keeps one test's queue from leaking into the next.
 */
import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.Test;

public class InputStateTest {

    @Before
    public void clear() {
        InputState.reset();
    }

    @Test
    public void queueHoldsFiveCodesAndDropsTheSixth() {
        for (int i = 1; i <= 5; i++) {
            assertTrue(InputState.enqueue(i));
        }
        // The sixth value is refused with false and dropped, and the five kept come out in order,
        // one per update.
        assertFalse(InputState.enqueue(6));
        for (int i = 1; i <= 5; i++) {
            InputState.update();
            assertEquals(i, InputState.keyState);
        }
    }

    @Test
    public void updateSetsPressedOnceAndHeldWhileDown() {
        InputState.enqueue(16384);
        InputState.update();
        assertTrue(InputState.isPressed(16384));
        assertTrue(InputState.held(16384));
        // Setting heldKeys by hand stands for the key still being down, so the second update sees
        // it held but no longer newly pressed.
        InputState.heldKeys = 16384;
        InputState.update();
        assertFalse(InputState.isPressed(16384));
        assertTrue(InputState.held(16384));
    }

    @Test
    public void secondPressWithinThreeUpdatesIsATap() {
        // Press, release, press: the second press arrives on the third update and counts as a tap.
        // With three empty updates between, it arrives on the fifth and does not.
        InputState.enqueue(8);
        InputState.enqueue(0);
        InputState.enqueue(8);
        InputState.update();
        InputState.update();
        InputState.update();
        assertTrue(InputState.isTapped(8));
        InputState.reset();
        InputState.enqueue(8);
        InputState.enqueue(0);
        InputState.enqueue(0);
        InputState.enqueue(0);
        InputState.enqueue(8);
        for (int i = 0; i < 5; i++) {
            InputState.update();
        }
        assertFalse(InputState.isTapped(8));
    }

    @Test
    public void keyCodesMapToTheGameBits() {
        // Digit 2 and the up arrow give the same bit, 53 and the two soft keys have their own
        // bits, and an unknown code gives 0.
        assertEquals(InputState.keyToMask(50), InputState.keyToMask(-1));
        assertEquals(16384, InputState.keyToMask(53));
        assertEquals(4096, InputState.keyToMask(-6));
        assertEquals(8192, InputState.keyToMask(-7));
        assertEquals(0, InputState.keyToMask(99));
    }
}
