import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

public class FontHolderTest {

    @BeforeClass
    public static void device() {
        LcduiDevice.install();
    }

    /** Step i of the 256-step circle is i * pi / 128 radians; values are 12-bit fixed point. */
    @Test
    public void tablesMatchMathWithinRounding() {
        for (int i = 0; i <= 64; i++) {
            double rad = i * Math.PI / 128;
            assertEquals(4096 * Math.cos(rad), FontHolder.cosTable[i], 0.5);
            assertEquals(4096 * Math.sin(rad), FontHolder.sinTable[i], 0.5);
            if (i <= 32) {
                assertEquals(4096 * Math.tan(rad), FontHolder.atanTable[i], 0.5);
            }
        }
    }

    /** MathUtil's binary search needs atanTable to rise from 0 to 4096 over 0..32. */
    @Test
    public void atanTableRisesFromZeroToOne() {
        assertEquals(33, FontHolder.atanTable.length);
        assertEquals(0, FontHolder.atanTable[0]);
        assertEquals(4096, FontHolder.atanTable[32]);
        for (int i = 1; i <= 32; i++) {
            assertTrue(FontHolder.atanTable[i] > FontHolder.atanTable[i - 1]);
        }
    }
}
