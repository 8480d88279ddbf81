import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Array;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The end of a chapter, reached through the boss's death script (its fight is not the subject
 * here: the boss is hurt down to 0 through its own hurt): the story, the chapter select (on its
 * backdrop, not over the last screen) with the next chapter open, and after the last chapter the
 * credits (text under the ending image) and the title.
 */
public class ChapterEndTest {

    @BeforeClass
    public static void start() throws Exception {
        assertTrue(Phone.title());
    }

    /** Enters the boss room, hurts the boss (class 17) down to 0 and waits for the chapter's story. */
    private static void killBoss(int chapter, int cell) throws Exception {
        Phone.room(chapter, cell);
        Object actors = Phone.get("actors");
        Object next = Phone.get("nextLinks");
        for (int i = Phone.getInt("headIndex"); i >= 0; i = Array.getInt(next, i)) {
            Object a = Array.get(actors, i);
            if (((Number) Phone.get(a, "classId")).intValue() == 17) {
                Phone.invoke(a, "damage", 9999, 0);
            }
        }
        assertTrue(Phone.waitState(20, 10000));
    }

    /** The pixels (0xRRGGBB, row by row) of a white screen after the painter (of GameMenu or Game) drew on it. */
    private static int[] paint(String owner, String painter) throws Exception {
        Image shot = Image.createImage(240, 320);
        if (owner.equals("Game")) {
            Phone.call(painter, shot.getGraphics());
        } else {
            Phone.invoke(owner, painter, shot.getGraphics());
        }
        int[] rgb = new int[240 * 320];
        shot.getRGB(rgb, 0, 240, 0, 0, 240, 320);
        for (int i = 0; i < rgb.length; i++) {
            rgb[i] &= 0xFFFFFF;
        }
        return rgb;
    }

    @Test
    public void bossDeathEndsTheChapterThenTheNextOneOpens() throws Exception {
        killBoss(0, 8);
        assertEquals(1, ((short[]) Phone.get("frameSeq"))[31]);
        Phone.key(-7);
        assertEquals(6, Phone.getInt("gameState"));
        assertEquals(15, ((Number) Phone.getStatic("GameMenu", "currentMenu")).intValue());
        assertTrue(((boolean[]) Phone.get("flags"))[1]);
        assertEquals(0x101C28, paint("GameMenu", "paint")[40 * 240 + 120]);
        Phone.key(-4);
        assertEquals(1, ((Number) Phone.getStatic("GameMenu", "faceIndex")).intValue());
        Phone.key(-5);
        assertEquals(18, Phone.getInt("gameState"));
        assertEquals(1, Phone.getInt("coinCount"));
        assertTrue(Phone.waitState(19, 10000));
        Phone.key(-7);
        assertTrue(Phone.waitState(4, 10000));
        assertEquals(Phone.invoke("NameLookup", "findFirstFlagged", 1), Phone.get("cellIndex"));
    }

    @Test
    public void lastBossEndsWithCreditsThenTheTitle() throws Exception {
        killBoss(4, 69);
        Phone.key(-7);
        assertEquals(22, Phone.getInt("gameState"));
        Thread.sleep(1500);
        int[] credits = paint("Game", "drawCreditsScroll");
        int text = 0;
        for (int i = 70 * 240; i < credits.length; i++) {
            text += credits[i] != 0 ? 1 : 0;
        }
        assertTrue(text > 0);
        Phone.key(-7);
        assertTrue(Phone.waitState(2, 5000));
        assertTrue(((Boolean) Phone.call("loadRecord", "GHOST_GAME", 1)).booleanValue());
        assertEquals(0, Phone.getInt("savedStage"));
    }
}
