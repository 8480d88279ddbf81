/*
 * Holds the shared state of a full-screen game canvas: almost every field is static, so all code
 * that reads or writes these values through Game works on one copy, no matter how many Game
 * objects exist. Extending Nokia's FullCanvas lets the class paint the whole display, and
 * implementing Runnable means it can be handed to a Thread that calls its run method. Because the
 * static fields are reachable from any thread, a value set from one thread is the same field the
 * other reads, with no per-object separation.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.FullCanvas;
import java.util.Hashtable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A final class, so nothing can subclass the canvas or change how it paints or runs.
 */
public final class Game extends FullCanvas implements Runnable
{
    public static Character hero;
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
    public static int gameState;
    public static int lastEvent;
    public static int focusIndex;
    /**
     * Starts at -1 instead of the default 0, so a read before the first assignment can be told
     * apart from level 0.
     */
    public static int currentLevel = -1;
    public static int cellIndex = 0;
    public static Image backgroundImage2;
    public static int frameCounter;
    public static Image heroImage;
    public static Image enemyImage;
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
    public static long elapsedTime;
    public static int animTicks;
    public static Player hero2;
    public static Player bottomLayer;
    public static int menuIndex = 0;
    public static SpriteSet[] tiles;
    public static byte[] animTypes;
    public static int actorCount;
    /**
     * Short elements limit each stored value to the range -32768 to 32767; larger ints cast into
     * it wrap around.
     */
    public static short[] actorX;
    public static short[] actorY;
    public static byte[] actorFlags;
    public static byte[] actorStates;
    public static short[] actorSlots;
    /**
     * Each long entry holds 64 bits, twice the width of the int fields around it.
     */
    public static long[] actorKeys;
    public static int[] intTableK;
    public static int[] prevLinks;
    public static int headIndex;
    public static int headIndex2;
    public static int[] indices;
    public static int cursor;
    public static Character[] actors;
    public static boolean ready;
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
    public static final int[] frameSizes;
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
    private static int popupHeight;
    private static boolean pauseLatch;
    private static int pressCount;
    private static int pressHold;
    private static int soundFlag;
    private static int offsetX2;
    private static int offsetY2;
    private static boolean musicMuted;
    public static int focusX;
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
    public static byte[] byteCache;
    public static short[][] shortCache2D;
    public static byte[][][] byteGrid;
    public static int currentSceneId;
    public static Character currentObject;
    public static String[] labels;
    public static boolean introDone;
    private static int dotOffset;
    private static int stateIndex;
    public static int configEntryCount;
    public static int[] configOffsets;
    public static int animationTotal;
    public static int colCount;
    /**
     * With 64 bits per long, one element can carry up to 64 one-bit values, tested with a mask
     * such as 1L << n for n from 0 to 63.
     */
    public static long[] bitmasks;
    public static int frameTotal;
    public static String[] labels2;
    public static short[] sortKeys;
    public static int[] activeTiles;
    /**
     * Unlike nearly every other field, flagFirst and flagSecond are instance fields, so each Game
     * object keeps its own pair and both start false.
     */
    public boolean flagFirst = false;
    public boolean flagSecond = false;
    public static int[] lineBuffer;
    public static int cost;
    public static int lastKey;
    public static byte typeA;
    public static byte fadeDirection;
    public static int fadeStep;
    public static int shutterStep;
    public static int shutterMode;
    public static int gold;
    public static int gems;
    /**
     * Like frameSizes, these final arrays are bound once during class initialization, but their
     * contents stay writable.
     */
    public static final int[] clipXs;
    public static final int[] clipYs;
    public static final int[] darkColors;
    public static final int[] accentColors;
    public static int brightness;
    public static boolean fadeUp;
    public static int contrast;
    public static final int[] fadeX;
    public static final int[] fadeY;
    public static int pulseCount;
    public static int[] effectTimers;
    private static int[] rowOffsets;
    public static int[] dirtyFlags;
    public static int effectTimer;
    public static int delayTimer;
    public static int loopCount;
    private static int[] intBuffer;
    private static int[] indexBuffer;
    private static int[] valueBuffer;
    private static int[] offsetBuffer;
    private static byte[] byteBuffer;
    private static int blinkTimer;
    private static int gridCount;
    private static boolean showA;
    private static boolean showB;
    public static boolean effectActive;
    public static int dialogTimer;
    public static int attackRange;
    public static int healDelay;
    public static int rainCount;
    public static int clockA;
    public static int clockB;
    public static boolean dialogVisible;
    public static int[][] grid2;
    private static int textFrame;
    public static String[] dialogLines;
    public static int textX;
    public static int textY;
    public static int textW;
    public static int dialogCountdown;
    public static int savedStage;
    public static boolean isTrading;
    public static int lineCount;
    /**
     * Private and final, so no other class can reach these byte tables and the two outer
     * references never change after initialization.
     */
    private static final byte[][] bitWidths;
    private static final byte[][] glyphsB;
    public static short[] frameSeq;
    public static short[] frameDelay2;
    public static short[] counterValues;
    /**
     * Stored as a short, so the count cannot go above 32767.
     */
    private static short baseScriptCount;
    private static byte[][][] baseScriptCodes;
    private static byte[][][] baseScriptMeta;
    private static String[] baseTexts;
    private static short[][] baseTextRefs;
    private static byte[][][] dataC;
    private static byte[][][] dataD;
    private static String[] extraTexts;
    private static short[][] extraTextRefs;
    private static byte[][][] dataE;
    private static byte[][][] dataF;
    public static byte[][] blockCodes;
    public static byte[][] blockMeta;
    private static byte stateFlag;
    private static Character owner;
    private static byte[] saveBuffer;
    private static int opIndex;
    private static int codePos;
    private static int opCount;
    private static final int[] colors;
    /**
     * A fixed array of Font references that is bound once at class initialization and can be
     * indexed alongside colors.
     */
    private static final Font[] fonts;
    private static short dialogRoleId;
    private static short dialogFaceId;
    private static short dialogX;
    private static short dialogY;
    private static short dialogFlag;
    public static Character leader;
    private static String saveKey;
    private static int stepCounter;
    private static short[] extras;
    private static int extraA;
    private static int extraB;
    private static int extraC;
    private static int extraD;
    private static int[][] matrix;
    private static int matrixW;
    private static int matrixH;
    private static int matrixI;
    private static int[] indexList;
    private static boolean locked;
    private static short[][] pairs;
    private static boolean armed;
    /**
     * A java.util.Hashtable, whose methods are synchronized and which throws NullPointerException
     * for a null key or value, so any entry put here needs both non-null.
     */
    private static Hashtable cache;
    private static int cacheHits;
    private static int cacheMisses;
    public static long[] timestamps;
    public static int lastTimeIndex;
    public static int coinCount;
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
    public static boolean[] flags;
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
}
