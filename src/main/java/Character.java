import javax.microedition.lcdui.Graphics;

/**
 * Base of every actor in Game.actors: the player, monsters, NPCs, pickups, shots and effects. It
 * holds the pool life cycle, the two flag words, the level-data properties, the animation with its
 * boxes, the physics against TileMap, combat with statuses and buffs, and the floating texts.
 *
 * Positions and velocities are 24.8 fixed point; the position is the feet (bottom centre). The
 * body box (row 1) and attack box (row 2) of the current frame come from
 * SpriteSet.getScratchRow as {left, top, right, bottom} pixels relative to the feet, facing right;
 * they are mirrored when facing left and cached in box[0..3] and box[4..7], box[8] being the body
 * centre x.
 *
 * Rules:
 * - Motion: while word-B bit 0x01000000 is set (setPhase sets it), setAction loads velX, velY,
 *   accX and accY from the sprite's extraData, whose 5-byte entries are {action, velX, velY, accX,
 *   accY}, signed, in 1/8 pixel (velX and accX are mirrored by facing, and a turn reverses them); an
 *   action without an entry sets them to 0. There is no other gravity: falling and jumping take accY
 *   from their entries.
 * - Physics: tile 1 blocks from every side, 10 likewise and hurts, 17 holds a body falling onto it
 *   (not while climbingDown, which ends on landing), 2 is water. With word-B bit 0x1 set and velY
 *   0 the feet stick to ground up to 8 pixels below.
 * - Damage: attack stats[5] minus the target's defence stats[20], at least 1, doubled on a
 *   critical hit (chance stats[21] in 100). Statuses only count down here; their effects are read
 *   by the code that tests buffActive.
 * - Levels: each level adds 30 to max hp, 3 to attack and 2 to defence and refills hp; stats[8]
 *   is the experience for the next level (100 * level), stats[7] the experience gathered.
 * - Level-data record words: 0 class, 1 script group (-1 none), 2 status word, 3 action,
 *   7 facing (below 0 = left), 8 and 9 position in pixels, 10..13 range rect in world pixels.
 * - Key frames of a sequence (Game.byteGrid, 9 bytes each): {step, action, direction code,
 *   x (2 bytes), y (2 bytes), 0, 0}; direction code 1 faces left, anything else right.
 */
public class Character {

    /**
     * Scratch rects: tmpRect and tmpRect2 for Monster, hitBox and frameBox for Player, scratchRect
     * for Game's scripts; the physics and overlap tests use their own.
     */
    public static short[] tmpRect = new short[4];
    public static short[] tmpRect2 = new short[4];
    public static short[] hitBox = new short[4];
    public static short[] frameBox = new short[4];
    public static short[] scratchRect = new short[4];
    private static short[] rectA = new short[4];
    private static short[] rectB = new short[4];

    /** Property ids saved per actor by Game.saveGlobalActors: status, x, y, facing, action. */
    public static byte[] savedPropIds = {2, 8, 9, 7, 3};
    /** Actors still walking a scripted moveTo that the script waits for. */
    public static int busyCount;
    public static int difficulty;

    // Results of the latest physics call, read by the caller straight after it.
    public static boolean onGround;
    public static boolean wallHit;
    public static boolean wallAhead;
    public static boolean groundAhead;
    public static boolean groundBehind;
    public static boolean nearEdge;
    public static boolean hasWater;
    /** Pixel y of the water surface above the body centre, valid while hasWater. */
    public static int waterLevel;
    public static boolean hitTerrain;
    public static boolean outOfMap;
    public static boolean hazardTouched;
    public static boolean dragBlocked;
    public static boolean grabAhead;
    /** Fixed-point x of the near edge of the ledge found by grabAhead. */
    public static int grabX;

    // Floating texts: text, and per entry {x, y, colour, outline, ticks left}.
    private static String[] floatTexts = new String[8];
    private static int[] floatData = new int[8 * 5];

    public int posX;
    public int posY;
    public int velX;
    public int velY;
    public int accX;
    public int accY;
    /** A push in fixed point that the next move adds once. */
    public int knockbackX;
    private int lastY;

    public short[] stats = new short[30];
    public int[] params = new int[8];
    public int classId;
    /** Record index in the level data; below 0 for spawned actors. */
    public int actorId = -1;
    public short poolIndex;
    public int ownerIndex = -1;
    public int spriteId = -1;
    public int scriptId = -1;
    public String title;
    public GameData item;
    public Character relativeMisc;

