import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Array;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The end of a chapter, reached through the boss's death script: chapter 1 played as its data
 * gives it (quest 0's reward of level and money, the 狼牙棒 bought with it, the doors to cell 8)
 * and its boss struck down, then the story, the chapter select (on its backdrop, not over the last
 * screen) with the next chapter open; after the last chapter (its boss hurt down to 0 through its
 * own hurt) the credits (text under the ending image) and the title.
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

    /** Talks to the one standing at (x, y) and answers fire to its line. */
    private static void talk(int x, int y) throws Exception {
        Phone.place(x, y);
        Phone.key(-5);
        for (int i = 0; i < 40 && ((Number) Phone.get("dialogRoleId")).intValue() == 1; i++) {
            Thread.sleep(100);
        }
        Phone.key(-5);
    }

    /** Walks the hero into the exit at (x, y) and waits for the next room. */
    private static void exit(int x, int y, int cell) throws Exception {
        Phone.place(x, y);
        for (int i = 0; i < 200 && (Phone.getInt("cellIndex") != cell || Phone.getInt("gameState") != 4); i++) {
            Thread.sleep(20);
        }
        assertEquals(cell, Phone.getInt("cellIndex"));
    }

    private static int x(Object actor) throws Exception {
        return (Integer) Phone.get(actor, "posX") >> 8;
    }

    @Test
    public void chapterOnePlayedThroughItsBossThenTheNextChapterOpens() throws Exception {
        Phone.room(0, 1);
        talk(156, 288);
        Phone.key(-5);
        Phone.room(0, 5);
        talk(400, 608);
        assertTrue(Phone.waitState(4, 3000));
        Object hero = Phone.get("player");
        short[] stats = (short[]) Phone.get(hero, "stats");
        talk(300, 608);
        Phone.key(-5);
        Phone.key(-5);
        Phone.key(-5);
        int id = ((Number) Phone.get(hero, "nextEquipId")).intValue();
        assertTrue((Boolean) Phone.invoke(hero, "equipItem", id));
        Phone.key(-7);
        Phone.key(-7);
        assertTrue(Phone.waitState(4, 3000));
        exit(970, 288, 6);
        exit(1210, 288, 7);
        exit(1450, 288, 8);

        // Strikes within reach; out of it, walks up to the boss (it turns to face the hero).
        Thread.sleep(300);
        Object boss = Phone.actor(2);
        short[] bossStats = (short[]) Phone.get(boss, "stats");
        for (long end = System.currentTimeMillis() + 60000; bossStats[0] > 0 && stats[0] > 0 && System.currentTimeMillis() < end; ) {
            if (x(boss) - x(hero) > 33) {
                Phone.call("keyPressed", -4);
                while (x(boss) - x(hero) > 33 && System.currentTimeMillis() < end) {
                    Thread.sleep(10);
                }
                Phone.call("keyReleased", -4);
            } else {
                Phone.key(-5);
            }
        }
        assertTrue(stats[0] > 0);
        assertTrue(Phone.waitState(20, 10000));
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
