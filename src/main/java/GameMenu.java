/*
 * Runs the game's in-game menus on a 240x320 screen: the main menu grid, bag, equipment,
 * collection list, partner status, settings, the shop with its buy and sell popups, gem inlay and
 * a chapter face select. Layout comes from a binary table of parts (itemData) and sprite frames
 * (frameData). buildFrameCache turns the placeholder parts of each frame into rectangles that the
 * screens use as layout boxes, while drawSprite and drawFrame draw the real parts from the
 * pictures that loadImages decodes. Flow is a stack of state numbers: pushMenu enters a state or
 * returns to one, update runs input only for the top state, and paint draws every stacked state
 * from the bottom up, so popups appear over their parent screens. Screens share static cursor
 * fields such as navState, tabIndex, menuSelection, actionSel and the scroll offsets, and many
 * popups close by pushing their parent again, which reruns its entry code, and then restore the
 * saved cursor.
 */
import java.io.DataInputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Every field and method is static, so one menu system exists per process and all screens share
 * the same cursors. Any screen that reuses a cursor has to reset it on entry or on leaving, as the
 * enter methods and the popup close paths do.
 */
public final class GameMenu {
    /**
     * One hint per equipment tab, chosen by tabIndex in drawInlayAction when nothing is worn in
     * that tab (player stats[43], [44] or [45] below zero).
     */
    public static final String[] noEquipHints = {
        "没有装备武器!", "没有装备防具!", "没有装备配饰!"
    };
    
    /**
     * While this is set, updateInlayAction only waits for any key to clear it and drawInlayAction
     * overlays the hint, so the inlay popup ignores its other input until then.
     */
    private static boolean showNoEquipHint = false;
    
    /**
     * Grid cursor in the eight-int box format described at initScrollBox. Each grid screen (bag,
     * equipment, shop, inlay) reinitialises it on entry, and its popups read navState[0] to know
     * which cell they act on.
     */
    private static int[] navState = new int[8]; 
    /**
     * Receives the first 16 rectangles of layout 6 each time a grid screen is entered, one per
     * cell of the 4 x 4 grid.
     */
    private static int[][] cellRects = new int[16][]; 
    
    /**
     * Capacity of the id lists below and the item count given to the bag, equipment and inlay
     * grids. The shop grid uses three times this value, 156.
     */
    public static int slotCount = 52; 
    /**
     * Equipment ids for tab 0, filled by loadGoodsIds from items of kind 0 to 2 and padded with
     * -1. The shop's sell list also writes all equipment ids here and replaces the array with a
     * 156-entry one.
     */
    public static int[] weaponIds = new int[slotCount];
    /**
     * Ids of kind 3 equipment for tab 1, padded with -1 by loadGoodsIds.
     */
    public static int[] armorIds = new int[slotCount];
    /**
     * Ids of kind 4 equipment for tab 2, padded with -1 by loadGoodsIds.
     */
    public static int[] accessoryIds = new int[slotCount];
    /**
     * Holds indices into the player's pouch, pouch2 and pouch3 arrays, not item ids. The kind
     * of an entry is decided by its position against potionCount, gemCount and weaponCount (see
     * getGoodsType). Unused entries are -1.
     */
    public static int[] bagSlots = new int[slotCount];
    /**
     * Indices into pouch2 whose count is positive, in pouch order and padded with -1.
     * buildGemSlots fills it for the inlay grid and its popup.
     */
    public static int[] gemSlots = new int[slotCount];
    /**
     * Set by selectShop and passed to the GameData shop lookups whenever the buy list is
     * refreshed.
     */
    private static int shopId;
    /**
     * One of TAB_EQUIPMENT, TAB_POTION or TAB_GEM. Each shop method uses it to pick which list,
     * price table and icon source to read.
     */
    private static int goodsTab; 
    
    /**
     * Buy lists, filled by refreshShopList only while menuSelection is 0. shopPotions and shopGems
     * hold indices into the potion and gem tables, not item ids.
     */
    private static GameData[] shopEquipment;
    private static int[] shopPotions;
    private static int[] shopGems;
    
    /**
     * Values that goodsTab is compared against; selectShop takes them from GameData.groupTabs.
     */
    public static int TAB_EQUIPMENT = 0;
    public static int TAB_POTION = 1;
    public static int TAB_GEM = 2;
    
    /**
     * Message flags for popups. While one is set, its update method waits for any key, or for
     * 20480 and 8192 in the case of the sell and discard confirmations, and its draw method
     * overlays drawDialog.
     */
    private static boolean notEnoughMoney = false;
    private static boolean bagFull = false;
    private static boolean confirmSell = false;
    private static boolean confirmDiscard = false;
    private static boolean cannotUnequip = false;
    private static boolean noCompanion = false;
    private static boolean levelTooLow = false;
    /**
     * Part table read from uidata_n73.bin. Entry [0] is an index into images, or negative for a
     * layout placeholder. Drawn parts pass [1] to [4] to drawTransformedImage, use [3] and [4] to
     * centre themselves, and use [5] as the last argument when present. Placeholders give their
     * width and height at [4] and [5].
     */
    public static short[][] itemData;
    /**
     * frameData[id][state][frame] is a flat list of triples (itemData index, x offset, y offset).
     * A sprite code packs the three indices as id << 16 | state << 8 | frame.
     */
    public static short[][][][] frameData;
    /**
     * Maps the decimal string of a packed sprite code to the int[][] of {part, x, y, w, h}
     * rectangles that buildFrameCache made for that frame.
     */
    private static Hashtable frameCache;
    /**
     * Full-screen box in the {unused, x, y, w, h} form. drawSprite centres on it at (120, 160),
     * the same centre buildFrameCache uses to place layout rectangles.
     */
    private static final int[] screenRect = { 0, 0, 0, 240, 320 }; 
    /**
     * Decoded pictures by index from uires.bin. Slots that the file does not list stay null, and
     * drawing a part that uses one prints a message.
     */
    public static Image[] images = new Image[15];
    
    /**
     * State on top of the stack, or -1 when the stack is empty. update dispatches on it, and
     * drawItemGrid, currentIdList and drawCharPanel change what they show based on it.
     */
    private static int currentMenu = -1;
    /**
     * State numbers from bottom to top, up to 15 deep. stackTop indexes the top entry and is -1
     * when the stack is empty.
     */
    private static int[] menuStack = new int[15];
    private static int stackTop = -1;
    
    static 
    {
        // Slots above stackTop are kept at -1; init repeats this fill.
        for (int i = menuStack.length - 1; i >= 0; i--) {
            menuStack[i] = -1;
        }
    }
    
    private static final String[] keyLabels = { "xx", "yy" };
    /**
     * Uses the three-byte form that setNav writes: [0] index, [1] item count, [2] page, unlike the
     * seven-byte headers that initNav builds.
     */
    private static byte[] keyHeader = new byte[3];
    
    static 
    {
        setNav(keyHeader, keyLabels.length, 0);
    }
    
    private static final String[] mainMenuItems = { "新游戏", "继续", "帮助", "关于", "退出" };
    private static byte[] mainMenuNav = new byte[3];
    static 
    {
        // Item count 5, from mainMenuItems, starting on page 0.
        setNav(mainMenuNav, mainMenuItems.length, 0);
    }
    
    /**
     * Frame of the main menu grid cursor animation, 0 to 7. Each move resets it to 0 so the
     * animation restarts on the new cell.
     */
    private static int flashFrame = 0;
    /**
     * Main menu entry index 0 to 5. gridRow is index % 3 and sets the x step; gridCol is index / 3
     * and sets the y step.
     */
    private static int gridIndex;
    private static int gridRow;
    private static int gridCol;
    /**
     * Pixel steps between main menu cells, used by drawGridCursor.
     */
    private static int gridCellWidth = 70;
    private static int gridCellHeight = 48;
    
    /**
     * Frame of the tab cursor animation, 0 to 7, reset on every tab change.
     */
    private static int slotAnimFrame = 0;
    
    /**
     * Marquee offset for scrolling name lines. It grows by 5 each frame, and the text starts at x
     * = 240 - scrollOffset, so it enters from the right edge.
     */
    private static int scrollOffset = 0;
    /**
     * Frames counted before the inlay gem marquee starts to move.
     */
    private static int tickCounter = 0;
    /**
     * The equipment, bag and inlay screens are either in grid mode (inDetail) or in tab mode
     * (inList). The code sets the two flags as a pair.
     */
    private static boolean inDetail = false;
    private static boolean inList = true;
    /**
     * Vertical scroll of the collection description, advanced by 2 each frame. navigate resets it
     * when the selection moves.
     */
    private static int nameScroll = 0;
    /**
     * Cursor animation frame for the grid and the collection list, 0 to 4.
     */
    private static int iconAnimFrame = 0;
    /**
     * Seven-byte page header (see initNav) for the collection list.
     */
    private static byte[] listNav = new byte[7];
    /**
     * Rows of {name text, count text} built by buildListEntries from the collected counts.
     */
    private static String[][] listEntries;
    
    /**
     * Indexed 0, 1 and 2 by the partner classId test in drawStatusScreen.
     */
    private static String[] partnerDescriptions = {
        "本名王凯旋。胡八一相识多年的铁磁。是个身体强壮，精于枪法，贫嘴和闯祸的胖子。",
        "藏区入伍的藏族兵，擅长使用手榴弹。身体强壮但运气总是很差。",
        "冰雪聪明、体能过人的混血美人，鞭子使的出神入化。表面上是国家地理杂志的摄影师，但她身后好像隐藏着更大的秘密。"
    };
    /**
     * Selection 0 to 2 on the equipment popup, matching the three entries of equipActions.
     */
    private static int actionIndex;
    /**
     * Equipment tab: 0 weapons, 1 armour, 2 accessories. It selects the id list, the worn slot and
     * the inlay target, and the item-use popup reuses it as that popup's action index.
     */
    private static int tabIndex = 0;
    /**
     * Entry 0 goes with menuSelection 0, sound on, and entry 1 with sound off.
     */
    private static final String[] openCloseLabels = { "开", "关" };
    private static final String[] statLabels = { "章节:  ", "级别:  ", "同伴:  ", "时间:  " };
    /**
     * Portrait animation frame 0 to 10, advanced on each paint of the main menu and status
     * screens.
     */
    private static int portraitFrame;
    /**
     * Shared by the settings screen (0 on, 1 off) and the shop (0 buy, 1 sell). enterSettings
     * overwrites it, and leaving the shop resets it to 0.
     */
    private static int menuSelection = 0;
    private static int blinkCounter = 0;
    private static int flashCounter = 0;
    /**
     * Vertical offset of wrapped text in popups and on the status screen. It stays at zero or
     * below and moves in steps of 5.
     */
    private static int scrollPos;
    /**
     * Selected entry 0 to 4 on the face select screen. faceMap turns it into the chapter number
     * passed to Game.
     */
    public static short faceIndex;
    public static final byte[] faceMap = {0, 1, 2, 3, 4};
    public static final byte[] faceMapAlt = {0, 1, 2, 3, 4};
    /**
     * Animation rows: SpriteSet.advanceFrame updates a row, and element [0] of that row is passed
     * to drawParts.
     */
    public static short[][] faceAnims = new short[13][2];
    /**
     * Counts from the last bag build. getGoodsType uses them to map a bag index to its kind.
     */
    public static int potionCount;
    public static int gemCount;
    public static int weaponCount;
    /**
     * Labels for the three entries of each popup; the index matches the popup's action selection.
     */
    private static String[] equipActions = { "装备", "丢弃", "返回" };
    private static String[] useActions = { "使用", "同伴", "返回" };
    private static String[] backActions = { "返回" };
    /**
     * Shop grid mode (inDetailMode) and buy/sell tab mode (inShopTabs).
     */
    private static boolean inDetailMode = false;
    private static boolean inShopTabs = true;
    /**
     * drawShopScreen draws the first two as the buy and sell selector.
     */
    private static String[] buyLabels = { "买入", "卖出", "" };
    /**
     * When true, drawShopScreen draws its marquee. Grid popups clear it when they open and set it
     * again when they close.
     */
    private static boolean showDesc = true;
    /**
     * Inlay effect switch. updateInlayAction sets it after a gem is applied, and drawInlayScreen
     * clears it once flashCounter passes 9.
     */
    private static boolean flashing = false;
    private static String[] upgradeLabels = { "镶嵌", "返回" };
    /**
     * Two-entry selection used by the buy, sell and inlay popups, reset to 0 each time one of them
     * closes.
     */
    private static int actionSel = 0;
    private static String[] shopLabels = { "买入", "卖出", "返回" };
    /**
     * flashSlot fades flashColor toward flashDir, which holds the colour being approached.
     */
    private static int flashColor = 0xFFFFFF;
    private static int flashDir = 0xFF0000;
    /**
     * Shows the main menu prompt, which takes over main menu input until it is answered. It is
     * public, so other classes can set it.
     */
    public static boolean confirmMenu;
    public static String returnConfirmText = "确定返回主菜单吗？";
    /**
     * Five base sprite codes, one per digit set. drawNumber adds the digit value to the frame
     * byte, and the condition passed to it picks the index.
     */
    public static int[] digitSpriteIds = { 1280, 1024, 768, 5888, 5632 };
    private static byte[] extraNav = new byte[7];
    
    static 
    {
        // With zero items, initNav gives zero pages, so navigate and drawList return at once for
        // this header.
        initNav(extraNav, 0, 4, (byte) -1, (byte) 3);
    }
    
    /**
     * Must run before any layout lookup or drawing. It loads the tables, clears the stack slots
     * and then builds the frame cache, which reads both tables.
     */
    public static void init() {
        loadItemData("uidata_n73.bin");
        currentMenu = -1;
        for (int i = menuStack.length - 1; i >= 0; i--) {
            menuStack[i] = -1;
        }
        // Comes after loadItemData because the cache is built from itemData and frameData.
        buildFrameCache();
    }
    
    /**
     * Decodes each image resource into the matching slot of images. It is separate from init, but
     * must run before anything is drawn.
     */
    public static void loadImages() {
        byte[][] picData = loadPicData("uires.bin");
        for (int k = 0; k < picData.length; k++) {
            if (picData[k] != null) {                
                // The slot index in uires.bin is the same index that itemData entries use in [0].
                images[k] = Image.createImage(picData[k], 0, picData[k].length);
            }
        }
    }
    
    // header: [0] index on page, [1] page, [2] page count, [3] page size, [4] size of last page, [5] title icon, [6] entry style
    private static void initNav(byte[] header, int total, int perPage, byte titleIcon, byte iconType) {
        header[0] = 0; 
        header[1] = 0; 
        // Example: 7 items at 3 per page give 7 / 3 = 2 pages, plus one for the remainder, so 3
        // pages.
        byte pageCount = (byte)(total / perPage); 
        if (total % perPage != 0) pageCount++; 
        
        header[2] = pageCount;
        header[3] = (byte)perPage;
        // With 7 items at 3 per page, the last page holds 7 % 3 = 1 item.
        byte lastPage = (byte)(total % perPage);
        // On an exact multiple, such as 6 at 3 per page, the remainder is 0, so the last page is
        // set to a full page. With 0 items it stays 0.
        if (total != 0 && total % perPage == 0) lastPage = header[3];
        header[4] = lastPage;
        header[5] = titleIcon;
        header[6] = iconType;
    }
    
    /**
     * Moves the selection forward on key 2 and back on key 1 within the current page, carrying to
     * the next or previous page and wrapping at both ends. Returns -1 on a 20480 press, -2 on an
     * 8192 press and 0 otherwise.
     */
    private static int navigate(byte[] header) {
        if (InputState.isPressed(2)) {
            // A header with no pages does not move.
            if (header[2] <= 0) return 0; 
            header[0]++; 
            // pageSize makes the short last page wrap early. With 7 items at 3 per page, index 0
            // on page 2 moves to index 0 of page 0.
            if (header[0] > pageSize(header) - 1) { 
                header[0] = 0; 
                header[1]++;
                if (header[1] > header[2] - 1) {
                    header[1] = 0; 
                }
            }
            // Restarts the cursor animation and the description scroll for the newly selected
            // entry.
            iconAnimFrame = 0; 
            nameScroll = 0; 
        } else if (InputState.isPressed(1)) {
            if (header[2] <= 0) return 0; 
            header[0]--; 
            // Backing up past index 0 goes to the last entry of the previous page. From page 0 it
            // wraps to the last page at header[4] - 1, which is index 0 when that page holds 1
            // item.
            if (header[0] < 0) { 
                header[1]--; 
                if (header[1] < 0) {
                    header[1] = (byte)(header[2] - 1); 
                    header[0] = (byte)(header[4] - 1); 
                } else {
                    header[0] = (byte)(header[3] - 1); 
                }
            }
            iconAnimFrame = 0; 
            nameScroll = 0; 
        } else if (InputState.isPressed(20480)) {
            return -1; 
        } else if (InputState.isPressed(8192)) {
            return -2; 
        }
        return 0;
    }
    
    /**
     * Size of the page in header[1]: header[4] on the last page, header[3] otherwise.
     */
    private static byte pageSize(byte[] header) {
        if (header[1] == header[2] - 1) {
            return header[4]; 
        }
        return header[3]; 
    }
    
    /**
     * Absolute entry index. With 3 per page, page 1 and index 2 give 5.
     */
    private static byte currentIndex(byte[] header) {
        return (byte)(header[1] * header[3] + header[0]);
    }
    