    public int action;
    public int frame;
    private short[] frameTick = new short[2];
    public int state;
    private int stateTicks;
    /** Ticks in the current state, counted by the subclass; setPhase starts it again at 0. */
    public int timer;
    /** Word B: runtime flags, selected by prefix 0x40000000. */
    public int flags;
    /** Word A: persistent flags (property 2), selected by prefix 0x80000000 or no prefix. */
    public int status;
    public int cameraMode = 1545;
    public int cameraOverride;
    public int depth;
    public int hurtTimer;
    public int blinkTicks;
    public int lifeTime;
    public int attackSerial;
    public int face;
    public short[] box = new short[9];
    public short[] drawFlags;

    public boolean airborne;
    public boolean inWater;
    public boolean submerged;
    public boolean onPlatform;
    public boolean diving;
    public boolean waterMoving;
    public boolean waterStanding;
    public boolean climbingDown;

    public int[] buffTimers = new int[7];
    public int[] buffValues = new int[7];
    public boolean[] buffActive = new boolean[9];
    public int[] buffLevel = new int[9];
    public int[] buffTime = new int[9];
    private boolean swingHit;
    private int bonusStatus;
    private int bonusLevel;
    private int shownDamage;
    private int shownType;
    private int shownTicks;

    public byte[] currentScript;
    public byte[][] scriptCodes;
    public byte[][] scriptMeta;
    public short scriptIndex;
    public int scriptPos;
    public boolean scriptStarted;
    public Object targets;
    public int seqIndex = -1;
    public int seqStep;

    private int moveX;
    private int moveY;
    private int moveSpeed;
    private boolean moveWait;

    // ---------------------------------------------------------------- pool and life cycle

    /**
     * Takes a free pool entry for a spawned actor of class p_class at the fixed-point position and
     * shows it; null when the pool is full.
     */
    public static Character spawn(int p_class, int p_action, int p_x, int p_y, boolean p_left) {
        Character c = Game.spawnActor(-1, false);
        if (c != null) {
            c.classId = p_class;
            c.reset();
            c.posX = p_x;
            c.posY = p_y;
            c.setFacing(p_left ? -1 : 1);
            c.setAction(p_action);
            c.setFlag(0x80000008);
            // Shots spawned in one tick are one attack: Monster hits a target once per serial.
            c.attackSerial = Game.frameCounter;
        }
        return c;
    }

    /** Called by Game.spawnActor; a placed actor (slot >= 0) takes its class from its record. */
    public boolean activate(short p_pool, int p_slot, boolean p_reset) {
        poolIndex = p_pool;
        actorId = p_slot;
        if (p_slot >= 0) {
            // A record marked gone (status bit 0x80: killed or collected) is not brought back.
            if ((getProp(2) & 0x80) != 0) {
                return false;
            }
            classId = getProp(0);
        }
        if (p_reset) {
            reset();
        }
        return true;
    }

    public boolean deactivate() {
        return true;
    }

    /** Shows the actor and makes it hittable. */
    public void activate() {
        setFlag(0x80000008);
    }

    /** false releases the pool entry. */
    public void setActive(boolean p_on) {
        if (p_on) {
            activate();
        } else {
            Game.releaseActor(poolIndex);
        }
    }

    /** A hero set up at 0 hp (from a save written while he was hit) dies, as clearState keeps it. */
    public void init() {
        keepDeath();
    }

    /** Sets the actor up from its record (placed) or blank (spawned), with the setup flag. */
    public void reset() {
        stop();
        knockbackX = 0;
        timer = 0;
        state = 0;
        stateTicks = 0;
        flags = 0;
        hurtTimer = 0;
        blinkTicks = 0;
        lifeTime = 0;
        depth = 0;
        relativeMisc = null;
        seqIndex = -1;
        moveSpeed = 0;
        scriptCodes = null;
        scriptMeta = null;
        scriptIndex = 0;
        scriptStarted = false;
        spriteId = Game.classSpriteIds[classId];
        status = 0;
        scriptId = -1;
        if (actorId >= 0) {
            status = getProp(2);
            posX = getProp(8) << 8;
            posY = getProp(9) << 8;
            scriptId = getProp(1);
            action = getProp(3);
            setFacing(getProp(7));
        }
        Game.loadActorScripts(this);
        setFlag(0x40080000);
        setAction(action);
    }

    /** Effect actor (class 53) playing action p_kind at the fixed-point point, facing as I do. */
    public Character spawnEffect(int p_kind, int p_x, int p_y) {
        return spawn(53, p_kind, p_x, p_y, facing() == -1);
    }

    /** Setup of an actor that Game.spawnActor activated without reset. */
    public void spawn() {
        reset();
        init();
    }

    public void update() {
    }

