/*
 * Runs every actor other than the player: enemies and bosses, traps, platforms, pickups,
 * projectiles, hit effects and the companion. update is the per-tick entry; after shared timers,
 * buffs, aura and contact damage it dispatches on classId to one handler, a state machine over
 * action and state stepped by setAction and setPhase and driven by one-shot flags and timer.
 * Handlers read Game.player, walk the actor list through Game.headIndex and Game.nextLinks, spawn
 * actors with Character.spawn and share the static scratch rectangles Character.tmpRect and
 * tmpRect2, so a rectangle must be read before the next call that may refill it. die and spawnDrop
 * turn kills into class 60 pickups; the companion replays player moves that signal queues in
 * pendingMoves.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * 用于管理怪物、NPC、陷阱、爆炸效果等
 */
public final class Monster extends Character {

    /**
     * Slot indices into params used by updateCrumbleBlock. The four RECT slots hold the body rect
     * captured on setup, so the same tiles can be cleared later. FLAG_SLOT records that they were
     * cleared.
     */
    public static int RECT_X1 = 0;
    public static int RECT_Y1 = 1;
    public static int RECT_X2 = 2;
    public static int RECT_Y2 = 3;
    public static int FLAG_SLOT = 4;
    /**
     * For class 20, params[ALTITUDE_SLOT] holds the current vertical speed in whole pixels per
     * tick. HOVER_SPEED and DIVE_SPEED are the two values stored there, and updateFloater shifts
     * the slot left by 8 to get velY, so -2 becomes -512.
     */
    public static int ALTITUDE_SLOT = 0;
    public static int HOVER_SPEED = -2;
    public static int DIVE_SPEED = -5;
    /**
     * updateFloater compares HOVER_TICKS and DIVE_TICKS with its tick counter, as 80 and 30
     * ticks. ALERT_OFFSET_Y is in pixels relative to the bottom of the view.
     */
    public static int HOVER_TICKS = 80;
    public static int DIVE_TICKS = 30;
    public static int ALERT_OFFSET_Y = -40;
    /**
     * 8960 is 35 pixels in the 8-bit fixed point of posX. When the queue is empty, updatePet runs
     * toward the player only while their horizontal gap is larger than this.
     */
    public static int CHASE_DISTANCE = 8960;
    /**
     * On reaching a queued move's target, a grounded companion holds still until timer reaches
     * this value before applying the move. timer goes back to 0 on every tick the queue is empty,
     * so the wait counts from when following began.
     */
    public static int MIN_QUEUE_WAIT = 3;
    /**
     * The slots from CMD_ATTACK to RETREAT_FLAG_SLOT are companion params that
     * handleCompanionCommands reads and clears. Any nonzero value is a one-shot request, so
     * setting a slot twice before the next tick still acts once.
     */
    public static int CMD_ATTACK = 0;
    public static int QUEUE_FLAG_SLOT = 1;
    public static int PUSH_FLAG_SLOT = 2;
    public static int JUMP_FLAG_SLOT = 3;
    public static int RETREAT_FLAG_SLOT = 4;
    // player moves queued for the companion to replay
    public static Vector pendingMoves = new Vector(10);
    /**
     * Field positions inside each int[9] move record built by signal. Positions and speeds use
     * the same 8-bit fixed point as posX and velX.
     */
    public static int MOVE_KIND = 0;
    public static int TARGET_X = 1;
    public static int TARGET_Y = 2;
    public static int VEL_X = 3;
    public static int VEL_Y = 4;
    public static int ACC_X = 5;
    public static int ACC_Y = 6;
    public static int FACING = 7;
    public static int AGE = 8;
    /**
     * Incremented on each handleCompanionCommands call and zeroed when an attack request is
     * accepted, so attack requests fewer than 10 ticks apart are dropped.
     */
    public int idleTicks;
    /**
     * params[0] of a class 68 pod. It becomes 1 after the pod's one child spawn, and actions 1 and
     * 4 share it, so a pod spawns at most one child until reset zeroes params.
     */
    public static int SPAWN_SLOT = 0;
    /**
     * Static, so every actor shares it: showBossHealth sets it from the boss's maximum health and
     * damage divides current health by it to step the popup. While it is 0 the damage update is
     * skipped, so no division by zero can happen.
     */
    public static int healthBarScale;
    /**
     * Kinds for spawnDrop. DROP_COIN drops a coin pickup; DROP_REWARD drops the item,
     * material or other reward encoded by its value.
     */
    public static int DROP_COIN = 0;
    public static int DROP_REWARD = 1;
    /**
     * Indexed by coin pickup action minus 6, so only actions 6 to 11 are valid. The chosen entry
     * is the amount later handed to Player.addMoney.
     */
    public static final int[] COIN_VALUES = {1, 3, 9, 10, 20, 30};
    /**
     * These slots index the params of a class 60 pickup. updatePickup switches on KIND_SLOT (0
     * coin, 1 addPouch, 2 addEquip, 3 addKey, 4 addSack, 5 Game.collected), passes VALUE_SLOT as
     * the index, pays MONEY_SLOT for coins, and uses DONE_SLOT so one overlap is handled once.
     */
    public static int KIND_SLOT = 0;
    public static int VALUE_SLOT = 1;
    public static int MONEY_SLOT = 2;
    public static int DONE_SLOT = 3;
    /**
     * Ticks a spawned pickup lives: coins (kind 0) use SHORT_LIFETIME and other rewards
     * LONG_LIFETIME, and blinking starts 40 ticks before either. Placed pickups (actorId >= 0)
     * never expire.
     */
    public static int SHORT_LIFETIME = 120;
    public static int LONG_LIFETIME = 200;
    /**
     * params[0] of a class 63 actor. A negative id dismisses the current companion; any other
     * value unlocks and spawns that companion.
     */
    public static int PET_ID_SLOT = 0;
    public int auraTicks; // tick counter for aura damage
    // per class: pairs of base value and per-level increase for six stats
    public static final short[][] LEVEL_TABLE = {{5, 5, 8, 3, 2, 1, 1, 3, 1, 1, 8, 8}, {20, 5, 8, 3, 2, 2, 5, 5, 1, 1, 8, 8},
            {15, 8, 8, 3, 2, 4, 5, 8, 1, 1, 8, 8}, {500, 80, 30, 1, 2, 4, 250, 200, 20, 3, 8, 8},
            {10, 5, 8, 3, 2, 2, 5, 8, 1, 1, 8, 8}, {1500, 10, 10, 3, 2, 0, 100, 10, 1, 1, 8, 8},
            {20, 10, 10, 3, 2, 2, 5, 8, 1, 1, 8, 8}, {1000, 50, 10, 3, 2, 6, 300, 200, 10, 3, 8, 8},
            {10, 7, 10, 2, 2, 4, 8, 10, 2, 1, 8, 8}, {100, 15, 10, 3, 2, 8, 30, 15, 3, 1, 8, 8},
            {1000, 100, 10, 3, 2, 5, 400, 200, 10, 3, 8, 8}, {1000, 150, 10, 3, 2, 6, 100, 300, 10, 3, 8, 8},
            {100, 20, 10, 3, 2, 5, 10, 20, 1, 1, 8, 8}, {10, 5, 10, 3, 2, 5, 1, 10, 1, 1, 8, 8},
            {100, 50, 10, 5, 2, 6, 50, 25, 3, 1, 8, 8}, {1000, 200, 10, 4, 2, 6, 500, 300, 10, 5, 8, 8},
            {10, 20, 10, 3, 2, 0, 100, 150, 10, 3, 8, 8}, {50, 10, 10, 3, 2, 7, 1, 25, 10, 1, 8, 8},
            {20, 5, 10, 3, 2, 5, 8, 15, 2, 1, 8, 8}, {10, 2, 5, 3, 2, 2, 3, 8, 1, 1, 8, 8},
            {100, 50, 10, 3, 2, 2, 50, 30, 5, 2, 8, 8}, {20, 5, 5, 3, 2, 2, 20, 8, 1, 1, 8, 8},
            {100, 50, 10, 3, 2, 4, 100, 30, 10, 1, 8, 8}, {50, 15, 10, 3, 2, 4, 30, 10, 3, 1, 8, 8}};
    /**
     * getStats and buildTitle search this list for classId and use the matching index as the row
     * of LEVEL_TABLE and MONSTER_NAMES, so all three arrays must stay parallel; each has 24
     * entries. A class not listed gets no stats and an empty title.
     */
    public static final short[] STAT_CLASS_IDS = {2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12,
            13, 14, 15, 16, 17, 20, 35,
            77, 78, 79, 89, 90, 91};
    /**
     * Indexed by the same row as LEVEL_TABLE; buildTitle appends the entry after any status
     * prefix.
     */
    public static final String[] MONSTER_NAMES = {"\u91ce\u5cf0", "\u8702\u738b", "\u91ce\u72fc", "\u4eba\u718a", "\u9b3c\u866b",
            "\u9738\u738b\u877e\u8788", "\u91ce\u732a", "\u5c38\u715e", "\u6028\u7075", "\u50f5\u5c38\u5175",
            "\u5927\u5730\u61d2", "\u6c99\u866b", "\u773c\u602a", "\u5996\u86c7", "\u5c38\u602a", "\u5973\u738b",
            "\u9738\u738b\u877e\u8788", "\u673a\u5173", "\u732a\u8138\u8759\u8760", "\u8759\u8760", "\u8702\u5de2",
            "\u5200\u9f7f\u9c7c", "\u94c1\u5934\u9f99\u738b", "\u5de8\u87fe"};
    /**
     * Nine prefixes for stats[10] to stats[18] in order; buildTitle uses the first of those stats
     * that is above 0.
     */
    public static final String[] STATE_NAMES = {"\u6495\u88c2", "\u51b0\u971c", "\u62db\u9b54", "\u517d\u738b", "\u70c8\u7130",
            "\u5267\u6bd2", "\u96f7\u9706", "\u55dc\u8840", "\u72c2\u66b4"};
    /**
     * Set when the actor sinks in water. While true, update does nothing and paint hides the
     * sprite and plays the death frame, after which drawDeathEffect clears it and sets flag
     * 1073872896 so the next update deactivates the actor.
     */
    public boolean dead;

    /**
     * Only kind 1 actors get combat stats. The level must be in stats[4] before the table lookup,
     * so spawners set stats[4] and call init again after Character.spawn, since reset's own init
     * call sees level 0 and stops early.
     */
    public final void init() {
        if (!isKind(1)) {
            return;
        }
        // Placed actors read level, drop and stats[6] from their props. Spawned ones get -1 in
        // stats[6], stats[19] and stats[26]; because stats[26] is reset here, spawners must set
        // the drop after calling init, as spawnMinion and updateHive do.
        if (actorId >= 0) {
            stats[4] = getProp(16398);  // level
            stats[26] = getProp(16399);  // drop item
            stats[6] = getProp(16400);
        } else {
            stats[6] = -1;
            stats[19] = -1;
            stats[26] = -1;
        }
        short[] values;
        if ((values = getStats()) == null) {
            return;
        }
        // Both health slots take the table's first value, so the actor starts at full health.
        // stats[5] is the damage used by contact and melee, stats[23] the experience die hands
        // out, stats[25] the upper bound of dropped coins, and stats[24] is passed to spawnDrop
        // with them.
        stats[0] = stats[1] = values[0];
        stats[5] = values[1];
        stats[23] = values[3];
        stats[25] = values[4];
        stats[24] = values[5];
        if (actorId >= 0) {
            int element;
            // Prop 16401 picks one of stats[10] to stats[18] and gives it, and stats[19], a tenth
            // of the third table value. For class 5 at level 10 that value is 2 + 4 * 9 = 38, so 3
            // is stored. Prop values above 8 land outside the slots buildTitle reads.
            if ((element = getProp(16401)) >= 0) {
                stats[element + 10] = stats[19] = (short) (values[2] / 10);
            }
        }

        // Built after the element stat is set, so the title includes its prefix.
        title = buildTitle();
    }

    /**
     * Readies a pooled actor for a new spawn: all stats and params go back to 0 before init, then
     * kind 2 actors get physics and flag 16777216, and movement, water, death, item, aura and all
     * nine status slots are cleared.
     */
    public final void reset() {
        super.reset();

        for (int index = 0; index < stats.length; index++) {
            stats[index] = 0;
        }
        // The pool entry may have served another actor; its params start from 0 again.
        for (int index = 0; index < params.length; index++) {
            params[index] = 0;
        }

        // Runs after zeroing, so a placed actor reloads its props, while a spawned one still has
        // level 0 and gets no table stats until its spawner calls init again.
        init();
        if (isKind(2)) {
            initPhysics();
            flags |= 16777216;
        }

        airborne = false;
        inWater = false;
        dead = false;
        item = null;
        auraTicks = 0;

        // There are nine status slots, the same count updateAura, useItem and buildTitle's prefix
        // loop use.
        for (int buff = 0; buff < 9; buff++) {
            clearStatus(buff);
        }

        onPlatform = false;
    }

    /**
     * Wraps Character.damage and returns its result. A hit that lands refreshes the boss health
     * popup for boss classes, and one that leaves health at or below 0 runs die.
     */
    public final boolean damage(int amount, int type) {
        if (super.damage(amount, type)) {
            // Class 5 counts as a boss only while Game.coinCount is 0, the same condition
            // updateBrute uses before showing the popup.
            if ((classId == 5 && Game.coinCount == 0 || classId == 20
                    || classId == 17 || classId == 9
                    || classId == 12 || classId == 13) && healthBarScale != 0) {
                // For example, a boss with maximum health 1500 has scale 13 (1500 / 13 = 115
                // segments), so dropping to 650 health shows step 650 / 13 = 50.
                Game.setCurrentStep(stats[0] / healthBarScale);
            }

            if (stats[0] <= 0) {
                die();
                // These four classes also get flag 1075838976 when killed; several handlers set
                // the same flag when their own death animation ends.
                if (classId == 79 || classId == 71 || classId == 91 || classId == 13) {
                    setFlag(1075838976);
                }
            }

            return true;
        } else {
            return false;
        }
    }

    /**
     * 每帧更新怪物或 NPC 对象; 根据类别执行不同的行为逻辑
     */
    public final void update() {
        // Actors only act while Game.gameState is 4. A dead actor waits here until drawDeathEffect
        // finishes.
        if (Game.gameState != 4 || dead) {
            return;
        }
        // drawDeathEffect sets this flag once the death frame is done; the actor is deactivated
        // one tick later and the flag is cleared.
        if (hasFlag(1073872896)) {
            setActive(false);
            clearFlag(1073872896);
            return;
        }
        // While frozen, the actor skips its whole tick and any pending input is dropped.
        if (isFrozen()) {
            InputState.clear();
            return;
        }
        tickTimers();
        // stats[28] is the short hit cooldown that updateProjectile sets to 5 together with
        // stats[27]; counting it down here lets the same attack serial hit this actor again after
        // five ticks.
        if (stats[28] > 0) {
            stats[28]--;
        }

        if (hurtTimer > 0) {
            hurtTimer--;
        }

        tickBuffs();
        // With flag 1077936128 set, kind 2 actors only move under physics this tick, with no aura,
        // contact damage or behaviour.
        if (hasFlag(1077936128) && isKind(2)) {
            applyPhysics();
            return;
        }

        // Aura, effects and contact damage run before the class handler, so they see the positions
        // left by the previous tick.
        updateAura();
        tickEffects();
        applyContactDamage();
        switch (classId) {
            case 2:
            case 3:
                updateFlyingAttack();
                break;
            case 4:
                updateWolf();
                break;
            case 5:
                updateBrute();
                break;
            case 6:
                updateFlyer();
                break;
            case 7:
                updateWanderState();
                break;
            case 8:
                updateBoar();
                break;
            case 9:
                updateCrusher();
                break;
            case 10:
                updateGhost();
                break;
            case 11:
                updateRush();
                break;
            case 12:
                updateLeaper();
                break;
            case 13:
                // Class 13 uses one of two behaviours depending on Game flag 1, and may switch
                // between them from tick to tick.
                if (Game.isFlagSet((byte) 1)) {
                    updateFinal();
                    break;
                }
                updateLunge();
                break;
            case 14:
                updateNest();
                break;
            case 15:
                updateSplitter();
                break;
            case 16:
                updateCharger();
                break;
            case 17:
                updateBoss();
                break;
            case 20:
                updateFloater();
                break;
            case 23:
                updateElevatorRise();
                break;
            case 26:
                updateTrapCheck();
                break;
            case 30:
            case 36:
                updateStalk();
                break;
            case 35:
                updateTimed();
                break;
            case 39:
                applyPhysics();
                break;
            case 44:
                updatePounce();
                break;
            case 45:
                updateDropAttack();
                break;
            case 47:
                updateRailMove();
                break;
            case 49:
                updateFallingAttack();
                break;
            case 51:
                updateIdle();
                break;
            case 53:
                updateEffect();
                break;
            case 54:
                updateProjectile();
                break;
            case 56:
                updateHunt();
                break;
            case 57:
                updateHoming();
                break;
            case 58:
                showHint();
                break;
            case 59:
            case 61:
            case 62:
                // Companion classes act only while they are the player's currentPet; other
                // instances stay still.
                if (Game.player.currentPet == this) {
                    updatePet();
                }
                break;
            case 60:
                updatePickup();
                break;
            case 63:
                updatePetJoin();
                break;
            case 65:
            case 80:
            case 81:
            case 82:
            case 83:
            case 84:
            case 85:
            case 86:
                updateInteractPrompt();
                break;
            case 68:
                updateSpawnPod();
                break;
            case 69:
                hurtPlayerAndPet();
                break;
            case 70:
                updateJar();
                break;
            case 71:
                updateBarrier();
                break;
            case 77:
                updateMoveAlongRoute();
                break;
            case 78:
                updateRoamState();
                break;
            case 79:
                updateHive();
                break;
            case 87:
                updateGuard();
                break;
            case 88:
                spawnMinion();
                break;
            case 89:
                updateHideState();
                break;
            case 90:
                updateTank();
                break;
            case 91:
                updateLeapState();
                break;
            case 92:
                updateCrumbleBlock();
                break;
            case 93:
                hurtPlayer();
                break;
            case 94:
                updateFallingRock();
                break;
            default:
                break;
        }

        // Character.outOfMap is static and shared, so it holds whatever the last check made during
        // this tick left. The current companion and classes 20 and 18 are never removed this way;
        // the println is a console trace.
        if (isKind(2) && Character.outOfMap && this != Game.player.currentPet && classId != 20 && classId != 18) {
            setActive(false);
            System.out
                    .println("-----------\u300b\u51fa\u573a\u666f\uff0cm_classID =  " + classId + "m_actorID = " + actorId);
        }
    }

    /**
     * Class 58 shows params[0] as floating text at the top-left corner of rect 2, in style 1
     * during action 1 and style 2 otherwise, and removes itself on flag 1140850688.
     */
    private void showHint() {
        getRect(2, Character.tmpRect);
        // getRect(2) gives a box with no width or height on frames without one, so text appears
        // only on frames where rect 2 has area. The same test guards every spawn from rect 2
        // below.
        if (Character.tmpRect[0] != Character.tmpRect[2] && Character.tmpRect[1] != Character.tmpRect[3]) {
            Character.showFloatText(String.valueOf(params[0]), action == 1 ? 1 : 2, 0, 0, Character.tmpRect[0],
                    Character.tmpRect[1]);
        }

        if (hasFlag(1140850688)) {
            setActive(false);
        }
    }

    /**
     * Class 56 is an attack hitbox that fires on the hit frames of its animation. With params[4]
     * at 0 it hits enemies, jars and barriers; otherwise it hits only the player. params[0] to
     * params[2] are handed to applyStatus on each hit.
     */
    private void updateHunt() {
        Player player = Game.player;
        // Actions 0 and 5 drift horizontally by params[3] fixed-point units per tick.
        if (action == 0 || action == 5) {
            posX += params[3];
        }
        // When an action finishes, actions 0, 2 and 5 chain to 8, 9 and 10; any other action ends
        // the hitbox.
        if (hasFlag(1140850688)) {
            switch (action) {
                case 0:
                    setAction(8);
                    break;
                case 2:
                    setAction(9);
                    break;
                case 5:
                    setAction(10);
                    break;
                default:
                    setActive(false);
                    break;
            }
        }

        if (params[4] == 0) {
            // Action 7 does not hit; on each frame where rect 2 has area it launches a class 57
            // homing shot whose damage is this hitbox's params[2].
            if (action == 7) {
                getRect(2, Character.tmpRect);
                Character child;
                if (Character.tmpRect[0] != Character.tmpRect[2] && Character.tmpRect[1] != Character.tmpRect[3]
                        && (child = Character.spawn(57, 7,
                        Character.tmpRect[0] << 8, Character.tmpRect[1] << 8, facing() == -1)) != null) {
                    child.depth = 100;
                    child.params[0] = params[2];
                }

                return;
            }

            // Walks the whole actor list. There is no per-target cooldown, so a target inside the
            // hitbox can be struck on every tick of a hit frame.
            for (int index = Game.headIndex; index != -1; index = Game.nextLinks[index]) {
                Character target = Game.actors[index];
                // By operator precedence, class 70 is a target whether or not it is alive or
                // flagged, while others must pass the enemy class bit, positive health and flag
                // -2147483640, and are skipped for classes 89 and 20.
                if (((Game.classFlags[target.classId] & 1) != 0
                        && target.stats[0] > 0 && target.hasFlag(-2147483640)
                        && target.classId != 89 && target.classId != 20 || target.classId == 70)
                        && attackHits(target)) {
                    boolean hit = target.applyStatus(params[0], params[1], params[2]);
                    // Action 3 pushes targets 15 pixels in this actor's facing direction:
                    // non-physics actors move directly, physics actors get it as knockbackX.
                    if (action == 3 && target.classId != 71 && target.classId != 70 && target.classId != 35
                            && target.classId != 79 && target.classId != 89) {
                        if (!target.isKind(2)) {
                            target.posX += facing() * 15 << 8;
                        } else {
                            target.knockbackX = facing() * 15 << 8;
                        }
                    }

                    // A hit spark is shown when applyStatus reports a hit, except in actions 5 and
                    // 10. In action 1 it is shown only once, because params[5] latches after the
                    // first spark.
                    if (hit && action != 5 && action != 10 && (action != 1 || params[5] == 0)) {
                        target.getRect(1, Character.tmpRect);
                        Character effect;
                        // (left + right + r) << 7 is the box centre in fixed point plus half of r.
                        // So a box spanning 100 to 140 with r = 4 gives x 122 pixels, and the y
                        // term sits 10 pixels above the box centre.
                        if ((effect = Character.spawn(53, 0, Character.tmpRect[0]
                                + Character.tmpRect[2] + MathUtil.random(-8, 8) << 7,
                                Character.tmpRect[3] + Character.tmpRect[1]
                                        - 20 + MathUtil.random(-8, 8) << 7,
                                target.facing() == -1)) != null) {
                            effect.depth = 100;
                        }

                        if (action == 1) {
                            params[5] = 1;
                        }
                    }
                }
            }
            return;
        }
        // Player-side hitbox: a landed status on the player also shows a spark at the same
        // offsets.
        if (player.stats[0] > 0 && player.hasFlag(-2147483640) && attackHits(player)
                && player.applyStatus(params[0], params[1], params[2])) {
            player.getRect(1, Character.tmpRect);
            Character.spawn(53, 0, Character.tmpRect[0] + Character.tmpRect[2]
                    + MathUtil.random(-8, 8) << 7, Character.tmpRect[3]
                    + Character.tmpRect[1] - 20
                    + MathUtil.random(-8, 8) << 7, player.facing() == -1);
        }
    }