    /**
     * Draws one page of entries into labelAreas, which needs at least header[3] rectangles, then
     * draws the position marker. header[6] decides which columns of each entry row are read.
     */
    private static final void drawList(Graphics g, byte[] header, String[][] entries, int[][] labelAreas, 
                                          int[] iconArea, int selCursorId, int navArrowId, int scrollBarId) {
        if (header[2] <= 0) return; 
        byte curPage = header[1]; 
        byte perPage = header[3]; 
        
        String name1 = null; 
        String name2 = null; 
        g.setFont(FontHolder.font); 
        
        for (int i = 0; i < header[3]; i++) {
            int[] labelRect = labelAreas[i];
            int entryIdx;
            // Stops when the last page runs out of entries.
            if ((entryIdx = perPage * curPage + i) >= totalCount(header)) break; 
            
            // Style 1 reads only the name column, so no count icon is drawn. Styles 2 and 3 also
            // read column 1.
            if (header[6] == 1) {
                String raw = entries[entryIdx][0];
                // Shows the text after the first space. With no space, indexOf returns -1 and the
                // whole string is shown.
                name1 = raw.substring(raw.indexOf(" ") + 1);
            } else if (header[6] == 2) {
                String raw = entries[entryIdx][0];
                name1 = raw.substring(raw.indexOf(" ") + 1);
                name2 = entries[entryIdx][1];
            } else if (header[6] == 3) {
                String raw = entries[entryIdx][0];
                name1 = raw.substring(raw.indexOf(" ") + 1);
                name2 = entries[entryIdx][1];
            }
            
            int iconSpriteId = 0;
            // The count strings "1", "99" and "100" pick frames 6, 7 and 8 of state 6 of sprite 0.
            // Any other count leaves sprite code 0.
            if (name2 != null) {
                if (name2.equals("1")) {
                    iconSpriteId = 0x606;
                } else if (name2.equals("99")) {
                    iconSpriteId = 0x607;
                } else if (name2.equals("100")) {
                    iconSpriteId = 0x608;
                }
            }
            
            // The selected row is drawn with the selection cursor and a highlight text colour.
            // Other rows use navArrowId, where -1 skips the sprite.
            if (i == header[0]) {
                if (selCursorId != -1) drawSprite(g, selCursorId, labelAreas[i]);
                if (name1 != null) 
                    MathUtil.drawText(g, name1, labelRect[1] + 3, labelRect[2] + (labelRect[4] - g.getFont().getHeight()) / 2, Graphics.LEFT | Graphics.TOP, 0xFCF02F, 0);
                if (name2 != null) 
                    drawSprite(g, iconSpriteId, new int[] { 0, labelRect[1] + labelRect[3] - 30, labelRect[2], 30, labelRect[4] });
            } else {
                g.setColor(0x7E7A69); 
                if (navArrowId != -1) drawSprite(g, navArrowId, labelAreas[i]);
                if (name1 != null) 
                    MathUtil.drawText(g, name1, labelRect[1] + 3, labelRect[2] + (labelRect[4] - g.getFont().getHeight()) / 2, Graphics.LEFT | Graphics.TOP, 0xFFCF5C, 0x4A291E);
                if (name2 != null) drawSprite(g, iconSpriteId, new int[] { 0, labelRect[1] + labelRect[3] - 30, labelRect[2], 30, labelRect[4] });
            }
        }
        drawSelector(g, header, iconArea, scrollBarId);
    }
    
    /**
     * Places a marker in areaInts at a height proportional to the selected position. Example: 7
     * entries, position 3 and area height 120 give 3 * 120 / 6 = 60 below the top.
     */
    private static final void drawSelector(Graphics g, byte[] header, int[] areaInts, int imgId) {
        if (header[2] <= 0) return; 
        byte posX = header[0]; 
        byte posY = header[1]; 
        byte itemSize = header[3]; 
        byte count = (byte)totalCount(header);
        int pos = itemSize * posY + posX; 
        int cx = areaInts[1] + areaInts[3] / 2; 
        int cy = areaInts[2];
        // A single entry stays at the top and avoids dividing by zero.
        if (count == 1) {
            cy += 0;
        } else {
            cy += pos * areaInts[4] / (count - 1);
        }
        drawSprite(g, imgId, new int[] { 0, cx, cy, 0, 0 });
    }
    
    /**
     * Entry count from the header. With 3 pages, 3 per page and 1 on the last page, that is 2 * 3
     * + 1 = 7.
     */
    private static int totalCount(byte[] header) {
        return (header[2] - 1) * header[3] + header[4];
    }
    
    /**
     * Writes the three-byte header form: index 0, the item count and the page.
     */
    private static void setNav(byte[] header, int itemCount, int page) {
        header[0] = 0;        
        header[1] = (byte)itemCount; 
        header[2] = (byte)page; 
    }
    
    /**
     * Returns null for any code whose frame has no placeholder parts, because buildFrameCache
     * stores no entry for it.
     */
    private static int[][] getLayout(int layoutType) {
        return (int[][]) frameCache.get(String.valueOf(layoutType));
    }
    
    // Turns every frame made of placeholder parts into a list of screen rectangles, keyed by id << 16 | state << 8 | frame.
    private static void buildFrameCache() {
        frameCache = new Hashtable();
        Hashtable spriteCache = new Hashtable();
        int i = 0;
        while (i < itemData.length) {
            // A negative image index marks a placeholder part. Only placeholders become layout
            // rectangles.
            if (itemData[i][0] < 0) {
                spriteCache.put(String.valueOf(i), itemData[i]);
            }
            i++;
        }
        // With no placeholders the cache stays empty, and every getLayout call returns null.
        if (spriteCache.size() == 0) return;
        i = 0;
        while (i < frameData.length) {
            int j = 0;
            while (j < frameData[i].length) {
                int k = 0;
                while (k < frameData[i][j].length) {
                    Vector<int[]> layoutVec = new Vector<>();
                    // One triple per part.
                    int bound = frameData[i][j][k].length / 3;
                    if (bound == 0) bound = 1;
                    int s = 0;
                    while (s < bound) {
                        String key = String.valueOf(frameData[i][j][k][s * 3]);
                        if (spriteCache.containsKey(key)) {
                            short[] item = (short[]) spriteCache.get(key);
                            short subImgID = item[0];
                            short width = item[4];
                            short height = item[5];
                            short offX = frameData[i][j][k][s * 3 + 1];
                            short offY = frameData[i][j][k][s * 3 + 2];
                            // Centres the rectangle on the screen centre plus the part's offset.
                            // Example: width 40 and x offset -50 give x = 120 - 20 - 50 = 50.
                            int[] rect = new int[] { 
                                subImgID, 
                                120 - (width >> 1) + offX, 
                                160 - (height >> 1) + offY, 
                                width, height 
                            };
                            layoutVec.addElement(rect);
                        }
                        s++;
                    }
                    // A frame with no placeholder parts gets no cache entry.
                    if (layoutVec.size() != 0) {
                        int[][] frameLayout = new int[layoutVec.size()][5];
                        int w = 0;
                        int l = 0;
                        while (l < frameLayout.length) {
                            frameLayout[l] = layoutVec.elementAt(w);
                            l++;
                            w++;
                        }
                        // Example key: id 1, state 1 and frame 0 give 65792, the code that
                        // getLayout(0x10100) looks up.
                        frameCache.put(String.valueOf(i << 16 | j << 8 | k), frameLayout);
                    }
                    k++;
                }
                j++;
            }
            i++;
        }
    }
    
    /**
     * Draws the frame that the packed code selects, using (originX, originY) directly as the
     * centre. drawSprite differs only in taking the centre of a box.
     */
    private static void drawFrame(Graphics g, int code, int originX, int originY) {
        int id = (code >> 16) & 0xFF;
        int state = (code >> 8) & 0xFF;
        int frame = (code >> 0) & 0xFF;
        int x = originX;
        int y = originY;
        short[] frameArr = frameData[id][state][frame];
        int idx = 0;
        int len = frameArr.length;
        while (idx < len) {
            int subImgID = frameArr[idx++];
            short[] item = itemData[subImgID];
            short padding;
            // Placeholder parts are not drawn; skipping the two offset shorts keeps the triples
            // aligned.
            if (item[0] < 0) {
                idx++;
                idx++;
                continue;
            }
            if (item.length > 5) {
                padding = item[5];
            } else {
                padding = 0;
            }
            // Part offsets are relative to the centre, and the part's own width and height halves
            // are subtracted so the part is centred on its offset.
            int drawX = frameArr[idx++];
            int drawY = frameArr[idx++];
            if (images[item[0]] == null) {
                System.out.println("UI image=null! subImgID=" + subImgID);
                System.out.println("\tid=" + id + "  state=" + state + "  frameID=" + frame);
            }
            Game.drawTransformedImage(g, images[item[0]], item[1], item[2], item[3], item[4], 
                x + drawX - (item[3] >> 1), y + drawY - (item[4] >> 1), Graphics.LEFT | Graphics.TOP, padding);
        }
    }
    
    /**
     * Draws the frame that the packed code selects, centred in box, where [1] to [4] are x, y,
     * width and height and [0] is not read. Example: 0x606 is id 0, state 6, frame 6.
     */
    public static void drawSprite(Graphics g, int code, int[] box) {
        int id = (code >> 16) & 0xFF;
        int state = (code >> 8) & 0xFF;
        int frame = (code >> 0) & 0xFF;
        // Box centre; a zero width or height makes the box a point.
        int cx = box[1] + (box[3] >> 1);
        int cy = box[2] + (box[4] >> 1);
        short[] frameArr = frameData[id][state][frame];
        int idx = 0;
        int len = frameArr.length;
        while (idx < len) {
            int subImgID = frameArr[idx++];
            short[] item = itemData[subImgID];
            short padding;
            if (item[0] < 0) {
                idx++;
                idx++;
                continue;
            }
            if (item.length > 5) {
                padding = item[5];
            } else {
                padding = 0;
            }
            int drawX = frameArr[idx++];
            int drawY = frameArr[idx++];
            if (images[item[0]] == null) {
                System.out.println("UI image=null! subImgID=" + subImgID);
                System.out.println("\tid=" + id + "  state=" + state + "  frameID=" + frame);
            }
            Game.drawTransformedImage(g, images[item[0]], item[1], item[2], item[3], item[4], 
                cx + drawX - (item[3] >> 1), cy + drawY - (item[4] >> 1), Graphics.LEFT | Graphics.TOP, padding);
        }
    }

    /**
     * Each screen's layout code is also a drawable sprite code, so the screen art is drawn
     * full-screen, centred at (120, 160).
     */
    private static void drawBackground(Graphics g, int screenType) {
        drawSprite(g, screenType, screenRect);
    }
    
    /**
     * Only the top state handles input each tick.
     */
    public static void update() {
        updateState(currentMenu);
    }
    
    /**
     * Draws from the bottom of the stack up, so a popup such as state 5 is drawn over its parent
     * screen, state 2.
     */
    public static void paint(Graphics g) {
        for (int i = 0; i <= stackTop; i++) {
            renderState(g, menuStack[i]);
        }
    }
    
    /**
     * Returns to state if it is already stacked, dropping everything above it; otherwise pushes
     * it. Example: with stack [0, 2, 5], pushMenu(2) leaves [0, 2], while pushMenu(7) on [0, 1]
     * gives [0, 1, 7].
     */
    public static void pushMenu(int state) {
        boolean found = false;
        int idx = 0;
        while (idx <= stackTop) {
            if (menuStack[idx] == state) {
                found = true;
                stackTop = idx;
                currentMenu = menuStack[stackTop];
                if (stackTop > 0) {
                }
                break;
            }
            idx++;
        }
        
        if (!found) {
            currentMenu = state;
            stackTop++;
            menuStack[stackTop] = currentMenu;
        }
        // The entry code runs on a return as well, so going back to a screen rebuilds its lists
        // and resets its cursor. This is why callers save navState around the call.
        enterState(currentMenu);
    }
    
    /**
     * Drops the top state without running any entry code. The new top becomes current, or -1 when
     * the stack empties.
     */
    public static void popMenu() {
        stackTop--;
        if (stackTop >= 0) {
            currentMenu = menuStack[stackTop];
            if (stackTop > 0) {
            }
        } else {
            currentMenu = -1;
            // Keeps repeated pops from leaving stackTop below -1.
            if (stackTop < -1) {
                stackTop = -1;
            }
        }
    }
    
    /**
     * Draws a framed panel for a layout code, using the code's first layout rectangle. 0x10002
     * gets a flat fill, 0x10003 gets the game's background fill, and other codes get public frame
     * 17 at the screen centre, before the code's own art is drawn.
     */
    public static final void drawMenuPanel(Graphics g, int screenType) {
        int[][] layout = getLayoutBlock(screenType);
        int[] panel = layout[0];
        if (screenType == 0x10002 || screenType == 0x10002) {
            g.setClip(panel[1], panel[2], panel[3], panel[4]);
            g.setColor(0x1D4D5B);
            g.fillRect(panel[1], panel[2], panel[3], panel[4]);
        }
        // Restores the full-screen clip after the fill so that the later drawing is not cut to the
        // panel.
        g.setClip(0, 0, 240, 320);
        if (screenType != 0x10003 && screenType != 0x10002 && screenType != 0x10002) {
            Game.drawPublicFrame(g, 17, 120, 160, false);
        }
        if (screenType == 0x10003) {
            Game.fillBackground(g, 0);
        }
        drawBackground(g, screenType);
    }
    
    public static final int[][] getLayoutBlock(int layoutType) {
        return getLayout(layoutType);
    }
    
    /**
     * Restarts the main-menu grid and tab cursor animations.
     */
    private static void resetCursor() {
        flashFrame = 0;
        slotAnimFrame = 0;
    }
    
    /**
     * Per-state setup run by pushMenu. States 5, 7, 9 and 12 have none and work from the cursor
     * their parent screen left behind.
     */
    private static void enterState(int state) {
        switch (state) {
            case 0:
                resetSelection();
                break;
            case 1:
                enterBagScreen();
                break;
            case 2:
                enterEquipScreen();
                break;
            case 3:
                buildListEntries();
                break;
            case 4:
                enterStatusScreen();
                break;
            case 5:
                break;
            case 6:
                enterSettings();
                break;
            case 7:
                break;
            case 8:
                enterShopScreen();
                break;
            case 9:
                break;
            case 10:
                resetActionSel();
                break;
            case 11:
                enterInlayScreen();
                break;
            case 15:
                syncFaceIndex();
                break;
        }
    }
    
    /**
     * Dispatches input handling for the current state number.
     */
    private static void updateState(int state) {
        switch (state) {
            case 0:
                updateMainMenu();
                break;
            case 1:
                updateBagScreen();
                break;
            case 2:
                updateEquipScreen();
                break;
            case 3:
                updateListScroll();
                break;
            case 4:
                updateStatusScreen();
                break;
            case 5:
                updateEquipAction();
                break;
            case 6:
                updateSettings();
                break;
            case 7:
                updateItemUse();
                break;
            case 8:
                updateShopScreen();
                break;
            case 9:
                updateBuyConfirm();
                break;
            case 10:
                updateSellConfirm();
                break;
            case 11:
                updateInlayScreen();
                break;
            case 12:
                updateInlayAction();
                break;
            case 15:
                updateFaceSelect();
                break;
        }
    }
    
    /**
     * Dispatches drawing by state number. paint calls it once for each stacked state.
     */
    private static void renderState(Graphics g, int state) {
        switch (state) {
            case 0:
                drawMainMenu(g);
                break;
            case 1:
                drawBagScreen(g);
                break;
            case 2:
                drawEquipScreen(g);
                break;
            case 3:
                drawListScreen(g);
                break;
            case 4:
                drawStatusScreen(g);
                break;
            case 5:
                drawEquipAction(g);
                break;
            case 6:
                drawSettings(g);
                break;
            case 7:
                drawItemUse(g);
                break;
            case 8:
                drawShopScreen(g);
                break;
            case 9:
                drawBuyDetail(g);
                break;
            case 10:
                drawSellDetail(g);
                break;
            case 11:
                drawInlayScreen(g);
                break;
            case 12:
                drawInlayAction(g);
                break;
            case 15:
                drawFaceSelect(g);
                break;
        }
    }
    
    /**
     * Starts the face select on the entry stored in Game.frameSeq[60] when it is zero or more, and
     * otherwise on the entry that faceMapAlt gives for the current chapter.
     */
    private static void syncFaceIndex() {
        Game.refreshState();
        if (Game.frameSeq[60] >= 0) {
            faceIndex = Game.frameSeq[60];
        } else {
            faceIndex = faceMapAlt[Game.coinCount];
        }
    }
    
