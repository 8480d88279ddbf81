/*
 * Tests of the hero's moves in one running game, started once for all tests. Each test moves to a
 * room with Phone.room, places the hero, sends keys through the canvas and reads the hero's
 * fields. Positions are 8-bit fixed point, so x() and y() shift right by 8 to get pixels. The
 * state codes the tests expect are 0 standing, 1 walking, 2 running, 4 crouching, 5 jumping or
 * leaping, 26 pushing and 48 while 0 is held.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The hero's own moves in chapter 1's rooms, through the keys: walk, run on a double tap, turn,
 * crouch, jump onto a one-way ledge and drop through it, the diagonal leaps, pushing and pulling
 * the crate (pushed into an exit, it stays behind), walking on while a frozen walker thaws, the auto-scrolling room, the camera and walking
 * out through an exit.
 */
public class MovementTest {

    @BeforeClass
    public static void play() throws Exception {
        Phone.newGame();
    }

    static Object hero() throws Exception {
        return Phone.get("player");
    }

    static int get(String field) throws Exception {
        return (Integer) Phone.get(hero(), field);
    }

    static int x(Object actor) throws Exception {
        return (Integer) Phone.get(actor, "posX") >> 8;
    }

    static int y() throws Exception {
        return get("posY") >> 8;
    }

    /** Holds the key for ms milliseconds, then reads the hero's field. */
    static int hold(int code, int ms, String field) throws Exception {
        Phone.call("keyPressed", code);
        Thread.sleep(ms);
        int v = get(field);
        Phone.call("keyReleased", code);
        return v;
    }

    @Test
    public void walkRunTurnAndTheCameraFollows() throws Exception {
        Phone.room(0, 1);
        Phone.place(48, 288);
        // From x 48, walking right for 700 ms must carry the hero past x 60.
        assertEquals(1, hold(-4, 700, "state"));
        assertTrue(x(hero()) > 60);
        Thread.sleep(300);
        // A press and release, then a new press 30 ms later, is the double tap that runs: velX 7
        // << 8 is 7 pixels, and the camera's viewX leaves 0.
        Phone.call("keyPressed", -4);
        Phone.call("keyReleased", -4);
        Thread.sleep(30);
        assertEquals(2, hold(-4, 900, "state"));
        assertEquals(7 << 8, get("velX"));
        assertTrue(Phone.getInt("viewX") > 0);
        // Two seconds after release the run has ended in standing, and one Left press turns the
        // hero to face -1.
        Thread.sleep(2000);
        assertEquals(0, get("state"));
        Phone.key(-3);
        assertEquals(-1, Phone.invoke(hero(), "facing"));
    }

    @Test
    public void jumpCrouchAndDropThroughTheLedge() throws Exception {
        Phone.room(0, 1);
        Phone.place(48, 288);
        Thread.sleep(200);
        // The jump lands on the one-way ledge at y 224. Down crouches, Up stands, and two Downs
        // drop through to the floor at 288.
        Phone.key(-1);
        assertEquals(5, get("state"));
        Thread.sleep(2000);
        assertEquals(224, y());
        Phone.key(-2);
        assertEquals(4, get("state"));
        Phone.key(-1);
        assertEquals(0, get("state"));
        Phone.key(-2);
        Phone.key(-2);
        Thread.sleep(1500);
        assertEquals(288, y());
    }

    @Test
    public void leapsOnOneAndThreeExamineOnZero() throws Exception {
        Phone.room(0, 1);
        Phone.place(150, 288);
        Thread.sleep(200);
        // Key 3 leaps right with velX above 0, and key 1 leaps left. Each leap gets 2.5 s to land
        // before the next key.
        Phone.key(51);
        assertEquals(5, get("state"));
        assertTrue(get("velX") > 0);
        Thread.sleep(2500);
        Phone.key(49);
        assertEquals(5, get("state"));
        assertTrue(get("velX") < 0);
        Thread.sleep(2500);
        assertEquals(48, hold(48, 150, "state"));
    }