    /**
     * Class 57 waits three ticks, then in action 7 steers straight at the centre of the player's
     * rect 1, re-aiming every tick. It damages the player once on arrival and disappears when its
     * impact action 8 ends.
     */
    private void updateHoming() {
        // The post-increment compares the old value, so ticks with timer 0, 1 and 2 return and the
        // shot first moves on the fourth tick.
        if (timer++ < 3) {
            return;
        }

        if (action == 7) {
            // A shot that strays past the 50 and 50 margins is removed without hitting.
            if (isOffscreen(50, 50)) {
                setActive(false);
                return;
            }

            Player player = Game.player;
            player.getRect(1, Character.tmpRect);
            // (a + b) / 2 << 8 is the centre in pixels shifted into fixed point.
            int targetX = (Character.tmpRect[0] + Character.tmpRect[2]) / 2 << 8;
            int targetY = (Character.tmpRect[1] + Character.tmpRect[3]) / 2 << 8;
            int angle = MathUtil.angle(targetX - posX, targetY - posY);
            // The step length is fixed at 10 and only the angle changes, so the shot flies at
            // constant speed.
            velX = MathUtil.vecX(10, angle) << 8;
            velY = MathUtil.vecY(10, angle) << 8;
            posX += velX;
            posY += velY;
            // 2560 is 10 pixels. Within that, the shot moves half a step more, switches to action
            // 8 and deals params[0] once, since action 7 is never re-entered.
            if (MathUtil.distance(targetX - posX, targetY - posY) <= 2560) {
                posX += velX / 2;
                posY += velY / 2;
                setAction(8);
                Game.player.damage(params[0], 0);
            }

            return;
        }

        if (action == 8 && hasFlag(1140850688)) {
            setActive(false);
        }
    }

    /**
     * Class 51 reacts to being touched: in action 0 it switches to action 1 as soon as any
     * overlapping actor has nonzero velocity, and returns to 0 when that action ends.
     */
    private void updateIdle() {
        if (action == 0) {
            for (int index = Game.headIndex; index != -1; index = Game.nextLinks[index]) {
                Character target = Game.actors[index];
                if (overlaps(target) && (target.velX != 0
                        || target.velY != 0)) {
                    setAction(1);
                    return;
                }
            }

        } else {
            if (action == 1 && hasFlag(1140850688)) {
                setAction(0);
            }

        }
    }

    /**
     * Class 49 is a falling hazard that moves by its own velocity and acceleration without
     * physics.
     */
    private void updateFallingAttack() {
        // collide fills Character.hitTerrain for the current rect, which the removal test below
        // reads.
        getRect(1, Character.tmpRect);
        collide(Character.tmpRect, facing());
        // && binds before ||, so action 0 triggers at once while action 1 waits for inRange; both
        // switch to action 3.
        if (action == 0 || action == 1
                && inRange(Game.player)) {
            setAction(3);
            setFlag(-2147483392);
        }

        if (action == 3) {
            // When action 3 finishes it restarts and the actor is lifted 40 pixels (10240).
            if (hasFlag(1140850688)) {
                setAction(action);
                posY -= 10240;
            }

            // Removed when it leaves the view with margins 10 and 0 or touches terrain.
            if (isOffscreen(10, 0) || Character.hitTerrain) {
                setActive(false);
            }
        }

        // Acceleration is added before position, the same order used by every hand-moved actor
        // here.
        velX += accX;
        velY += accY;
        posX += velX;
        posY += velY;
    }

    /**
     * Class 45 switches to action 2 when the player comes in range, then to action 3 when that
     * ends, and is removed in action 3 when it touches terrain or leaves the view by 30 pixels.
     */
    private void updateDropAttack() {
        getRect(1, Character.tmpRect);
        collide(Character.tmpRect, facing());
        // Actions 2 and 3 are excluded so the range test cannot restart an attack already under
        // way.
        if (action != 2 && action != 3
                && inRange(Game.player)) {
            setAction(2);
            setFlag(-2147483392);
        }

        if (action == 2) {
            if (hasFlag(1140850688)) {
                setAction(3);
            }
        } else if (action == 3
                && (isOffscreen(30, 30) || Character.hitTerrain)) {
            setActive(false);
        }

        velX += accX;
        velY += accY;
        posX += velX;
        posY += velY;
    }

    /**
     * Class 44 triggers action 3 directly when in range and is removed on terrain contact or 30
     * pixels off view.
     */
    private void updatePounce() {
        getRect(1, Character.tmpRect);
        collide(Character.tmpRect, facing());
        if (action != 3 && inRange(Game.player)) {
            setAction(3);
            setFlag(-2147483392);
        }

        if (action == 3
                && (isOffscreen(30, 30) || Character.hitTerrain)) {
            setActive(false);
        }

        velX += accX;
        velY += accY;
        posX += velX;
        posY += velY;
    }

    /**
     * Class 47 moves back and forth between the left and right edges of its placed range rect.
     */
    private void updateRailMove() {
        Character.getRangeRect(actorId, Character.tmpRect);
        // The edge test is joined to the direction of travel, so an actor already past an edge
        // turns once and does not flip again on the next tick.
        if (velX > 0 && posX >= Character.tmpRect[2] << 8
                || velX < 0 && posX <= Character.tmpRect[0] << 8) {
            turnAround();
        }

        velX += accX;
        velY += accY;
        posX += velX;
        posY += velY;
    }

    /**
     * Class 70 breaks in stages. Each of actions 0, 2 and 4 reacts to flag 1074790400, which
     * updateProjectile sets on jars it hits, by moving to the next action and dropping rewards at
     * its centre.
     */
    private void updateJar() {
        // The one-shot setup flag is handled once and cleared, and bit 0 of flags is cleared with
        // it.
        if (hasFlag(1074266112)) {
            clearFlag(1074266112);
            flags &= ~1;
        }

        if (hasFlag(1074790400)
                && (action == 0 || action == 2 || action == 4)) {
            getRect(1, Character.tmpRect);
            setAction(action + 1);
            // Drops between half and all of prop 16399 coins; a prop of 6 gives 3 to 6.
            int count = MathUtil.random(getProp(16399) / 2, getProp(16399));

            for (int index = 0; index < count; index++) {
                spawnDrop(DROP_COIN, stats[24],
                        Character.tmpRect[0] + Character.tmpRect[2] << 7, Character.tmpRect[1]
                                + Character.tmpRect[3] << 7);
            }

            // A prop 16398 value of 0 or more is an extra reward decoded by spawnDrop.
            if (getProp(16398) >= 0) {
                spawnDrop(DROP_REWARD, getProp(16398),
                        Character.tmpRect[0] + Character.tmpRect[2] << 7, Character.tmpRect[1]
                                + Character.tmpRect[3] << 7);
            }

            Character child;
            // Prop 16400 equal to 1 also releases a class 15 actor at level prop 16401.
            if (getProp(16400) == 1
                    && (child = Character.spawn(15, 0, posX, posY,
                    facing() == -1)) != null) {
                child.stats[4] = getProp(16401);
                child.init();
            }

            // Cleared only after the rewards, so each hit produces one round of drops.
            clearFlag(1074790400);
        }

        // In the breaking actions, prop 7 is forced to 11 at once and again when the animation
        // ends. The println is a console trace.
        if (action == 1 || action == 3
                || action == 5) {
            if (hasFlag(1140850688)) {
                setAction(11);
                setProp((short) 7, action);
            }

            if (getProp(7) != 11) {
                setProp((short) 7, 11);
                System.out.println("\u74f6\u5b50\u6539\u52a8\u72b6\u6001...");
            }
        }

    }

    /**
     * Class 92 is a block that puts solid tiles under itself, starts to crumble when the player
     * stands on it, and removes those tiles at the point in its animation where rect 1 has shrunk
     * to a single point.
     */
    private void updateCrumbleBlock() {
        // Setup writes tile 17 under the body rect and saves that rect in the RECT slots, because
        // rect 1 changes with the animation and the same tiles must be cleared later.
        if (hasFlag(1074266112)) {
            getRect(1, Character.tmpRect);
            TileMap.fillTiles(Character.tmpRect, (byte) 17);
            getRect(1, Character.tmpRect);
            params[RECT_X1] = Character.tmpRect[0];
            params[RECT_Y1] = Character.tmpRect[1];
            params[RECT_X2] = Character.tmpRect[2];
            params[RECT_Y2] = Character.tmpRect[3];
            clearFlag(1074266112);
        }

        setFlag(-2147483392);
        if (action == 0) {
            getRect(1, Character.tmpRect);
            Game.player.getRect(1, Character.tmpRect2);
            // The block's top is raised 2 pixels so a player resting exactly on it still overlaps.
            Character.tmpRect[1] -= 2;
            if (MathUtil.rectsOverlap(Character.tmpRect, Character.tmpRect2)
                    && Game.player.velY >= 0 && !Game.player.airborne) {
                setAction(1);
            }
        } else if (action == 1) {
            getRect(1, Character.tmpRect);
            // FLAG_SLOT makes the clearing happen once even if the point-sized frame lasts several
            // ticks.
            if (params[FLAG_SLOT] == 0 && Character.tmpRect[1]
                    == Character.tmpRect[3] && Character.tmpRect[0]
                    == Character.tmpRect[2]) {
                TileMap.fillTiles(new short[]{(short) params[RECT_X1],
                        (short) params[RECT_Y1],
                        (short) params[RECT_X2],
                        (short) params[RECT_Y2]}, (byte) 0);
                params[FLAG_SLOT] = 1;
            }

            if (hasFlag(1140850688)) {
                getRect(1, Character.tmpRect);
                setActive(false);
            }
        }

    }

    /**
     * Class 23 moves up and down inside its range rect at prop 16398 pixels per tick once in
     * action 1, carrying the player and companion when they stand on a platform.
     */
    private void updateElevatorRise() {
        // If the platform is already in action 1 at setup, it starts moving at once.
        if (hasFlag(1074266112)) {
            if (action == 1) {
                velY = getProp(16398) << 8;
            }

            clearFlag(1074266112);
        }

        if (action == 1) {
            // A stopped platform in action 1 starts here and records action 1 in prop 7; the
            // println is a console trace. If prop 16398 is 0, the speed stays 0 and this branch
            // runs every tick.
            if (velY == 0) {
                velY = getProp(16398) << 8;
                System.out.println("\u542f\u52a8\u7535\u68af");
                setProp((short) 7, action);
            }

            Character.getRangeRect(actorId, Character.tmpRect);
            getRect(1, Character.tmpRect2);
            // Reverses only when moving toward the edge it has reached, so it does not flip every
            // tick while past it.
            if (Character.tmpRect2[1] <= Character.tmpRect[1] && velY < 0 || Character.tmpRect2[3]
                    >= Character.tmpRect[3] && velY > 0) {
                velY = -velY;
            }

            posY += velY;
            // A rider on a platform that is not moving upward under its own speed is placed 2
            // pixels below the platform's top each tick, so it follows both up and down.
            if (Game.player.onPlatform && Game.player.velY >= 0) {
                getRect(1, Character.tmpRect2);
                Game.player.posY = Character.tmpRect2[1] + 2 << 8;
            }

            if (Game.player.currentPet != null
                    && Game.player.currentPet.onPlatform && Game.player.currentPet.velY >= 0) {
                getRect(1, Character.tmpRect2);
                Game.player.currentPet.posY = Character.tmpRect2[1] + 2 << 8;
            }
        }

    }

    /**
     * Class 26 swallows presses of input 20480 while the player is in its range and the actor
     * found by prop 16398 is still in action 0.
     */
    private void updateTrapCheck() {
        Character target;
        if (inRange(Game.player)
                && InputState.isPressed(20480)
                && (target = Character.findActor(getProp(16398), false)) != null && target.action == 0) {
            InputState.clear();
        }

    }

    /**
     * Class 71 is a breakable barrier whose health comes from prop 16398 at setup.
     */
    private void updateBarrier() {
        if (hasFlag(1074266112)) {
            stats[0] = stats[1] = getProp(16398);
            clearFlag(1074266112);
        }

        if (action == 2 || action == 1 || action == 0) {
            // A hit moves it to action 2 if its health is gone, otherwise to action 1, which falls
            // back to 0 when it ends.
            if (hasFlag(1074790400)) {
                if (stats[0] <= 0) {
                    setAction(2);
                } else {
                    setAction(1);
                }

                clearFlag(1074790400);
            }

            if (hasFlag(1140850688)) {
                // When action 2 ends it stays in action 6, prop 7 records that, and flag
                // 1075838976 is set.
                if (action == 1) {
                    setAction(0);
                } else if (action == 2) {
                    setAction(6);
                    setProp((short) 7, action);
                    setFlag(1075838976);
                }
            }

        }
    }

    /**
     * Class 7 keeps pace with the view and the player: it runs faster when left behind, otherwise
     * moves at Player.moveSpeed and drifts vertically toward the player while cycling animations.
     */
    private void updateWanderState() {
        // Setup turns on flag -2147483640, which contact damage and the hit loops require.
        if (hasFlag(1074266112)) {
            clearFlag(1074266112);
            setFlag(-2147483640);
        }

        ++timer;
        getRect(1, Character.tmpRect);
        // While its left edge is behind the view's left edge it moves at Player.moveSpeed + 4
        // pixels per tick, skipping the animation cycle.
        if (Character.tmpRect[0] < Game.viewRect[0]) {
            velX = Player.moveSpeed + 4 << 8;
        } else {
            // Actions 1 and 3 each last 30 ticks; when action 4 ends it repeats, or goes back to 1
            // when the roll is above 30.
            switch (action) {
                case 1:
                    if (timer >= 30) {
                        setAction(3);
                        timer = 0;
                    }
                    break;
                case 3:
                    if (timer >= 30) {
                        setAction(4);
                        timer = 0;
                    }
                    break;
                case 4:
                    if (hasFlag(1140850688)) {
                        if (MathUtil.random(0, 100) > 30) {
                            setAction(1);
                            timer = 0;
                        } else {
                            setAction(4);
                            timer = 0;
                        }
                    }
                    break;
                default:
                    break;
            }

            velX = Player.moveSpeed << 8;
            // Beyond 3 pixels (768) of vertical gap it moves 300 units, about 1.2 pixels, per tick
            // toward the player. Inside that gap velY keeps its last value.
            if (posY > Game.player.posY
                    && Math.abs(Game.player.posY - posY) > 768) {
                velY = -300;
            } else if (posY < Game.player.posY
                    && Math.abs(Game.player.posY - posY) > 768) {
                velY = 300;
            }
        }

        // Horizontal speed is dropped once Game.viewRect[2] reaches TileMap.width - 2.
        if (Game.viewRect[2] >= TileMap.width - 2) {
            velX = 0;
        }

        posX += velX;
        posY += velY;
    }

    /**
     * Class 20 is a boss that hovers upward, drops below the view, dives back up and repeats,
     * while keeping the camera focused on the player.
     */
    private void updateFloater() {
        // Setup stores the hover speed, marks Game.dirty and starts phase 0.
        if (hasFlag(1074266112)) {
            params[ALTITUDE_SLOT] = HOVER_SPEED;
            velY = params[ALTITUDE_SLOT] << 8;
            clearFlag(1074266112);
            Game.dirty = true;
            setPhase(0);
        }

        // A hit that empties its health enters phase 3, action 2.
        if (hasFlag(1074790400)) {
            if (stats[0] <= 0) {
                setPhase(3);
                setAction(2);
            }

            clearFlag(1074790400);
        }

        timer++;
        switch (state) {
            case 0:
                // Phase 0 lasts 80 ticks (HOVER_TICKS). It then enters phase 1 at params + 5,
                // i.e. 3 pixels per tick downward from hover speed.
                if (posY >> 8 > Game.viewRect[3] + ALERT_OFFSET_Y) {
                    velY = params[ALTITUDE_SLOT] - 1 << 8;
                } else {
                    velY = params[ALTITUDE_SLOT] << 8;
                }
                if (timer >= HOVER_TICKS) {
                    setPhase(1);
                    velY = params[ALTITUDE_SLOT] + 5 << 8;
                }
                break;
            case 1:
                getRect(1, Character.tmpRect);
                // In action 0, once its top passes 20 pixels below the view's bottom it switches
                // to the dive: phase 2, action 1, stored speed -5, and a first burst of -8 pixels
                // per tick.
                if (action == 0) {
                    if (Character.tmpRect[1] > Game.viewRect[3] + 20) {
                        setPhase(2);
                        setAction(1);
                        params[ALTITUDE_SLOT] = DIVE_SPEED;
                        velY = DIVE_SPEED - 3 << 8;
                    }
                    break;
                }
                // In action 1, the same position instead resets it to hover.
                if (action == 1 && Character.tmpRect[1] > Game.viewRect[3] + 20) {
                    setPhase(0);
                    setAction(0);
                    params[ALTITUDE_SLOT] = HOVER_SPEED;
                    velY = params[ALTITUDE_SLOT] << 8;
                }
                break;
            case 2:
                getRect(1, Character.tmpRect);
                // While still faster upward than DIVE_SPEED, the speed is set back to DIVE_SPEED
                // once its bottom is inside the view. After 30 ticks (DIVE_TICKS), phase 1
                // resumes at a third of the speed.
                if (velY < params[ALTITUDE_SLOT] << 8) {
                    if (Character.tmpRect[3] <= Game.viewRect[3]) {
                        velY = params[ALTITUDE_SLOT] << 8;
                    }
                    break;
                }
                // With velY at -1280, dividing by 3 gives -426, about 1.7 pixels per tick upward.
                if (timer >= DIVE_TICKS) {
                    setPhase(1);
                    velY /= 3;
                }
                break;
            case 3:
                // Death goes from action 2 to 3 with flag 1075838976, then the actor is removed.
                if (action == 2) {
                    if (hasFlag(1140850688)) {
                        setAction(3);
                        setFlag(1075838976);
                    }
                    break;
                }
                if (action == 3 && hasFlag(1140850688)) {
                    setActive(false);
                }
                break;
            default:
                break;
        }
        // Position changes only while Game.viewY is above 0.
        if (Game.viewY > 0) {
            posY += velY;
        }
        // The camera follows only while it is alive.
        if (stats[0] > 0) {
            updateCameraFocus();
        }
    }

    /**
     * Centres the camera on the player. The horizontal focus leads by a distance taken from
     * cameraMode, and the vertical focus is Game.focusY moved by the speed value in params[0].
     */
    private void updateCameraFocus() {
        Character player = Game.player;
        int focusY = Game.focusY + params[ALTITUDE_SLOT];
        // The high byte of cameraMode minus 8, times 15 pixels. A high byte of 10 gives (2560 -
        // 2048) >> 8 = 2, so 30 pixels. The offset is mirrored when the player faces left.
        int offset = ((player.cameraMode & 0xff00) - 2048 >> 8) * 15;
        if (player.facing() == -1) {
            offset = -offset;
        }

        Game.setFocus((player.posX >> 8) - offset, focusY);
    }

    /**
     * Class 87 has flag -2147483640 only while the player is in range, so contact and hit checks
     * ignore it the rest of the time.
     */
    private void updateGuard() {
        if (inRange(Game.player)) {
            setFlag(-2147483640);
        } else {
            clearFlag(-2147483640);
        }

    }

    /**
     * Class 69 deals prop 16398 damage on every tick that attackHits reports the player or the
     * companion; any protection between hits is left to damage.
     */
    private void hurtPlayerAndPet() {
        if (attackHits(Game.player)) {
            Game.player.damage(getProp(16398), 0);
        }

        Character companion;
        if ((companion = Game.player.currentPet) == null) {
            return;
        }

        if (attackHits(companion)) {
            companion.damage(getProp(16398), 0);
        }

    }

    /**
     * Class 93 uses plain overlap instead of attackHits and damages only the player.
     */
    private void hurtPlayer() {
        if (overlaps(Game.player)) {
            Game.player.damage(getProp(16398), 0);
        }

    }

    /**
     * Class 94 is a falling rock: it waits at the top of the view, then falls under accY and
     * damages the player on every tick of overlap.
     */
    private void updateFallingRock() {
        // Placed rocks arm themselves once the player is in range, setting flag -2147483640 and
        // moving to the view's top.
        if (actorId >= 0 && inRange(
                Game.player) && !hasFlag(-2147483640)) {
            setFlag(-2147483640);
            setAction(0);
            posY = Game.viewRect[1]
                    << 8;
        }

        // Until the flag is set, the rock neither waits nor falls.
        if (!hasFlag(-2147483640)) {
            return;
        }

        // In action 0 it is pinned to the top of the view each tick, so it follows the scrolling
        // view.
        if (action == 0) {
            posY = Game.viewRect[1]
                    << 8;
            // Short-circuiting means timer only counts on ticks where flag 1140850688 is set, and
            // the drop starts once it reaches params[0].
            if (hasFlag(1140850688) && ++timer >= params[0]) {
                setAction(1);
            }
        } else if (action == 1) {
            // Placed rocks deal prop 16398 and spawned ones params[1], which updateLeaper sets to
            // 50.
            if (overlaps(Game.player)) {
                if (actorId >= 0) {
                    Game.player.damage(getProp(16398), 0);
                } else {
                    Game.player.damage(params[1], 0);
                }

            }

            // Removed after falling 50 pixels past the view.
            if (isOffscreen(50, 50)) {
                setActive(false);
                return;
            }
        }

        velY += accY;
        posY += velY;
    }

    /**
     * Class 88 spawns actors of class prop 16398 every prop 16399 ticks, but only while its range
     * rect is off screen, and keeps at most prop 16400 of them alive.
     */
    private void spawnMinion() {
        // Timer starts at half the interval, so with prop 16399 = 60 the first spawn comes after
        // 30 counted ticks.
        if (hasFlag(1074266112)) {
            clearFlag(1074266112);
            timer = getProp(16399) / 2;
        }

        // The timer is frozen while the range rect overlaps the view.
        if (MathUtil.rectsOverlap(Game.viewRect,
                Character.getRangeRect(actorId, Character.tmpRect))) {
            return;
        }

        ++timer;
        if (timer >= getProp(16399)) {
            timer = 0;
            int count = 0;

            for (int index = Game.headIndex; index >= 0; index = Game.nextLinks[index]) {
                if (Game.actors[index].classId == getProp(16398)) {
                    ++count;
                }
            }

            // The count covers every live actor of that class, including ones from other spawners
            // or placed ones.
            if (count >= getProp(16400)) {
                return;
            }

            // The child starts in action prop 16401 and gets level prop 16402.
            Character child = Character.spawn(getProp(16398), getProp(16401), posX, posY, facing() == -1);
            if (child != null) {
                child.stats[4] = getProp(16402);
                child.init();
                // The drop is written after init because init resets stats[26] to -1 for spawned
                // actors.
                child.stats[26] = getProp(16403);
                // Prop 16404 above 0 also activates the child at once.
                if (getProp(16404) > 0) {
                    child.activate();
                }
            }
        }

    }