    public void paint(Graphics p_g) {
    }

    /** Every tick before update: the scripted walk and the life time. */
    public void preUpdate() {
        if (moveSpeed > 0) {
            posX = stepTo(posX, moveX);
            posY = stepTo(posY, moveY);
            if (posX == moveX && posY == moveY) {
                moveSpeed = 0;
                if (moveWait) {
                    busyCount--;
                }
            }
        }
        if (lifeTime > 0 && --lifeTime == 0) {
            setFlag(0x40020000);
        }
    }

    private int stepTo(int p_from, int p_to) {
        int step = moveSpeed << 8;
        if (Math.abs(p_to - p_from) <= step) {
            return p_to;
        }
        return p_to > p_from ? p_from + step : p_from - step;
    }

    /** Starts this actor's first script whose trigger and conditions pass. */
    public void act() {
        if (scriptCodes != null && !scriptStarted) {
            Game.startTriggeredScript(this);
        }
    }

    /** Makes me (class 39) the camera of the sequence that lists my record; Game plays it in state 14. */
    public void playSequence() {
        Game.currentObject = this;
        Game.currentSceneId = actorId;
        Game.activeSeq = Game.findTypeSlot(actorId);
    }

    /** Applies the key frames of the running sequence up to its current step. */
    public void scriptUpdate() {
        byte[] k = Game.byteGrid[Game.activeSeq][seqIndex];
        int o;
        while ((o = seqStep * 9) < k.length && (k[o] & 0xFF) <= Game.cachedSceneB) {
            setPos((short) (k[o + 3] << 8 | k[o + 4] & 0xFF), (short) (k[o + 5] << 8 | k[o + 6] & 0xFF));
            setFacing(dirToFacing(k[o + 2]));
            if (action != k[o + 1]) {
                setAction(k[o + 1]);
            }
            seqStep++;
        }
        tickTimers();
    }

    /** Scripted walk at p_speed pixels per tick; with p_wait the script waits for it. */
    public void moveTo(int p_x, int p_y, int p_speed, boolean p_wait) {
        moveX = p_x;
        moveY = p_y;
        moveSpeed = p_speed;
        moveWait = p_wait;
        if (p_speed <= 0) {
            posX = p_x;
            posY = p_y;
        } else if (p_wait) {
            busyCount++;
        }
        if (p_x != posX) {
            setFacing(p_x - posX);
        }
    }

    public void setPos(short p_x, short p_y) {
        posX = p_x << 8;
        posY = p_y << 8;
    }

    /** Puts the actor at pixel (p_x, p_y) afresh: the next floor sweep starts there. */
    public void placeAt(int p_x, int p_y) {
        setPos((short) p_x, (short) p_y);
        initPhysics();
    }

    public void stop() {
        velX = 0;
        velY = 0;
        accX = 0;
        accY = 0;
    }

    /**
     * Drops motion, the runtime flags but 0x01000001, and any held box. A fighter at 0 hp keeps
     * (or gets again) the hit flag 0x40100000, so that its death is not lost.
     */
    public void clearState() {
        stop();
        flags &= 0x01000001;
        relativeMisc = null;
        keepDeath();
    }

    private void keepDeath() {
        if (stats[0] <= 0 && stats[1] > 0) {
            setFlag(0x40100000);
        }
    }

    public boolean setPhase(int p_state) {
        state = p_state;
        stateTicks = 0;
        timer = 0;
        setFlag(0x41000000);
        return true;
    }

    public void setFace(int p_face) {
        face = p_face;
    }

    /** Direction code of scripts and key frames to a setFacing argument: 1 is left. */
    public static int dirToFacing(int p_code) {
        return p_code == 1 ? -1 : 1;
    }

    /** The pool entry of record p_id, activated when asked and not active yet. */
    public static Character findActor(int p_id, boolean p_activate) {
        if (Game.actorSlots[p_id] < 0 && !p_activate) {
            return null;
        }
        return Game.activateActor(p_id);
    }

    // ---------------------------------------------------------------- flags and properties

    public boolean hasFlag(int p_flag) {
        int m = p_flag & 0x3FFFFFFF;
        return (((p_flag & 0x40000000) != 0 ? flags : status) & m) == m;
    }

    public void setFlag(int p_flag) {
        if ((p_flag & 0x40000000) != 0) {
            flags |= p_flag & 0x3FFFFFFF;
        } else {
            status |= p_flag & 0x3FFFFFFF;
        }
    }

    public void clearFlag(int p_flag) {
        if ((p_flag & 0x40000000) != 0) {
            flags &= ~(p_flag & 0x3FFFFFFF);
        } else {
            status &= ~(p_flag & 0x3FFFFFFF);
        }
    }

