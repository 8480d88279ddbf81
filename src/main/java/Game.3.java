/*
 * Holds the whole game's shared state in static fields and supplies the update and paint routine
 * for each screen. These are the logo and resource loading, the sound prompt, the main menu with
 * its hidden key sequence, the running world with layered sprite painting, the room map, the HUD
 * bars, game over, the scrolling credits, the paged controls list and the exit prompt. Each update
 * reads `InputState` presses, changes fields and calls `setState`; the matching paint reads the
 * same fields. Live actors form an index-linked list starting at `headIndex` through `nextActor`,
 * ending at -1. `drawNext` is rebuilt every frame as a second, layer-sorted list over the same
 * indices.
 */
import com.nokia.mid.ui.FullCanvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The canvas runs on its own thread, started from the constructor with this object as the
 * `Runnable`.
 */
public final class Game extends FullCanvas implements Runnable {

	public static Actor selectedActor;
	public static Graphics screenGraphics;
	public static boolean running;
	public static int gameState;
	public static int lastEvent;
	public static int focusIndex;
	/**
	 * Set to -1 here as its empty value.
	 */
	public static int pendingIndex = -1;
	public static int cellIndex = 0;
	public static Image backgroundImage2;
	public static int frameCounter;
	public static Image ft;
	public static Image ft2;
	public static Image gold;
	public static SceneManager menuScreen;
	public static boolean soundOn;
	public static boolean screenDirty = true;
	public static long lastFrameTime;
	public static long frameStartTime;
	public static int frameDelay;
	public static Player hero;
	public static Player partner;
	public static int loadStep = 0;
	public static Layer[] layers;
	/**
	 * Per-record actor tables, all indexed by record number from 0 to `actorCount` - 1. A record's
	 * words sit in `actorData` starting at `actorDataOffset[i]`: word 0 is compared with a type id
	 * and word 2 holds flag bits.
	 */
	public static byte[] actorTypes;
	public static int actorCount;
	public static short[] actorData;
	public static short[] actorDataOffset;
	public static byte[] actorGroups;
	public static byte[] actorStates;
	/**
	 * Slot of the live actor for a record, or a negative value when none is spawned; `actorAt`
	 * resolves a slot.
	 */
	public static short[] actorSlots;
	public static long[] actorMasks;
	public static int[] nextActor;
	public static int headIndex;
	public static int[] drawNext;
	/**
	 * Shared walk position, reused by both the update walk and the paint walk.
	 */
	public static int cursor;
	public static Actor[] actors;
	public static boolean paused;
	public static int scrollOffset;
	public static int mapHeight;
	public static int viewX;
	public static int viewY;
	public static int mapScale;
	private static int introStep;
	/**
	 * Four key codes pressed in order on the menu; `cheatIndex` counts the matches so far.
	 */
	public static final int[] cheatKeys;
	public static int cheatIndex;
	public static boolean cheatEnabled;
	public static int menuIndex;
	public static boolean busy;
	public static String noSaveText;
	public static boolean needsRefresh;
	public static String deleteSaveWarning;
	private static Image[] digitImages;
	public static Image hudImage;
	public static Image backgroundImage;
	public static Image bloodImg;
	public static Image bloodBgImg;
	public static Image mpImg;
	public static Image mpBgImg;
	private static int animStep;
	public static int savedStage;
	public static int cameraMode;
	public static int offsetX;
	public static int offsetY;
	/**
	 * Area that records are tested against when deciding which actors should be live.
	 */
	public static short[] hitBoxes;
	public static boolean dirty;
	public static int activeSeq;
	public static int cutsceneTarget;
	public static boolean blocked;
	private static int loadingFrame;
	public static int uiFlags;
	public static String[] dialogLines;
	public static int saveSlot;
	private static byte[][][] frameTables;
	private static byte[][][] offsetTables;
	private static boolean armed;
	public static int lastTimeIndex;
	public static int coinCount;
	public static int trail;
	public static final String[] hints;

	/**
	 * Bit test against `uiFlags`: 16 shows the map panel and 32 the item panel during play; 1 and
	 * 2 block the hero's fallback act.
	 */
	public static boolean isFlagSet(final byte flag) {
		return (uiFlags & flag) != 0;
	}

	public Game() {
		// `setState(0)` runs before the thread starts, so the loop never sees the initial -1
		// state.
		TileMap.init();
		Game.running = true;
		Game.focusIndex = -1;
		gameState = -1;
		Game.lastEvent = -1;
		Game.loadConfig();
		Game.setState(0);
		new Thread(this).start();
		GameMenu.load();
		GameMenu.prepare();
	}

