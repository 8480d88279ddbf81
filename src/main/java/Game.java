/*
 * Holds the shared state of a full-screen game canvas: almost every field is static, so all code
 * that reads or writes these values through Game works on one copy, no matter how many Game
 * objects exist. Extending Nokia's FullCanvas lets the class paint the whole display, and
 * implementing Runnable means it can be handed to a Thread that calls its run method. Because the
 * static fields are reachable from any thread, a value set from one thread is the same field the
 * other reads, with no per-object separation.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * A final class, so nothing can subclass the canvas or change how it paints or runs.
 * Extends the Nokia FullCanvas, which covers the whole display, and implements Runnable so that an
 * instance can be driven by a thread.
 */
public final class Game extends FullCanvas implements Runnable
{
    /**
     * Set by opcode 24 to the actor the view should follow; it holds null when that actor is player
     * itself.
     */
    public static Character cameraTarget;
    /**
     * Starts false, so the game counts as unpaused until something sets it.
     */
    public static boolean paused = false;
    public static Graphics screenGraphics;
    /**
     * DirectGraphics is Nokia's extension of a Graphics object and adds pixel access and flipped
     * or rotated image drawing; keeping it static beside screenGraphics gives every method the
     * same drawing target.
     */
    public static DirectGraphics directGraphics;
    /**
     * Exactly two entries, so valid indices are 0 and 1; any larger index throws
     * ArrayIndexOutOfBoundsException.
     */
    public static String[] colorNames = {"red", "yellow"};
    public static boolean running;
    /**
     * State number that paint switches on; only setState changes it, after the teardown and setup
     * steps have run.
     */
    public static int gameState;
    /**
     * State that was current before the last setState call; sequence playback in state 14 returns
     * to it when the sequence ends.
     */
    public static int lastEvent;
    /**
     * Holds the new state while its setup code runs, because gameState still holds the old one at
     * that point.
     */
    public static int nextState;
    /**
     * Starts at -1 instead of the default 0, so a read before the first assignment can be told
     * apart from level 0.
     */
    public static int currentLevel = -1;
    /**
     * The current cell (room). Opcode 2 compares its target cell with it to decide whether the hero
     * is moved within this room.
     */
    public static int cellIndex = 0;
    public static Image backgroundImage2;
    public static int frameCounter;
    public static Image ft;
    public static Image ft2;
    public static Image goldImage;
    public static SceneManager menuScreen;
    public static boolean soundOn;
    public static boolean dead;
    public static int languageIndex;
    /**
     * The only boolean here that starts true; the rest default to false until assigned.
     */
    public static boolean visible = true;
    public static long lastTime;
    public static long currentTime;
    public static int animTicks;
    /**
     * The player character most opcodes act on. Opcodes 0 and 6 choose between it and the script
     * owner by operand value.
     */
    public static Player player;
    public static Player savedHero;
    public static int loadStep = 0;
    public static SpriteSet[] tiles;
    /**
     * Per-record actor tables, all indexed by record number from 0 to `actorCount` - 1. A record's
     * words sit in `actorRect2` starting at `actorOffsets[i]`: word 0 is compared with a type id
     * and word 2 holds flag bits.
     */
    public static byte[] animTypes;
    /**
     * Number of actors in the loaded scene; it sizes actorSlots and actorAttr1, while actorOffsets gets
     * one extra slot for the end offset.
     */
    public static int actorCount;
    /**
     * Short elements limit each stored value to the range -32768 to 32767; larger ints cast into
     * it wrap around.
     */
    public static short[] actorRect2;
    /**
     * Start index of each actor's data inside actorRect2, counted in shorts, with a final entry
     * marking the end of the last actor.
     */
    public static short[] actorOffsets;
    public static byte[] classSpriteIds;
    public static byte[] classFlags;
    /**
     * Slot of the live actor for a record, or a negative value when none is spawned; `actorAt`
     * resolves a slot.
     */
    public static short[] actorSlots;
    /**
     * Each long entry holds 64 bits, twice the width of the int fields around it.
     */
    public static long[] actorAttr1;
    /**
     * Links actors into a list that starts at headIndex and ends at a negative index.
     */
    public static int[] nextLinks;
    public static int[] prevLinks;
    /**
     * Head of the active list; -1 when no actor is active.
     */
    public static int headIndex;
    /**
     * Head of the free list; -1 when all 180 pool entries are in use, and spawnActor then returns
     * null.
     */
    public static int headIndex2;
    public static int[] indices;
    /**
     * Shared walk position, reused by both the update walk and the paint walk.
     */
    public static int cursor;
    /**
     * Shared actor table. nextLinks, prevLinks and indices are created with the same length of
     * 180, so one index addresses the same slot in all four arrays.
     */
    public static Character[] actors;
    public static boolean mapDirty;
    public static boolean hasStarted;
    public static int frameTicks;
    public static int gridY;
    public static int offsetX;
    public static int offsetY;
    public static int frameDelay;
    /**
     * Private static, so only code inside Game can change this counter, unlike the public fields
     * that any class may write.
     */
    private static int tickCounter;
    /**
     * A static final array must be assigned exactly once while the class initializes. Final fixes
     * only the reference, so the elements can still be rewritten at any time.
     */
    public static final int[] cheatKeys;
    public static int counter;
    public static boolean fading;
    public static int fadeStep2;
    public static boolean busy;
    public static String noSaveText;
    public static boolean needsRefresh;
    public static String deleteSaveWarning;
    /**
     * A byte field, so it holds only -128 to 127; assigning an int needs a cast that keeps just
     * the low 8 bits.
     */
    public static byte mode;
    private static Image[] sceneImages;
    public static Image hudImage;
    public static Image backgroundImage;
    public static Image bannerImage;
    public static Image iconD;
    public static Image buttonImage;
    public static Image frameImage;
    private static int animFrame2;
    public static int animFrame;
    private static int scrollMax;
    private static int shutterTimer;
    private static int shutterState;
    private static int animCounter;
    private static int frameIndex;
    private static int scrollPos;
    private static int popupCount;
    private static int selectedSlot;
    private static int shakeX;
    private static int shakeY;
    private static int menuCursorY;
    private static int endModeA;
    private static int fadeLevel;
    private static int wipeState;
    /**
     * Popup bar outline height; cooldown is its width, and cursorX/cursorY are the current fill
     * height and width.
     */
    private static int popupHeight;
    private static boolean pauseLatch;
    private static int pressCount;
    private static int pressHold;
    private static int soundFlag;
    private static int offsetX2;
    private static int offsetY2;
    private static boolean rainInitialized;
    public static int focusX;
    public static int focusY;
    public static int viewX;
    public static int viewY;
    /**
     * Area that records are tested against when deciding which actors should be live.
     */
    public static short[] viewRect;
    /**
     * Largest per-frame camera step, before halving, used by the smooth viewport mode.
     */
    public static int hitCount;
    public static boolean dirty;
    /**
     * Index of the running sequence, or -1 when none runs.
     */
    public static int activeSeq;
    /**
     * Current step of the sequence; -1 means its actors still have to be set up on the next
     * advance.
     */
    public static int cachedSceneB;
    public static int dragDX;
    /**
     * Number of sequences read by readTypes.
     */
    public static int dragDY;
    /**
     * Step count of each sequence; the sequence ends when its step reaches this value.
     */
    public static short[] pathX;
    public static byte[] byteCache;
    public static short[][] shortCache2D;
    /**
     * Per-actor sequence data, nine bytes per entry, indexed by sequence and then by actor
     * position.
     */
    public static byte[][][] byteGrid;
    public static int currentSceneId = -1;
    public static Character currentObject;
    public static String[] labels;
    public static boolean introDone;
    private static int dotOffset;
    private static int stateIndex;
    public static int numNFonts;
    /**
     * Byte offsets into scenes.bin, one per scene plus one closing entry, read from config.bin.
     */
    public static int[] fontYStart;
    public static int animationTotal;
    public static int typeCount;
    /**
     * With 64 bits per long, one element can carry up to 64 one-bit values, tested with a mask
     * such as 1L << n for n from 0 to 63.
     */
    public static long[] bitmasks;
    public static int sceneFlags;
    public static String[] labels2;
    public static short[] sortKeys;
    public static int[] activeTiles;
    /**
     * Unlike nearly every other field, flagFirst and flagSecond are instance fields, so each Game
     * object keeps its own pair and both start false.
     */
    public boolean flagFirst = false;
    public boolean flagSecond = false;
    /**
     * Queued lines, five ints per line, in world coordinates.
     */
    public static int[] lineBuffer;
    /**
     * Number of queued lines; drawPendingLines consumes them from the last to the first.
     */
    public static int cost;
    public static int lastKey;
    /**
     * 0 makes the wipe bars shrink, any other value makes them grow; it is set to -1 once a wipe
     * ends.
     */
    public static byte wipeDirection;
    public static byte fadeDirection;
    public static int fadeStep;
    public static int shutterStep;
    public static int shutterMode;
    /**
     * Starting heights in pixels of the top and bottom shutter bars, used by modes 0, 1 and 2.
     */
    public static int shutterTop;
    public static int shutterBottom;
    /**
     * Like cheatKeys, these final arrays are bound once during class initialization, but their
     * contents stay writable.
     */
    public static final int[] clipXs;
    public static final int[] clipYs;
    public static final int[] borderXs;
    public static final int[] borderYs;
    /**
     * Alpha byte from 0 to 255 shared by the fade, the curtain pulse and both flashes, so starting
     * one changes the alpha the others see.
     */
    public static int overlayAlpha;
    public static boolean alphaRising;
    public static int overlayColor;
    public static final int[] fadeX;
    public static final int[] fadeY;
    /**
     * Counts frames spent at a flash's peak alpha before it starts falling.
     */
    public static int flashHoldCount;
    public static int[] screenEffectCounter;
    /**
     * On/off value per effect index, written only through setEffectState and clearEffectStates.
     */
    private static int[] screenEffectFlag;
    public static int[] dirtyFlags;
    public static int effectTimer;
    public static int delayTimer;
    public static int loopCount;
    private static int[] intBuffer;
    private static int[] indexBuffer;
    private static int[] valueBuffer;
    private static int[] offsetBuffer;
    private static byte[] byteBuffer;
    /**
     * Current gust: rawOffset is its drift and rawLength is the frames it has left.
     */
    private static int rawOffset;
    private static int rawLength;
    private static boolean showA;
    private static boolean showB;
    public static boolean effectActive;
    /**
     * Base of the effect timers (effectTimers2); drawDialog uses the separate dialogDuration
     * countdown instead.
     */
    public static int dialogTimer;
    public static int attackRange;
    public static int healDelay;
    public static int rainCount;
    public static int clockA;
    public static int clockB;
    public static boolean dialogVisible;
    /**
     * One row per box: column 0 is its state, 1 to 4 are x, y, width and height, 6 and 7 are the
     * inset counters, and 8 is the direction used in state 4.
     */
    public static int[][] grid2;
    private static int boxOpenTicks;
    public static String[] dialogLines;
    public static int textX;
    public static int textY;
    public static int textW;
    /**
     * Countdown in drawDialog calls: -1 means no countdown has started, and a positive value is
     * the number of calls left before the dialog closes.
     */
    public static int dialogDuration;
    public static int savedStage;
    /**
     * When set, resumePendingReload clears it and restores the stage through restoreStage.
     */
    public static boolean isTrading;
    public static int lineCount;
    /**
     * Private and final, so no other class can reach these byte tables and the two outer
     * references never change after initialization.
     */
    private static final byte[][] conditionWidths;
    private static final byte[][] opcodeWidths;
    /**
     * Script system variables. The default branch of opcode 16 adds to or overwrites the entry at
     * the variable index.
     */
    public static short[] frameSeq;
    public static short[] itemHints;
    /**
     * Records where a task was accepted, packed as (cellIndex << 10) | owner id.
     */
    public static short[] taskGivers;
    /**
     * Stored as a short, so the count cannot go above 32767.
     */
    private static short globalScriptCount;
    private static byte[][][] dataA;
    /**
     * Per-script metadata paired by index with dataA; dataD pairs the same way with dataC.
     */
    private static byte[][][] baseScriptMeta;
    /**
     * Global text table, read only on the first readTextTable call; stringsA is replaced with the
     * level's texts on every call.
     */
    private static String[] stringsB;
    private static short[][] stringsBCodes;
    private static byte[][][] dataC;
    private static byte[][][] dataD;
    /**
     * Dialog texts by index, each paired with the sign triples at the same index of stringsACodes.
     */
    private static String[] stringsA;
    /**
     * Triples of (character position, sign kind, argument) that mark line breaks, colour and font
     * changes, and choice boundaries within the matching text.
     */
    private static short[][] stringsACodes;
    private static byte[][][] dataE;
    private static byte[][][] dataF;
    /**
     * Output slots for readScriptBlock; callers copy them out and then set them back to null after
     * each block.
     */
    public static byte[][] blockA;
    public static byte[][] blockB;
    /**
     * The game state that was active when startScript was called, saved before it switches to
     * state 13.
     */
    private static byte prevState;
    /**
     * Actor the running script belongs to. Opcodes 0 and 6 act on it when their target operand is
     * not the hero's.
     */
    private static Character owner;
    /**
     * Script byte code. Byte 0 is the opcode count, and opcodes with their operands follow from
     * byte 1.
     */
    private static byte[] saveBuffer;
    /**
     * Number of opcodes already dispatched. Compared with opCount to detect the end of the script.
     */
    private static int opIndex;
    /**
     * Byte offset of the next opcode in saveBuffer. It persists between runScript calls so a
     * paused script resumes in place.
     */
    private static int codePos;
    private static int opCount;
    private static final int[] colors;
    /**
     * A fixed array of Font references that is bound once at class initialization and can be
     * indexed alongside colors.
     */
    private static final Font[] fonts;
    /**
     * Opcode 10 fills this and the four fields below it before entering dialog state 5.
     */
    private static short dialogRoleId;
    private static short dialogFaceId;
    private static short dialogX;
    private static short dialogY;
    private static short dialogTextId;
    public static Character leader;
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
     * Compared with a number parsed from a level text by condition 9, which sets it to -1 when
     * they match, so a match is used up once.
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
     * A java.util.Hashtable, whose methods are synchronized and which throws NullPointerException
     * for a null key or value, so any entry put here needs both non-null.
     */
    private static Hashtable cache;
    /**
     * Shake step size; setShake keeps it when it is passed 0.
     */
    private static int shakeStep;
    private static int shakeTicks;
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
    /**
     * Scroll offset shared by every scroll screen; each draw subtracts 2 from it before drawing,
     * so the text moves up 2 pixels per frame.
     */
    public static int pivot;
    public static int scrollRange;
    /**
     * A static Image shared by all code in the class; any drawing into it through its Graphics is
     * seen by every later reader of backBuffer.
     */
    public static Image backBuffer;
    public static int shadowX;
    public static int shadowY;
    public static boolean showHud;
    /**
     * Two seen flags per coinCount: entry 2c is checked by drawIntroScroll and entry 2c+1 by
     * drawStoryScroll, so the array needs at least 2*coinCount+2 entries.
     */
    public static boolean[] flags;
    /**
     * Count of each collection entry, indexed like GameData.collectionInfo.
     */
    public static int[] collected = new int[GameData.collectionInfo.length];
    /**
     * The reference is final, but the String elements can be replaced, so the texts themselves are
     * not fixed.
     */
    public static final String[] sceneTexts;
    private static int[][] gridCache;
    private static Image particleImage;
    public static int trail;
    /**
     * Like sceneTexts, the array reference is fixed once the class initializes, while its
     * individual strings can still be reassigned.
     */
    public static final String[] hints;

    /*
     * Keeps the game's shared state in the static fields of one full-screen canvas class and fills
     * them once, in the static initializer, when the class is first loaded. It builds a 180-slot actor
     * table with the player in slot 0, sizes the scratch arrays for effects, sorting and animation,
     * and sets the screen-corner tables. It also stores the prompt strings, the story passages and the
     * hint lines. Several array sizes are read from fields assigned just before them, so the order of
     * assignments in the initializer matters. Every field is static, so all users of the class share
     * one copy.
     */
   private static Image[] digitImages;
   /**
    * Per-particle positions, timers, drift values and size flags shared by the snow and rain
    * effects.
    */
   private static int[] effectXs;
   private static int[] effectYs;
   private static int[] effectTimers2;
   private static int[] effectTypes;
   private static byte[] effectAlphas;
   /**
    * Set once drawSnow2 has seeded its particles; drawRain2 uses rainInitialized the same way.
    */
   private static boolean snowInitialized;


  static {
    // The Player made here is discarded, and only the one held in player becomes slot 0.
    new Player();
    actors = new Character[180];
    nextLinks = new int[180];
    prevLinks = new int[180];
    indices = new int[180];
    // slot 0 is reserved for the player, the rest are filled with other actors
    for (int slot = 1; slot < actors.length; slot++) {
      actors[slot] = new Monster();
    }
    // player is replaced only while it is still null, so a Player already stored there when this
    // line runs is kept and put in slot 0.
    if (player == null) {
      player = new Player();
    }
    // Slot 0 is written after the loop, and the loop starts at 1, so the Monster fill never overwrites
    // the player.
    actors[0] = player;
    mapDirty = true;
    hasStarted = true;
    gridY = 220;
    frameDelay = 12;
    cheatKeys = new int[]{256, 512, 256, 512};
    fading = false;
    noSaveText = "没有存档。";
    deleteSaveWarning = "新游戏将删除存档!";
    digitImages = new Image[3];
    animFrame = 0;
    // 120 and 160 are half of the 240 by 320 extents in fadeX and fadeY, so the focus starts at
    // the centre of that area.
    focusX = 120;
    focusY = 160;
    viewRect = new short[4];
    hitCount = 20;
    int[] transformCodes = {0, 6, 3, 5, 2, 1, 7, 4};
    int[] transformAngles = {0, 90, 180, 270, 8192, 16384, 8282, 8462};
    // activeSeq, lastKey, dialogDuration and lastTimeIndex all start at -1, a value no array
    // index can take.
    activeSeq = -1;
    sortKeys = new short[4000];
    activeTiles = new int[37];
    lineBuffer = new int[30];
    lastKey = -1;
    // clipXs and clipYs pair up as the corners (0,0), (239,0), (239,319) and (0,319), the
    // inclusive edges of a 240 by 320 area. fadeX and fadeY below give the same corners with the
    // exclusive edges 240 and 320.
    clipXs = new int[]{0, 239, 239, 0};
    clipYs = new int[]{0, 0, 319, 319};
    // These pair up the same way, as (1,1), (238,1), (238,318) and (1,318), one pixel inside the
    // clipXs and clipYs corners.
    borderXs = new int[]{1, 238, 238, 1};
    borderYs = new int[]{1, 1, 318, 318};
    alphaRising = true;
    fadeX = new int[]{0, 240, 240, 0};
    fadeY = new int[]{0, 0, 320, 320};
    screenEffectFlag = new int[19];
    dirtyFlags = new int[14];
    // loopCount must be set before the five effect arrays below, because each is sized from it and
    // so holds 120 entries. Assigning loopCount later does not resize them.
    loopCount = 120;
    effectXs = new int[loopCount];
    effectYs = new int[loopCount];
    effectTimers2 = new int[loopCount];
    effectTypes = new int[loopCount];
    effectAlphas = new byte[loopCount];
    snowInitialized = false;
    rainInitialized = false;
    effectActive = true;
    dialogTimer = 10;
    attackRange = 3;
    healDelay = 20;
    rainCount = 30;
    clockA = 1;
    clockB = 4;
    dialogVisible = false;
    // grid2 takes its row count from clockB, so it is 4 by 9 only because clockB was set to 4 two
    // lines above.
    grid2 = new int[clockB][9];
    new Vector(1);
    dialogDuration = -1;
    isTrading = false;
    lineCount = 0;
    // Rows in conditionWidths (12 rows) and opcodeWidths (27 rows) differ in length, so the length of any row
    // has to be read from that row itself.
    conditionWidths = new byte[][]{{0}, {0}, {0}, {0}, {0}, {2, 1, 2}, {2, 1, 2}, {2, 1, 2}, {2, 1, 2}, {2}, {1, 1}, {1, 1}};
    opcodeWidths = new byte[][]{{2, 1, 1}, {2, 2, 2, 1}, {1, 2, 2, 1}, {2, 2, 2, 1}, {2}, {2, 1}, {2, 2, 1}, {1, 2, 2}, {1, 2, 2}, {1, 2, 2}, {1, 2, 1, 2, 2}, {2, 2, 1, 2}, {2, 2, 1}, {2, 1}, {1}, {2, 1, 2}, {2, 1, 2}, {1}, {1}, {1}, {2, 2}, {2, 2, 2}, {1, 2}, {2, 2, 2}, {2}, {2, 2}, {2}};
    frameSeq = new short[100];
    itemHints = new short[50];
    taskGivers = new short[50];
    // Only the first four entries differ from each other, since indices 4 through 13 all hold
    // 16777215.
    colors = new int[]{0, 255, 65280, 16711680, 16777215, 16777215, 16777215, 16777215, 16777215, 16777215, 16777215, 16777215, 16777215, 16777215};
    // The array gets whatever FontHolder.font, secondary and tertiary hold at this moment, and it is
    // not refreshed if those fields change later.
    fonts = new Font[]{FontHolder.font, FontHolder.secondary, FontHolder.tertiary};
    int[] fontIds = {0, 1, 2};
    int[] styleIds = {0, 1, 2};
    int[] sizeIds = {0, 1, 2};
    String[] resourcePrefixes = {"/N", "/C", "/F", "/A", "/S", "/B", "/R"};
    cache = new Hashtable();
    timestamps = new long[10];
    lastTimeIndex = -1;
    scrollRange = 300;
    flags = new boolean[10];
    // Short entries, such as the chapter headings, contain '&' separators, while the long entries
    // are prose passages.
    sceneTexts = new String[]{
    "       盗墓不是请客吃饭，不是做文章, 不是绘画绣花,不能那样雅致,那样从容不迫,文质彬彬, 那样温良恭俭让，盗墓是一门技术，一门进行破坏的技术。古代贵族们建造坟墓的时候，一定是想方设法的防止被盗，在墓中设置种种机关暗器，消息埋伏，有巨石、流沙、毒箭、毒虫、陷坑等等数不胜数。不过在现代，比起如何挖开古墓更困难的是寻找古墓，有这么极少数的一些人掌握秘术，可以通过解读山川河流的脉象，用看风水的本领找墓穴，我就是属于这一类。我祖父留下来的一本残书《十六字阴阳风水秘术》，书中所述，多半都是解读墓葬的风水格局之类的独门秘术……", 
    "第一章&内蒙历险&", 
    "在我十八岁的时候，我选择了去内蒙插队，跟我一样的还有我一哥们儿王凯旋，他比平常人白一些，胖一些，所以外号叫胖子，坐火车离开家的时候，我随身只带了那本《十六字阴阳风水秘术》，我想带在身上，等到想家的时候拿出来看看也好。&我们这一拨知青总共有六个人，四男两女，插队去的地方叫岗岗营子，周围全是绵延起伏的山脉，和一望无际的原始森林……", 
    "救回田晓萌后，在岗岗营子又生活了半年，我的知青生活就宣告结束了。带着对牛心山上壮丽的“九龙罩玉莲”风水格局的迷思，踏上了新的路途……", 
    "第二章&雪山惊魂&", 
    "69年我参军离开了内蒙，被调往了青藏高原昆仑山口的工程兵部队。当时的情况是全国的部队都在挖洞搞人防建设，各种洞，防空的，弹药储备的，战略隐蔽的等等，我所在的班向南经过“不冻泉”进入茫茫昆仑山的最深处，我们的任务是去寻找适合施工的隐蔽地点。", 
    "三天后，我在军区医院的病床上躺着，军区的参谋长握着我的手亲切慰问：‘小胡同志，你们这次表现的很勇敢，我代表军委向你表示慰问，希望你早日康复，在革命道路上再立新功啊。怎么样？现在感觉还好吗？’我回答说：‘谢谢首长关心，我还………还还……还……’想说还好，可是一想起那些永远离我而去的战友们，指导员、班长，这个‘好’字憋在了胸口，始终是说不出来……", 
    "第三章&摸金校尉&", 
    "七二年中国的战略部署，重新进行了大规模调整，昆仑山里的工程被停了下来，我们都又编回了野战军的战斗序列，隶属于兰州军区。日复一日，年复一年的训练，出操，演习，学习，讲评。军营的生活，不仅单调，而且艰苦。战争爆发了，1979年2月17日凌晨，17个师的二十二万解放军全线出击，一直打到谅山，3月4日中国宣布撤军。拿着一纸复员令，我回到了北京。在北京遇见10年没见的胖子，大概是最让我高兴的事情。潘家园一个叫大金牙的商人希望我们给他提供冥器，最后我和胖子决定，做定挖墓倒斗的活了。现在是八十年代，不是都提倡奉献吗？现在也该轮到那些剥削劳动人民的王公贵族们奉献奉献了。", 
    "和胖子合计过之后，连夜就去买了火车票。我当年离开那里的时候还不满十八岁，十几年没回去了，一想到又能见到多年不见的乡亲们，我们俩都有点激动。", 
    "第四章&古墓凶煞&", 
    "两天两夜的路程在充满期待的心情中显得有些漫长，路途上我回忆着关于山村里的种种传说。黑风口的那条野人沟，以前不叫野人沟，叫做“死人沟”，再往前更古老的时候，也不叫死人沟，是叫做“捧月沟”。历来是大金国贵族的墓地，后来蒙古大军在黑风口大破金兵主力，尸积如山，蒙古人把死者都扔进了沟里，整条山谷都快被填满了，所以当地人就称这里是“死人沟”，再后来有人在这条山谷附近看见了野人，传来传去，死人沟的名字就被野人沟代替了……不觉到了站，下了火车坐了一天的拖拉机，然后再进山走了一天一夜的山路后，那个熟悉的小山村出现在我的眼前。", 
    "击退了地懒后反而招引来更多的草原大地懒。我们一路逃跑回到了墓中，一山不容二虎，红毛尸煞和草原大地懒杀得是两败俱伤，我们也就乘机逃回到村中。这次探险最大的收获，就是回去后让全村百姓花了一个月时间，把整个地下基地的各种物质搬了个精光。回到北京后，大金牙告诉我们，有一位考古教授长期研究西域文化，希望亲自带队去沙漠，针对楼兰遗迹，做一次现场评估。他们需要找一位懂风水观星之术的能人来探查遗迹古墓之类的所在。考虑到那美国人出的价可相当高，并且可以去沙漠里瞧瞧，到底有没有什么大墓，就当踩趟盘子，日后行动也好有个参考。", 
    "第五章&精绝古城&", 
    "在新疆的大沙漠中，时隔几千年，以前的绿洲和城市都变成了茫茫沙海，山脉河流都已经消失不见了，我们如果想找到那些古丝绸之路上的陵墓，依靠天星风水之术，是最简洁有效的途径。在大金牙的引见下，我们在塔克拉玛干的沙漠集镇中找到了陈教授和他的考古队。", 
    "和精绝女王缠斗了半天才发现，真正的元凶是墓中的尸香魔芋。它的神经毒素影响了我们，女王根本就是个幻觉。铲除了毒树，整个古城却开始坍塌了。我们玩命的一路狂跑出来，又在沙漠中挣扎穿行了10多天，终于回到了人世之中。陈教授由于受到太大的刺激，导致了精神崩溃。那是一场噩梦一样的经历，探险该停下一段时间了，我暗喃。可是不知道什么时候开始，我后背上却长出了一个斗大的红色淤痕，样子一天比一天清晰，显然是一个眼球的模样。也许我的冒险，还远远没有结束……"};
    // Thirteen gameplay tips, one per entry, each a single line with no '&' separator.
    hints = new String[]{
            "装备上镶嵌的宝石越多，作用越强",
            "枪械武器在装弹时期无法攻击",
            "肉类的恢复效果不能叠加",
            "每种药品或肉类只能同时携带九个",
            "地图中绿色的区域表示村庄",
            "地图中蓝色的区域表示保存点",
            "地图中红色的区域表示敌人头目地点",
            "星键切换显示敌人名称和血槽",
            "注意保存游戏进度",
            "打击钱币能使其面值增大",
            "药水可以给同伴使用",
            "多探索游戏场景，会有意外的收获",
            "提高幸运可以增加敌人掉落道具的几率"
    };
  }

