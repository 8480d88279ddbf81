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
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Game extends FullCanvas implements Runnable {

    public static Character mainActor;
    public static Graphics screenGraphics;
    public static DirectGraphics directGraphics;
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
    public static int focusIndex;
    public static int currentLevel = -1;
    public static int cellIndex = 0;
    public static int frameCounter;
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
    public static short[] actorX;
    public static short[] actorY;
    public static byte[] actorFlags;
    public static byte[] actorStates;
    /**
     * Maps a slot id to its pool index, or -1 while that slot has no pool entry.
     */
    public static short[] actorSlots;
    /**
     * Per-slot tile bitmask from buildActorMask, rebuilt on every loadLevel.
     */
    public static long[] actorKeys;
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
    public static int cursor;
    public static Character[] actors;
    public static boolean mapDirty;
    public static boolean hasStarted;
    public static int frameTicks;
    public static int gridY;
    public static int offsetX;
    public static int offsetY;
    public static int frameDelay;
    public static int counter;
    public static byte mode;
    public static Image hudImage;
    public static Image backgroundImage;
    public static Image buttonImage;
    /**
     * Frame countdown used by updateFade before it runs the script step.
     */
    private static int bossHp;
    /**
     * Step length of the camera move in 24.8 fixed point; also the distance at which the move
     * snaps to its target.
     */
    private static int ammo;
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
    private static int cameraY;
    /**
     * Current x of the camera move in 24.8 fixed point, with posY as the matching y.
     */
    private static int delay;
    private static int posY;
    private static int endModeA;
    private static int damage;
    private static int direction;
    /**
     * Popup bar outline height; cooldown is its width, and cursorX/cursorY are the current fill
     * height and width.
     */
    private static int popupHeight;
    private static int cooldown;
    private static int cursorX;
    private static int cursorY;
    private static boolean pauseFlag;
    private static int hudX;
    private static int hudY;
    private static int panelW;
    private static int panelH;
    private static int barLen;
    /**
     * True while a popup bar exists; showPopup refuses a second one until this clears.
     */
    private static boolean barOn;
    public static int focusX;
    public static int focusY;
    public static int viewX;
    public static int viewY;
    /**
     * Visible world rectangle as left, top, right, bottom, refreshed at the end of every
     * updateViewport call.
     */
    public static short[] hitBoxes;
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
    public static int currentSceneId;
    public static Character currentObject;
    public static String[] labels;
    public static boolean introDone;
    private static int fontSize;
    public static int configEntryCount;
    public static int[] configOffsets;
    public static int animationTotal;
    public static int colCount;
    public static long[] bitmasks;
    public static int shutterStep;
    public static int shutterMode;
    public static int[] effectTimers;
    public static short[] frameSeq;
    private static byte lastByte;
    private static Character owner;
    private static byte[] saveBuffer;
    private static boolean armed;
    public static int coinCount;

    /**
     * Plays one sequence frame for state 14: it advances the sprites and the sequence, then
     * refreshes the tile map, skipping the weather and free-camera work of updateGameplay.
     */
    private static void paintHelpSection() {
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

    private static void updateFade() {
        // Nothing happens while any character reports itself busy, so the countdown stays paused
        // during that time.
        if (Character.busyCount > 0) {
            return;
        } else if (bossHp <= 0) {
            // Once the countdown hits zero, the script step is retried every frame until it
            // reports completion; the owner is then released and the saved state restored.
            if (runScript3()) {
                owner.scriptActive = false;
                owner = null;
                saveBuffer = null;
                setState(lastByte);
            }
        } else if (bossHp > 0) {
            --bossHp;
        }
    }

    private static void paintFade(Graphics graphics) {
        paintGame(graphics);
    }

    private static void initCameraMove() {
        // Starts the move from the screen centre of the current view, shifted into 24.8 fixed
        // point; shifting binds after the addition.
        delay = viewX + 120 << 8;
        posY = viewY + 160 << 8;
        int angle = MathUtil.angleOf(cameraX - delay, cameraY - posY);
        // Splits the step length along the angle toward the target, so each frame moves the same
        // distance in a straight line.
        coins = MathUtil.scaledCos(ammo, angle);
        combo = MathUtil.scaledSin(ammo, angle);
    }

    private static void stepCameraMove() {
        delay += coins;
        posY += combo;

        // Each axis snaps to its target once it is within one step, so it cannot overshoot and
        // oscillate; for example, with a step of 512, a gap of 300 snaps at once.
        if (Math.abs(delay - cameraX) <= ammo) {
            delay = cameraX;
        }
        if (Math.abs(posY - cameraY) <= ammo) {
            posY = cameraY;
        }

        setFocus(delay >> 8, posY >> 8);
        updateGameplay();
        // Only when both axes have arrived does the move end, handing over to state 13.
        if (Math.abs(delay - cameraX) <= ammo && Math.abs(posY - cameraY) <= ammo) {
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
            Character.loadBounds(slot, Character.boundsBuffer);
            actorKeys[slot] = buildActorMask(Character.boundsBuffer);
        }
        dirty = false;
        clearEffectStates();
        // Kinds 0, 1 and 3, or map flags 1 or 2, spawn the hero afresh; any other entry keeps the
        // existing hero and moves it across the screen boundary.
        if (kind == 0 || kind == 1 || kind == 3 || isFlagSet((byte) 1) || isFlagSet((byte) 2)) {
            spawnActor(menuIndex, true);
            if (kind == 0) {
                hero2.resetState();
                saveRecord("GHOST_GAME", 1, true);
            } else if (kind == 1) {
                hero2.copyFrom(bottomLayer);
            } else if (kind == 3) {
                saveRecord("GHOST_GAME", 1, true);
            }
            hero2.init();
            startWipe((byte) 0);
            SceneManager.load(1 + coinCount);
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
            hero2.fixedX -= (dx << 8);
            hero2.fixedY -= (dy << 8);
            // A hero riding a carrier is set to the riding animation and attached to it again
            // after the shift.
            if (hero2.carrier != null) {
                hero2.setAnimation(hero2.animIds[46], false, true);
                hero2.carrier.attach(hero2, false);
            }
        }
        hero2.refresh();
        // The view snaps straight to the hero, and the map is redrawn in full before weather
        // particles start.
        updateViewport(false);
        mapDirty = true;
        shutterMode = 0;
        shutterStep = 0;
        TileMap.update(viewX, viewY, mapDirty);
        Monster.pendingMoves.removeAllElements();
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
        initCell(cellIndex);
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
                                 int popupHeight, int cooldown, int cursorX, int cursorY, int barLen,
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
            Game.barLen = barLen;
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
            graphics.setColor(barLen);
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
        effectTimers = getEffectStates();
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
                if (hero2 != null) {
                    hero2.preUpdate();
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
                if (hero2 != null) {
                    hero2.preUpdate();
                }
                updateGame();
                if (4 == gameState) {
                    paintGameFrame(graphics);
                    return;
                }
                break;
            }
            case 5: {
                updateIntro();
                if (5 == gameState) {
                    initTitleScroll();
                    drawTitleScreen(graphics);
                    return;
                }
                break;
            }
            case 6: {
                updateMessages();
                if (6 == gameState) {
                    drawLoading(graphics);
                    return;
                }
                break;
            }
            case 7: {
                if (7 == gameState) {
                    drawLogoScreen(graphics);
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
                updateFade();
                if (13 == gameState) {
                    paintFade(graphics);
                    return;
                }
                break;
            }
            case 14: {
                paintHelpSection();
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
                updateSplash();
                if (18 == gameState) {
                    drawSplash(graphics);
                    return;
                }
                break;
            }
            case 19: {
                confirmStage();
                if (19 == gameState) {
                    drawIntroScroll(graphics);
                    return;
                }
                break;
            }
            case 20: {
                onOptionSelect();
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
                releaseScene();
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
                clearDrag();
                break;
            default:
                break;
        }

        focusIndex = state;
        switch (focusIndex) {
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
                beginLevel();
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
                startCutscene();
                break;
            case 19:
                loadStory();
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

    private static Character activateActor(int slot) {
        // A new pool entry is spawned only when the slot has none; either way, the entry mapped by
        // actorSlots is returned.
        if (actorSlots[slot] < 0) {
            Character ch = spawnActor(slot, true);
            ch.init();
        }

        return actors[actorSlots[slot]];
    }

    public static Character releaseActor(int index) {
        int id = actors[index].slotId;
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

        hitBoxes[0] = (short) viewX;
        hitBoxes[1] = (short) viewY;
        hitBoxes[2] = (short) (viewX + 240);
        hitBoxes[3] = (short) (viewY + 320);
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
                stream.read(byteGrid[typeIndex][j]);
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
            ch.startSequence();
        }

        labels = null;
        // Property 16398 gives the camera mode of the sequence; modes 0 and 1 switch the screen
        // effect to 0, and stopSequence later sets it to 3.
        if (currentObject.getProperty(16398) == 0 || currentObject.getProperty(16398) == 1) {
            setScreenEffect(0);
        }

    }

    public static void stopSequence() {
        activeSeq = -1;
        cachedSceneB = -1;
        short actorSlot;
        // The actor of the triggering object is disabled when it has a pool entry.
        if ((actorSlot = actorSlots[currentSceneId]) >= 0) {
            actors[actorSlot].setEnabled(false);
        }

        currentSceneId = -1;
        currentObject = null;
        setScreenEffect(3);
        labels = null;
        // If the hero took part, it leaves its action when it is still on the first lookup entry;
        // its flags are then cut down to the masked bits and given a fixed set of bits.
        if (hero2.seqIndex >= 0) {
            int action;
            if ((action = hero2.currentAnim) == LookupTable.entries[0][0]) {
                hero2.clearAction();
                hero2.setFrame(0);
            }

            hero2.flags &= 0x300000ff;
            hero2.addFlags(1090519040);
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
            if (currentObject.getProperty(16398) == 0 && start) {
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
                if (currentObject.getProperty(16398) != 2 && currentObject.getProperty(16398) != 1) {
                    focusX = currentObject.fixedX >> 8;
                    focusY = currentObject.fixedY >> 8;
                    if (currentObject.seqStep == 0) {
                        updateViewport(true);
                    } else {
                        updateViewport(false);
                    }
                } else {
                    updateViewport(true);
                    if (currentObject.getProperty(16398) == 1) {
                        hero2.refresh();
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

    private static int computeFontSize() {
        // Map, script and scene for the current cell are loaded in that order before the stored
        // fontSize is returned.
        TileMap.load(cellIndex);
        loadScript(cellIndex);
        loadScene(cellIndex);
        return fontSize;
    }
}
