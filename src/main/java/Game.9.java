/*
 * Game is the full-screen canvas class, and this part of it holds the text scroll screens, a few
 * helpers and the weather effects. Every scroll screen fills the background and draws its text at
 * pivot, which drops by 2 each frame. A screen ends when pivot falls past the negative of the
 * height that MathUtil.drawWrappedText returns, or earlier when key code 8192 is pressed. The next
 * step depends on mode and coinCount, and the flags array records which screens were seen so they
 * are not shown again. Snow and rain share one particle table: an init method fills it, an update
 * method moves it each tick and a draw method paints it.
 */
import com.nokia.mid.ui.FullCanvas;
import java.io.DataInputStream;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Game extends FullCanvas implements Runnable {
    public static Character hero;
    /**
     * Scene index passed to enterAltScene; startNewGame and the credits ending reset it from
     * NameLookup.lookup(coinCount).
     */
    public static int cellIndex = 0;
    public static boolean visible = true;
    public static long lastTime;

    /**
     * Skip handler for the intro scroll. It uses the same mode dispatch as the end of
     * drawIntroScroll and sets the same seen flag, so the intro is not replayed.
     */
    private static void confirmStage() {
        if (SceneManager.isKeyPressed(8192)) {
            if (mode == 0) {
                enterScene(NameLookup.lookup(coinCount));
            } else if (mode == 3) {
                setState2(NameLookup.lookup(coinCount), armed);
            } else {
                enterAltScene(cellIndex);
            }
            flags[coinCount * 2] = true;
        }
    }

    /**
     * Two seen flags per coinCount: entry 2c is checked by drawIntroScroll and entry 2c+1 by
     * drawStoryScroll, so the array needs at least 2*coinCount+2 entries.
     */
    public static boolean[] flags;

    /**
     * Entry 0 is the title scroll text, and each coinCount c uses three entries: 3c+1 is the intro
     * heading, 3c+2 the intro body and 3c+3 the story text.
     */
    public static String[] sceneTexts;
    public static int coinCount;
    /**
     * Scroll offset shared by every scroll screen; each draw subtracts 2 from it before drawing,
     * so the text moves up 2 pixels per frame.
     */
    public static int pivot;

    private static void resetScrollPos() {
        pivot = 320;
    }

    public static int scrollRange;

    /**
     * Skip handler for the story scroll. When coinCount is 4 it goes to state 22; otherwise it
     * returns to menu 15 with mode 3, so the next intro dispatch calls setState2.
     */
    private static void onOptionSelect() {
        if (SceneManager.isKeyPressed(8192)) {
            if (coinCount == 4) {
                setState(22);
            } else {
                setState(6);
                GameMenu.pushMenu(15);
                mode = 3;
            }
            flags[coinCount * 2] = true;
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
            advanceScene(coinCount + 1, (byte) 0x03, false);
            return;
        }
        // Only the right-hand label is given, so only the skip button is shown.
        drawTwoButtons("", "\u8df3\u8fc7", 0xeda631, 0x4c260a);
        int v2 = MathUtil.drawWrappedText(graphics, sceneTexts[coinCount * 3 + 3], pivot -= 2, new int[]{0x00, 0x14, 0x00, 0xcd,
                scrollRange}, 0x14, 0xf8d18d, 0x513002, FontHolder.bodyFont);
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
        pivot = 320;
    }

    public static Image backBuffer;

    /**
     * Skip handler for the title scroll. It does the same as the end of drawTitleScroll: pop the
     * menu state, push menu 15 and set mode 0, so the intro that follows calls enterScene.
     */
    private static void returnToMenu() {
        if (SceneManager.isKeyPressed(8192)) {
            setState(6);
            GameMenu.popMenuState();
            GameMenu.pushMenu(15);
            mode = 0;
        }
    }

    private static void drawTitleScroll(Graphics graphics) {
        fillBackground(graphics, 0);
        graphics.setColor(0xeda631);
        drawTwoButtons("", "\u8df3\u8fc7", 0xeda631, 0x4c260a);
        int v2 = MathUtil.drawWrappedText(graphics, sceneTexts[0], pivot -= 2, new int[]{0x00, 0x14, 0x00, 0xcd, scrollRange}, 0x14,
                0xf8d18d, 0x513002, FontHolder.bodyFont);
        if (pivot <= -v2) {
            setState(6);
            GameMenu.popMenuState();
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

    public static Character currentObject;
    public static int currentSceneId;

    /**
     * Starts over from coinCount 0: it sets cellIndex to that scene, saves a record under
     * "GHOST_GAME", clears the caches and switches to state 2. The credits scroll does the same
     * steps when it ends.
     */
    private static void startNewGame() {
        if (SceneManager.isKeyPressed(8192)) {
            coinCount = 0;
            cellIndex = NameLookup.lookup(coinCount);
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
                0xf8d18d, 0x513002, FontHolder.bodyFont);
        if (pivot <= -v2) {
            coinCount = 0;
            cellIndex = NameLookup.lookup(coinCount);
            saveRecord("GHOST_GAME", 1, false);
            clearCaches();
            setState(2);
        }
        // The image is drawn after the text, so it lies over any text that reaches the top band.
        graphics.drawImage(backBuffer, 0, 0, 0);
    }

    private static int timer;
    public static int animationTotal;
    public static int colCount;
    public static Character[] actors;
    public static int headIndex;
    public static byte[][][] byteGrid;
    public static int cursor;
    public static int[] configOffsets;
    public static short[] frameSeq;
    public static int configEntryCount;
    public static int[] nextActor;
    public static long[] bitmasks;
    public static long[] actorKeys;
    public static short[] actorSlots;
    public static short[] actorX;
    public static short[] actorY;
    public static byte[] actorFlags;
    public static byte[] actorStates;
    public static byte[] byteCache;
    public static short[][] shortCache2D;

    /**
     * name.getClass() is String.class, and the path starts with a slash, so "map" is looked up at
     * "/bin/map" from the root of the class path.
     */
    public static final DataInputStream openResourceStream(String name) throws Exception {
        return new DataInputStream(name.getClass().getResourceAsStream(new StringBuffer().append("/bin/").append(name).toString()));
    }

    public static int viewX;
    public static int viewY;
    public static Player mainPlayer;
    public static int shadowX;
    public static int shadowY;
    public static boolean touchPending;

    /**
     * Index 0 is always unlocked. Any other index reads frameSeq[30 + index]; for example, index 2
     * checks whether frameSeq[32] is positive.
     */
    public static boolean isUnlocked(int index) {
        if (index == 0) {
            return true;
        }
        if (frameSeq[30 + index] > 0) {
            return true;
        }
        return false;
    }

    private static boolean armed;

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
        // 1 gives true. The pending flag is cleared only once drawCursorMarker returns true.
        if (touchPending && drawCursorMarker(graphics, 18, shadowX - viewX, shadowY - viewY, mainPlayer.getDirection() == 1)) {
            touchPending = false;
        }
    }

    // Walks the linked list of active actors, reading the next link before each update.
    private static void updateObjects() {
        // A negative index ends the list. Because the loop takes its next index from the shared
        // cursor field, an update that changes cursor also changes which actor runs next.
        for (int i = headIndex; i >= 0; i = cursor) {
            cursor = nextActor[i];
            Character character;
            (character = actors[i]).update();
        }
    }

    /**
     * 0 after the title scroll, 3 after a story scroll or its skip; any other value sends the
     * intro to enterAltScene.
     */
    public static byte mode;

    public static String[] messages;
    public static boolean introDone;

    private static void drawIntroScroll(Graphics graphics) {
        fillBackground(graphics, 0);
        // A seen intro does not scroll again; it jumps straight to the same dispatch used when the
        // scroll ends.
        if (flags[coinCount * 2]) {
            if (mode == 0) {
                enterScene(NameLookup.lookup(coinCount));
                return;
            }
            if (mode == 3) {
                setState2(NameLookup.lookup(coinCount), armed);
                return;
            }
            enterAltScene(cellIndex);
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
                0xf8d18d, 0x513002, FontHolder.bodyFont);
        if (pivot <= -v2) {
            if (mode == 0) {
                enterScene(NameLookup.lookup(coinCount));
            } else if (mode == 3) {
                setState2(NameLookup.lookup(coinCount), armed);
            } else {
                enterAltScene(cellIndex);
            }
            flags[coinCount * 2] = true;
        }
    }

    private static Image particleImage;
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

    public static int getTimer() {
        return timer;
    }
}