    /*
     * Holds the whole game's shared state in static fields and supplies the update and paint routine
     * for each screen. These are the logo and resource loading, the sound prompt, the main menu with
     * its hidden key sequence, the running world with layered sprite painting, the room map, the HUD
     * bars, game over, the scrolling credits, the paged controls list and the exit prompt. Each update
     * reads `InputState` presses, changes fields and calls `setState`; the matching paint reads the
     * same fields. Live actors form an index-linked list starting at `headIndex` through `nextLinks`,
     * ending at -1. `indices` is rebuilt every frame as a second, layer-sorted list over the same
     * indices.
     */
    /*
     * The canvas runs on its own thread, started from the constructor with this object as the
     * `Runnable`.
     */
	private static int introStep;
	public static int cheatIndex;
	public static boolean cheatEnabled;
	public static int menuIndex;
	public static Image bloodImg;
	public static Image bloodBgImg;
	public static Image mpImg;
	public static Image mpBgImg;
	private static int animStep;
	public static int cameraMode;
	public static boolean blocked;
	private static int loadingFrame;
	private static byte[][][] frameTables;
	private static byte[][][] offsetTables;

	/**
	 * Bit test against `sceneFlags`: 16 brings snow and 32 rain; 1 and
	 * 2 block the hero's fallback act.
	 */
	public static boolean isFlagSet(final byte flag) {
		return (sceneFlags & flag) != 0;
	}

	public Game() {
		// `setState(0)` runs before the thread starts, so the loop never sees the initial -1
		// state.
		TileMap.init();
		Game.running = true;
		Game.nextState = -1;
		gameState = -1;
		Game.lastEvent = -1;
		Game.loadConfig();
		Game.setState(0);
		new Thread(this).start();
		GameMenu.init();
		GameMenu.loadImages();
	}

	private static void updateCamera() {
		// Centres the view on the current room's origin. With `frameDelay` 12 a cell is 20 px wide,
		// so a room at column 9 gives 180 - 120 = 60, before clamping.
		final int pnum = TileMap.indexOf(Game.cellIndex);
		Game.offsetX = NameLookup.levelTable[Game.coinCount][pnum][2] * (240 / Game.frameDelay)
				- 120;
		Game.offsetY = NameLookup.levelTable[Game.coinCount][pnum][3] * (320 / Game.frameDelay)
				- 160;
		clampCamera();
	}

	private static void handleCameraInput() {
		// Only the first held code among 4, 8, 1 and 2 moves the view, 8 px per frame, so it never
		// moves diagonally.
		if (InputState.held(4)) {
			Game.offsetX -= 8;
		} else if (InputState.held(8)) {
			Game.offsetX += 8;
		} else if (InputState.held(1)) {
			Game.offsetY -= 8;
		} else if (InputState.held(2)) {
			Game.offsetY += 8;
		}
		clampCamera();
		// Leaves map view and returns to the state stored in `lastEvent`.
		if (InputState.isPressed(8192)) {
			setState(Game.lastEvent);
		}
	}

	private static void renderWorld(final Graphics graphics) {
		paintWorld(graphics);
	}

	private static void paintWorld(final Graphics g) {
		// The orange band behind the map is always drawn, even for rooms where the map itself is
		// hidden.
		Game.fillBackground(g, 0);
		g.setColor(0xF7A952);
		g.fillRect(0, 47, 240, Game.gridY + 6);
		final int[][] field = NameLookup.levelTable[Game.coinCount];
		final int wStep = 240 / Game.frameDelay;
		final int hStep = 320 / Game.frameDelay;
		final int pnum = TileMap.indexOf(Game.cellIndex);
		// Rooms whose code has bit 0x20000000 show only the empty band.
		if ((NameLookup.tileCodes[Game.coinCount][pnum] & 0x20000000) != 0) {
			return;
		}
		// 地图外框
		g.setClip(2, 49, 236, Game.gridY + 2);
		// After this, map pixel (`offsetX`, `offsetY`) lands at screen (3, 50); the translate at the
		// end of the method undoes it.
		g.translate(-Game.offsetX + 3, -Game.offsetY + 50);
		// rooms
		for (int i = 0; i < field.length; i++) {
			if (NameLookup.visited[Game.coinCount][i]
					|| Game.cheatEnabled
					|| (NameLookup.tileCodes[Game.coinCount][i] & 0x08000000) != 0) {
				if ((NameLookup.tileCodes[Game.coinCount][i] & 0x40000000) != 0) {
					g.setColor(0x00FF00);
				} else if ((NameLookup.tileCodes[Game.coinCount][i] & 0x10000000) != 0) {
					g.setColor(0x0000FF);
				} else if ((NameLookup.tileCodes[Game.coinCount][i] & 0x08000000) != 0) {
					g.setColor(0xFF0000);
				} else {
					g.setColor(0x353A5C);
				}

				g.fillRect(field[i][2] * wStep, field[i][3] * hStep,
						field[i][0] * wStep, field[i][1] * hStep);
				g.setColor(0);
				g.drawRect(field[i][2] * wStep, field[i][3] * hStep,
						field[i][0] * wStep, field[i][1] * hStep);
			}
		}
		// doors: pairs of (side, offset) after the first four values
		g.setColor(0x06EFCA);
		// Unlike rooms, doors of rooms that are only flagged but not yet visited stay hidden
		// unless the full map is on.
		for (int i = 0; i < field.length; i++) {
			if (NameLookup.visited[Game.coinCount][i]
					|| Game.cheatEnabled) {
				for (int j = 4; j < field[i].length; j += 2) {
					// Side 0 draws a two-pixel vertical mark on the room's right edge along cell
					// row `offset`, inset one pixel at each end. Side 1 draws the same kind of
					// mark along the bottom edge at cell column `offset`. Any other side draws
					// nothing.
					switch (field[i][j]) {
					case 0:
						g.drawLine(field[i][2] * wStep + field[i][0]
								* wStep, field[i][3] * hStep + field[i][j
								+ 1]
								* hStep + 1, field[i][2] * wStep
								+ field[i][0] * wStep, field[i][3] * hStep
								+ (field[i][j + 1] + 1) * hStep - 1);
						g.drawLine(field[i][2] * wStep
								+ field[i][0] * wStep + 1, field[i][3]
								* hStep + field[i][j + 1] * hStep + 1,
								field[i][2] * wStep + field[i][0] * wStep
										+ 1, field[i][3] * hStep
										+ (field[i][j + 1] + 1) * hStep - 1);
						break;

					case 1:
						g.drawLine(field[i][2] * wStep + field[i][j + 1]
								* wStep + 1, field[i][3] * hStep
								+ field[i][1] * hStep, field[i][2] * wStep
								+ (field[i][j + 1] + 1) * wStep - 1,
								field[i][3] * hStep + field[i][1] * hStep);
						g.drawLine(field[i][2] * wStep + field[i][j + 1]
								* wStep + 1, field[i][3] * hStep
								+ field[i][1] * hStep + 1, field[i][2]
								* wStep + (field[i][j + 1] + 1) * wStep
								- 1, field[i][3] * hStep + field[i][1]
								* hStep + 1);
						break;

					default:
						break;
					}
				}
			}
		}
		g.translate(Game.offsetX - 3, Game.offsetY - 50);
		// 英雄位置
		final int pnum2 = TileMap.indexOf(Game.cellIndex);
		// Hero positions carry 8 fractional bits, so `>> 8` gives room pixels, which are then
		// scaled to map pixels and shifted into screen space.
		final int cx = field[pnum2][2] * wStep + (Game.player.posX >> 8) / Game.frameDelay
				- Game.offsetX + 3;
		final int cy = field[pnum2][3] * hStep + (Game.player.posY >> 8) / Game.frameDelay
				- Game.offsetY + 50;
		// The marker is drawn only when it falls inside the map frame.
		if (cx >= 3 && cx <= 237 && cy >= 50 && cy <= 270) {
			Game.drawPublicFrame(g, 0x10, cx, cy - 6, false);
		}
	}

	private static void clampCamera() {
		// The right limit keeps the 234 px visible width inside the map. The max with 0 comes
		// second, so a map narrower than the view pins to 0. For example, 6 cells × 30 px - 234 =
		// -54 becomes 0.
		Game.offsetX = Math.min(NameLookup.bounds[Game.coinCount * 2] * (240 / Game.frameDelay)
				- 234, Game.offsetX);
		Game.offsetX = Math.max(0, Game.offsetX);
		Game.offsetY = Math.min(NameLookup.bounds[Game.coinCount * 2 + 1]
				* (320 / Game.frameDelay) - 220, Game.offsetY);
		Game.offsetY = Math.max(0, Game.offsetY);
	}

	/**
	 * Startup work, run once. A failed animation load is only printed, and the player keeps its
	 * previous tables.
	 */
	private static void loadResources() {

		Game.backgroundImage2 = MathUtil.loadImage("logo");

		NameLookup.computeBounds();
		NameLookup.initVisited();

		try {
			Game.loadAnimations();
		} catch (final Exception e) {
			e.printStackTrace();
		}

		if (!Game.loadRecord("GHOST_CONFIG", 1)) { // 创建配置
			saveRecord("GHOST_CONFIG", 1, false);
		}
	}

	private static void releaseLogo() {
		// Dropping the reference lets the image be collected; `resetGame` reloads the menu
		// background lazily when it finds null.
		Game.backgroundImage2 = null;
	}

	private static void loadNumberImages() {
		// The post-increment means the switch happens on the call where the counter was already
		// 11, the 12th call when it starts at 0. Each image loads only if still missing.
		if ((Game.frameCounter++) > 10) {
			Game.setState(1);
			if (Game.ft == null) {
				Game.ft = MathUtil.loadImage("shuzhi001");
			}
			if (Game.ft2 == null) {
				Game.ft2 = MathUtil.loadImage("shuzhi002");
			}
			if (Game.goldImage == null) {
				Game.goldImage = MathUtil.loadImage("gold");
			}
		}
	}

	private static void paintLogo(final Graphics graphics) {
		Game.fillBackground(graphics, 0xFFFFFF);
		graphics.drawImage(Game.backgroundImage2, 120, 160, Graphics.VCENTER | Graphics.HCENTER);
	}

	private static void initMenu() {
		if (Game.menuScreen == null) {
			Game.menuScreen = new SceneManager();
		}
		introStep = 1;
	}

	private static void clearLogoImage() {
		Game.backgroundImage2 = null;
	}

	private static void handleSoundToggle() {
		// Press 20480 turns music on and 8192 turns it off; both advance the intro step and go to
		// state 2.
		if (InputState.isPressed(20480)) {
			Game.soundOn = true;
			++introStep;
			setState(2);
		} else if (InputState.isPressed(8192)) {
			Game.soundOn = false;
			++introStep;
			setState(2);
		}
	}

	private static void paintSoundPrompt(final Graphics graphics) {
		fillBackground(graphics, 0);
		MathUtil.drawText(graphics, "是否开启音乐？", 120, 160,
				Graphics.BOTTOM | Graphics.HCENTER, 0xEDA631, 0x4C260A);
		drawTwoButtons("是", "否", 0xEDA631, 0x4C260A);
	}

	private static void resetGame() {
		Game.lastTimeIndex = -1;
		// `coinCount` indexes the per-level `NameLookup` tables, so -1 marks that no level is
		// chosen yet.
		Game.coinCount = -1;
		Game.player.currentPet = null;
		InputState.reset();
		SceneManager.play(0, -1);

		if (Game.backgroundImage2 == null) {
			Game.backgroundImage2 = MathUtil.loadImage("mainBG");
		}
	}

	private static void clearBackground() {
		Game.backgroundImage2 = null;
	}

	private static void updateMenu() {
		// entering the key sequence in cheatKeys toggles cheatEnabled
		if (InputState.isPressed(cheatKeys[cheatIndex])) {
			if ((cheatIndex++) >= 3) {
				cheatEnabled = !cheatEnabled;
				cheatIndex = 0;
			}
		} else if (InputState.anyKeyPressed()) {
			cheatIndex = 0;
		}
		// The cursor stays still while a dialog is open, so arrows do not change the item behind
		// it.
		if (!needsRefresh && !busy) {
			moveMenuCursor(TextResources.mainMenuItems.length);
		}
		handleMenuAction(menuIndex);
	}

	private static boolean moveMenuCursor(final int count) {
		if (InputState.isPressed(5)) {
			// Wraps at both ends: with 5 items, up from 0 gives 4 and down from 4 gives 0.
			menuIndex = (menuIndex == 0 ? count - 1 : --menuIndex);
			return true;
		} else if (InputState.isPressed(10)) {
			menuIndex = (menuIndex == count - 1 ? 0 : ++menuIndex);
		}
		return false;
	}

	private static void handleMenuAction(final int item) {
		// `busy` shows the no-save notice, dismissed by any key. `needsRefresh` shows the
		// overwrite warning, where 20480 starts a new game and 8192 cancels.
		if (busy) {
			if (InputState.anyKeyPressed()) {
				busy = false;
			}
		} else if (needsRefresh) {
			if (InputState.isPressed(20480)) {
				stopSequence();
				setState(21);
				needsRefresh = false;
			} else if (InputState.isPressed(8192)) {
				needsRefresh = false;
			}
		} else if (InputState.isPressed(20480)) {
			Game.frameTicks = -1;
			switch (item) {
			case 0: // 开始游戏
				// An existing save must be confirmed before a new game replaces it.
				if (hasSavedGame()) {
					needsRefresh = true;
				} else {
					stopSequence();
					setState(21);
				}
				break;
			case 1: // 继续游戏
				// Continuing needs both the game and config records; if either is missing, the
				// notice is shown instead.
				if (Game.loadRecord("GHOST_GAME", 1) && Game.loadRecord("GHOST_CONFIG", 1)) {
					Game.setMapState(Game.savedStage, (byte) 1, false);
				} else {
					busy = true;
				}
				break;
			case 2:
				Game.setState(9);
				break;
			case 3:
				Game.setState(10);
				break;
			case 4:
				Game.setState(12);
				break;
			case 40:
				Game.setState(11);
				break;
			default:
				break;
			}
		}
	}

	private static void paintMenu(final Graphics graphics) {
		Game.fillBackground(graphics, 0);
		graphics.drawImage(Game.backgroundImage2, 120, 160, Graphics.VCENTER | Graphics.HCENTER);
		// Only the selected item's text is drawn, bottom-centred (anchor 0x21) two lines above the
		// screen bottom.
		MathUtil.drawText(graphics, TextResources.mainMenuItems[Game.menuIndex],
				120, 320 - 2 * FontHolder.lineHeight, 0x21, 0xEDA631, 0x4C260A);

		if (Game.busy) {
			GameMenu.drawDialog(graphics, Game.noSaveText, null, null,
					0xEDA631, 0x4C260A);
		}
		if (Game.needsRefresh) {
			GameMenu.drawDialog(graphics, Game.deleteSaveWarning, "确定", "取消",
					0xEDA631, 0x4C260A);
		}
	}

	private static void prepareFrame() {
		Game.loadCell();
		Game.restartLevel();
	}

	private static void paintMessage(final Graphics graphics) {
		// Cycles three loading frames, with the hint chosen by `trail`.
		graphics.drawImage(digitImages[Game.loadingFrame % 3], 120, 190,
				Graphics.BOTTOM | Graphics.HCENTER);
		MathUtil.drawWrappedText(graphics, Game.hints[Game.trail], 0,
				new int[] { 0, 10, 320 - graphics.getFont().getHeight() * 2 - 15, 220, 100 },
				Graphics.TOP | Graphics.HCENTER, 0xEDA631, 0x4C260A, graphics.getFont());
	}

	private static void updateGame() {
		++Game.frameCounter;
		// The play time runs on: the settings page shows lastTime.
		lastTime += System.currentTimeMillis() - currentTime;
		currentTime = System.currentTimeMillis();
		// `d` is true while a scripted sequence is active.
		final boolean d = (Game.activeSeq >= 0);

		updateGameplay();
		updateViewport(d);
		final boolean xx;
		// Opening state 6 is allowed only when no sequence is running; 8192 always opens state 17.
		if (Game.activeSeq == -1 && (xx = InputState.isPressed(4096))) {
			Game.setState(6);
			clearEffectStates();
		}

		if (InputState.isPressed(8192)) {
			Game.setState(17);
		}
	}

	/**
	 * Fixed order: background, screen shake, scene, line reset, then overlay on top.
	 */
	private static void paintGame(final Graphics g) {
		Game.fillBackground(g, 0);
		updateShake();
		paintScene(g);
		resetLineEntries();
		drawEffects(g);
	}

	private static void paintSprites(final Graphics g) {
		// insert visible actors into a list sorted by layer, then paint in that order
		int prev = -1;
		for (int i = Game.headIndex; i >= 0; i = nextLinks[i]) {
			final int layer = actors[i].depth;
			// Negative layers are never painted.
			if (layer < 0) {
				continue;
			}
			if (actors[i].hasFlag(0x80000008)) {
				int p = prev, pppp = -1;
				while (p >= 0 && actors[p].depth < layer) {
					pppp = p;
					p = Game.indices[p];
				}
				if (pppp < 0) {
					prev = i;
				} else {
					Game.indices[pppp] = i;
				}
				Game.indices[i] = p;
			}
		}
		Game.cursor = prev;
		while (Game.cursor >= 0) {
			final Character a = actors[Game.cursor];
			a.paint(g);
			Game.cursor = Game.indices[Game.cursor];
		}
	}

	private static void paintGameFrame(final Graphics graphics) {
		paintGame(graphics);
	}

	private static void paintScene(final Graphics graphics) {
		// Tiles are drawn first so sprites, the HUD, panels, effects and finally the status bar
		// all paint over them.
		TileMap.draw(Game.screenGraphics, Game.viewX, Game.viewY);
		paintSprites(graphics);
		drawTouchMarker(graphics);
		if (isFlagSet((byte) 16)) {
			drawSnow(graphics);
		}
		if (isFlagSet((byte) 32)) {
			drawRain(graphics);
		}
		Character.paintEffects(graphics);
		paintStatusBar(graphics);
	}

	private static void paintStatusBar(final Graphics g) {
		try {
			// Images load on first use; a missing file is printed and the other images are still
			// tried in order.
			if (hudImage == null) {
				hudImage = Image.createImage("/bin/bag.png");
			}
			if (backgroundImage == null) {
				backgroundImage = Image.createImage("/bin/map.png");
			}

			if (bloodImg == null) {
				bloodImg = Image.createImage("/bin/blood.png");
			}
			if (bloodBgImg == null) {
				bloodBgImg = Image.createImage("/bin/blood_bg.png");
			}

			if (mpImg == null) {
				mpImg = Image.createImage("/bin/bullet.png");
			}
			if (mpBgImg == null) {
				mpBgImg = Image.createImage("/bin/bullet_bg.png");
			}
		} catch (final Exception e) {
			System.out.println("UI  png 没有");
		}

		// target's health bar
		if (Game.player.currentPet != null) {
			drawPublicFrame(g, Game.player.stats[46] + 1, 62, 20, true);
			// The bar image is clipped to a width proportional to hit points (stats 0 over 1). A
			// 60 px bar at 30 of 120 shows 15 px.
			final int w = Game.bloodImg.getWidth() * Game.player.currentPet.stats[0]
					/ Game.player.currentPet.stats[1];
			g.drawImage(Game.bloodBgImg, 41, 63, Graphics.BOTTOM | Graphics.LEFT);
			g.setClip(44, 0, w, 100); // 血条
			g.drawImage(Game.bloodImg, 44, 60, Graphics.BOTTOM | Graphics.LEFT);
			// The full-screen clip is restored so later drawing is not cut to the bar.
			g.setClip(0, 0, 240, 320);
		}

		// hero's health bar
		drawPublicFrame(g, 0, 24, 20, false);
		final int w = Game.bloodImg.getWidth() * Game.player.stats[0]
				/ Game.player.stats[1];
		g.drawImage(Game.bloodBgImg, 1, 63, Graphics.BOTTOM | Graphics.LEFT);
		g.setClip(4, 0, w, 100); // 血条
		g.drawImage(Game.bloodImg, 4, 60, Graphics.BOTTOM | Graphics.LEFT);
		g.setClip(0, 0, 240, 320);
		g.drawImage(Game.hudImage, 0, 320, Graphics.BOTTOM | Graphics.LEFT); // 背包符
		g.drawImage(Game.backgroundImage, 240, 320, Graphics.BOTTOM | Graphics.RIGHT);

		// ammo bar, shrinks with the shots used
		g.drawImage(Game.mpBgImg, 0, 21, Graphics.TOP | Graphics.LEFT);
		int height = Game.mpImg.getHeight();
		// Height shrinks with shots used: a 40 px image, 10 shots and a capacity (stats 31) of 40
		// give 30 px. A capacity of 0 keeps the full height and avoids dividing by zero.
		if (Game.player.stats[31] > 0) {
			height = Game.mpImg.getHeight() - Game.player.shotsLeft * Game.mpImg.getHeight()
					/ Game.player.stats[31];
		}
		g.setClip(0, 23, 240, height);
		g.drawImage(Game.mpImg, 2, 23, Graphics.TOP | Graphics.LEFT);
	}

	private static void resetSystems() {
		InputState.reset();
		SceneManager.stop();
		GameMenu.pushMenu(0);
	}

	private static void resetMenuCursor() {
		menuIndex = 0;
	}

	private static final void updateCurrentMenu() {
		GameMenu.update();
	}

	private static final void paintGameMenu(final Graphics g) {
		GameMenu.paint(g);
	}

	private static void initGamePass2() {
		SceneManager.stop();
		InputState.reset();
		System.out.println("Debug >> initGamePass()");
	}

	private static final void paintGameScreen(final Graphics g) {
		Game.fillBackground(g, 0);
		paintGame(g);
	}

	private static void continueGame() {
		System.out.println("game continue");
		SceneManager.stop();
		InputState.reset();

		if (Game.dialogLines == null) {
			// Built only once; it stays until `clearMessage` drops it.
			Game.dialogLines = wrapText("你已经死亡,|是否继续游戏？", FontHolder.font, 230);
		}
	}