    /**
     * A 20480 press on the entry of the current chapter, or an 8192 press, goes back through
     * Game.setState(13) and plays scene coinCount + 1, except when lastEvent is 20 or 21. A 20480
     * press on any other entry sets that chapter through Game.setMapState.
     */
    private static void updateFaceSelect() {
        if (InputState.isPressed(20480)) {
            // When lastEvent is 20 or 21, even the current chapter's entry goes through
            // setMapState.
            if (Game.coinCount == faceMap[faceIndex] && Game.lastEvent != 21 && Game.lastEvent != 20) {
                Game.setState(13);
                SceneManager.play(Game.coinCount + 1, -1);
            } else {
                Game.setMapState(faceMap[faceIndex], Game.mode, true);
            }
        } else if (InputState.isPressed(8192) && Game.lastEvent != 21 && Game.lastEvent != 20) {
            Game.setState(13);
            SceneManager.play(Game.coinCount + 1, -1);
        }
        int attempts = 0;
        // Key 5 steps backward, wrapping from 0 to 4, until it reaches an open chapter. After five
        // steps it is back on the entry it started from.
        if (InputState.isPressed(5)) {
            do {
                faceIndex = (faceIndex == 0) ? (short) 4 : --faceIndex;
                attempts++;
                if (Game.isChapterOpen(faceMap[faceIndex])) {
                    return;
                }
            } while (attempts <= 4);
            return;
        }
        // Key 10 steps forward the same way, wrapping from 4 to 0, for at most five steps.
        if (InputState.isPressed(10)) {
            do {
                faceIndex = (faceIndex == 4) ? (short) 0 : ++faceIndex;
                attempts++;
            } while (!Game.isChapterOpen(faceMap[faceIndex]) && attempts <= 4);
        }
    }
    
    /**
     * Draws each open chapter's face and a marker under it, then the highlight part (index + 5)
     * and the animated part 11 on the selection. Layout 0x10100 supplies one rectangle per entry.
     */
    private static void drawFaceSelect(Graphics g) {
        int[][] layout = getLayout(0x10100);
        drawBackground(g, 0x10100);
        SpriteSet spriteSet = Game.tiles[Game.classSpriteIds[66]];
        for (short i = 0; i < layout.length; i++) {
            if (Game.isChapterOpen(faceMap[i])) {
                spriteSet.drawParts(g, i, faceAnims[i][0], layout[i][1] + layout[i][3] / 2, layout[i][2] + layout[i][4] / 2, false);
                spriteSet.drawParts(g, 10, faceAnims[10][0], layout[i][1] + layout[i][3] / 2, layout[i][2] + layout[i][4] + 2, false);
            }
        }
        spriteSet.drawParts(g, faceIndex + 5, faceAnims[faceIndex][0], layout[faceIndex][1] + layout[faceIndex][3] / 2, layout[faceIndex][2] + layout[faceIndex][4] / 2, false);

        spriteSet.advanceFrame((short) 11, faceAnims[11]);
        spriteSet.drawParts(g, 11, faceAnims[11][0], layout[faceIndex][1] + layout[faceIndex][3] / 2, layout[faceIndex][2] + layout[faceIndex][4] + 2, false);
        // When frameSeq[60] holds an entry, a second sprite set marks that entry, 9 pixels left of
        // its centre at its bottom edge.
        if (Game.frameSeq[60] >= 0) {
            short avatarIndex = Game.frameSeq[60];
            spriteSet = Game.tiles[Game.classSpriteIds[64]];
            spriteSet.advanceFrame((short) 11, faceAnims[12]);
            spriteSet.drawParts(g, 11, faceAnims[12][0], layout[avatarIndex][1] + layout[avatarIndex][3] / 2 - 9, layout[avatarIndex][2] + layout[avatarIndex][4], false);
        }
    }

    /**
     * Entering the main menu only restarts the cursor animations; gridIndex is kept.
     */
    private static void resetSelection() {
        resetCursor();
    }
    
    /**
     * While the prompt is up, 20480 calls Game.setState(2) and resetGameVars and 8192 dismisses
     * it. Otherwise 8192 leaves through Game.setState(4) and a scene play, and the grid handles
     * the rest.
     */
    private static void updateMainMenu() {
        if (confirmMenu) {
            if (InputState.isPressed(20480)) {
                Game.setState(2);
                Game.resetGameVars();
                confirmMenu = false;
            } else if (InputState.isPressed(8192)) {
                confirmMenu = false;
            }
        } else {
            if (InputState.isPressed(8192)) {
                Game.setState(4);
                SceneManager.play(Game.coinCount + 1, -1);
            }
            updateMainNav();
        }
    }
    
    /**
     * Layout 1 rectangles: 15 is the name line, 8 the portrait and 9 the cursor base. Stats are
     * drawn from the player.
     */
    private static final void drawMainMenu(Graphics g) {
        int[][] layout = getLayout(1);
        drawBackground(g, 1);
        drawGridCursor(g);
        drawCharPanel(g, Game.player, true);
        int[] namePos = layout[15];
        MathUtil.drawText(g, Game.player.title, namePos[1] + namePos[3] / 2, namePos[2] + (namePos[4] - g.getFont().getHeight()) / 2, Graphics.TOP | Graphics.HCENTER, 0xFFCF5C, 0x4A291E);
        int[] advertPos = layout[8];
        // 0x1100 plus the frame is sprite 0, state 17, frames 0 to 10, cycled one frame per paint.
        drawSprite(g, 0x1100 + portraitFrame, advertPos);
        if (++portraitFrame >= 11) {
            portraitFrame = 0;
        }
        drawCharStats(g, Game.player);
        if (confirmMenu) {
            drawDialog(g, returnConfirmText, "确定", "取消", 0xEDA631, 0x4C260A);
        }
    }
    
    /**
     * Order matters: the 4 x 4 box over slotCount items comes first, then the cell rectangles,
     * then the slot list that the grid reads.
     */
    private static void enterBagScreen() {
        resetCursor();
        initScrollBox(navState, slotCount, 4, 4);
        int[][] layout = getLayout(6);
        for (int i = 0; i < 16; i++) {
            cellRects[i] = layout[i];
        }
        buildBagSlots();
    }
    
    // Bag order: potions, then gems, then quest items.
    private static void buildBagSlots() {
        // Counters are reset here and counted again, so getGoodsType matches the new list.
        int idx = 0;
        weaponCount = 0;
        gemCount = 0;
        potionCount = 0;
        int i = 0;
        while (i < Game.player.pouch.length) {
            if (Game.player.pouch[i] > 0) {
                // Stores the pouch index, not an item id; getGoodsType recovers which pouch it
                // belongs to from its position.
                bagSlots[idx++] = i;
                potionCount++;
            }
            i++;
        }
        i = 0;
        while (i < Game.player.pouch2.length) {
            if (Game.player.pouch2[i] > 0) {
                bagSlots[idx++] = i;
                gemCount++;
            }
            i++;
        }
        i = 0;
        while (i < Game.player.pouch3.length) {
            if (Game.player.pouch3[i] > 0) {
                bagSlots[idx++] = i;
                weaponCount++;
            }
            i++;
        }
        // Pads with -1, which updateBagGrid treats as an empty cell.
        i = idx;
        while (i < bagSlots.length) {
            bagSlots[i] = -1;
            i++;
        }
    }

    /**
     * 8192 returns to the main menu. The grid runs before the 20480 check, so a press that opens
     * the item popup in updateBagGrid also sets these flags on the same tick.
     */
    private static void updateBagScreen() {
        if (InputState.isPressed(8192)) {
            pushMenu(0);
            resetCursor();
            inDetail = false;
        }
        updateBagGrid();
        if (InputState.isPressed(20480)) {
            inDetail = true;
            inList = false;
            iconAnimFrame = 0;
            InputState.reset();
            scrollOffset = 0;
        }
    }
    
    /**
     * Shows the selected bag entry's name as a marquee, its text and its icon. Which tables are
     * read depends on getGoodsType for the cursor index.
     */
    private static void drawBagScreen(Graphics g) {
        int[][] layout = getLayout(0xe00);
        drawBackground(g, 0xe00);
        drawCharPanel(g, Game.player, false);
        
        int[] infoBar = layout[0];
        drawSprite(g, 0x601, new int[] { 0, infoBar[1], infoBar[2], infoBar[3], infoBar[4] });
        drawTabCursorHook(g); 
        drawSprite(g, 4, layout[10]); 
        drawSprite(g, 3, layout[8]);  
        
        int selected = navState[0];
        int type = getGoodsType(selected);
        String name = "";
        String desc = "";
        int stars = -1;
        // An empty cell (type -1) leaves both strings empty and no icon.
        if (type >= 0) {
            int realIdx = bagSlots[selected];
            if (type == 0) {
                name = GameData.potionSummaries[realIdx];
                desc = GameData.POUCH_ITEMS[realIdx][0];
                stars = GameData.potionIcons[realIdx];
            } else if (type == 1) {
                name = GameData.gemSummaries[realIdx];
                desc = GameData.KEY_ITEMS[realIdx][0];
                stars = GameData.gemData[realIdx][5];
            } else if (type == 2) {
                name = GameData.SACK_ITEMS[realIdx][1];
                desc = GameData.SACK_ITEMS[realIdx][0];
                stars = GameData.questItemIcons[realIdx];
            }
        }
        
        g.setColor(0x5809E9);
        scrollOffset += 5;
        MathUtil.drawText(g, name, 240 - scrollOffset, 130, Graphics.LEFT | Graphics.TOP, 0xFFCF5C, 0x4A291E);
        // The marquee restarts once it has moved 240 pixels plus the text width off the left.
        if (scrollOffset > 240 + name.length() * FontHolder.charWidth) scrollOffset = 0;
        
        MathUtil.drawText(g, desc, layout[11][1] + layout[11][3] / 2, 
            layout[11][2] - (layout[11][4] - g.getFont().getHeight()) / 2, 
            Graphics.TOP | Graphics.HCENTER, GameData.qualityColors[0], GameData.qualityColors[1]);
            
        // 0xF00 | stars picks sprite 0, state 15, frame stars, the same icon set the grid uses.
        if (stars >= 0) {
            drawSprite(g, 0xF00 | stars, getLayout(1)[16]);
        }
        
        int[][] gridLayouts = getLayout(8);
        drawItemGrid(g, navState, gridLayouts);
        drawCursorPanel(g);
    }
    
    /**
     * Same grid setup as the bag, except that it fills the three equipment id lists instead of bag
     * slots.
     */
    private static void enterEquipScreen() {
        resetCursor();
        initScrollBox(navState, slotCount, 4, 4);
        int[][] layout = getLayout(6);
        for (int i = 0; i < 16; i++) {
            cellRects[i] = layout[i];
        }
        loadGoodsIds();
    }
    
    /**
     * In tab mode, 8192 goes back to the main menu and resets the tab. In grid mode it pushes
     * state 2 again, which reloads the ids and resets the grid, then returns to tab mode.
     */
    private static void updateEquipScreen() {
        if (InputState.isPressed(8192) && !inDetail) {
            pushMenu(0);
            tabIndex = 0;
        }
        // Tab mode only changes tabIndex; grid mode moves the cell cursor and can open the
        // equipment popup.
        if (inList) {
            updateCursorTabs();
        } else if (inDetail) {
            updateEquipGrid();
        }
        // 20480 switches to grid mode. In grid mode the same press has already reached
        // updateEquipGrid.
        if (InputState.isPressed(20480)) {
            inDetail = true;
            inList = false;
            scrollOffset = 0;
            InputState.reset();
        } else if (InputState.isPressed(8192) && inDetail) {
            pushMenu(2);
            inDetail = false;
            inList = true;
        }
    }
    
    /**
     * In grid mode, shows a marquee with the selected item's name, enhancement and type, and the
     * grid cursor panel. drawCharPanel shows the stat preview in that mode.
     */
    private static void drawEquipScreen(Graphics g) {
        int[][] layout = getLayout(0xb00);
        drawBackground(g, 0xb00);
        drawMenuPanelTop(g);
        drawCharPanel(g, Game.player, false);
        drawEquippedItem(g);
        if (inList) {
            drawTabCursor(g);
        }
        
        int[] infoBar = layout[0];
        drawSprite(g, 0x600, new int[] { 0, infoBar[1], infoBar[2], infoBar[3], infoBar[4] });
        g.setColor(0xEFF70E);
        if (inDetail) {
            g.setColor(0x5809E9);
            int idx = navState[0];
            int[] idArr = currentIdList();
            int wornId = wornItemId();
            GameData item = (GameData)Game.player.equips.get(String.valueOf(idArr[idx]));
            String desc = null;
            if (item != null) {
                // Marks the selected entry as worn when its id equals the id worn in the current
                // tab.
                int isEquipped = ((idArr[idx] == wornId) ? 1 : 0);
                int enhance = item.attrs[35];
                // attrs[35] is shown as a +N suffix only when it is above 0; attrs[32] indexes
                // typeNames.
                desc = (isEquipped != 0 ? "（已装备）" : "") + item.name + ((enhance > 0) ? ("+" + enhance) : "") + "," + GameData.typeNames[item.attrs[32]];
                MathUtil.drawText(g, desc, 240 - scrollOffset, 125, 0, 0xFFCF5C, 0x4A291E);
            }
            if (desc != null) {
                scrollOffset += 5;
                if (scrollOffset > 240 + desc.length() * FontHolder.charWidth) scrollOffset = 0;
            }
        }
        int[][] gridData = getLayout(8);
        drawItemGrid(g, navState, gridData);
        if (inDetail) {
            drawCursorPanel(g);
        }
    }
    
    /**
     * Collects each collection entry with a positive count as a name and count pair, then builds a
     * three-per-page header in style 2 so that counts get icons.
     */
    private static void buildListEntries() {
        listNav[0] = 0;
        Vector vec = new Vector();
        int i = 0;
        while (i < Game.collected.length) {
            if (Game.collected[i] > 0) {
                vec.addElement(GameData.collectionInfo[i][0]);
                vec.addElement("" + Game.collected[i]);
            }
            i++;
        }
        // Two vector elements per entry, so the row count is half the vector size.
        listEntries = new String[vec.size() / 2][2];
        int k = 0;
        while (k < listEntries.length) {
            listEntries[k][0] = (String) vec.elementAt(2 * k);
            listEntries[k][1] = (String) vec.elementAt(2 * k + 1);
            k++;
        }
        initNav(listNav, listEntries.length, 3, (byte)-1, (byte)2);
        nameScroll = 0;
    }
    
    /**
     * 8192 goes back to the main menu. Otherwise navigate moves the selection, and its return
     * value is not used here.
     */
    private static void updateListScroll() {
        if (InputState.isPressed(8192)) {
            pushMenu(0);
            listNav[0] = 0;
        }
        navigate(listNav);
    }
    
    private static void drawListScreen(Graphics g) {
        int[][] layout = getLayout(0xc00);
        drawBackground(g, 0xc00);
        drawCharPanel(g, Game.player, true);
        
        int[] tabPos = layout[0];
        drawSprite(g, 0x603, new int[] { 0, tabPos[1], tabPos[2], tabPos[3], tabPos[4] });
        MathUtil.drawText(g, Game.player.title, 
            layout[16][1] + layout[16][3] / 2, 
            layout[16][2] - (layout[16][4] - g.getFont().getHeight()) / 2, 
            Graphics.TOP | Graphics.HCENTER, 0xFFCF5C, 0x4A291E);
            
        // With nothing collected, only the header part of the screen is drawn.
        if (listEntries.length <= 0) return;
        
        drawListCursor(g);
        drawList(g, listNav, listEntries, 
            new int[][] {
                layout[8], layout[0x0A], layout[0x0C]
            }, 
            layout[0x0F], -1, -1, 0x902);
            
        g.setColor(0x7B583F);
        // The description is looked up by the full name string, including any text before the
        // first space.
        String detail = GameData.getDescription(listEntries[currentIndex(listNav)][0]);
        // Text starts one box height below its top and moves up by nameScroll, so it scrolls in
        // from below.
        int textWidth = MathUtil.drawWrappedText(g, detail, layout[14][4] - nameScroll, layout[14], Graphics.TOP | Graphics.HCENTER, 0xF8D18D, 0x4C260A, g.getFont());
        
        nameScroll += 2;
        // Restarts once the text has scrolled its full extent plus the box height and 5 pixels.
        if (nameScroll > textWidth + layout[14][4] + 5) {
            nameScroll = 0;
        }
    }
    
    /**
     * Resets the description scroll for the partner text.
     */
    private static void enterStatusScreen() {
        resetCursor();
        scrollPos = 0;
    }
    
    private static void updateStatusScreen() {
        if (InputState.isPressed(8192)) {
            pushMenu(0);
            scrollPos = 0;
        }
    }
    
    private static void drawStatusScreen(Graphics g) {
        int[][] layout = getLayout(0xD00);
        drawBackground(g, 0xD00);
        
        int[] infoBar = layout[0];
        drawSprite(g, 0x602, new int[] { 0, infoBar[1], infoBar[2], infoBar[3], infoBar[4] });
        
        Character partner;
        // classId 59 and 61 pick the first two names and descriptions, and any other id picks the
        // third. With no partner both stay empty.
        String roleName = (partner = Game.player.currentPet) == null ? "" : 
                (partner.classId == 59) ? "胖子" : 
                (partner.classId == 61) ? "尕娃" : "雪梨";
        String desc = partner == null ? "" : 
                (partner.classId == 59) ? partnerDescriptions[0] : 
                (partner.classId == 61) ? partnerDescriptions[1] : partnerDescriptions[2];
        
        MathUtil.drawText(g, roleName, 
            layout[10][1] + layout[10][3] / 2,
            layout[10][2] - (layout[10][4] - g.getFont().getHeight()) / 2, 
            Graphics.TOP | Graphics.HCENTER, 0xFFCF5C, 0x4A291E);
            
        // drawCharPanel and drawCharStats return at once when there is no partner, leaving those
        // boxes empty.
        drawCharPanel(g, Game.player.currentPet, true);
        int roleId = 0x1100 + portraitFrame;
        drawSprite(g, roleId, new int[] { 0, layout[8][1], layout[8][2], layout[8][3], layout[8][4] });
        if (++portraitFrame >= 11) {
            portraitFrame = 0;
        }
        
        g.setColor(0x7B583F);
        int totalHeight = MathUtil.drawWrappedText(g, desc, scrollPos, layout[9], 
            Graphics.TOP | Graphics.LEFT, 0xF8D18D, 0x513002, g.getFont());
            
        // Holding key 2 scrolls down while the text's bottom is still below the box; key 1 scrolls
        // back up to 0.
        if (InputState.held(2)) {
            if (totalHeight + scrollPos >= layout[9][4]) {
                scrollPos -= 5;
            }
        } else if (InputState.held(1) && scrollPos < 0) {
            scrollPos += 5;
        }
        
        // The thumb moves across layout[11] in proportion to the scroll. Example: extent 200, box
        // 100, scrollPos -50 and track 80 give 50 * 80 / 100 = 40 down. The test keeps the divisor
        // positive.
        if (totalHeight > layout[9][4]) {
            drawFrame(g, 0x902, 
                layout[11][1] + 5, 
                layout[11][2] - scrollPos * layout[11][4] / (totalHeight - layout[9][4]));
        }
        
        getLayout(7);
        g.setColor(0x121CA1);
        drawCharStats(g, Game.player.currentPet);
    }
    
