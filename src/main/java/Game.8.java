/*
 * Game state, dialog handling, scene switching and scene loading share static fields, so every
 * method works on one global game state. A dialog runs in this order: initDialog reads a text and
 * its triples of control signs into the dialog fields, then updateDialog and drawChoices are
 * called each frame, and clearDialog drops the references. Before a scene switch, the states of
 * flagged actors go into a Hashtable under packed integer keys, and restoreActorStates writes them
 * back for the scene that is entered. Each scene has a pair of 64-bit masks of the animations it
 * needs. Loading compares the masks of the old and new scene, so it frees only the animations the
 * new scene lacks and reads only the ones it adds, while a background thread steps a progress
 * counter from 0 to 100.
 */
import com.nokia.mid.ui.FullCanvas;
import java.io.DataInputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Game extends FullCanvas implements Runnable {

    /**
     * Digit images are loaded under this prefix followed by their slot index, from 0 to
     * digitImages.length - 1.
     */
    private static final String NUMBER_IMAGE_PREFIX = "loading";

    public static Actor hero;
    public static int currentLevel = -1;
    public static int cellIndex = 0;
    public static long lastTime;
    public static long elapsedTime;
    public static Camera hero2;
    public static SpriteSet[] tiles;
    public static byte[] animTypes;
    public static int actorCount;
    /**
     * Per-actor data blocks: actorY[k] is where actor k's block starts in actorX, and the word at
     * offset 2 of a block holds the flags tested in saveGlobalActors.
     */
    public static short[] actorX;
    public static short[] actorY;
    public static byte[] globals;
    /**
     * Maps an actor id to its index in actors, or -1 when that actor is not active.
     */
    public static short[] actorSlots;
    /**
     * Next-index links through actors: a walk starts at headIndex and stops at the first negative
     * index.
     */
    public static int[] intTableK;
    public static int headIndex;
    public static Actor[] actors;
    /**
     * Set to 0 to 3 by enterSceneA to enterSceneD, or set directly by setMapState, before a map
     * switch.
     */
    public static byte mode;
    private static Image[] digitImages;
    public static int focusY;
    public static int viewX;
    public static int viewY;
    public static short[] hitBoxes;
    public static int hitCount;
    public static boolean dirty;
    public static int activeSeq;
    public static int cachedSceneB;
    public static int dragDX;
    public static int dragDY;
    public static short[] pathX;
    /**
     * Load progress from 0 to 100; updateLoadProgress advances it and does its heavy work at 15
     * and 60.
     */
    private static int fontSize;
    /**
     * Frame time gathered on the loading screen; it must reach 100 before that screen may close.
     */
    private static int lineGap;
    public static int animationTotal;
    /**
     * Two longs per table code, at d << 1 and (d << 1) + 1, holding the animation bits that code
     * needs.
     */
    public static long[] bitmasks;
    public static int auxCounter;
    private static final byte[][] fieldBits;
    /**
     * resetGameVars clears only the first 100 entries.
     */
    public static short[] counterValues;
    public static short[] frameSeq;
    /**
     * Records where a task was accepted, packed as (cellIndex << 10) | owner id.
     */
    public static short[] taskSources;
    /**
     * Dialog texts by index, each paired with the sign triples at the same index of extraTextRefs.
     */
    private static String[] extraTexts;
    /**
     * Triples of (character position, sign kind, argument) that mark line breaks, colour and font
     * changes, and choice boundaries within the matching text.
     */
    private static short[][] extraTextRefs;
    private static Actor owner;
    /**
     * readTableInt reads from this buffer at codePos and moves codePos past every field it reads.
     */
    private static byte[] saveBuffer;
    private static int codePos;
    private static final int[] colors;
    private static final Font[] fonts;
    private static short dialogRoleId;
    private static short dialogFaceId;
    private static short dialogX;
    private static short dialogY;
    private static short dialogFlag;
    public static Actor htmpRole;
    /**
     * The dialog text that is currently shown.
     */
    private static String saveKey;
    private static int stepCounter;
    private static short[] extras;
    /**
     * Colour that the next page of text starts with; drawTextBox begins each page with it.
     */
    private static int extraA;
    /**
     * Colour left in effect at the end of the last drawn page, so that the next page goes on in
     * the same colour.
     */
    private static int extraB;
    /**
     * Visible text window: characters from extraC up to extraD; drawTextBox pulls extraD back when
     * the box fills.
     */
    private static int extraC;
    private static int extraD;
    /**
     * Layout rows of the dialog panel; row[1] and row[2] are x and y, row[3] and row[4] are width
     * and height.
     */
    private static int[][] matrix;
    /**
     * Counts idle frames for the auto-advancing dialog kind.
     */
    private static int matrixW;
    /**
     * Number of text segments in a choice dialog; segment 0 comes before the first boundary.
     */
    private static int matrixH;
    /**
     * Selected choice; it always stays between 1 and matrixH - 1.
     */
    private static int matrixI;
    /**
     * Start offset of each segment, with the text length as a closing sentinel.
     */
    private static int[] indexList;
    /**
     * True when the first sign is kind 6; the list then also draws segment 0, though it still
     * can't be selected.
     */
    private static boolean locked;
    /**
     * Per-action frame state of the shared PUBLIC animation, made on first use with one row per
     * piece.
     */
    private static short[][] pairs;
    private static boolean armed;
    /**
     * Saved actor states: the decimal string of a packActorKey value maps to a short[] of values.
     */
    private static Hashtable cache;
    /**
     * Shake step size; setShake keeps it when it is passed 0.
     */
    private static int cacheHits;
    private static int cacheMisses;
    /**
     * Two longs per scene, in the same layout as bitmasks, for every animation that scene needs.
     */
    public static long[] timestamps;
    /**
     * Previous scene, or -1 when there is none, in which case loading treats it as needing
     * nothing.
     */
    public static int lastTimeIndex;
    public static int coinCount;
    public static int pivot;
    public static boolean[] flags;
    public static int trail;
    /**
     * The loading screen shows one of these, chosen at random into trail.
     */
    public static final String[] hints;

    private static void initDialog() {
        htmpRole = getActor(dialogFaceId);
        saveKey = extraTexts[dialogFlag];
        extras = extraTextRefs[dialogFlag];
        // Each sign takes three shorts, so this is the number of signs.
        stepCounter = extras.length / 3;
        owner.setAction(0);
        hero2.setMode(0);
        // The window first opens to the whole text; drawTextBox then cuts it down to what fits in
        // the box.
        extraC = 0;
        extraD = saveKey.length();
        // Starting colour of the text; kind 3 replaces it below.
        extraA = 5848092;
        // Kinds 0 and 1 use a plain box whose layout depends on dialogX, kind 2 builds a choice
        // list, and kind 3 uses a third panel.
        switch (dialogRoleId) {
            case 0:
            case 1:
                matrix = dialogX == 0
                        ? GameMenu.getLayoutBlock(65536)
                        : GameMenu.getLayoutBlock(65537);
                break;
            case 2:
                // Starts at 1 for segment 0, then adds one for each boundary sign of kind 0 or 6;
                // two boundaries give matrixH = 3, with items 1 and 2.
                matrixI = 1;
                matrixH = 1;
                for (int i = 0; i < stepCounter; i++) {
                    if ((extras[(i * 3) + 1] == 0) || (extras[(i * 3) + 1] == 6)) {
                        matrixH++;
                    }
                }
                // indexList[0] stays 0, so segment i always runs from indexList[i] to indexList[i
                // + 1].
                indexList = new int[matrixH + 1];
                indexList[matrixH] = saveKey.length();
                // Offsets are stored in sign order, so the sign positions must rise for the
                // substrings in drawChoices to be valid.
                for (int i = 1, j = 0; j < stepCounter; j++) {
                    if ((extras[(j * 3) + 1] == 0) || (extras[(j * 3) + 1] == 6)) {
                        indexList[i++] = extras[(j * 3) + 0];
                    }
                }
                locked = extras[1] == 6;
                int[][] layout;
                // The layout is copied into rows of its own, so moving row 0 below leaves the
                // shared layout block unchanged.
                matrix = new int[(layout = GameMenu.getLayoutBlock(65538)).length][5];
                for (int k = 0; k < layout.length; k++) {
                    System.arraycopy(
                            layout[k], 0,
                            matrix[k], 0,
                            layout[k].length);
                }
                // the choice window is moved up by one line per extra choice
                if (matrixH > 2) {
                    // With matrixH = 5 and locked false the shift is one line up, and with locked
                    // true it is two. With matrixH = 3 and locked false the factor is -1, so the
                    // window moves one line down.
                    matrix[0][2] = layout[0][2] - (FontHolder.lineHeight
                            * ((matrixH - (locked ? 0 : 1)) - 3));
                }
                break;
            case 3:
                matrix = GameMenu.getLayoutBlock(65539);
                extraA = 15574577;
                break;
        }
    }

    /**
     * Keeps the colour and window fields, since initDialog sets them again.
     */
    private static void clearDialog() {
        if (htmpRole != null) {
            htmpRole = null;
        }
        saveKey = null;
        stepCounter = 0;
        extras = null;
        matrix = null;
        indexList = null;
    }

    private static void updateDialog() {
        switch (dialogRoleId) {
            // Kind 1 advances by itself: the bit set after the idle limit is 0x4000, the same
            // value (16384) tested below.
            case 1:
                if (InputState.isPressed(16384)) {
                    matrixW = 0;
                } else {
                    // after 18 idle frames the dialog advances as if fire was pressed
                    matrixW++;
                    if (matrixW > 18) {
                        matrixW = 0;
                        InputState.idleKeys |= 0x4000;
                    }
                }
                break;
            // Key 2 moves down and key 1 moves up, with wrap-around inside 1..matrixH-1; with
            // matrixH = 4, moving down from 3 gives 1. The reset makes a single press move one
            // step only.
            case 2:
                if (InputState.isPressed(2)) {
                    matrixI++;
                    if (matrixI >= matrixH) {
                        matrixI = 1;
                    }
                    InputState.reset();
                } else if (InputState.isPressed(1)) {
                    matrixI--;
                    if (matrixI <= 0) {
                        matrixI = matrixH - 1;
                    }
                    InputState.reset();
                }
                break;
        }
        // When the whole text has been shown, the dialog ends with state 13. Otherwise the next
        // page starts where the last one stopped, the window opens to the end of the text again,
        // and the last colour carries over.
        if (InputState.isPressed(16384)) {
            if (extraD == saveKey.length()) {
                setState(13);
            } else {
                extraC = extraD;
                extraD = saveKey.length();
                extraA = extraB;
            }
            InputState.reset();
        }
    }

    /**
     * The game scene is painted first, so the panel and text are drawn over it.
     */
    private static void drawChoices(Graphics g) {
        paintGame(g);
        switch (dialogRoleId) {
            case 0:
            case 1:
                // Both branches draw the PUBLIC animation frame dialogY - 1 at the centre of row 2
                // and at most two lines of text in row 1; only the panel differs.
                if (dialogX == 0) {
                    GameMenu.drawMenuPanel(g, 65536);
                    drawPublicFrame(g, dialogY - 1,
                            matrix[2][1] + (matrix[2][3] >> 1),
                            matrix[2][2] + (matrix[2][4] >> 1),
                            false);
                    drawTextBox(g, 2, -1, matrix[1]);
                } else {
                    GameMenu.drawMenuPanel(g, 65537);
                    drawPublicFrame(g, dialogY - 1,
                            matrix[2][1] + (matrix[2][3] >> 1),
                            matrix[2][2] + (matrix[2][4] >> 1),
                            false);
                    drawTextBox(g, 2, -1, matrix[1]);
                }
                break;
            case 2:
                Font curFont = g.getFont();
                GameMenu.drawMenuPanel(g, 65538);
                // Row 0 holds the list origin and width; each further segment is drawn one line
                // lower.
                int[] row = matrix[0];
                int drawX = row[1];
                int drawY = row[2];
                int w = row[3];
                // The selected line gets a filled band, and each other line is drawn in the
                // current dialog colour.
                for (int i = (locked ? 0 : 1); i < matrixH; i++) {
                    g.setFont(FontHolder.menuFont);
                    if (matrixI == i) {
                        g.setColor(0);
                        g.fillRect(drawX, drawY, w, FontHolder.lineHeight);
                        g.setColor(-1);
                    } else {
                        g.setColor(extraA);
                    }
                    int left = i == matrixI ? 16645629 : 12566463;
                    int right = i == matrixI ? 47871 : 2258562;
                    String item = saveKey.substring(indexList[i], indexList[i + 1]);
                    // A selected item too wide for the row is drawn without a clip, so it shows in
                    // full. Other items are clipped to the row, and afterwards the clip is set
                    // back to the whole 240 x 320 screen.
                    if ((matrixI == i) && (FontHolder.textFont.stringWidth(item) >= w)) {
                        MathUtil.drawOutlinedString(g, item, drawX, drawY, 20, left, right);
                    } else {
                        g.setClip(drawX, drawY, w, FontHolder.lineHeight);
                        MathUtil.drawOutlinedString(g, item, drawX, drawY, 20, left, right);
                        g.setClip(0, 0, 240, 320);
                    }
                    drawY += FontHolder.lineHeight;
                }
                g.setFont(curFont);
                break;
            case 3:
                GameMenu.drawMenuPanel(g, 65539);
                drawTextBox(g, 2, -1, matrix[0]);
                break;
        }
    }

    /**
     * Returns true when the animation has ended, and also when it can't be drawn (negative action,
     * no index loaded, or a null sprite set), so callers treat those cases as finished.
     */
    public static boolean drawPublicFrame(Graphics g, int action, int x, int y, boolean reverse) {
        boolean end = false;
        // A negative action means no animation, and callers pass dialogY - 1, so a dialogY of 0
        // draws nothing.
        if (action < 0) {
            return true;
        }
        byte index;
        if ((index = Game.globals[64]) < 0 || index > Game.animationTotal) {
            System.out.println(">>drawPublicFrame(): \"PUBLIC\" animation wasn't loaded!");
            return true;
        }
        SpriteSet anim;
        if ((anim = Game.tiles[index]) == null) {
            System.out.println(">>drawPublicFrame(): Cant paint! maybe you don't set \"Pack Anim?\" to \"No\"!! Or you dont select this animation into this scene! Or has error in load animation");
            return true;
        }
        // Sized from the piece count of the first sprite set drawn; any later action must fall
        // below that count.
        if (pairs == null) {
            pairs = new short[anim.pieceCount][2];
        }
        // The current frame is drawn first and then moved on, so the first call shows frame
        // pairs[action][0] as it stands.
        anim.drawParts(g, action, pairs[action][0]
                , x, y, reverse);
        if (anim.advanceFrame((short) action, pairs[action])) {
            end = true;
        }
        return end;
    }

    /**
     * Lays text from extraC onward into box, breaking lines at signs of kind 0 or at the right
     * edge, and stops once maxLine breaks have happened. maxLine is therefore the number of lines
     * per page: with 2, the first break moves to line two and the second break ends the page.
     */
    private static void drawTextBox(Graphics g, int maxLine,
                                    int highlightLine, int[] box) {
        int x = box[1];
        int y = box[2];
        int lineCount = 0;
        // Callers pass -1, so no band is drawn; a positive value fills that line's row.
        if (highlightLine > 0) {
            g.setColor(0);
            g.fillRect(x, y + (highlightLine * FontHolder.lineHeight), box[3], FontHolder.lineHeight);
        }
        g.setColor(extraA);
        int index;
        int index2;
        for (int j = 0, k, i = extraC; i < extraD; i++) {
            // j stays 0, so every character scans all triples from the start, and only the first
            // sign found at a position takes effect.
            boolean play = false;
            // control signs in the text: 0 = line break, 1 = colour, 2 = font
            for (k = j, index = 0; index < stepCounter; k += 3, index++) {
                if (i != extras[k + 0]) {
                    continue;
                }
                // Kinds 4 to 6 are only boundaries for choice lists and don't change how the text
                // is drawn.
                switch (extras[k + 1]) {
                    case 0:
                        play = true;
                        break;
                    case 1:
                        if ((index2 = extras[k + 2]) == -1) {
                            g.setColor(5848092);
                        } else {
                            g.setColor(colors[index2]);
                        }
                        break;
                    case 2:
                        if ((index2 = extras[k + 2]) == -1) {
                            g.setFont(FontHolder.textFont);
                        } else {
                            // A taller font moves y up by half the height gain, so a switch from a
                            // 12 to a 16 pixel font lifts the line by 2; going back with -1 does
                            // not move it down again.
                            int h = g.getFont().getHeight();
                            g.setFont(fonts[index2]);
                            y -= (g.getFont().getHeight() - h) >> 1;
                        }
                        break;
                    case 4:
                        break;
                    case 5:
                        break;
                    case 6:
                        break;
                    default:
                        System.out.println("matchDialogSign():no match the dialog text sign = "
                                + extras[index + 1]);
                }
                break;
            }
            char c = saveKey.charAt(i);
            // The character that doesn't fit, or the one at a line-break sign, becomes the first
            // one of the next line.
            if ((play) || (x + g.getFont().charWidth(c) > (box[1] + box[3]))) {
                lineCount++;
                x = box[1];
                y += FontHolder.lineHeight;
                // extraD is set to i, so the loop ends after this step and the next page begins
                // again at this character.
                if (lineCount >= maxLine) {
                    extraD = i;
                    continue;
                }
            }
            g.drawChar(c, x, y, 20);
            x += g.getFont().charWidth(c);
            if (i == (saveKey.length() - 1)) {
                extraD = saveKey.length();
            }
        }
        // Saved so that the next page starts in the colour this page ended with.
        extraB = g.getColor();
    }

    /**
     * A negative id gives null. An actor that is not active is activated on demand, and null is
     * returned only if activation fails too.
     */
    private static Actor getActor(int c) {
        if (c < 0) {
            return null;
        }
        Actor object = null;
        if (Game.actorSlots[c] != -1) {
            object = Game.actors[Game.actorSlots[c]];
        }
        if (object == null) {
            object = activateActor(c);
            System.out.println(">>跟随对象不在激活区域需要强制激活：roleID=" + c);
        }
        if (object == null) {
            System.out.println("runScript()->getObject(): 角色没有创建,请检测是否actived！actorID=" + c);
        }
        return object;
    }

    private static int readTableInt(int c, int i) {
        byte n = fieldBits[c][i];
        // The field width in bytes comes from fieldBits[c][i], and codePos moves by it, so
        // consecutive calls read consecutive fields.
        int a = MathUtil.readPackedInt(saveBuffer, codePos, n);
        codePos += n;
        return a;
    }

    /**
     * enterSceneA and enterSceneB only set the mode and switch; unlike C and D, they save no actor
     * states.
     */
    private static void enterSceneA(int mapid) {
        mode = 0;
        switchMap(mapid);
    }

    /**
     * Clears all progress for a new game: counters, task states, saved actor states and visited
     * names.
     */
    private static void resetGameVars() {
        for (int i = 0; i < 100; i++) {
            counterValues[i] = 0;
        }
        for (int i = 0; i < 50; i++) {
            frameSeq[i] = 0;
        }
        // -1 means there is no current scene yet.
        coinCount = (-1);
        lastTimeIndex = -1;
        // Drops every saved actor state, so no scene gets old values back.
        cache.clear();
        NameLookup.initVisited();
        lastTime = 0;
        elapsedTime = System.currentTimeMillis();

        flags = new boolean[10];
    }

    private static void enterSceneB(int mapid) {
        mode = 1;
        switchMap(mapid);
    }

    /**
     * States are saved before switchMap, while the actors of the scene being left still exist.
     */
    private static void enterSceneC(int mapId,
                                    int actorId,
                                    int eventItem, int eventId,
                                    boolean trigger) {
        armed = trigger;
        saveActorStates();
        saveGlobalActors(cellIndex);
        mode = 2;

        switchMap(mapId);
    }

    private static void enterSceneD(int mapId,
                                    boolean trigger) {
        armed = trigger;
        saveActorStates();
        saveGlobalActors(cellIndex);
        mode = 3;
        switchMap(mapId);
    }

    /**
     * Stores status, position, facing and action under property ids 2, 8, 9, 7 and 3, the ids that
     * restoreActorStates writes back into fields.
     */
    private static final void saveActorStates() {
        for (int i = headIndex; i >= 0; i = intTableK[i]) {
            Actor actor = actors[i];
            if ((actor != null) && (actor.hasFlag(-2147483628))) {
                Actor.storeValue(actor.id, (short) 2, actor.status);
                // Fixed-point positions are stored as whole units: 0x1280 >> 8 gives 18.
                Actor.storeValue(actor.id,
                        (short) 8, actor.posX >> 8);
                Actor.storeValue(actor.id,
                        (short) 9, actor.posY >> 8);
                Actor.storeValue(actor.id, (short) 7, actor.facing);
                Actor.storeValue(actor.id, (short) 3, actor.action);
            }
        }
    }

    /**
     * Saves actors whose flag word has both bits 4 and 16 set, keyed by their index k, which
     * restoreActorStates later looks up in actorSlots.
     */
    private static final void saveGlobalActors(int mapId) {
        Actor i = null;
        byte[][] info;
        short seq;
        boolean j;
        for (int k = actorCount - 1, l; k >= 0; k--) {
            j = ((seq = actorX[actorY[k] + 2]) & 4) == 4 &&
                    (seq & 16) == 16;
            if (j) {
                // Row 0 of the returned table gives offsets into the actor's data block, and row 1
                // gives indices into props; both are saved in that order.
                info = Monster.getTileData();
                if (actorSlots[k] >= 0) {
                    i = actors[actorSlots[k]];
                }
                if ((i == null) || (info == null)) {
                    continue;
                }
                if (info.length != 2) {
                    System.out.println("ERROR: , 获得保存信息出错！约定返回为2维数组");
                    continue;
                }
                // Length is the sum of both rows, and a null row counts as 0.
                short[] a =
                        new short[((info[0]) == null ?
                                0 : info[0].length) + (info[1] == null ?
                                0 : info[1].length)];
                l = 0;
                if ((info[0]) != null) {
                    for (int h = 0, d = info[0].length;
                         h < d; h++) {
                        a[l++] =
                                actorX[actorY[k] + ((int) (info[0][h] & 0xFF))];
                    }
                }
                if ((info[1] != null) && (i != null)) {
                    for (int h = 0, d = info[1].length;
                         h < d; h++) {
                        a[l++] =
                                i.props[info[1][h]];
                    }
                }

                storeActorState(0, mapId, k, a);
            }
        }
    }

    // key layout: kind in bits 30-31, scene in bits 20-29, actor in bits 0-19
    private static final int packActorKey(int mode,
                                          int mapId,
                                          int actorId) {
        // Mode 0, map 3 and actor 5 give (3 << 20) | 5 = 3145733. Mode 2 or 3 sets the sign bit,
        // but the unpacking in restoreActorStates masks it off again. Map ids are kept to 10 bits,
        // so map 1027 gives the same key as map 3.
        return (((mode) & 0x3) << 30) |
                (((mapId) & 1023) << 20) |
                ((actorId) & 0xFFFFF);
    }

    /**
     * A second save under the same key replaces the first.
     */
    private static final void storeActorState(int mode,
                                              int mapId,
                                              int actorId,
                                              short[] status) {
        cache.put(String.valueOf(
                packActorKey(mode, mapId, actorId)), status);
        System.out.println("保存全局对象： sceneID= " + mapId + ",actorId = " + actorId +
                ",action = " + status[4]);
    }

    /**
     * Every cache entry is decoded, and only those for mapId are applied; entries stay in the
     * cache, so they are applied again on each later entry into that scene.
     */
    private static final void restoreActorStates(int mapId) {
        Enumeration e = cache.keys();
        while (e.hasMoreElements()) {
            String key;
            int packed;
            // Undoes packActorKey: bits 20-29 give the scene, bits 30-31 the kind, and bits 0-19
            // the actor.
            int sceneId = (packed = Integer.parseInt(key = (String) e.nextElement())) >> 20 & 1023;
            if (mapId != sceneId) {
                continue;
            }
            int kind = packed >> 30 & 0x3;
            int actorId = packed & 0xFFFFF;
            short[] status = (short[]) cache.get(key);
            // Only kind 0, written by saveGlobalActors, is applied; all other kinds are skipped.
            switch (kind) {
                case 0:
                    if (actorId >= actorSlots.length) {
                        System.out.println("modify actor error："
                                + "actorId = " + actorId + " , sceneId = " + sceneId);
                        continue;
                    }
                    Actor o;
                    byte[][] info;
                    if ((o = actors[actorSlots[actorId]]) == null) {
                        continue;
                    }
                    if (!(o.hasFlag(-2147483628))) {
                        continue;
                    }
                    if ((info = Monster.getTileData()) == null) {
                        continue;
                    }
                    int n = 0;
                    // Values are read back in the order they were saved, row 0 and then row 1, so
                    // getTileData must give the same layout at restore time as at save time.
                    if ((info[0]) != null) {
                        for (int i = 0, d = info[0].length; i < d; i++) {
                            short b = status[n++];
                            o.setProperty((short) info[0][i], b);

                            if (info[0][i] == 2) {
                                o.status = b;
                            } else if (info[0][i] == 8) {
                                // Back to fixed point: 18 << 8 = 0x1200, so any fraction below one
                                // unit is lost.
                                o.posX =
                                        b << 8;
                            } else if (info[0][i] == 9) {
                                o.posY =
                                        b << 8;
                            } else if (info[0][i] == 7) {
                                o.facing =
                                        b;

                                o.setFacing(o.facing);
                            } else if (info[0][i] == 3) {
                                o.action =
                                        b;

                                o.setAction(o.action);
                            }
                        }

                    }

                    // Values from row 1 go straight into props, without setProperty.
                    if (info[1] != null) {
                        for (int i = 0, d = info[1].length; i < d; i++) {
                            short b = status[n++];
                            o.props[info[1][i]] = b;
                        }
                    }

                    System.out.println("修改全局对象： sceneID= " + sceneId + "," + "actorId = " + actorId);
                    // Actors with this flag are deactivated once their state is back.
                    if (o.hasFlag(-2147483520)) {
                        o.setActive(false);
                    }
                    continue;
                default:
                    continue;
            }
        }
    }

    /**
     * With add set, state is added to the current value; otherwise it replaces it. Only states 1
     * and 100 show a message.
     */
    private static void setTaskState(int objID, byte state, boolean add) {
        if (1 == state) {
            // cellIndex 3 and owner id 5 give (3 << 10) | 5 = 3077.
            taskSources[objID] = (short) (((cellIndex) << 10) | owner.id);
        }
        if (add) {
            frameSeq[objID] += state;
        } else {
            frameSeq[objID] = state;
        }
        // The message is centred on the midpoint of entries 0 and 2 of the bounds rectangle and
        // placed at entry 1.
        hero2.getBounds(1, Actor.messageRect);
        switch (state) {
            case 0:
                break;
            case 1:
                Actor.showMessage("接受任务:" + Dialog.taskNames[objID][0], 0, 16288039,
                        6502916, (Actor.messageRect[0] + Actor.messageRect[2]) / 2,
                        Actor.messageRect[1]);
                break;
            case 99:
                break;
            case 100:
                Actor.showMessage("完成任务:" + Dialog.taskNames[objID][0], 0, 16288039,
                        6502916, (Actor.messageRect[0] + Actor.messageRect[2]) / 2,
                        Actor.messageRect[1]);
                break;
        }
    }

    /**
     * A step count of n / 80 is set, so n = 800 gives 10 steps; values below 80 give 0 steps,
     * which stops the shake.
     */
    public static void setShake(int curr, int n) {
        if (curr != 0) {
            cacheHits = curr;
        }
        if (n != 0) {
            cacheMisses = n / 80;
        }
    }

    private static void updateShake() {
        if (cacheMisses > 0) {
            // Even counts shift viewX by the step and odd counts shift viewY against it, so 10
            // steps move each axis 5 times.
            if ((cacheMisses & 1) == 0) {
                viewX += cacheHits;
            } else {
                viewY -= cacheHits;
            }
            cacheMisses--;
        }
    }

    /**
     * OR-s together, for each scene, the animation masks of all its table codes; it needs
     * timestamps to be twice the number of scenes and bitmasks to be filled.
     */
    private static void buildFlagMasks() {
        for (int i = 0; i < timestamps.length; i += 2) {
            for (int d, j = 0; j < NameLookup.tileCodes[i / 2].length; j++) {
                d = NameLookup.tileCodes[i / 2][j] & 0xFF;
                // d is read as unsigned, so codes from 0 to 255 each pick a pair of masks.
                timestamps[i] |= bitmasks[d << 1];
                timestamps[i + 1] |= bitmasks[(d << 1) + 1];
            }
        }
    }

    /**
     * Reads only the animations that scene c needs and scene p did not; p = -1 counts as needing
     * nothing, so every animation of c is loaded.
     */
    private static void loadNewAnimations(int c, int p) {
        long b = 0, a = 0, c1, c2;
        b = (p == -1 ? 0 : timestamps[p << 1])
                ^ timestamps[c << 1];
        a = (p == -1 ? 0
                : timestamps[(p << 1) + 1]) ^ timestamps[(c << 1) + 1];
        // (p ^ c) & c keeps the bits set in c alone: p = 0b0110 and c = 0b1100 give 0b1000.
        c1 = (b) & timestamps[c
                << 1];
        c2 = a & timestamps[(c << 1) + 1];
        // Nothing new is needed, so the file is never opened.
        if ((c1 == 0) && (c2 == 0)) {
            return;
        }
        DataInputStream f = null;
        try {
            f = new DataInputStream("".getClass().getResourceAsStream("/bin/animation.bin"));
            // A short count is followed by count + 1 int offsets, so o[k + 1] - o[k] is the size
            // of record k, and records not needed are skipped.
            int[] o = new int[f.readShort() + 1];
            for (int i = 0; i < o.length; i++) {
                o[i] = f.readInt();
            }
            // one bit per animation, highest bit first, over two 64-bit masks
            for (int b2, k = 0; k < Game.animationTotal; k++) {
                // Animation k uses bit 63 - k of the first mask, and animation k - 64 the same way
                // in the second; c1 is swapped for c2 from k = 64 on.
                c1 = k < 64 ? c1 : c2;
                b2 = 63 - (k < 64 ? k : k - 64);
                if (((c1 & (1L << b2)) != 0) && (Game.tiles[k] == null)) {
                    Game.tiles[k] = new SpriteSet();
                    Game.tiles[k] = (SpriteSet.readSprite(f));
                } else {
                    // Animations already loaded are skipped as well, so nothing is read twice.
                    f.skip(o[k + 1] - o[k]);
                }
            }
            f.close();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Mirror of loadNewAnimations: (p ^ c) & p picks the animations that only the previous scene
     * needed, so shared ones stay loaded. When p = -1, nothing is freed.
     */
    private static void unloadAnimations(int c, int p) {
        long b = 0, a = 0, c1, c2, npb, npa;

        b = (p == -1 ? 0 : timestamps[p << 1])
                ^ timestamps[c << 1];
        a = (p == -1 ? 0
                : timestamps[(p << 1) + 1]) ^ timestamps[(c << 1) + 1];

        npb = (+(p == -1 ? 0 : timestamps[p << 1]));
        npa = p == -1 ? 0 : timestamps[(p << 1) + 1];

        c1 = (b) &
                npb;

        c2 = a & npa;
        for (int b2, k = 0; k < Game.animationTotal; k++) {
            c1 = k < 64 ? c1 : c2;
            b2 = 63 - (k < 64 ? k : k - 64);
            if (((c1 & (1L << b2)) != 0) &&
                    (Game.tiles[k] != null)) {
                Game.tiles[k].release();
                Game.tiles[k] = null;
            }
        }
    }

    /**
     * Each call moves one step. At 0 or 1 the old scene's resources are freed and progress jumps
     * to 2; tiles load when it reaches 15 and animations when it reaches 60; then it climbs to 100
     * and stays there. Each threshold is reached only once, so each load runs once.
     */
    public static int updateLoadProgress() {
        if (fontSize <= 1) {
            releaseAnimations(false);
            fontSize = 2;
        } else if (fontSize <= 15) {
            fontSize++;
            if (fontSize == 15) {
                TileMap.loadTiles(NameLookup.tileCodes[coinCount]);
            }
        } else if (fontSize <= 60) {
            fontSize++;
            if (fontSize == 60) {
                loadNewAnimations(coinCount, lastTimeIndex);
            }
        } else if (fontSize < 100) {
            fontSize++;
        }
        return fontSize;
    }

    /**
     * A full release frees every animation. Otherwise only those the new scene drops are freed,
     * which requires coinCount and lastTimeIndex to be set already, as setMapState does.
     */
    private static void releaseAnimations(boolean fullRelease) {
        TileMap.releaseTiles();

        int i = 0;
        if (fullRelease) {
            for (; i < Game.animationTotal; i++) {
                if (Game.tiles[i] != null) {
                    Game.tiles[i].release();
                    Game.tiles[i] = null;
                }
            }
        } else {
            // Without bitmasks the per-scene masks are not ready, so only the tiles are freed.
            if (bitmasks != null) {
                unloadAnimations(coinCount, lastTimeIndex);
            }
        }
    }

    public static void setMapState(int curr, byte act, boolean flag) {
        // The current scene becomes the previous one, so the loading steps can compare the two
        // scenes' masks.
        lastTimeIndex = coinCount;
        coinCount = curr;
        mode =
                act;
        armed = flag;

        setState(18);
    }

    /**
     * Resets both counters, loads only the digit images that are missing, picks a hint, and then
     * starts a thread that keeps stepping the progress until getTimer() reports 100 or an
     * exception ends it.
     */
    private static void startLoading() {
        SceneManager.reset();

        fontSize = 0;
        lineGap = 0;
        for (int i = 0; i < digitImages.length; i++) {
            if (digitImages[i] != null) {
                continue;
            }
            digitImages[i] =
                    MathUtil.loadImage(NUMBER_IMAGE_PREFIX + i);
        }
        trail = MathUtil.randomInRange(0, hints.length -
                1);
        (new Thread() {
            public final void run() {
                try {
                    while (getTimer() < 100) {
                        updateLoadProgress();
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * Only the slots are cleared; the array is kept, so startLoading can fill the same slots
     * again.
     */
    private static void releaseLoadImages() {
        if (digitImages != null) {
            for (int i = 0; i < digitImages.length; i++) {
                if (digitImages[i] == null) {
                    continue;
                }
                digitImages[i] = null;
            }
        }
    }

    /**
     * The screen stays up until both the gathered frame time and the progress reach 100; with a
     * frameStep of 5 it shows for at least 20 frames, even if loading ended sooner.
     */
    private static void updateLoadScreen() {
        lineGap += FontHolder.frameStep;
        if ((lineGap < 100) || (fontSize < 100)) {
            return;
        }
        lineGap = 0;

        setState(19);
    }

    private static void paintLoading(Graphics g) {
        fillBackground(g, 0);
        paintMessage(g);
    }

    /**
     * The same value as the screen height used for the full clip in drawChoices.
     */
    private static void resetPivot() {
        pivot = 320;
    }
}