    /**
     * Class 35 alternates between action 0, which runs to its end, and action 1, which lasts prop
     * 16402 ticks. A hit that empties its health removes it at once.
     */
    private void updateTimed() {
        if (hasFlag(1074790400)) {
            if (stats[0] <= 0) {
                setActive(false);
            }

            clearFlag(1074790400);
        }

        ++timer;
        if (action == 1) {
            if (timer >= getProp(16402)) {
                setAction(0);
            }
        } else {
            if (action == 0 && hasFlag(1140850688)) {
                setAction(1);
                timer = 0;
            }

        }
    }

    /**
     * Class 17 is a boss. Its main copy approaches and chooses attacks, while copies spawned in
     * actions 4 and 6 act as a turret and a homing shot and return before reaching the phase
     * switch.
     */
    private void updateBoss() {
        // Setup starts phase 0 and opens the health popup.
        if (hasFlag(1074266112)) {
            clearFlag(1074266112);
            setPhase(0);
            showBossHealth();
        }

        // During action 9 the boss drops flag -2147483640, so nothing can hit it or be hurt by its
        // contact.
        if (action == 9) {
            clearFlag(-2147483640);
        } else {
            setFlag(-2147483640);
        }

        ++timer;
        Player player = Game.player;
        player.getRect(1, Character.tmpRect);
        int targetX = (Character.tmpRect[0] + Character.tmpRect[2]) / 2 << 8;
        int targetY = (Character.tmpRect[1] + Character.tmpRect[3]) / 2 << 8;
        // Action 4 is a helper placed at the view's centre. On each frame where rect 2 has area it
        // fires an action 6 copy aimed at the player's centre at speed 7, and it disappears when
        // its animation ends.
        if (action == 4) {
            getRect(2, Character.tmpRect);
            Character shot;
            if (Character.tmpRect[0] != Character.tmpRect[2]
                    && Character.tmpRect[1] != Character.tmpRect[3]
                    && (shot = Character.spawn(classId, 6,
                    Character.tmpRect[0] << 8, Character.tmpRect[1] << 8, true)) != null) {
                // The shot was spawned facing left (true) and is turned if that does not face the
                // player.
                if (!shot.isFacing(player)) {
                    shot.turnAround();
                }

                int angle = MathUtil.angle(targetX - (Character.tmpRect[0]
                        << 8), targetY - (Character.tmpRect[1] << 8));
                shot.velX = MathUtil.vecX(7, angle) << 8;
                shot.velY = MathUtil.vecY(7, angle) << 8;
                // The shot's health is zeroed, so it never deals contact damage; it hurts only
                // through the overlap test in action 6.
                shot.params[1] = params[1];
                shot.stats[1] = 0;
                shot.stats[0] = 0;
            }

            if (hasFlag(1140850688)) {
                setActive(false);
            }
            return;
        }
        // Action 6 is the shot.
        if (action == 6) {
            getRect(1, Character.tmpRect);
            // It re-aims for its first 25 ticks or until it has hit once (params[0]), then flies
            // straight on.
            if (timer < 25 && params[0] == 0) {
                if (!isFacing(player)) {
                    turnAround();
                }

                int angle = MathUtil.angle(targetX - ((Character.tmpRect[0]
                        + Character.tmpRect[2]) / 2 << 8), targetY - ((
                        Character.tmpRect[1] + Character.tmpRect[3]) / 2
                        << 8));
                velX = MathUtil.vecX(7, angle) << 8;
                velY = MathUtil.vecY(7, angle) << 8;
            }

            // Every tick of overlap applies status 6 and params[1] damage.
            if (overlaps(player)) {
                player.applyStatus(6, GameData.statusInfo(6, 8)[2], GameData.statusInfo(6, 8)[1]);
                player.damage(params[1], 0);
                params[0] = 1;
            }

            // Removed once rect 1 leaves the range 1 to TileMap.width and 1 to TileMap.height.
            if (Character.tmpRect[0] < 1 || Character.tmpRect[1] < 1
                    || Character.tmpRect[2] > TileMap.width || Character.tmpRect[3] > TileMap.height) {
                setActive(false);
            }

            velX += accX;
            velY += accY;
            posX += velX;
            posY += velY;
            return;
        }
        // Each hit is counted in params[2]; a kill switches to the death phase.
        if (hasFlag(1074790400)) {
            if (stats[0] <= 0) {
                setPhase(4);
                setAction(7);
            }

            clearFlag(1074790400);
            ++params[2];
        }

        boolean animDone = hasFlag(1140850688);
        switch (state) {
            case 0: {
                // Phase 0 does nothing for its first 18 ticks.
                if (timer < 18) {
                    break;
                }

                if (action == 1 && animDone) {
                    setAction(0);
                }

                if (!isFacing(player)) {
                    turnAround();
                }

                // After 4 hits the boss vanishes and reappears elsewhere (phase 3), and the
                // counter restarts.
                if (params[2] >= 4) {
                    setPhase(3);
                    setAction(1);
                    params[2] = 0;
                    break;
                }
                // 30720 is 120 pixels; farther than that it flies at speed 3 toward the player's
                // centre.
                if (MathUtil.distance(player.posX - posX, player.posY - posY) > 30720) {
                    int angle = MathUtil.angle(targetX - posX, targetY - posY);
                    velX = MathUtil.vecX(3, angle) << 8;
                    velY = MathUtil.vecY(3, angle) << 8;
                    break;
                }
                // Close by and idle, it stops and rolls: under 45 a volley (phase 1), under 75 a
                // summon (phase 2), under 90 a vanish except on difficulty 3, otherwise timer = 9
                // so it rolls again after 9 more ticks.
                if (action == 0) {
                    velY = 0;
                    velX = 0;
                    int roll;
                    if ((roll = MathUtil.random(0, 100)) < 45) {
                        setPhase(1);
                        setAction(5);
                        break;
                    }
                    if (roll < 75) {
                        setPhase(2);
                        setAction(3);
                        break;
                    }
                    if (roll < 90 && difficulty != 3) {
                        setPhase(3);
                        setAction(1);
                        break;
                    }
                    timer = 9;
                }
                break;
            }
            case 1: {
                // Phase 1 fires a class 54 action 53 shot on every frame where rect 2 has area;
                // those shots apply status 1 when they hit.
                getRect(2, Character.tmpRect);
                Character shot;
                if (Character.tmpRect[0] != Character.tmpRect[2]
                        && Character.tmpRect[1] != Character.tmpRect[3]
                        && (shot = Character.spawn(54, 53,
                        Character.tmpRect[0] << 8, Character.tmpRect[1] << 8, facing() == -1)) != null) {
                    shot.params[1] = stats[5];
                    shot.params[0] = 1;
                    int angle = MathUtil.angle(targetX - (
                            Character.tmpRect[0] << 8), targetY - (Character.tmpRect[1] << 8));
                    shot.velX = MathUtil.vecX(10, angle) << 8;
                    shot.velY = MathUtil.vecY(10, angle) << 8;
                }

                if (animDone) {
                    setPhase(0);
                    setAction(0);
                }
                break;
            }
            // Phase 2 summons the action 4 helper at the view's centre when action 3 ends, then
            // waits 30 ticks in action 2.
            case 2:
                if (action == 3) {
                    if (animDone) {
                        setAction(2);
                        timer = 0;
                        Character child;
                        if ((child = Character.spawn(classId, 4, (Game.viewRect[0] + Game.viewRect[2]) / 2
                                << 8, (Game.viewRect[1] + Game.viewRect[3]) / 2 << 8, true)) != null) {
                            child.depth = 100;
                            child.params[1] = stats[5];
                        }
                    }
                    break;
                }
                if (action == 2 && timer >= 30) {
                    setPhase(0);
                    setAction(0);
                }
                break;
            // Phase 3 hides in action 9 for 35 ticks, then reappears at a random point of the view
            // at least 50 pixels from its top and bottom, and returns to phase 0 with timer 9.
            case 3:
                if (action == 1) {
                    if (animDone) {
                        setAction(9);
                        timer = 0;
                    }
                    break;
                }
                if (action == 9 && timer >= 35) {
                    setPhase(0);
                    setAction(1);
                    posX = MathUtil.random(Game.viewRect[0], Game.viewRect[2]) << 8;
                    posY = MathUtil.random(Game.viewRect[1] + 50, Game.viewRect[3] - 50) << 8;
                    if (!isFacing(player)) {
                        turnAround();
                    }

                    timer = 9;
                }
                break;
            // Death goes from action 7 to 8 with flag 1075838976, then removal.
            case 4:
                if (animDone) {
                    if (action == 7) {
                        setAction(8);
                        setFlag(1075838976);
                        break;
                    }
                    if (action == 8) {
                        setActive(false);
                    }
                }
                break;
            default:
                break;
        }

        velX += accX;
        velY += accY;
        posX += velX;
        posY += velY;
    }

    /**
     * Classes 2 and 3 hover beside the player at a chosen offset and attack from there. Class 2
     * dives at the player, while class 3 fires shots and keeps up to five class 2 actors alive.
     */
    private void updateFlyingAttack() {
        // The setup tick only prepares state and returns. Spawned class 2 actors are left with 1
        // health, and class 2 gets drop 0.
        if (hasFlag(1074266112)) {
            clearFlag(1074266112);
            setPhase(0);
            pickWander();
            if (actorId < 0 && classId == 2) {
                stats[0] = 1;
            }

            if (classId == 2) {
                stats[26] = 0;
            }
            return;
        }
        // A killing hit enters phase 5, action 1 for class 2 and 4 for class 3.
        if (hasFlag(1074790400)) {
            if (stats[0] <= 0) {
                setPhase(5);
                if (classId == 2) {
                    setAction(1);
                } else {
                    setAction(4);
                }
            }

            clearFlag(1074790400);
        }

        Character player = Game.player;
        player.getRect(1, Character.tmpRect);
        int targetX = (Character.tmpRect[0] + Character.tmpRect[2]) / 2 << 8;
        int targetY = (Character.tmpRect[1] + Character.tmpRect[3]) / 2 << 8;
        int topY = Character.tmpRect[1] + 3 << 8;
        int bottomY = Character.tmpRect[3] << 8;
        // The wander point is params[2] pixels beside the player, on the side this actor is
        // already on, and params[3] pixels above the player's feet.
        int wanderX = targetX + ((posX <= targetX ? -params[2]
                : params[2]) << 8);
        int wanderY = bottomY - (params[3] << 8);
        setFlag(-2147483392);
        if (stats[0] > 0) {
            faceTarget(player);
        }

        ++timer;
        // The offscreen test comes after timer and facing, so an actor far off screen still ages
        // and turns but does not move.
        if (isOffscreen(200, 150)) {
            return;
        }

        if (stats[0] > 0) {
            claimPlatform();
        }

        // The post-increment spawns when params[0] reaches 150 and resets it to 0, so once every
        // 151 ticks. The child is level 1 and appears at the view's top, above this actor.
        if (classId == 3
                && params[0]++ >= 150) {
            params[0] = 0;
            int count = 0;

            for (int index = Game.headIndex; index >= 0; index = Game.nextLinks[index]) {
                if (Game.actors[index].classId == 2) {
                    ++count;
                }
            }

            Character child;
            if (count < 5 && (child = Character.spawn(2, 0, posX,
                    Game.viewY << 8, facing() == -1)) != null) {
                child.stats[4] = 1;
                child.init();
            }
        }

        switch (state) {
            case 0:
                // Far from the wander point (more than one step plus 1 pixel) it flies there at
                // speed 4.
                if (MathUtil.distance(wanderX - posX, wanderY - posY)
                        > MathUtil.distance(velX, velY) + 256) {
                    // It freezes while the player is airborne below it and rising.
                    if (player.airborne && player.posY > posY
                            && player.velY < 0) {
                        accX = 0;
                        velX = 0;
                        accY = 0;
                        velY = 0;
                        break;
                    }
                    int angle = MathUtil.angle(wanderX - posX, wanderY - posY);
                    velX = MathUtil.vecX(4, angle) << 8;
                    velY = MathUtil.vecY(4, angle) << 8;
                    break;
                }
                // Having arrived, it attacks only after 20 ticks, with the player alive and
                // Player.sinking false.
                if (player.stats[0] > 0
                        && !Player.sinking && timer >= 20) {
                    setPhase(3);
                    velY = 0;
                    velX = 0;
                    accY = 0;
                    accX = 0;
                }
                break;
            case 1: {
                // The dive ends on passing the player's centre height, or on being more than 80
                // pixels away horizontally with no vertical speed.
                boolean reached = posY >= targetY && velY > 0
                        || posY <= targetY && velY < 0
                        || Math.abs(posX - targetX) > 20480 && velY == 0;
                // The dive lasts at least 15 ticks and at most 30.
                if (timer >= 15 && reached
                        || timer >= 30) {
                    setPhase(2);
                    // Braking uses a tenth of vertical speed and a 25th of horizontal speed. A
                    // dive at velY 2304 gets accY -230, reaches 4 after ten ticks and -226 after
                    // eleven.
                    accY = -velY / 10;
                    accX = -velX / 25;
                }
                break;
            }
            case 2:
                // The brake ends when acceleration no longer opposes speed on either axis, as at
                // -226 with accY -230. A component too small to give acceleration ends it at once.
                if (velY < 0 && accY <= 0 || velY > 0 && accY >= 0
                        || velX < 0 && accX <= 0 || velX > 0 && accX >= 0) {
                    setPhase(0);
                    pickWander();
                    accX = 0;
                    accY = 0;
                }
                break;
            // After a 15-tick pause class 2 dives at speed 9 toward 3 pixels below the top of the
            // player's rect; class 3 goes straight to its firing phase.
            case 3: {
                if (timer < 15 && classId != 3) {
                    break;
                }

                if (classId == 3) {
                    setPhase(6);
                    setAction(2);
                    break;
                }
                setPhase(1);
                int angle = MathUtil.angle(targetX - posX, topY - posY);
                velX = MathUtil.vecX(9, angle) << 8;
                velY = MathUtil.vecY(9, angle) << 8;
                break;
            }
            // The dying phase keeps drifting at its last speed until removed by animation end
            // (class 3) or by leaving the view by 10 pixels.
            case 5:
                if (classId == 3 && hasFlag(1140850688)) {
                    setActive(false);
                }

                if (isOffscreen(10, 10)) {
                    setActive(false);
                }
                break;
            case 6:
                // On each frame where rect 2 has area it fires a class 54 action 48 shot at speed
                // 9 toward the player; params[0] = 1 makes that shot hit the player.
                getRect(2, Character.tmpRect);
                if (Character.tmpRect[0] != Character.tmpRect[2]
                        && Character.tmpRect[1] != Character.tmpRect[3]) {
                    int angle = MathUtil.angle(targetX - (
                            Character.tmpRect[0] << 8), targetY - (Character.tmpRect[1] << 8));
                    Character shot;
                    if ((shot = Character.spawn(54, 48, Character.tmpRect[0]
                            << 8, Character.tmpRect[1] << 8, facing() == -1)) != null) {
                        shot.velX = MathUtil.vecX(9, angle) << 8;
                        shot.velY = MathUtil.vecY(9, angle) << 8;
                        shot.depth = 100;
                        shot.params[0] = 1;
                        shot.params[1] = stats[5];
                    }
                }

                if (hasFlag(1140850688)) {
                    setPhase(0);
                    setAction(0);
                    pickWander();
                }
                break;
            default:
                break;
        }

        velX += accX;
        velY += accY;
        posX += velX;
        posY += velY;
    }

    /**
     * Offsets in pixels: 70 ± 20 sideways and 80 ± 20 upward.
     */
    private void pickWander() {
        params[2] = 70 + MathUtil.random(-20, 20);
        params[3] = 80 + MathUtil.random(-20, 20);
    }

    /**
     * Class 4 walks on physics, watches for the player ahead and leaps when close; hits make it
     * flinch airborne, and a kill plays a two-step death.
     */
    private void updateWolf() {
        // Setup enters phase 0 (waiting) from action 5, otherwise phase 1 (hunting).
        if (hasFlag(1074266112)) {
            activate();
            clearFlag(1074266112);
            if (action == 5) {
                setPhase(0);
            } else {
                setPhase(1);
            }
        }

        Character player = Game.player;
        setFlag(-2147483392);
        // Any hit sets action 3 and flag 1107296256; a living wolf continues in phase 4, a dead
        // one in phase 6.
        if (hasFlag(1074790400)) {
            if (stats[0] <= 0) {
                setPhase(6);
                setAction(3);
            } else {
                setPhase(4);
                setAction(3);
            }

            setFlag(1107296256);
            clearFlag(1074790400);
        }

        if (stats[0] > 0) {
            claimPlatform();
        }

        // Physics runs before the phase logic, so Character.onGround, groundAhead and wallAhead
        // reflect this tick's move.
        applyPhysics();
        clampFallSpeed();
        ++timer;
        switch (state) {
            case 0:
                if (!isOffscreen(-20, 0) && action == 5) {
                    setPhase(5);
                    setAction(4);
                }

                faceTarget(player);
                // The timer is reset on every tick the player is not seen, so 15 ticks of unbroken
                // sight are needed before hunting.
                if (isTargetAhead(facing(), 70)) {
                    if (timer >= 15 && !isOffscreen(100, 20)) {
                        setPhase(1);
                        setAction(0);
                        return;
                    }
                    break;
                }
                timer = 0;
                return;
            case 1:
                // On difficulty 2 it keeps hunting while it faces the player or the player is
                // within 90 pixels with clear floor ahead; otherwise it turns in phase 3.
                if (difficulty == 2) {
                    if (isFacing(player)) {
                        setPhase(1);
                        return;
                    }
                    if (Math.abs(player.posX - posX) < 23040 && !Character.wallAhead && Character.groundAhead) {
                        break;
                    }
                    setPhase(3);
                    setAction(1);
                    return;
                }
                // On other difficulties, within 50 pixels it leaps (phase 2, action 2); losing
                // sight sends it back to waiting.
                if (isTargetAhead(facing(), 70)) {
                    if (Math.abs(player.posX - posX) <= 12800) {
                        setPhase(2);
                        setAction(2);
                        setFlag(1107296256);
                        return;
                    }
                    break;
                }
                setPhase(0);
                setAction(6);
                return;
            // Leap and flinch both end on landing, the flinch then playing action 4 until it ends.
            case 2:
                if (Character.onGround) {
                    setPhase(1);
                    setAction(0);
                    clearFlag(1107296256);
                    return;
                }
                break;
            case 3:
                if (hasFlag(1140850688)) {
                    faceTarget(player);
                    setPhase(0);
                    setAction(6);
                    return;
                }
                break;
            case 4:
                if (Character.onGround) {
                    setPhase(5);
                    setAction(4);
                    clearFlag(1107296256);
                    return;
                }
                break;
            case 5:
                if (hasFlag(1140850688)) {
                    setPhase(0);
                    setAction(6);
                    faceTarget(player);
                    return;
                }
                break;
            // Death plays action 3, then 5, then removes the actor.
            case 6:
                if (action == 3) {
                    if (hasFlag(1140850688)) {
                        setAction(5);
                        return;
                    }
                    break;
                }
                if (hasFlag(1140850688)) {
                    setActive(false);
                    return;
                }
                break;
            default:
                break;
        }

    }

    /**
     * Class 10 floats dormant until the player comes in range, then chases at speed 3 and bounces
     * back hard on touching the player.
     */
    private void updateGhost() {
        // Setup removes flag -2147483640, so the dormant ghost cannot be hit or hurt.
        if (hasFlag(1074266112)) {
            setPhase(0);
            clearFlag(-2147483640);
            clearFlag(1074266112);
        }

        if (hasFlag(1074790400)) {
            if (stats[0] <= 0) {
                setPhase(2);
            }

            clearFlag(1074790400);
        }

        setFlag(-2147483392);
        Character player = Game.player;
        ++timer;
        faceTarget(player);
        switch (state) {
            case 0: {
                if (!hasFlag(-2147483640)) {
                    if (inRange(player)) {
                        setFlag(-2147483640);
                        setAction(0);
                    }
                    break;
                }
                if (action == 0) {
                    if (hasFlag(1140850688)) {
                        setAction(1);
                    }
                    break;
                }
                // Re-aims at the player's centre every tick.
                player.getRect(1, Character.tmpRect);
                int targetX = (Character.tmpRect[0] + Character.tmpRect[2]) / 2 << 8;
                int targetY = (Character.tmpRect[1] + Character.tmpRect[3]) / 2 << 8;
                int angle = MathUtil.angle(targetX - posX, targetY - posY);
                velX = MathUtil.vecX(3, angle) << 8;
                velY = MathUtil.vecY(3, angle) << 8;
                // Contact reverses and triples the speed, then brakes by a 15th: from velX 768 it
                // goes to -2304 with accX 153, and the bounce ends after 16 ticks when velX turns
                // to 144.
                if (overlaps(player)) {
                    setPhase(1);
                    velX = -velX * 3;
                    velY = -velY * 3;
                    accX = -velX / 15;
                    accY = -velY / 15;
                }
                break;
            }
            case 1:
                if (velY < 0 && accY <= 0 || velY > 0 && accY >= 0
                        || velX < 0 && accX <= 0 || velX > 0 && accX >= 0) {
                    setPhase(0);
                    accX = 0;
                    accY = 0;
                }
                break;
            case 2:
                if (hasFlag(1140850688)) {
                    setActive(false);
                }
                break;
            default:
                break;
        }

        velX += accX;
        velY += accY;
        posX += velX;
        posY += velY;
    }

    /**
     * Class 8 faces the player, winds up when it sees the player ahead, charges, and brakes once
     * it has run past.
     */
    private void updateBoar() {
        if (hasFlag(1074266112)) {
            activate();
            if (action == 2) {
                setPhase(0);
            } else {
                setPhase(0);
            }

            clearFlag(1074266112);
        }

        // A hit makes it flinch in phase 2; a kill plays actions 5 and 6.
        if (hasFlag(1074790400)) {
            if (stats[0] <= 0) {
                setPhase(3);
                setAction(5);
            } else {
                setPhase(2);
                setAction(4);
            }

            clearFlag(1074790400);
        }

        Player player = Game.player;
        setFlag(-2147483392);
        applyPhysics();
        clampFallSpeed();
        ++timer;
        switch (state) {
            case 0:
                if (!isFacing(player)) {
                    turnAround();
                }

                // When the windup ends it charges only if the player is still ahead; otherwise it
                // idles again.
                if (action == 1) {
                    if (hasFlag(1140850688)) {
                        if (isTargetAhead(facing(), 70)) {
                            setPhase(1);
                            setAction(2);
                            return;
                        }
                        setAction(0);
                        return;
                    }
                    break;
                }
                // Needs 9 ticks of unbroken sight; timer resets whenever the player is lost.
                if (isTargetAhead(facing(), 70)) {
                    if (timer >= 9) {
                        setAction(1);
                        return;
                    }
                    break;
                }
                timer = 0;
                return;
            case 1:
                if (action == 2) {
                    if (!Character.wallAhead && Character.groundAhead) {
                        // Once the player is behind it, flag 1090519040 is cleared and it brakes
                        // by a 17th of its speed per tick in action 3.
                        if (!isFacing(player)) {
                            clearFlag(1090519040);
                            setAction(3);
                            accX = -velX / 17;
                            return;
                        }
                        break;
                    }
                    setPhase(0);
                    setAction(0);
                    return;
                }
                // Braking ends when acceleration stops opposing the speed, or at a wall or a
                // ledge.
                if (action == 3
                        && (velX < 0 && accX <= 0 || velX > 0 && accX >= 0
                        || Character.wallAhead || !Character.groundAhead)) {
                    setPhase(0);
                    setAction(0);
                    return;
                }
                break;
            case 2:
                if (hasFlag(1140850688)) {
                    setPhase(0);
                    setAction(0);
                    return;
                }
                break;
            case 3:
                if (hasFlag(1140850688)) {
                    if (action == 5) {
                        setAction(6);
                        return;
                    }
                    setActive(false);
                }
                break;
            default:
                break;
        }

    }