    /**
     * Equipment popup, state 5, acting on the id under the grid cursor in the current tab: 0
     * equips, 1 asks to discard, 2 goes back. Message flags take over input until they are
     * cleared.
     */
    private static void updateEquipAction() {
        int[] idArr = currentIdList();
        int idx = navState[0];
        
        // The confirmation step: 20480 throws the item away and 8192 cancels.
        if (confirmDiscard) {
            boolean discarded = false;
            if (InputState.isPressed(20480)) {
                Game.player.throwEquip(idArr[idx]);
                discarded = true;
                confirmDiscard = false;
            } else if (InputState.isPressed(8192)) {
                confirmDiscard = false;
            }
            // After a discard, pushing state 2 reloads the lists without the item. The tab, index
            // and first visible row are saved and put back because re-entry resets navState.
            if (discarded) {
                showDesc = true;
                inDetail = true;
                inList = false;
                actionIndex = 0;
                scrollPos = 0;
                int savedTab = tabIndex;
                int savedIdx = navState[0];
                int savedPage = navState[5];
                pushMenu(2);
                tabIndex = savedTab;
                navState[0] = savedIdx;
                navState[5] = savedPage;
            }
            return;
        }
        
        if (cannotUnequip) {
            if (InputState.anyKeyPressed()) {
                cannotUnequip = false;
            }
            return;
        }
        if (levelTooLow) {
            if (InputState.anyKeyPressed()) {
                levelTooLow = false;
            }
            return;
        }
        
        // Keys 4 and 8 move left and right through the three actions with wrap-around.
        if (InputState.isPressed(4)) {
            actionIndex = (actionIndex == 0) ? 2 : --actionIndex;
        }
        if (InputState.isPressed(8)) {
            actionIndex = (actionIndex + 1) % 3;
        }
        
        if (InputState.isPressed(20480) || InputState.isPressed(8192)) {
            if (InputState.isPressed(20480)) {
                GameData item = (GameData)Game.player.equips.get(String.valueOf(idArr[idx]));
                switch (actionIndex) {
                    case 0: 
                        // While the player is diving, equipping a kind 4 item is refused with the
                        // cannotUnequip message.
                        if (Game.player.diving && item.attrs[33] == 4) {
                            cannotUnequip = true;
                            return;
                        }
                        // A false result from equipItem shows the level message and keeps the
                        // popup open.
                        if (!Game.player.equipItem(idArr[idx])) {
                            levelTooLow = true;
                            return;
                        }
                        break;
                    case 1:
                        // While diving, the id worn in stats[45] cannot be discarded.
                        if (Game.player.diving && idArr[idx] == Game.player.stats[45]) {
                            cannotUnequip = true;
                            return;
                        }
                        // Discarding only arms the confirmation; the work happens on the next
                        // 20480 press.
                        confirmDiscard = true;
                        return;
                }
            }
            // Back, or a finished equip, closes the popup by re-entering state 2 in grid mode with
            // the cursor restored, so the lists reflect the change.
            showDesc = true;
            inDetail = true;
            inList = false;
            actionIndex = 0;
            scrollPos = 0;
            int savedTab = tabIndex;
            int savedIdx = navState[0];
            int savedPage = navState[5];
            pushMenu(2);
            tabIndex = savedTab;
            navState[0] = savedIdx;
            navState[5] = savedPage;
        }
    }
    
    /**
     * Fills the fixed popup area at (35, 70), 173 by 195 pixels, before the popup art.
     */
    private static void drawPanelBg(Graphics g, int color) {
        g.setColor(color);
        g.fillRect(35, 70, 173, 195);
    }
    
    /**
     * Draws the item's name in its quality colours, its scrollable info text and the three
     * actions, with the selection highlighted.
     */
    private static void drawEquipAction(Graphics g) {
        drawPanelBg(g, 0);
        int[][] layout = getLayout(0xA00);
        drawBackground(g, 0xA00);
        g.setColor(0xFFFFFF);
        
        int idx = navState[0];
        int[] idArr = currentIdList();
        GameData item = (GameData)Game.player.equips.get(String.valueOf(idArr[idx]));
        
        // attrs[12] picks a pair of quality colours: element 2n is the text colour and element 2n
        // + 1 the outline.
        MathUtil.drawText(g, "<" + item.name + ">", 
            layout[4][1] + layout[4][3] / 2, layout[4][2], 
            Graphics.TOP | Graphics.HCENTER, 
            GameData.qualityColors[item.attrs[12] * 2], GameData.qualityColors[item.attrs[12] * 2 + 1]);
            
        int totalHeight = MathUtil.drawWrappedText(g, item.getInfo(), scrollPos, layout[0], 
            Graphics.TOP | Graphics.LEFT, 0xBCA161, -1, g.getFont());
        // Scroll limit, taken as the returned extent less twice layout[0][1] and less 50.
        // Scrolling down stops once scrollPos reaches its negative.
        int maxDist = totalHeight - (layout[0][1] + layout[0][1]) - 50;
        
        if (InputState.held(2)) {
            if (scrollPos > -maxDist) {
                scrollPos -= 5;
            }
        } else if (InputState.held(1) && scrollPos < 0) {
            scrollPos += 5;
        }
        
        if (totalHeight >= layout[0][4]) {
            g.drawRect(192, 138, 9, 82);
            drawSprite(g, 0x902, new int[] {
                0, layout[5][1] - 26, 
                layout[5][2] - layout[5][4] / 2 - scrollPos * layout[5][4] / maxDist + 20,
                layout[3][3], layout[3][4]
            });
        }
        
        // The cursor moves 54 pixels right per action index.
        drawSprite(g, 0xA01, new int[] {
            0, layout[1][1] + actionIndex * 54, layout[1][2], 
            layout[1][3], layout[1][4]
        });
        
        // All three labels are drawn in the dim colour first, then the selected one is drawn again
        // on top in the highlight colour.
        MathUtil.drawText(g, equipActions[0], layout[1][1] + layout[1][3] / 2, 
            layout[1][2] + (layout[1][4] - g.getFont().getHeight()) / 2, 
            Graphics.TOP | Graphics.HCENTER, 0x8B7564, 0x4A291E);
        MathUtil.drawText(g, equipActions[1], layout[2][1] + layout[1][3] / 2, 
            layout[2][2] + (layout[2][4] - g.getFont().getHeight()) / 2, 
            Graphics.TOP | Graphics.HCENTER, 0x8B7564, 0x4A291E);
        MathUtil.drawText(g, equipActions[2], layout[3][1] + layout[1][3] / 2, 
            layout[3][2] + (layout[3][4] - g.getFont().getHeight()) / 2, 
            Graphics.TOP | Graphics.HCENTER, 0x8B7564, 0x4A291E);
            
        switch (actionIndex) {
            case 0:
                MathUtil.drawText(g, equipActions[0], layout[1][1] + layout[1][3] / 2, layout[1][2] + (layout[1][4] - g.getFont().getHeight()) / 2, 
                    Graphics.TOP | Graphics.HCENTER, 0xEFF70E, 0x4A291E);
                break;
            case 1:
                MathUtil.drawText(g, equipActions[1], layout[2][1] + layout[1][3] / 2, layout[2][2] + (layout[2][4] - g.getFont().getHeight()) / 2, 
                    Graphics.TOP | Graphics.HCENTER, 0xEFF70E, 0x4A291E);
                break;
            case 2:
                MathUtil.drawText(g, equipActions[2], layout[3][1] + layout[1][3] / 2, layout[3][2] + (layout[3][4] - g.getFont().getHeight()) / 2, 
                    Graphics.TOP | Graphics.HCENTER, 0xEFF70E, 0x4A291E);
                break;
        }
        
        if (confirmDiscard) {
            drawDialog(g, "确定丢弃？", "确定", "取消", 0xEDA631, 0x4C260A);
        }
        if (cannotUnequip) {
            drawDialog(g, "不能卸下潜水套件!", "", "", 0xEDA631, 0x4C260A);
        }
        if (levelTooLow) {
            drawDialog(g, "等级不够！", "", "", 0xEDA631, 0x4C260A);
        }
    }
    
    /**
     * Item-use popup, state 7. Only potions (type 0) have actions: tab 0 uses the item on the
     * player and tab 1 on the partner. Any 20480 or 8192 press closes the popup, except when the
     * partner is missing.
     */
    private static void updateItemUse() {
        if (noCompanion) {
            if (InputState.anyKeyPressed()) {
                noCompanion = false;
            }
            return;
        }
        
        int itemIdx = navState[0];
        int type = getGoodsType(itemIdx);
        int realIdx = 0;
        // realIdx is the pouch index that the bag slot holds.
        if (type >= 0) {
            realIdx = bagSlots[itemIdx];
        }
        if (InputState.isPressed(4)) {
            tabIndex = (tabIndex == 0) ? 2 : --tabIndex;
        }
        if (InputState.isPressed(8)) {
            tabIndex = (tabIndex + 1) % 3;
        }
        if (InputState.isPressed(20480) || InputState.isPressed(8192)) {
            if (InputState.isPressed(20480) && type == 0) {
                switch (tabIndex) {
                    case 0:
                        Game.player.useItem(realIdx);
                        break;
                    case 1:
                        // With no partner, the message is shown and the popup stays open.
                        if (Game.player.currentPet != null) {
                            Game.player.currentPet.useItem(realIdx);
                        } else {
                            noCompanion = true;
                            return;
                        }
                        break;
                }
            }
            // Closing pushes state 1 again, which rebuilds bagSlots with the new counts. An item
            // that runs out drops from the list, so the restored index may then show the next
            // item.
            showDesc = true;
            scrollPos = 0;
            scrollOffset = 0;
            tickCounter = 0;
            inDetail = false;
            inList = true;
            // tabIndex is cleared before it is saved, so the next popup starts on its first
            // action.
            tabIndex = 0;
            int savedTab = tabIndex;
            int savedIdx = navState[0];
            int savedPage = navState[5];
            pushMenu(1);
            tabIndex = savedTab;
            navState[0] = savedIdx;
            navState[5] = savedPage;
        }
    }
    
    /**
     * Potions get three actions with a cursor; gems and quest items get only a back entry on a
     * different background. The title and scrollable text come from the pouch the item is in, with
     * its count.
     */
    private static void drawItemUse(Graphics g) {
        drawPanelBg(g, 0);
        int[][] layout = getLayout(0xA00);
        g.setColor(0xBCA161);
        
        int type = getGoodsType(navState[0]);
        int realIdx = bagSlots[navState[0]];
        
        if (type == 0) {
            drawBackground(g, 0xA00);
            MathUtil.drawText(g, useActions[0], layout[1][1] + layout[1][3] / 2, 
                layout[1][2] + (layout[1][4] - g.getFont().getHeight()) / 2, 
                Graphics.TOP | Graphics.HCENTER, 0x8B7564, 0x4A291E);
            MathUtil.drawText(g, useActions[1], layout[2][1] + layout[1][3] / 2, 
                layout[2][2] + (layout[2][4] - g.getFont().getHeight()) / 2, 
                Graphics.TOP | Graphics.HCENTER, 0x8B7564, 0x4A291E);
            MathUtil.drawText(g, useActions[2], layout[3][1] + layout[1][3] / 2, 
                layout[3][2] + (layout[3][4] - g.getFont().getHeight()) / 2, 
                Graphics.TOP | Graphics.HCENTER, 0x8B7564, 0x4A291E);
            drawSprite(g, 0xA01, new int[] {
                0, layout[1][1] + tabIndex * 54, layout[1][2], 
                layout[1][3], layout[1][4]
            });
            MathUtil.drawText(g, useActions[tabIndex], layout[tabIndex + 1][1] + layout[1][3] / 2, 
                layout[tabIndex + 1][2] + (layout[tabIndex + 1][4] - g.getFont().getHeight()) / 2, 
                Graphics.TOP | Graphics.HCENTER, 0xEFF70E, 0x4A291E);
        } else if (type == 1 || type == 2) {
            drawBackground(g, 0x1800);
            drawSprite(g, 0xA01, new int[] {
                0, layout[1][1], layout[1][2], 
                layout[1][3], layout[1][4]
            });
            MathUtil.drawText(g, backActions[0], layout[1][1] + layout[1][3] / 2, 
                layout[1][2] + (layout[1][4] - g.getFont().getHeight()) / 2, 
                Graphics.TOP | Graphics.HCENTER, 0xEFF70E, 0x4A291E);
        }
        
        String title = "";
        String desc = "";
        if (type == 0) {
            title = GameData.POUCH_ITEMS[realIdx][0];
            // The text appends the count held in that pouch.
            desc = GameData.POUCH_ITEMS[realIdx][1] + "&数量:" + Game.player.pouch[realIdx];
        } else if (type == 1) {
            title = GameData.KEY_ITEMS[realIdx][0];
            desc = GameData.KEY_ITEMS[realIdx][1] + "数量:" + Game.player.pouch2[realIdx];
        } else if (type == 2) {
            title = GameData.SACK_ITEMS[realIdx][0];
            desc = GameData.SACK_ITEMS[realIdx][1] + "&数量:" + Game.player.pouch3[realIdx];
        }
        
        MathUtil.drawText(g, "<" + title + ">", layout[4][1] + layout[4][3] / 2, 
            layout[4][2], Graphics.TOP | Graphics.HCENTER, 
            GameData.qualityColors[0], GameData.qualityColors[1]);
            
        int totalHeight = MathUtil.drawWrappedText(g, desc, scrollPos, layout[0], 
            Graphics.TOP | Graphics.LEFT, 0xBCA161, -1, g.getFont());
        int maxDist = totalHeight - (layout[0][1] + layout[0][1]) - 50;
        
        if (InputState.held(2)) {
            if (scrollPos > -maxDist) {
                scrollPos -= 5;
            }
        } else if (InputState.held(1) && scrollPos < 0) {
            scrollPos += 5;
        }
        
        // The scroll bar appears once the text fills the box. Its thumb follows the same maxDist
        // ratio as the equipment popup.
        if (totalHeight >= layout[0][4]) {
            g.setColor(0xFFFFFF);
            g.drawRect(192, 138, 9, 82);
            drawSprite(g, 0x902, new int[] {
                0, layout[5][1] - 5, 
                layout[5][2] - layout[5][4] / 2 - scrollPos * layout[5][4] / maxDist - 2,
                layout[5][3], layout[5][4]
            });
        }
        
        if (noCompanion) {
            drawDialog(g, "现在没有同伴!", "", "", 0xEDA631, 0x4C260A);
        }
    }
    
    /**
     * Preselects the entry that matches the current sound setting.
     */
    private static void enterSettings() {
        if (Game.soundOn) {
            menuSelection = 0;
        } else {
            menuSelection = 1;
        }
    }
    
    /**
     * Keys 4 and 8 toggle between the two entries. 20480 applies the choice and 8192 leaves it
     * unchanged; both return to the main menu and reset menuSelection for the shop.
     */
    private static void updateSettings() {
        if (InputState.isPressed(4)) {
            menuSelection = (menuSelection == 0) ? 1 : --menuSelection;
        }
        if (InputState.isPressed(8)) {
            menuSelection = (menuSelection + 1) % 2;
        }
        if (InputState.isPressed(8192) || InputState.isPressed(20480)) {
            if (InputState.isPressed(20480)) {
                switch (menuSelection) {
                    case 0:
                        Game.soundOn = true;
                        break;
                    case 1:
                        Game.soundOn = false;
                        break;
                }
            }
            pushMenu(0);
            menuSelection = 0;
        }
    }
    