    /** Word p_id (0x4000 | n also means word n) of this actor's record. */
    public short getProp(int p_id) {
        return Game.actorRect2[Game.actorOffsets[actorId] + (p_id & 0x3FFF)];
    }

    /** Sets word p_id of this actor's record; a spawned actor (companion, shot) has none. */
    public void setProp(short p_id, int p_value) {
        if (actorId >= 0) {
            storeValue(actorId, p_id, p_value);
        }
    }

    public static void storeValue(int p_slot, short p_id, int p_value) {
        Game.actorRect2[Game.actorOffsets[p_slot] + p_id] = (short) p_value;
    }

    /** Fills p_r with record p_slot's range rect (world pixels) and returns it. */
    public static short[] getRangeRect(int p_slot, short[] p_r) {
        System.arraycopy(Game.actorRect2, Game.actorOffsets[p_slot] + 10, p_r, 0, 4);
        return p_r;
    }

    /** Bit p_kind of the class table: 1 fights (stats, exp, drops), 2 runs physics. */
    public boolean isKind(int p_kind) {
        return (Game.classFlags[classId] & p_kind) != 0;
    }

    // ---------------------------------------------------------------- animation and facing

    public void setAction(int p_action) {
        action = p_action;
        frame = 0;
        frameTick[1] = 0;
        swingHit = false;
        clearFlag(0x44000000);
        syncState();
        if (hasFlag(0x41000000) && spriteId >= 0) {
            stop();
            byte[] m = Game.tiles[spriteId].extraData;
            for (int i = 0; i + 4 < m.length; i += 5) {
                if ((m[i] & 0xFF) == p_action) {
                    velX = facing() * m[i + 1] << 5;
                    velY = m[i + 2] << 5;
                    accX = facing() * m[i + 3] << 5;
                    accY = m[i + 4] << 5;
                }
            }
        }
    }

    /** setAction, keeping box[p_x] (x) and box[p_y] (y) where they were; -1 keeps nothing. */
    public void playAnim(int p_action, int p_x, int p_y) {
        int x = p_x >= 0 ? box[p_x] : 0;
        int y = p_y >= 0 ? box[p_y] : 0;
        setAction(p_action);
        if (p_x >= 0) {
            posX += x - box[p_x] << 8;
        }
        if (p_y >= 0) {
            posY += y - box[p_y] << 8;
        }
    }

    public void setFrame(int p_frame) {
        frame = p_frame;
        frameTick[1] = 0;
        syncState();
    }

    /** Steps the animation; 0x44000000 is set when it wraps. */
    public void tickTimers() {
        stateTicks++;
        if (spriteId < 0) {
            return;
        }
        frameTick[0] = (short) frame;
        if (Game.tiles[spriteId].advanceFrame((short) action, frameTick)) {
            setFlag(0x44000000);
        }
        frame = frameTick[0];
        syncState();
    }

    /** Brings box in line with action, frame and facing. */
    public void syncState() {
        if (spriteId < 0) {
            return;
        }
        copyRow(Game.tiles[spriteId].getScratchRow((byte) 1, action, frame), 0);
        copyRow(Game.tiles[spriteId].getScratchRow((byte) 2, action, frame), 4);
        box[8] = (short) ((box[0] + box[2]) / 2);
    }

    private void copyRow(short[] p_row, int p_at) {
        box[p_at] = facing() < 0 ? (short) -p_row[2] : p_row[0];
        box[p_at + 1] = p_row[1];
        box[p_at + 2] = facing() < 0 ? (short) -p_row[0] : p_row[2];
        box[p_at + 3] = p_row[3];
    }

    /** True on the first tick of each frame. */
    public boolean isAttackFrame() {
        return frameTick[1] == 0;
    }

    /** Whether this swing already hit; true records a hit. */
    public boolean markHit(boolean p_set) {
        boolean was = swingHit;
        swingHit |= p_set;
        return was;
    }

    public void setSwingHit(boolean p_on) {
        swingHit = p_on;
    }

    public void onHitDealt() {
    }

    /** Ticks that count for the actor: none while frozen. */
    public int getTickRate() {
        return buffActive[1] ? 0 : 1;
    }

    /** Speed p_speed in pixels per tick, halved while frozen. */
    public int getSpeed(int p_speed) {
        return buffActive[1] ? p_speed / 2 : p_speed;
    }

    /** No state change for p_ticks ticks. */
    public boolean idleFor(int p_ticks) {
        return stateTicks >= p_ticks;
    }