    /**
     * Class 79 spawns class 3 actors while its range rect is visible, reacts to hits, and dies by
     * falling.
     */
    private void updateHive() {
        if (hasFlag(1074266112)) {
            clearFlag(1074266112);
        }

        if (hasFlag(1074790400)) {
            if (stats[0] <= 0) {
                setAction(2);
            } else {
                setAction(1);
            }

            clearFlag(1074790400);
        }

        ++timer;
        applyPhysics();
        setFlag(-2147483392);
        switch (action) {
            case 0:
                // Every prop 16402 ticks it checks whether to spawn; the timer is reset before the
                // visibility check, so an off-screen nest waits a full interval before the next
                // try.
                if (timer >= getProp(16402)) {
                    timer = 0;
                    Character.getRangeRect(actorId, Character.tmpRect);
                    if (!MathUtil.rectsOverlap(Character.tmpRect, Game.viewRect)) {
                        return;
                    }

                    int count = 0;

                    for (int index = Game.headIndex; index >= 0; index = Game.nextLinks[index]) {
                        if (Game.actors[index].classId == 3) {
                            ++count;
                        }
                    }

                    // At most prop 16403 class 3 actors may be alive at once.
                    if (count >= getProp(16403)) {
                        return;
                    }

                    Character child = Character.spawn(3, 0, posX, posY, facing() == -1);
                    if (child != null) {
                        // Level prop 16398 goes in before init and drop prop 16399 after, because
                        // init resets the drop.
                        child.stats[4] = getProp(16398);
                        child.init();
                        child.stats[26] = getProp(16399);
                        if (child.isKind(2)) {
                            child.activate();
                        }
                    }
                    return;
                }
                break;
            case 1:
                if (hasFlag(1140850688)) {
                    setAction(0);
                    return;
                }
                break;
            // Death plays action 2, falls in action 3 until grounded, then action 4 and removal.
            case 2:
                if (hasFlag(1140850688)) {
                    setAction(3);
                    return;
                }
                break;
            case 3:
                if (Character.onGround) {
                    setAction(4);
                    return;
                }
                break;
            case 4:
                if (hasFlag(1140850688)) {
                    setActive(false);
                }
                break;
            default:
                break;
        }

    }

    /**
     * Class 77 swims across the view with a random vertical wobble, makes one dash at the player,
     * and is removed on hitting a wall or leaving the view.
     */
    private void updateMoveAlongRoute() {
        if (hasFlag(1074266112)) {
            clearFlag(1074266112);
        }

        if (hasFlag(1074790400)) {
            if (stats[0] <= 0) {
                setAction(2);
            }

            clearFlag(1074790400);
        }

        applyPhysics();
        ++timer;
        if (Character.wallHit) {
            setActive(false);
            return;
        }
        // 240 is used as the view width: it is removed 100 pixels past either side, but only while
        // moving further out.
        if (posX < Game.viewX - 100 << 8
                && velX < 0 || posX > Game.viewX + 240 + 100 << 8 && velX > 0) {
            setActive(false);
            return;
        }
        Character player = Game.player;
        switch (action) {
            case 0:
                // params[0] is the dash state: 0 before the dash, 1 during it, 2 after it.
                if (params[0] != 0 && params[0] != 2) {
                    // During the dash, once the player is behind it and at least 70 pixels away,
                    // it goes back to wobbling for good.
                    if (params[0] == 1 && !isFacing(player)
                            && Math.abs(player.posX - posX) >= 17920) {
                        params[0] = 2;
                        setAction(0);
                        return;
                    }
                    break;
                }
                // Every seventh tick, on a roll above 50, vertical speed flips.
                if (timer % 7 == 0 && MathUtil.random(0, 100) > 50) {
                    velY = -velY;
                }

                // Facing the player within 80 pixels it dashes once at speed 8 toward the player's
                // centre.
                if (isFacing(player) && Math.abs(player.posX - posX) <= 20480
                        && params[0] == 0) {
                    params[0] = 1;
                    player.getRect(1, Character.tmpRect);
                    int targetX = (Character.tmpRect[0] + Character.tmpRect[2]) / 2 << 8;
                    int targetY = (Character.tmpRect[1] + Character.tmpRect[3]) / 2 << 8;
                    int angle = MathUtil.angle(targetX - posX, targetY - posY);
                    velX = MathUtil.vecX(8, angle) << 8;
                    velY = MathUtil.vecY(8, angle) << 8;
                    return;
                }
                break;
            // Death goes from action 2 to falling in 3, then 4 and 5 on the ground.
            case 2:
                if (hasFlag(1140850688)) {
                    setAction(3);
                    return;
                }
                break;
            case 3:
                if (Character.onGround) {
                    setAction(4);
                    return;
                }
                // A body that sinks into water is marked dead, so the death frame plays and the
                // actor is removed through drawDeathEffect.
                if (Character.hasWater && posY >= Character.waterLevel) {
                    dead = true;
                    stats[0] = 0;
                    accY = 0;
                    velY = 0;
                    return;
                }
                break;
            case 4:
                if (hasFlag(1140850688)) {
                    setAction(5);
                    return;
                }
                break;
            case 5:
                if (hasFlag(1140850688)) {
                    setActive(false);
                }
                break;
            default:
                break;
        }

    }

    /**
     * Classes 30 and 36 get flag -2147483640 the first time the player is in range; nothing here
     * clears it.
     */
    private void updateStalk() {
        if (!hasFlag(-2147483640) && inRange(Game.player)) {
            setFlag(-2147483640);
        }

    }

    /**
     * Class 78 moves like class 77 without the dash: a wobble every 15th tick on a roll above 20,
     * and removal at walls or 100 pixels past the view.
     */
    private void updateRoamState() {
        if (hasFlag(1074266112)) {
            clearFlag(1074266112);
        }

        if (hasFlag(1074790400)) {
            if (stats[0] <= 0) {
                setAction(1);
            }

            clearFlag(1074790400);
        }

        applyPhysics();
        ++timer;
        if (Character.wallHit) {
            setActive(false);
        } else if (posX < Game.viewX - 100 << 8
                && velX < 0 || posX > Game.viewX + 240 + 100 << 8 && velX > 0) {
            setActive(false);
        } else {
            switch (action) {
                case 0:
                    if (timer % 15 == 0
                            && MathUtil.random(0, 100) > 20) {
                        velY = -velY;
                        return;
                    }
                    break;
                // Death falls in action 1, then plays 2 and 3, or sinks into water as class 77
                // does.
                case 1:
                    if (Character.onGround) {
                        setAction(2);
                        return;
                    }

                    if (Character.hasWater && posY >= Character.waterLevel) {
                        dead = true;
                        stats[0] = 0;
                        accY = 0;
                        velY = 0;
                        return;
                    }
                    break;
                case 2:
                    if (hasFlag(1140850688)) {
                        setAction(3);
                        return;
                    }
                    break;
                case 3:
                    if (hasFlag(1140850688)) {
                        setActive(false);
                    }
                    break;
                default:
                    break;
            }

        }
    }

    /**
     * Class 91 jumps at the player when far and attacks when close, and lands a damaging blow in
     * its death animation.
     */
    private void updateLeapState() {
        if (hasFlag(1074266112)) {
            activate();
            setPhase(0);
            clearFlag(1074266112);
        }

        if (hasFlag(1074790400)) {
            if (stats[0] <= 0) {
                setPhase(3);
                setAction(3);
            }

            clearFlag(1074790400);
        }

        ++timer;
        Player player = Game.player;
        applyPhysics();
        // With prop 16402 at 0 it uses the shared fall clamp; otherwise its airborne fall is set
        // in phase 1.
        if (getProp(16402) == 0) {
            clampFallSpeed();
        }

        isTargetAhead(facing(), 100);
        switch (state) {
            case 0:
                // After 10 ticks it turns to face the player; at 15 it acts.
                if (timer >= 10 && !isFacing(player)) {
                    turnAround();
                }

                if (timer >= 15) {
                    // Within 60 pixels horizontally and 30 vertically it uses the close attack
                    // (action 2); otherwise it leaps (action 1) with flag 1107296256.
                    if (Math.abs(player.posX
                            - posX) <= 15360 && Math
                            .abs(player.posY - posY) <= 7680) {
                        setPhase(2);
                        setAction(2);
                        return;
                    }
                    setPhase(1);
                    setAction(1);
                    setFlag(1107296256);
                    return;
                }
                break;
            case 1:
                // With prop 16402 set it drops at a fixed 5 pixels per tick while off the ground.
                if (!Character.onGround && getProp(16402) != 0) {
                    velY = 1280;
                }

                // The leap ends only when it is grounded and the animation has finished.
                if (Character.onGround && hasFlag(1140850688)) {
                    setPhase(0);
                    setAction(0);
                    clearFlag(1107296256);
                    return;
                }
                break;
            case 2:
                if (hasFlag(1140850688)) {
                    setPhase(0);
                    setAction(0);
                    return;
                }
                break;
            case 3:
                if (action == 3) {
                    if (hasFlag(1140850688)) {
                        setAction(4);
                        return;
                    }
                    break;
                }
                // Action 4 deals stats[5] on every tick attackHits reports the player, until the
                // animation ends.
                if (action == 4) {
                    if (attackHits(player)) {
                        player.damage(stats[5], 0);
                    }

                    if (hasFlag(1140850688)) {
                        setActive(false);
                    }
                }
                break;
            default:
                break;
        }

    }

    /**
     * Class 89 stays below the water surface, swims in random directions and lunges at a player
     * who is in the water.
     */
    private void updateHideState() {
        // Setup switches action 0 to 1 and picks a first heading.
        if (hasFlag(1074266112)) {
            clearFlag(1074266112);
            if (action == 0) {
                setAction(1);
            }

            pickRandomHeading();
            setPhase(0);
        }

        // A kill enters phase 3 and plays animation 4.
        if (hasFlag(1074790400)) {
            clearFlag(1074790400);
            if (stats[0] <= 0) {
                setPhase(3);
                playAnim(4, 0, 1);
            }
        }

        // Actions 2 and 3 skip all movement.
        if (action == 2 || action == 3) {
            return;
        }

        applyPhysics();
        // Kept at least 16 pixels below Character.waterLevel.
        if (posY < Character.waterLevel + 16 << 8) {
            posY = Character.waterLevel + 16 << 8;
        }

        ++timer;
        Character player = Game.player;
        // It may attack when the player is ahead within 100 pixels of vertical gap or touching it,
        // is in water, and is within 150 pixels horizontally.
        boolean canAttack = (isTargetNear(facing(), 100) || overlaps(player)) && player.inWater
                && Math.abs(posX - player.posX) <= 38400;
        player.getRect(1, Character.tmpRect);
        int targetX = (Character.tmpRect[0] + Character.tmpRect[2]) / 2 << 8;
        int targetY = (Character.tmpRect[1] + Character.tmpRect[3]) / 2 << 8;
        if (overlaps(player) && !isFacing(player) && state == 0) {
            turnAround();
        }

        switch (state) {
            case 0:
                if (action == 0) {
                    // In action 0, after the animation and 20 ticks, it lunges at speed 10 toward
                    // the player's centre for 9 to 18 ticks, or goes back to swimming.
                    if (hasFlag(1140850688) && timer >= 20) {
                        if (canAttack) {
                            setPhase(1);
                            setAction(1);
                            int angle = MathUtil.angle(targetX - posX, targetY - posY);
                            velX = MathUtil.vecX(10, angle) << 8;
                            velY = MathUtil.vecY(10, angle) << 8;
                            params[0] = MathUtil.random(9, 18);
                            return;
                        }
                        setAction(1);
                        pickRandomHeading();
                        return;
                    }
                    break;
                }
                // While swimming it picks a new heading every 20 ticks, turns at walls and stops
                // to attack when it can.
                if (action == 1) {
                    if (timer >= 20) {
                        pickRandomHeading();
                    }

                    if (Character.wallAhead) {
                        turnAround();
                    }

                    if (canAttack) {
                        setAction(0);
                        return;
                    }
                }
                break;
            // When the lunge time in params[0] runs out, it brakes by a tenth of its speed per
            // tick.
            case 1:
                if (timer >= params[0]) {
                    setPhase(2);
                    accY = -velY / 10;
                    accX = -velX / 10;
                    return;
                }
                break;
            // Once the brake no longer opposes the speed it stops dead and turns to face the
            // player.
            case 2:
                if (velY < 0 && accY <= 0 || velY > 0 && accY >= 0
                        || velX < 0 && accX <= 0 || velX > 0 && accX >= 0) {
                    setPhase(0);
                    accX = 0;
                    accY = 0;
                    velY = 0;
                    velX = 0;
                    if (!isFacing(player)) {
                        turnAround();
                        return;
                    }
                }
                break;
            case 3:
                if (hasFlag(1140850688)) {
                    setActive(false);
                }
                break;
            default:
                break;
        }

    }

    /**
     * About 70% of calls turn the actor around first. It then picks an angle by facing and swims
     * at speed 4, restarting timer for the 20-tick reheading in updateHideState.
     */
    private void pickRandomHeading() {
        if (MathUtil.random(0, 100) > 30) {
            turnAround();
        }

        // Facing -1 draws from 64 to 191; otherwise from 0 to 63 or from 192 to 255 with equal
        // chance.
        int angle = facing() == -1 ? MathUtil.random(64, 191)
                : MathUtil.random(0, 100) > 50 ? MathUtil.random(0, 63) : MathUtil.random(192, 255);
        velX = MathUtil.vecX(4, angle) << 8;
        velY = MathUtil.vecY(4, angle) << 8;
        timer = 0;
    }

    /**
     * Class 90 patrols 32 pixels or more below the water surface and, when it can attack, pauses,
     * then bites at close range or lunges.
     */
    private void updateTank() {
        if (hasFlag(1074266112)) {
            clearFlag(1074266112);
            setPhase(0);
        }

        if (hasFlag(1074790400)) {
            clearFlag(1074790400);
            if (stats[0] <= 0) {
                setPhase(5);
                playAnim(3, 0, 1);
            }
        }

        applyPhysics();
        if (posY < Character.waterLevel + 32 << 8) {
            posY = Character.waterLevel + 32 << 8;
        }

        ++timer;
        Character player = Game.player;
        // Same attack test as class 89, with a reach of 180 pixels.
        boolean canAttack = (isTargetNear(facing(), 100) || overlaps(player)) && player.inWater
                && Math.abs(posX - player.posX) <= 46080;
        player.getRect(1, Character.tmpRect);
        int targetX = (Character.tmpRect[0] + Character.tmpRect[2]) / 2 << 8;
        int targetY = (Character.tmpRect[1] + Character.tmpRect[3]) / 2 << 8;
        if (overlaps(player) && !isFacing(player) && state == 0) {
            turnAround();
        }

        switch (state) {
            // While patrolling it turns at walls and, on seeing a target, stops completely in
            // phase 3.
            case 0:
                if (Character.wallAhead) {
                    turnAround();
                }

                if (canAttack) {
                    setPhase(3);
                    setAction(0);
                    velY = 0;
                    velX = 0;
                    accY = 0;
                    accX = 0;
                    return;
                }
                break;
            case 1:
                if (timer >= params[0]) {
                    setPhase(2);
                    accY = -velY / 10;
                    accX = -velX / 10;
                    return;
                }
                break;
            case 2:
                if (velY < 0 && accY <= 0 || velY > 0 && accY >= 0
                        || velX < 0 && accX <= 0 || velX > 0 && accX >= 0) {
                    setPhase(0);
                    accX = 0;
                    accY = 0;
                    velY = 0;
                    velX = 0;
                    if (!isFacing(player)) {
                        turnAround();
                        return;
                    }
                }
                break;
            case 3:
                // After the pause (animation end and 20 ticks), within 70 pixels horizontally and
                // 40 vertically it bites in phase 4; farther away it lunges for 9 to 18 ticks; if
                // the target is gone it patrols again.
                if (hasFlag(1140850688)
                        && timer >= 20) {
                    if (canAttack) {
                        if (Math.abs(posX - player.posX) <= 17920
                                && Math.abs(posY - player.posY) <= 10240) {
                            setPhase(4);
                            setAction(2);
                            return;
                        }
                        setPhase(1);
                        setAction(1);
                        int angle = MathUtil.angle(targetX - posX, targetY - posY);
                        velX = MathUtil.vecX(10, angle) << 8;
                        velY = MathUtil.vecY(10, angle) << 8;
                        params[0] = MathUtil.random(9, 18);
                        return;
                    }
                    setPhase(0);
                    setAction(0);
                    return;
                }
                break;
            case 4:
                if (hasFlag(1140850688)) {
                    setPhase(0);
                    setAction(0);
                    return;
                }
                break;
            case 5:
                if (hasFlag(1140850688)) {
                    setActive(false);
                }
                break;
            default:
                break;
        }

    }

    /**
     * Class 6 hovers beside the player and dives at speed 12, may split into two when hit, and
     * drowns when it falls into water.
     */
    private void updateFlyer() {
        // Setup keeps a perched actor (action 3) waiting in phase 0 and sends others straight to
        // hovering.
        if (hasFlag(1074266112)) {
            clearFlag(1074266112);
            if (action == 3) {
                setPhase(0);
            } else {
                setPhase(1);
                pickDive();
            }

            // Spawned actors start with 20 health and timer 20, so they can dive without a further
            // wait.
            if (actorId < 0) {
                stats[0] = 20;
                setPhase(1);
                pickDive();
                timer = 20;
            }
            return;
        }
        // Each hit rolls against prop 16402 before the health check, so even a killing hit that
        // wins the roll splits instead of dying; the split phase refills health.
        if (hasFlag(1074790400)) {
            if (MathUtil.random(0, 100) < getProp(16402)) {
                int count = 0;

                for (int index = Game.headIndex; index >= 0; index = Game.nextLinks[index]) {
                    if (Game.actors[index].classId == classId) {
                        ++count;
                    }
                }

                // The count includes this actor, so a split can raise the total from 8 to 9.
                if (count <= 8) {
                    setPhase(5);
                    setAction(2);
                    setFlag(1107296256);
                }
            } else if (stats[0] <= 0) {
                setPhase(6);
                setAction(4);
            }

            clearFlag(1074790400);
        }

        Character player = Game.player;
        player.getRect(1, Character.tmpRect);
        int targetX = (Character.tmpRect[0] + Character.tmpRect[2]) / 2 << 8;
        int targetY = (Character.tmpRect[1] + Character.tmpRect[3]) / 2 << 8;
        int bottomY = Character.tmpRect[3] << 8;
        // The wander point uses params[0] for both the sideways gap and the height above the
        // player's feet.
        int wanderX = targetX + ((posX <= targetX ? -params[0]
                : params[0]) << 8);
        int wanderY = bottomY - (params[0] << 8);
        setFlag(-2147483392);
        // Off screen by 200 and 150 pixels it does nothing else this tick, not even aging timer.
        if (isOffscreen(200, 150)) {
            return;
        }

        // It turns toward the player except while diving or braking.
        if (stats[0] > 0
                && state != 2 && state != 3) {
            faceTarget(player);
        }

        ++timer;
        if (stats[0] > 0) {
            claimPlatform();
        }

        switch (state) {
            case 0:
                // A perched actor in action 3 wakes when the player comes in range.
                if (action == 3) {
                    if (inRange(player)) {
                        setAction(1);
                        setFlag(1107296256);
                    }
                    break;
                }
                // When the wake-up animation ends, its position jumps to the corner of rect 0 so
                // it continues from where the animation left the sprite.
                if (action == 1
                        && hasFlag(1140850688)) {
                    getRect(0, Character.tmpRect);
                    posX = Character.tmpRect[0] << 8;
                    posY = Character.tmpRect[1] << 8;
                    setPhase(1);
                    pickDive();
                    setAction(0);
                    clearFlag(1107296256);
                    timer = 20;
                }
                break;
            case 1:
                // It flies to the wander point at speed 5, then after 20 ticks with the player
                // alive stops in phase 4.
                if (MathUtil.distance(wanderX - posX, wanderY - posY)
                        > MathUtil.distance(velX, velY) + 256) {
                    int angle = MathUtil.angle(wanderX - posX, wanderY - posY);
                    velX = MathUtil.vecX(5, angle) << 8;
                    velY = MathUtil.vecY(5, angle) << 8;
                    break;
                }
                if (player.stats[0] > 0
                        && !Player.sinking && timer >= 20) {
                    setPhase(4);
                    velY = 0;
                    velX = 0;
                    accY = 0;
                    accX = 0;
                }
                break;
            case 2: {
                boolean reached = posY >= targetY && velY > 0
                        || posY <= targetY && velY < 0
                        || Math.abs(posX - targetX) > 20480 && velY == 0;
                if (timer >= 15 && reached
                        || timer >= 30) {
                    setPhase(3);
                    // Braking divides vertical speed by 7 and horizontal by 10.
                    accY = -velY / 7;
                    accX = -velX / 10;
                }
                break;
            }
            case 3:
                if (velY < 0 && accY <= 0 || velY > 0 && accY >= 0
                        || velX < 0 && accX <= 0 || velX > 0 && accX >= 0) {
                    setPhase(1);
                    pickDive();
                    accX = 0;
                    accY = 0;
                }
                break;
            case 4: {
                // After a 10-tick pause it dives at speed 12 toward the player's centre.
                if (timer < 10 && classId != 3) {
                    break;
                }

                setPhase(2);
                int angle = MathUtil.angle(targetX - posX, targetY - posY);
                velX = MathUtil.vecX(12, angle) << 8;
                velY = MathUtil.vecY(12, angle) << 8;
                break;
            }
            case 5:
                // When the split animation ends it refills health, moves to rect 0's corner and
                // spawns a copy of its own class and level at rect 1's corner.
                if (hasFlag(1140850688)) {
                    getRect(0, Character.tmpRect);
                    getRect(1, Character.tmpRect2);
                    setPhase(1);
                    pickDive();
                    stats[0] = stats[1];
                    posX = Character.tmpRect[0] << 8;
                    posY = Character.tmpRect[1] << 8;
                    setAction(0);
                    clearFlag(1107296256);
                    Character child;
                    if ((child = Character.spawn(classId, 0,
                            Character.tmpRect2[0] << 8, Character.tmpRect2[1] << 8, facing() == -1)) != null) {
                        child.stats[4] = stats[4];
                        child.init();
                    }
                }
                break;
            case 6:
                if (hasFlag(1140850688)) {
                    setActive(false);
                }
                break;
            default:
                break;
        }

        // Collision and the water check run only while rect 1 lies inside the map, 1 to
        // TileMap.width and 1 to TileMap.height.
        getRect(1, Character.tmpRect);
        if (Character.tmpRect[0] > 1 && Character.tmpRect[1] > 1
                && Character.tmpRect[2] < TileMap.width && Character.tmpRect[3]
                < TileMap.height) {
            collide(Character.tmpRect, facing());
            if (velY >= 0 && Character.hasWater && posY >= Character.waterLevel) {
                dead = true;
                stats[0] = 0;
                accY = 0;
                velY = 0;
                return;
            }
        }

        velX += accX;
        velY += accY;
        posX += velX;
        posY += velY;
    }