    /**
     * Draws the sound toggle, plus chapter, level, partner and play-time lines spaced 17 pixels
     * apart below layout[9].
     */
    private static void drawSettings(Graphics g) {
        int[][] layout = getLayout(0x1000);
        drawBackground(g, 0x1000);
        drawCharPanel(g, Game.player, true);
        
        MathUtil.drawText(g, Game.player.title, layout[10][1] + layout[10][3] / 2, 
            layout[10][2] - (layout[10][4] - g.getFont().getHeight()) / 2, 
            Graphics.TOP | Graphics.HCENTER, 0xFFCF5C, 0x4A291E);
            
        // The cursor moves 90 pixels per entry, from layout[7] to layout[8].
        drawSprite(g, 0xA01, new int[] {
            0, layout[7][1] + menuSelection * 90, layout[7][2], 
            layout[7][3], layout[7][4]
        });
        
        MathUtil.drawText(g, openCloseLabels[0], layout[7][1] + layout[7][3] / 2, 
            layout[7][2] - (layout[7][4] - g.getFont().getHeight()) / 2 - 2, 
            Graphics.TOP | Graphics.HCENTER, 0x8B7564, 0x4A291E);
        MathUtil.drawText(g, openCloseLabels[1], layout[8][1] + layout[8][3] / 2, 
            layout[8][2] - (layout[8][4] - g.getFont().getHeight()) / 2 - 2, 
            Graphics.TOP | Graphics.HCENTER, 0x8B7564, 0x4A291E);
            
        switch (menuSelection) {
            case 0:
                MathUtil.drawText(g, openCloseLabels[0], layout[7][1] + layout[7][3] / 2, 
                    layout[7][2] - (layout[7][4] - g.getFont().getHeight()) / 2 - 2, 
                    Graphics.TOP | Graphics.HCENTER, 0xEFF70E, 0x4A291E);
                break;
            case 1:
                MathUtil.drawText(g, openCloseLabels[1], layout[8][1] + layout[8][3] / 2, 
                    layout[8][2] - (layout[8][4] - g.getFont().getHeight()) / 2 - 2, 
                    Graphics.TOP | Graphics.HCENTER, 0xEFF70E, 0x4A291E);
                break;
        }
        
        // Chapter name by Game.coinCount; level from stats[4]; partner title, or empty when there
        // is none.
        MathUtil.drawText(g, statLabels[0] + NameLookup.getLevelName(Game.coinCount), 
            layout[9][1], layout[9][2] - (layout[9][4] - g.getFont().getHeight()) / 2 + 30, 
            Graphics.LEFT | Graphics.TOP, 0xFFCF5C, 0x4A291E);
            
        MathUtil.drawText(g, statLabels[1] + Game.player.stats[4] + " 级", 
            layout[9][1], layout[9][2] - (layout[9][4] - g.getFont().getHeight()) / 2 + 47, 
            Graphics.LEFT | Graphics.TOP, 0xFFCF5C, 0x4A291E);
            
        MathUtil.drawText(g, statLabels[2] + ((Game.player.currentPet != null) ? Game.player.currentPet.title : ""), 
            layout[9][1], layout[9][2] - (layout[9][4] - g.getFont().getHeight()) / 2 + 64, 
            Graphics.LEFT | Graphics.TOP, 0xFFCF5C, 0x4A291E);
            
        // Game.lastTime is in milliseconds. For example, 5,430,000 ms shows 1 hour and 30 minutes.
        long hours = Game.lastTime / 3600000L;
        long minutes = Game.lastTime % 3600000L / 60000L;
        MathUtil.drawText(g, statLabels[3] + hours + "小时 " + minutes + " 分钟", 
            layout[9][1], layout[9][2] - (layout[9][4] - g.getFont().getHeight()) / 2 + 81, 
            Graphics.LEFT | Graphics.TOP, 0xFFCF5C, 0x4A291E);
    }
    
    /**
     * The box covers slotCount * 3 = 156 items, matching the 156-entry equipment list that the
     * sell side builds.
     */
    private static void enterShopScreen() {
        initScrollBox(navState, slotCount * 3, 4, 4);
        int[][] layout = getLayout(6);
        for (int i = 0; i < 16; i++) {
            cellRects[i] = layout[i];
        }
        refreshShopList();
    }
    
    /**
     * Rebuilds the list for the current side and tab. Buying asks GameData for the shop's goods;
     * selling lists all owned equipment ids, or owned potions followed by owned gems.
     */
    private static void refreshShopList() {
        if (menuSelection == 0) {
            if (goodsTab == TAB_EQUIPMENT) {
                shopEquipment = GameData.getShopEquipment(shopId);
            } else if (goodsTab == TAB_POTION) {
                shopPotions = GameData.getShopGoods(shopId);
            } else if (goodsTab == TAB_GEM) {
                shopGems = GameData.getShopGoods(shopId);
            }
        } else if (menuSelection == 1) {
            if (goodsTab == TAB_EQUIPMENT) {
                int idx = 0;
                // Replaces the shared weaponIds array, so the equipment screen later fills this
                // 156-entry array.
                weaponIds = new int[156];
                // Ids come in Hashtable enumeration order, which has no fixed sort.
                Enumeration keys = Game.player.equips.keys();
                while (keys.hasMoreElements()) {
                    String key = (String) keys.nextElement();
                    weaponIds[idx++] = Integer.parseInt(key);
                }
                int i = idx;
                while (i < weaponIds.length) {
                    weaponIds[i] = -1;
                    i++;
                }
            } else {
                // Same fill as buildBagSlots without quest items; weaponCount keeps its value from
                // the last bag build.
                int idx = 0;
                gemCount = 0;
                potionCount = 0;
                int i = 0;
                while (i < Game.player.pouch.length) {
                    if (Game.player.pouch[i] > 0) {
                        bagSlots[idx++] = i;
                        potionCount++;
                    }
                    i++;
                }
                i = 0;
                while (i < Game.player.pouch2.length) {
                    if (Game.player.pouch2[i] > 0) {
                        bagSlots[idx++] = i;
                        gemCount++;
                    }
                    i++;
                }
                i = idx;
                while (i < bagSlots.length) {
                    bagSlots[i] = -1;
                    i++;
                }
            }
        }
    }
    
    /**
     * Must be called before state 8 is entered, because enterShopScreen reads shopId and goodsTab
     * to build the list.
     */
    public static void selectShop(int id) {
        shopId = id;
        setTab(GameData.groupTabs[id]);
    }
    
    private static void setTab(int tabId) {
        goodsTab = tabId;
    }
    
    /**
     * Keys 4 and 8 toggle buy and sell, restart the marquee and reload the list for the new side.
     */
    private static void updateShopTabs() {
        if (InputState.isPressed(4)) {
            menuSelection = (menuSelection == 0) ? 1 : --menuSelection;
            scrollOffset = 0;
            refreshShopList();
        }
        if (InputState.isPressed(8)) {
            menuSelection = (menuSelection + 1) % 2;
            scrollOffset = 0;
            refreshShopList();
        }
    }
    
    /**
     * In tab mode, 8192 leaves the shop through Game.setState(13) and a scene play. In grid mode
     * it pushes state 8 again, which resets the grid, and returns to tab mode.
     */
    private static void updateShopScreen() {
        if (InputState.isPressed(8192) && !inDetailMode) {
            menuSelection = 0;
            scrollOffset = 0;
            tickCounter = 0;
            Game.setState(13);
            SceneManager.play(Game.coinCount + 1, -1);
        }
        // Each test reads inDetailMode before the other changes it, so one press runs only one of
        // the two branches.
        if (InputState.isPressed(8192) && inDetailMode) {
            scrollOffset = 0;
            tickCounter = 0;
            inDetailMode = false;
            inShopTabs = true;
            pushMenu(8);
        }
        if (inShopTabs) {
            updateShopTabs();
        }
        if (inDetailMode) {
            updateShopGrid();
        }
        // This runs after updateShopGrid on the same press. A press that opened a buy or sell
        // popup therefore still leaves the shop in grid mode for when the popup returns.
        if (InputState.isPressed(20480)) {
            inDetailMode = true;
            inShopTabs = false;
            scrollOffset = 0;
        }
    }
    
    /**
     * Draws the buy/sell selector, the money in stats[9], the price and marquee for the grid cell,
     * and the grid. Sell prices are halved.
     */
    private static void drawShopScreen(Graphics g) {
        int[][] layout = getLayout(0x1200);
        drawBackground(g, 0x1200);
        drawCharPanel(g, Game.player, false);
        MathUtil.drawText(g, "店主", layout[13][1] + layout[13][3] / 2, 
            layout[13][2] - (layout[13][4] - g.getFont().getHeight()) / 2 - 5, 
            Graphics.TOP | Graphics.HCENTER, 0xFFCF5C, 0x4A291E);
            
        // The selector moves 60 pixels from buy to sell.
        drawSprite(g, 0xA01, new int[] {
            0, layout[8][1] + menuSelection * 60, layout[8][2], 
            layout[8][3], layout[8][4]
        });
        
        MathUtil.drawText(g, buyLabels[0], layout[8][1] + layout[8][3] / 2, 
            layout[8][2] - (layout[8][4] - g.getFont().getHeight()) / 2, 
            Graphics.TOP | Graphics.HCENTER, 0x8B7564, 0x4A291E);
        MathUtil.drawText(g, buyLabels[1], layout[9][1] + layout[9][3] / 2, 
            layout[9][2] - (layout[9][4] - g.getFont().getHeight()) / 2, 
            Graphics.TOP | Graphics.HCENTER, 0x8B7564, 0x4A291E);
            
        switch (menuSelection) {
            case 0:
                MathUtil.drawText(g, buyLabels[0], layout[8][1] + layout[8][3] / 2, 
                    layout[8][2] - (layout[8][4] - g.getFont().getHeight()) / 2, 
                    Graphics.TOP | Graphics.HCENTER, 0xEFF70E, 0x4A291E);
                break;
            case 1:
                MathUtil.drawText(g, buyLabels[1], layout[9][1] + layout[9][3] / 2, 
                    layout[9][2] - (layout[9][4] - g.getFont().getHeight()) / 2, 
                    Graphics.TOP | Graphics.HCENTER, 0xEFF70E, 0x4A291E);
                break;
        }
        
        g.setColor(0x4A2417);
        MathUtil.drawText(g, Game.player.stats[9] + "", layout[12][1] + layout[12][3] / 2, 
            layout[12][2] - (layout[12][4] - g.getFont().getHeight()) / 2, 
            Graphics.TOP | Graphics.HCENTER, 0xFFCF5C, 0x4A291E);
            
        int idx = navState[0];
        int price = 0;
        String desc = "";
        GameData item;
        switch (menuSelection) {
            case 0:
                drawTopRow(g);
                if (inDetailMode) {
                    if (goodsTab == TAB_EQUIPMENT) {
                        // A cell past the end of the buy list shows price 0 and no text.
                        if (idx < shopEquipment.length) {
                            price = shopEquipment[idx].attrs[7];
                            desc = shopEquipment[idx].name + "，" + GameData.typeNames[shopEquipment[idx].attrs[32]];
                        }
                    } else if (goodsTab == TAB_POTION) {
                        if (idx < shopPotions.length) {
                            price = GameData.potionPrices[shopPotions[idx]];
                            desc = GameData.potionSummaries[shopPotions[idx]];
                        }
                    } else if (goodsTab == TAB_GEM) {
                        if (idx < shopGems.length) {
                            price = GameData.gemData[shopGems[idx]][4];
                            desc = GameData.gemSummaries[shopGems[idx]];
                        }
                    }
                }
                break;
            case 1:
                drawScrollBar(g);
                if (inDetailMode) {
                    int type;
                    if (goodsTab == TAB_EQUIPMENT) {
                        if (weaponIds[idx] >= 0) {
                            item = (GameData)Game.player.equips.get(String.valueOf(weaponIds[idx]));
                            price = item.attrs[7];
                            // Marked as worn when the id is one of the three worn ids, stats[43]
                            // to stats[45].
                            int isEquipped = ((weaponIds[idx] == Game.player.stats[43] || weaponIds[idx] == Game.player.stats[44] || weaponIds[idx] == Game.player.stats[45]) ? 1 : 0);
                            desc = (isEquipped != 0 ? "（已装备）" : "") + item.name + ((item.attrs[35] > 0) ? ("+" + item.attrs[35]) : "") + "," + GameData.typeNames[item.attrs[32]];
                        }
                    } else if ((goodsTab == TAB_POTION || goodsTab == TAB_GEM) && (type = getGoodsType(idx)) >= 0) {
                        int realIdx = bagSlots[idx];
                        if (type == 0) {
                            price = GameData.potionPrices[realIdx];
                            desc = GameData.potionSummaries[realIdx];
                        } else if (type == 1) {
                            price = GameData.gemData[realIdx][4];
                            desc = GameData.gemSummaries[realIdx];
                        }
                    }
                }
                // Integer halving for the sell price, so 75 shows as 37.
                price /= 2;
                break;
        }
        
        MathUtil.drawText(g, "" + price, layout[10][1] + layout[10][3] / 2, 
            layout[10][2] - (layout[10][4] - g.getFont().getHeight()) / 2, 
            Graphics.TOP | Graphics.HCENTER, 0xFFCF5C, 0x4A291E);
            
        if (showDesc) {
            scrollOffset += 5;
            // The marquee restarts after moving 240 pixels plus the text width.
            if (scrollOffset > 240 + desc.length() * FontHolder.charWidth) {
                scrollOffset = 0;
            }
            MathUtil.drawText(g, desc, 240 - scrollOffset, 
                layout[7][2], Graphics.LEFT | Graphics.TOP, 
                0xFFCF5C, 0x4A291E);
        }
        
        int[][] gridLayouts = getLayout(8);
        drawItemGrid(g, navState, gridLayouts);
        
        if (inDetailMode) {
            drawCursorPanel(g);
        }
    }
    
    /**
     * Same grid setup as the bag, over gem slots, and restarts the inlay effect animation.
     */
    private static void enterInlayScreen() {
        initScrollBox(navState, slotCount, 4, 4);
        int[][] layout = getLayout(6);
        for (int i = 0; i < 16; i++) {
            cellRects[i] = layout[i];
        }
        blinkCounter = 0;
        buildGemSlots();
    }
    
    private static void buildGemSlots() {
        int idx = 0;
        int i = 0;
        while (i < Game.player.pouch2.length) {
            if (Game.player.pouch2[i] > 0) {
                gemSlots[idx++] = i;
            }
            i++;
        }
        i = idx;
        while (i < gemSlots.length) {
            gemSlots[i] = -1;
            i++;
        }
    }
    
    /**
     * 8192 in tab mode leaves through Game.setState(13). In grid mode it pushes state 11 again,
     * which rebuilds the gem list, and returns to tab mode. 20480 in tab mode enters grid mode.
     */
    private static void updateInlayScreen() {
        if (InputState.isPressed(8192) && !inDetail) {
            tabIndex = 0;
            slotAnimFrame = 0;
            Game.setState(13);
            SceneManager.play(Game.coinCount + 1, -1);
        }
        // Grid mode moves over gems and can open the inlay popup; tab mode picks which worn item
        // receives the gem.
        if (inDetail) {
            updateInlayGrid();
        } else if (inList) {
            updateCursorTabs();
        }
        if (InputState.isPressed(20480)) {
            inDetail = true;
            inList = false;
            scrollPos = 0;
            InputState.reset();
        } else if (InputState.isPressed(8192) && inDetail) {
            pushMenu(11);
            inDetail = false;
            inList = true;
            scrollOffset = 0;
            tickCounter = 0;
            slotAnimFrame = 0;
        }
    }
    
    /**
     * Draws the worn item of the current tab, the gem grid, and, after a gem is applied, a
     * ten-frame effect of sprite 0, state 0x15.
     */
    private static void drawInlayScreen(Graphics g) {
        int[][] layout = getLayout(0x1400);
        drawBackground(g, 0x1400);
        drawCharPanel(g, Game.player, false);
        drawMenuPanelTop(g);
        drawEquippedItem(g);
        
        if (flashing) {
            int[] effectPos = layout[9];
            drawSprite(g, 0x1500 + blinkCounter, new int[] { 0, effectPos[1], effectPos[2], effectPos[3], effectPos[4] });
            if (blinkCounter == 9) blinkCounter = 0;
            blinkCounter++;
        }
        // flashCounter is reset to 0 when a gem is applied, so the effect is drawn on ten paints,
        // counter values 0 to 9, before it stops.
        if (flashCounter++ >= 9) {
            flashing = false;
        }
        
        int[][] gridLayouts = getLayout(8);
        drawItemGrid(g, navState, gridLayouts);
        
        if (inDetail) drawCursorPanel(g);
        if (inList) drawTabCursor(g);
        
        if (inDetail) {
            int idx = navState[0];
            // An empty gem cell shows no marquee.
            if (gemSlots[idx] < 0) return;
            
            // The marquee waits 21 paints before it moves.
            if (tickCounter++ > 20) {
                scrollOffset += 5;
                MathUtil.drawText(g, GameData.gemSummaries[gemSlots[idx]], 240 - scrollOffset, 130, 
                    Graphics.LEFT | Graphics.TOP, 0xFFCF5C, 0x4A291E);
                if (scrollOffset > 240 + GameData.gemSummaries[gemSlots[idx]].length() * FontHolder.charWidth) {
                    scrollOffset = 0;
                }
            }
        }
    }
    
