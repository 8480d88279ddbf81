/*
 * Builds one SpritePart record in memory: the PNG's length, its bytes, a sub-image count, four
 * shorts per sub-image and a pose short. It then checks that SpritePart.read reports the sub-image
 * sizes and the pose and consumes exactly that record.
 */
import static org.junit.Assert.*;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.imageio.ImageIO;

import org.junit.BeforeClass;
import org.junit.Test;

public class SpritePartTest {

    @BeforeClass
    public static void device() {
        LcduiDevice.install();
    }

    /** Writes one part in SpritePart's stream format: a 20x10 PNG with two sub-images. */
    private static byte[] part(int pose) throws Exception {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(20, 10, BufferedImage.TYPE_INT_ARGB), "png", png);
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bo);
        out.writeInt(png.size());
        out.write(png.toByteArray());
        out.writeShort(2);
        // The third and fourth shorts of each group come back as width and height, 12x10 and 8x5,
        // as the asserts below show.
        short[] rects = {0, 0, 12, 10, 12, 2, 8, 5};
        for (short v : rects) {
            out.writeShort(v);
        }
        out.writeShort(pose);
        out.writeInt(0x12345678); // the next block of the stream
        return bo.toByteArray();
    }

    @Test
    public void readsSubImageSizesAndPoseAndStopsAtItsEnd() throws Exception {
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(part(0x0102)));
        SpritePart p = SpritePart.read(in);
        assertEquals(12, p.getWidth(0));
        assertEquals(10, p.getHeight(0));
        assertEquals(8, p.getWidth(1));
        assertEquals(5, p.getHeight(1));
        assertEquals(0x0102, p.getPose());
        // Reading the trailing int proves that read stopped right after the pose short and took
        // nothing more from the stream.
        assertEquals(0x12345678, in.readInt());
    }
}