    /**
     * Leaves params[0], the hover offset updateFlyer reads, at 70 ± 20 pixels.
     */
    private void pickDive() {
        params[0] = 60 + MathUtil.random(-20, 20);
        params[0] = 70 + MathUtil.random(-20, 20);
    }

    /**
     * Class 11 starts in melee mode, switches to a ranged mode below half health, keeps about 80
     * pixels from the player in that mode, and fires shots or strikes.
     */
    private void updateRush() {
        flags |= 1;
        if (hasFlag(1074266112)) {
            activate();
            clearFlag(1074266112);
            setPhase(0);
        }

        // hurtTimer is held at 1 during actions 0 and 2 and at 0 otherwise; updateProjectile
        // pushes back only targets whose hurtTimer is 0 or less.
        if (action != 0 && action != 2) {
            hurtTimer = 0;
        } else {
            hurtTimer = 1;
        }

        // A kill enters phase 5; the first hit that leaves at most half health enters phase 4 and
        // sets params[0], which selects ranged mode from then on.
        if (hasFlag(1074790400)) {
            if (stats[0] <= 0) {
                setPhase(5);
                setAction(10);
            } else if (stats[0] <= stats[1] / 2
                    && params[0] == 0) {
                setPhase(4);
                setAction(9);
                params[0] = 1;
            }

            clearFlag(1074790400);
        }

        boolean canSee = isTargetAhead(facing(), 50);
        Player player = Game.player;
        if (stats[0] > 0) {
            claimPlatform();
        }

        setFlag(-2147483392);
        applyPhysics();
        clampFallSpeed();
        ++timer;
        switch (state) {
            case 0:
                // Dormant in action 0 until the player is in range, then when action 2 ends it
                // starts hunting with timer 5 so a close player is struck at once.
                if (action == 0) {
                    if (inRange(player)) {
                        setAction(2);
                        return;
                    }
                    break;
                }
                if (action == 2 && hasFlag(1140850688)) {
                    setPhase(1);
                    setAction(1);
                    timer = 5;
                    return;
                }
                break;
            case 1:
                // Without sight it only turns to face a player within 50 pixels vertically.
                if (!canSee) {
                    if (Math.abs(posY - player.posY) < 12800) {
                        faceTarget(player);
                        return;
                    }
                    break;
                }
                // In melee mode, within 40 pixels it strikes once timer reaches 5; otherwise a
                // roll above 85 on open ground starts a walk.
                if (action == 1) {
                    if (Math.abs(posX - player.posX) <= 10240) {
                        if (timer >= 5) {
                            setPhase(3);
                            setAction(4);
                            return;
                        }
                        break;
                    }
                    if (MathUtil.random(0, 100) > 85 && Character.onGround && !Character.wallHit) {
                        setPhase(2);
                        setAction(3);
                        return;
                    }
                    break;
                }
                // In ranged mode it aims for an 80-pixel gap.
                if (action == 5) {
                    int distance;
                    // With the player 50 pixels away, |50 - 80| = 30 is over 10; when closer than
                    // 80 it moves only if not at a ledge and only on rolls of 40 or more.
                    if (Math.abs((distance = Math.abs(player.posX - posX) >> 8) - 80) > 10
                            && (!Character.nearEdge || distance >= 80)
                            && (distance >= 80 || MathUtil.random(0, 100) >= 40)) {
                        if (!Character.onGround) {
                            velX = 0;
                            return;
                        }
                        // The actor moves toward the player when too far and away when too close,
                        // unless that step would leave a ledge it faces.
                        if (distance > 80 && player.posX > posX || distance < 80 && player.posX < posX) {
                            if (!Character.nearEdge || facing() != -1) {
                                setPhase(2);
                                setAction(6);
                                velX = Math.abs(velX);
                                break;
                            }
                        } else if (!Character.nearEdge || facing() != 1) {
                            setPhase(2);
                            setAction(6);
                            velX = -Math.abs(velX);
                        }
                    } else if (timer >= 10) {
                        // Near enough to 80 pixels, after 10 ticks it fires (action 7).
                        setPhase(3);
                        setAction(7);
                        break;
                    }
                    return;
                }
                break;
            case 2: {
                // facing ^ velX is 0 or negative when the two differ in sign, so at a ledge it
                // keeps going only while backing away.
                if (canSee && Character.onGround && !Character.wallHit
                        && (!Character.nearEdge || (facing() ^ velX) <= 0)) {
                    // A melee walk lasts up to 30 ticks or until within 40 pixels, then strikes
                    // with timer 5.
                    if (action == 3) {
                        if (timer >= 30) {
                            setPhase(1);
                            setAction(1);
                            return;
                        }
                        if (Math.abs(posX - player.posX) <= 10240) {
                            setPhase(1);
                            setAction(1);
                            timer = 5;
                            return;
                        }
                        break;
                    }
                    if (action == 6) {
                        if (timer >= 10) {
                            setPhase(1);
                            setAction(5);
                            return;
                        }
                        int distance;
                        // The gap tolerance is four ticks of movement; at 2 pixels per tick, 8
                        // pixels.
                        if (Math.abs((distance = Math.abs(player.posX - posX) >> 8) - 80)
                                > 4 * Math.abs(velX >> 8) && !Character.nearEdge) {
                            if (distance > 80 && player.posX > posX || distance < 80 && player.posX < posX) {
                                velX = Math.abs(velX);
                                break;
                            }
                            velX = -Math.abs(velX);
                            return;
                        }
                        if (timer >= 10) {
                            setPhase(3);
                            setAction(7);
                            break;
                        }
                        setPhase(1);
                        setAction(5);
                    }
                    break;
                }
                // When it can no longer see, is in the air, has hit a wall or is at a ledge, the
                // walk ends back in the current mode.
                setPhase(1);
                if (action == 3) {
                    setAction(1);
                    return;
                }
                if (action == 6) {
                    setAction(5);
                    return;
                }
                break;
            }
            case 3:
                // Action 7 fires a class 54 action 49 shot on every frame where rect 2 has area;
                // params[2] = 1 gives the shot physics. Other actions strike in melee.
                if (action == 7) {
                    getRect(2, Character.tmpRect);
                    Character shot;
                    if (Character.tmpRect[0] != Character.tmpRect[2]
                            && Character.tmpRect[1] != Character.tmpRect[3]
                            && (shot = Character.spawn(54, 49,
                            Character.tmpRect[0] << 8, Character.tmpRect[1] << 8, facing() == -1)) != null) {
                        shot.depth = 100;
                        shot.params[0] = 1;
                        shot.params[1] = stats[5];
                        shot.params[2] = 1;
                    }
                } else {
                    meleeHit(player);
                }

                if (hasFlag(1140850688)) {
                    setPhase(1);
                    if (action == 7) {
                        setAction(5);
                        return;
                    }
                    setAction(1);
                    return;
                }
                break;
            // After the half-health animation, params[0] is 1, so it always resumes in ranged
            // mode.
            case 4:
                if (hasFlag(1140850688)) {
                    setPhase(1);
                    if (params[0] == 1) {
                        setAction(5);
                        return;
                    }
                    setAction(1);
                    return;
                }
                break;
            // Death plays actions 10 and 11, then removes the actor.
            case 5:
                if (hasFlag(1140850688)) {
                    if (action == 10) {
                        setAction(11);
                        return;
                    }
                    setActive(false);
                }
                break;
            default:
                break;
        }

    }

    /**
     * Class 13's other behaviour, while Game flag 1 is set: it runs along with the player, wraps
     * round to behind the view, and attacks when it catches up.
     */
    private void updateFinal() {
        if (hasFlag(1074266112)) {
            setPhase(0);
            clearFlag(1074266112);
        }

        Player player = Game.player;
        // Melee is tried every tick, whatever the phase.
        meleeHit(player);
        setFlag(-2147483392);
        ++timer;
        // A plain break leaves the switch and reaches the 20-tick attack check below; break
        // checkPhase jumps past it.
        checkPhase:
        {
            switch (state) {
                case 0:
                    // Catching the player from behind within 80 pixels stops its own speed and
                    // waits in phase 2.
                    if (posX < player.posX && Math.abs(player.posX - posX) <= 20480) {
                        setPhase(2);
                        velX = 0;
                    }

                    // Past the view's right edge it reappears 20 or 30 pixels left of the view at
                    // the player's height. That path also reaches the attack check, so it may
                    // attack on the same tick.
                    if (posX >= Game.viewRect[2] << 8) {
                        posX = (Game.viewRect[0] - (MathUtil.random(0, 100) > 50 ? 20 : 30)) << 8;
                        posY = player.posY;
                        break;
                    }
                    break checkPhase;
                case 1:
                    if (hasFlag(1140850688)) {
                        setPhase(0);
                        playAnim(10, 8, -1);
                        clearFlag(1107296256);
                    }
                    break checkPhase;
                case 2:
                    break;
                default:
                    break checkPhase;
            }
            if (timer >= 20) {
                setPhase(1);
                setAction(12);
                setFlag(1107296256);
            }
        }

        velX += accX;
        velY += accY;
        // Player.moveSpeed is added to its own speed on every tick, so a speed of 0 keeps pace
        // with the player.
        posX += velX + (Player.moveSpeed << 8);
        posY += velY;
    }

    /**
     * Class 13 patrols its range rect and, when facing the player within 110 pixels, picks one of
     * three attack chains that fire class 54 shots on attack frames.
     */
    private void updateLunge() {
        // Timer starts at 30, so it can attack on its first sight of the player; setup also opens
        // the health popup.
        if (hasFlag(1074266112)) {
            setPhase(0);
            activate();
            clearFlag(1074266112);
            timer = 30;
            showBossHealth();
        }

        if (hasFlag(1074790400)) {
            if (stats[0] <= 0) {
                setPhase(2);
            }

            clearFlag(1074790400);
        }

        if (stats[0] > 0) {
            claimPlatform();
        }

        applyPhysics();
        Player player = Game.player;
        meleeHit(player);
        boolean animDone = hasFlag(1140850688);
        ++timer;
        switch (state) {
            case 0:
                Character.getRangeRect(actorId, Character.tmpRect);
                // It turns at ledges, walls and the ends of its range rect, but only when heading
                // out past them.
                if (!Character.groundAhead || Character.wallAhead
                        || posX > Character.tmpRect[2] << 8
                        && velX > 0 || posX < Character.tmpRect[0] << 8 &&
                        velX < 0) {
                    turnAround();
                }

                if (isFacing(player)
                        && Math.abs(player.posX - posX) <= 28160
                        && timer >= 30) {
                    setPhase(1);
                    int roll;
                    // Rolls up to 33 start chain 0, up to 66 chain 3, higher chain 6.
                    if ((roll = MathUtil.random(0, 100)) <= 33) {
                        setAction(0);
                    } else if (roll <= 66) {
                        setAction(3);
                    } else if (roll <= 100) {
                        setAction(6);
                    }
                } else if (!isFacing(player)
                        && (isOffscreen(45, 0) || timer >= 100)) {
                    turnAround();
                }
                break;
            case 1:
                // Chains run 0 to 1 to 2 and 3 to 4 to 5; chain 6 goes to 7 or 8, then 9.
                if (action == 0 || action == 3) {
                    if (animDone) {
                        setAction(action + 1);
                    }
                } else if (action == 1 || action == 4) {
                    // Actions 1 and 4 fire on attack frames where rect 2 has area; params[2] = 1
                    // gives the shots physics.
                    getRect(2, Character.tmpRect);
                    Character shot;
                    if (Character.tmpRect[0] != Character.tmpRect[2]
                            && Character.tmpRect[1] != Character.tmpRect[3] && isAttackFrame()
                            && (shot = Character.spawn(54, 49,
                            Character.tmpRect[0] << 8, Character.tmpRect[1] << 8, facing() == -1)) != null) {
                        shot.depth = 100;
                        shot.params[0] = 1;
                        shot.params[1] = stats[5];
                        shot.params[2] = 1;
                    }

                    if (animDone) {
                        setAction(action + 1);
                        setFlag(1107296256);
                    }
                } else if (action == 6) {
                    if (animDone) {
                        setAction(action + MathUtil.random(1, 2));
                    }
                } else if (action == 8 || action == 7) {
                    getRect(2, Character.tmpRect);
                    Character shot;
                    if (Character.tmpRect[0] != Character.tmpRect[2]
                            && Character.tmpRect[1] != Character.tmpRect[3]
                            && isAttackFrame()
                            && (shot = Character.spawn(54, 49,
                            Character.tmpRect[0] << 8, Character.tmpRect[1] << 8, facing() == -1)) != null) {
                        shot.depth = 100;
                        shot.params[0] = 1;
                        shot.params[1] = stats[5];
                        shot.params[2] = 1;
                    }

                    if (animDone) {
                        setAction(9);
                        setFlag(1107296256);
                    }
                } else if (action == 2 || action == 5
                        || action == 9) {
                    // The last action of each chain returns to patrol with animation 10.
                    if (animDone) {
                        setPhase(0);
                        playAnim(10, 8, -1);
                        clearFlag(1107296256);
                    }
                }
                break;
            case 2:
                if (hasFlag(1140850688)) {
                    setActive(false);
                }
                break;
            default:
                break;
        }

    }

    /**
     * Runs the companion each tick: physics, landing and water state, then commands from the
     * player, then either replaying queued player moves or following on its own, and finally
     * keeping clear of active barriers and gates.
     */
    private void updatePet() {
        // Setup sets bit 0 of flags, activates the companion and picks its displayed title by
        // class.
        if (hasFlag(1074266112)) {
            flags |= 1;
            activate();
            if (classId == 59) {
                title = "\u80d6\u5b50";
            } else if (classId == 61) {
                title = "\u5c15\u5a03";
            } else if (classId == 62) {
                title = "\u96ea\u68a8";
            }

            clearFlag(1074266112);
        }

        // A killing hit starts action 6; any other hit gives 20 ticks of hurtTimer.
        if (hasFlag(1074790400)) {
            if (stats[0] <= 0) {
                setAction(6);
            } else {
                hurtTimer = 20;
            }

            clearFlag(1074790400);
        }

        Character player = Game.player;
        ++timer;
        // Bit 1 of flags is cleared during actions 13 to 16, the group used once the
        // companion is in water.
        if (action != 14 && action != 13
                && action != 15 && action != 16) {
            flags |= 1;
        } else {
            flags &= ~1;
        }

        // Landing and water checks run right after physics, so they use this tick's
        // Character.onGround and hasWater.
        syncState();
        applyPhysics();
        checkCompanionLanding();
        updateCompanionWater();
        // When action 6 ends, the companion is stored through Player.savePet, detached from the
        // player, and removed; nothing after this runs.
        if (action == 6) {
            if (hasFlag(1140850688)) {
                Player.savePet(this);
                Game.player.currentPet = null;
                Game.player.stats[46] = -1;
                setActive(false);
            }
            return;
        }
        // Commands are handled before aging, so a jump request can change the action that the move
        // replay compares against.
        handleCompanionCommands();
        ageMoves();
        companionAttack();
        checkCompanionFall();
        // Queued moves are replayed in order, and never while standing on a platform.
        if (!pendingMoves.isEmpty() && !onPlatform) {
            int[] move = (int[]) pendingMoves.elementAt(0);
            int speed = MathUtil.distance(velX, velY);
            // The companion walks toward the oldest move until it is within one tick's travel or
            // 10 pixels.
            if (MathUtil.distance(move[TARGET_X] - posX, move[TARGET_Y] - posY) > speed
                    && MathUtil.distance(move[TARGET_X] - posX, move[TARGET_Y] - posY) > 2560) {
                if (!airborne) {
                    // In action 3 it stays there while the player is still, or turns when moving
                    // away from the target.
                    if (action == 3) {
                        if (player.velX == 0 && player.velY == 0 && !player.airborne) {
                            setAction(3);
                        } else if ((velX ^ move[TARGET_X] - posX) < 0 && velX != 0) {
                            turnAround();
                        }
                    }
                    // Actions 4 and 5 are left to finish.
                    if (action != 13 && action != 14 && action != 15 && action != 16) {
                        if (action == 4 || action == 5 || action == 5) {
                            return;
                        }
                        // A still player makes the companion use action 2; a moving one makes it
                        // run in action 0.
                        if (player.velX == 0 && player.velY == 0 && !player.airborne) {
                            if (action != 2) {
                                setAction(2);
                            }
                        } else {
                            if (action != 0 || velX == 0) {
                                setAction(0);
                            }
                            // The XOR is negative when velX and the gap to the target have
                            // opposite signs: velX 512 with a gap of -1000 means it is heading
                            // away, so it turns.
                            if ((velX ^ move[TARGET_X] - posX) < 0 && velX != 0 && move[TARGET_X] - posX != 0) {
                                turnAround();
                            }
                        }
                    } else {
                        // Actions 13 to 16 form the water set: action 14 when the player is still,
                        // 13 when moving, and action 15 is left to finish.
                        if (action == 15) {
                            return;
                        }
                        if (player.velX == 0 && player.velY == 0 && !player.airborne) {
                            if (action != 14) {
                                setAction(14);
                            }
                        } else {
                            if (action != 13 || velX == 0) {
                                setAction(13);
                            }
                            if ((velX ^ move[TARGET_X] - posX) < 0 && velX != 0) {
                                turnAround();
                            }
                        }
                    }
                }
            } else {
                // On arrival a grounded companion waits out MIN_QUEUE_WAIT.
                if (timer < MIN_QUEUE_WAIT && !airborne) {
                    velX = 0;
                    return;
                }
                // It snaps exactly onto the recorded point and takes the recorded action, speed
                // and facing, so it retraces the player's path.
                posX = move[TARGET_X];
                posY = move[TARGET_Y];
                setAction(toActionIndex(move));
                // Actions 10, 11 and 17 are airborne and set flag 1107296256; all others clear it.
                if (action != 10
                        && action != 11 && action != 17) {
                    airborne = false;
                    clearFlag(1107296256);
                } else {
                    airborne = true;
                    setFlag(1107296256);
                }

                setFacing(move[FACING]);
                velX = move[VEL_X];
                velY = move[VEL_Y];
                accX = move[ACC_X];
                accY = move[ACC_Y];
                pendingMoves.removeElementAt(0);
            }
        } else {
            // With nothing queued, it follows on its own unless it is in the air, on a platform,
            // or in action 5 or 17.
            timer = 0;
            if (airborne || onPlatform) {
                return;
            }

            if (action == 5
                    || action == 5
                    || action == 17) {
                return;
            }

            // Actions 3 and 9 stay in the 3 group; the ground set and the water set each have a
            // run action and an idle action.
            if (action != 3 && action != 9) {
                if (action != 13 && action != 14
                        && action != 15 && action != 16) {
                    // More than 35 pixels from the player horizontally it runs and faces the
                    // player; closer, it goes idle unless already in action 4 or 2.
                    if (Math.abs(player.posX - posX)
                            > CHASE_DISTANCE) {
                        if (action != 0 || velX == 0) {
                            setAction(0);
                            clearFlag(1107296256);
                        }

                        if (!isFacing(player)) {
                            turnAround();
                        }
                    } else if (action != 4 && action != 2) {
                        setAction(2);
                    }
                } else {
                    if (action == 15) {
                        return;
                    }

                    if (Math.abs(player.posX - posX)
                            > CHASE_DISTANCE) {
                        if (action != 13 || velX == 0) {
                            setAction(13);
                            clearFlag(1107296256);
                        }

                        if (!isFacing(player)) {
                            turnAround();
                        }
                    } else if (action != 14) {
                        setAction(14);
                    }
                }
            } else if (action != 9) {
                setAction(3);
            }
        }

        // The probe direction is the sign of speed in whole pixels, or facing when moving less
        // than a pixel per tick.
        int direction;
        if ((direction = velX >> 8) == 0) {
            direction = facing();
        }

        Character blocker;
        // An active class 71 barrier or class 75 gate in that direction clamps its x to the
        // blocker's edge.
        if ((blocker = findBlocker(direction, 71)) != null
                && blocker.hasFlag(-2147483640)) {
            posX = blockerEdge(blocker);
        }

        Character gate;
        if ((gate = findBlocker(direction, 75)) != null && gate.hasFlag(-2147483640)) {
            posX = blockerEdge(gate);
        }
    }

    /**
     * Counts idleTicks, then handles each pending request slot and moves finished actions to their
     * next action; slots are cleared even when a request cannot apply.
     */
    private void handleCompanionCommands() {
        ++idleTicks;
        Character player = Game.player;
        // Once the queue is empty and it is grounded, a set QUEUE flag finishes with action 3.
        if (params[QUEUE_FLAG_SLOT] != 0
                && pendingMoves.isEmpty() && !airborne) {
            params[QUEUE_FLAG_SLOT] = 0;
            setAction(3);
        }

        // Attack requests are dropped in the water actions 13 to 15 and within 10 ticks of the
        // last accepted one.
        if (params[CMD_ATTACK] != 0) {
            params[CMD_ATTACK] = 0;
            if (action == 13 || action == 14 || action == 15) {
                return;
            }
            if (idleTicks < 10) {
                return;
            }

            // In the air it uses action 12; from actions 3 or 9 it uses 9; otherwise 4. Its facing
            // is matched to the player's.
            if (airborne) {
                clearFlag(1090519040);
                setAction(12);
            } else if (action != 3 && action != 9) {
                setAction(4);
            } else {
                setAction(9);
            }

            if (facing() != player.facing()) {
                setFacing(player.facing());
            }

            idleTicks = 0;
        }

        // A push request tries action 2 through trySetAction, which undoes it if the new box hits
        // terrain.
        if (params[PUSH_FLAG_SLOT] != 0) {
            params[QUEUE_FLAG_SLOT] = 0;
            params[PUSH_FLAG_SLOT] = 0;
            if (!airborne) {
                trySetAction(action, 2);
            }
        }

        // A jump request uses action 15, only when grounded.
        if (params[JUMP_FLAG_SLOT] != 0) {
            params[JUMP_FLAG_SLOT] = 0;
            if (!airborne) {
                setAction(15);
            }
        }

        // A retreat request uses action 14, only when grounded.
        if (params[RETREAT_FLAG_SLOT] != 0) {
            params[RETREAT_FLAG_SLOT] = 0;
            params[JUMP_FLAG_SLOT] = 0;
            if (!airborne) {
                setAction(14);
            }
        }

        // When an attack ends, action 12 goes to 11, 4 to 2 and 9 to 3.
        if (hasFlag(1140850688)) {
            if (action == 12) {
                clearFlag(1090519040);
                setAction(11);
            } else if (action == 4) {
                setAction(2);
            } else if (action == 9) {
                setAction(3);
            }
        }

        // A second pass for other finished actions: 17 goes to 11, 5 to 2, 8 to 3 and 16 to 14.
        if (hasFlag(1140850688)) {
            if (action == 17) {
                clearFlag(1090519040);
                setAction(11);
                return;
            }
            if (action == 5) {
                setAction(2);
                return;
            }
            if (action == 8) {
                setAction(3);
                return;
            }
            if (action == 16) {
                setAction(14);
            }
        }

    }