    /**
     * Inlay popup, state 12: 0 applies the gem under the cursor to the item worn in the current
     * tab, and 1 goes back.
     */
    private static void updateInlayAction() {
        if (showNoEquipHint) {
            if (InputState.anyKeyPressed()) {
                showNoEquipHint = false;
            }
            return;
        }
        
        if (InputState.isPressed(4)) {
            actionSel = (actionSel == 0) ? 1 : --actionSel;
        }
        if (InputState.isPressed(8)) {
            actionSel = (actionSel + 1) % 2;
        }
        if (InputState.isPressed(20480) || InputState.isPressed(8192)) {
            if (InputState.isPressed(20480)) {
                switch (actionSel) {
                    case 0:
                        boolean replace = false;
                        String itemId = "";
                        int idx = navState[0];
                        // stats[43], [44] and [45] hold the worn ids for tabs 0, 1 and 2; a value
                        // below 0 means that slot is empty.
                        if (tabIndex == 0) {
                            if (replace = (Game.player.stats[43] >= 0)) {
                                itemId = String.valueOf(Game.player.stats[43]);
                            }
                        } else if (tabIndex == 1) {
                            if (replace = (Game.player.stats[44] >= 0)) {
                                itemId = String.valueOf(Game.player.stats[44]);
                            }
                        } else if (tabIndex == 2) {
                            if (replace = (Game.player.stats[45] >= 0)) {
                                itemId = String.valueOf(Game.player.stats[45]);
                            }
                        }
                        // Applying a gem costs one from pouch2, and the effect is switched on for
                        // drawInlayScreen.
                        if (replace) {
                            Game.player.enchant((GameData) Game.player.equips.get(itemId), gemSlots[idx]);
                            flashing = true;
                            Game.player.pouch2[gemSlots[idx]]--;
                        } else {
                            showNoEquipHint = true;
                            flashing = false;
                            return;
                        }
                        break;
                    default:
                        break;
                }
            }
            // Re-entering state 11 rebuilds gemSlots, so a gem whose count reaches 0 leaves the
            // grid. The cursor index and page are put back afterwards.
            int savedIdx = navState[0];
            int savedPage = navState[5];
            pushMenu(11);
            navState[0] = savedIdx;
            navState[5] = savedPage;
            showDesc = true;
            inDetail = true;
            inList = false;
            // Restarts the ten-paint effect count for drawInlayScreen.
            flashCounter = 0;
            scrollOffset = 0;
            tickCounter = 0;
            slotAnimFrame = 0;
            actionSel = 0;
            scrollPos = 0;
        }
    }
    
    /**
     * Shows the selected gem's title, its scrollable text with the pouch2 count, and the two
     * actions, 60 pixels apart.
     */
    private static void drawInlayAction(Graphics g) {
        drawPanelBg(g, 0);
        int idx = navState[0];
        int[][] layout = getLayout(0x1300);
        drawBackground(g, 0x1300);
        
        g.setColor(0xEFF70E);
        String title = GameData.KEY_ITEMS[gemSlots[idx]][0];
        String desc = GameData.KEY_ITEMS[gemSlots[idx]][1] + "数量" + Game.player.pouch2[gemSlots[idx]];
        MathUtil.drawText(g, "<" + title + ">", layout[0][1] + layout[0][3] / 2, 
            layout[0][2], Graphics.TOP | Graphics.HCENTER, 
            GameData.qualityColors[0], GameData.qualityColors[1]);
            
        int totalHeight = MathUtil.drawWrappedText(g, desc, scrollPos, layout[1], 
            Graphics.TOP | Graphics.LEFT, 0xBCA161, -1, g.getFont());
            
        if (InputState.held(2)) {
            if (totalHeight + scrollPos >= layout[1][4]) {
                scrollPos -= 5;
            }
        } else if (InputState.held(1) && scrollPos < 0) {
            scrollPos += 5;
        }
        
        if (totalHeight > layout[1][4]) {
            g.setColor(0xFFFFFF);
            g.drawRect(layout[4][1], layout[4][2] - 5, layout[4][3], layout[4][4] + 10);
            // The thumb moves in proportion to scrollPos over the extent beyond the box. The test
            // above keeps the divisor positive.
            drawFrame(g, 0x902, layout[4][1] + 5, 
                layout[4][2] - scrollPos * layout[4][4] / (totalHeight - layout[1][4]));
        }
        
        drawSprite(g, 0xA01, new int[] {
            0, layout[2][1] + actionSel * 60, layout[2][2], 
            layout[2][3], layout[2][4]
        });
        
        MathUtil.drawText(g, upgradeLabels[0], layout[2][1] + layout[2][3] / 2, 
            layout[2][2] + (layout[2][4] - g.getFont().getHeight()) / 2, 
            Graphics.TOP | Graphics.HCENTER, 0x8B7564, 0x4A291E);
        MathUtil.drawText(g, upgradeLabels[1], layout[3][1] + layout[3][3] / 2, 
            layout[3][2] + (layout[3][4] - g.getFont().getHeight()) / 2, 
            Graphics.TOP | Graphics.HCENTER, 0x8B7564, 0x4A291E);
            
        switch (actionSel) {
            case 0:
                MathUtil.drawText(g, upgradeLabels[0], layout[2][1] + layout[2][3] / 2, layout[2][2] + (layout[2][4] - g.getFont().getHeight()) / 2, 
                    Graphics.TOP | Graphics.HCENTER, 0xEFF70E, 0x4A291E);
                break;
            case 1:
                MathUtil.drawText(g, upgradeLabels[1], layout[3][1] + layout[3][3] / 2, layout[3][2] + (layout[3][4] - g.getFont().getHeight()) / 2, 
                    Graphics.TOP | Graphics.HCENTER, 0xEFF70E, 0x4A291E);
                break;
        }
        
        // The hint text is picked by the tab that had nothing worn.
        if (showNoEquipHint) {
            drawDialog(g, noEquipHints[tabIndex], null, null, 0xEDA631, 0x4C260A);
        }
    }
    
    /**
     * Buy popup, state 9. The price is looked up each tick for the cell under the cursor. Action 0
     * buys after the money and space checks, and any 20480 or 8192 press otherwise returns to the
     * shop grid.
     */
    private static void updateBuyConfirm() {
        if (notEnoughMoney) {
            if (InputState.anyKeyPressed()) {
                notEnoughMoney = false;
            }
            return;
        }
        if (bagFull) {
            if (InputState.anyKeyPressed()) {
                bagFull = false;
            }
            return;
        }
        if (InputState.isPressed(4)) {
            actionSel = (actionSel == 0) ? 1 : --actionSel;
        }
        if (InputState.isPressed(8)) {
            actionSel = (actionSel + 1) % 2;
        }
        
        // The popup is only opened for a cell inside the buy list (see updateShopGrid), so the 0
        // fallback is for cells past the end.
        int idx = navState[0];
        int price = 0;
        if (goodsTab == TAB_EQUIPMENT) {
            if (idx < shopEquipment.length) {
                price = shopEquipment[idx].attrs[7];
            }
        } else if (goodsTab == TAB_POTION) {
            if (idx < shopPotions.length) {
                price = GameData.potionPrices[shopPotions[idx]];
            }
        } else if (goodsTab == TAB_GEM) {
            if (idx < shopGems.length) {
                price = GameData.gemData[shopGems[idx]][4];
            }
        }
        
        if (InputState.isPressed(20480) || InputState.isPressed(8192)) {
            if (InputState.isPressed(20480)) {
                switch (actionSel) {
                    case 0:
                        // stats[9] is the amount the price is compared against and the amount
                        // addMoney changes.
                        if (price > Game.player.stats[9]) {
                            notEnoughMoney = true;
                            return;
                        }
                        if (goodsTab == TAB_EQUIPMENT) {
                            // A false result from addEquip shows the full-bag message and charges
                            // nothing.
                            if (!Game.player.addEquip(shopEquipment[idx], false, 0, 0)) {
                                bagFull = true;
                                return;
                            }
                            System.out.println("================》购买装备： " + shopEquipment[idx].name);
                            Game.player.addMoney(-price, false, 0, 0);
                        } else if (goodsTab == TAB_POTION) {
                            // A potion is charged only when addPouch reports success. A refused
                            // potion shows no message.
                            if (Game.player.addPouch(shopPotions[idx], 1, false, 0, 0)) {
                                System.out.println("================》购买药品： " + GameData.POUCH_ITEMS[shopPotions[idx]][0]);
                                Game.player.addMoney(-price, false, 0, 0);
                            }
                        } else if (goodsTab == TAB_GEM) {
                            // Gems are charged without checking what addKey returns.
                            Game.player.addKey(shopGems[idx], 1, false, 0, 0);
                            System.out.println("================》购买宝石： " + GameData.KEY_ITEMS[shopGems[idx]][0]);
                            Game.player.addMoney(-price, false, 0, 0);
                        }
                        break;
                }
            }
            // Returning pushes state 8 again, which refreshes the list, then puts the cursor back
            // and forces the buy side.
            inDetailMode = true;
            inShopTabs = false;
            int savedIdx = navState[0];
            int savedPage = navState[5];
            pushMenu(8);
            navState[0] = savedIdx;
            navState[5] = savedPage;
            actionSel = 0;
            menuSelection = 0;
            scrollPos = 0;
            scrollOffset = 0;
        }
    }
    
    /**
     * Draws a translucent box over the middle of the screen with the message bottom-centred at
     * (120, 160) and optional labels in its lower corners at y 212. A null label is skipped.
     */
    public static final void drawDialog(Graphics g, String message, String leftLabel, String rightLabel, int textColor, int outlineColor) {
        // The colour value carries 0x80 in its top byte, which fillRectDirect receives along with
        // the RGB value.
        MathUtil.fillRectDirect(g, 10, 106, 220, 106, 0x80404040);
        g.setColor(0xFFFFFF);
        MathUtil.drawText(g, message, 120, 160, Graphics.BOTTOM | Graphics.HCENTER, textColor, outlineColor);
        if (leftLabel != null) {
            MathUtil.drawText(g, leftLabel, 15, 212, Graphics.BOTTOM | Graphics.LEFT, textColor, outlineColor);
        }
        if (rightLabel != null) {
            MathUtil.drawText(g, rightLabel, 225, 212, Graphics.BOTTOM | Graphics.RIGHT, textColor, outlineColor);
        }
    }
    
    /**
     * Draws the buy popup: the item's title in its quality colours, the scrollable description,
     * the two actions and any message overlay.
     */
    private static void drawBuyDetail(Graphics g) {
        drawTabBg(g);
        int[][] layout = getLayout(0x1300);
        MathUtil.drawText(g, shopLabels[0], layout[2][1] + layout[2][3] / 2, 
            layout[2][2] + (layout[2][4] - g.getFont().getHeight()) / 2, 
            Graphics.TOP | Graphics.HCENTER, 0x8B7564, 0x4A291E);
        MathUtil.drawText(g, shopLabels[2], layout[3][1] + layout[3][3] / 2, 
            layout[3][2] + (layout[3][4] - g.getFont().getHeight()) / 2, 
            Graphics.TOP | Graphics.HCENTER, 0x8B7564, 0x4A291E);
            
        int idx = navState[0];
        String title = "";
        String desc = "";
        int color1 = 0;
        int color2 = 0;
        // Only the buy side sets the title and description; the popup is only opened from the buy
        // side.
        if (menuSelection == 0) {
            if (goodsTab == TAB_EQUIPMENT) {
                title = shopEquipment[idx].name;
                desc = shopEquipment[idx].getInfo();
                color1 = GameData.qualityColors[shopEquipment[idx].attrs[12] * 2];
                color2 = GameData.qualityColors[shopEquipment[idx].attrs[12] * 2 + 1];
            } else if (goodsTab == TAB_POTION) {
                title = GameData.POUCH_ITEMS[shopPotions[idx]][0];
                desc = GameData.POUCH_ITEMS[shopPotions[idx]][1];
                color1 = GameData.qualityColors[0];
                color2 = GameData.qualityColors[1];
            } else if (goodsTab == TAB_GEM) {
                title = GameData.KEY_ITEMS[shopGems[idx]][0];
                desc = GameData.KEY_ITEMS[shopGems[idx]][1];
                color1 = GameData.qualityColors[0];
                color2 = GameData.qualityColors[1];
            }
        }
        
        MathUtil.drawText(g, "<" + title + ">", layout[0][1] + layout[0][3] / 2, 
            layout[0][2], Graphics.TOP | Graphics.HCENTER, color1, color2);
            
        int totalHeight = MathUtil.drawWrappedText(g, desc, scrollPos, layout[1], 
            Graphics.TOP | Graphics.LEFT, 0xBCA161, -1, g.getFont());
            
        if (InputState.held(2)) {
            if (totalHeight + scrollPos >= layout[1][4]) {
                scrollPos -= 5;
            }
        } else if (InputState.held(1) && scrollPos < 0) {
            scrollPos += 5;
        }
        
        if (totalHeight > layout[1][4]) {
            g.setColor(0xFFFFFF);
            g.drawRect(layout[4][1], layout[4][2] - 5, layout[4][3], layout[4][4] + 10);
            drawFrame(g, 0x902, layout[4][1] + 5, 
                layout[4][2] - scrollPos * layout[4][4] / (totalHeight - layout[1][4]));
        }
        
        switch (actionSel) {
            case 0:
                MathUtil.drawText(g, shopLabels[0], layout[2][1] + layout[2][3] / 2, layout[2][2] + (layout[2][4] - g.getFont().getHeight()) / 2, 
                    Graphics.TOP | Graphics.HCENTER, 0xEFF70E, 0x4A291E);
                break;
            case 1:
                MathUtil.drawText(g, shopLabels[2], layout[3][1] + layout[3][3] / 2, layout[3][2] + (layout[3][4] - g.getFont().getHeight()) / 2, 
                    Graphics.TOP | Graphics.HCENTER, 0xEFF70E, 0x4A291E);
                break;
        }
        
        if (notEnoughMoney) {
            drawDialog(g, "金钱不够!", null, null, 0xEDA631, 0x4C260A);
        }
        if (bagFull) {
            drawDialog(g, "背包已满!", null, null, 0xEDA631, 0x4C260A);
        }
    }
    
    /**
     * The sell popup starts on its first action.
     */
    private static void resetActionSel() {
        actionSel = 0;
    }
    
    /**
     * Sell popup, state 10, in two steps: action 0 arms confirmSell, then 20480 sells and 8192
     * cancels. Selling pays half the price.
     */
    private static void updateSellConfirm() {
        if (confirmSell) {
            boolean sold = false;
            if (InputState.isPressed(20480)) {
                int price = 0;
                int idx = navState[0];
                // Equipment is sold by dropping it from the player's equipment through throwEquip,
                // after its price and name are read.
                if (goodsTab == TAB_EQUIPMENT) {
                    GameData item = (GameData) Game.player.equips.get(String.valueOf(weaponIds[idx]));
                    price = item.attrs[7];
                    Game.player.throwEquip(weaponIds[idx]);
                    System.out.println("================》出售装备： " + item.name);
                } else {
                    int type;
                    // A potion or gem cell lowers that pouch count by one.
                    if ((type = getGoodsType(idx)) >= 0) {
                        int realIdx = bagSlots[idx];
                        if (type == 0) {
                            price = GameData.potionPrices[realIdx];
                            Game.player.pouch[realIdx]--;
                            System.out.println("================》出售药品： " + GameData.POUCH_ITEMS[realIdx][0]);
                        } else if (type == 1) {
                            price = GameData.gemData[realIdx][4];
                            Game.player.pouch2[realIdx]--;
                            System.out.println("================》出售宝石： " + GameData.KEY_ITEMS[realIdx][0]);
                        }
                    }
                }
                // Integer halving: a price of 75 pays 37.
                price /= 2;
                Game.player.addMoney(price, false, 0, 0);
                sold = true;
                confirmSell = false;
            } else if (InputState.isPressed(8192)) {
                confirmSell = false;
            }
            // Re-entering state 8 rebuilds the sell list from the new holdings. The cursor and the
            // buy/sell side are saved and written back around the call.
            if (sold) {
                inDetailMode = true;
                inShopTabs = false;
                int savedIdx = navState[0];
                int savedPage = navState[5];
                int savedTab = menuSelection;
                pushMenu(8);
                navState[0] = savedIdx;
                navState[5] = savedPage;
                menuSelection = savedTab;
                actionSel = 0;
                scrollPos = 0;
                scrollOffset = 0;
            }
            return;
        }
        
        if (InputState.isPressed(4)) {
            actionSel = (actionSel == 0) ? 1 : --actionSel;
        }
        if (InputState.isPressed(8)) {
            actionSel = (actionSel + 1) % 2;
        }
        if (InputState.isPressed(20480) || InputState.isPressed(8192)) {
            if (InputState.isPressed(20480)) {
                // Action 0 only opens the confirmation; the popup stays up until it is answered.
                switch (actionSel) {
                    case 0:
                        confirmSell = true;
                        return;
                    default:
                        break;
                }
            }
            inDetailMode = true;
            inShopTabs = false;
            int savedIdx = navState[0];
            int savedPage = navState[5];
            int savedTab = menuSelection;
            pushMenu(8);
            navState[0] = savedIdx;
            navState[5] = savedPage;
            menuSelection = savedTab;
            actionSel = 0;
            scrollPos = 0;
            scrollOffset = 0;
        }
    }
    
