import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Talking to chapter 1's NPCs (the hero next to one, the talk key): a plain dialog, an
 * auto-advancing one followed by a choice whose answer a script condition reads, and the quest
 * toasts of accepting (cell 1) and completing (cell 5) quest 0, whose reward is 500 money and the
 * experience of level 9 (the strength that the boss of cell 8 asks for).
 */
public class DialogTest {

    @BeforeClass
    public static void play() throws Exception {
        Phone.newGame();
    }

    private static int dialogText() throws Exception {
        return ((Number) Phone.get("dialogTextId")).intValue();
    }

    private static short quest0() throws Exception {
        return ((short[]) Phone.get("itemHints"))[0];
    }

    /** Some floating text starts with the prefix. */
    private static boolean toast(String prefix) throws Exception {
        for (Object s : (Object[]) Phone.getStatic("Character", "floatTexts")) {
            if (s != null && ((String) s).startsWith(prefix)) {
                return true;
            }
        }
        return false;
    }

    /** Talks to the NPC at x, answers the first auto-advancing page's choice with n downs. */
    private static void answer(int x, int downs) throws Exception {
        Phone.place(x, 288);
        Phone.key(-5);
        assertEquals(5, Phone.getInt("gameState"));
        assertEquals(1, ((Number) Phone.get("dialogRoleId")).intValue());
        for (int i = 0; i < 40 && ((Number) Phone.get("dialogRoleId")).intValue() == 1; i++) {
            Thread.sleep(100);
        }
        assertEquals(2, ((Number) Phone.get("dialogRoleId")).intValue());
        assertEquals(1, Phone.getInt("matrixI"));
        for (int i = 0; i < downs; i++) {
            Phone.key(-2);
        }
        Phone.key(-5);
    }

    @Test
    public void plainDialogEndsOnFireAndPlayResumes() throws Exception {
        Phone.waitState(4, 5000);
        Phone.place(90, 288);
        Phone.key(-5);
        assertEquals(5, Phone.getInt("gameState"));
        assertEquals(0, dialogText());
        Phone.key(-5);
        assertTrue(Phone.waitState(4, 3000));
    }

    @Test
    public void choiceDecidesTheAnswerAndTheQuestToasts() throws Exception {
        Phone.waitState(4, 5000);
        answer(156, 1);
        assertEquals(6, dialogText());
        Phone.key(-5);
        assertTrue(Phone.waitState(4, 3000));
        assertEquals(0, quest0());

        answer(156, 0);
        assertEquals(5, dialogText());
        Phone.key(-5);
        assertTrue(Phone.waitState(4, 3000));
        assertEquals(1, quest0());
        assertTrue(toast("接受任务:"));

        Phone.room(0, 5);
        Phone.place(400, 608);
        short[] stats = (short[]) Phone.get(Phone.get("player"), "stats");
        int money = stats[9];
        Phone.key(-5);
        assertEquals(5, Phone.getInt("gameState"));
        Phone.key(-5);
        assertTrue(Phone.waitState(4, 3000));
        assertEquals(100, quest0());
        assertTrue(toast("完成任务:"));
        assertEquals(money + 500, stats[9]);
        Thread.sleep(1000);
        assertEquals(9, stats[4]);
    }
}
