/*
 * Runs the game canvas. It loads configuration, scene and animation data from packed binary
 * resources into shared static arrays. It folds key events into a held-key bitmask for InputState,
 * and paints full-screen effects over the scene each frame. Loading has an order: config.bin fills
 * fontYStart, animationTotal and the per-type byte tables, which loadScene then uses as byte
 * offsets into scenes.bin and loadAnimations uses to pick entries out of animation.bin. The wipe,
 * fade, flash, shutter, snow, rain and box effects share overlayAlpha, alphaRising and the
 * particle arrays, and drawEffects calls each active one in a fixed order. All drawing assumes a
 * 240 by 320 screen and turns world coordinates into screen coordinates by subtracting cameraX and
 * cameraY.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.FullCanvas;
import java.io.DataInputStream;
import java.util.Random;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Nearly all state is static, so every method reads and writes the same arrays; the instance holds
 * only the two flags that hideNotify and showNotify pass between each other.
 */
public final class Game
  extends FullCanvas
  implements Runnable
{
  public static Actor currentActor;
  public static Graphics screenGraphics;
  public static DirectGraphics directGraphics;
  public static int gameState;
  public static long elapsedTime;
  public static int animTicks;
  public static Player hero2;
  public static Player hero3;
  public static int selectionIndex = 0;
  public static SpriteSet animation[];
  public static byte[] gamePoint;
  /**
   * Number of actors in the loaded scene; it sizes actorAttr3 and actorAttr1, while actorAttr gets
   * one extra slot for the end offset.
   */
  public static int actorCount;
  /**
   * Packed short data for every actor of the loaded scene; prepareScene copies it into actorRect3.
   */
  public static short[] actorRect2;
  /**
   * Start index of each actor's data inside actorRect2, counted in shorts, with a final entry
   * marking the end of the last actor.
   */
  public static short[] actorAttr;
  public static byte[] actorRect4;
  public static byte[] actorRect5;
  public static short[] actorAttr3;
  public static long[] actorAttr1;
  /**
   * Links actors into a list that starts at headIndex and ends at a negative index.
   */
  public static int[] nextActorIndex;
  public static int headIndex;
  public static Actor[] actors;
  public static int frameTicks;
  public static final int[] FRAME_DURATIONS;
  public static int counter;
  public static boolean fading;
  public static int fadeStep2;
  public static boolean busy;
  public static String noSaveText;
  public static boolean state;
  public static String deleteSaveWarning;
  public static byte mode;
  public static Image imgTitle;
  public static Image imgContinue;
  public static Image imgDialog;
  public static int cameraX;
  public static int cameraY;
  public static int activeSeq;
  public static int cachedSceneB;
  public static short[] aiScripts;
  public static byte[] scriptLengths;
  public static short[][] scriptInstructions;
  public static byte[][][] levelMapIndices;
  public static int currentSceneId;
  public static int numNFonts;
  /**
   * Byte offsets into scenes.bin, one per scene plus one closing entry, read from config.bin.
   */
  public static int[] fontYStart;
  public static int animationTotal;
  public static int typeCount;
  /**
   * Holds two longs for each scene entry counted by numNFonts.
   */
  public static long[] attr;
  public static int switchRoomNum;
  public static short[] actorRect3;
  public static int[] actorAttr2;
  public boolean flagFirst = false;
  public boolean flagSecond = false;
  /**
   * Queued lines, five ints per line, in world coordinates.
   */
  public static int[] lineQueue;
  /**
   * Number of queued lines; drawPendingLines consumes them from the last to the first.
   */
  public static int lineCount;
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
  public static final int[] outerFrameX;
  public static final int[] outerFrameY;
  public static final int[] innerFrameX;
  public static final int[] innerFrameY;
  /**
   * Alpha byte from 0 to 255 shared by the fade, the curtain pulse and both flashes, so starting
   * one changes the alpha the others see.
   */
  public static int overlayAlpha;
  public static boolean alphaRising;
  public static int overlayColor;
  public static final int[] overlayX;
  public static final int[] overlayY;
  /**
   * Counts frames spent at a flash's peak alpha before it starts falling.
   */
  public static int flashHoldCount;
  public static int[] screenEffectCounter;
  /**
   * On/off value per effect index, written only through setEffectState and clearEffectStates.
   */
  private static int[] screenEffectFlag;
  public static int[] extraAttributes;
  public static int effectTimer;
  public static int delayTimer;
  public static int loopCount;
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
   * Current gust: rawOffset is its drift and rawLength is the frames it has left.
   */
  private static int rawOffset;
  private static int rawLength;
  /**
   * Set once drawSnow2 has seeded its particles; drawRain2 uses musicMuted the same way.
   */
  private static boolean snowInitialized;
  private static boolean musicMuted;
  public static boolean effectActive;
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
  private static byte[][][] baseScriptCodes;
  private static byte[][][] baseScriptMeta;
  private static String[] baseTexts;
  private static byte[][][] extraScriptCodes;
  private static byte[][][] extraScriptMeta;
  private static String[] extraTexts;
  
  /**
   * Reads a short count, then count+1 int offsets, then walks the entries in order. It decodes
   * only the two entries whose indices are actorRect4[66] and actorRect4[64], and only while their
   * slots are still null; every other entry is skipped. It needs loadConfig first for actorRect4,
   * animation and animationTotal. Any exception is printed and leaves later slots unread.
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
        if (((i != actorRect4[66]) || (animation[actorRect4[66]] != null)) && ((i != actorRect4[64]) || (animation[actorRect4[64]] != null))) {
          // Skipping keeps the stream aligned with the offset table only if readSprite consumes
          // exactly the same span when an entry is decoded.
          stream.skip(offsets[(i + 1)] - offsets[i]);
        } else {
          animation[i] = new SpriteSet();
          animation[i] = SpriteSet.readSprite(stream);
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
    actorAttr = null;
    actorAttr3 = null;
    actorAttr1 = null;
    aiScripts = null;
    scriptLengths = null;
    scriptInstructions = null;
    levelMapIndices = null;
    activeSeq = -1;
    cachedSceneB = -1;
    currentSceneId = -1;
    baseScriptCodes = null;
    baseScriptMeta = null;
    extraScriptCodes = null;
    extraScriptMeta = null;
    baseTexts = null;
    extraTexts = null;
    resetEffects(true);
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
      if (animation == null) {
        animation = new SpriteSet[animationTotal];
      }
      // Two longs per entry; with 5 entries, 10 longs are read.
      attr = new long[numNFonts << 1];
      for (int k = 0; k < attr.length; k++) {
        attr[k] = stream.readLong();
      }
      // initAttributes runs after attr is filled and before the type table is read; the stream
      // position itself does not depend on it.
      initAttributes();
      typeCount = stream.readByte();
      actorRect4 = new byte[typeCount];
      actorRect5 = new byte[typeCount];
      gamePoint = new byte[typeCount];
      for (int k = 0; k < typeCount; k++)
      {
        actorRect4[k] = stream.readByte();
        actorRect5[k] = stream.readByte();
        gamePoint[k] = stream.readByte();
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
   * discarded, switchRoomNum, another discarded short, then the actor count. Next come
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
      switchRoomNum = stream.readInt();
      stream.readShort();
      actorCount = stream.readShort();
      actorAttr3 = new short[actorCount];
      int[] offsets = new int[actorCount + 1];
      actorAttr = new short[actorCount + 1];
      actorAttr1 = new long[actorCount];
      for (int i = 0; i < offsets.length; i++)
      {
        offsets[i] = stream.readInt();
        // Byte offsets are halved into short indices; offsets 0, 12, 40 give 0, 6, 20, so actor 1
        // owns actorRect2[6] to actorRect2[19].
        actorAttr[i] = ((short)(offsets[i] >> 1));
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
   * Fills actorAttr2 with hero2's first 30 stats and then with extraAttributes, and updates the
   * flags of every linked actor. It then copies actorRect2 into actorRect3, which must be at least
   * as long as actorRect2.
   */
  private static void prepareScene()
  {
    for (int i = 0; i < actorAttr2.length; i++) {
      if (i < 30) {
        actorAttr2[i] = hero2.stats[i];
      } else {
        actorAttr2[i] = extraAttributes[(i - 30)];
      }
    }
    // walk the linked list of actors
    for (int i = headIndex; i >= 0; i = nextActorIndex[i])
    {
      actors[i].setFlags(-2147483646);
      // The mask keeps bits 0 to 7 and bits 28 and 29 of the flags just set.
      actors[i].setProperty((short)2, actors[i].flags & 0x300000FF);
    }
    System.arraycopy(actorRect2, 0, actorRect3, 0, actorRect2.length);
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
      SceneManager.start(0, -1);
      flagFirst = false;
    }
    else if (flagSecond)
    {
      flagSecond = false;
    }
  }
  
  /**
   * ORing the mask into idleKeys keeps every held key, so InputState always receives the full set
   * of keys currently down.
   */
  public final void keyPressed(int keyCode)
  {
    keyCode = InputState.keyToMask(keyCode);
    InputState.idleKeys |= keyCode;
    if (Assert.logKeys) {
      System.out.print("press -----> ");
    }
    InputState.processKeys(InputState.idleKeys);
  }
  
  public final void keyReleased(int keyCode)
  {
    keyCode = InputState.keyToMask(keyCode);
    // XOR with all ones is a bitwise NOT, so only this key's bit is cleared; held 0110 and
    // released 0010 leave 0100.
    InputState.idleKeys &= (keyCode ^ 0xFFFFFFFF);
    if (Assert.logKeys) {
      System.out.print("release <----- ");
    }
    InputState.processKeys(InputState.idleKeys);
  }
  
  private static void drawPendingLines()
  {
    // each queued line takes five entries: color, x1, y1, x2, y2
    while (lineCount > 0)
    {
      // Decrementing first turns the count into the index of the last queued line, and the loop
      // leaves the queue empty.
      lineCount -= 1;
      screenGraphics.setClip(0, 0, 240, 320);
      screenGraphics.setColor(lineQueue[(lineCount * 5)]);
      screenGraphics.drawLine(lineQueue[(1 + lineCount * 5)] - cameraX, lineQueue[(2 + lineCount * 5)] - cameraY, lineQueue[(3 + lineCount * 5)] - cameraX, lineQueue[(4 + lineCount * 5)] - cameraY);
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
    // overlayX/overlayY quad.
    int i = overlayAlpha << 24 | overlayColor;
    screenGraphics.setClip(0, 0, 240, 320);
    directGraphics.fillPolygon(overlayX, 0, overlayY, 0, 4, i);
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
      directGraphics.drawPolygon(outerFrameX, 0, outerFrameY, 0, 4, i);
      directGraphics.drawPolygon(innerFrameX, 0, innerFrameY, 0, 4, i);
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
    directGraphics.fillPolygon(overlayX, 0, overlayY, 0, 4, i);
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
    directGraphics.fillPolygon(overlayX, 0, overlayY, 0, 4, i);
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
   * the seeded x values range about ±237 pixels around cameraX. Drift values are -1, 0 or 1. A
   * nonzero size flag draws one pixel; zero draws a 2 by 2 rectangle.
   */
  private static void drawSnow2(Graphics graphics)
  {
    Random random = new Random();
    if (!snowInitialized)
    {
      for (int i = 0; i < loopCount; i++)
      {
        effectXs[i] = (random.nextInt() % 100 * 240 / 100 + cameraX);
        effectYs[i] = (random.nextInt() % 100 * 320 / 100 + cameraY);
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
        // Wraps each flake into the visible window; with cameraX 100, x 341 becomes
        // (341-100+240)%240+100 = 101.
        effectXs[i] = ((effectXs[i] - cameraX + 240) % 240 + cameraX);
        effectYs[i] = ((effectYs[i] - cameraY + 320) % 320 + cameraY);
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
        graphics.drawLine(effectXs[i] - cameraX, effectYs[i] - cameraY, effectXs[i] - cameraX, effectYs[i] - cameraY);
      } else {
        graphics.drawRect(effectXs[i] - cameraX, effectYs[i] - cameraY, 1, 1);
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
    if (!musicMuted)
    {
      for (int i = 0; i < rainCount; i++)
      {
        effectXs[i] = (i * 8);
        effectYs[i] = (random.nextInt() % 100 * 320 / 100 + cameraY);
        effectTimers2[i] = (dialogTimer + random.nextInt() % 6);
        effectTypes[i] = Math.abs(attackRange + random.nextInt() % 5);
        effectAlphas[i] = ((byte)(random.nextInt() % 6));
      }
      musicMuted = true;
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
        effectYs[i] = ((effectYs[i] - cameraY + 320) % 320 + cameraY);
        effectXs[i] = ((effectXs[i] - cameraX + 240) % 240 + cameraX);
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
        graphics.drawLine(effectXs[i] - cameraX, effectYs[i] - cameraY, effectXs[i] - cameraX - 1, effectYs[i] - cameraY + 1);
      } else {
        graphics.drawLine(effectXs[i] - cameraX, effectYs[i] - cameraY, effectXs[i] - cameraX - 7, effectYs[i] - cameraY + 13);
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
}