    /** -1 facing left, 1 facing right (word-A bit 1). */
    public int facing() {
        return hasFlag(0x80000001) ? -1 : 1;
    }

    /** p_dir below 0 faces left, else right. */
    public void setFacing(int p_dir) {
        if (p_dir < 0) {
            setFlag(0x80000001);
        } else {
            clearFlag(0x80000001);
        }
        syncState();
    }

    public void turnAround() {
        setFacing(-facing());
        velX = -velX;
        accX = -accX;
    }

    public boolean isFacing(Character p_c) {
        return (p_c.posX - posX) * facing() >= 0;
    }

    public void faceTarget(Character p_c) {
        if (!isFacing(p_c)) {
            turnAround();
        }
    }

    // ---------------------------------------------------------------- boxes and queries

    /** Box p_type (1 body, 2 attack) in world pixels; type 0 is the record's range rect. */
    public void getRect(int p_type, short[] p_r) {
        if (p_type == 0) {
            getRangeRect(actorId, p_r);
            return;
        }
        getFrameBox(p_type, p_r);
        MathUtil.moveRect(p_r, posX >> 8, posY >> 8);
    }

    /** Box p_type relative to the feet, mirrored by facing. */
    public void getFrameBox(int p_type, short[] p_r) {
        System.arraycopy(box, p_type == 2 ? 4 : 0, p_r, 0, 4);
    }

    /** Bodies touch. */
    public boolean overlaps(Character p_c) {
        getRect(1, rectA);
        p_c.getRect(1, rectB);
        return MathUtil.rectsOverlap(rectA, rectB);
    }

    /** My attack box meets p_c's body. */
    public boolean attackHits(Character p_c) {
        getRect(2, rectA);
        p_c.getRect(1, rectB);
        return MathUtil.rectsOverlap(rectA, rectB);
    }

    /** p_c's body is inside my record's range rect. */
    public boolean inRange(Character p_c) {
        p_c.getRect(1, rectB);
        return MathUtil.rectsOverlap(getRangeRect(actorId, rectA), rectB);
    }

    /** The body is outside the view grown by p_mx, p_my pixels (negative shrinks it). */
    public boolean isOffscreen(int p_mx, int p_my) {
        getRect(1, rectA);
        short[] v = Game.viewRect;
        return rectA[2] < v[0] - p_mx || rectA[0] > v[2] + p_mx || rectA[3] < v[1] - p_my || rectA[1] > v[3] + p_my;
    }

    /** An active actor of class p_class touching my body on side p_dir (below 0 left). */
    public Character findBlocker(int p_dir, int p_class) {
        for (int i = Game.headIndex; i >= 0; i = Game.nextLinks[i]) {
            Character c = Game.actors[i];
            if (c != this && c.classId == p_class && overlaps(c) && (c.posX - posX) * p_dir > 0) {
                return c;
            }
        }
        return null;
    }

    /** The posX that puts my body flush against p_c's body on the side p_c is on. */
    public int blockerEdge(Character p_c) {
        p_c.getRect(1, rectB);
        return p_c.posX > posX ? rectB[0] - box[2] << 8 : rectB[2] - box[0] << 8;
    }

    /** No solid tile on the line between two pixel points (checked every 8 pixels). */
    public static boolean lineClear(int p_x1, int p_y1, int p_x2, int p_y2) {
        int n = Math.max(Math.abs(p_x2 - p_x1), Math.abs(p_y2 - p_y1)) / 8 + 1;
        for (int i = 0; i <= n; i++) {
            if (isSolid(TileMap.tileAt((p_x1 + (p_x2 - p_x1) * i / n) >> 4, (p_y1 + (p_y2 - p_y1) * i / n) >> 4))) {
                return false;
            }
        }
        return true;
    }

    // ---------------------------------------------------------------- physics

    /** Integrates velocity and knock-back, with no tile response. */
    public void move() {
        lastY = posY;
        velX += accX;
        velY += accY;
        posX += velX + knockbackX;
        posY += velY;
        knockbackX = 0;
    }

    /** Starts the floor sweep of updatePhysics from where the actor is, not where it last moved. */
    public void initPhysics() {
        lastY = posY;
    }

    public void applyPhysics() {
        move();
        updatePhysics();
    }

    private static boolean isSolid(int p_tile) {
        return p_tile == 1 || p_tile == 10;
    }

    private static boolean isGround(int p_tile) {
        return p_tile == 1 || p_tile == 10 || p_tile == 17;
    }