	private static void updateCamera() {
		// Centres the view on the current room's origin. With `mapScale` 8 a cell is 30 px wide,
		// so a room at column 5 gives 150 - 120 = 30, before clamping.
		final int pnum = TileMap.roomIndex(Game.cellIndex);
		Game.viewX = NameLookup.levelTable[Game.coinCount][pnum][2] * (240 / Game.mapScale)
				- 120;
		Game.viewY = NameLookup.levelTable[Game.coinCount][pnum][3] * (320 / Game.mapScale)
				- 160;
		clampCamera();
	}

	private static void handleCameraInput() {
		// Only the first held code among 4, 8, 1 and 2 moves the view, 8 px per frame, so it never
		// moves diagonally.
		if (InputState.isHeld(4)) {
			Game.viewX -= 8;
		} else if (InputState.isHeld(8)) {
			Game.viewX += 8;
		} else if (InputState.isHeld(1)) {
			Game.viewY -= 8;
		} else if (InputState.isHeld(2)) {
			Game.viewY += 8;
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
		g.fillRect(0, 47, 240, Game.mapHeight + 6);
		final int[][] field = NameLookup.levelTable[Game.coinCount];
		final int wStep = 240 / Game.mapScale;
		final int hStep = 320 / Game.mapScale;
		final int pnum = TileMap.roomIndex(Game.cellIndex);
		// Rooms whose code has bit 0x20000000 show only the empty band.
		if ((NameLookup.tileCodes[Game.coinCount][pnum] & 0x20000000) != 0) {
			return;
		}
		// 地图外框
		g.setClip(2, 49, 236, Game.mapHeight + 2);
		// After this, map pixel (`viewX`, `viewY`) lands at screen (3, 50); the translate at the
		// end of the method undoes it.
		g.translate(-Game.viewX + 3, -Game.viewY + 50);
		// rooms
		for (int i = 0; i < field.length; i++) {
			if (NameLookup.visited[Game.coinCount][i]
					|| Settings.showFullMap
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
					|| Settings.showFullMap) {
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
		g.translate(Game.viewX - 3, Game.viewY - 50);
		// 英雄位置
		final int pnum2 = TileMap.roomIndex(Game.cellIndex);
		// Hero positions carry 8 fractional bits, so `>> 8` gives room pixels, which are then
		// scaled to map pixels and shifted into screen space.
		final int cx = field[pnum2][2] * wStep + (Game.hero.posX >> 8) / Game.mapScale
				- Game.viewX + 3;
		final int cy = field[pnum2][3] * hStep + (Game.hero.posY >> 8) / Game.mapScale
				- Game.viewY + 50;
		// The marker is drawn only when it falls inside the map frame.
		if (cx >= 3 && cx <= 237 && cy >= 50 && cy <= 270) {
			Game.drawMarker(g, 0x10, cx, cy - 6, false);
		}
	}

	private static void clampCamera() {
		// The right limit keeps the 234 px visible width inside the map. The max with 0 comes
		// second, so a map narrower than the view pins to 0. For example, 6 cells × 30 px - 234 =
		// -54 becomes 0.
		Game.viewX = Math.min(NameLookup.bounds[Game.coinCount * 2] * (240 / Game.mapScale)
				- 234, Game.viewX);
		Game.viewX = Math.max(0, Game.viewX);
		Game.viewY = Math.min(NameLookup.bounds[Game.coinCount * 2 + 1]
				* (320 / Game.mapScale) - 220, Game.viewY);
		Game.viewY = Math.max(0, Game.viewY);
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
			// The player takes the first animation set only when at least one was loaded.
			if (Game.frameTables.length > 0) {
				Player.instance.frameTable = Game.frameTables[0];
				Player.instance.offsetTable = Game.offsetTables[0];
			}
		} catch (final Exception e) {
			e.printStackTrace();
		}

		if (!Game.openResourceStream("GHOST_CONFIG", 1)) { // 创建配置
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
			if (Game.gold == null) {
				Game.gold = MathUtil.loadImage("gold");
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
		MathUtil.drawOutlinedString(graphics, "是否开启音乐？", 120, 160,
				Graphics.BOTTOM | Graphics.HCENTER, 0xEDA631, 0x4C260A);
		drawTwoButtons("是", "否", 0xEDA631, 0x4C260A);
	}

	private static void resetGame() {
		Game.lastTimeIndex = -1;
		// `coinCount` indexes the per-level `NameLookup` tables, so -1 marks that no level is
		// chosen yet.
		Game.coinCount = -1;
		Game.hero.target = null;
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
		} else if (InputState.anyPressed()) {
			cheatIndex = 0;
		}
		// The cursor stays still while a dialog is open, so arrows do not change the item behind
		// it.
		if (!needsRefresh && !busy) {
			moveMenuCursor(TextResources.menuItems.length);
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
			if (InputState.anyPressed()) {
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
			Game.scrollOffset = -1;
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
				if (Game.openResourceStream("GHOST_GAME", 1) && Game.openResourceStream("GHOST_CONFIG", 1)) {
					Game.loadRecord(Game.saveSlot, (byte) 1, false);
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
		MathUtil.drawOutlinedString(graphics, TextResources.menuItems[Game.menuIndex],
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
		Game.updateCurrent();
		Game.updateOverlay();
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
		// `d` is true while a scripted sequence is active.
		final boolean d = (Game.activeSeq >= 0);

		tickWorld();
		updateViewport(d);
		final boolean xx;
		// Opening state 6 is allowed only when no sequence is running; 8192 always opens state 17.
		if (Game.activeSeq == -1 && (xx = InputState.isPressed(4096))) {
			Game.setState(6);
		}
		clearEffectStates();

		if (InputState.isPressed(8192)) {
			Game.setState(17);
		}
	}

	/**
	 * Fixed order: background, sprite preparation, scene, line reset, then overlay on top.
	 */
	private static void paintGame(final Graphics g) {
		Game.fillBackground(g, 0);
		prepareSprites();
		paintScene(g);
		resetLineEntries();
		paintOverlay(g);
	}

	private static void paintSprites(final Graphics g) {
		// insert visible actors into a list sorted by layer, then paint in that order
		int prev = -1;
		for (int i = Game.headIndex; i >= 0; i = nextActor[i]) {
			final int layer = actors[i].layer;
			// Negative layers are never painted.
			if (layer < 0) {
				continue;
			}
			if (actors[i].hasFlags(0x80000008)) {
				int p = prev, pppp = -1;
				while (p >= 0 && actors[p].layer < layer) {
					pppp = p;
					p = Game.drawNext[p];
				}
				if (pppp < 0) {
					prev = i;
				} else {
					Game.drawNext[pppp] = i;
				}
				Game.drawNext[i] = p;
			}
		}
		Game.cursor = prev;
		while (Game.cursor >= 0) {
			final Actor a = actors[Game.cursor];
			a.paint(g);
			Game.cursor = Game.drawNext[Game.cursor];
		}
	}

	private static void paintGameFrame(final Graphics graphics) {
		paintGame(graphics);
	}

	private static void paintScene(final Graphics graphics) {
		// Tiles are drawn first so sprites, the HUD, panels, effects and finally the status bar
		// all paint over them.
		TileMap.draw(Game.screenGraphics, Game.offsetX, Game.offsetY);
		paintSprites(graphics);
		paintHud(graphics);
		if (isFlagSet((byte) 16)) {
			paintMapPanel(graphics);
		}
		if (isFlagSet((byte) 32)) {
			paintItemPanel(graphics);
		}
		Actor.paintEffects(graphics);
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
		if (Game.hero.target != null) {
			drawMarker(g, Game.hero.stats[46] + 1, 62, 20, true);
			// The bar image is clipped to a width proportional to hit points (stats 0 over 1). A
			// 60 px bar at 30 of 120 shows 15 px.
			final int w = Game.bloodImg.getWidth() * Game.hero.target.stats[0]
					/ Game.hero.target.stats[1];
			g.drawImage(Game.bloodBgImg, 41, 63, Graphics.BOTTOM | Graphics.LEFT);
			g.setClip(44, 0, w, 100); // 血条
			g.drawImage(Game.bloodImg, 44, 60, Graphics.BOTTOM | Graphics.LEFT);
			// The full-screen clip is restored so later drawing is not cut to the bar.
			g.setClip(0, 0, 240, 320);
		}

		// hero's health bar
		drawMarker(g, 0, 24, 20, false);
		final int w = Game.bloodImg.getWidth() * Game.hero.stats[0]
				/ Game.hero.stats[1];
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
		if (Game.hero.stats[31] > 0) {
			height = Game.mpImg.getHeight() - Game.hero.shotCount * Game.mpImg.getHeight()
					/ Game.hero.stats[31];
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
		GameMenu.renderStack(g);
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
			// Retrying reopens both save records and restarts the script for the current cell;
			// refusing returns to the menu state and clears the scene.
			openResourceStream("GHOST_GAME", 1);
			openResourceStream("GHOST_CONFIG", 1);
			Game.armed = false;
			startScript(Game.cellIndex);
		} else if (InputState.isPressed(8192)) {
			setState(2);
			clearScene();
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
		InfoScreen.update();
	}

	private static void paintAbout(final Graphics g) {
		InfoScreen.paint(g);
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
			// The text starts at the screen bottom and rises 2 px per unit of `scrollOffset`.
			drawTextLines(Game.dialogLines, 120, 320 - Game.scrollOffset * 2, 0xEDA631,
					0x4C260A, 0x21);
		}

		// restart the scroll once the whole text has left the screen
		if (Game.scrollOffset * 2 - 320 >= Game.dialogLines.length * 20) {
			Game.scrollOffset = 0;
		}

		drawTwoButtons("", TextResources.softKeys[1], 0xEDA631, 0x4C260A);
	}

	private static void drawTwoButtons(final String s1, final String s2, final int c1,
			final int c2) {
		// Always draws on `screenGraphics`: the left label in the bottom-left corner, the right
		// label in the bottom-right.
		MathUtil.drawOutlinedString(Game.screenGraphics, s1, 0, 318,
				Graphics.BOTTOM | Graphics.LEFT, c1, c2);
		MathUtil.drawOutlinedString(Game.screenGraphics, s2, 240, 318,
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
		savedStage = 0;
	}

	private static void updateScrollList() {
		if (InputState.isPressed(8192)) {
			Game.setState(lastEvent);
		}

		if (InputState.isPressed(8)) {
			// Paging stops at the last page, using the page count from the last `drawListItems`
			// call.
			if (savedStage < animStep - 1) {
				++savedStage;
			}
		} else if (InputState.isPressed(4)) {
			if (savedStage > 0) {
				--savedStage;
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
		if (savedStage >= animStep || savedStage < 0) {
			// Out-of-range pages wrap: -1 with 3 pages becomes 2.
			savedStage = (savedStage + animStep) % animStep;
		}
		final int first = savedStage * 10;
		for (int i = 0; i < 10; ++i) {
			if (first + i >= Game.dialogLines.length) {
				break;
			}
			MathUtil.drawOutlinedString(g, Game.dialogLines[first + i], 120, 60
					+ (FontHolder.lineHeight + 3) * i, Graphics.BOTTOM | Graphics.HCENTER, 0xEDA631,
					0x4C260A);
		}
		// The arrows appear only when a previous or next page exists.
		if (savedStage != 0) {
			MathUtil.drawOutlinedString(g, "<<", 105, 295, Graphics.TOP
					| Graphics.HCENTER, 0xEDA631, 0x4C260A);
		}
		if (savedStage != animStep - 1) {
			MathUtil.drawOutlinedString(g, ">>", 135, 295, Graphics.TOP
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
		MathUtil.drawOutlinedString(g, "是否退出游戏?", 120, 160, Graphics.BOTTOM
				| Graphics.HCENTER, 0xEDA631, 0x4C260A);
		drawTwoButtons(TextResources.softKeys[0], TextResources.softKeys[1], 0xEDA631, 0x4C260A);
	}

	private static void updateSprites() {
		// spawn actors that became active, remove those that did not
		final long mask = Game.visibleMask(hitBoxes);
		for (int i = Game.actorCount - 1; i >= 0; --i) {
			boolean alive;
			final short flags;
			alive = (((flags = Game.actorData[2 + Game.actorDataOffset[i]]) & 4) == 4)
					|| ((Game.actorMasks[i] & mask) != 0L && MathUtil
							.rectsOverlap(hitBoxes, Actor.boxOf(i,
									Actor.collisionType)));
			if (Game.hero.target != null) {
				final short s = Game.actorData[0 + Game.actorDataOffset[i]];
				if (Game.hero.target.typeId == s) {
					alive = false;
				}
			}

			final boolean n = !alive;
			final short s = Game.actorSlots[i];
			if (alive) {
				// Spawns only when no actor holds the slot yet; a failing `spawn` is printed and
				// the loop goes on.
				if (s < 0) {
					final Actor ou = spawnActor(i, false);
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
					final Actor o = actorAt(s);
					if (o != null) {
						o.remove();
					}
				}
				// When both bits 0x40 and 0x02 are set, bit 2 is cleared on deactivation.
				if ((flags & 0x42) == 0x42) {
					Actor.setData(i, (short) 2, flags & ~2);
				}
			}
		}

		// update every active actor
		final boolean n = Game.cutsceneTarget >= 0 && Game.activeSeq >= 0;

		for (int p = Game.headIndex; p >= 0; p = Game.cursor) {
			// The next index is read before the actor's hooks run, so the walk continues from the
			// link as it was.
			Game.cursor = nextActor[p];
			final Actor o = Game.actors[p];
			o.preUpdate();

			if (n && o.scriptId >= 0) {
				o.scriptUpdate();
			} else {
				// In state 15 the hero skips its own update.
				if ((gameState != 15 || o != Game.hero)) {
					o.update();
				}
				// With a selected actor every actor acts. Otherwise the hero's act runs in its
				// place, but only when flags 1 and 2 are clear, nothing is dirty, and the state is
				// not 15.
				if (Game.selectedActor != null) {
					o.act();
				} else if (!isFlagSet((byte) 1) && !isFlagSet((byte) 2) && !dirty
						&& gameState != 15) {
					Game.hero.act();
				}
			}
		}
	}

}