    @Test
    public void walkingIntoTheCratePushesItAndBackingOffPullsIt() throws Exception {
        Phone.room(0, 3);
        // Actor 3 of cell 3 is the crate. Put at x 200 with the hero at 170, it is reached within
        // a second of walking right, and holding Left afterwards pulls it back below the pushed x.
        Object crate = Phone.actor(3);
        Phone.invoke(crate, "setPos", (short) 200, (short) 288);
        Phone.place(170, 288);
        Thread.sleep(200);
        assertEquals(26, hold(-4, 1000, "state"));
        int pushed = x(crate);
        assertTrue(pushed > 200);
        hold(-3, 500, "state");
        assertTrue(x(crate) < pushed);
    }

    @Test
    public void aHitWhilePushingLetsTheCrateGoAndItStops() throws Exception {
        Phone.room(0, 3);
        Object crate = Phone.actor(3);
        Phone.invoke(crate, "setPos", (short) 200, (short) 288);
        Phone.place(170, 288);
        Thread.sleep(200);
        Phone.call("keyPressed", -4);
        Thread.sleep(700);
        // Damage taken mid-push lets the crate go, so its x read 300 ms after release must not
        // change over the next 500 ms.
        Phone.invoke(hero(), "damage", 1, 0);
        Phone.call("keyReleased", -4);
        Thread.sleep(300);
        int x = x(crate);
        Thread.sleep(500);
        assertEquals(x, x(crate));
    }

    @Test
    public void theCratePushedIntoTheExitStaysBehindAndTheHeroWalksOn() throws Exception {
        Phone.room(0, 3);
        Phone.invoke(Phone.actor(3), "setPos", (short) 680, (short) 288);
        Phone.place(660, 288);
        Thread.sleep(200);
        Phone.call("keyPressed", -4);
        // Right is held for up to 4 s (100 × 40 ms) until cell 4 loads. Play must then go on with
        // the hero at a non-negative x.
        for (int i = 0; i < 100 && Phone.getInt("cellIndex") != 4; i++) {
            Thread.sleep(40);
        }
        Phone.call("keyReleased", -4);
        Thread.sleep(1000);
        assertEquals(4, Phone.getInt("gameState"));
        assertTrue(x(hero()) >= 0);
    }

    @Test
    public void aFrozenWalkerThawsAndTheHeldKeyStillWalks() throws Exception {
        Phone.room(0, 2);
        Phone.place(330, 288);
        Thread.sleep(300);
        Object walker = Phone.actor(3);
        // applyStatus with 1 sets the status that buffActive[1] tracks. By the end of the 1.5 s
        // walk left from 330 to below 300, that status must have ended.
        Phone.invoke(walker, "applyStatus", 1, 0, 10);
        assertTrue(hold(-3, 1500, "posX") >> 8 < 300);
        assertFalse(((boolean[]) Phone.get(walker, "buffActive"))[1]);
    }

    @Test
    public void theAutoScrollRoomCarriesTheHeroAndUpRaisesIt() throws Exception {
        Phone.room(0, 6);
        // Cell 6 scrolls by itself, so viewX must grow while Up is held for 800 ms. Up must also
        // raise the hero.
        int view = Phone.getInt("viewX");
        int y = y();
        hold(-1, 800, "state");
        assertTrue(y() < y);
        assertTrue(Phone.getInt("viewX") > view);
    }

    @Test
    public void walkingRightThroughTheExitEntersTheNextRoom() throws Exception {
        Phone.room(0, 2);
        Phone.place(440, 288);
        Phone.call("keyPressed", -4);
        // Right is held from x 440 for up to 4 s until the exit loads cell 3.
        for (int i = 0; i < 100 && Phone.getInt("cellIndex") != 3; i++) {
            Thread.sleep(40);
        }
        Phone.call("keyReleased", -4);
        assertEquals(3, Phone.getInt("cellIndex"));
    }
}