	private static void clearMessage() {
		Game.dialogLines = null;
	}

	private static final void updateGameOver() {
		if (InputState.isPressed(20480)) {
			// Retrying reloads both save records and re-enters the saved cell;
			// refusing returns to the menu state and clears the scene.
			loadRecord("GHOST_GAME", 1);
			loadRecord("GHOST_CONFIG", 1);
			Game.armed = false;
			enterSceneB(Game.cellIndex);
		} else if (InputState.isPressed(8192)) {
			setState(2);
			clearCaches();
		}
	}

	private static final void paintGameOver(final Graphics g) {
		Game.fillBackground(g, 0);

		if (Game.dialogLines != null) {
			drawTextLines(Game.dialogLines, 120, 160, 0x808080, 0, 0x21);
		}

		drawTwoButtons("是", "否", 0xEDA631, 0x4C260A);
	}

	private static void updateAbout() {
		loadAboutText();
	}

	private static void paintAbout(final Graphics g) {
		paintScrollText(g);
	}

	private static void loadAboutText() {
		if (Game.dialogLines == null) {
			// Built once per visit and dropped by `clearMessageText`.
			Game.dialogLines = wrapText(
					"关于||蓝海-中国地区发行商|010-55550100|www.publisher.example|support@publisher.example||小说原著|示例作者||项目经理|张三||游戏设计|张 三||主程序|李文华||界面程序|王 强||移植|李文华||动画美术|赵 平||场景美术|孙立新||界面美术|赵平|钱东||封面设计|孙立新||测试|陈晓晓|刘一|何静||以及|您||感谢购买蓝海正版游戏！|您的支持是我们最大的动力！|掌中蓝海 2008 ",
					FontHolder.font, 230);
		}
	}

	private static void clearMessageText() {
		Game.dialogLines = null;
	}

	private static final void updateConfirm() {
		if (InputState.isPressed(8192)) {
			Game.setState(lastEvent);
		}
	}

	private static final void paintScrollText(final Graphics g) {
		Game.fillBackground(g, 0);
		if (Game.dialogLines != null) {
			// The text starts at the screen bottom and rises 2 px per unit of `frameTicks`.
			drawTextLines(Game.dialogLines, 120, 320 - Game.frameTicks * 2, 0xEDA631,
					0x4C260A, 0x21);
		}

		// restart the scroll once the whole text has left the screen
		if (Game.frameTicks * 2 - 320 >= Game.dialogLines.length * 20) {
			Game.frameTicks = 0;
		}

		drawTwoButtons("", TextResources.softKeys[1], 0xEDA631, 0x4C260A);
	}

	private static void drawTwoButtons(final String s1, final String s2, final int c1,
			final int c2) {
		// Always draws on `screenGraphics`: the left label in the bottom-left corner, the right
		// label in the bottom-right.
		MathUtil.drawText(Game.screenGraphics, s1, 0, 318,
				Graphics.BOTTOM | Graphics.LEFT, c1, c2);
		MathUtil.drawText(Game.screenGraphics, s2, 240, 318,
				Graphics.BOTTOM | Graphics.RIGHT, c1, c2);
	}

	private static void fillBand(final Graphics g, final int color, final int y, final int h) {
		// The full-screen clip is restored afterwards so callers need not reset it.
		g.setClip(0, y, 240, h);
		g.setColor(color);
		g.fillRect(0, y, 240, h);
		g.setClip(0, 0, 240, 320);
	}

	private static void loadControlsText() {
		if (Game.dialogLines == null) {
			Game.dialogLines = wrapText(
					"游戏按键:|方向键左和数字键4:|往左行走|双击后不释放按键左奔跑.|方向键右和数字键6:|往右行走|双击后不释放按键右奔跑|方向键上和数字键2:|跳跃|数字键1:|左跨越跳|数字键3:|右跨越跳|8键：下蹲|蹲下后按下方向键：下跳",
					FontHolder.font, 230);
		}
	}

	private static void clearControlsText() {
		Game.dialogLines = null;
		// The list reopens on its first page.
		animFrame = 0;
	}

	private static void updateScrollList() {
		if (InputState.isPressed(8192)) {
			Game.setState(lastEvent);
		}

		if (InputState.isPressed(8)) {
			// Paging stops at the last page, using the page count from the last `drawListItems`
			// call.
			if (animFrame < animStep - 1) {
				++animFrame;
			}
		} else if (InputState.isPressed(4)) {
			if (animFrame > 0) {
				--animFrame;
			}
		}
	}

	private static void paintScrollList(final Graphics g) {
		Game.fillBackground(g, 0);
		drawListItems(g);
		drawTwoButtons("", TextResources.softKeys[1], 0xEDA631, 0x4C260A);
	}

	private static void drawListItems(final Graphics g) {
		// ten lines per page
		animStep = (Game.dialogLines.length - 1) / 10 + 1;
		if (animFrame >= animStep || animFrame < 0) {
			// Out-of-range pages wrap: -1 with 3 pages becomes 2.
			animFrame = (animFrame + animStep) % animStep;
		}
		final int first = animFrame * 10;
		for (int i = 0; i < 10; ++i) {
			if (first + i >= Game.dialogLines.length) {
				break;
			}
			MathUtil.drawText(g, Game.dialogLines[first + i], 120, 60
					+ (FontHolder.lineHeight + 3) * i, Graphics.BOTTOM | Graphics.HCENTER, 0xEDA631,
					0x4C260A);
		}
		// The arrows appear only when a previous or next page exists.
		if (animFrame != 0) {
			MathUtil.drawText(g, "<<", 105, 295, Graphics.TOP
					| Graphics.HCENTER, 0xEDA631, 0x4C260A);
		}
		if (animFrame != animStep - 1) {
			MathUtil.drawText(g, ">>", 135, 295, Graphics.TOP
					| Graphics.HCENTER, 0xEDA631, 0x4C260A);
		}
	}

	private static void updateExitPrompt() {
		// Press 20480 exits; 8192 returns to the previous state.
		if (InputState.isPressed(20480)) {
			Game.exitGame();
		} else if (InputState.isPressed(8192)) {
			Game.setState(lastEvent);
		}
	}

	private static void paintExitPrompt(final Graphics g) {
		Game.fillBackground(g, 0);
		MathUtil.drawText(g, "是否退出游戏?", 120, 160, Graphics.BOTTOM
				| Graphics.HCENTER, 0xEDA631, 0x4C260A);
		drawTwoButtons(TextResources.softKeys[0], TextResources.softKeys[1], 0xEDA631, 0x4C260A);
	}

	private static void updateSprites() {
		// spawn actors that became active, remove those that did not
		final long mask = Game.buildActorMask(viewRect);
		for (int i = Game.actorCount - 1; i >= 0; --i) {
			boolean alive;
			final short flags;
			alive = (((flags = Game.actorRect2[2 + Game.actorOffsets[i]]) & 4) == 4)
					|| ((Game.actorAttr1[i] & mask) != 0L && MathUtil
							.rectsOverlap(viewRect, Character.getRangeRect(i, Character.scratchRect)));
			if (Game.player.currentPet != null) {
				final short s = Game.actorRect2[0 + Game.actorOffsets[i]];
				if (Game.player.currentPet.classId == s) {
					alive = false;
				}
			}

			final boolean n = !alive;
			final short s = Game.actorSlots[i];
			if (alive) {
				// Spawns only when no actor holds the slot yet; a failing `spawn` is printed and
				// the loop goes on.
				if (s < 0) {
					final Character ou = spawnActor(i, false);
					if (ou != null) {
						try {
							ou.spawn();
						} catch (final Exception e) {
							e.printStackTrace();
						}
					}
				}
			} else if (n) {
				if (s >= 0) {
					final Character o = actors[s];
					if (o != null) {
						o.setActive(false);
					}
				}
				// When both bits 0x40 and 0x02 are set, bit 2 is cleared on deactivation.
				if ((flags & 0x42) == 0x42) {
					Character.storeValue(i, (short) 2, flags & ~2);
				}
			}
		}

		// update every active actor
		final boolean n = Game.cachedSceneB >= 0 && Game.activeSeq >= 0;

		for (int p = Game.headIndex; p >= 0; p = Game.cursor) {
			// The next index is read before the actor's hooks run, so the walk continues from the
			// link as it was.
			Game.cursor = nextLinks[p];
			final Character o = Game.actors[p];
			o.preUpdate();

			if (n && o.seqIndex >= 0) {
				o.scriptUpdate();
			} else {
				// In state 15 the hero skips its own update.
				if ((gameState != 15 || o != Game.player)) {
					o.update();
				}
				// Every other actor acts; the hero acts only when flags 1 and 2 are clear, nothing
				// is dirty, and the state is not 15.
				if (o != Game.player) {
					o.act();
				} else if (!isFlagSet((byte) 1) && !isFlagSet((byte) 2) && !dirty
						&& gameState != 15) {
					Game.player.act();
				}
			}
		}
	}

    /*
     * Runs a full-screen game canvas. A loop in run repaints about every 80 ms, and paint hands each
     * frame to the update step for the current gameState, then to its draw step, but draws only if the
     * update left the state unchanged. setState tears down the old state, sets up the new one and
     * resets the frame counters. Actors come from a fixed pool of 180 entries kept in two doubly
     * linked lists through nextLinks and prevLinks: a free list headed by headIndex2 and an active
     * list headed by headIndex. The camera (viewX, viewY) follows focusX and focusY inside the map
     * bounds, and the scripted sequences loaded by readTypes move actors and the camera until their
     * step count runs out.
     */
    /**
     * Frame countdown used by updateScript before it runs the script step.
     */
    private static int scriptWaitTicks;
    /**
     * Step length of the camera move in 24.8 fixed point; also the distance at which the move
     * snaps to its target.
     */
    private static int cameraSpeed;
    /**
     * Per-frame x step of the camera move, from the step length split along the angle to the
     * target.
     */
    private static int coins;
    private static int combo;
    /**
     * Target of the camera move in 24.8 fixed point, compared against delay and posY.
     */
    private static int cameraX;
    /**
     * Uses the same 8.8 form as cameraX. Opcode 23 writes a tile centre here, for example tile 3
     * gives (3*16+8)<<8 = 14336. Opcode 25 copies an actor's posY unchanged.
     */
    private static int cameraY;
    /**
     * Current x of the camera move in 24.8 fixed point, with posY as the matching y.
     */
    private static int delay;
    private static int posY;
    private static int damage;
    private static int direction;
    private static int cooldown;
    private static int cursorX;
    private static int cursorY;
    private static boolean pauseFlag;
    private static int hudX;
    private static int hudY;
    private static int panelW;
    private static int panelH;
    private static int barColor;
    /**
     * True while a popup bar exists; showPopup refuses a second one until this clears.
     */
    private static boolean barOn;
    /**
     * Load progress from 0 to 100; updateLoadProgress advances it and does its heavy work at 15
     * and 60.
     */
    private static int fontSize;

    /**
     * Plays one sequence frame for state 14: it advances the sprites and the sequence, then
     * refreshes the tile map, skipping the weather and free-camera work of updateGameplay.
     */
    private static void updateSequencePlayback() {
        frameTicks++;
        updateSprites();
        advanceSequence();
        TileMap.update(viewX, viewY, mapDirty);
        mapDirty = false;
    }

    private static void paintMessages(Graphics graphics) {
        paintGame(graphics);
        if (labels != null) {
            // Anchor 17 is HCENTER|TOP, so the lines are centred at x 120, half of the 240-pixel
            // screen width.
            drawTextLines(labels, 120, 20, 0x808080, 0, 17);
        }
    }

    private static void updateScript() {
        // The world goes on (scripted walks, camera, weather); nothing else happens while any
        // character reports itself busy, so the countdown stays paused during that time.
        updateGameplay();
        if (Character.busyCount > 0) {
            return;
        } else if (scriptWaitTicks <= 0) {
            // Once the countdown hits zero, the script step is retried every frame until it
            // reports completion; the owner is then released and the saved state restored.
            if (runScript()) {
                owner.scriptStarted = false;
                owner = null;
                saveBuffer = null;
                setState(prevState);
            }
        } else if (scriptWaitTicks > 0) {
            --scriptWaitTicks;
        }
    }

    private static void paintScript(Graphics graphics) {
        paintGame(graphics);
    }

    private static void initCameraMove() {
        // Starts the move from the screen centre of the current view, shifted into 24.8 fixed
        // point; shifting binds after the addition.
        delay = viewX + 120 << 8;
        posY = viewY + 160 << 8;
        int angle = MathUtil.angle(cameraX - delay, cameraY - posY);
        // Splits the step length along the angle toward the target, so each frame moves the same
        // distance in a straight line.
        coins = MathUtil.vecX(cameraSpeed, angle);
        combo = MathUtil.vecY(cameraSpeed, angle);
    }

    private static void stepCameraMove() {
        delay += coins;
        posY += combo;

        // Each axis snaps to its target once it is within one step, so it cannot overshoot and
        // oscillate; for example, with a step of 512, a gap of 300 snaps at once.
        if (Math.abs(delay - cameraX) <= cameraSpeed) {
            delay = cameraX;
        }
        if (Math.abs(posY - cameraY) <= cameraSpeed) {
            posY = cameraY;
        }

        setFocus(delay >> 8, posY >> 8);
        updateGameplay();
        // Only when both axes have arrived does the move end, handing over to state 13.
        if (Math.abs(delay - cameraX) <= cameraSpeed && Math.abs(posY - cameraY) <= cameraSpeed) {
            setState(13);
        }
    }

    private static void paintCameraMove(Graphics graphics) {
        paintGame(graphics);
    }

    private static void loadLevel(int kind) {
        // Any popup bar is dropped and the target cell is marked visited before the actor pool is
        // rebuilt.
        clearPopupActive();
        markMapVisited(cellIndex);
        initActorList();
        // Every slot starts unspawned, and its tile mask is taken from its stored bounds.
        for (int slot = 0; slot < actorCount; slot++) {
            actorSlots[slot] = -1;
            Character.getRangeRect(slot, Character.scratchRect);
            actorAttr1[slot] = buildActorMask(Character.scratchRect);
        }
        dirty = false;
        clearEffectStates();
        // Kinds 0, 1 and 3, or map flags 1 or 2, spawn the hero afresh; any other entry keeps the
        // existing hero and moves it across the screen boundary.
        if (kind == 0 || kind == 1 || kind == 3 || isFlagSet((byte) 1) || isFlagSet((byte) 2)) {
            spawnActor(loadStep, true);
            if (kind == 0) {
                player.resetState();
                saveRecord("GHOST_GAME", 1, true);
            } else if (kind == 1) {
                player.copyFrom(savedHero);
            } else if (kind == 3) {
                saveRecord("GHOST_GAME", 1, true);
            }
            player.init();
            startWipe((byte) 0);
            SceneManager.play(1 + coinCount, -1);
        } else {
            // After the rebuild the free list starts at entry 0, so this puts that entry back into
            // the active list under slot 0 without activating it again.
            popHeadSlot();
            int szFrom = TileMap.indexOf(currentLevel);
            int szTo = TileMap.indexOf(cellIndex);
            // Shift the hero by the offset between the two screens
            int dx = (NameLookup.levelTable[coinCount][szTo][2] - NameLookup.levelTable[coinCount][szFrom][2]) * 240;
            // For example, moving one screen column to the right gives dx 240, so a hero at x 250
            // lands at x 10 on the new screen; the shift is scaled by 256 for fixed point.
            int dy = (NameLookup.levelTable[coinCount][szTo][3] - NameLookup.levelTable[coinCount][szFrom][3]) * 320;
            player.posX -= (dx << 8);
            player.posY -= (dy << 8);
            // A crate pushed into the exit stays in the room left behind, so the hero lets it go.
            if (player.state == 26) {
                player.onContact(2, player.relativeMisc);
            }
            // The companion, saved by the exit, comes along at the hero's place: 30 px behind it,
            // where spawnPet puts it, is outside the room at a side exit.
            if (player.spawnPet(player.stats[46], false, true)) {
                player.currentPet.posX = player.posX;
            }
        }
        player.applyCamera();
        // The view snaps straight to the hero, and the map is redrawn in full before weather
        // particles start.
        updateViewport(false);
        mapDirty = true;
        shutterMode = 0;
        shutterStep = 0;
        TileMap.update(viewX, viewY, mapDirty);
        Monster.pendingMoves.removeAllElements();
        // Snow and rain share particleImage: each room loads its own.
        particleImage = null;
        if (isFlagSet((byte) 16)) {
            initSnowParticles();
        }
        if (isFlagSet((byte) 32)) {
            initRainParticles();
        }
        updateSprites();
        System.gc();
    }

    private static void markMapVisited(int cell) {
        int index = TileMap.indexOf(cell);
        // Visited flags are stored per cell index, grouped by coinCount.
        NameLookup.visited[coinCount][index] = true;
    }

    private static void popHeadSlot() {
        short slot;
        // Does nothing when the free list is empty.
        if ((slot = ((short) (headIndex2))) < 0) {
            return;
        } else {
            actorSlots[0] = slot;
            headIndex2 = nextLinks[slot];
            if (headIndex2 >= 0) {
                prevLinks[headIndex2] = -1;
            }
            nextLinks[slot] = headIndex;
            if (headIndex >= 0) {
                prevLinks[headIndex] = slot;
            }
            headIndex = slot;
            return;
        }
    }

    private static void restartLevel() {
        // The reload kind is the current mode; modes 2 and 3 go to state 13 when armed is set, and
        // all other listed modes go to state 4.
        loadLevel(mode);
        restoreActorStates(cellIndex);
        switch (mode) {
            case 0: {
                setState(4);
                break;
            }
            case 1: {
                setState(4);
                break;
            }
            case 2:
            case 3: {
                if (armed) {
                    setState(13);
                } else {
                    setState(4);
                }
                break;
            }
        }
        // Entries 1 to 29 of frameSeq are cleared; entry 0 keeps its value.
        for (int i = 1; i < 30; i++) {
            frameSeq[i] = 0;
        }
        prepareScene();
        updateViewport(false);
    }

    private static void switchMap(int cell) {
        // Saves the cell being left so that loadLevel can work out the screen offset between the
        // two cells.
        currentLevel = cellIndex;
        cellIndex = cell;
        setState(3);
    }

    public static void fillBackground(Graphics graphics, int color) {
        graphics.setColor(color);
        // The clip is reset to the full 240 by 320 screen first, so an earlier clip cannot limit
        // the fill.
        graphics.setClip(0, 0, 240, 320);
        graphics.fillRect(0, 0, 240, 320);
    }

    private static void exitGame() {
        // Exit takes two calls: the first only clears running so the loop in run ends, and run
        // then calls again to release the scene and destroy the MIDlet.
        if (running) {
            running = false;
        } else {
            SceneManager.release();
            CMIDlet.instance.notifyDestroyed();
            CMIDlet.instance.destroyApp(true);
        }
    }

    public static void showPopup(boolean pauseFlag, int hudX, int hudY, int panelW, int panelH,
                                 int popupHeight, int cooldown, int cursorX, int cursorY, int barColor,
                                 int endModeA, int damage, int direction) {
        // Only one bar can exist at a time; a second request prints a notice and is ignored until
        // the bar closes or clearPopupActive runs.
        if (barOn) {
            System.out.println("-------------已经有一个槽存在！--------------");
            return;
        } else {
            Game.pauseFlag = pauseFlag;
            Game.hudX = hudX;
            Game.hudY = hudY;
            Game.panelW = panelW;
            Game.panelH = panelH;
            Game.popupHeight = popupHeight;
            Game.cooldown = cooldown;
            Game.cursorX = cursorX;
            Game.cursorY = cursorY;
            Game.barColor = barColor;
            barOn = true;
            Game.endModeA = endModeA;
            Game.damage = damage;
            Game.direction = direction;
            return;
        }
    }

    public static void setCurrentStep(int step) {
        // Steps outside 0 to width minus 1 are ignored, leaving the fill width unchanged.
        if (step >= 0 && step <= cooldown - 1) {
            cursorY = step;
        }
    }

    private static void clearPopupActive() {
        barOn = false;
    }

    private static void paintPopup(Graphics graphics) {
        if (!barOn) {
            return;
        } else {
            updatePopup();
            graphics.setClip(0, 0, 240, 320);
            graphics.setColor(0xFFFFFF);
            // With pauseFlag set the bar uses screen coordinates; otherwise it uses world
            // coordinates, and the view offset is subtracted.
            graphics.drawRoundRect(pauseFlag ? hudX : hudX - viewX, pauseFlag ? hudY : hudY - viewY, cooldown, popupHeight, 2, 2);
            int sx = 0, sy = 0;
            graphics.setColor(barColor);
            // Direction 0 fills from the top-left corner inside the outline, and any other
            // direction fills from the bottom-right edge.
            if (direction == 0) {
                sx = hudX + 1;
                sy = hudY + 1;
            } else {
                sx = hudX + cooldown - cursorY;
                sy = hudY + popupHeight - cursorX;
            }
            graphics.fillRect(pauseFlag ? sx : sx - viewX, pauseFlag ? sy : sy - viewY, cursorY, cursorX);
            return;
        }
    }

    private static void updatePopup() {
        // The fill grows by panelH and panelW per frame in direction 0 and shrinks by them
        // otherwise.
        cursorX += direction == 0 ? panelH : -panelH;
        cursorY += direction == 0 ? panelW : -panelW;
        // endModeA picks the edge that closes the bar: 3 when the height is full, 2 when it is
        // empty, 1 when the width is full and 0 when it is empty.
        if (cursorX > popupHeight - 1) {
            cursorX = popupHeight - 1;
            if (endModeA == 3) {
                barOn = false;
            }
            if (damage == 3) {
            }
        } else {
            if (cursorX < 0) {
                cursorX = 0;
                if (endModeA == 2) {
                    barOn = false;
                }
            }
        }
        if (cursorY >= cooldown - 1) {
            cursorY = cooldown - 1;
            if (endModeA == 1) {
                barOn = false;
            }
            if (damage == 1) {
            }
        } else {
            if (cursorY <= 0) {
                cursorY = 0;
                if (endModeA == 0) {
                    barOn = false;
                }
            }
        }
    }

    public final void paint(Graphics graphics) {
        screenGraphics = graphics;
        // The DirectGraphics wrapper and the effect timers are refreshed at the start of every
        // frame, before any state code uses them.
        directGraphics = DirectUtils.getDirectGraphics(graphics);
        screenEffectCounter = getEffectStates();
        ++frameTicks;
        graphics.setFont(FontHolder.font);
        InputState.update();
        // animTicks counts only frames spent in the main game state.
        if (gameState == 4) {
            ++animTicks;
        }
        switch (gameState) {
            case 0: {
                // Each case runs its update and then draws only if the update left the state
                // unchanged; if the state changed, nothing is drawn this frame, and the new state
                // starts on the next repaint.
                loadNumberImages();
                if (0 == gameState) {
                    paintLogo(graphics);
                    return;
                }
                break;
            }
            case 1: {
                handleSoundToggle();
                if (1 == gameState) {
                    paintSoundPrompt(graphics);
                    return;
                }
                break;
            }
            case 2: {
                if (player != null) {
                    player.preUpdate();
                }
                updateMenu();
                if (2 == gameState) {
                    paintMenu(graphics);
                    return;
                }
                break;
            }
            case 3: {
                prepareFrame();
                if (3 == gameState) {
                    return;
                }
                break;
            }
            case 4: {
                if (player != null) {
                    player.preUpdate();
                }
                updateGame();
                if (4 == gameState) {
                    paintGameFrame(graphics);
                    return;
                }
                break;
            }
            case 5: {
                updateDialog();
                if (5 == gameState) {
                    updateObjects();
                    drawChoices(graphics);
                    return;
                }
                break;
            }
            case 6: {
                updateCurrentMenu();
                if (6 == gameState) {
                    paintGameMenu(graphics);
                    return;
                }
                break;
            }
            case 7: {
                if (7 == gameState) {
                    paintGameScreen(graphics);
                    return;
                }
                break;
            }
            case 8: {
                updateGameOver();
                if (8 == gameState) {
                    paintGameOver(graphics);
                    return;
                }
                break;
            }
            case 9: {
                updateScrollList();
                if (9 == gameState) {
                    paintScrollList(graphics);
                    return;
                }
                break;
            }
            case 10: {
                updateConfirm();
                if (10 == gameState) {
                    paintScrollText(graphics);
                    return;
                }
                break;
            }
            // State 11 only updates and never draws.
            case 11: {
                updateScrollList();
                return;
            }
            case 12: {
                updateExitPrompt();
                if (12 == gameState) {
                    paintExitPrompt(graphics);
                    return;
                }
                break;
            }
            case 13: {
                updateScript();
                if (13 == gameState) {
                    paintScript(graphics);
                    return;
                }
                break;
            }
            case 14: {
                updateSequencePlayback();
                if (14 == gameState) {
                    paintMessages(graphics);
                    return;
                }
                break;
            }
            case 15: {
                stepCameraMove();
                if (15 == gameState) {
                    paintCameraMove(graphics);
                    return;
                }
                break;
            }
            case 16: {
                paintAbout(graphics);
                return;
            }
            case 17: {
                handleCameraInput();
                if (17 == gameState) {
                    // Unlike the other cases this one breaks rather than returning, which has the
                    // same effect because nothing follows the switch.
                    renderWorld(graphics);
                }
                break;
            }
            case 18: {
                updateLoadScreen();
                if (18 == gameState) {
                    paintLoading(graphics);
                    return;
                }
                break;
            }
            case 19: {
                skipIntroScroll();
                if (19 == gameState) {
                    drawIntroScroll(graphics);
                    return;
                }
                break;
            }
            case 20: {
                skipStoryScroll();
                if (20 == gameState) {
                    drawStoryScroll(graphics);
                    return;
                }
                break;
            }
            case 22: {
                // After state 22 has drawn, control continues into the state 21 handler in the
                // same frame.
                startNewGame();
                if (22 == gameState) {
                    drawCreditsScroll(graphics);
                }
            }
            // falls through to case 21
            case 21: {
                returnToMenu();
                if (21 == gameState) {
                    drawTitleScroll(graphics);
                    return;
                }
                break;
            }
            default:
                break;
        }
    }

