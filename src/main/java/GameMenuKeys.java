/**
 * The hero's animation ids, as Player passes them to setAction and compares them with action. Ids run
 * from 0 to 50, so the hero's sprite set must hold 51 animations (0..50).
 * ACTIONS is indexed by player state and then by the pose within that state; rows that no state
 * reads are empty. ATTACK_ACTIONS is indexed by stats[30], the attack style that the worn weapon
 * gives (0 melee or no weapon, 1 gun, 2 thrown), with columns {ground attack, second ground
 * attack, run attack, air attack}.
 * Each pose has its own id; the gun and thrown styles share their shot poses, and columns that no
 * code reads hold 0. A shot sits right after the pose it returns to: a shot from standing (1)
 * follows the stand pose (0) and a shot from running (7) follows the run pose (6), because Player
 * ends both with setAction(action - 1).
 */
public final class GameMenuKeys {

    public static final int[][] ACTIONS = {
        { 0, 2 },                               // 0 stand, idle
        { 3 },                                  // 1 walk
        { 4 },                                  // 2 run
        { 5 },                                  // 3 stop after a run
        { 6, 8, 9, 0, 10 },                     // 4 crouch, column 3 is not read
        { 11, 12, 13, 14, 15, 0, 16, 17, 0, 0, 0, 18, 19 }, // 5 jump, columns 5, 8, 9, 10 are not read
        { 20 },                                 // 6 fall
        { 21, 22, 23 },                         // 7 land
        {}, {},
        { 24 },                                 // 10 hurt
        { 25, 26 },                             // 11 death
        {}, {},
        { 27 },                                 // 14
        {}, {}, {}, {},
        { 28, 29, 30, 31, 32 },                 // 19 hang
        {}, {}, {}, {}, {}, {},
        { 33, 34, 35, 36 },                     // 26 carry / push
        {}, {}, {}, {}, {}, {}, {}, {}, {}, {}, {}, {}, {}, {}, {}, {}, {}, {}, {}, {}, {},
        { 37 },                                 // 48 examine
        { 38, 39, 40, 41, 42, 43, 44, 45 }      // 49 boat
    };

    public static final int[][] ATTACK_ACTIONS = {
        { 46, 47, 48, 49 },                     // 0 melee
        { 1, 1, 7, 50 },                        // 1 gun
        { 1, 1, 7, 50 }                         // 2 thrown
    };
}