    /**
     * Sell popup drawing: the equipment, potion or gem under the cursor, with its pouch count for
     * potions and gems, and the sell and back labels.
     */
    private static void drawSellDetail(Graphics g) {
        drawTabBg(g);
        int[][] layout = getLayout(0x1300);
        int idx = navState[0];
        String title = "";
        String desc = "";
        int color1 = 0;
        int color2 = 0;
        if (goodsTab == TAB_EQUIPMENT) {
            GameData item = (GameData) Game.player.equips.get(String.valueOf(weaponIds[idx]));
            title = item.name;
            desc = item.getInfo();
            color1 = GameData.qualityColors[item.attrs[12] * 2];
            color2 = GameData.qualityColors[item.attrs[12] * 2 + 1];
        } else {
            int type;
            if ((goodsTab == TAB_POTION || goodsTab == TAB_GEM) && (type = getGoodsType(idx)) >= 0) {
                int realIdx = bagSlots[idx];
                if (type == 0) {
                    title = GameData.POUCH_ITEMS[realIdx][0];
                    desc = GameData.POUCH_ITEMS[realIdx][1] + "&数量:" + Game.player.pouch[realIdx];
                    color1 = GameData.qualityColors[0];
                    color2 = GameData.qualityColors[1];
                } else if (type == 1) {
                    title = GameData.KEY_ITEMS[realIdx][0];
                    desc = GameData.KEY_ITEMS[realIdx][1] + "数量:" + Game.player.pouch2[realIdx];
                    color1 = GameData.qualityColors[0];
                    color2 = GameData.qualityColors[1];
                }
            }
        }
        
        MathUtil.drawText(g, "<" + title + ">", layout[0][1] + layout[0][3] / 2, 
            layout[0][2], Graphics.TOP | Graphics.HCENTER, color1, color2);
            
        int totalHeight = MathUtil.drawWrappedText(g, desc, scrollPos, layout[1], 
            Graphics.TOP | Graphics.LEFT, 0xBCA161, -1, g.getFont());
            
        if (InputState.held(2)) {
            if (totalHeight + scrollPos >= layout[1][4]) {
                scrollPos -= 5;
            }
        } else if (InputState.held(1) && scrollPos < 0) {
            scrollPos += 5;
        }
        
        if (totalHeight > layout[1][4]) {
            g.setColor(0xFFFFFF);
            g.drawRect(layout[4][1], layout[4][2] - 5, layout[4][3], layout[4][4] + 10);
            drawFrame(g, 0x902, layout[4][1] + 5, 
                layout[4][2] - scrollPos * layout[4][4] / (totalHeight - layout[1][4]));
        }
        
        MathUtil.drawText(g, shopLabels[1], layout[2][1] + layout[2][3] / 2, 
            layout[2][2] + (layout[2][4] - g.getFont().getHeight()) / 2, 
            Graphics.TOP | Graphics.HCENTER, 0x8B7564, 0x4A291E);
        MathUtil.drawText(g, shopLabels[2], layout[3][1] + layout[3][3] / 2, 
            layout[3][2] + (layout[3][4] - g.getFont().getHeight()) / 2, 
            Graphics.TOP | Graphics.HCENTER, 0x8B7564, 0x4A291E);
            
        switch (actionSel) {
            case 0:
                MathUtil.drawText(g, shopLabels[1], layout[2][1] + layout[2][3] / 2, layout[2][2] + (layout[2][4] - g.getFont().getHeight()) / 2, 
                    Graphics.TOP | Graphics.HCENTER, 0xEFF70E, 0x4A291E);
                break;
            case 1:
                MathUtil.drawText(g, shopLabels[2], layout[3][1] + layout[3][3] / 2, layout[3][2] + (layout[3][4] - g.getFont().getHeight()) / 2, 
                    Graphics.TOP | Graphics.HCENTER, 0xEFF70E, 0x4A291E);
                break;
        }
        
        if (confirmSell) {
            drawDialog(g, "确定卖出？", "确定", "取消", 0xEDA631, 0x4C260A);
        }
    }
    
    /**
     * Shared backdrop for the buy and sell popups: panel fill, the art for layout 0x1300 and an
     * action cursor 60 pixels per actionSel.
     */
    private static void drawTabBg(Graphics g) {
        drawPanelBg(g, 0);
        int[][] layout = getLayout(0x1300);
        drawBackground(g, 0x1300);
        g.setColor(0xFFFFFF);
        drawSprite(g, 0xA01, new int[] {
            0, layout[2][1] + actionSel * 60, layout[2][2], 
            layout[2][3], layout[2][4]
        });
    }
    
    /**
     * Draws a character's health bar and four stat numbers from layout 1. For the player in grid
     * mode on state 2 or 5, it shows a preview of those stats with the selected item worn instead.
     */
    private static void drawCharPanel(Graphics g, Character ch, boolean showLeader) {
        if (ch == null) return;
        int[][] layout = getLayout(1);
        if (showLeader) {
            // When showLeader is set, the frame is public frame 0 for the player, or frame
            // stats[46] + 1 of the player for anyone else.
            if (ch == Game.player) {
                Game.drawPublicFrame(g, 0, layout[16][1] + layout[16][3] / 2, 
                    layout[16][2] + layout[16][4] / 2, false);
            } else {
                Game.drawPublicFrame(g, Game.player.stats[46] + 1, 
                    layout[16][1] + layout[16][3] / 2, 
                    layout[16][2] + layout[16][4] / 2, false);
            }
        }
        g.setColor(0xF80F3D);
        // Bar width is current over maximum times the full width. Example: 30 of 120 with width 80
        // gives 20.
        int barWidth = ch.stats[0] * layout[1][3] / ch.stats[1];
        g.fillRect(layout[1][1], layout[1][2], barWidth, layout[1][4]);
        drawNumber(g, "" + ch.stats[0], layout[2], 0);
        drawNumber(g, "" + ch.stats[1], layout[3], 0);
        // Takes the plain path unless all three hold: the equipment screen or its popup is
        // current, grid mode is on, and the character is the player.
        if (currentMenu != 2 && currentMenu != 5 || !inDetail || ch != Game.player) {
            if (ch == Game.player.currentPet) {
                // The partner's stats[5] is raised by half while the player hasRing. Example: 30
                // becomes 45.
                int dmg = ch.stats[5];
                if (Game.player.hasRing()) {
                    dmg += dmg / 2;
                }
                drawNumber(g, "" + dmg, layout[4], 0);
            } else {
                drawNumber(g, "" + ch.stats[5], layout[4], 0);
            }
            drawNumber(g, "" + ch.stats[22], layout[5], 0);
            drawNumber(g, "" + ch.stats[20], layout[6], 0);
            drawNumber(g, "" + ch.stats[21], layout[7], 0);
            return;
        }
        // Preview of the stats with the selected item worn instead of the current one.
        int wornId = wornItemId();
        int idx = navState[0];
        int[] idArr = currentIdList();
        GameData wearItem = (GameData)Game.player.equips.get(String.valueOf(idArr[idx]));
        GameData oldItem = (GameData)Game.player.equips.get(String.valueOf(wornId));
        // Each difference is the selected item's attribute minus the worn item's; an empty slot
        // counts as 0.
        int hpDiff = (wearItem == null ? 0 : wearItem.attrs[0]) - (oldItem == null ? 0 : oldItem.attrs[0]);
        int mpDiff = (wearItem == null ? 0 : wearItem.attrs[1]) - (oldItem == null ? 0 : oldItem.attrs[1]);
        int strDiff = (wearItem == null ? 0 : wearItem.attrs[3]) - (oldItem == null ? 0 : oldItem.attrs[3]);
        int skillDiff = (wearItem == null ? 0 : wearItem.attrs[2]) - (oldItem == null ? 0 : oldItem.attrs[2]);
        int i = 4;
        while (i <= 7) {
            int condition = 0;
            switch (i) {
                case 4:
                    // attrs[0] is added to stats[5] for box 4, attrs[3] to stats[22], attrs[1] to
                    // stats[20] and attrs[2] to stats[21]. A gain uses digit set 4 and a loss
                    // digit set 3.
                    condition = (hpDiff > 0) ? 4 : (hpDiff < 0) ? 3 : 0;
                    drawNumber(g, "" + (hpDiff + Game.player.stats[5]), layout[i], condition);
                    break;
                case 5:
                    condition = (strDiff > 0) ? 4 : (strDiff < 0) ? 3 : 0;
                    drawNumber(g, "" + (strDiff + Game.player.stats[22]), layout[i], condition);
                    break;
                case 6:
                    condition = (mpDiff > 0) ? 4 : (mpDiff < 0) ? 3 : 0;
                    drawNumber(g, "" + (mpDiff + Game.player.stats[20]), layout[i], condition);
                    break;
                case 7:
                    condition = (skillDiff > 0) ? 4 : (skillDiff < 0) ? 3 : 0;
                    drawNumber(g, "" + (skillDiff + Game.player.stats[21]), layout[i], condition);
                    break;
            }
            // Gains add marker 0x900 and losses 0x901, 3 pixels left of the box. An unchanged stat
            // gets neither.
            if (condition == 4) {
                drawSprite(g, 0x900, new int[] { 0, layout[i][1] - 3, layout[i][2], 0, layout[i][4] });
            } else if (condition == 3) {
                drawSprite(g, 0x901, new int[] { 0, layout[i][1] - 3, layout[i][2], 0, layout[i][4] });
            }
            i++;
        }
    }
    
    /**
     * Draws stats[4], stats[9], stats[7] and stats[8] plus the name in the layout 7 boxes, with
     * digit sets 2 and 1.
     */
    private static void drawCharStats(Graphics g, Character ch) {
        if (ch == null) return;
        int[][] layout = getLayout(7);
        drawNumber(g, "" + ch.stats[4], layout[0], 2);
        drawNumber(g, "" + ch.stats[9], layout[1], 1);
        drawNumber(g, "" + ch.stats[7], layout[2], 1);
        drawCharName(g, ch);
        drawNumber(g, "" + ch.stats[8], layout[4], 1);
    }
    
    /**
     * Shows the icon and quality-coloured name of the item worn in the current tab, or nothing
     * when that slot is empty.
     */
    private static void drawEquippedItem(Graphics g) {
        int itemId;
        if ((itemId = wornItemId()) < 0) return;
        GameData item = (GameData) Game.player.equips.get(String.valueOf(itemId));
        int[][] layout = getLayout(1);
        item.drawIcon(g, layout[16]);
        MathUtil.drawText(g, item.name, layout[15][1], 
            layout[15][2] + (layout[15][4] - g.getFont().getHeight()) / 2, 
            Graphics.LEFT | Graphics.TOP, 
            GameData.qualityColors[2 * item.attrs[12]], GameData.qualityColors[2 * item.attrs[12] + 1]);
    }
    
    /**
     * The name colour comes from Character.getStatusColor for the name string.
     */
    private static void drawCharName(Graphics g, Character ch) {
        if (ch == null) return;
        int[][] layout = getLayout(7);
        int[] nameLayout = layout[3];
        String name = ch.title;
        int color = Character.getStatusColor(name);
        
        MathUtil.drawText(g, 
            name, 
            nameLayout[1] + 3, 
            nameLayout[2] + (nameLayout[4] - g.getFont().getHeight()) / 2, 
            Graphics.LEFT | Graphics.TOP, 
            color, 
            0x422721
        );
    }
    
    /**
     * Draws sprites 6 and 3 of sprite 0 into the shop layout's rectangles 11 and 7.
     */
    private static void drawTopRow(Graphics g) {
        int[][] layout = getLayout(0x1200);
        drawSprite(g, 6, layout[11]);
        drawSprite(g, 3, layout[7]);
    }
    
    /**
     * Draws the same two sprites on the sell side.
     */
    private static void drawScrollBar(Graphics g) {
        int[][] layout = getLayout(0x1200);
        drawSprite(g, 6, layout[11]);
        drawSprite(g, 3, layout[7]);
    }
    
    /**
     * Draws sprite 6 into rectangle 9 of the bag layout and returns false.
     */
    private static boolean drawTabCursorHook(Graphics g) {
        int[][] layout = getLayout(0xE00);
        drawSprite(g, 6, layout[9]);
        return false;
    }
    
    /**
     * Draws the row position marker and the animated cursor on the selected cell.
     */
    private static void drawCursorPanel(Graphics g) {
        int[][] layout = getLayout(6);
        // Current row is index / row step + 1 and the row count is item count / row step. With 52
        // items in rows of 4, that gives 13 rows, and index 9 is row 3.
        drawScrollHint(g, navState[0] / navState[4] + 1, navState[1] / navState[4], layout[16], 0x902);
        
        // Subtracting the first visible index gives the cell 0 to 15 within the visible grid.
        int idx = navState[0] - navState[5];
        drawSprite(g, 0x200 + iconAnimFrame, new int[] {
            0, layout[idx][1] + 12, 
            layout[idx][2] + 75, layout[idx][3], layout[idx][4]
        });
        
        // The cursor animation stops on frame 4 until a move resets it.
        if (iconAnimFrame < 4) {
            iconAnimFrame++;
        }
    }
    
    /**
     * Places drawStyle along pos in proportion to current out of total, 70 pixels lower and 13
     * right of centre. Example: total 13, current 4 and height 120 give 120 * 3 / 12 = 30.
     */
    private static final void drawScrollHint(Graphics g, int current, int total, int[] pos, int drawStyle) {
        if (total <= 1) return;
        int x = pos[1] + pos[3] / 2 + 13;
        int y = pos[2] + pos[4] * (current - 1) / (total - 1) + 70;
        
        // The first row is pinned to the top.
        if (current == 1) y = pos[2] + 70;
        
        drawFrame(g, drawStyle, x, y);
    }
    
    // box: [0] selected index, [1] item count, [2] visible cells, [3] columns, [4] rows, [5] first visible index, [6] mark flag, [7] marked index
    private static final void initScrollBox(int[] box, int totalItems, int visibleItems, int scrollStep) {
        box[0] = 0;
        box[1] = totalItems;
        box[3] = visibleItems;
        box[4] = scrollStep;
        // With 4 and 4, 16 cells are visible, one for each cell rectangle.
        box[2] = visibleItems * scrollStep;
        box[5] = 0;
        box[6] = 0;
        box[7] = -1;
    }
    
    /**
     * Moves by a whole row with keys 1 and 2 and by one with keys 4 and 8. The visible window
     * scrolls one row when the cursor leaves it, and the move is undone at either end of the list.
     */
    private static final int updateScrollBox(int[] box) {
        int newPos = box[0];
        
        if (InputState.isPressed(1)) {
            newPos -= box[4];
            InputState.reset();
            iconAnimFrame = 0;
            scrollOffset = 0;
        } else if (InputState.isPressed(2)) {
            newPos += box[4];
            InputState.reset();
            iconAnimFrame = 0;
            scrollOffset = 0;
        } else if (InputState.isPressed(4)) {
            newPos--;
            InputState.reset();
            iconAnimFrame = 0;
            scrollOffset = 0;
        } else if (InputState.isPressed(8)) {
            newPos++;
            InputState.reset();
            iconAnimFrame = 0;
            scrollOffset = 0;
        }

        // Leaving above the window scrolls it up one row; a move below 0 keeps the old index.
        if (newPos < box[5]) {
            if (newPos < 0) {
                newPos = box[0];
            } else {
                box[5] -= box[4];
            }
        } else if (newPos > box[5] + box[2] - 1) {
            if (newPos > box[1] - 1) {
                newPos = box[0];
            } else {
                box[5] += box[4];
            }
        }
        box[0] = newPos;
        // Returns 0 in all cases.
        return 0;
    }
    
    /**
     * Grid input for the shop. 20480 opens the buy popup (state 9) or the sell popup (state 10)
     * only on a cell that holds something on the current side and tab.
     */
    private static final void updateShopGrid() {
        updateScrollBox(navState);
        int selectedIdx = navState[0];
        boolean actionEnabled = false;
        
        // On the buy side a cell counts when its index is inside the shop list; on the sell side
        // it counts when the slot is not -1.
        if (menuSelection == 0) {
            if (goodsTab == TAB_EQUIPMENT && selectedIdx < shopEquipment.length) {
                actionEnabled = true;
            } else if (goodsTab == TAB_POTION && selectedIdx < shopPotions.length) {
                actionEnabled = true;
            } else if (goodsTab == TAB_GEM && selectedIdx < shopGems.length) {
                actionEnabled = true;
            }
        } else if (goodsTab == TAB_EQUIPMENT && weaponIds[selectedIdx] >= 0) {
            actionEnabled = true;
        } else if ((goodsTab == TAB_POTION || goodsTab == TAB_GEM) && selectedIdx < bagSlots.length && bagSlots[selectedIdx] >= 0) {
            actionEnabled = true;
        }
        
        if (InputState.isPressed(20480) && actionEnabled) {
            switch (menuSelection) {
                case 0: pushMenu(9); break;
                case 1: pushMenu(10); break;
            }
            inDetailMode = false;
        }
    }
    
    /**
     * Opens the item-use popup (state 7) for a filled bag slot; -1 slots are ignored.
     */
    private static final void updateBagGrid() {
        updateScrollBox(navState);
        if (InputState.isPressed(20480)) {
            int idx = navState[0];
            if (bagSlots[idx] < 0) return;
            showDesc = false;
            pushMenu(7);
        }
    }
    
    /**
     * Opens the equipment popup (state 5) only when the id under the cursor is owned. The -1
     * padding ids match no item.
     */
    private static final void updateEquipGrid() {
        updateScrollBox(navState);
        if (InputState.isPressed(20480)) {
            int idx = navState[0];
            int[] idArr = currentIdList();
            GameData item = (GameData)Game.player.equips.get(String.valueOf(idArr[idx]));
            if (item == null) return;
            showDesc = false;
            pushMenu(5);
        }
    }
    