    public static void setState(int state) {
        lastEvent = gameState;
        // Teardown is chosen by the state being left, and setup by the state being entered.
        switch (lastEvent) {
            case 0:
                releaseLogo();
                break;
            case 1:
                clearLogoImage();
                break;
            case 2:
                clearBackground();
                break;
            case 5:
                clearDialog();
                break;
            case 6:
                resetMenuCursor();
                break;
            case 8:
                clearMessage();
                break;
            case 9:
                clearControlsText();
                break;
            case 10:
                clearMessageText();
                break;
            case 18:
                releaseLoadImages();
                break;
            default:
                break;
        }

        nextState = state;
        switch (nextState) {
            case 0:
                loadResources();
                break;
            case 1:
                initMenu();
                break;
            case 2:
                resetGame();
                break;
            case 5:
                initDialog();
                break;
            case 6:
                resetSystems();
                break;
            case 7:
                initGamePass2();
                break;
            case 8:
                continueGame();
                break;
            case 9:
                loadControlsText();
                break;
            case 10:
                loadAboutText();
                break;
            case 15:
                initCameraMove();
                break;
            case 16:
                updateAbout();
                break;
            case 17:
                updateCamera();
                break;
            case 18:
                startLoading();
                break;
            case 19:
                resetPivot();
                break;
            case 20:
                resetScrollPos();
                break;
            case 21:
                resetStoryScroll();
                break;
            case 22:
                initEndingScroll();
                break;
            default:
                break;
        }

        // This final assignment takes effect after setup, so it replaces any state that a setup
        // routine set through a nested call.
        gameState = state;
        frameCounter = 0;
        frameTicks = 0;
    }

    //游戏循环主方法
    public final void run() {
        // Each frame gets an 80 ms budget, about 12 frames per second; the repaint is forced
        // synchronously, and any time left is spent yielding.
        while (running) {
            long deadline = System.currentTimeMillis() + 80L;
            repaint();
            serviceRepaints();
            while (deadline > System.currentTimeMillis())
                Thread.yield();
        }
        if (!running) {
            exitGame();
        }
    }

    private static void updateGameplay() {
        updateSprites();
        // While a sequence runs it drives the camera; during the camera move the view snaps to the
        // focus that stepCameraMove has already placed, and at other times it follows smoothly.
        if (activeSeq >= 0) {
            advanceSequence();
        } else if (gameState == 15) {
            updateViewport(false);
        } else {
            updateViewport(true);
        }
        TileMap.update(viewX, viewY, mapDirty);
        mapDirty = false;
        if (isFlagSet((byte) 16)) {
            updateSnow();
        }
        if (isFlagSet((byte) 32)) {
            updateRain();
        }
    }

    public static Character spawnActor(int slot, boolean activate) {
        short index;
        // Returns null when the free list is empty or when the actor refuses activation; the lists
        // are left untouched in both cases.
        if ((index = (short) headIndex2) < 0) {
            return null;
        }
        // Move the slot from the free list to the head of the active list
        if (actors[index].activate(index, slot, activate)) {
            // A negative slot spawns an actor that has no slot mapping.
            if (slot >= 0) {
                actorSlots[slot] = index;
            }

            headIndex2 = nextLinks[index];
            if (headIndex2 >= 0) {
                prevLinks[headIndex2] = -1;
            }

            nextLinks[index] = headIndex;
            if (headIndex >= 0) {
                prevLinks[headIndex] = index;
            }

            headIndex = index;
            return actors[index];
        }
        return null;
    }

    static Character activateActor(int slot) {
        // A new pool entry is spawned only when the slot has none; either way, the entry mapped by
        // actorSlots is returned.
        if (actorSlots[slot] < 0) {
            Character ch = spawnActor(slot, true);
            ch.init();
        }

        return actors[actorSlots[slot]];
    }

    public static Character releaseActor(int index) {
        int id = actors[index].actorId;
        // An actor with a slot id must already be mapped before it can be released; actors without
        // a slot id pass this check.
        boolean bActived = id < 0 || actorSlots[id] >= 0;
        Assert.check(bActived, "actor " + id + " has not been activated yet.");
        // On successful deactivation the entry is unlinked from the active list, moving the head
        // when it was first, and pushed onto the front of the free list.
        if (actors[index].deactivate()) {
            if (id >= 0) {
                actorSlots[id] = -1;
            }

            if (prevLinks[index] >= 0) {
                nextLinks[prevLinks[index]] = nextLinks[index];
            } else {
                headIndex = nextLinks[index];
            }

            if (nextLinks[index] >= 0) {
                prevLinks[nextLinks[index]] = prevLinks[index];
            }

            prevLinks[index] = -1;
            nextLinks[index] = headIndex2;
            if (headIndex2 >= 0) {
                prevLinks[headIndex2] = (short) index;
            }

            headIndex2 = (short) index;
            return actors[index];
        }

        return null;
    }

    private static void initActorList() {
        // All 180 entries are chained in index order into the free list, and the active list
        // starts empty.
        for (int i = 0; i < 180; ++i) {
            nextLinks[i] = (short) (i + 1);
            prevLinks[i] = (short) (i - 1);
            actors[i].ownerIndex = -1;
        }

        prevLinks[0] = -1;
        nextLinks[179] = -1;
        headIndex = -1;
        headIndex2 = 0;
    }

    // Sets one bit per map tile that the rectangle covers
    private static long buildActorMask(short[] rect) {
        // Bit y * stride + x stands for cell (x, y), with cells 256 units square and the rectangle
        // clamped to the map. For example, on a 720 by 640 map, stride is 3, and rect {100, 300,
        // 600, 400} covers cells 0 to 2 of row 1, giving bits 3 to 5, mask 0x38.
        long mask = 0L;
        int maxX = TileMap.width - 1 >> 8;
        int maxY = TileMap.height - 1 >> 8;
        int right;
        if ((right = rect[2] >> 8) > maxX) {
            right = maxX;
        }

        int bottom;
        if ((bottom = rect[3] >> 8) > maxY) {
            bottom = maxY;
        }

        int top;
        if ((top = rect[1] >> 8) < 0) {
            top = 0;
        }

        int left;
        if ((left = rect[0] >> 8) < 0) {
            left = 0;
        }

        int stride = maxX + 1;
        long rowBit = 1L << top * stride;

        for (int y = top; y <= bottom; rowBit <<= stride) {
            for (int x = left; x <= right; ++x) {
                mask |= rowBit << x;
            }

            ++y;
        }

        return mask;
    }

    private static void updateViewport(boolean smooth) {
        int targetX;
        // The target puts the focus at the screen centre, clamped so the view stays inside the
        // map; for example, focusX 100 gives -20, which is clamped to 0.
        if ((targetX = focusX - 120) < 0) {
            targetX = 0;
        }

        if (targetX >= TileMap.width - 240) {
            targetX = TileMap.width - 240 - 1;
        }

        int targetY;
        if ((targetY = focusY - 160) < 0) {
            targetY = 0;
        }

        if (targetY >= TileMap.height - 320) {
            targetY = TileMap.height - 320 - 1;
        }

        if (smooth) {
            int dx = targetX - viewX;
            int dy = targetY - viewY;
            int absDx = dx >= 0 ? dx : -dx;
            int absDy = dy >= 0 ? dy : -dy;
            // The longer axis is capped at hitCount and the shorter one is scaled to keep the
            // direction. For example, dx 40, dy 10 and hitCount 8 give ratio 64, dx 8 and dy 2,
            // and halving then moves the view by 4 and 1. When both axes are equal, no cap is
            // applied.
            if (absDx > absDy) {
                if (absDx > hitCount) {
                    int ratio = (dy << 8) / dx;
                    dx = dx > 0 ? hitCount : -hitCount;
                    dy = dx * ratio >> 8;
                }
            } else if (absDx < absDy && absDy > hitCount) {
                int ratio = (dx << 8) / dy;
                dy = dy > 0 ? hitCount : -hitCount;
                dx = dy * ratio >> 8;
            }

            // Only half the capped step is applied each frame, so the view eases toward the
            // target.
            viewX += dx / 2;
            viewY += dy / 2;
        } else {
            viewX = targetX;
            viewY = targetY;
            // In snap mode the focus is also moved to the clamped centre, so it never points
            // outside the map.
            focusX = targetX + 120;
            focusY = targetY + 160;
        }

        viewRect[0] = (short) viewX;
        viewRect[1] = (short) viewY;
        viewRect[2] = (short) (viewX + 240);
        viewRect[3] = (short) (viewY + 320);
    }

    public static void setFocus(int fx, int fy) {
        focusX = fx;
        focusY = fy;
    }

    public static void drawTransformedImage(Graphics graphics, Image image, int ox, int oy, int w, int h, int x, int y, int anchor, int transform) {
        DirectGraphics directGraphics = DirectUtils.getDirectGraphics(graphics);
        // Source rectangle (ox, oy, w, h) is drawn at (x, y) with the given transform. Cases 1, 3,
        // 6 and 7 rotate by 90 degrees, so the clip swaps w and h, and the offsets move the source
        // rectangle to where it lands after rotating or flipping. The DirectGraphics values are
        // rotations in degrees, 8192 for a horizontal flip and 16384 for a vertical flip, and
        // cases 6 and 7 combine the horizontal flip with 90 and 270.
        switch (transform) {
            case 0:
                graphics.setClip(x, y, w, h);
                graphics.drawImage(image, x - ox, y - oy, anchor);
                break;
            case 1:
                graphics.setClip(x, y, h, w);
                directGraphics.drawImage(image, x - oy, y - (image.getWidth() - ox - w), anchor, 90);
                break;
            case 2:
                graphics.setClip(x, y, w, h);
                directGraphics.drawImage(image, x - (image.getWidth() - ox - w), y - (image.getHeight() - oy - h), anchor, 180);
                break;
            case 3:
                graphics.setClip(x, y, h, w);
                directGraphics.drawImage(image, x - (image.getHeight() - oy - h), y - ox, anchor, 270);
                break;
            case 4:
                graphics.setClip(x, y, w, h);
                directGraphics.drawImage(image, x - (image.getWidth() - ox - w), y - oy, anchor, 8192);
                break;
            case 5:
                graphics.setClip(x, y, w, h);
                directGraphics.drawImage(image, x - ox, y - (image.getHeight() - oy - h), anchor, 16384);
                break;
            case 6:
                graphics.setClip(x, y, h, w);
                directGraphics.drawImage(image, x - (image.getHeight() - oy - h), y - (image.getWidth() - ox - w), anchor, 8282);
                break;
            case 7:
                graphics.setClip(x, y, h, w);
                directGraphics.drawImage(image, x - oy, y - ox, anchor, 8462);
                break;
        }

        // The clip is always reset to the full screen afterwards, so later drawing is not cut to
        // the sprite.
        graphics.setClip(0, 0, TileMap.screenWidth, TileMap.screenHeight);
    }

    private static void readTypes(DataInputStream stream) throws IOException {
        // Layout: a byte count of sequences; for each sequence, a short step count and a byte
        // actor count; for each actor, a short slot id, a byte entry count and then that many
        // nine-byte entries.
        dragDY = stream.readByte();
        pathX = new short[dragDY];
        byteCache = new byte[dragDY];
        shortCache2D = new short[dragDY][];
        byteGrid = new byte[dragDY][][];

        for (int typeIndex = 0; typeIndex < dragDY; ++typeIndex) {
            pathX[typeIndex] = stream.readShort();
            byte typeCount = stream.readByte();
            byteCache[typeIndex] = (byte) typeCount;
            shortCache2D[typeIndex] = new short[typeCount];
            byteGrid[typeIndex] = new byte[typeCount][];

            for (int j = 0; j < typeCount; ++j) {
                shortCache2D[typeIndex][j] = stream.readShort();
                byte entryBytes = stream.readByte();
                byteGrid[typeIndex][j] = new byte[entryBytes * 9];
                stream.readFully(byteGrid[typeIndex][j]);
            }
        }

    }

    public static int findTypeSlot(int type) {
        // Returns the first sequence that lists the slot id, or -1 if no sequence lists it.
        for (int typeIndex = 0; typeIndex < dragDY; ++typeIndex) {
            for (int i = 0; i < byteCache[typeIndex]; ++i) {
                if (shortCache2D[typeIndex][i] == type) {
                    return typeIndex;
                }
            }
        }

        return -1;
    }

    private static void initSequenceActors() {
        Character ch;
        // All active actors are first marked as not in a sequence, so that only the actors listed
        // below take part.
        for (int i = headIndex; i >= 0; i = nextLinks[i]) {
            actors[i].seqIndex = -1;
        }

        cachedSceneB = 0;
        dragDX = 0;

        short actorSlot;
        // Each listed slot is spawned if needed and given its position in the list, and its
        // sequence starts from step 0.
        for (int i = 0; i < byteCache[activeSeq]; ++i) {
            ch = activateActor(actorSlot = shortCache2D[activeSeq][i]);
            ch.seqIndex = i;
            ch.seqStep = 0;
            ch.scriptUpdate();
        }

        labels = null;
        // Property 16398 gives the camera mode of the sequence; modes 0 and 1 switch the screen
        // effect to 0, and stopSequence later sets it to 3.
        if (currentObject.getProp(16398) == 0 || currentObject.getProp(16398) == 1) {
            setScreenEffect(0);
        }

    }

    public static void stopSequence() {
        activeSeq = -1;
        cachedSceneB = -1;
        short actorSlot;
        // The actor of the triggering object, if a sequence ran, is disabled when it has a pool entry.
        if (currentSceneId >= 0 && (actorSlot = actorSlots[currentSceneId]) >= 0) {
            actors[actorSlot].setActive(false);
        }

        currentSceneId = -1;
        currentObject = null;
        setScreenEffect(3);
        labels = null;
        // If the hero took part, it leaves its action when it is still on the first lookup entry;
        // its flags are then cut down to the masked bits and given a fixed set of bits.
        if (player.seqIndex >= 0) {
            int action;
            if ((action = player.action) == GameMenuKeys.ACTIONS[0][0]) {
                player.stop();
                player.setFrame(0);
            }

            player.flags &= 0x300000ff;
            player.setFlag(1090519040);
        }
    }

    private static void runSequence() {
        // Fast-forwards by running whole gameplay updates in a loop until the sequence ends, all
        // within one frame.
        while (activeSeq >= 0 && cachedSceneB >= 0) {
            updateGameplay();
        }
    }

    private static void tryStartSequence(boolean start) {
        if (currentObject != null) {
            if (currentObject.getProp(16398) == 0 && start) {
                // Skipping is possible only in camera mode 0, only when the caller allows it, and
                // only while that key is pressed.
                if (InputState.isPressed(8192)) {
                    runSequence();
                }
            }
        }
    }

    private static void advanceSequence() {
        // The first advance only sets up the actors; stepping starts on the next call.
        if (cachedSceneB < 0) {
            initSequenceActors();
        } else {
            // With introDone set, the sequence moves one step every three frames, otherwise one
            // step per frame, so a 30-step sequence lasts 90 or 30 frames; dragDX counts thirds of
            // a step either way.
            if (introDone) {
                ++dragDX;
                if (dragDX % 3 == 0) {
                    ++cachedSceneB;
                }
            } else {
                dragDX += 3;
                ++cachedSceneB;
            }

            if (cachedSceneB >= pathX[activeSeq]) {
                stopSequence();
                // Playback in state 14 returns to the state that was current before it began.
                if (gameState == 14) {
                    setState(lastEvent);
                }
            } else {
                // Modes other than 1 and 2 keep the camera on the object: it eases in on step 0
                // and snaps on later steps. Modes 1 and 2 ease toward the current focus, and mode
                // 1 also refreshes the hero.
                if (currentObject.getProp(16398) != 2 && currentObject.getProp(16398) != 1) {
                    focusX = currentObject.posX >> 8;
                    focusY = currentObject.posY >> 8;
                    if (currentObject.seqStep == 0) {
                        updateViewport(true);
                    } else {
                        updateViewport(false);
                    }
                } else {
                    updateViewport(true);
                    if (currentObject.getProp(16398) == 1) {
                        player.applyCamera();
                    }
                }
            }
        }
    }

    public static void setIntroDone(boolean done) {
        // Assigns only when the value differs; an equal value leaves the field as it is.
        if (introDone == done) {
        } else {
            introDone = done;
        }
    }

    private static int loadCell() {
        // Map, script and scene for the current cell are loaded in that order before the stored
        // fontSize is returned.
        TileMap.load(cellIndex);
        loadScript(cellIndex);
        loadScene(cellIndex);
        return fontSize;
    }

    /*
     * Runs the game canvas. It loads configuration, scene and animation data from packed binary
     * resources into shared static arrays. It folds key events into a held-key bitmask for InputState,
     * and paints full-screen effects over the scene each frame. Loading has an order: config.bin fills
     * fontYStart, animationTotal and the per-type byte tables, which loadScene then uses as byte
     * offsets into scenes.bin and loadAnimations uses to pick entries out of animation.bin. The wipe,
     * fade, flash, shutter, snow, rain and box effects share overlayAlpha, alphaRising and the
     * particle arrays, and drawEffects calls each active one in a fixed order. All drawing assumes a
     * 240 by 320 screen and turns world coordinates into screen coordinates by subtracting viewX and
     * viewY.
     */
    /*
     * Nearly all state is static, so every method reads and writes the same arrays; the instance holds
     * only the two flags that hideNotify and showNotify pass between each other.
     */
  public static Image imgTitle;
  public static Image imgContinue;
  public static Image imgDialog;
  