    /**
     * On attack frames of actions 4, 12 and 9, the companion's class decides the attack: class 62
     * strikes every enemy in rect 2, class 59 fires a straight shot, class 61 throws an arcing
     * one.
     */
    private void companionAttack() {
        if (action == 4 || action == 12
                || action == 9) {
            if (!isAttackFrame()) {
                return;
            }

            getRect(2, Character.tmpRect);
            if (classId == 62) {
                // Class 62 strikes every enemy in rect 2 on each attack frame; kills are counted
                // in Game.frameSeq[3].
                for (int index = Game.headIndex; index != -1; index = Game.nextLinks[index]) {
                    Character target = Game.actors[index];
                    if ((Game.classFlags[target.classId] & 1) != 0
                            && target.stats[0] > 0 && target.hasFlag(-2147483640) && attackHits(target)) {
                        target.setFlag(1082130432);
                        dealDamage(target, isCritical());
                        if (target.stats[0] <= 0) {
                            Game.frameSeq[3]++;
                        }

                        onHitDealt();
                        target.getRect(1, Character.tmpRect);
                        Character effect;
                        if ((effect = Character.spawn(53, 0, Character.tmpRect[0]
                                + Character.tmpRect[2] << 7,
                                Character.tmpRect[3] + Character.tmpRect[1] << 7,
                                target.facing() == -1)) != null) {
                            effect.depth = 100;
                        }
                    }
                }
                return;
            }
            // Class 59's shot is class 54 action 20 at 24 pixels per tick. params[6] is its
            // 5-pixel knockback, params[7] the effect class, and params[2] = 1 gives it physics.
            if (classId == 59) {
                Character shot;
                if ((shot = Character.spawn(54, 20, Character.tmpRect[0]
                        << 8, Character.tmpRect[1] << 8, facing() == -1)) != null) {
                    shot.velX = facing() * 24 << 8;
                    shot.depth = 100;
                    shot.params[6] = 5;
                    shot.params[7] = 12;
                    shot.params[2] = 1;
                    // hasRing gives half as much power again: stats[5] of 20 becomes 30.
                    int power = Game.player.hasRing() ? stats[5] * 3 / 2 : stats[5];
                    shot.params[1] = power;
                }
                return;
            }
            Character shot;
            // Class 61 throws class 54 action 25 under gravity of 3 pixels per tick (768).
            if (classId == 61 && (shot = Character.spawn(54, 25, Character.tmpRect[0] << 8,
                    Character.tmpRect[1] << 8, facing() == -1)) != null) {
                // Action 9 throws 7 pixels forward and 9 up, the others 8 forward and 15 up.
                if (action == 9) {
                    shot.velX = facing() * 7 << 8;
                    shot.velY = -2304;
                } else {
                    shot.velX = facing() * 8 << 8;
                    shot.velY = -3840;
                }

                shot.accY = 768;
                // params[4] = 1 makes updateProjectile pass the power to the spawned effect
                // instead of damaging on contact.
                shot.params[4] = 1;
                shot.depth = 100;
                shot.params[6] = 16;
                shot.params[7] = 14;
                shot.params[2] = 1;
                int power = Game.player.hasRing() ? stats[5] * 3 / 2 : stats[5];
                shot.params[1] = power;
            }
        }

    }

    private void checkCompanionFall() {
        // Walking off ground outside the water actions starts a fall (action 11) and adds a single
        // fixed-point unit of downward speed; airborne keeps the follow code off it until landing.
        if (!airborne && !Character.onGround && !onPlatform() && action != 13 && action != 14 && action != 15
                && action != 16) {
            setAction(11);
            ++velY;
            airborne = true;
        }
    }

    /**
     * While airborne and descending it lands on ground or a platform in action 2, or, over water
     * while not yet in it, settles on the surface in action 14.
     */
    private void checkCompanionLanding() {
        if (airborne && velY >= 0) {
            if (Character.onGround || onPlatform()) {
                setAction(2);
                clearFlag(1107296256);
                airborne = false;
                return;
            }
            if (Character.hasWater && !inWater) {
                setAction(14);
                posY = Character.waterLevel << 8;
                airborne = false;
            }
        }
    }

    /**
     * Leaves the water state when rising out with no water below; otherwise marks it submerged.
     */
    private void updateCompanionWater() {
        if (!inWater) {
            return;
        }
        if (!Character.hasWater && velY <= 0 && airborne) {
            submerged = false;
            inWater = false;
            return;
        }
        submerged = true;
    }

    /**
     * Maps a queued move kind to the companion action that replays it; an unknown kind gives -1.
     */
    private int toActionIndex(int[] move) {
        int result = -1;
        switch (move[MOVE_KIND]) {
            case 0:
                result = 2;
                break;
            case 1:
                result = 0;
                break;
            case 2:
                result = 3;
                break;
            case 3:
                result = 3;
                break;
            case 4:
                result = 11;
                break;
            case 5:
                result = 10;
                break;
            case 6:
                result = 14;
                break;
            case 7:
                result = 13;
                break;
            // Kind 8 depends on the companion's own state: 17 in the air, 16 over water, otherwise
            // 5, or 3 when already in action 3.
            case 8:
                if (airborne) {
                    result = 17;
                    break;
                }
                if (Character.hasWater) {
                    result = 16;
                    break;
                }
                if (action != 3 && action != 3) {
                    result = 5;
                    break;
                }
                result = 3;
                break;
            // Kind 9 also marks the companion as in water.
            case 9:
                result = 11;
                inWater = true;
                break;
            default:
                break;
        }

        return result;
    }

    /**
     * Records the player's movement for the companion to replay later; with no companion nothing
     * is queued.
     */
    public static void signal(int kind) {
        Player player = Game.player;
        if (player.currentPet == null) {
            return;
        }

        // Each record copies position, speed, acceleration and facing at the moment of the call,
        // with age 0.
        int[] move = {kind, player.posX, player.posY, player.velX, player.velY, player.accX, player.accY,
                player.facing(), 0};
        pendingMoves.addElement(move);
    }

    /**
     * Ages every queued move by one per tick. As soon as any reaches 35, the whole queue is
     * dropped and the companion jumps back to the player.
     */
    private void ageMoves() {
        boolean expired = false;

        for (int index = 0; index < pendingMoves.size(); index++) {
            int[] move = (int[]) pendingMoves.elementAt(index);
            // Older records come first, so the oldest expires first: ages 34 and 20 become 35 and
            // 21, and the whole queue is dropped on that tick.
            if (++move[AGE] >= 35) {
                pendingMoves.removeAllElements();
                expired = true;
                break;
            }
        }

        if (!expired) {
            return;
        }
        syncWithPlayer(Game.player, true);
    }

    /**
     * Places the companion on the player and copies facing, air and water state, speed, and an
     * action chosen from the player's state. With findGround it is set back behind the player onto
     * solid ground.
     */
    public final void syncWithPlayer(Player player, boolean findGround) {
        if (findGround) {
            player.getRect(1, Character.tmpRect);
            // Looks at the tile row one pixel below the player's feet; tiles are 16 pixels.
            Character.tmpRect[3]++;
            int row = Character.tmpRect[3] / 16;
            int step;
            int column;
            // walk back from the player while the tiles below are gaps
            for (step = 0; step < 20
                    && (TileMap.tileAt(column = ((Character.tmpRect[0] + Character.tmpRect[2]) / 2
                    - player.facing() * step) / 16, row) == 10 || TileMap.tileAt(column, row) == 17); step++) {
            }

            // Steps back one pixel at a time, up to 19, while the tile below is 10 or 17. Facing
            // right with centre x 100, if tile column 6 (x 96 to 111) is a gap and column 5 is
            // solid, the search stops at x 95, five pixels behind.
            posX = player.posX - (player.facing() * step << 8);
        } else {
            posX = player.posX;
        }

        setFacing(player.facing());
        airborne = player.airborne;
        Character.hasWater = Character.hasWater;
        inWater = player.inWater;
        // The action mirrors the player: airborne 11, state 49 gives 14, state 4 gives 3, state 1
        // gives 0, state 2 gives 1, otherwise 2.
        if (player.airborne) {
            setAction(11);
        } else if (player.state == 49) {
            setAction(14);
        } else if (player.state == 4) {
            setAction(3);
        } else if (player.state == 1) {
            setAction(0);
        } else if (player.state == 2) {
            setAction(1);
        } else {
            setAction(2);
        }

        posY = player.posY;
        velX = player.velX;
        velY = player.velY;
        accX = player.accX;
        accY = player.accY;
    }

    /**
     * Applies nextAction and keeps it only if the resulting rect 1 does not hit terrain; otherwise
     * restores previousAction and returns false.
     */
    private boolean trySetAction(int previousAction, int nextAction) {
        setAction(nextAction);
        getRect(1, Character.tmpRect);
        collide(Character.tmpRect, facing());
        if (Character.hitTerrain) {
            setAction(previousAction);
            return false;
        } else {
            return true;
        }
    }

    /**
     * Class 9 is a boss that turns to face the player only when idle. It chooses between melee, a
     * slam, a shot and a hop, and on death sets flag 1075838976 on itself and on the first class
     * 68 pod in the actor list.
     */
    private void updateCrusher() {
        flags |= 1;
        if (hasFlag(1074266112)) {
            clearFlag(1074266112);
            // A placed crusher activates and waits in phase 0; a spawned one, as released by class
            // 68, starts in the slam phase.
            if (actorId >= 0) {
                activate();
                setPhase(0);
            } else {
                setPhase(4);
            }

            // The health popup is shown only when Game.coinCount is 3.
            if (Game.coinCount == 3) {
                showBossHealth();
            }

            // Status stats are raised to 5 and the title is rebuilt, so the name shows the
            // stats[15] prefix.
            stats[15] = 5;
            stats[19] = 5;
            title = buildTitle();
        }

        if (hasFlag(1074790400)) {
            if (stats[0] <= 0) {
                setPhase(5);
                setAction(9);
            }

            clearFlag(1074790400);
        }

        boolean canSee = isTargetAhead(facing(), 90);
        Player player = Game.player;
        applyPhysics();
        if (stats[0] > 0) {
            claimPlatform();
        }

        boolean animDone = hasFlag(1140850688);
        // It turns only when idle on the ground, alive, outside the slam, past 10 ticks, and with
        // the animation finished.
        if (!isFacing(player) && Character.onGround &&
                action == 0 && stats[0] > 0 && state != 4 && timer >= 10 && animDone) {
            turnAround();
        }

        setFlag(-2147483392);
        ++timer;
        switch (state) {
            case 0:
                if (animDone && timer >= 10) {
                    // A slam that was set pending during the hop runs first.
                    if (params[0] == 1) {
                        setPhase(4);
                        setAction(7);
                        params[0] = 0;
                        break;
                    }
                    // Within 40 pixels horizontally, when facing the player and with a posY
                    // difference of at most 50, it uses melee (phase 2).
                    if (Math.abs(player.posX - posX) <= 10240
                            && isFacing(player) && Math.abs(player.posY - posY) <= 50) {
                        setPhase(2);
                        setAction(2);
                        break;
                    }
                    // Within 120 pixels with sight it slams or shoots, 50/50; otherwise it hops
                    // toward the player.
                    if (Math.abs(player.posX - posX) <= 30720 && canSee) {
                        if (MathUtil.random(0, 100) < 50) {
                            setPhase(4);
                            setAction(7);
                            params[0] = 0;
                            break;
                        }
                        setPhase(3);
                        setAction(1);
                        break;
                    }
                    setPhase(1);
                    setAction(5);
                }
                break;
            // The hop goes 0 to 5 to 6; the takeoff clears flag 1090519040 and sets 1107296256,
            // and landing swaps them back.
            case 1:
                if (Character.wallHit) {
                    turnAround();
                }

                if (action == 0) {
                    if (animDone) {
                        setAction(5);
                    }
                } else if (action == 5) {
                    if (!animDone) {
                        break;
                    }
                    clearFlag(1090519040);
                    setFlag(1107296256);
                    setAction(6);
                } else if (action == 6) {
                    if (!Character.onGround) {
                        break;
                    }
                    setFlag(1090519040);
                    clearFlag(1107296256);
                    setAction(0);
                }

                // The hop ends after 30 ticks on the ground, on reaching melee range, or, with
                // sight while in action 0, with a 40% pending slam and a shot otherwise.
                if (timer >= 30 && Character.onGround) {
                    setPhase(0);
                    setAction(0);
                    break;
                }
                if (Math.abs(player.posX - posX) <= 10240 && Character.onGround
                        && Math.abs(player.posY - posY) <= 50) {
                    setPhase(0);
                    setAction(0);
                    break;
                }
                if (Math.abs(player.posX - posX) <= 30720 && canSee && action == 0) {
                    if (MathUtil.random(0, 100) < 40) {
                        setPhase(0);
                        setAction(0);
                        params[0] = 1;
                        break;
                    }
                    setPhase(3);
                    setAction(1);
                }
                break;
            case 2:
                meleeHit(player);
                if (animDone) {
                    setPhase(0);
                    setAction(0);
                }
                break;
            case 3: {
                // Fires a class 54 action 51 shot on every frame where rect 2 has area.
                getRect(2, Character.tmpRect);
                Character shot;
                if (Character.tmpRect[0] != Character.tmpRect[2]
                        && Character.tmpRect[1] != Character.tmpRect[3]
                        && (shot = Character.spawn(54, 51, Character.tmpRect[0] << 8,
                        Character.tmpRect[1] << 8, facing() == -1)) != null) {
                    shot.depth = 100;
                    shot.params[0] = 1;
                    shot.params[1] = stats[5];
                }

                if (animDone) {
                    setPhase(0);
                    setAction(0);
                }
                break;
            }
            case 4:
                // The slam rises in action 7, falls in 8, and on landing spawns effect 35 at its
                // position.
                if (action == 7) {
                    if (animDone) {
                        setAction(8);
                    }
                    break;
                }
                if (action == 8 && Character.onGround) {
                    setPhase(0);
                    setAction(0);
                    spawnEffect(35, posX, posY);
                }
                break;
            case 5:
                // When action 9 ends it plays 10 and flags itself and the first class 68 found;
                // removal follows the next animation end.
                if (animDone) {
                    if (action == 9) {
                        setAction(10);
                        setFlag(1075838976);
                        for (int index = Game.headIndex; index >= 0; index = Game.nextLinks[index]) {
                            Character pod;
                            if ((pod = Game.actors[index]).classId == 68) {
                                pod.setFlag(1075838976);
                                break;
                            }
                        }
                        break;
                    }
                    setActive(false);
                }
                break;
            default:
                break;
        }

        // An active class 75 gate in its direction of travel clamps its x to the gate's edge.
        int direction;
        if ((direction = velX >> 8) == 0) {
            direction = facing();
        }

        Character gate;
        if ((gate = findBlocker(direction, 75)) != null && gate.hasFlag(-2147483640)) {
            posX = blockerEdge(gate);
        }

    }

    /**
     * Class 68 releases, in two stages, a class 9 crusher and then a class 16 charger. Each stage
     * also throws off a separate piece of its own class that drifts away.
     */
    private void updateSpawnPod() {
        ++timer;
        switch (action) {
            case 0:
            case 3:
                // In action 0 or 3 with the player in range it spawns the piece (action 2 or 5)
                // and moves on to 1 or 4.
                if (inRange(Game.player)) {
                    Character.spawn(classId, action + 2, posX, posY, facing() == -1);
                    setAction(action + 1);
                    timer = 0;
                }
                break;
            case 1:
            case 4:
                // When the stage animation ends and 10 ticks have passed, it releases the child 10
                // pixels above itself.
                if (hasFlag(1140850688)
                        && timer > 10 && params[SPAWN_SLOT] == 0) {
                    int childClass;
                    int childAction;
                    // Action 4 releases class 16 in action 1; action 1 releases class 9 in action
                    // 7, the action that starts its slam phase.
                    if (action == 4) {
                        childClass = 16;
                        childAction = 1;
                    } else {
                        childClass = 9;
                        childAction = 7;
                    }

                    Character child;
                    if ((child = Character.spawn(childClass, childAction, posX,
                            posY - 2560, facing() == -1)) != null) {
                        // Level goes in before init and drop after, because init resets the drop
                        // for spawned actors.
                        child.stats[4] = getProp(16398);
                        child.init();
                        child.stats[26] = getProp(16399);
                        if (child.classId == 16) {
                            child.activate();
                            child.setFlag(1107296256);
                        }
                    }

                    params[SPAWN_SLOT] = 1;
                }
                break;
            case 2:
            // The pieces drift by velocity and are removed 30 and 20 pixels off view.
            case 5:
                if (isOffscreen(30, 20)) {
                    setActive(false);
                }
                break;
            default:
                break;
        }

        velX += accX;
        velY += accY;
        posX += velX;
        posY += velY;
    }

    /**
     * Class 16 wakes when the player comes in range, then runs at the player, sometimes feinting
     * backward, and strikes in melee when close.
     */
    private void updateCharger() {
        flags |= 1;
        // Setup waits in phase 0 from actions 0 and 1, otherwise hunts at once.
        if (hasFlag(1074266112)) {
            activate();
            clearFlag(1074266112);
            if (action != 0 && action != 1) {
                setPhase(1);
            } else {
                setPhase(0);
            }

            // Spawned chargers get stats[18] and stats[19] of 5, which lets meleeHit add status 8
            // with the chance given by level 5.
            if (actorId < 0) {
                stats[18] = 5;
                stats[19] = 5;
                title = buildTitle();
            }
        }

        if (hasFlag(1074790400)) {
            if (stats[0] <= 0) {
                setPhase(4);
                setAction(7);
            }

            clearFlag(1074790400);
        }

        // Bit 0 of flags is clear while dormant (actions 0 and 1) and set otherwise, overriding
        // the line at the top.
        if (action != 0 && action != 1) {
            flags |= 1;
        } else {
            flags &= ~1;
        }

        boolean canSee = isTargetAhead(facing(), 70);
        Player player = Game.player;
        if (stats[0] > 0) {
            claimPlatform();
        }

        boolean animDone = hasFlag(1140850688);
        setFlag(-2147483392);
        applyPhysics();
        if (action != 0 && action != 1) {
            clampFallSpeed();
        }

        ++timer;
        switch (state) {
            case 0:
                // Held at 1 through the dormant phase, so projectiles do not push it back.
                hurtTimer = 1;
                if (action == 0) {
                    if (inRange(player)) {
                        setAction(1);
                        setFlag(1107296256);
                        return;
                    }
                    break;
                }
                // When the wake-up ends it plays animation 3 and may be knocked back again.
                if (action == 1 && animDone) {
                    setPhase(1);
                    playAnim(3, 8, -1);
                    clearFlag(1107296256);
                    hurtTimer = 0;
                    return;
                }
                break;
            case 1:
                // Hunting pauses for the first 5 ticks of the phase.
                if (timer < 5) {
                    return;
                }
                // Without sight it only turns to a player within 50 pixels vertically, cancelling
                // any feint.
                if (!canSee) {
                    if (Math.abs(posY - player.posY) < 12800) {
                        faceTarget(player);
                        params[0] = 0;
                        return;
                    }
                    break;
                }
                // Within 50 pixels it strikes once timer reaches 7.
                if (Math.abs(player.posX - posX) <= 12800) {
                    if (timer >= 7) {
                        setPhase(3);
                        setAction(5);
                        return;
                    }
                    break;
                }
                setAction(4);
                // Farther away it runs (action 4). On a roll of at most 30, or 60 on difficulty 3
                // and never on difficulty 0, it runs backward for 15 or 7 ticks first.
                if (MathUtil.random(0, 100) <= (difficulty == 3 ? 60 : 30) && difficulty != 0) {
                    velX = -velX;
                    params[0] = MathUtil.random(0, 100) > 35 ? 15 : 7;
                }

                setPhase(2);
                return;
            case 2:
                // It turns at walls, or at a ledge ahead when moving forward.
                if (Character.wallHit || !Character.groundAhead && (velX ^ facing()) > 0) {
                    turnAround();
                    params[0] = 0;
                }

                // When backing toward a ledge behind it, its speed flips.
                if (!Character.groundBehind && (velX ^ facing()) < 0) {
                    velX = -velX;
                }

                if (!canSee) {
                    setPhase(1);
                    setAction(3);
                }

                // The feint counts down in params[0], and the run direction flips back when it
                // reaches 0.
                if (params[0] > 0) {
                    if (--params[0] <= 0) {
                        velX = -velX;
                        return;
                    }
                    break;
                }
                // Closing to 50 pixels sets timer 7; since the next tick adds one before the phase
                // 1 check, the strike comes immediately.
                if (Math.abs(player.posX - posX) <= 12800) {
                    setPhase(1);
                    setAction(3);
                    timer = 7;
                    return;
                }
                break;
            case 3:
                meleeHit(player);
                if (animDone) {
                    setPhase(1);
                    setAction(3);
                    return;
                }
                break;
            case 4:
                // Death on the ground plays action 8; in the air the actor is removed at once.
                if (animDone) {
                    if (action == 7) {
                        if (Character.onGround) {
                            setAction(8);
                            return;
                        }
                        setActive(false);
                        return;
                    }
                    setActive(false);
                }
                break;
            default:
                break;
        }

    }