    /**
     * Splits every owned item into the three tab lists by attrs[33]: kinds 0 to 2 are weapons, 3
     * armour, 4 accessories, and other kinds are left out. Each list is then padded with -1.
     */
    private static final void loadGoodsIds() {
        int wIdx = 0, pIdx = 0, gIdx = 0;
        Enumeration itemKeys = Game.player.equips.keys();
        while (itemKeys.hasMoreElements()) {
            String key = (String) itemKeys.nextElement();
            GameData item = (GameData) Game.player.equips.get(key);
            switch (item.attrs[33]) {
                case 0: case 1: case 2:
                    weaponIds[wIdx++] = Integer.parseInt(key);
                    break;
                case 3:
                    armorIds[pIdx++] = Integer.parseInt(key);
                    break;
                case 4:
                    accessoryIds[gIdx++] = Integer.parseInt(key);
                    break;
            }
        }
        int i = wIdx;
        while (i < weaponIds.length) {
            weaponIds[i] = -1;
            i++;
        }
        i = pIdx;
        while (i < armorIds.length) {
            armorIds[i] = -1;
            i++;
        }
        i = gIdx;
        while (i < accessoryIds.length) {
            accessoryIds[i] = -1;
            i++;
        }
    }
    
    private static final void updateInlayGrid() {
        updateScrollBox(navState);
        int idx = navState[0];
        if (InputState.isPressed(20480) && gemSlots[idx] >= 0) {
            showDesc = false;
            pushMenu(12);
        }
    }
    
    /**
     * Fills the selected marks and draws one icon per visible cell. Which list the icons come from
     * depends on the current state, and for the shop also on the side and tab.
     */
    private static final void drawItemGrid(Graphics g, int[] nav, int[][] layouts) {
        int pageStart = nav[5];
        int[] idArr = currentIdList();
        int i = 0;
        // Every layout entry except the last is a cell.
        while (i < layouts.length - 1) {
            // When the mark flag nav[6] is 1, the marked cell gets a dark fill and the flashing
            // outline, and the selected cell a bright fill. initScrollBox clears the flag.
            if (nav[6] == 1 && i + pageStart == nav[7]) {
                fillSlot(g, layouts[i], 0x023335);
                flashSlot(g, layouts[i]);
            }
            if (i + pageStart == nav[0] && nav[6] == 1) {
                fillSlot(g, layouts[i], 0x09BCC3);
            }
            // Equipment states draw the item for each id; the -1 padding looks up the key "-1" and
            // draws nothing.
            if (currentMenu == 2 || currentMenu == 5) {
                GameData item = (GameData)Game.player.equips.get(String.valueOf(idArr[i + pageStart]));
                if (item != null) {
                    item.drawIcon(g, new int[] { 0, layouts[i][1], layouts[i][2], layouts[i][3], layouts[i][4] });
                }
            } else if (currentMenu == 1 || currentMenu == 7) {
                int type = getGoodsType(i + pageStart);
                if (type >= 0) {
                    int realIdx = bagSlots[i + pageStart];
                    if (type == 0) {
                        drawSprite(g, 0xF00 | GameData.potionIcons[realIdx], new int[] { 0, layouts[i][1], layouts[i][2], layouts[i][3], layouts[i][4] });
                    } else if (type == 1) {
                        drawSprite(g, 0xF00 | GameData.gemData[realIdx][5], new int[] { 0, layouts[i][1], layouts[i][2], layouts[i][3], layouts[i][4] });
                    } else if (type == 2) {
                        drawSprite(g, 0xF00 | GameData.questItemIcons[realIdx], new int[] { 0, layouts[i][1], layouts[i][2], layouts[i][3], layouts[i][4] });
                    }
                }
            } else if (currentMenu == 8 || currentMenu == 9 || currentMenu == 10) {
                if (menuSelection == 0) {
                    if (goodsTab == TAB_EQUIPMENT) {
                        if (i + pageStart < shopEquipment.length) {
                            shopEquipment[i + pageStart].drawIcon(g, new int[] { 0, layouts[i][1], layouts[i][2], layouts[i][3], layouts[i][4] });
                        }
                    } else if (goodsTab == TAB_POTION) {
                        if (i + pageStart < shopPotions.length) {
                            drawSprite(g, 0xF00 | GameData.potionIcons[shopPotions[i + pageStart]], new int[] { 0, layouts[i][1], layouts[i][2], layouts[i][3], layouts[i][4] });
                        }
                    } else if (goodsTab == TAB_GEM) {
                        if (i + pageStart < shopGems.length) {
                            drawSprite(g, 0xF00 | GameData.gemData[shopGems[i + pageStart]][5], new int[] { 0, layouts[i][1], layouts[i][2], layouts[i][3], layouts[i][4] });
                        }
                    }
                } else if (menuSelection == 1) {
                    if (goodsTab == TAB_EQUIPMENT) {
                        if (weaponIds[i + pageStart] >= 0) {
                            GameData item = (GameData)Game.player.equips.get(String.valueOf(weaponIds[i + pageStart]));
                            item.drawIcon(g, new int[] { 0, layouts[i][1], layouts[i][2], layouts[i][3], layouts[i][4] });
                        }
                    } else {
                        int type = getGoodsType(i + pageStart);
                        if (type >= 0) {
                            if (type == 0) {
                                drawSprite(g, 0xF00 | GameData.potionIcons[bagSlots[i + pageStart]], new int[] { 0, layouts[i][1], layouts[i][2], layouts[i][3], layouts[i][4] });
                            } else if (type == 1) {
                                drawSprite(g, 0xF00 | GameData.gemData[bagSlots[i + pageStart]][5], new int[] { 0, layouts[i][1], layouts[i][2], layouts[i][3], layouts[i][4] });
                            }
                        }
                    }
                }
            } else if (currentMenu == 11 || currentMenu == 12) {
                if (gemSlots[i + pageStart] >= 0) {
                    drawSprite(g, 0xF00 | GameData.gemData[gemSlots[i + pageStart]][5], new int[] { 0, layouts[i][1], layouts[i][2], layouts[i][3], layouts[i][4] });
                }
            }
            i++;
        }
    }
    
    /**
     * The id list for the equipment states by tab, bagSlots for the bag, and null for any other
     * state.
     */
    private static int[] currentIdList() {
        int[] idArr = null;
        if (currentMenu == 2 || currentMenu == 5) {
            if (tabIndex == 0) {
                idArr = weaponIds;
            } else if (tabIndex == 1) {
                idArr = armorIds;
            } else if (tabIndex == 2) {
                idArr = accessoryIds;
            }
        } else if (currentMenu == 1) {
            idArr = bagSlots;
        }
        return idArr;
    }
    
    /**
     * Maps a bag index to its kind from the last bag build. Example: 3 potions, 2 gems and 1 quest
     * item give 0 for 0 to 2, 1 for 3 and 4, 2 for 5, and -1 from 6 on.
     */
    private static int getGoodsType(int idx) {
        Assert.check(idx >= 0, "getGoodsType,index 为负数");
        int type = -1;
        if (idx >= potionCount + gemCount + weaponCount) {
            type = -1;
        } else if (idx >= potionCount + gemCount) {
            type = 2;
        } else if (idx >= potionCount) {
            type = 1;
        } else if (idx >= 0) {
            type = 0;
        }
        return type;
    }
    
    /**
     * Worn id for the current tab from stats[43], [44] or [45], or -1 when the tab is out of
     * range.
     */
    private static int wornItemId() {
        short itemId = -1;
        if (tabIndex == 0) {
            itemId = Game.player.stats[43];
        } else if (tabIndex == 1) {
            itemId = Game.player.stats[44];
        } else if (tabIndex == 2) {
            itemId = Game.player.stats[45];
        }
        return itemId;
    }
    
    // Outlines the cell in a colour that fades between white and red.
    private static void flashSlot(Graphics g, int[] cellLayout) {
        outlineSlot(g, cellLayout, flashColor);
        if (flashDir == 0xFF0000) {
            // Each call moves 0x4F4F toward the target. From white, the steps are 0xFFB0B0,
            // 0xFF6161 and 0xFF1212; the fourth would pass red, so it clamps at 0xFF0000 and turns
            // back.
            flashColor -= 0x4F4F;
            if (flashColor <= 0xFF0000) {
                flashColor = 0xFF0000;
                flashDir = 0xFFFFFF;
            }
        } else {
            // Going up from red, the steps are 0xFF4F4F, 0xFF9E9E and 0xFFEDED, then it clamps at
            // white and turns again.
            flashColor += 0x4F4F;
            if (flashColor >= 0xFFFFFF) {
                flashColor = 0xFFFFFF;
                flashDir = 0xFF0000;
            }
        }
    }
    
    /**
     * Fills a cell at the same +13, +75 offset as the grid cursor and puts the previous colour
     * back. Width and height get +1 because a MIDP fillRect covers exactly w by h pixels, while
     * drawRect spans w + 1 by h + 1.
     */
    private static void fillSlot(Graphics g, int[] cellLayout, int color) {
        int prevColor = g.getColor();
        g.setColor(color);
        g.fillRect(cellLayout[1] + 13, cellLayout[2] + 75, cellLayout[3] + 1, cellLayout[4] + 1);
        g.setColor(prevColor);
    }
    
    /**
     * Outlines a cell and puts the previous colour back so the caller's colour is kept.
     */
    private static void outlineSlot(Graphics g, int[] cellLayout, int color) {
        int prevColor = g.getColor();
        g.setColor(color);
        g.drawRect(cellLayout[1] + 13, cellLayout[2] + 75, cellLayout[3], cellLayout[4]);
        g.setColor(prevColor);
    }
    
    /**
     * Draws the equipment panel parts. Rectangle 8 shows sprite 5, shifted 25 pixels left, in tab
     * mode and sprite 3 in grid mode.
     */
    private static void drawMenuPanelTop(Graphics g) {
        int[][] panelLayouts = getLayout(0xb00);
        drawSprite(g, 4, panelLayouts[10]);
        drawSprite(g, 6, panelLayouts[9]);
        if (!inDetail) {
            int[] arrowPos = panelLayouts[8];
            drawSprite(g, 5, new int[] { 0, arrowPos[1] - 25, arrowPos[2], arrowPos[3], arrowPos[4] });
        } else {
            drawSprite(g, 3, panelLayouts[8]);
        }
    }
    
    /**
     * Keys 4 and 8 cycle the three tabs with wrap-around and restart the tab cursor animation.
     */
    private static void updateCursorTabs() {
        if (InputState.isPressed(4)) {
            tabIndex = (tabIndex == 0) ? 2 : --tabIndex;
            slotAnimFrame = 0;
        }
        if (InputState.isPressed(8)) {
            tabIndex = (tabIndex + 1) % 3;
            slotAnimFrame = 0;
        }
    }
    
    // The main menu is a 3 x 2 grid of six entries.
    private static void updateMainNav() {
        // Keys 4 and 8 step the index through 0 to 5 with wrap-around. From 0, a step back gives
        // -1, whose row -1 % 3 = -1 is replaced by index 5, row 2, col 1.
        if (InputState.isPressed(4)) {
            gridIndex--;
            gridRow = gridIndex % 3;
            gridCol = gridIndex / 3;
            if (gridIndex < 0) {
                gridIndex = 5;
                gridRow = 2;
                gridCol = 1;
            }
            flashFrame = 0;
        } else if (InputState.isPressed(8)) {
            gridIndex++;
            gridRow = gridIndex % 3;
            gridCol = gridIndex / 3;
            if (gridIndex > 5) {
                gridIndex = 0;
                gridRow = 0;
                gridCol = 0;
            }
            flashFrame = 0;
        } else if (InputState.isPressed(1)) {
            gridCol--;
            if (gridCol < 0) gridCol = 1;
            gridIndex = gridCol * 3 + gridRow;
            flashFrame = 0;
        } else if (InputState.isPressed(2)) {
            gridCol++;
            if (gridCol > 1) gridCol = 0;
            gridIndex = gridCol * 3 + gridRow;
            flashFrame = 0;
        }
        
        // Entries 0 to 4 open the bag, equipment (in tab mode), collection, status and settings
        // screens; entry 5 raises the prompt.
        if (InputState.isPressed(20480)) {
            switch (gridIndex) {
                case 0:
                    pushMenu(1);
                    scrollOffset = 0;
                    break;
                case 1:
                    inDetail = false;
                    inList = true;
                    pushMenu(2);
                    break;
                case 2:
                    pushMenu(3);
                    break;
                case 3:
                    pushMenu(4);
                    break;
                case 4:
                    pushMenu(6);
                    break;
                case 5:
                    confirmMenu = true;
                    break;
            }
        }
    }
    
    /**
     * Draws the animated cursor on the main menu cell. Index 4 sits 70 + 5 = 75 pixels right and
     * 48 pixels down from layout 1 rectangle 9.
     */
    private static final void drawGridCursor(Graphics g) {
        int[][] gridLayouts = getLayout(1);
        int[] gridCursor = gridLayouts[9];
        drawSprite(g, 0x100 + flashFrame, new int[] {
            0, gridCursor[1] + gridRow * gridCellWidth + 5,
            gridCursor[2] + gridCol * gridCellHeight,
            gridCursor[3], gridCursor[4]
        });
        // The animation stops on frame 7 until the cursor moves.
        if (flashFrame < 7) flashFrame++;
    }
    
    /**
     * The list cursor moves down 23 pixels per row on the current page.
     */
    private static final void drawListCursor(Graphics g) {
        int[][] layouts = getLayout(0xC00);
        int[] cursorLayout = layouts[17];
        drawSprite(g, 0x200 + iconAnimFrame, new int[] {
            0, cursorLayout[1], cursorLayout[2] + listNav[0] * 23,
            cursorLayout[3], cursorLayout[4]
        });
        if (iconAnimFrame < 4) iconAnimFrame++;
    }
    
    /**
     * The tab cursor moves 60 pixels per tab from layout 5 rectangle 0.
     */
    private static final void drawTabCursor(Graphics g) {
        int[][] tabLayouts = getLayout(5);
        int[] tabCursorLayout = tabLayouts[0];
        drawSprite(g, 0x100 + slotAnimFrame, new int[] {
            0, tabCursorLayout[1] + tabIndex * 60, tabCursorLayout[2],
            tabCursorLayout[3], tabCursorLayout[4]
        });
        if (slotAnimFrame < 7) slotAnimFrame++;
    }
    
    // Draws a number right-aligned in the box with one digit sprite per character.
    private static void drawNumber(Graphics g, String numStr, int[] box, int condition) {
        int i = 0;
        int numLen = numStr.length();
        // The last digit ends 4 pixels inside the right edge. Example: box x 100, width 40 and
        // "123" give digits at x 122, 129 and 136.
        int startX = box[1] + box[3] - 4 - (numLen - 1) * 7;
        int momentY = box[2] + box[4] / 2;
        // Clips to the box so digits never draw outside it; the full-screen clip is restored
        // afterwards.
        g.setClip(box[1], box[2], box[3], box[4]);
        
        while (i < numLen) {
            char c = numStr.charAt(i);
            // The digit value is added to the base code, so it selects a frame within that digit
            // set's state.
            int digit = c - 0x30;
            drawFrame(g, digitSpriteIds[condition] + digit, startX, momentY);
            startX += 7;
            i++;
        }
        g.setClip(0, 0, 240, 320);
    }
    
    /**
     * Reads the tables as big-endian shorts. First a part count, then per part a length and its
     * shorts. Then a sprite count, and per sprite its state count, per state its frame count and
     * per frame its length and shorts.
     */
    private static void loadItemData(String filename) {
        try {
            DataInputStream in = Game.openResourceStream(filename);
            int tableSize = in.readShort();
            itemData = new short[tableSize][];
            for (int i = 0; i < itemData.length; i++) {
                int dataLen = in.readShort();
                itemData[i] = new short[dataLen];
                for (int j = 0; j < itemData[i].length; j++) {
                    itemData[i][j] = in.readShort();
                }
            }
            tableSize = in.readShort();
            frameData = new short[tableSize][][][];
            for (int i = 0; i < frameData.length; i++) {
                int stateCount = in.readShort();
                frameData[i] = new short[stateCount][][];
                for (int j = 0; j < frameData[i].length; j++) {
                    int frameCount = in.readShort();
                    frameData[i][j] = new short[frameCount][];
                    for (int k = 0; k < frameData[i][j].length; k++) {
                        int gridCount = in.readShort();
                        frameData[i][j][k] = new short[gridCount];
                        for (int l = 0; l < frameData[i][j][k].length; l++) {
                            frameData[i][j][k][l] = in.readShort();
                        }
                    }
                }
            }
            in.close();
        } catch (Exception e) {
            System.out.println("readDataInfo()");
        }
    }
    
    /**
     * Reads a table size, an entry count, then per entry a slot index, a byte length and that many
     * bytes. The result is sparse: slots not listed stay null.
     */
    private static byte[][] loadPicData(String filename) {
        try {
            DataInputStream in = Game.openResourceStream(filename);
            int tableSize = in.readShort();
            byte[][] imageBytes = new byte[tableSize][];
            int entryCount = in.readShort(); 
            int i = 0;
            while (i < entryCount) {
                int idx = in.readShort();
                int imgSize = in.readInt();
                byte[] imgBuf = new byte[imgSize];
                in.readFully(imgBuf);
                // Entries may come in any order, since each one names its own slot.
                imageBytes[idx] = imgBuf;
                i++;
            }
            in.close();
            return imageBytes;
        } catch (Exception e) {
            System.out.println("readPicInfo()");
            return null;
        }
    }
}