  /**
   * Reads a short count, then count+1 int offsets, then walks the entries in order. It decodes
   * only the two entries whose indices are classSpriteIds[66] and classSpriteIds[64], and only while their
   * slots are still null; every other entry is skipped. It needs loadConfig first for classSpriteIds,
   * tiles and animationTotal. Any exception is printed and leaves later slots unread.
   */
  public static void loadAnimations()
  {
    DataInputStream stream = null;
    try
    {
      stream = new DataInputStream("".getClass().getResourceAsStream("/bin/animation.bin"));
      // The extra offset lets entry i's length be offsets[i+1] minus offsets[i]; offsets 0, 120,
      // 300 give lengths 120 and 180.
      int[] offsets = new int[stream.readShort() + 1];
      int i = 0;
      while (i < offsets.length) {
        offsets[(i++)] = stream.readInt();
      }
      i = 0;
      while (i < animationTotal)
      {
        // only the two world map animations are read here, and only once
        if (((i != classSpriteIds[66]) || (tiles[classSpriteIds[66]] != null)) && ((i != classSpriteIds[64]) || (tiles[classSpriteIds[64]] != null))) {
          // Skipping keeps the stream aligned with the offset table only if readSprite consumes
          // exactly the same span when an entry is decoded.
          stream.skip(offsets[(i + 1)] - offsets[i]);
        } else {
          tiles[i] = new SpriteSet();
          tiles[i] = SpriteSet.readSprite(stream);
          System.out.println("DEBUG >>　\tread 读取世界地图动画 animation[" + i + "].");
        }
        i++;
      }
      stream.close();
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
  }
  
  /**
   * Drops the references to scene, actor and script data so they can be collected, and sets the
   * cached scene ids to -1, meaning no scene is held. It then resets the effects before asking for
   * garbage collection.
   */
  public static void clearCaches()
  {
    actorRect2 = null;
    actorOffsets = null;
    actorSlots = null;
    actorAttr1 = null;
    pathX = null;
    byteCache = null;
    shortCache2D = null;
    byteGrid = null;
    activeSeq = -1;
    cachedSceneB = -1;
    currentSceneId = -1;
    dataA = null;
    baseScriptMeta = null;
    dataC = null;
    dataD = null;
    stringsB = null;
    stringsA = null;
    releaseAnimations(true);
    System.gc();
  }
  
  /**
   * config.bin is read in this order: a byte N, N+1 int scene offsets, a byte animation total, 2N
   * longs, a byte type count, then three bytes per type. It must run before loadScene and
   * loadAnimations. Errors are printed only when Assert.logLoadErrors is set.
   */
  private static void loadConfig()
  {
    try
    {
      DataInputStream stream = new DataInputStream("".getClass().getResourceAsStream("/bin/config.bin"));
      numNFonts = stream.readByte();
      fontYStart = new int[numNFonts + 1];
      for (int k = 0; k < fontYStart.length; k++) {
        fontYStart[k] = stream.readInt();
      }
      animationTotal = stream.readByte();
      // The animation array is allocated only when null, so sprites already loaded survive a
      // second config load.
      if (tiles == null) {
        tiles = new SpriteSet[animationTotal];
      }
      // Two longs per entry; with 5 entries, 10 longs are read.
      bitmasks = new long[numNFonts << 1];
      for (int k = 0; k < bitmasks.length; k++) {
        bitmasks[k] = stream.readLong();
      }
      // buildFlagMasks runs after bitmasks is filled and before the type table is read; the stream
      // position itself does not depend on it.
      buildFlagMasks();
      typeCount = stream.readByte();
      classSpriteIds = new byte[typeCount];
      classFlags = new byte[typeCount];
      animTypes = new byte[typeCount];
      for (int k = 0; k < typeCount; k++)
      {
        classSpriteIds[k] = stream.readByte();
        classFlags[k] = stream.readByte();
        animTypes[k] = stream.readByte();
      }
      stream.close();
    }
    catch (Exception e)
    {
      if (Assert.logLoadErrors)
      {
        System.out.println("/bin/config.binis  failing Load");
        e.printStackTrace();
      }
    }
  }
  
  /**
   * Jumps to the scene's byte offset from fontYStart and reads a header: a short that is
   * discarded, sceneFlags, another discarded short, then the actor count. Next come
   * actorCount+1 int byte offsets and the packed actor shorts. readTypes then continues from the
   * same stream position, so the read order must match the file exactly.
   */
  private static void loadScene(int sceneIndex)
  {
    try
    {
      DataInputStream stream = new DataInputStream("".getClass().getResourceAsStream("/bin/scenes.bin"));
      stream.skip(fontYStart[sceneIndex]);
      stream.readShort();
      sceneFlags = stream.readInt();
      stream.readShort();
      actorCount = stream.readShort();
      actorSlots = new short[actorCount];
      int[] offsets = new int[actorCount + 1];
      actorOffsets = new short[actorCount + 1];
      actorAttr1 = new long[actorCount];
      for (int i = 0; i < offsets.length; i++)
      {
        offsets[i] = stream.readInt();
        // Byte offsets are halved into short indices; offsets 0, 12, 40 give 0, 6, 20, so actor 1
        // owns actorRect2[6] to actorRect2[19].
        actorOffsets[i] = ((short)(offsets[i] >> 1));
      }
      // The last offset is the total byte size of the actor data, so half of it is the number of
      // shorts.
      actorRect2 = new short[offsets[actorCount] >> 1];
      for (int i = 0; i < actorRect2.length; i++) {
        actorRect2[i] = stream.readShort();
      }
      readTypes(stream);
      stream.close();
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
  }
  
  /**
   * Fills activeTiles with player's first 30 stats and then with dirtyFlags, and updates the
   * flags of every linked actor. It then copies actorRect2 into sortKeys, which must be at least
   * as long as actorRect2.
   */
  private static void prepareScene()
  {
    for (int i = 0; i < activeTiles.length; i++) {
      if (i < 30) {
        activeTiles[i] = player.stats[i];
      } else {
        activeTiles[i] = dirtyFlags[(i - 30)];
      }
    }
    // walk the linked list of actors
    for (int i = headIndex; i >= 0; i = nextLinks[i])
    {
      actors[i].setFlag(-2147483646);
      // The mask keeps bits 0 to 7 and bits 28 and 29 of the flags just set.
      actors[i].setProp((short) 2, actors[i].status & 0x300000FF);
    }
    System.arraycopy(actorRect2, 0, sortKeys, 0, actorRect2.length);
  }
  
  /**
   * Called by the platform when the canvas is hidden. Besides stopping SceneManager, state 2
   * records that it must restart on return, and state 4 records the pause and moves to state 6.
   */
  public final void hideNotify()
  {
    SceneManager.stop();
    if (gameState == 2)
    {
      flagFirst = true;
      return;
    }
    if (gameState == 4)
    {
      flagSecond = true;
      setState(6);
    }
  }
  
  /**
   * Only the state-2 path restarts SceneManager; the state-4 path just clears its flag, so the
   * game stays in state 6 until something else changes it.
   */
  public final void showNotify()
  {
    if (flagFirst)
    {
      SceneManager.play(0, -1);
      flagFirst = false;
    }
    else if (flagSecond)
    {
      flagSecond = false;
    }
  }
  
  /**
   * ORing the mask into heldKeys keeps every held key, so InputState always receives the full set
   * of keys currently down.
   */
  public final void keyPressed(int keyCode)
  {
    keyCode = InputState.keyToMask(keyCode);
    InputState.heldKeys |= keyCode;
    if (Assert.logKeys) {
      System.out.print("press -----> ");
    }
    InputState.enqueue(InputState.heldKeys);
  }
  
  public final void keyReleased(int keyCode)
  {
    keyCode = InputState.keyToMask(keyCode);
    // XOR with all ones is a bitwise NOT, so only this key's bit is cleared; held 0110 and
    // released 0010 leave 0100.
    InputState.heldKeys &= (keyCode ^ 0xFFFFFFFF);
    if (Assert.logKeys) {
      System.out.print("release <----- ");
    }
    InputState.enqueue(InputState.heldKeys);
  }
  
  private static void drawPendingLines()
  {
    // each queued line takes five entries: color, x1, y1, x2, y2
    while (cost > 0)
    {
      // Decrementing first turns the count into the index of the last queued line, and the loop
      // leaves the queue empty.
      cost -= 1;
      screenGraphics.setClip(0, 0, 240, 320);
      screenGraphics.setColor(lineBuffer[(cost * 5)]);
      screenGraphics.drawLine(lineBuffer[(1 + cost * 5)] - viewX, lineBuffer[(2 + cost * 5)] - viewY, lineBuffer[(3 + cost * 5)] - viewX, lineBuffer[(4 + cost * 5)] - viewY);
    }
  }
  
  private static void startWipe(byte direction)
  {
    wipeDirection = direction;
    setEffectState(1, 2);
  }
  
  /**
   * During frameTicks 0 to 11 it draws twelve black columns starting every 20 pixels. Direction 0
   * uses width 2*(12-frameTicks), so frame 3 gives 18 pixels and the bars shrink; otherwise the
   * width is 2*frameTicks, so frame 3 gives 6 pixels. Returns true while drawing; outside that
   * range it turns effect 2 off and returns false.
   */
  private static boolean updateWipe()
  {
    lastKey += 1;
    if ((frameTicks >= 0) && (frameTicks < 12))
    {
      screenGraphics.setClip(0, 0, 240, 320);
      screenGraphics.setColor(0);
      int i = wipeDirection == 0 ? 12 - frameTicks : frameTicks;
      for (int j = 0; j < 12; j++) {
        screenGraphics.fillRect(j * 20, 0, i * 2, 320);
      }
      return true;
    }
    setEffectState(0, 2);
    wipeDirection = -1;
    return false;
  }
  
  public static short combineBytes(byte high, byte low)
  {
    // Masking low with 0xFF stops sign extension; high 0x01 and low 0xF0 give 0x01F0, or 496,
    // while without the mask the OR would give -16.
    return (short)(high << 8 | low & 0xFF);
  }
  
  /**
   * Later effects paint over earlier ones, ending with the popup. When effect 0's timer reaches
   * zero, it is switched off and the method returns early, so nothing else, not even the popup, is
   * drawn that frame.
   */
  private static void drawEffects(Graphics graphics)
  {
    if (delayTimer > 0)
    {
      delayTimer -= 1;
      if (delayTimer == 0) {
        delayTimer = 0;
      }
    }
    if (screenEffectCounter[0] > 0)
    {
      effectTimer -= 1;
      if (effectTimer == 0)
      {
        setEffectState(0, 0);
        return;
      }
      updateCurtainPulseStep();
    }
    if (screenEffectCounter[2] > 0) {
      updateWipe();
    }
    if (screenEffectCounter[5] > 0) {
      drawSnow2(graphics);
    }
    if (screenEffectCounter[6] > 0) {
      drawRain2(graphics);
    }
    if (screenEffectCounter[7] > 0) {
      drawWhiteFlash();
    }
    if (screenEffectCounter[11] > 0) {
      drawRedFlash();
    }
    if (screenEffectCounter[8] > 0) {
      drawShutter();
    }
    if (screenEffectCounter[9] > 0) {
      drawDialog(graphics);
    }
    if (screenEffectCounter[10] > 0) {
      drawFadeOverlay();
    }
    paintPopup(graphics);
  }
  
  /**
   * Direction 1 starts transparent and rises to opaque; any other direction starts opaque and
   * falls. frames must not be zero, or the division throws. With frames 200 the step is 102, so a
   * rising fade clamps at 255 on its third frame.
   */
  private static void startFade(byte direction, int style, int frames)
  {
    if (direction == 1) {
      overlayAlpha = 0;
    } else {
      overlayAlpha = 255;
    }
    fadeDirection = direction;
    fadeStep = 20400 / frames;
    setEffectState(1, 10);
  }
  
  private static void drawFadeOverlay()
  {
    // A rising fade stays on at full alpha after it clamps; only a falling fade turns itself off
    // when it reaches 0.
    if (fadeDirection == 1)
    {
      overlayAlpha += fadeStep;
      if (overlayAlpha >= 255) {
        overlayAlpha = 255;
      }
    }
    else
    {
      overlayAlpha -= fadeStep;
      if (overlayAlpha <= 0)
      {
        overlayAlpha = 0;
        setEffectState(0, 10);
      }
    }
    // The alpha goes in the top byte of the ARGB color that DirectGraphics uses to fill the
    // fadeX/fadeY quad.
    int i = overlayAlpha << 24 | overlayColor;
    screenGraphics.setClip(0, 0, 240, 320);
    directGraphics.fillPolygon(fadeX, 0, fadeY, 0, 4, i);
  }
  
  /**
   * Modes 1 and 5 start with the bars at step 18 and open them, 2 and 4 start at 0 and close them,
   * 0 holds fixed 54 and 32 pixel bars, 3 clears the bars and turns effect 8 off, and 6 fills the
   * whole screen at once without changing effect 8's state.
   */
  public static void setScreenEffect(int effect)
  {
    if (effect == 1)
    {
      shutterMode = 1;
      shutterStep = 18;
      setEffectState(1, 8);
      System.out.println("开屏幕");
    }
    else if (effect == 2)
    {
      shutterMode = 2;
      shutterStep = 0;
      setEffectState(1, 8);
      System.out.println("关屏幕");
    }
    else if (effect == 4)
    {
      shutterTop = 0;
      shutterBottom = 0;
      shutterMode = 4;
      shutterStep = 0;
      setEffectState(1, 8);
      System.out.println("下拉屏幕");
    }
    else if (effect == 5)
    {
      shutterTop = 54;
      shutterBottom = 32;
      shutterMode = 5;
      shutterStep = 18;
      setEffectState(1, 8);
      System.out.println("上拉屏幕");
    }
    else if (effect == 0)
    {
      shutterStep = 0;
      shutterTop = 54;
      shutterBottom = 32;
      shutterMode = 0;
      setEffectState(1, 8);
      System.out.println("遮挡屏幕");
    }
    else if (effect == 3)
    {
      shutterMode = 3;
      shutterTop = 0;
      shutterBottom = 0;
      shutterStep = 0;
      setEffectState(0, 8);
      System.out.println("取消遮挡屏幕");
    }
    else if (effect == 6)
    {
      fillBand(screenGraphics, 0, 0, 320);
      shutterMode = 6;
      System.out.println("遮挡全屏幕");
    }
  }
  
  /**
   * Each frame advances the step for the current mode and chains to the next one: 1 and 5 end in
   * mode 3, 2 ends in mode 6, and 4 runs to 23 before switching to mode 0, which resets the step
   * to 0.
   */
  private static void drawShutter()
  {
    if (shutterMode == 1)
    {
      shutterStep -= 1;
      if (shutterStep < 0)
      {
        shutterStep = 0;
        setScreenEffect(3);
      }
    }
    else if (shutterMode == 2)
    {
      shutterStep += 1;
      if (shutterStep > 18)
      {
        shutterStep = 18;
        setScreenEffect(6);
      }
    }
    else if (shutterMode == 4)
    {
      shutterStep += 1;
      if (shutterStep > 23)
      {
        shutterStep = 18;
        setScreenEffect(0);
      }
    }
    else if (shutterMode == 5)
    {
      shutterStep -= 1;
      if (shutterStep < 0)
      {
        shutterStep = 0;
        setScreenEffect(3);
      }
    }
    else if (shutterMode == 0)
    {
      shutterStep = 0;
    }
    int i = 0;
    int j;
    int k;
    if ((shutterMode == 2) || (shutterMode == 1) || (shutterMode == 0))
    {
      i = shutterStep > 18 ? 18 : shutterStep;
      // The heights move from shutterTop or shutterBottom toward 161 over 18 steps. With a start
      // of 0 at step 9, each bar is 9*161/18 = 80 pixels. At step 18 both bars reach 161 and
      // together cover all 320 rows.
      j = shutterTop + i * (160 - shutterTop + 1) / 18;
      k = shutterBottom + i * (160 - shutterBottom + 1) / 18;
    }
    else if ((shutterMode == 4) || (shutterMode == 5))
    {
      i = shutterStep;
      // Modes 4 and 5 scale linearly up to 54 and 32 pixels at step 18; step 9 gives 27 and 16,
      // and mode 4's step 23 briefly gives 69 and 40.
      j = i * 54 / 18;
      k = i * 32 / 18;
    }
    else
    {
      j = 0;
      k = 0;
    }
    screenGraphics.setClip(0, 0, 240, 320);
    screenGraphics.setColor(0);
    screenGraphics.fillRect(0, 0, 240, j);
    screenGraphics.fillRect(0, 320 - k, 240, k);
    // The two grey edge lines on each bar's inner side are drawn only while the bars are not fully
    // closed.
    if (i != 18)
    {
      screenGraphics.setColor(4276545);
      screenGraphics.drawLine(0, j, 240, j);
      screenGraphics.drawLine(0, 320 - k - 1, 240, 320 - k - 1);
      screenGraphics.setColor(6974058);
      screenGraphics.drawLine(0, j + 1, 240, j + 1);
      screenGraphics.drawLine(0, 320 - k - 2, 240, 320 - k - 2);
    }
    if (shutterMode == 6) {
      fillBand(screenGraphics, 0, 0, 320);
    }
  }
  
  /**
   * Once frameTicks reaches 12, the alpha moves by 51 per call, so it bounces between 0 and 255 in
   * five steps. The equality test only catches the ends if the alpha starts on a multiple of 51.
   */
  private static void updateCurtainPulseStep()
  {
    if (frameTicks >= 12)
    {
      if (alphaRising) {
        overlayAlpha += 51;
      } else {
        overlayAlpha -= 51;
      }
      if ((overlayAlpha == 255) || (overlayAlpha == 0)) {
        alphaRising = !alphaRising;
      }
      int i = overlayAlpha << 24 | 0xFF0000;
      screenGraphics.setClip(0, 0, 240, 320);
      directGraphics.drawPolygon(clipXs, 0, clipYs, 0, 4, i);
      directGraphics.drawPolygon(borderXs, 0, borderYs, 0, 4, i);
    }
  }
  
  /**
   * It rises by 21 per frame, reaching the 255 clamp on the 13th frame. It holds there until the
   * hold count passes 5, then falls by 17 per frame. At 0 it resets alphaRising for the next flash
   * and turns effect 7 off.
   */
  private static void drawWhiteFlash()
  {
    if (alphaRising) {
      overlayAlpha += 21;
    } else {
      overlayAlpha -= 17;
    }
    if (overlayAlpha >= 255)
    {
      overlayAlpha = 255;
      flashHoldCount += 1;
      if (flashHoldCount > 5)
      {
        alphaRising = false;
        flashHoldCount = 0;
      }
    }
    if (overlayAlpha <= 0)
    {
      alphaRising = true;
      overlayAlpha = 0;
      setEffectState(0, 7);
    }
    int i = overlayAlpha << 24 | 0xFFFFFF;
    screenGraphics.setClip(0, 0, 240, 320);
    directGraphics.fillPolygon(fadeX, 0, fadeY, 0, 4, i);
  }
  
  /**
   * The same cycle with a 63 peak: three frames up, a short hold at the peak, three frames down,
   * then effect 11 turns off.
   */
  private static void drawRedFlash()
  {
    if (alphaRising) {
      overlayAlpha += 21;
    } else {
      overlayAlpha -= 21;
    }
    if (overlayAlpha >= 63)
    {
      overlayAlpha = 63;
      flashHoldCount += 1;
      if (flashHoldCount > 2)
      {
        alphaRising = false;
        flashHoldCount = 0;
      }
    }
    if (overlayAlpha <= 0)
    {
      alphaRising = true;
      overlayAlpha = 0;
      setEffectState(0, 11);
    }
    int i = overlayAlpha << 24 | 0xFF0000;
    screenGraphics.setClip(0, 0, 240, 320);
    directGraphics.fillPolygon(fadeX, 0, fadeY, 0, 4, i);
  }
  
  private static void setEffectState(int value, int effect)
  {
    // Indices outside 0 to 18 are ignored without any error.
    if ((effect >= 0) && (effect < 19))
    {
      screenEffectFlag[effect] = value;
      if (value <= 0) {
        return;
      }
    }
  }
  
  private static int[] getEffectStates()
  {
    // This returns the live array, so changing it changes the effect states directly.
    return screenEffectFlag;
  }
  
  private static void clearEffectStates()
  {
    for (int i = 0; i < screenEffectFlag.length; i++) {
      screenEffectFlag[i] = 0;
    }
  }
  
  /**
   * The first call only seeds the particles and draws nothing. The remainder can be negative, so
   * the seeded x values range about ±237 pixels around viewX. Drift values are -1, 0 or 1. A
   * nonzero size flag draws one pixel; zero draws a 2 by 2 rectangle.
   */
  private static void drawSnow2(Graphics graphics)
  {
    Random random = new Random();
    if (!snowInitialized)
    {
      for (int i = 0; i < loopCount; i++)
      {
        effectXs[i] = (random.nextInt() % 100 * 240 / 100 + viewX);
        effectYs[i] = (random.nextInt() % 100 * 320 / 100 + viewY);
        effectTypes[i] = (random.nextInt() % 2);
        effectAlphas[i] = ((byte)(random.nextInt() % 2));
      }
      snowInitialized = true;
      return;
    }
    graphics.setColor(255, 255, 255);
    if (effectActive) {
      if (rawLength > 1)
      {
        rawLength -= 1;
      }
      else
      {
        // pick a new wind direction for the next gust
        rawLength = (healDelay + random.nextInt() % 8);
        rawOffset = (random.nextInt() % 2);
        while (rawOffset == 0) {
          rawOffset = (random.nextInt() % 2);
        }
      }
    }
    for (int i = 0; i < loopCount; i++)
    {
      if (effectActive)
      {
        effectXs[i] += effectTypes[i];
        effectYs[i] += 1;
        // Wraps each flake into the visible window; with viewX 100, x 341 becomes
        // (341-100+240)%240+100 = 101.
        effectXs[i] = ((effectXs[i] - viewX + 240) % 240 + viewX);
        effectYs[i] = ((effectYs[i] - viewY + 320) % 320 + viewY);
        if (rawLength <= 1)
        {
          int j;
          // The remainder ranges from -9 to 9, so about 3 in 19 flakes get their own random drift
          // and the rest follow the gust.
          if ((j = random.nextInt() % 10) < -6)
          {
            effectTypes[i] = (random.nextInt() % 2);
            while (effectTypes[i] == 0) {
              effectTypes[i] = (random.nextInt() % 2);
            }
          }
          else
          {
            effectTypes[i] = rawOffset;
          }
        }
      }
      if (effectAlphas[i] != 0) {
        graphics.drawLine(effectXs[i] - viewX, effectYs[i] - viewY, effectXs[i] - viewX, effectYs[i] - viewY);
      } else {
        graphics.drawRect(effectXs[i] - viewX, effectYs[i] - viewY, 1, 1);
      }
    }
  }
  
  /**
   * The first call only seeds and returns. Drops start in columns 8 pixels apart that are not
   * offset by the camera. A zero size flag makes a slow drop, moving 5 down and 3 left and drawn
   * as a short diagonal; any other value makes a fast drop, moving 7 down and 5 left and drawn as
   * a 7 by 13 streak.
   */
  private static void drawRain2(Graphics graphics)
  {
    Random random = new Random();
    if (!rainInitialized)
    {
      for (int i = 0; i < rainCount; i++)
      {
        effectXs[i] = (i * 8);
        effectYs[i] = (random.nextInt() % 100 * 320 / 100 + viewY);
        effectTimers2[i] = (dialogTimer + random.nextInt() % 6);
        effectTypes[i] = Math.abs(attackRange + random.nextInt() % 5);
        effectAlphas[i] = ((byte)(random.nextInt() % 6));
      }
      rainInitialized = true;
      return;
    }
    graphics.setColor(167, 167, 167);
    if ((effectActive) && (rawLength <= 1))
    {
      rawLength = (healDelay + random.nextInt() % 80);
      rawOffset = Math.abs(random.nextInt() % 5);
    }
    for (int i = 0; i < rainCount; i++)
    {
      if (effectActive)
      {
        if (effectAlphas[i] == 0)
        {
          effectYs[i] += 5;
          effectXs[i] -= 3;
        }
        else
        {
          effectYs[i] += 7;
          effectXs[i] -= 5;
        }
        effectYs[i] = ((effectYs[i] - viewY + 320) % 320 + viewY);
        effectXs[i] = ((effectXs[i] - viewX + 240) % 240 + viewX);
        int j;
        // With j from -9 to 9, only 9 increments a drop's value (1 in 19) while -9 to 1 decrement
        // it (11 in 19). The clamps then force values below 0 to 0 and values above 5 to 4.
        if ((j = random.nextInt() % 10) > 8) {
          effectTypes[i] += 1;
        }
        if (j < 2) {
          effectTypes[i] -= 1;
        }
        if (effectTypes[i] < 0) {
          effectTypes[i] = 0;
        }
        if (effectTypes[i] > 5) {
          effectTypes[i] = 4;
        }
      }
      if (effectAlphas[i] == 0) {
        graphics.drawLine(effectXs[i] - viewX, effectYs[i] - viewY, effectXs[i] - viewX - 1, effectYs[i] - viewY + 1);
      } else {
        graphics.drawLine(effectXs[i] - viewX, effectYs[i] - viewY, effectXs[i] - viewX - 7, effectYs[i] - viewY + 13);
      }
    }
  }
  
  /**
   * Moves every box in the open state 1 into the closing state 3; only the first clockB rows are
   * checked.
   */
  private static void resetLineEntries()
  {
    if (grid2 == null) {
      return;
    }
    for (int i = 0; i < clockB; i++) {
      if (grid2[i][0] == 1) {
        grid2[i][0] = 3;
      }
    }
  }
  
  /**
   * Box states: 1 draws the full box and sets dialogVisible after more than three frames. 2 opens
   * by shrinking 8-pixel inset steps, and 3 closes by growing them. 4 pulses with 1-pixel insets.
   * Each frame runs clockA inner steps but draws only on the last one. For state 2 with clockA 2
   * and insets 5 and 3, a frame draws at 32 and 16 pixels and leaves the insets at 3 and 1.
   */
  private static void drawLineEntries(Graphics graphics)
  {
    graphics.setClip(0, 0, 240, 320);
    if (grid2 == null) {
      return;
    }
    for (int i = 0; i < clockB; i++) {
      int offX;
      int offY;
      switch (grid2[i][0])
      {
      case 1: 
        drawBevelBox(graphics, grid2[i][1], grid2[i][2], grid2[i][3], grid2[i][4], 0);
        boxOpenTicks += 1;
        if (boxOpenTicks > 3) {
          dialogVisible = true;
        }
        break;
      case 2: 
        boxOpenTicks = 0;
        dialogVisible = false;
        for (int j = 0; j < clockA; j++)
        {
          offX = grid2[i][6] * 8;
          offY = grid2[i][7] * 8;
          if (j == clockA - 1) {
            drawBevelBox(graphics, grid2[i][1] + offX, grid2[i][2] + offY, grid2[i][3] - 2 * offX, grid2[i][4] - 2 * offY, 0);
          }
          if (grid2[i][6] > 0) {
            grid2[i][6] -= 1;
          }
          if (grid2[i][7] > 0) {
            grid2[i][7] -= 1;
          }
          if ((grid2[i][6] == 0) && (grid2[i][7] == 0))
          {
            grid2[i][0] = 1;
          }
        }
        break;
      case 3: 
        boxOpenTicks = 0;
        dialogVisible = false;
        for (int j = 0; j < clockA; j++)
        {
          offX = grid2[i][6] * 8;
          offY = grid2[i][7] * 8;
          if (j == clockA - 1) {
            drawBevelBox(graphics, grid2[i][1] + offX, grid2[i][2] + offY, grid2[i][3] - 2 * offX, grid2[i][4] - 2 * offY, 0);
          }
          // Closing stops one step short of half the size in 8-pixel units; a 160 pixel wide box
          // ends at inset 9, drawn 16 pixels wide, before the state drops to 0.
          if (grid2[i][6] < grid2[i][3] / 2 / 8 - 1) {
            grid2[i][6] += 1;
          }
          if (grid2[i][7] < grid2[i][4] / 2 / 8 - 1) {
            grid2[i][7] += 1;
          }
          if ((grid2[i][6] == grid2[i][3] / 2 / 8 - 1) && (grid2[i][7] == grid2[i][4] / 2 / 8 - 1))
          {
            grid2[i][0] = 0;
          }
        }
        break;
      case 4: 
        boxOpenTicks = 0;
        // State 4 forces clockA to 3. Column 8 set to 0 grows the insets to a quarter of the size
        // minus one, then flips to 1, which shrinks them back to 0, so the box pulses
        // continuously.
        clockA = 3;
        if (grid2[i][8] == 0)
        {
          for (int j = 0; j < clockA; j++)
          {
            offX = grid2[i][6];
            offY = grid2[i][7];
            if (j == clockA - 1) {
              drawBevelBox(graphics, grid2[i][1] + offX, grid2[i][2] + offY, grid2[i][3] - 2 * offX, grid2[i][4] - 2 * offY, grid2[i][0]);
            }
            if (grid2[i][6] < grid2[i][3] / 4 - 1) {
              grid2[i][6] += 1;
            }
            if (grid2[i][7] < grid2[i][4] / 4 - 1) {
              grid2[i][7] += 1;
            }
            if ((grid2[i][6] == grid2[i][3] / 4 - 1) && (grid2[i][7] == grid2[i][4] / 4 - 1))
            {
              grid2[i][8] = 1;
            }
          }
          break;
        }
        for (int j = 0; j < clockA; j++)
        {
          offX = grid2[i][6];
          offY = grid2[i][7];
          if (j == clockA - 1) {
            drawBevelBox(graphics, grid2[i][1] + offX, grid2[i][2] + offY, grid2[i][3] - 2 * offX, grid2[i][4] - 2 * offY, grid2[i][0]);
          }
          if (grid2[i][6] > 0) {
            grid2[i][6] -= 1;
          }
          if (grid2[i][7] > 0) {
            grid2[i][7] -= 1;
          }
          if ((grid2[i][6] == 0) && (grid2[i][7] == 0))
          {
            grid2[i][8] = 0;
          }
        }
        break;
      default: 
        break;
      }
    }
  }

    /*
     * Holds the game's shared static state and uses it to draw bevelled boxes and wrapped, outlined
     * dialog text, to save and restore settings and game progress in record stores, and to load and
     * run actor scripts. Saving goes through serializeRecord and then writeRecord, and loading goes
     * through readRecordBytes and then deserializeRecord, which must read fields in exactly the order
     * they were written. loadScript fills the global and level script tables and text tables from
     * /bin/script.bin. It must run before loadActorScripts, startTriggeredScript or checkConditions, which index
     * those tables.
     */
    public static Image guidBg;
    public static Image spiceBg;
    public static Image btl;
    public static Image tileBg;
    public static String[] dialogL;

    /**
     * mode 4 draws nothing. Any other mode fills the rectangle through DirectGraphics with a
     * colour that carries its own alpha, then draws a two-line frame in two colours, 4 and 3
     * pixels outside the left and top edges and 3 and 2 pixels outside the right and bottom.
     */
    private static void drawBevelBox(Graphics g, int x, int y, int w, int h, int mode) {
        if (mode == 4) {
            return;
        }
        DirectGraphics dg = DirectUtils.getDirectGraphics(g);
        int[] xs = new int[4];
        int[] ys = new int[4];
        xs[0] = x;
        ys[0] = y;
        xs[1] = x + w;
        ys[1] = y;
        xs[2] = x + w;
        ys[2] = y + h;
        xs[3] = x;
        ys[3] = y + h;
        dg.fillPolygon(xs, 0, ys, 0, 4, 1337903564);
        g.setColor(8947848);
        g.drawLine(x, y - 4, x + w, y - 4);
        g.drawLine(x, y + h + 3, x + w, y + h + 3);
        g.drawLine(x - 4, y, x - 4, y + h);
        g.drawLine(x + w + 3, y, x + w + 3, y + h);
        g.setColor(14211288);
        g.drawLine(x, y - 3, x + w, y - 3);
        g.drawLine(x, y + h + 2, x + w, y + h + 2);
        g.drawLine(x - 3, y, x - 3, y + h);
        g.drawLine(x + w + 2, y, x + w + 2, y + h);
    }

    /**
     * Splits text into lines no wider than swidth pixels, and a '|' in the text forces a line
     * break. For example, "ab|cd" gives ["ab", "cd"]. When adding a character would make the
     * current line too wide, the line is stored and the character starts the next one. Consecutive
     * '|' characters give empty lines. An empty string returns null instead of an empty array.
     */
    public static String[] wrapText(String sText, Font font, int swidth) {
        Vector vtLineText = new Vector(10, 5);
        int iStart = 0;
        StringBuffer lineText = new StringBuffer();
        int length = sText.length();
        int i1;
        for (i1 = 0; i1 < length; i1++) {
            char cAt = sText.charAt(i1);
            if (cAt == '|') {
                vtLineText.addElement(lineText.toString());
                lineText.delete(0, lineText.length());
            } else if (font.stringWidth(lineText.toString()) + font.charWidth(cAt) > swidth) {
                vtLineText.addElement(lineText.toString());
                lineText.delete(0, lineText.length());
                lineText.append(cAt);
            } else {
                lineText.append(cAt);
            }
        }
        // The loop always ends with i1 equal to length, so this adds any text left after the last
        // break.
        if (i1 == length && lineText.length() > 0) {
            vtLineText.addElement(lineText.toString());
        }

        int lineCount = vtLineText.size();
        String[] lines = null;
        if (lineCount > 0) {
            lines = new String[lineCount];
            for (int i = 0; i < lineCount; ++i) lines[i] = (String) vtLineText.elementAt(i);
        }

        return lines;
    }

    /**
     * Draws through the static screenGraphics rather than a passed Graphics, and steps each line down by
     * FontHolder.lineHeight. lines must not be null, even though wrapText can return null.
     */
    private static void drawTextLines(String[] lines, int x, int y, int color, int outlineColor, int anchor) {
        String line;
        for (int i = 0; i < lines.length; i++) {
            line = lines[i];
            MathUtil.drawText(screenGraphics, line, x, y + FontHolder.lineHeight * i, anchor, color, outlineColor);
        }
    }

    private static void drawDialog(Graphics g) {
        // The anchor is half the sum of textX and textW, and the text is centred on it
        // horizontally.
        int x = (textX + textW) / 2;
        int y = textY + 4;

        drawLineEntries(g);

        if (dialogVisible) {
            drawTextLines(dialogL, x, y, 0x00FF00, 0x000000, Graphics.TOP | Graphics.HCENTER);
            // The first visible frame starts a 50-call countdown. Calls then bring it from 50 down
            // to 0, and the 51st call takes the closing path below.
            if (dialogDuration == -1) dialogDuration = 50;
            if (dialogDuration > 0) {
                dialogDuration--;
                return;
            }

            resetLineEntries();

            // Setting the countdown back to -1 makes the next dialog start a fresh 50-call
            // countdown.
            dialogDuration = -1;
            setEffectState(0, 9);
        }
    }

    /**
     * Returns the bytes already written into bo for a known record name, and null for any other
     * name. deserializeRecord must read the fields in this exact order. The boolean arrays flags,
     * flags and unlockFlags are written without their lengths, so the arrays must be the
     * same size when the record is read back.
     */
    private static byte[] serializeRecord(String recordName, ByteArrayOutputStream bo, DataOutputStream d, boolean b) throws Exception {
        if (recordName.equals("GHOST_CONFIG")) {
            d.writeBoolean(soundOn);
            d.writeBoolean(dead);
            d.writeInt(languageIndex);
            d.writeBoolean(visible);
            return bo.toByteArray();
        } else if (recordName.equals("GHOST_GAME")) {
            int i, j;
            for (i = 0; i < NameLookup.visited.length; i++) {
                for (j = 0; j < NameLookup.visited[i].length; j++) d.writeBoolean(NameLookup.visited[i][j]);
            }

            // deserializeRecord reads this int back into savedStage, not into coinCount.
            d.writeInt(coinCount);
            d.writeInt(cellIndex);
            Util.writeShortArray(frameSeq, d);
            Util.writeShortArray(itemHints, d);
            Util.writeShortArray(taskGivers, d);

            // Runs before the cache is written, so any change it makes to cache is included in the
            // saved map.
            if (b) saveGlobalActors(cellIndex);

            d.writeInt(cache.size());
            Enumeration enumer = null;
            // Hashtable key order is not fixed, but the reader rebuilds the map from each key and
            // value pair, so order does not matter.
            for (enumer = cache.keys(); enumer.hasMoreElements(); ) {
                String key = (String) enumer.nextElement();
                d.writeUTF(key);
                short[] value = (short[]) cache.get(key);
                Util.writeShortArray(value, d);
            }

            // Adds the time since currentTime to the running total and restarts the clock. For
            // example, a total of 1000 with currentTime set 5000 ms ago saves 6000. The clock
            // restart keeps the next save from counting the same interval twice.
            lastTime += (System.currentTimeMillis() - currentTime);
            currentTime = System.currentTimeMillis();
            d.writeLong(lastTime);

            for (i = 0; i < flags.length; i++) d.writeBoolean(flags[i]);

            d.writeInt(player.posX);
            d.writeInt(player.posY);
            // Called before stats is written, so the saved array reflects whatever this call
            // updates.
            player.clearBuffs();
            Util.writeShortArray(player.stats, d);
            enumer = null;
            d.writeInt(player.equips.size());

            for (enumer = player.equips.keys(); enumer.hasMoreElements(); ) {
                String key = (String) enumer.nextElement();
                d.writeUTF(key);
                GameData data = (GameData) player.equips.get(key);
                d.writeUTF(data.name);
                System.out.println("保存主角装备 Hero.hsEquipList->key=" + key + " name = " + data.name);

                short[] elements = data.attrs;
                Util.writeShortArray(elements, d);
                int[] values = data.gemLevels;
                Util.writeIntArray(values, d);
            }
            Util.writeIntArray(player.pouch, d);
            Util.writeIntArray(player.pouch2, d);
            Util.writeIntArray(player.pouch3, d);

            for (i = 0; i < Player.petUnlocked.length; i++) d.writeBoolean(Player.petUnlocked[i]);

            if (player.currentPet != null) Player.savePet(player.currentPet);
            for (i = 0; i < Player.pet.length; i++) Util.writeShortArray(Player.pet[i].stats, d);
            return bo.toByteArray();
        } else {
            return null;
        }
    }

    /**
     * Restores state in the order serializeRecord wrote it. The hero's saved data goes into
     * savedHero, created here if it does not exist, rather than into player. Always returns
     * true, and an unknown record name reads nothing. A truncated record throws out of the reads,
     * and any fields already assigned keep their new values.
     */
    private static boolean deserializeRecord(String recordName, DataInputStream d) throws Exception {
        if (recordName.equals("GHOST_GAME")) {
            System.out.println("-------read record DB_NAME_GAME--------");
            for (int i = 0; i < NameLookup.visited.length; i++) {
                for (int j = 0; j < NameLookup.visited[i].length; j++) NameLookup.visited[i][j] = d.readBoolean();
            }

            savedStage = d.readInt();
            cellIndex = d.readInt();
            frameSeq = Util.readShortArray(d);
            itemHints = Util.readShortArray(d);
            taskGivers = Util.readShortArray(d);
            cache.clear();
            int size = d.readInt();
            for (int i = 0; i < size; i++) {
                String key = d.readUTF();
                short[] value = Util.readShortArray(d);
                cache.put(key, value);
            }

            lastTime = d.readLong();
            // The clock restarts at load time, so time while the game was closed is not added to
            // lastTime.
            currentTime = System.currentTimeMillis();
            for (int i = 0; i < flags.length; i++) flags[i] = d.readBoolean();
            if (savedHero == null) savedHero = new Player();
            savedHero.posX = d.readInt();
            savedHero.posY = d.readInt();
            savedHero.stats = Util.readShortArray(d);

            size = d.readInt();
            savedHero.equips = new Hashtable();

            for (int i = 0; i < size; i++) {
                String key = d.readUTF();
                GameData data = new GameData();
                data.name = d.readUTF();
                data.attrs = Util.readShortArray(d);
                data.gemLevels = Util.readIntArray(d);
                savedHero.equips.put(key, data);
                System.out.println("读取主角装备 m_heroSaved.hsEquipList->key=" + key + " name = " + data.name);
            }
            savedHero.pouch = Util.readIntArray(d);
            savedHero.pouch2 = Util.readIntArray(d);
            savedHero.pouch3 = Util.readIntArray(d);

            for (int i = 0; i < Player.petUnlocked.length; i++) Player.petUnlocked[i] = d.readBoolean();

            for (int i = 0; i < Player.pet.length; i++) Player.pet[i].stats = Util.readShortArray(d);
            System.out.println("-------read record  end--------");
        } else if (recordName.equals("GHOST_CONFIG")) {
            soundOn = d.readBoolean();
            dead = d.readBoolean();
            languageIndex = d.readInt();
            visible = d.readBoolean();
            return true;
        }
        return true;
    }

    /**
     * Opening with create set to false throws when the store does not exist. The store is then
     * left null and the result is false, so only a store with at least one record counts as a
     * saved game.
     */
    private static boolean hasSavedGame() {
        RecordStore rsc = null;
        try {
            rsc = RecordStore.openRecordStore("GHOST_GAME", false);
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            boolean saved = rsc != null && rsc.getNumRecords() > 0;
            if (rsc != null) rsc.closeRecordStore();
            return saved;
        } catch (Exception re) {
            re.printStackTrace();
            return false;
        }
    }

    /**
     * index is the record store's record ID, which starts at 1. Returns false when serialization
     * throws or writeRecord fails.
     */
    private static boolean saveRecord(String recordName, int index, boolean b) {
        try {
            ByteArrayOutputStream bo = new ByteArrayOutputStream();
            byte[] record = serializeRecord(recordName, bo, new DataOutputStream(bo), b);
            boolean written = writeRecord(recordName, index, record);
            bo.close();
            return written;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }


    /**
     * Returns false when the record is absent or reading throws. If the data is cut short,
     * deserializeRecord's EOF exception ends up in this catch.
     */
    private static boolean loadRecord(String recordName, int index) {
        try {
            byte[] record = readRecordBytes(recordName, index);
            if (record == null) {
                return false;
            }
            DataInputStream d = new DataInputStream(new ByteArrayInputStream(record));
            deserializeRecord(recordName, d);
            d.close();
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    private static boolean writeRecord(String recordName, int recordID, byte[] r) {
        RecordStore rsc = null;
        try {
            rsc = RecordStore.openRecordStore(recordName, true);
            if (rsc == null) {
                return false;
            }
            while (rsc.getNumRecords() < recordID) rsc.addRecord(new byte[]{0}, 0, 1);
            rsc.setRecord(recordID, r, 0, r.length);
            rsc.closeRecordStore();
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            try {
                if (rsc != null) rsc.closeRecordStore();
            } catch (Exception ce) {
            }
            return false;
        }
    }

    private static byte[] readRecordBytes(String recordName, int record) {
        try {
            RecordStore rsc = RecordStore.openRecordStore(recordName, false);
            int numRecords = 0;
            // Returns null when the store has fewer records than the requested ID. A store that
            // does not exist makes openRecordStore throw, which the catch also turns into null.
            if (rsc == null || (numRecords = rsc.getNumRecords()) < record) {
                if (rsc != null) rsc.closeRecordStore();
                return null;
            }

            byte[] buf = rsc.getRecord(record);

            rsc.closeRecordStore();
            return buf;
        } catch (Exception e) {
            System.out.println(">>readRMSBytes(): " + e.toString());
            return null;
        }
    }

    private static void resumePendingReload() {
        if (isTrading) {
            isTrading = false;
            restoreStage();
        }
    }


    private static void restoreStage() {
        // Takes the stage index from lineCount and then switches to state 3.
        cellIndex = lineCount;
        setState(3);
    }


    /**
     * A negative scriptId leaves the actor's scripts unchanged. Ids below globalScriptCount use
     * the global tables, and higher ids use the level tables. For example, with 12 global scripts,
     * scriptId 15 gets dataC[3] and dataD[3].
     */
    public static void loadActorScripts(Character actor) {
        short spriteID;
        if ((spriteID = (short) actor.scriptId) > -1) {
            if (spriteID < globalScriptCount) {
                actor.scriptCodes = dataA[spriteID];
                actor.scriptMeta = baseScriptMeta[spriteID];
            } else {
                actor.scriptCodes = dataC[spriteID - globalScriptCount];
                actor.scriptMeta = dataD[spriteID - globalScriptCount];
            }

        }
    }


    private static void loadScript(int level) {
        DataInputStream d = null;
        try {
            d = new DataInputStream("".getClass().getResourceAsStream("/bin/script.bin"));
            // Section 0 of the file holds the global scripts and texts, so level n is stored in
            // section n+1.
            level++;
            // Both reads share one stream. readScriptSection must leave the stream at the end of
            // the script sections so that readTextTable starts at its own header.
            readScriptSection(d, level);
            readTextTable(d, level);
            d.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads an offset table of count+1 ints, where section k runs from iA[k] to iA[k+1] after the
     * table. The first call also reads the global section 0. After the level section, it skips to
     * iA[count] so the stream ends past every script section.
     */
    private static void readScriptSection(DataInputStream d, int level) throws Exception {
        short count = d.readShort();
        int[] iA = new int[count + 1];

        for (int i = 0; i < iA.length; ++i) {
            iA[i] = d.readInt();
        }

        if (dataA != null) {
            d.skip((long) iA[level]);
            readScriptLevel(d, level, false);
        } else {
            // the global scripts are read once, before the first level
            readScriptLevel(d, 0, true);
            // The stream is already at iA[1] after the global section, so only the gap up to the
            // level's start is skipped. For example, with count 5 and level 2, it reads section 0,
            // skips iA[2]-iA[1], reads section 2, and then skips iA[5]-iA[3].
            d.skip((long) (iA[level] - iA[1]));
            readScriptLevel(d, level, false);
        }

        d.skip((long) (iA[count] - iA[level + 1]));
    }

    /**
     * Opens its own stream, skips section 0 and reads the blocks of section 1 into dataE/dataF. It
     * does not change the tables that loadScript fills.
     */
    private static void loadLevelScripts() throws Exception {
        DataInputStream d = new DataInputStream("".getClass().getResourceAsStream("/bin/script.bin"));
        short count = d.readShort();
        int[] iA = new int[count + 1];

        int i;
        for (i = 0; i < iA.length; ++i) {
            iA[i] = d.readInt();
        }

        d.skip((long) (iA[1] - iA[0]));
        count = d.readShort();
        byte[][][] bai = new byte[count][][];
        byte[][][] bbi = new byte[count][][];

        for (i = 0; i < count; ++i) {
            readScriptBlock(d);
            bai[i] = blockA;
            bbi[i] = blockB;
            blockA = (byte[][]) null;
            blockB = (byte[][]) null;
        }
        dataE = bai;
        dataF = bbi;
        d.close();
    }

    /**
     * The first call stores its blocks as the global tables and sets globalScriptCount. Other
     * calls replace the level tables dataC/dataD. The decremented level is used only in the log
     * line.
     */
    private static void readScriptLevel(DataInputStream d, int level, boolean global) throws Exception {
        short count = d.readShort();
        byte[][][] baseCodes = new byte[count][][];
        byte[][][] baseMeta = new byte[count][][];

        --level;
        System.out.println("DEBUG >>　\nread level:" + level + ", AScript count is " + count);

        int i;
        for (i = 0; i < count; ++i) {
            readScriptBlock(d);
            baseCodes[i] = blockA;
            baseMeta[i] = blockB;
            blockA = (byte[][]) null;
            blockB = (byte[][]) null;
        }

        if (global) {
            dataA = baseCodes;
            baseScriptMeta = baseMeta;
            globalScriptCount = (short) dataA.length;
        } else {
            dataC = baseCodes;
            dataD = baseMeta;
        }
    }

    /**
     * Reads blockCount code arrays and then blockCount metadata arrays. The two arrays at the same
     * index belong together, so the order of the two loops must match the file.
     */
    private static void readScriptBlock(DataInputStream d) throws Exception {
        short blockCount = d.readShort();
        blockA = new byte[blockCount][];
        blockB = new byte[blockCount][];

        int i;
        for (i = 0; i < blockCount; ++i) {
            blockA[i] = readScriptPrefixed(d);
        }

        for (i = 0; i < blockCount; ++i) {
            blockB[i] = readScriptBytes(d);
        }
    }

    /**
     * Reads size+1 bytes, one more than the stored size, into the array it returns. The hex string
     * built from them is discarded.
     */
    private static byte[] readScriptBytes(DataInputStream d) throws Exception {
        String s = "";
        int size = d.readInt();
        byte[] buf = new byte[size + 1];
        d.readFully(buf);

        int i;
        for (i = 1; i < size + 1; ++i) {
            s = s + Integer.toHexString(buf[i]) + " ";
        }
        return buf;
    }

    /**
     * Returns size+2 bytes. startTriggeredScript and checkConditions read byte 0 as the trigger kind and
     * byte 1 as the condition count of a script.
     */
    private static byte[] readScriptPrefixed(DataInputStream d) throws Exception {
        String s = "";
        int size = d.readInt();
        byte[] buf = new byte[size + 2];
        d.readFully(buf);

        int i;
        for (i = 2; i < size + 2; ++i) {
            s = s + Integer.toHexString(buf[i]) + " ";
        }
        return buf;
    }

    /**
     * Reads the text section that follows the script sections, using the same offset-table layout.
     * Each entry is a short count of codes, the codes themselves, and a UTF string. The global
     * texts are read only once, while stringsB is still null.
     */
    private static void readTextTable(DataInputStream d, int level) throws Exception {
        int len;
        int i;
        boolean globalLoaded = stringsB != null;
        short textCount = d.readShort();
        int[] iiA = new int[textCount + 1];

        // section offset table
        for (i = 0; i < iiA.length; i++) {
            iiA[i] = d.readInt();
        }

        // Every offset after the first is increased by one before it is used for skipping.
        for (i = 1; i < iiA.length; i++) {
            iiA[i]++;
        }

        if (globalLoaded) {
            d.skip((long) iiA[level]);
            stringsA = new String[len = d.readShort()];
            stringsACodes = new short[len][];

            for (int j2 = 0; j2 < len; ++j2) {
                i = d.readShort();
                stringsACodes[j2] = new short[i];

                for (int k = 0; k < i; ++k) {
                    int n = d.readShort();
                    stringsACodes[j2][k] = (short) n;
                }

                String text = d.readUTF();
                stringsA[j2] = text;
            }
        } else {
            stringsB = new String[len = d.readShort()];
            stringsBCodes = new short[len][];

            for (int j = 0; j < len; ++j) {
                i = d.readShort();
                stringsBCodes[j] = new short[i];

                for (int k = 0; k < i; ++k) {
                    int n = d.readShort();
                    stringsBCodes[j][k] = (short) n;
                }

                String text = d.readUTF();
                stringsB[j] = text;
            }

            d.skip((long) (iiA[level] - iiA[1]));
            stringsA = new String[len = d.readShort()];
            stringsACodes = new short[len][];

            for (int jx = 0; jx < len; ++jx) {
                i = d.readShort();
                stringsACodes[jx] = new short[i];

                int k;
                for (k = 0; k < i; ++k) {
                    int n = d.readShort();
                    stringsACodes[jx][k] = (short) n;
                }

                String text = d.readUTF();
                stringsA[jx] = text;
                System.out.println("read " + (level - 1) + " text " + jx + ": " + text);
            }
        }

        // Moves the stream past the remaining text sections so it ends at the end of the table.
        d.skip((long) (iiA[textCount] - iiA[level + 1]));
    }


    /**
     * Scans the actor's scripts from scriptIndex onward. The first script whose trigger and
     * conditions pass is started. scriptIndex then moves to the next script, wrapping around, so
     * the next call begins after it. For example, with 4 scripts, script 3 firing sets scriptIndex
     * to 0. Scripts before scriptIndex are not checked in this call, and a scan that finds nothing
     * resets scriptIndex to 0.
     */
    public static void startTriggeredScript(Character actor) {
        int i;
        for (i = actor.scriptIndex; i < actor.scriptCodes.length; ++i) {
            actor.currentScript = actor.scriptCodes[i];
            switch (actor.currentScript[0]) {
                case 0:
                    if (!checkObjectInRegion(actor)) continue;
                    break;
                case 1:
                    // Trigger 1 needs the key with mask 16384 pressed and the region check to
                    // pass.
                    if (!InputState.isPressed(16384) || !checkObjectInRegion(actor)) continue;
                    System.out.println("DEBUG >>　script precondition:玩家对此对象说话时");
                    break;
                case 2:
                    if (!actor.hasFlag(1075838976)) continue;
                    // The actor's trigger is cleared through applyTrigger once it has been seen,
                    // so it fires only once. The hero's trigger in case 3 is left as it is.
                    actor.clearFlag(1075838976);
                    break;
                case 3:
                    if (!player.hasFlag(1075838976)) continue;
                    System.out.println("script precondition:当玩家战斗失败时, actorID=" + actor.actorId);
                    break;
                // Any other trigger kind skips the checks, and only the conditions decide.
                default:
                    break;
            }

            // Byte 1 of the script holds the condition count that checkConditions reads first.
            actor.scriptPos = 1;
            if (checkConditions(actor)) {
                actor.scriptIndex = (short) ((i + 1) % actor.scriptCodes.length);
                actor.scriptStarted = true;
                startScript(actor, actor.scriptMeta[i]);
                return;
            }
        }
        actor.scriptIndex = 0;
    }

    // Evaluates the conditions of the current script; stops at the first one that fails.
    private static boolean checkConditions(Character actor) {
        boolean result = true;
        int count = 0;
        int item = 0;
        // A count of 0 skips the loop and returns true. Each condition's operands are read through
        // readEncodedInt using the condition id and the operand number.
        byte need = actor.currentScript[actor.scriptPos++];

        while (result && count < need) {
            ++count;
            byte conditionId = actor.currentScript[actor.scriptPos++];
            switch (conditionId) {
                case 5:
                    item = readEncodedInt(actor, conditionId, 0);
                    int type = readEncodedInt(actor, conditionId, 1);
                    int value = readEncodedInt(actor, conditionId, 2);
                    // Compares itemHints at the decoded index with the decoded value, using
                    // compareByOp with the decoded type.
                    result = compareByOp(itemHints[item], type, value);
                    break;

                case 6:
                    if (actor.targets == null) {
                        result = false;
                        // An actor without targets fails this condition, and the false result ends
                        // the loop.
                        continue;
                    }
                    item = readEncodedInt(actor, conditionId, 0);
                    type = readEncodedInt(actor, conditionId, 1);
                    value = readEncodedInt(actor, conditionId, 2);
                    if (item == 9) {
                        // Entry 9 is masked to 16 bits, so a negative short counts as 0 to 65535.
                        result = compareByOp(player.stats[item] & 65535, type, value);
                        continue;
                    }
                    result = compareByOp(player.stats[item], type, value);
                    break;

                case 7:
                    item = readEncodedInt(actor, conditionId, 0);
                    type = readEncodedInt(actor, conditionId, 1);
                    value = readEncodedInt(actor, conditionId, 2);
                    result = compareByOp(player.getItemNum(item), type, value);
                    break;
                case 8:
                    item = readEncodedInt(actor, conditionId, 0);
                    type = readEncodedInt(actor, conditionId, 1);
                    value = readEncodedInt(actor, conditionId, 2);
                    result = compareByOp(frameSeq[item], type, value);
                    break;
                case 9:
                    int textIndex = readEncodedInt(actor, conditionId, 0);
                    // The level text at the decoded index must contain a number. Values outside 1
                    // to 4 are only logged, and a non-numeric text throws NumberFormatException.
                    int npcId = Integer.parseInt(stringsA[textIndex].trim());
                    if (npcId <= 0 || npcId > 4) {
                        System.out.println("WARNNING >> checkCondition(): 对话中包含 ,textIndex=" + npcId + " maybe illegal!");
                    }

                    result = (matrixI == npcId);
                    if (result) {
                        matrixI = -1;
                    }
                    break;
                case 10:
                    item = readEncodedInt(actor, conditionId, 0);
                    int key = readEncodedInt(actor, conditionId, 1);
                    // The first operand is read to move past it, but only the key operand is
                    // checked.
                    result = isKeyHeld(key);
                    break;
                default:
                    // An unknown id leaves result unchanged, so the loop goes on to the next
                    // condition.
                    System.out.println("ERRROR >> checkCondition(): invalid conditionID=" + conditionId + "\n\tScript.bin export error!");
                    break;
            }

        }

        return result;
    }

    /*
     * Runs the game's scene scripts. Scripts are byte code that drives actors, the camera, dialogs,
     * menus and saves, and the class also holds the global game state and some input and collision
     * helpers. startScript stores the owning actor and the byte buffer, reads the opcode count from
     * the first byte and enters state 13. runScript then executes opcodes one after another. When an
     * opcode must wait for a dialog, a camera move, a menu or a delay, it returns false. It returns
     * true once the script is finished. The cursor (opIndex, codePos, opCount, saveBuffer) is static,
     * so each call resumes at the opcode after the one that paused, and only one script can be in
     * progress at a time.
     */
    public static int scrollX;
    public static int scrollY;

    public static int waitTimer;
    public static int entityFlags;
    public static boolean uiVisible = true;

    public static short[] shortData;
    public static int[] intData;
    public static String[] textData;
    public static int[] intList;

    /**
     * Maps logical keys 0 to 4 to InputState codes and reports true if the key is either down now
     * or was pressed. Key 99 is always true, and any other key is false.
     */
    private static boolean isKeyHeld(int key) {
        switch (key) {
            case 0:
                if (InputState.held(16384) || InputState.isPressed(16384)) {
                    return true;
                }
                return false;
            case 1:
                if (InputState.held(4) || InputState.isPressed(4)) {
                    return true;
                }
                return false;
            case 2:
                if (InputState.held(8) || InputState.isPressed(8)) {
                    return true;
                }
                return false;
            case 3:
                if (InputState.held(1) || InputState.isPressed(1)) {
                    return true;
                }
                return false;
            case 4:
                if (InputState.held(2) || InputState.isPressed(2)) {
                    return true;
                }
                return false;
            case 99:// 任意键
                return true;
            default:
                return false;
        }
    }

    /**
     * Fetches the step for this table and field, reads a value at the actor's current rangeCursor,
     * then moves the cursor past it, so consecutive calls read consecutive fields. With the cursor
     * at 0 and a step of 3, the value comes from position 0 and the cursor ends at 3.
     */
    private static int readEncodedInt(Character actor, int table, int index) {
        byte step = conditionWidths[table][index];
        int value = MathUtil.readPackedInt(actor.currentScript, actor.scriptPos, step);
        actor.scriptPos += step;
        return value;
    }

    /**
     * Without flag 64 this is a plain touch test against player. With the flag, a touch only counts
     * when the hero's bounds centre also lies beyond the map edge selected by the actor's edge
     * mode.
     */
    private static boolean checkObjectInRegion(Character actor) {
        Player y = player;
        if (!actor.hasFlag(64)) {
            return actor.overlaps(player);
        }
        // getBounds fills the shared Character.scratchRect: indices 0 and 2 are the x bounds and 1
        // and 3 the y bounds. Bounds 10 and 30 give a midpoint of 20.
        y.getRect(1, Character.scratchRect);
        int midX = (Character.scratchRect[0] + Character.scratchRect[2]) / 2;
        int midY = (Character.scratchRect[1] + Character.scratchRect[3]) / 2;
        boolean touched = actor.overlaps(y);
        // Edge mode 1 needs the centre left of 0, mode 3 right of TileMap.width, mode 0 above 0,
        // and mode 2 at or below TileMap.height. The right edge test is strict while the bottom
        // test includes the edge itself.
        int blocked = (actor.getProp(16398) == 1 && midX < 0) || (actor.getProp(16398) == 3 && midX > TileMap.width) || (actor.getProp(16398) == 0 && midY < 0) || (actor.getProp(16398) == 2 && midY >= TileMap.height) ? 1 : 0;
        // pendingTouch is set on any touch, even when the edge test then makes the method return
        // false.
        if (touched) {
            y.pendingTouch = true;
        }
        if (touched && blocked != 0) {
            return true;
        }
        return false;
    }

    /**
     * Operator codes 0 to 5 mean >, >=, ==, <=, < and != in that order, and any other code yields
     * false. For example, compareByOp(3, 3, 5) tests 3 <= 5 and returns true.
     */
    private static boolean compareByOp(int left, int op, int right) {
        switch (op) {
            case 0:
                if (left > right) {
                    return true;
                }
                return false;
            case 1:
                if (left >= right) {
                    return true;
                }
                return false;
            case 2:// 等于
                if (left == right) {
                    return true;
                }
                return false;
            case 3:
                if (left <= right) {
                    return true;
                }
                return false;
            case 4:
                if (left < right) {
                    return true;
                }
                return false;
            case 5:// 不等于
                if (left != right) {
                    return true;
                }
                return false;
            default:
                return false;
        }
    }

    /**
     * The previous state is saved before setState(13) replaces it. Because the count is read as a
     * signed byte, a script holds at most 127 opcodes, and a count byte with the top bit set comes
     * out negative, so no opcode runs. After the count, codePos is 1.
     */
    private static void startScript(Character owner, byte[] saveBuffer) {
        prevState = (byte) gameState;
        Game.owner = owner;
        Game.saveBuffer = saveBuffer;
        opIndex = 0;
        codePos = 0;
        opCount = Game.saveBuffer[codePos++];
        setState(13);
    }

    // 执行脚本
    private static boolean runScript() {
        int i1 = 0;
        // opIndex is advanced before dispatch, so an opcode that pauses the script counts as done
        // and the next call starts with the following opcode.
        while (opIndex < opCount) {
            opIndex++;
            byte b1;
            // Reading the opcode advances codePos. Its operands are then fetched in order through
            // readOperand with the opcode and the operand's position.
            switch (b1 = saveBuffer[codePos++]) {
                case 0: {// 修改角色状态
                    System.out.println(new StringBuffer().append("DEBUG >>\u3000runScript():修改角色状态 conductID=").append(b1).toString());
                    int target = readOperand(b1, 0);
                    int status = readOperand(b1, 1);
                    readOperand(b1, 2);
                    // A target of 0 means player, and any other value means the script owner.
                    switch (target) {
                        case 0:
                            player.setPhase((short) status);
                            continue;
                        default:
                            owner.setPhase((short) status);
                            continue;
                    }
                }
                case 1:// 移动角色
                    System.out.println(new StringBuffer().append("DEBUG >>\u3000runScript():移动角色 conductID=").append(b1).toString());
                    int op1 = readOperand(b1, 0);
                    int op2 = readOperand(b1, 1);
                    int op3 = readOperand(b1, 2);
                    int op4 = readOperand(b1, 3);
                    // Multiplication and addition bind before the shift, so tile 2 becomes pixel
                    // 40 (2*16+8), the tile's centre, and then 40<<8 = 10240 in 8.8 form.
                    int px = op2 * 16 + 8 << 8;
                    int py = op3 * 16 + 8 << 8;
                    Character it;
                    if ((it = getActor(op1)) != null) {
                        it.moveTo(px, py, op4, true);
                    }
                    // 紧跟的移动指令一并执行
                    if (opIndex < opCount && saveBuffer[codePos] == 1) {
                        continue;
                    }
                    // Returning false pauses the script after this move. The next call resumes at
                    // the current codePos.
                    return false;
                case 2:// 传送角色
                    System.out.println(new StringBuffer().append("DEBUG >>\u3000runScript():传送指令 conductID=").append(b1).toString());
                    op1 = readOperand(b1, 0);
                    op2 = readOperand(b1, 1);
                    op3 = readOperand(b1, 2);
                    short dirCode = (short) readOperand(b1, 3);
                    // Teleport positions stay in whole pixels (tile centre) because setPos takes
                    // shorts, unlike the 8.8 values built for moves.
                    short tileX = (short) (op2 * 16 + 8);
                    short tileY = (short) (op3 * 16 + 8);
                    // 是主角传送
                    if (op1 == cellIndex) {
                        player.setPos(tileX, tileY);
                        int angle = Character.dirToFacing(dirCode);
                        player.setFacing(angle);
                        player.stop();
                        // The viewport is recomputed before TileMap.update below, so centring
                        // uses the hero's new position.
                        updateViewport(false);
                        player.clearState();
                        player.resetFlags();
                        player.setPhase(0);
                        player.setAction(GameMenuKeys.ACTIONS[0][0]);
                        TileMap.update(viewX, viewY, true);
                        continue;
                    } else if (dirCode == 0) {
                        Player.savePet(player.currentPet);
                        Monster.pendingMoves.removeAllElements();
                        enterSceneC(op1, tileX, tileY, dirCode, true);
                        return false;
                    } else {
                        Player.savePet(player.currentPet);
                        Monster.pendingMoves.removeAllElements();
                        enterSceneD(op1, true);
                        return false;// 直接中断主流程
                    }
                case 3:// 增加角色
                    System.out.println(new StringBuffer().append("DEBUG >>\u3000runScript():增加角色 conductID=").append(b1).toString());
                    op1 = readOperand(b1, 0);
                    op2 = readOperand(b1, 1);
                    op3 = readOperand(b1, 2);
                    op4 = readOperand(b1, 3);
                    Character actor;
                    // An activated actor of class 39 gets its flags and starts its sequence, and then
                    // the script waits in state 14.
                    if ((actor = activateActor(op1)).classId == 39) {
                        actor.setFlag(-2147483646);
                        actor.playSequence();
                        setState(14);
                        return false;
                    } else {
                        int x;
                        int y;
                        // Both tile operands must be positive. A 0 on either axis keeps the
                        // actor's current position, converted from 8.8 by >>8.
                        if (op2 > 0 && op3 > 0) {
                            x = op2 * 16 + 8;
                            y = op3 * 16 + 8;
                        } else {
                            x = actor.posX >> 8;
                            y = actor.posY >> 8;
                        }
                        actor.setProp((short) 8, x);
                        actor.setProp((short) 9, y);
                        if (actor != null) {
                            actor.setFlag(-2147483640);
                            actor.setFlag(-2147483646);
                            actor.setProp((short) 2, actor.status);
                            actor.setPos((short) x, (short) y);
                            actor.setFacing(Character.dirToFacing(op4));
                            actor.placeAt(x, y);
                            if (actor.hasFlag(2)) {
                                actor.clearState();
                            }
                        }
                        continue;
                    }
                case 4:// 删除角色
                    System.out.println(new StringBuffer().append("DEBUG >>\u3000runScript():删除角色 conductID=").append(b1).toString());
                    Character it2;
                    // An id that getActor cannot resolve is skipped without error.
                    if ((it2 = getActor(op1 = readOperand(b1, 0))) != null) {
                        // Its record is marked gone (0x80), so it is not spawned again.
                        it2.setProp((short) 2, it2.getProp(2) | 0x80);
                        it2.setActive(false);
                        continue;
                    }
                    continue;
                case 5:// 修改角色动作
                    System.out.println(new StringBuffer().append("DEBUG >>\u3000runScript():修改角色动作 conductID=").append(b1).toString());
                    op1 = readOperand(b1, 0);
                    op2 = readOperand(b1, 1);
                    Character it3;
                    if ((it3 = getActor(op1)) != null) {
                        it3.setAction(op2);
                        continue;
                    }
                    continue;
                case 6:// 改变角色属性
                    System.out.println(new StringBuffer().append("DEBUG >>\u3000runScript():改变角色属性 conductID=").append(b1).toString());
                    op1 = readOperand(b1, 0);
                    op2 = readOperand(b1, 1);
                    op3 = readOperand(b1, 2);
                    player.getRect(1, Character.scratchRect);
                    // Third operand 0 targets player: attribute 9 gives money, 0 calls addHp, 4
                    // learns op2 skills, and any other index is added to stats directly. A nonzero
                    // third operand targets the owner, where attribute 29 is assigned and the
                    // others are added.
                    switch (op3) {
                        case 0:
                            if (op1 == 9) {
                                player.addMoney(op2, true, (Character.scratchRect[0] + Character.scratchRect[2]) / 2, Character.scratchRect[1]);
                                it2 = null;
                            } else if (op1 == 0) {
                                player.addHp(op2, 0);
                            } else if (op1 == 4) {
                                // The skill id is recomputed from stats[4] on every pass, so each
                                // pass sees any change learnSkill makes to it.
                                for (int i2 = 0; i2 < op2; i2++) {
                                    player.addLevel(player.stats[4] + 1, false);
                                }
                                it2 = null;
                                player.dirty = true;
                            } else {
                                player.stats[op1] += op2;
                            }
                            continue;
                        default:
                            if (op1 == 29) {
                                owner.stats[op1] = (short) op2;
                            } else {
                                owner.stats[op1] += op2;
                            }
                            continue;
                    }
                case 7:// 增加物品
                    System.out.println(new StringBuffer().append("DEBUG >>\u3000runScript():增加物品 conductID=").append(b1).toString());
                    op1 = readOperand(b1, 0);
                    op2 = readOperand(b1, 1);
                    op3 = readOperand(b1, 2);
                    // The item id is the second operand and the count the third. The first operand
                    // is read but not used.
                    player.setItemNum(op2, op3);
                    continue;
                case 8: {// 增加装备
                    op1 = readOperand(b1, 0);
                    op2 = readOperand(b1, 1);
                    op3 = readOperand(b1, 2);
                    // An out-of-range equipment id is logged and the rest of this opcode is
                    // skipped.
                    if (op2 < 0 || op2 >= GameData.itemDefs.length) {
                        System.out.println(new StringBuffer().append("DEBUG >>\u3000runScript():增加装备,id非法：  ").append(op2).toString());
                        continue;
                    }
                    GameData ld = GameData.createItem(op1, op2, true);
                    Character actor4;
                    player.getRect(1, Character.scratchRect);
                    // When the hero cannot take the equipment, a class 60 actor carrying it is
                    // spawned at the hero's horizontal centre and bottom edge, converted to 8.8.
                    if (!player.addEquip(ld, true, (Character.scratchRect[0] + Character.scratchRect[2]) / 2, Character.scratchRect[1]) && ld != null) {
                        if ((actor4 = Character.spawn(60, 0, (Character.scratchRect[0] + Character.scratchRect[2]) / 2 << 8, Character.scratchRect[3] << 8, true)) != null) {
                            actor4.item = ld;
                            // The item category picks the pickup animation: 0 gives 1, 1 gives 0,
                            // 3 gives 4 and 4 gives 5. Other categories keep the spawned default.
                            switch (actor4.item.getType()) {
                                case 0:
                                    actor4.setAction(1);
                                    break;
                                case 1:
                                    actor4.setAction(0);
                                    break;
                                case 3:
                                    actor4.setAction(4);
                                    break;
                                case 4:
                                    actor4.setAction(5);
                                    break;
                                default:
                                    break;
                            }
                            actor4.params[Monster.KIND_SLOT] = 2;
                            // The spawned pickup starts with a negative velY and a positive accY.
                            actor4.velY = -3072;
                            actor4.accY = 512;
                        }
                        it2 = null;
                    }
                    System.out.println(new StringBuffer().append("DEBUG >>\u3000runScript():增加装备 conductID=").append(b1).append("  ").append(ld.name).toString());
                    continue;
                }
                // Opcodes 9, 11, 12 and 21 only read their operands and take no action.
                case 9:
                    readOperand(b1, 0);
                    readOperand(b1, 1);
                    readOperand(b1, 2);
                    continue;
                case 10:// 对话
                    System.out.println(new StringBuffer().append("DEBUG >>\u3000runScript():对话 conductID=").append(b1).toString());
                    dialogRoleId = (short) readOperand(b1, 0);
                    dialogFaceId = (short) readOperand(b1, 1);
                    dialogX = (short) readOperand(b1, 2);
                    dialogY = (short) readOperand(b1, 3);
                    dialogTextId = (short) readOperand(b1, 4);
                    setState(5);
                    // Unless flag 1 or flag 2 is set, the hero is put back to phase 0 and the base
                    // animation before the dialog opens. The script then waits.
                    if (!isFlagSet((byte) 1) && !isFlagSet((byte) 2)) {
                        player.clearState();
                        player.setPhase(0);
                        player.setAction(GameMenuKeys.ACTIONS[0][0]);
                    }
                    return false;
                case 11:
                    readOperand(b1, 0);
                    readOperand(b1, 1);
                    readOperand(b1, 2);
                    readOperand(b1, 3);
                    continue;
                case 12:
                    readOperand(b1, 0);
                    readOperand(b1, 1);
                    readOperand(b1, 2);
                    continue;
                // These opcodes read no operands at all.
                case 13:
                case 17:
                case 18:
                case 19:// 什么都不做
                    continue;
                case 14:// 脚本结束
                    return true;
                case 15:// 修改角色任务状态
                    System.out.println(new StringBuffer().append("DEBUG >>\u3000runScript():任务状态值 conductID=").append(b1).toString());
                    int op1x = readOperand(b1, 0);
                    int op2x = readOperand(b1, 1);
                    int op5x = readOperand(b1, 2);
                    // The quest state comes from the third operand, cast to a byte. The boolean
                    // argument is true only when the second operand is 0.
                    setTaskState(op1x, (byte) op5x, op2x == 0);
                    continue;
                case 16:// 系统变量
                    op1 = readOperand(b1, 0);
                    op2 = readOperand(b1, 1);
                    op3 = readOperand(b1, 2);
                    System.out.println(new StringBuffer().append("DEBUG >>\u3000runScript():系统变量 index=").append(op1).append(" value = ").append(op3).toString());
                    // Variable ids 0, 1, 2, 4, 5, 6, 7, 8 and 10 trigger actions. Every other id,
                    // including 3 and 9, falls to the default branch and updates frameSeq.
                    switch (op1) {
                        case 0:// 商店
                            System.out.println(new StringBuffer().append("------------------执行脚本》》》》》》》》》关顾商店,shopId = ").append(op3).toString());
                            setState(6);
                            GameMenu.selectShop(op3);
                            GameMenu.pushMenu(8);
                            return false;
                        case 1:// 镶嵌
                            System.out.println("------------------执行脚本》》》》》》》》》镶嵌界面");
                            setState(6);
                            GameMenu.pushMenu(11);
                            return false;
                        // Variable 2 pauses the script without changing state.
                        case 2:
                            return false;
                        case 4:// 同伴加入
                            System.out.println(new StringBuffer().append("------------------执行脚本》》》》》》》》》同伴加入,Id = ").append(op3).toString());
                            // A negative id removes the current follower if there is one.
                            // Otherwise the member is added and a class 63 actor is spawned at the
                            // follower's position, or behind the hero by facing()*30
                            // pixels, 30<<8 = 7680. The last spawn argument is
                            // true when facing returns -1.
                            if (op3 < 0) {
                                if (player.currentPet != null) {
                                    player.dismissPet();
                                }
                            } else {
                                Player.unlockPet(op3);
                                if ((actor = Character.spawn(63, 14, player.currentPet == null ? player.posX - (player.facing() * 30 << 8) : player.currentPet.posX, player.currentPet == null ? player.posY : player.currentPet.posY, player.facing() == -1)) != null) {
                                    actor.params[Monster.PET_ID_SLOT] = op3;
                                }
                            }
                            continue;
                        case 5:// 保存游戏
                            System.out.println(new StringBuffer().append("------------------执行脚本》》》》》》》》》游戏存档,Id = ").append(op3).toString());
                            // Writes the game record and then the config record, then shows a
                            // toast centred above the hero's bounds.
                            saveRecord("GHOST_GAME", 1, true);
                            saveRecord("GHOST_CONFIG", 1, false);
                            player.getRect(1, Character.scratchRect);
                            Character.showFloatText("游戏已保存", 0, 16288039, 0, (Character.scratchRect[0] + Character.scratchRect[2]) / 2, Character.scratchRect[1]);
                            continue;
                        case 6:// 世界地图
                            System.out.println("------------------执行脚本》》》》》》》》》世界地图");
                            setState(6);
                            GameMenu.pushMenu(15);
                            mode = 3;
                            return false;
                        case 7:
                            System.out.println("------------------执行脚本》》》》》》》》》切换到下一章");
                            // Switches to the chapter given by the third operand and pauses the
                            // script.
                            setMapState(op3, (byte) 3, false);
                            return false;
                        case 8:
                            System.out.println("------------------执行脚本》》》》》》》》》一章结束");
                            setState(20);
                            return false;
                        case 10:// 直接同伴加入
                            System.out.println(new StringBuffer().append("------------------执行脚本》》》》》》》》》直接同伴加入,Id = ").append(op3).toString());
                            Player.unlockPet(op3);
                            player.spawnPet(op3, true, true);
                            continue;
                        default:
                            if (op2 == 0) {
                                // A second operand of 0 adds, and any other value overwrites. With
                                // frameSeq[3] at 5 and a value of 2, adding gives 7. The cast to
                                // short wraps results beyond 32767.
                                frameSeq[op1] = (short) (frameSeq[op1] + op3);
                                continue;
                            } else {
                                frameSeq[op1] = (short) op3;
                                continue;
                            }
                    }
                case 20:// 改变角色表情
                    op1 = readOperand(b1, 0);
                    op2 = readOperand(b1, 1);
                    System.out.println(new StringBuffer().append(">>设置标志：roleID=").append(op1).append(", faceID=").append(op2).toString());
                    Character actor5;
                    if ((actor5 = getActor(op1)) != null) {
                        actor5.setFace(op2);
                    }
                    continue;
                case 21:
                    readOperand(b1, 0);
                    readOperand(b1, 1);
                    readOperand(b1, 2);
                    continue;
                case 22:// 屏幕属性
                    op1 = readOperand(b1, 0);
                    op2 = readOperand(b1, 1);
                    System.out.println(new StringBuffer().append(">>屏幕控制：type=").append(op1).append(", value=").append(op2).toString());
                    // Type 0 and type 1 pass the value as the first or second argument of
                    // setShake. Type 2 maps values 0 to 4 onto screen effects 4, 5, 0, 2 and
                    // 1. Type 3 opens or closes a wipe. Types 4 and 5 fade to dark or to light
                    // over the given value. Everything else is ignored.
                    switch (op1) {
                        case 0:
                            setShake(op2, 0);
                            continue;
                        case 1:
                            setShake(0, op2);
                            continue;
                        case 2:
                            switch (op2) {
                                case 0:
                                    setScreenEffect(4);
                                    continue;
                                case 1:
                                    setScreenEffect(5);
                                    continue;
                                case 2:
                                    setScreenEffect(0);
                                    continue;
                                case 3:
                                    setScreenEffect(2);
                                    continue;
                                case 4:
                                    setScreenEffect(1);
                                    continue;
                                default:
                                    continue;
                            }
                        case 3:// 百叶窗
                            switch (op2) {
                                case 0:
                                    startWipe((byte) 0);
                                    System.out.println("百叶窗开");
                                    continue;
                                case 1:
                                    startWipe((byte) 1);
                                    System.out.println("百叶窗关");
                                    continue;
                                default:
                                    continue;
                            }
                        case 4:// 屏幕渐暗
                            startFade((byte) 1, 0, op2);
                            System.out.println("屏幕渐黑");
                            continue;
                        case 5:// 屏幕变亮
                            startFade((byte) 0, 0, op2);
                            System.out.println("屏幕渐亮");
                            continue;
                        default:
                            continue;
                    }
                case 23:// 屏幕移至某点
                    op1 = readOperand(b1, 0);
                    op2 = readOperand(b1, 1);
                    op3 = readOperand(b1, 2);
                    System.out.println(new StringBuffer().append(">>屏幕移至某点：x=").append(op1).append(", y=").append(op2).append(", sp=").append(op3).toString());
                    cameraSpeed = op3 << 8;
                    // The camera target becomes the tile's centre in 8.8. Tile (2, 1) gives 40<<8
                    // and 24<<8.
                    cameraX = (op1 * 16) + 8 << 8;
                    cameraY = (op2 * 16) + 8 << 8;
                    setState(15);
                    // The hero is reset to phase 0 and its base animation only when neither flag 1
                    // nor flag 2 is set, but it is refreshed in every case before the script waits
                    // in state 15.
                    if (isFlagSet((byte) 1) || isFlagSet((byte) 2)) {
                    } else {
                        player.clearState();
                        player.resetFlags();
                        player.setPhase(0);
                        player.setAction(GameMenuKeys.ACTIONS[0][0]);
                    }
                    player.applyCamera();
                    return false;
                case 24:// 屏幕居中移动角色
                    op1 = readOperand(b1, 0);
                    System.out.println(new StringBuffer().append(">>跟随对象：roleID=").append(op1).toString());
                    Character actor7;
                    (actor7 = getActor(op1)).cameraMode = 1548;
                    actor7.stop();
                    if (actor7 == player) {
                        cameraTarget = null;
                    } else {
                        cameraTarget = actor7;
                    }
                    updateViewport(false);
                    TileMap.update(viewX, viewY, true);
                    continue;
                case 25:// 镜头移至角色
                    op1 = readOperand(b1, 0);
                    op2 = readOperand(b1, 1);
                    System.out.println(new StringBuffer().append(">>镜头移至角色：roleID=").append(op1).append(", sp=").append(op2).toString());
                    // The camera target copies the actor's position, which is already in 8.8, so
                    // no tile conversion is needed. The script then waits in state 15.
                    cameraX = (actor = getActor(op1)).posX;
                    cameraY = actor.posY;
                    setState(15);
                    return false;
                case 26:// 执行延时
                    op1 = readOperand(b1, 0);
                    System.out.println(new StringBuffer().append(">>执行延时：pauseTime=").append(op1).toString());
                    // Integer division by 80 truncates, so a pause of 250 stores 3.
                    scriptWaitTicks = op1 / 80;
                    return false;
                // Unknown opcode bytes are logged and execution moves on without reading any
                // operands.
                default:
                    System.out.println("DEBUG >>\u3000runScript(): no match the conduct!");
                    continue;
            }
        }
        // Running past the last counted opcode ends the script, just as opcode 14 does.
        return true;
    }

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
    /**
     * Digit images are loaded under this prefix followed by their slot index, from 0 to
     * digitImages.length - 1.
     */
    private static final String LOADING_IMAGE_PREFIX = "loading";
    /**
     * Frame time gathered on the loading screen; it must reach 100 before that screen may close.
     */
    private static int lineGap;
    public static int auxCounter;

    private static void initDialog() {
        leader = getActor(dialogFaceId);
        saveKey = stringsA[dialogTextId];
        extras = stringsACodes[dialogTextId];
        // Each sign takes three shorts, so this is the number of signs.
        stepCounter = extras.length / 3;
        owner.setAction(0);
        player.setPhase(0);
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
        if (leader != null) {
            leader = null;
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
                        InputState.heldKeys |= 0x4000;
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
                    g.setFont(FontHolder.font);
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
                    if ((matrixI == i) && (FontHolder.font.stringWidth(item) >= w)) {
                        MathUtil.drawText(g, item, drawX, drawY, 20, left, right);
                    } else {
                        g.setClip(drawX, drawY, w, FontHolder.lineHeight);
                        MathUtil.drawText(g, item, drawX, drawY, 20, left, right);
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
        if ((index = Game.classSpriteIds[64]) < 0 || index > Game.animationTotal) {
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
                            g.setFont(FontHolder.font);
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
                                + extras[k + 1]);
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
    private static Character getActor(int c) {
        if (c < 0) {
            return null;
        }
        Character object = null;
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

    private static int readOperand(int opcode, int operand) {
        byte n = opcodeWidths[opcode][operand];
        // The field width in bytes comes from opcodeWidths[opcode][operand], and codePos moves by it, so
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
    public static void resetGameVars() {
        for (int i = 0; i < 100; i++) {
            frameSeq[i] = 0;
        }
        for (int i = 0; i < 50; i++) {
            itemHints[i] = 0;
        }
        // -1 means there is no current scene yet.
        coinCount = (-1);
        lastTimeIndex = -1;
        // Drops every saved actor state, so no scene gets old values back.
        cache.clear();
        NameLookup.initVisited();
        lastTime = 0;
        currentTime = System.currentTimeMillis();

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
        for (int i = headIndex; i >= 0; i = nextLinks[i]) {
            Character actor = actors[i];
            if ((actor != null) && (actor.hasFlag(-2147483628))) {
                Character.storeValue(actor.actorId, (short) 2, actor.status);
                // Fixed-point positions are stored as whole units: 0x1280 >> 8 gives 18.
                Character.storeValue(actor.actorId,
                        (short) 8, actor.posX >> 8);
                Character.storeValue(actor.actorId,
                        (short) 9, actor.posY >> 8);
                Character.storeValue(actor.actorId, (short) 7, actor.facing());
                Character.storeValue(actor.actorId, (short) 3, actor.action);
            }
        }
    }

    /**
     * Saves actors whose flag word has both bits 4 and 16 set, keyed by their index k, which
     * restoreActorStates later looks up in actorSlots.
     */
    private static final void saveGlobalActors(int mapId) {
        Character i = null;
        byte[][] info;
        short seq;
        boolean j;
        for (int k = actorCount - 1, l; k >= 0; k--) {
            j = ((seq = actorRect2[actorOffsets[k] + 2]) & 4) == 4 &&
                    (seq & 16) == 16;
            if (j) {
                // Row 0 of the returned table gives offsets into the actor's data block, and row 1
                // gives indices into props; both are saved in that order.
                info = Monster.getTileData();
                i = null;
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
                                actorRect2[actorOffsets[k] + (info[0][h] & 0xFF)];
                    }
                }
                if ((info[1] != null) && (i != null)) {
                    for (int h = 0, d = info[1].length;
                         h < d; h++) {
                        a[l++] =
                                i.stats[info[1][h]];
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
                    Character o;
                    byte[][] info;
                    if (actorSlots[actorId] < 0 || (o = actors[actorSlots[actorId]]) == null) {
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
                            o.setProp(info[0][i], b);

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
                                o.setFacing(b);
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
                            o.stats[info[1][i]] = b;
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
            taskGivers[objID] = (short) (((cellIndex) << 10) | owner.actorId);
        }
        if (add) {
            itemHints[objID] += state;
        } else {
            itemHints[objID] = state;
        }
        // The message is centred on the midpoint of entries 0 and 2 of the bounds rectangle and
        // placed at entry 1.
        player.getRect(1, Character.scratchRect);
        switch (state) {
            case 0:
                break;
            case 1:
                Character.showFloatText("接受任务:" + Dialog.taskNames[objID][0], 0, 16288039,
                        6502916, (Character.scratchRect[0] + Character.scratchRect[2]) / 2,
                        Character.scratchRect[1]);
                break;
            case 99:
                break;
            case 100:
                Character.showFloatText("完成任务:" + Dialog.taskNames[objID][0], 0, 16288039,
                        6502916, (Character.scratchRect[0] + Character.scratchRect[2]) / 2,
                        Character.scratchRect[1]);
                break;
        }
    }

    /**
     * A step count of n / 80 is set, so n = 800 gives 10 steps; values below 80 give 0 steps,
     * which stops the shake.
     */
    public static void setShake(int curr, int n) {
        if (curr != 0) {
            shakeStep = curr;
        }
        if (n != 0) {
            shakeTicks = n / 80;
        }
    }

    private static void updateShake() {
        if (shakeTicks > 0) {
            // Even counts shift viewX by the step and odd counts shift viewY against it, so 10
            // steps move each axis 5 times.
            if ((shakeTicks & 1) == 0) {
                viewX += shakeStep;
            } else {
                viewY -= shakeStep;
            }
            shakeTicks--;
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
     * starts a thread that keeps stepping the progress until getLoadProgress() reports 100 or an
     * exception ends it.
     */
    private static void startLoading() {
        SceneManager.release();

        fontSize = 0;
        lineGap = 0;
        for (int i = 0; i < digitImages.length; i++) {
            if (digitImages[i] != null) {
                continue;
            }
            digitImages[i] =
                    MathUtil.loadImage(LOADING_IMAGE_PREFIX + i);
        }
        trail = MathUtil.random(0, hints.length -
                1);
        (new Thread() {
            public final void run() {
                try {
                    while (getLoadProgress() < 100) {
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
        loadingFrame++;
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

    /*
     * Game is the full-screen canvas class, and this part of it holds the text scroll screens, a few
     * helpers and the weather effects. Every scroll screen fills the background and draws its text at
     * pivot, which drops by 2 each frame. A screen ends when pivot falls past the negative of the
     * height that MathUtil.drawWrappedText returns, or earlier when key code 8192 is pressed. The next
     * step depends on mode and coinCount, and the flags array records which screens were seen so they
     * are not shown again. Snow and rain share one particle table: an init method fills it, an update
     * method moves it each tick and a draw method paints it.
     */
    /**
     * Skip handler for the intro scroll. It uses the same mode dispatch as the end of
     * drawIntroScroll and sets the same seen flag, so the intro is not replayed.
     */
    private static void skipIntroScroll() {
        if (InputState.isPressed(8192)) {
            if (mode == 0) {
                enterSceneA(NameLookup.findFirstFlagged(coinCount));
            } else if (mode == 3) {
                enterSceneD(NameLookup.findFirstFlagged(coinCount), armed);
            } else {
                enterSceneB(cellIndex);
            }
            flags[coinCount * 2] = true;
        }
    }

    private static void resetScrollPos() {
        pivot = 320;
    }

    /**
     * Skip handler for the story scroll. When coinCount is 4 it goes to state 22; otherwise it
     * returns to menu 15 with mode 3, so the next intro dispatch calls enterSceneD.
     */
    private static void skipStoryScroll() {
        if (InputState.isPressed(8192)) {
            if (coinCount == 4) {
                setState(22);
            } else {
                setState(6);
                GameMenu.pushMenu(15);
                mode = 3;
            }
            flags[coinCount * 2 + 1] = true;
        }
    }

    private static void drawStoryScroll(Graphics graphics) {
        fillBackground(graphics, 0);
        // A story already seen for this coinCount is not replayed; the code goes straight on to
        // the next coinCount, or to state 22 after the fourth.
        if (flags[coinCount * 2 + 1]) {
            if (coinCount == 4) {
                setState(22);
                return;
            }
            setMapState(coinCount + 1, (byte) 0x03, false);
            return;
        }
        // Only the right-hand label is given, so only the skip button is shown.
        drawTwoButtons("", "\u8df3\u8fc7", 0xeda631, 0x4c260a);
        int v2 = MathUtil.drawWrappedText(graphics, sceneTexts[coinCount * 3 + 3], pivot -= 2, new int[]{0x00, 0x14, 0x00, 0xcd,
                scrollRange}, 0x14, 0xf8d18d, 0x513002, FontHolder.font);
        // For example, if drawWrappedText returns 400, pivot goes from 320 to -400 and the scroll
        // ends after 360 frames.
        if (pivot <= -v2) {
            if (coinCount == 4) {
                setState(22);
            } else {
                setState(6);
                GameMenu.pushMenu(15);
                mode = 3;
            }
            flags[coinCount * 2 + 1] = true;
        }
    }

    private static void resetStoryScroll() {
        // The prologue opens every new game, which starts with cleared progress and play time.
        resetGameVars();
        pivot = 320;
    }

    /**
     * Skip handler for the title scroll. It does the same as the end of drawTitleScroll: pop the
     * menu state, push menu 15 and set mode 0, so the intro that follows calls enterSceneA.
     */
    private static void returnToMenu() {
        if (InputState.isPressed(8192)) {
            setState(6);
            GameMenu.popMenu();
            GameMenu.pushMenu(15);
            mode = 0;
        }
    }

    private static void drawTitleScroll(Graphics graphics) {
        fillBackground(graphics, 0);
        graphics.setColor(0xeda631);
        drawTwoButtons("", "\u8df3\u8fc7", 0xeda631, 0x4c260a);
        int v2 = MathUtil.drawWrappedText(graphics, sceneTexts[0], pivot -= 2, new int[]{0x00, 0x14, 0x00, 0xcd, scrollRange}, 0x14,
                0xf8d18d, 0x513002, FontHolder.font);
        if (pivot <= -v2) {
            setState(6);
            GameMenu.popMenu();
            GameMenu.pushMenu(15);
            mode = 0;
        }
    }

    /**
     * Loads the ending image only once, then starts pivot at 320 minus the image height, which
     * makes up for the image drawn at the top of the credits.
     */
    private static void initEndingScroll() {
        if (backBuffer == null) {
            backBuffer = MathUtil.loadImage("ending");
        }
        pivot = 320 - backBuffer.getHeight();
    }

    /**
     * Starts over from coinCount 0: it sets cellIndex to that scene, saves a record under
     * "GHOST_GAME", clears the caches and switches to state 2. The credits scroll does the same
     * steps when it ends.
     */
    private static void startNewGame() {
        if (InputState.isPressed(8192)) {
            coinCount = 0;
            cellIndex = NameLookup.findFirstFlagged(coinCount);
            saveRecord("GHOST_GAME", 1, false);
            clearCaches();
            setState(2);
        }
    }

    private static void drawCreditsScroll(Graphics graphics) {
        fillBackground(graphics, 0);
        drawTwoButtons("", "\u8df3\u8fc7", 0xeda631, 0x4c260a);
        // Compared with the other scrolls, the third array entry is moved down by the image height
        // plus 2 and the last entry is shortened by the image height.
        int v2 = MathUtil.drawWrappedText(graphics, "\u5c0f\u8bf4\u539f\u8457&\u672c\u7269\u5929\u4e0b\u9738\u5531&&\u9879\u76ee\u7ecf\u7406&\u5f20\u534e&&\u6e38\u620f\u8bbe\u8ba1&\u5f20 \u534e&&\u4e3b\u7a0b\u5e8f&\u738b\u5fd7\u8fdc&&\u754c\u9762\u7a0b\u5e8f&\u674e \u5f3a&&\u79fb\u690d&\u738b\u5fd7\u8fdc&&\u52a8\u753b\u7f8e\u672f&\u9648 \u6d9b&&\u573a\u666f\u7f8e\u672f&\u8d75\u6587\u9759&&\u754c\u9762\u7f8e\u672f&\u9648\u6d9b&\u5b59\u6d69&&\u5c01\u9762\u8bbe\u8ba1&\u8d75\u6587\u9759&&\u6d4b\u8bd5&\u5218\u6653\u71d5&\u4f55\u5e73&\u9ec4\u4e3d&&\u4ee5\u53ca&\u60a8&&\u611f\u8c22\u8d2d\u4e70\u661f\u6cb3\u6b63\u7248\u6e38\u620f\uff01&\u60a8\u7684\u652f\u6301\u662f\u6211\u4eec\u6700\u5927\u7684\u52a8\u529b\uff01&\u661f\u6cb3 2008 ", pivot -= 2, new int[]{0x00, 0x14, backBuffer.getHeight() + 2, 0xcd, scrollRange - backBuffer.getHeight()}, 0x11,
                0xf8d18d, 0x513002, FontHolder.font);
        if (pivot <= -v2) {
            coinCount = 0;
            cellIndex = NameLookup.findFirstFlagged(coinCount);
            saveRecord("GHOST_GAME", 1, false);
            clearCaches();
            setState(2);
        }
        // The image is drawn after the text, so it lies over any text that reaches the top band.
        graphics.drawImage(backBuffer, 0, 0, 0);
    }

    /**
     * name.getClass() is String.class, and the path starts with a slash, so "map" is looked up at
     * "/bin/map" from the root of the class path.
     */
    public static final DataInputStream openResourceStream(String name) throws Exception {
        return new DataInputStream(name.getClass().getResourceAsStream(new StringBuffer().append("/bin/").append(name).toString()));
    }
    public static boolean touchPending;

    /**
     * Index 0 is always unlocked. Any other index reads frameSeq[30 + index]; for example, index 2
     * checks whether frameSeq[32] is positive.
     */
    public static boolean isChapterOpen(int index) {
        if (index == 0) {
            return true;
        }
        if (frameSeq[30 + index] > 0) {
            return true;
        }
        return false;
    }

    /**
     * GameMenu calls this before it reads the face flag; there is nothing to refresh.
     */
    public static void refreshState() {
    }

    /**
     * Stores the point in world coordinates and marks it pending until the marker is drawn.
     */
    public static void setTouchPoint(int touchX, int touchY) {
        shadowX = touchX;
        shadowY = touchY;
        touchPending = true;
    }

    private static void drawTouchMarker(Graphics graphics) {
        // The marker is placed relative to the view and uses the player's facing, where direction
        // 1 gives true. The pending flag is cleared only once drawPublicFrame returns true.
        if (touchPending && drawPublicFrame(graphics, 18, shadowX - viewX, shadowY - viewY, player.facing() == 1)) {
            touchPending = false;
        }
    }

    // Walks the linked list of active actors, reading the next link before each update.
    private static void updateObjects() {
        // A negative index ends the list. Because the loop takes its next index from the shared
        // cursor field, an update that changes cursor also changes which actor runs next.
        for (int i = headIndex; i >= 0; i = cursor) {
            cursor = nextLinks[i];
            Character character;
            (character = actors[i]).update();
        }
    }

    public static String[] messages;

    private static void drawIntroScroll(Graphics graphics) {
        fillBackground(graphics, 0);
        // A seen intro does not scroll again; it jumps straight to the same dispatch used when the
        // scroll ends.
        if (flags[coinCount * 2]) {
            if (mode == 0) {
                enterSceneA(NameLookup.findFirstFlagged(coinCount));
                return;
            }
            if (mode == 3) {
                enterSceneD(NameLookup.findFirstFlagged(coinCount), armed);
                return;
            }
            enterSceneB(cellIndex);
            return;
        }
        drawTwoButtons("", "\u8df3\u8fc7", 0xeda631, 0x4c260a);
        Font font = graphics.getFont();
        // The heading is drawn in the title font, and the previous font is restored afterwards.
        graphics.setFont(FontHolder.titleFont);
        MathUtil.drawWrappedText(graphics, sceneTexts[coinCount * 3 + 1], pivot -= 2, new int[]{0,
                20, 0x00, 0xcd, scrollRange}, 0x11, 0xf8d18d, 0x513002, FontHolder.titleFont);
        graphics.setFont(font);
        // The body starts two title-font lines plus 8 pixels below the heading. With a 16-pixel
        // title font, that is 40 pixels below pivot. Only the body's height decides when the intro
        // ends.
        int v2 = MathUtil.drawWrappedText(graphics, sceneTexts[coinCount * 3 + 2], pivot + 2 * (FontHolder.titleFont
                .getHeight() + 4), new int[]{0x00, 0x14, 0x00, 0xcd, scrollRange}, 0x14,
                0xf8d18d, 0x513002, FontHolder.font);
        if (pivot <= -v2) {
            if (mode == 0) {
                enterSceneA(NameLookup.findFirstFlagged(coinCount));
            } else if (mode == 3) {
                enterSceneD(NameLookup.findFirstFlagged(coinCount), armed);
            } else {
                enterSceneB(cellIndex);
            }
            flags[coinCount * 2] = true;
        }
    }
    /**
     * Each row is one particle. Columns 0 and 1 hold x and y, and columns 2 and 3 hold the step
     * per tick. Snow uses 4 to 6 as a size source, a tick counter and the drawn size; rain uses 6
     * as its frame counter. Each init replaces the table.
     */
    private static int[][] particles;

    private static void initSnowParticles() {
        if (particleImage == null) {
            particleImage = MathUtil.loadImage("xue");
        }
        particles = new int[40][7];
        for (int i = 0; i < particles.length; i++) {
            resetSnowParticle(i);
        }
        // Pre-advance so the snow is already spread over the screen.
        for (int i = 0; i < 40; i++) {
            updateSnow();
        }
    }

    /**
     * Spawns a particle at x 0 to 239 and y -39 to 0. The sideways step is -5 to 5, with 0 turned
     * into 1 so the flake never falls straight. It falls 1 to 6 per tick, and its drawn size
     * starts at 1 or 2.
     */
    private static void resetSnowParticle(int index) {
        particles[index][0] = Math.abs(MathUtil.random.nextInt() % 240);
        particles[index][1] = -Math.abs(MathUtil.random.nextInt() % 40);
        particles[index][2] = MathUtil.random.nextInt() % 6;
        if (particles[index][2] == 0) {
            particles[index][2]++;
        }
        particles[index][3] = Math.abs(MathUtil.random.nextInt() % 6) + 1;
        particles[index][4] = Math.abs(MathUtil.random.nextInt() % 2) + 1;
        particles[index][5] = 0;
        particles[index][6] = particles[index][4];
    }

    private static void updateSnow() {
        if (particles != null) {
            for (int i = 0; i < particles.length; i++) {
                particles[i][0] = particles[i][0] + particles[i][2];
                particles[i][1] = particles[i][1] + particles[i][3];

                particles[i][5]++;
                // Every 10 ticks the flake picks new steps, and one time in three its size drops
                // by one, never below 0.
                if (particles[i][5] >= 10) {
                    if (Math.abs(MathUtil.random.nextInt() % 3) == 0 && particles[i][6] >= 1) {
                        particles[i][6]--;
                    }
                    particles[i][5] = 0;
                    particles[i][2] = MathUtil.random.nextInt() % 6;
                    if (particles[i][2] == 0) {
                        particles[i][2]++;
                    }
                    particles[i][3] = Math.abs(MathUtil.random.nextInt() % 6) + 1;
                }

                // A flake respawns once it passes -10 or 260 on x, or 340 on y.
                if (particles[i][0] < -10 || particles[i][0] > 260 || particles[i][1] > 340) {
                    resetSnowParticle(i);
                }
            }
        }
    }

    private static void drawSnow(Graphics graphics) {
        for (int i = 0; i < particles.length; i++) {
            // About one particle in twenty is skipped each frame, which makes the flakes flicker.
            // Column 6 picks the source rectangle: 0 is the 1x1 dot, 1 the 3x3 and 2 the 4x3.
            if (Math.abs(MathUtil.random.nextInt() % 20) > 0) {
                switch (particles[i][6]) {
                    case 0:
                        drawTransformedImage(graphics, particleImage, 4, 0, 1, 1, particles[i][0], particles[i][1], 0, 0);
                        break;
                    case 1:
                        drawTransformedImage(graphics, particleImage, 0, 0, 3, 3, particles[i][0], particles[i][1], 0, 0);
                        break;
                    case 2:
                        drawTransformedImage(graphics, particleImage, 3, 0, 4, 3, particles[i][0], particles[i][1], 0, 0);
                        break;
                }
            }
        }
    }

    private static void initRainParticles() {
        if (particleImage == null) {
            particleImage = MathUtil.loadImage("yu");
        }
        particles = new int[40][7];
        for (int i = 0; i < particles.length; i++) {
            resetRainDrop(i);
        }
    }

    private static void resetRainDrop(int index) {
        // x is 0 to 239 plus an offset of -99 to 99, and y is -60 to 19. The sideways step is 2 or
        // 3, because 0 and 1 are raised to 2. The fall is six times that, so 12 or 18 per tick.
        particles[index][0] = Math.abs(MathUtil.random.nextInt() % 240) + MathUtil.random.nextInt() % 100;
        particles[index][1] = Math.abs(MathUtil.random.nextInt() % 80) - 60;
        particles[index][2] = Math.abs(MathUtil.random.nextInt() % 4);
        if (particles[index][2] < 2) {
            particles[index][2] = 2;
        }
        particles[index][3] = particles[index][2] * 6;
        particles[index][4] = Math.abs(MathUtil.random.nextInt() % 2);
        particles[index][6] = 0;
    }

    private static void updateRain() {
        if (particles != null) {
            for (int i = 0; i < particles.length; i++) {
                // Drops move left and down only while the frame counter is not negative; a splash
                // stays in place.
                if (particles[i][6] > -1) {
                    particles[i][0] = particles[i][0] - particles[i][2];
                    particles[i][1] = particles[i][1] + particles[i][3];
                }

                particles[i][6]++;
                // Frames 0 to 7 count up, then the counter wraps to 0, or half the time to -4 to
                // start a splash.
                if (particles[i][6] >= 8) {
                    particles[i][6] = 0;
                    // Negative frames play the splash before the drop respawns.
                    if (Math.abs(MathUtil.random.nextInt() % 2) == 0) {
                        particles[i][6] = -4;
                    }
                }

                // For example, a counter set to -4 goes to -3, then -2, and at -1 the drop
                // respawns, so a splash lasts three ticks.
                if (particles[i][6] == -1 || particles[i][0] < 0 || particles[i][0] > 340 || particles[i][1] > 340) {
                    resetRainDrop(i);
                }
            }
        }
    }

    private static void drawRain(Graphics graphics) {
        for (int i = 0; i < particles.length; i++) {
            graphics.setColor(0xb9bfb8);
            if (Math.abs(MathUtil.random.nextInt() % 20) > 0) {
                // Splash frames are drawn with an offset of +6. In the tick the splash starts, -4
                // selects rectangle case 2, and -3 then selects case 3. At -2 the else branch
                // matches no case, so nothing is drawn.
                if (particles[i][6] < -2) {
                    switch (particles[i][6] + 6) {
                        case 0:
                            drawTransformedImage(graphics, particleImage, 0, 0, 3, 6, particles[i][0], particles[i][1], 0, 0);
                            break;
                        case 1:
                            drawTransformedImage(graphics, particleImage, 3, 0, 7, 10, particles[i][0], particles[i][1], 0, 0);
                            break;
                        case 2:
                            drawTransformedImage(graphics, particleImage, 0, 10, 9, 5, particles[i][0], particles[i][1], 0, 0);
                            break;
                        case 3:
                            drawTransformedImage(graphics, particleImage, 0, 16, 10, 4, particles[i][0], particles[i][1], 0, 0);
                            break;
                    }
                } else {
                    // Only frames 0 to 3 have a rectangle; frames 4 to 7 match no case and the
                    // drop is not drawn for those ticks.
                    switch (particles[i][6]) {
                        case 0:
                            drawTransformedImage(graphics, particleImage, 0, 0, 3, 6, particles[i][0], particles[i][1], 0, 0);
                            break;
                        case 1:
                            drawTransformedImage(graphics, particleImage, 3, 0, 7, 10, particles[i][0], particles[i][1], 0, 0);
                            break;
                        case 2:
                            drawTransformedImage(graphics, particleImage, 0, 10, 9, 5, particles[i][0], particles[i][1], 0, 0);
                            break;
                        case 3:
                            drawTransformedImage(graphics, particleImage, 0, 16, 10, 4, particles[i][0], particles[i][1], 0, 0);
                            break;
                    }
                }
            }
        }
    }

    public static int getLoadProgress() {
        return fontSize;
    }
}