    /**
     * Class 12 lunges at the player up to five times, then leaps off the top of the view, waits 30
     * ticks, drops onto the player's x, shakes the screen and rains rocks.
     */
    private void updateLeaper() {
        flags |= 1;
        if (hasFlag(1074266112)) {
            activate();
            clearFlag(1074266112);
            setPhase(0);
            if (Game.coinCount == 3) {
                showBossHealth();
            }
        }

        // Every hit sets flag -2147483640 again, making it hittable; a kill enters phase 4.
        if (hasFlag(1074790400)) {
            if (stats[0] <= 0) {
                setPhase(4);
                setAction(7);
            }

            clearFlag(1074790400);
            setFlag(-2147483640);
        }

        isTargetAhead(facing(), 70);
        Player player = Game.player;
        if (stats[0] > 0) {
            claimPlatform();
        }

        boolean animDone = hasFlag(1140850688);
        setFlag(-2147483392);
        applyPhysics();
        ++timer;
        switch (state) {
            case 0:
                if (action == 4) {
                    if (animDone) {
                        setAction(0);
                        return;
                    }
                    break;
                }
                // Each cycle waits 6 ticks, or 35 on difficulty 2.
                if (timer < 6) {
                    return;
                }
                if (difficulty == 2 && timer < 35) {
                    return;
                }
                if (!isFacing(player) && Math.abs(posY - player.posY) < 17920) {
                    faceTarget(player);
                }

                // Within 240 pixels with fewer than five lunges so far it lunges (phase 3);
                // params[0] counts lunges until the next landing.
                if (Math.abs(player.posX - posX)
                        <= 61440 && params[0] <= 4) {
                    if (timer >= 3) {
                        setPhase(3);
                        setAction(6);
                        ++params[0];
                        return;
                    }
                    break;
                }
                // Otherwise, while on screen, it leaps upward.
                if (!isOffscreen(0, 0)) {
                    setPhase(1);
                    setAction(2);
                    return;
                }
                break;
            case 1:
                // Once past the view's top it hides: hittable flag off and motion stopped, with
                // params[1] = 30 as the wait.
                if (isOffscreen(0, -10)) {
                    setPhase(5);
                    params[1] = 30;
                    clearFlag(-2147483640);
                    accY = 0;
                    velY = 0;
                    return;
                }
                break;
            case 2:
                // Landing shakes the screen, resets the lunge count and drops 3 to 5 rocks.
                if (Character.onGround) {
                    setPhase(0);
                    setAction(4);
                    params[0] = 0;
                    Game.setShake(6, 300);
                    int count = MathUtil.random(3, 5);

                    for (int index = 0; index < count; index++) {
                        Character rock;
                        if ((rock = Character.spawn(94, 0,
                                Game.viewX + MathUtil.random(0, 10) * 240 / 10 << 8, Game.viewY, true)) != null) {
                            rock.depth = 100;
                            rock.params[0] = MathUtil.random(0, 20);
                            rock.params[1] = 50;
                        }
                    }
                    return;
                }
                break;
            case 3:
                // A lunge stops early at a wall or ledge.
                meleeHit(player);
                if (!Character.wallHit && Character.groundAhead) {
                    if (animDone) {
                        setPhase(0);
                        setAction(0);
                        return;
                    }
                    break;
                }
                setPhase(0);
                setAction(0);
                return;
            case 4:
                if (action == 7) {
                    if (animDone) {
                        setFlag(1075838976);
                        setAction(8);
                        return;
                    }
                    break;
                }
                if (action == 8 && animDone) {
                    setActive(false);
                }
                break;
            // After the wait it reappears just below the view's top (17 pixels) at the player's x
            // and falls in phase 2.
            case 5:
                if (--params[1] <= 0) {
                    setFlag(-2147483640);
                    faceTarget(player);
                    setPhase(2);
                    setAction(3);
                    setFlag(-2147483640);
                    posX = player.posX;
                    posY = Game.viewRect[1] + 16 + 1 << 8;
                    return;
                }
                break;
            default:
                break;
        }

    }

    /**
     * Class 14 has a placed form that releases a copy of its class when the player comes near, and
     * that copy drops, lands and then spawns class 15 actors on a timer.
     */
    private void updateNest() {
        flags |= 1;
        if (hasFlag(1074266112)) {
            if (actorId < 0) {
                setPhase(3);
            } else {
                setPhase(0);
            }

            clearFlag(1074266112);
        }

        // A kill outside the spawning phases 5 and 6 removes it at once; inside them it plays
        // actions 8 and 9. A hit in action 6 plays 7, which returns to 6.
        if (hasFlag(1074790400)) {
            if (stats[0] <= 0) {
                if (state != 5 && state != 6) {
                    setActive(false);
                } else {
                    setPhase(7);
                    setAction(8);
                }
            } else if (action == 6) {
                setAction(7);
            }

            clearFlag(1074790400);
        }

        if (action == 7 && hasFlag(1140850688)) {
            setAction(6);
        }

        Player player = Game.player;
        if (stats[0] > 0) {
            claimPlatform();
        }

        setFlag(-2147483392);
        ++timer;
        Character child;
        switch (state) {
            case 0:
                // The released copy is drawn one layer above, shares the level, and takes its
                // spawn level, interval and cap from props 16402 to 16404 into params[0] to
                // params[2].
                if (inRange(player)) {
                    setPhase(1);
                    setAction(2);
                    if ((child = Character.spawn(classId, 3, posX,
                            posY, facing() == -1)) != null) {
                        child.depth = depth + 1;
                        child.stats[4] = stats[4];
                        child.init();
                        child.params[0] = getProp(16402);
                        child.params[1] = getProp(16403);
                        child.params[2] = getProp(16404);
                        child.setPhase(3);
                    }
                    return;
                }
                break;
            case 1:
                if (hasFlag(1140850688)) {
                    setPhase(2);
                    setAction(1);
                    return;
                }
                break;
            case 2:
                // The placed form then stays in phase 2 forever.
                return;
            // The copy runs phase 3 to 4 to 5 to 6 on animation ends and landing.
            case 3:
                if (hasFlag(1140850688)) {
                    setPhase(4);
                    setAction(4);
                    return;
                }
                break;
            case 4:
                // Physics runs only while it falls in phase 4.
                applyPhysics();
                if (Character.onGround) {
                    setPhase(5);
                    setAction(5);
                    return;
                }
                break;
            case 5:
                if (hasFlag(1140850688)) {
                    setPhase(6);
                    setAction(6);
                    return;
                }
                break;
            case 6:
                // Every params[1] ticks it spawns class 15 at level params[0] while fewer than
                // params[2] of that class are alive.
                if (timer >= params[1]) {
                    timer = 0;
                    int count = 0;

                    for (int index = Game.headIndex; index >= 0; index = Game.nextLinks[index]) {
                        if (Game.actors[index].classId == 15) {
                            ++count;
                        }
                    }

                    if (count >= params[2]) {
                        return;
                    }

                    if ((child = Character.spawn(15, 0, posX,
                            posY, facing() == -1)) != null) {
                        child.stats[4] = (short) params[0];
                        child.init();
                    }
                    return;
                }
                break;
            case 7:
                if (hasFlag(1140850688) && action == 8) {
                    setAction(9);
                }
                break;
            default:
                break;
        }

    }

    /**
     * Class 15 walks toward the player and strikes close up. On death it bursts into three pieces
     * of its own class (actions 8, 9 and 10) that fly off under gravity.
     */
    private void updateSplitter() {
        if (hasFlag(1074266112)) {
            clearFlag(1074266112);
            // Pieces skip activation and the rest of setup.
            if (action == 8 || action == 9 || action == 10) {
                return;
            }

            activate();
            setPhase(0);
            // Spawned walkers get status stats of 5 and a rebuilt title.
            if (actorId < 0) {
                stats[15] = 5;
                stats[19] = 5;
                title = buildTitle();
            }
        }

        // A kill removes the walker at once and throws three pieces with random sideways speed and
        // gravity of 650.
        if (hasFlag(1074790400)) {
            if (stats[0] <= 0) {
                setPhase(3);
                setActive(false);
                Character piece;
                if ((piece = Character.spawn(classId, 8, posX, posY, true)) != null) {
                    piece.velX = MathUtil.random(-7, 7) << 8;
                    piece.velY = MathUtil.random(-14, -19) << 8;
                    piece.accY = 650;
                }

                if ((piece = Character.spawn(classId, 9, posX, posY, true)) != null) {
                    piece.velX = MathUtil.random(-7, 7) << 8;
                    piece.velY = MathUtil.random(-14, -19) << 8;
                    piece.accY = 650;
                }

                if ((piece = Character.spawn(classId, 10, posX, posY, true)) != null) {
                    piece.velX = MathUtil.random(-7, 7) << 8;
                    piece.velY = MathUtil.random(-14, -19) << 8;
                    piece.accY = 650;
                }
                return;
            }
            clearFlag(1074790400);
        }

        // Pieces move by velocity and then add gravity, and are removed 20 pixels off view.
        if (action == 8 || action == 9
                || action == 10) {
            posX += velX;
            posY += velY;
            velY += accY;
            if (isOffscreen(20, 20)) {
                setActive(false);
            }
        } else {
            applyPhysics();
            boolean canSee = isTargetAhead(facing(), 70);
            Player player = Game.player;
            if (stats[0] > 0) {
                claimPlatform();
            }

            boolean animDone = hasFlag(1140850688);
            // It turns only when alive, past 20 ticks, within 30 pixels vertically, and with the
            // animation finished.
            if (!isFacing(player) && stats[0] > 0 && timer >= 20 && Math.abs(posY
                    - player.posY) <= 7680 && animDone) {
                turnAround();
            }

            setFlag(-2147483392);
            clampFallSpeed();
            ++timer;
            switch (state) {
                case 0:
                    // After 10 ticks it strikes if the player is seen within 30 pixels, otherwise
                    // walks.
                    if (timer < 10) {
                        return;
                    }

                    if (Math.abs(player.posX - posX)
                            <= 7680 && canSee) {
                        setPhase(2);
                        setAction(7);
                    } else {
                        setPhase(1);
                        setAction(1);
                    }
                    break;
                case 1:
                    // While walking it turns at walls and stops once the player is close and seen.
                    if (Character.wallAhead) {
                        turnAround();
                    }

                    if (Math.abs(player.posX - posX)
                            <= 7680 && canSee) {
                        setPhase(0);
                        setAction(0);
                    }
                    break;
                case 2:
                    meleeHit(player);
                    if (hasFlag(1140850688)) {
                        setPhase(0);
                        setAction(0);
                    }
                    break;
                case 3:
                    if (hasFlag(1140850688)) {
                        setActive(false);
                    }
                    break;
                default:
                    break;
            }

        }
    }

    /**
     * Picks a scale that keeps the boss health popup at most 160 segments, then opens it with the
     * segment count.
     */
    private void showBossHealth() {
        if (stats[1] <= 0) {
            return;
        }
        // At maximum health 1500, 1500 / 13 = 115 fits, so the scale is 13. At 3000, 230 does not,
        // so the scale becomes 3000 / 160 + 1 = 19 and there are 157 segments.
        if (stats[1] / 13 <= 160) {
            healthBarScale = 13;
        } else {
            healthBarScale = stats[1] / 160 + 1;
        }
        int segments = stats[1] / healthBarScale;

        Game.showPopup(true, 40, 305, 0, 0, 10, segments, 10, segments, 16711680, 4, 0, 0);
    }

    /**
     * Class 5 is a heavy walker that closes in and makes a three-step attack whose last step
     * strikes and shakes the screen.
     */
    private void updateBrute() {
        flags |= 1;
        if (hasFlag(1074266112)) {
            activate();
            clearFlag(1074266112);
            setPhase(0);
            // The popup shows only while Game.coinCount is 0, matching the condition damage uses
            // to update it.
            if (Game.coinCount == 0) {
                showBossHealth();
            }
        }

        if (hasFlag(1074790400)) {
            if (stats[0] <= 0) {
                setPhase(5);
                setAction(5);
            }

            clearFlag(1074790400);
        }

        boolean canSee = isTargetAhead(facing(), 100);
        Player player = Game.player;
        if (stats[0] > 0) {
            claimPlatform();
        }

        setFlag(-2147483392);
        applyPhysics();
        // A drowned brute skips the rest of its tick.
        if (clampFallSpeed()) {
            return;
        }

        ++timer;
        switch (state) {
            case 0:
                // After 10 ticks it turns to the player; after 15 with sight it attacks within 65
                // pixels horizontally and 60 vertically, or walks in action 4.
                if (timer >= 10 && !isFacing(player)) {
                    turnAround();
                }

                if (canSee && timer >= 15) {
                    if (Math.abs(player.posX - posX) <= 16640
                            && Math.abs(player.posY - posY) <= 15360) {
                        if (Math.abs(player.posY - posY) <= 15360) {
                            setPhase(2);
                            setAction(1);
                            return;
                        }
                        break;
                    }
                    setPhase(1);
                    setAction(4);
                    return;
                }
                break;
            case 1:
                // While walking it attacks within 65 pixels with the player ahead. It stops and
                // faces the player at walls, at ledges, or when the player is 100 pixels behind
                // it.
                if (isTargetAhead(facing(), 60)) {
                    if (Math.abs(player.posX - posX) <= 16640) {
                        setPhase(2);
                        setAction(1);
                        return;
                    }
                    break;
                }
                if (Math.abs(player.posX - posX) >= 25600 && !isFacing(player)
                        || Character.wallAhead || !Character.groundAhead) {
                    setPhase(0);
                    if (!isFacing(player)) {
                        turnAround();
                    }

                    setAction(0);
                    return;
                }
                break;
            // The attack runs actions 1, 2 and 3 on animation ends.
            case 2:
                if (hasFlag(1140850688)) {
                    setPhase(3);
                    setAction(2);
                    return;
                }
                break;
            case 3:
                if (hasFlag(1140850688)) {
                    setPhase(4);
                    setAction(3);
                    return;
                }
                break;
            case 4:
                // In action 3 it tries melee on every tick and shakes the screen on frames where
                // rect 2 has area.
                meleeHit(player);
                getRect(2, Character.tmpRect2);
                if (Character.tmpRect2[0] != Character.tmpRect2[2]
                        && Character.tmpRect2[1] != Character.tmpRect2[3]) {
                    Game.setShake(5, 300);
                }

                if (hasFlag(1140850688)) {
                    setPhase(0);
                    setAction(0);
                    if (!isFacing(player)) {
                        turnAround();
                        return;
                    }
                }
                break;
            // Death runs 5 to 6, then 7 with flag 1075838976, then removal.
            case 5:
                if (action == 5 && hasFlag(1140850688)) {
                    setAction(6);
                }
                if (action == 6) {
                    if (hasFlag(1140850688)) {
                        setAction(7);
                        setFlag(1075838976);
                        return;
                    }
                    break;
                }
                if (hasFlag(1140850688)) {
                    setActive(false);
                }
                break;
            default:
                break;
        }

    }

    /**
     * Contact damage and the knockBack it triggers need a kind 1 actor that is alive and has flag
     * -2147483640.
     */
    private void applyContactDamage() {
        Player player = Game.player;
        // Every tick of contact deals stats[5], and knocks the player back when that hurt him;
        // there is no cooldown here.
        if (isKind(1) && stats[0] > 0 && hasFlag(-2147483640) && (overlaps(player) || attackHits(player))) {
            player.damage(stats[5], 0);
            knockBack(player);
        }

        applyCompanionContactDamage();
    }

    /**
     * The companion takes the same stats[5] damage on contact, but this check does not require
     * flag -2147483640.
     */
    private void applyCompanionContactDamage() {
        Character companion;
        if ((companion = Game.player.currentPet) == null) {
            return;
        }

        if (isKind(1) && stats[0] > 0 && (overlaps(companion) || attackHits(companion))) {
            companion.damage(stats[5], 0);
        }

    }

    /**
     * Pays out a kill: coins, a chance at the actor's reward, and experience for the player and
     * the companion. Only kind 1 actors pay out.
     */
    private void die() {
        if (!isKind(1)) {
            return;
        }
        // A placed actor's record is marked gone, so it is not spawned again in this visit.
        if (actorId >= 0) {
            setProp((short) 2, getProp(2) | 0x80);
        }
        getRect(1, Character.tmpRect);
        // Coin count is a random value from stats[25] / 2 to stats[25], capped at 20; with
        // stats[25] = 32 that is 16 to 32, capped at 20.
        int sparkCount = Math.min(20, MathUtil.random(stats[25] / 2, stats[25]));

        for (int index = 0; index < sparkCount; index++) {
            spawnDrop(DROP_COIN, stats[24], Character.tmpRect[0] + Character.tmpRect[2] << 7,
                    Character.tmpRect[1] + Character.tmpRect[3] << 7);
        }

        // A negative stats[26] means no reward. The rate comes from the gem, potion or item table
        // by range, and values of 300 and up get rate 0 and rely on luck alone.
        if (stats[26] >= 0) {
            // Luck is half of the player's stats[22], capped at 40, times 10 per thousand;
            // stats[22] = 30 gives 150.
            int luckBonus = Math.min(40, Game.player.stats[22] / 2) * 10;
            int dropRate = 0;
            if (stats[26] < 300) {
                if (stats[26] >= 200) {
                    dropRate = GameData.gemRates[stats[26] - 200];
                } else if (stats[26] >= 100) {
                    dropRate = GameData.potionRates[stats[26] - 100];
                } else {
                    dropRate = GameData.itemDefs[stats[26]][22][0];
                }
            }

            // With luck 150 and rate 50, a roll of at most 200 out of 1000 drops the reward. Class
            // 70 always drops.
            if (MathUtil.random(0, 1000) <= luckBonus + dropRate
                    || classId == 70) {
                spawnDrop(DROP_REWARD, stats[26], Character.tmpRect[0] + Character.tmpRect[2] << 7,
                        Character.tmpRect[1] + Character.tmpRect[3] << 7);
            }
        }

        // Experience stats[23] is added to stats[7] of the player and of the companion, unless
        // they are at maximum level.
        if (!Game.player.isMaxLevel()) {
            Game.player.stats[7] += stats[23];
        }

        if (Game.player.currentPet != null && !Game.player.currentPet.isMaxLevel()) {
            Game.player.currentPet.stats[7] += stats[23];
        }

    }

    /**
     * Every reward is a class 60 pickup spawned at the given fixed-point position. The value
     * ranges must match die and updatePickup: 300 and up a quest item, 200 up a gem, 100 up a
     * potion, below 100 an item id.
     */
    private static void spawnDrop(int kind, int value, int x, int y) {
        Character drop;
        if ((drop = Character.spawn(60, 0, x, y, true)) == null) {
            return;
        }

        // Coins fly out with random sideways and upward speed and fall with gravity 512.
        if (kind == DROP_COIN) {
            drop.params[KIND_SLOT] = 0;
            int coinAction;
            if (Game.player.hasBag()) {
                // Lucky players get coin action 8 about 75% of the time and 11 otherwise; others
                // get at least 6. The action must stay within 6 to 11 for the COIN_VALUES lookup.
                coinAction = MathUtil.random(0, 100) < 75 ? 8 : 11;
            } else {
                // Without hasBag the action is the roll minus one, floored at 6, so rolls of 6 and
                // 7 both give action 6.
                coinAction = Math.max(6, MathUtil.random(6, 11) - 1);
            }

            drop.setAction(coinAction);
            drop.velX = MathUtil.random(-5, 5) << 8;
            drop.velY = MathUtil.random(-16, -8) << 8;
            drop.accY = 512;
            // Reads the action back after setAction, so the value always matches the coin shown.
            drop.params[MONEY_SLOT] = COIN_VALUES[drop.action - 6];
            return;
        }
        // Rewards split by range as die and updatePickup expect. The first three carry their index
        // in VALUE_SLOT; items below 100 are created and get an action by item type.
        if (kind == DROP_REWARD) {
            if (value >= 300) {
                drop.params[VALUE_SLOT] = value - 300;
                drop.setAction(2);
                drop.params[KIND_SLOT] = 4;
            } else if (value >= 200) {
                drop.params[VALUE_SLOT] = value - 200;
                drop.setAction(3);
                drop.params[KIND_SLOT] = 3;
            } else if (value >= 100) {
                drop.params[VALUE_SLOT] = value - 100;
                drop.setAction(2);
                drop.params[KIND_SLOT] = 1;
            } else if ((drop.item = GameData.createItem(value)) != null) {
                switch (drop.item.getType()) {
                    case 0:
                        drop.setAction(1);
                        break;
                    case 1:
                        drop.setAction(0);
                        break;
                    case 3:
                        drop.setAction(4);
                        break;
                    case 4:
                        drop.setAction(5);
                        break;
                    default:
                        break;
                }

                drop.params[KIND_SLOT] = 2;
            }

            // Every reward pops up 12 pixels per tick and falls with gravity 512.
            drop.velY = -3072;
            drop.accY = 512;
        }

    }

    /**
     * Class 53 is a one-shot effect removed when its animation ends.
     */
    private void updateEffect() {
        if (hasFlag(1140850688)) {
            setActive(false);
        }

    }

    /**
     * Class 54 is a shot or blast. params[3] = 1 makes it an area blast, params[0] = 1 a shot
     * aimed at the player and companion, and any other value a player shot that hits enemies,
     * coins, jars and barriers; params[1] is its power.
     */
    private void updateProjectile() {
        // With params[2] set and Game flag 4 clear, setup gives the shot physics and clears bit 0
        // of flags.
        if (hasFlag(1074266112) && params[2] != 0 && !Game.isFlagSet((byte) 4)) {
            initPhysics();
            flags |= 16777216;
            flags &= ~1;
        }

        // Physics shots use applyPhysics, others move by their own speed and acceleration.
        if (params[2] != 0 && !Game.isFlagSet((byte) 4)) {
            applyPhysics();
        } else {
            velX += accX;
            velY += accY;
            posX += velX;
            posY += velY;
        }

        // An area blast is removed when its animation ends and strikes only during actions 14 to
        // 16.
        if (params[3] == 1) {
            if (hasFlag(1140850688)) {
                setActive(false);
            }

            if (action != 14 && action != 15
                    && action != 16) {
                return;
            }
            getRect(2, Character.tmpRect2);
            if (Character.tmpRect2[0] != Character.tmpRect2[2]
                    && Character.tmpRect2[1] != Character.tmpRect2[3]) {
                Game.setShake(5, 200);
            }

            for (int index = Game.headIndex; index != -1; index = Game.nextLinks[index]) {
                Character target = Game.actors[index];
                // Within rect 2 it damages live flagged enemies and live barriers, and sets flag
                // 1074790400 on jars, on every tick of those actions.
                if (((Game.classFlags[target.classId] & 1) != 0
                        && target.stats[0] > 0
                        && target.hasFlag(-2147483640) || target.classId == 70
                        || target.classId == 71 && target.stats[0] > 0) && attackHits(target)) {
                    if (target.classId == 70) {
                        target.setFlag(1074790400);
                    } else {
                        target.damage(params[1], 0);
                    }
                }
            }
            return;
        }
        // Action 21 ends with its animation and is never removed by hits or landing.
        if (action == 21 && hasFlag(1140850688)) {
            setActive(false);
        }

        // A shot at the player damages the first of player or companion that it hits, then is
        // removed.
        if (params[0] == 1) {
            if (attackHits(Game.player)) {
                // Action 53 also applies status 1, and action 51 leaves effect 52.
                if (action == 53) {
                    Game.player.applyStatus(1, GameData.statusInfo(1, 3)[2], GameData.statusInfo(1, 3)[1]);
                }

                Game.player.damage(params[1], 0);
                if (action == 51) {
                    spawnEffect(52, posX, posY);
                }

                setActive(false);
                return;
            }
            if (Game.player.currentPet != null
                    && attackHits(Game.player.currentPet)) {
                Game.player.currentPet.damage(params[1], 0);
                if (action == 51) {
                    spawnEffect(52, posX, posY);
                }

                setActive(false);
                return;
            }
            // Action 49 bursts into effect 50 on the ground or at a wall; action 51 is stopped by
            // any active class 75 gate it overlaps.
            if (action == 49) {
                if (Character.onGround || Character.wallAhead) {
                    spawnEffect(50, posX, posY);
                    setActive(false);
                    return;
                }
            } else if (action == 51) {
                for (int index = Game.headIndex; index != -1; index = Game.nextLinks[index]) {
                    Character target;
                    if ((target = Game.actors[index]).classId == 75 && target.hasFlag(-2147483640)
                            && overlaps(target)) {
                        setActive(false);
                    }
                }
            }
        } else {
            // A player shot hits each eligible target in the actor list until a non-piercing shot
            // is used up.
            for (int index = Game.headIndex; index != -1; index = Game.nextLinks[index]) {
                Character target = Game.actors[index];
                // Enemies and coins in actions 6 to 11 are skipped if this attackSerial hit them
                // within the last 5 ticks; jars and live barriers are always eligible.
                if (((Game.classFlags[target.classId] & 1) != 0
                        && target.stats[0] > 0 && target.hasFlag(-2147483640)
                        && (target.stats[27] != attackSerial || target.stats[28] <= 0)
                        || target.classId == 60 && (target.action == 6
                        || target.action == 7 || target.action == 8
                        || target.action == 9 || target.action == 10
                        || target.action == 11) && (target.stats[27] != attackSerial || target.stats[28] <= 0)
                        || target.classId == 70 || target.classId == 71 && target.stats[0] > 0)
                        && attackHits(target)) {
                    // Coins and jars get flag 1074790400 instead of damage; coins also take this
                    // shot's facing, which updatePickup uses to throw them.
                    if (target.classId == 60) {
                        target.setFlag(1074790400);
                        target.setFacing(facing());
                    } else if (target.classId == 70) {
                        target.setFlag(1074790400);
                    } else if (target.classId != 71 && params[4] == 0) {
                        // A critical hit doubles the power and uses damage type 1: power 30 deals
                        // 60.
                        boolean critical = Game.player.isCritical();
                        target.damage(critical ? params[1] * 2 : params[1], critical ? 1 : 0);
                    }

                    // Actions 27 and 29 spread statuses 2 and 4 instead of showing a hit effect.
                    if (action == 27) {
                        spreadStatus(2, statusChance(2), statusPower(2), statusTime(2));
                    } else if (action == 29) {
                        spreadStatus(4, statusChance(4), statusPower(4), statusTime(4));
                    } else {
                        target.getRect(1, Character.tmpRect);
                        Character effect;
                        // The effect params[7] appears at the target's centre x and the shot's own
                        // y; with params[4] = 1 it carries the power.
                        if ((effect = spawnEffect(params[7], Character.tmpRect[0]
                                + Character.tmpRect[2] << 7, posY)) != null && params[4] == 1) {
                            effect.params[1] = params[1];
                        }
                    }

                    // Tags the target with this attack so it cannot be hit again by the same
                    // serial for 5 ticks.
                    target.stats[27] = (short) attackSerial;
                    target.stats[28] = 5;
                    // Pushes the target params[6] pixels in the shot's direction, except for the
                    // listed classes and targets still in hurtTimer.
                    if (target.classId != 71 && target.classId != 70 && target.classId != 35
                            && target.classId != 79 && target.classId != 89 && target.classId != 20
                            && target.hurtTimer <= 0) {
                        if (!target.isKind(2)) {
                            target.posX += facing() * params[6] << 8;
                        } else {
                            target.knockbackX = facing() * params[6] << 8;
                        }
                    }

                    // params[5] nonzero makes the shot pierce; otherwise it is removed after its
                    // first hit.
                    if (params[5] == 0 && action != 21) {
                        setActive(false);
                        return;
                    }
                }
            }
        }

        // A physics shot ending on ground or wall leaves its effect unless it hit terrain, then is
        // removed.
        if (params[2] != 0
                && (Character.onGround || Character.wallHit)
                && action != 21 && !Game.isFlagSet((byte) 4)) {
            if (!Character.hitTerrain) {
                if (action == 27) {
                    spreadStatus(2, statusChance(2), statusPower(2), statusTime(2));
                } else if (action == 29) {
                    spreadStatus(4, statusChance(4), statusPower(4), statusTime(4));
                } else {
                    Character effect;
                    if ((effect = spawnEffect(params[7], posX, posY)) != null && params[4] == 1) {
                        effect.params[1] = params[1];
                    }
                }
            }

            setActive(false);
            return;
        }
        // Any shot still alive is removed 20 pixels off view or on terrain.
        if (!isOffscreen(20, 20) && !Character.hitTerrain) {
            return;
        }
        setActive(false);
    }