    /** Whether any tile in pixel columns p_l..p_r (inclusive) of row p_row is ground (p_ground) or solid. */
    private static boolean rowHas(int p_l, int p_r, int p_row, boolean p_ground) {
        for (int col = p_l >> 4; col <= p_r >> 4; col++) {
            int t = TileMap.tileAt(col, p_row);
            if (p_ground ? isGround(t) : isSolid(t)) {
                return true;
            }
        }
        return false;
    }

    /** Whether any tile in pixel rows p_t..p_b (inclusive) of the column at pixel p_x is solid. */
    private static boolean columnSolid(int p_x, int p_t, int p_b) {
        for (int row = p_t >> 4; row <= p_b >> 4; row++) {
            if (isSolid(TileMap.tileAt(p_x >> 4, row))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Resolves the last move against the tiles (ceiling, ground, walls) and leaves the probe
     * results in the static fields.
     */
    public void updatePhysics() {
        short[] r = rectA;
        getRect(1, r);
        int right = Math.max(r[0], r[2] - 1);
        // Floor and ceiling are looked for under the columns the body had before this tick's
        // step sideways, so a wall that is jumped or walked into is neither.
        int dx = velX >> 8;
        onGround = false;
        if (velY < 0) {
            if (rowHas(r[0] - dx, right - dx, r[1] >> 4, false)) {
                posY += ((r[1] >> 4) + 1 << 4) - r[1] << 8;
                velY = 0;
            }
        } else {
            int bottom = r[3] + ((flags & 0x02000001) == 1 && velY == 0 ? 8 : 0);
            for (int row = (r[3] - (posY - lastY >> 8) + 15) >> 4; row << 4 <= bottom; row++) {
                if (rowHas(r[0] - dx, right - dx, row, !climbingDown)) {
                    posY += (row << 4) - r[3] << 8;
                    velY = 0;
                    onGround = true;
                    climbingDown = false;
                    break;
                }
            }
        }
        getRect(1, r);
        wallHit = false;
        if (r[3] - 1 > r[1]) {
            if (columnSolid(r[2] - 1, r[1], r[3] - 1) && velX >= 0) {
                posX -= r[2] - (r[2] - 1 >> 4 << 4) << 8;
                wallHit = true;
            } else if (columnSolid(r[0], r[1], r[3] - 1) && velX <= 0) {
                posX += ((r[0] >> 4) + 1 << 4) - r[0] << 8;
                wallHit = true;
            }
        }
        if (wallHit) {
            velX = 0;
            getRect(1, r);
        }
        int f = facing();
        int front = f > 0 ? r[2] : r[0] - 1;
        int back = f > 0 ? r[0] - 1 : r[2];
        wallAhead = columnSolid(front, r[1], r[3] - 1);
        groundAhead = isGround(TileMap.tileAt(front >> 4, r[3] >> 4));
        groundBehind = isGround(TileMap.tileAt(back >> 4, r[3] >> 4));
        nearEdge = !isGround(TileMap.tileAt(front + f * 16 >> 4, r[3] >> 4));
        dragBlocked = columnSolid(back, r[1], r[3] - 1) || !groundBehind;
        grabAhead = isSolid(TileMap.tileAt(front >> 4, r[1] >> 4)) && !isSolid(TileMap.tileAt(front >> 4, (r[1] >> 4) - 1));
        grabX = (front >> 4) + (f > 0 ? 0 : 1) << 12;
        hazardTouched = false;
        hasWater = false;
        for (int row = r[1] >> 4; row <= r[3] >> 4; row++) {
            for (int col = r[0] >> 4; col <= right >> 4; col++) {
                int t = TileMap.tileAt(col, row);
                hazardTouched |= t == 10;
                hasWater |= t == 2 && row << 4 < r[3];
            }
        }
        if (hasWater) {
            int row = r[3] - 1 >> 4;
            while (TileMap.tileAt(box[8] + (posX >> 8) >> 4, row - 1) == 2) {
                row--;
            }
            waterLevel = row << 4;
        }
        outOfMap = r[2] < 0 || r[0] > TileMap.width || r[1] > TileMap.height;
    }

    /** Whether the feet are within the body of a lift (class 23), which then carries them. */
    public boolean onPlatform() {
        getRect(1, rectA);
        onPlatform = false;
        for (int i = Game.headIndex; i != -1; i = Game.nextLinks[i]) {
            if (Game.actors[i].classId == 23) {
                Game.actors[i].getRect(1, rectB);
                onPlatform |= rectA[0] < rectB[2] && rectA[2] > rectB[0] && rectA[3] >= rectB[1] && rectA[3] <= rectB[3];
            }
        }
        return onPlatform;
    }

    /** hitTerrain: the world rect p_r overlaps a solid tile. */
    public void collide(short[] p_r, int p_dir) {
        hitTerrain = false;
        for (int row = p_r[1] >> 4; row <= p_r[3] - 1 >> 4; row++) {
            hitTerrain |= rowHas(p_r[0], p_r[2] - 1, row, false);
        }
    }

    // ---------------------------------------------------------------- combat, statuses, levels

    /** Takes p_amount hp (p_type 1 = critical) unless dead or armoured; sets the hit flag. */
    public boolean damage(int p_amount, int p_type) {
        if (stats[0] <= 0 || hurtTimer > 0) {
            return false;
        }
        addHp(-p_amount, p_type);
        setFlag(0x40100000);
        shownDamage = p_amount;
        shownType = p_type;
        shownTicks = 15;
        return true;
    }

    /** Hits p_target with my attack; also rolls the status set by setStatBonus. */
    public void dealDamage(Character p_target, boolean p_critical) {
        int damage = Math.max(stats[5] - p_target.stats[20], 1);
        p_target.damage(p_critical ? damage * 2 : damage, p_critical ? 1 : 0);
        int[] info = GameData.statusInfo(bonusStatus, bonusLevel);
        if (bonusLevel > 0 && MathUtil.random(0, 100) < info[0]) {
            p_target.applyStatus(bonusStatus, info[2], info[1]);
        }
    }

    public boolean isCritical() {
        return MathUtil.random(0, 99) < stats[21];
    }

    public boolean isVulnerable() {
        return hurtTimer <= 0;
    }

    /** Pushes p_c 16 pixels away from me on its next move, if a hit has just hurt it. */
    public void knockBack(Character p_c) {
        if (p_c.hasFlag(0x40100000)) {
            p_c.knockbackX = (p_c.posX < posX ? -16 : 16) << 8;
        }
    }

    /** The status (element p_status, level p_level) that my hits carry; level 0 carries none. */
    public void setStatBonus(int p_status, int p_level, int p_unused) {
        bonusStatus = p_status;
        bonusLevel = p_level;
    }

    public boolean applyStatus(int p_status, int p_value, int p_time) {
        buffActive[p_status] = true;
        buffLevel[p_status] = p_value;
        buffTime[p_status] = p_time;
        return true;
    }

    public void clearStatus(int p_status) {
        buffActive[p_status] = false;
        buffLevel[p_status] = 0;
        buffTime[p_status] = 0;
    }

    /** Counts the statuses down, and levels up once the experience is reached. */
    public void tickEffects() {
        for (int i = 0; i < buffActive.length; i++) {
            if (buffActive[i] && --buffTime[i] <= 0) {
                clearStatus(i);
            }
        }
        if (stats[8] > 0 && stats[7] >= stats[8] && !isMaxLevel()) {
            stats[7] -= stats[8];
            addLevel(stats[4] + 1, false);
        }
    }

    /** Status 1; Monster.update skips tickEffects while it holds, so it counts down here. */
    public boolean isFrozen() {
        if (buffActive[1] && --buffTime[1] <= 0) {
            clearStatus(1);
        }
        return buffActive[1];
    }

    /** Gives status p_status to each fighting actor my body touches, with p_chance in 100. */
    public void spreadStatus(int p_status, int p_chance, int p_power, int p_time) {
        for (int i = Game.headIndex; i >= 0; i = Game.nextLinks[i]) {
            Character c = Game.actors[i];
            if (c != this && c.isKind(1) && c.stats[0] > 0 && c.hasFlag(0x80000008) && overlaps(c)
                    && MathUtil.random(0, 100) < p_chance) {
                c.applyStatus(p_status, p_power, p_time);
            }
        }
    }

    public int statusChance(int p_status) {
        return GameData.statusInfo(p_status, stats[19])[0];
    }

    public int statusTime(int p_status) {
        return GameData.statusInfo(p_status, stats[19])[1];
    }

    public int statusPower(int p_status) {
        return GameData.statusInfo(p_status, stats[19])[2];
    }

    /** Potion buffs: timer 0 heals buffValues[0] every 12 ticks, 1 and 2 hold attack and defence. */
    public void tickBuffs() {
        for (int i = 0; i < buffTimers.length; i++) {
            if (buffTimers[i] > 0) {
                if (i == 0 && buffTimers[i] % 12 == 0 && stats[0] > 0) {
                    addHp(buffValues[0], 0);
                }
                if (--buffTimers[i] <= 0) {
                    endBuff(i);
                }
            }
        }
    }

    public void clearBuffs() {
        for (int i = 0; i < buffTimers.length; i++) {
            if (buffTimers[i] > 0) {
                buffTimers[i] = 0;
                endBuff(i);
            }
        }
    }

    private void endBuff(int p_buff) {
        if (p_buff == 1) {
            stats[5] -= buffValues[1];
        } else if (p_buff == 2) {
            stats[20] -= buffValues[2];
        }
    }

    /** hp += p_delta, kept within 0..max hp. */
    public void addHp(int p_delta, int p_type) {
        stats[0] = (short) Math.max(0, Math.min(stats[0] + p_delta, stats[1]));
    }

    /** Raises the level to p_level (see the class comment); shown unless p_silent. */
    public void addLevel(int p_level, boolean p_silent) {
        int n = p_level - stats[4];
        stats[4] = (short) p_level;
        stats[1] += 30 * n;
        stats[5] += 3 * n;
        stats[20] += 2 * n;
        stats[0] = stats[1];
        stats[8] = (short) (100 * p_level);
        if (!p_silent) {
            getRect(1, rectA);
            showFloatText("\u5347\u7ea7", 0, 16288039, 0, (rectA[0] + rectA[2]) / 2, rectA[1]);
        }
    }

    public boolean isMaxLevel() {
        return stats[4] >= 99;
    }

    // ---------------------------------------------------------------- texts and drawing

    /** Text rising for 20 frames from world pixel (p_x, p_y); style 1 is green, 2 red. */
    public static void showFloatText(String p_text, int p_style, int p_color, int p_outline, int p_x, int p_y) {
        int k = 0;
        for (int i = 1; i < floatTexts.length; i++) {
            if (floatData[i * 5 + 4] < floatData[k * 5 + 4]) {
                k = i;
            }
        }
        floatTexts[k] = p_text;
        floatData[k * 5] = p_x;
        floatData[k * 5 + 1] = p_y;
        floatData[k * 5 + 2] = p_style == 1 ? 0x00FF00 : p_style == 2 ? 0xFF0000 : p_color;
        floatData[k * 5 + 3] = p_outline;
        floatData[k * 5 + 4] = 20;
    }

    /** Draws and ages the floating texts. */
    public static void paintEffects(Graphics p_g) {
        for (int i = 0; i < floatTexts.length; i++) {
            int[] d = floatData;
            if (d[i * 5 + 4] > 0) {
                MathUtil.drawText(p_g, floatTexts[i], d[i * 5] - Game.viewX,
                        d[i * 5 + 1] - Game.viewY - (20 - d[i * 5 + 4]), Graphics.BOTTOM | Graphics.HCENTER,
                        d[i * 5 + 2], d[i * 5 + 3]);
                d[i * 5 + 4]--;
            }
        }
    }

    /** Colour of an actor's title: a title with a status prefix is orange. */
    public static int getStatusColor(String p_name) {
        for (int i = 0; i < Monster.STATE_NAMES.length; i++) {
            if (p_name.startsWith(Monster.STATE_NAMES[i])) {
                return 16288039;
            }
        }
        return 0xFFCF5C;
    }

    /** Names of the active statuses, stacked above the body. */
    public void drawStatusEffects(Graphics p_g) {
        getRect(1, rectA);
        int y = rectA[1] - Game.viewY - 20;
        for (int i = 0; i < buffActive.length; i++) {
            if (buffActive[i]) {
                MathUtil.drawText(p_g, Monster.STATE_NAMES[i], (rectA[0] + rectA[2]) / 2 - Game.viewX, y,
                        Graphics.BOTTOM | Graphics.HCENTER, 0xFFFFFF, 0);
                y -= 14;
            }
        }
    }

    /** A white flash on the body for the frame after a hit (flag 0x40800000). */
    public void drawHitEffects(Graphics p_g) {
        if (hasFlag(0x40800000)) {
            getRect(1, rectA);
            p_g.setColor(0xFFFFFF);
            p_g.fillArc((rectA[0] + rectA[2]) / 2 - Game.viewX - 6, (rectA[1] + rectA[3]) / 2 - Game.viewY - 6, 12, 12, 0, 360);
            clearFlag(0x40800000);
        }
    }

    /** The last damage taken, rising for 15 frames from screen point (p_x, p_y). */
    public void drawDamageNumbers(Graphics p_g, int p_x, int p_y) {
        if (shownTicks > 0) {
            MathUtil.drawText(p_g, "-" + shownDamage, p_x, p_y - (15 - shownTicks),
                    Graphics.BOTTOM | Graphics.HCENTER, shownType == 1 ? 0xFFFF00 : 0xFF0000, 0);
            shownTicks--;
        }
    }
}