    /**
     * Class 60 handles coins and rewards: placed ones decode their props once, spawned ones carry
     * values from spawnDrop, and all bounce or settle, expire if spawned, and pay out on touch.
     */
    private void updatePickup() {
        if (hasFlag(1074266112)) {
            // Placed pickups decode prop 16398 with the same ranges as spawnDrop. Coin
            // actions 6 to 11 take their value from COIN_VALUES.
            if (actorId >= 0) {
                if (action >= 6 && action <= 11) {
                    params[MONEY_SLOT] = COIN_VALUES[action - 6];
                } else if (getProp(16398) >= 0) {
                    // 400 and up is an entry of the collection (Game.collected).
                    if (getProp(16398) >= 400) {
                        params[VALUE_SLOT] = getProp(16398) - 400;
                        params[KIND_SLOT] = 5;
                    } else if (getProp(16398) >= 300) {
                        params[VALUE_SLOT] = getProp(16398) - 300;
                        params[KIND_SLOT] = 4;
                    } else if (getProp(16398) >= 200) {
                        params[VALUE_SLOT] = getProp(16398) - 200;
                        params[KIND_SLOT] = 3;
                    } else if (getProp(16398) >= 100) {
                        params[VALUE_SLOT] = getProp(16398) - 100;
                        params[KIND_SLOT] = 1;
                    } else if ((item = GameData.createItem(getProp(16399), getProp(16398), true)) != null) {
                        params[KIND_SLOT] = 2;
                    }
                }
            }

            clearFlag(1074266112);
        }

        // Without flag -2147483640 the pickup stays inert.
        if (!hasFlag(-2147483640)) {
            return;
        }

        // Action 12 is the collect animation; when it ends a placed pickup is marked gone in prop
        // 2, as die does, and the pickup is removed.
        if (action == 12) {
            if (hasFlag(1140850688)) {
                if (actorId >= 0) {
                    setProp((short) 2, getProp(2) | 0x80);
                }
                setActive(false);
            }
            return;
        }
        ++timer;
        // Speed before physics is kept, because physics may zero it on landing.
        int previousVelY = velY;
        applyPhysics();
        Player player = Game.player;
        if (params[KIND_SLOT] == 0) {
            setFlag(-2147483392);
            // Spawned coins expire after SHORT_LIFETIME ticks.
            if (timer >= SHORT_LIFETIME && actorId < 0) {
                setActive(false);
                return;
            }

            // Blinking is turned on once, 40 ticks before expiry; paint decrements blinkTicks.
            if (blinkTicks == 0 && timer >= SHORT_LIFETIME - 40) {
                blinkTicks = 1000;
            }

            if (Character.onGround) {
                // Landing rebounds at two thirds of the fall speed: 1536 becomes -1024, then
                // smaller hops, and a hop of 256 or less (1 pixel) stops.
                velY = -(previousVelY / 3) * 2;
                velX = velX / 3 * 2;
                if (Math.abs(velY) <= 256) {
                    velY = 0;
                }
            }

            if (hasFlag(1074790400)) {
                // A hit from a player shot upgrades coin actions 6, 7, 9 and 10 by one, updates
                // the value and throws the coin up and forward, falling back with the gravity of
                // spawned coins (a placed coin has none yet).
                if (action == 6 || action == 7 || action == 9 || action == 10) {
                    clearFlag(1090519040);
                    setAction(action + 1);
                    params[MONEY_SLOT] = COIN_VALUES[action - 6];
                }

                velY = MathUtil.random(-15, -12) << 8;
                velX = facing() * 3 << 8;
                accY = 512;
                clearFlag(1074790400);
            }
        } else {
            // Rewards last LONG_LIFETIME and stop dead on landing.
            if (timer >= LONG_LIFETIME && actorId < 0) {
                setActive(false);
                return;
            }

            if (blinkTicks == 0 && timer >= LONG_LIFETIME - 40) {
                blinkTicks = 1000;
            }

            if (Character.onGround) {
                accX = 0;
                velX = 0;
                accY = 0;
                velY = 0;
            }
        }

        // DONE_SLOT clears only when the player steps off, so a pickup is offered once per
        // contact.
        if (!overlaps(player)) {
            if (params[DONE_SLOT] == 1) {
                params[DONE_SLOT] = 0;
            }
            return;
        }
        if (params[DONE_SLOT] == 1) {
            return;
        }
        // Each payout uses the top centre of the player's rect 1 as the place for its floating
        // text.
        player.getRect(1, Character.tmpRect);
        switch (params[KIND_SLOT]) {
            case 0:
                // Each add call returns whether it took the reward; only then does the pickup play
                // action 12.
                if (player.addMoney(params[MONEY_SLOT], true,
                        (Character.tmpRect[0] + Character.tmpRect[2]) / 2, Character.tmpRect[1])) {
                    setAction(12);
                }
                break;
            case 1:
                if (player.addPouch(params[VALUE_SLOT], 1, true,
                        (Character.tmpRect[0] + Character.tmpRect[2]) / 2, Character.tmpRect[1])) {
                    setAction(12);
                }
                break;
            case 2:
                if (player.addEquip(item, true,
                        (Character.tmpRect[0] + Character.tmpRect[2]) / 2, Character.tmpRect[1])) {
                    setAction(12);
                }
                break;
            case 3:
                if (player.addKey(params[VALUE_SLOT], 1, true,
                        (Character.tmpRect[0] + Character.tmpRect[2]) / 2, Character.tmpRect[1])) {
                    setAction(12);
                }
                break;
            case 4:
                if (player.addSack(params[VALUE_SLOT], 1, true,
                        (Character.tmpRect[0] + Character.tmpRect[2]) / 2, Character.tmpRect[1])) {
                    setAction(12);
                }
                break;
            case 5:
                // Collection entries are counted directly and always taken.
                Game.collected[params[VALUE_SLOT]]++;
                setAction(12);
                break;
            default:
                break;
        }

        // Set even when the player could not take the reward, so a refusal is retried only after
        // stepping off and back on.
        if (params[DONE_SLOT] == 0) {
            params[DONE_SLOT] = 1;
        }
    }

    /**
     * Class 63, on each frame where rect 2 has area, dismisses the current companion for a
     * negative id or unlocks and spawns the given one; it is removed when the animation ends.
     */
    private void updatePetJoin() {
        getRect(2, Character.tmpRect);
        if (Character.tmpRect[0] != Character.tmpRect[2] && Character.tmpRect[1] != Character.tmpRect[3]) {
            if (params[PET_ID_SLOT] < 0) {
                if (Game.player.currentPet != null) {
                    Game.player.dismissPet();
                }
            } else {
                Player.unlockPet(params[PET_ID_SLOT]);
                Game.player.spawnPet(params[PET_ID_SLOT], true, false);
            }
        }
        if (hasFlag(1140850688)) {
            setActive(false);
        }
    }

    /**
     * Tries one melee strike on the player. setSwingHit is reset each call, and a strike lands
     * only on an attack frame whose hitbox touches the target.
     */
    private void meleeHit(Player target) {
        setSwingHit(false);
        if (isAttackFrame() && attackHits(target)) {
            target.setFlag(1082130432);
            dealDamage(target, false);
            onHitDealt();
            // With stats[18] above 0, a landed strike also rolls to apply status 8, using the
            // percentage in the first entry of GameData.statusInfo(8, stats[19]).
            if (stats[18] <= 0) {
                return;
            }

            int chance = GameData.statusInfo(8, stats[19])[0];
            if (MathUtil.random(0, 100) < chance) {
                target.applyStatus(8, statusChance(8), statusPower(8));
            }
        }

    }

    /**
     * True when the player is on the given side (or level with it), the gap between box centres is
     * under range vertically and under 255 pixels horizontally, this actor's rect is within 10
     * pixels of the view, and a line of sight is clear.
     */
    private boolean isTargetAhead(int direction, int range) {
        int selfX = posX >> 8;
        int selfY = posY >> 8;
        getRect(1, Character.tmpRect);
        Character player = Game.player;
        int playerX = player.posX >> 8;
        int playerY = player.posY >> 8;
        player.getRect(1, Character.tmpRect2);
        // A player 30 pixels to the right with a direction of 1 gives 30 >= 0, so the side test
        // passes; a direction of 0 passes either side.
        if ((playerX - selfX) * direction >= 0
                && Math.abs((Character.tmpRect[3] + Character.tmpRect[1]) / 2 -
                (Character.tmpRect2[3] + Character.tmpRect2[1]) / 2) < range) {
            if (Math.abs(playerX - selfX) < 255
                    && Character.tmpRect[2] > Game.viewRect[0] - 10
                    && Character.tmpRect[0] < Game.viewRect[2] + 10) {
                // Sight is traced from this actor's top to the player's bottom and top box edges;
                // either line being clear is enough.
                if (!Character.lineClear(selfX, selfY + box[1], playerX, playerY + player.box[3])
                        && !Character.lineClear(selfX, selfY + box[1], playerX, playerY + player.box[1])) {
                    return false;
                }

                return true;
            }

            return false;
        }
        return false;
    }

    /**
     * Same test as isTargetAhead without the view check, with a 240-pixel horizontal limit.
     */
    private boolean isTargetNear(int direction, int range) {
        int selfX = posX >> 8;
        int selfY = posY >> 8;
        getRect(1, Character.tmpRect);
        Character player = Game.player;
        int playerX = player.posX >> 8;
        int playerY = player.posY >> 8;
        player.getRect(1, Character.tmpRect2);
        if ((playerX - selfX) * direction >= 0
                && Math.abs((Character.tmpRect[3] + Character.tmpRect[1]) / 2 -
                (Character.tmpRect2[3] + Character.tmpRect2[1]) / 2) < range) {
            if (Math.abs(playerX - selfX) >= 240) {
                return false;
            }
            if (!Character.lineClear(selfX, selfY + box[1], playerX, playerY + player.box[3])
                    && !Character.lineClear(selfX, selfY + box[1], playerX, playerY + player.box[1])) {
                return false;
            }

            return true;
        }
        return false;
    }

    /**
     * Registers this actor as the player's nearest enemy on the left or right, keeping the current
     * entry when it is at least as close.
     */
    private void claimPlatform() {
        Player player = Game.player;
        // Adding the box edges and shifting by 7 gives box centres in fixed point, which decide
        // the side.
        boolean onLeft = posX + (box[2] + box[0] << 7)
                < player.posX + (player.box[2] + player.box[0] << 7);
        Character current;
        if (onLeft) {
            current = player.leftTarget;
        } else {
            current = player.rightTarget;
        }

        // Distances are measured between positions, not box centres. The stored targets are only
        // replaced here, never cleared.
        if (current != null && MathUtil.distance(player.posX - current.posX, player.posY - current.posY)
                <= MathUtil.distance(player.posX - posX, player.posY - posY)) {
            return;
        }

        if (onLeft) {
            player.leftTarget = this;
            return;
        }
        player.rightTarget = this;
    }

    /**
     * The companion drinks potion index from the hero's pouch, with the effects of Player.useItem
     * minus the hero's immunity flags and texts: cures, heals, the attack and defence buffs in
     * buffTimers[1] and [2], regeneration in buffTimers[0], and a level.
     */
    public final void useItem(int index) {
        if (Game.player.pouch[index] <= 0) {
            return;
        }
        Game.player.addPouch(index, -1, false, 0, 0);
        short[] itemInfo = GameData.ITEM_INFO[index];
        // Indices 0 to 3 cure: 3 clears all nine statuses, 0 clears status 8, and 1 and 2 clear
        // statuses 5 and 6.
        if (index <= 3) {
            for (int buff = 0; buff < 9; buff++) {
                if (index == 3 || buff == (index == 0 ? 8 : index + 4)) {
                    clearStatus(buff);
                }
            }
        } else if (index <= 6) {
            // Heals a percentage of maximum health: 30 on a 200 maximum gives 60.
            addHp(stats[1] * itemInfo[1] / 100, 0);
        } else if (index <= 8) {
            // Indices 7 and 8 raise stats[5] or stats[20] by half. The bonus is added only when
            // the buff is not running, so repeat use refreshes the 750 ticks without stacking.
            int stat = index == 7 ? 5 : 20;
            if (buffTimers[index - 6] <= 0) {
                buffValues[index - 6] = stats[stat] / 2;
                stats[stat] += buffValues[index - 6];
            }
            buffTimers[index - 6] = 750;
        } else if (index <= 14) {
            // Indices 9 to 14 start 125 ticks of regeneration at the item's value.
            buffTimers[0] = 125;
            buffValues[0] = itemInfo[1];
        } else if (index == 15) {
            // Index 15 raises the level by one; the potion is taken from the pouch whatever the
            // index.
            addLevel(stats[4] + 1, false);
        }
    }

    /**
     * Draws the sprite at its screen position, then the health bar, interaction icon, statuses,
     * hits, damage numbers, death frame and status icon. A negative spriteId draws nothing.
     */
    public final void paint(Graphics graphics) {
        if (spriteId < 0) {
            return;
        }
        SpriteSet sprite = Game.tiles[spriteId];
        int screenX = (posX >> 8) - Game.viewX;
        int screenY = (posY >> 8) - Game.viewY;
        // While blinkTicks is above 0, each paint decrements it and draws only on even values, so
        // the sprite shows every other frame.
        if ((blinkTicks <= 0 || --blinkTicks % 2 == 0) && !dead) {
            sprite.drawParts(graphics, action, frame, screenX, screenY, hasFlag(-2147483647));
        }

        drawHealth(graphics);
        getRect(1, Character.tmpRect);
        drawInteractIcon(graphics, screenX + box[8] + 8 * facing(), screenY + box[1] - 15);
        // The frame box replaces rect 1 in tmpRect, so damage numbers and the status icon sit
        // relative to the current frame's top.
        getFrameBox(1, Character.tmpRect);
        drawStatusEffects(graphics);
        drawHitEffects(graphics);
        drawDamageNumbers(graphics, screenX, screenY + Character.tmpRect[1] - 5);
        drawDeathEffect(graphics, screenX, screenY);
        drawStatusIcon(graphics, screenX, screenY + Character.tmpRect[1] - 15);
    }

    /**
     * Draws the title and a 30-pixel health bar above kind 1 actors that are alive, while
     * Game.showHud is on.
     */
    private void drawHealth(Graphics graphics) {
        getRect(1, Character.tmpRect);
        if (Game.showHud && isKind(1) && !dead && stats[0] > 0 && stats[1] > 0) {
            Game.screenGraphics.setColor(3858496);
            MathUtil.drawText(graphics, title, (Character.tmpRect[0] + Character.tmpRect[2]) / 2 - Game.viewX,
                    Character.tmpRect[1] - 15 - Game.viewY, 33, 16318464, 0);
            graphics.setColor(0);
            int barX = (Character.tmpRect[0] + Character.tmpRect[2]) / 2 - 15 - Game.viewX;
            int barY = Character.tmpRect[1] - 12 - Game.viewY;
            graphics.drawRect(barX - 1, barY - 1, 31, 6);
            graphics.setColor(16318464);
            // Fill width is health times 30 over maximum: 45 of 120 gives 11 pixels.
            graphics.fillRect(barX, barY, stats[0] * 30 / stats[1], 5);
        }

    }

    /**
     * While status 4 is active on this actor, every third tick it applies that status, at 80 times
     * its level and for its time, to each live, flagged, vulnerable enemy that overlaps it.
     */
    private void updateAura() {
        if (!buffActive[4]) {
            auraTicks = 0;
            return;
        }
        // The counter restarts whenever the buff ends, so the first pulse comes on the third tick
        // after it begins.
        if (++auraTicks % 3 != 0) {
            return;
        }

        for (int index = Game.headIndex; index != -1; index = Game.nextLinks[index]) {
            Character target = Game.actors[index];
            if ((Game.classFlags[target.classId] & 1) != 0
                    && target.stats[0] > 0 && target.hasFlag(-2147483640) && target != this && target.overlaps(this)
                    && target.isVulnerable()) {
                target.applyStatus(4, buffLevel[4] * 80, buffTime[4]);
            }
        }
    }

    /**
     * Returns six stats for the actor's class at level stats[4], each base plus step times level
     * minus one, or null for unlisted classes or a level of 0 or less.
     */
    private short[] getStats() {
        short[] values = new short[6];
        int row = 0;

        int index;
        for (index = 0; index < STAT_CLASS_IDS.length; index++) {
            if (classId == STAT_CLASS_IDS[index]) {
                row = index;
                break;
            }
        }

        if (index >= STAT_CLASS_IDS.length) {
            return null;
        } else if (stats[4] <= 0) {
            return null;
        } else {
            // Class 5 uses row 3; at level 10 its first stat is 500 + 80 * 9 = 1220 and its second
            // 30 + 1 * 9 = 39. Results are cast to short.
            for (int column = 0; column < LEVEL_TABLE[row].length; column += 2) {
                values[column / 2] = (short) (LEVEL_TABLE[row][column]
                        + LEVEL_TABLE[row][column + 1] * (stats[4] - 1));
            }

            return values;
        }
    }

    /**
     * Builds the displayed name: the first active status prefix, then the class name, or an empty
     * string for unlisted classes.
     */
    private String buildTitle() {
        String prefix = "";

        for (int index = 10; index <= 18; index++) {
            if (stats[index] > 0) {
                prefix = STATE_NAMES[index - 10];
                break;
            }
        }

        int row = 0;

        int index;
        for (index = 0; index < STAT_CLASS_IDS.length; index++) {
            if (classId == STAT_CLASS_IDS[index]) {
                row = index;
                break;
            }
        }

        if (index >= STAT_CLASS_IDS.length) {
            return "";
        } else {
            return new StringBuffer().append(prefix).append(MONSTER_NAMES[row]).toString();
        }
    }

    /**
     * Returns Character.savedPropIds and the single value 29.
     */
    public static byte[][] getTileData() {
        return new byte[][]{Character.savedPropIds, {29}};
    }

    /**
     * For classes 5, 11, 15, 8, 16 and 91 off the ground, any speed under 5 pixels per tick,
     * including upward speed, is raised to 5 with gravity 3. Any actor falling into water is
     * killed, and the method returns true only in that case.
     */
    private boolean clampFallSpeed() {
        if ((classId == 5
                || classId == 11 || classId == 15 || classId == 8 || classId == 16 || classId == 91)
                && !Character.onGround && velY < 1280) {
            velY = 1280;
            accY = 768;
        }

        if (velY >= 0 && Character.hasWater && posY >= Character.waterLevel) {
            dead = true;
            stats[0] = 0;
            accY = 0;
            velY = 0;
            return true;
        } else {
            return false;
        }
    }

    /**
     * Plays the shared death frame while dead; once drawPublicFrame returns true, dead is cleared
     * and flag 1073872896 lets update remove the actor.
     */
    private void drawDeathEffect(Graphics graphics, int x, int y) {
        if (dead && Game.drawPublicFrame(graphics, 18, x, y, facing() == 1)) {
            setFlag(1073872896);
            dead = false;
        }
    }

    /**
     * stats[29] of 1 draws shared frame 11 and 99 draws frame 13.
     */
    private void drawStatusIcon(Graphics graphics, int x, int y) {
        if (stats[29] == 1) {
            Game.drawPublicFrame(graphics, 11, x, y, facing() == 1);
            return;
        }
        if (stats[29] == 99) {
            Game.drawPublicFrame(graphics, 13, x, y, facing() == 1);
        }
    }

    /**
     * Classes 65 and 80 to 86 keep flag 1074003968 on only while the player is in range, which
     * drawInteractIcon shows.
     */
    private void updateInteractPrompt() {
        setFlag(-2147483392);

        if (inRange(Game.player)) {
            setFlag(1074003968);
            return;
        }
        clearFlag(1074003968);
    }

    /**
     * The icon is drawn only during game state 4.
     */
    private void drawInteractIcon(Graphics graphics, int x, int y) {
        if (hasFlag(1074003968) && Game.gameState == 4) {
            Game.drawPublicFrame(graphics, 15, x, y, facing() == 1);
        }
    }
}
