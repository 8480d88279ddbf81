import javax.microedition.lcdui.Graphics;

/**
 * An equipment item, and the static item catalogue. An item is its name, its attrs and its
 * gemLevels; a save keeps just these three, and everything else is read from attrs:
 * 0 attack, 1 defence, 2 and 3 the bonuses to stats[21] and stats[22], 4 level required, 5 icon
 * frame, 6 attack style (stats[30]), 7 price, 8 to 11 and 13 to 20 weapon values for stats[31] to
 * stats[42] (see BONUS_STATS), 12 quality, 22 drop rate, 23 to 31 the element slot of each of the
 * 9 gem kinds, 32 type name, 33 category (0 melee, 1 gun, 2 thrown, 3 armour, 4 accessory), 34 times
 * added, 35 gems set.
 * The catalogue holds 16 potions, 9 gems, 6 quest items, 16 equipment rows and 4 shops. Icons are
 * frames of state 15 of UI sprite 0: potions 0-15, gems 16-24, quest items 25-30, equipment 31-46.
 */
public final class GameData {

    public String name;
    public short[] attrs;
    /** Level of each gem kind set into the item; indexes statusInfo. */
    public int[] gemLevels;

    /** The stat each attrs slot adds to while the item is worn, or -1. */
    private static final byte[] BONUS_STATS = {5, 20, 21, 22, -1, -1, 30, -1, 31, 32, 33, 34, -1, 35, 36, 37, 38, 39,
            40, 41, 42, -1, -1, 10, 11, 12, 13, 14, 15, 16, 17, 18, -1, -1, -1, -1};

    // {name, description}; potion index = Player.useItem case
    public static final String[][] POUCH_ITEMS = {
            {"避邪丹", "解除一种异常状态&60秒内不再中此状态"},
            {"避邪丸", "解除一种异常状态&60秒内不再中此状态"},
            {"避邪散", "解除一种异常状态&60秒内不再中此状态"},
            {"万灵丹", "解除一切异常状态&10秒内不中任何异常"},
            {"小还魂丹", "恢复30%的生命"},
            {"还魂丹", "恢复60%的生命"},
            {"大还魂丹", "恢复全部生命"},
            {"攻击药水", "60秒内攻击加强一半"},
            {"防御药水", "60秒内防御加强一半"},
            {"回春散", "10秒内共恢复50生命"},
            {"回春丸", "10秒内共恢复100生命"},
            {"回春丹", "10秒内共恢复200生命"},
            {"养生散", "10秒内共恢复400生命"},
            {"养生丸", "10秒内共恢复800生命"},
            {"养生丹", "10秒内共恢复1500生命"},
            {"升级丹", "立即提升一级"}};
    public static final String[] potionSummaries = {
            "避邪丹：解除异常并免疫60秒", "避邪丸：解除异常并免疫60秒", "避邪散：解除异常并免疫60秒",
            "万灵丹：解除一切异常并免疫10秒", "小还魂丹：恢复30%生命", "还魂丹：恢复60%生命", "大还魂丹：恢复全部生命",
            "攻击药水：60秒内攻击加强", "防御药水：60秒内防御加强", "回春散：10秒内恢复50生命",
            "回春丸：10秒内恢复100生命", "回春丹：10秒内恢复200生命", "养生散：10秒内恢复400生命",
            "养生丸：10秒内恢复800生命", "养生丹：10秒内恢复1500生命", "升级丹：提升一级"};
    /** Column 1 is the heal percentage of potions 4-6 and the HP of each pulse of potions 9-14; column 0 is not read. */
    public static final short[][] ITEM_INFO = {{0, 0}, {0, 0}, {0, 0}, {0, 0}, {0, 30}, {0, 60}, {0, 100}, {0, 0}, {0, 0},
            {0, 5}, {0, 10}, {0, 20}, {0, 40}, {0, 80}, {0, 150}, {0, 0}};
    public static final int[] potionPrices = {50, 50, 50, 200, 40, 100, 250, 150, 150, 30, 60, 120, 240, 480, 900, 2000};
    public static final int[] potionIcons = {0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15};

    // {name, description}; the gem kind is also the element index (attrs[23 + kind], stats[10 + kind])
    public static final String[][] KEY_ITEMS = {
            {"红宝石", "镶嵌后提升装备属性&"}, {"橙宝石", "镶嵌后提升装备属性&"}, {"黄宝石", "镶嵌后提升装备属性&"},
            {"绿宝石", "镶嵌后提升装备属性&"}, {"青宝石", "镶嵌后提升装备属性&"}, {"蓝宝石", "镶嵌后提升装备属性&"},
            {"紫宝石", "镶嵌后提升装备属性&"}, {"白宝石", "镶嵌后提升装备属性&"}, {"黑宝石", "镶嵌后提升装备属性&"}};
    public static final String[] gemSummaries = {
            "红宝石：武器攻击+3，防具防御+2", "橙宝石：武器攻击+3，防具防御+2", "黄宝石：武器攻击+4，防具防御+2",
            "绿宝石：武器攻击+4，防具防御+3", "青宝石：武器攻击+5，防具防御+3", "蓝宝石：武器攻击+5，防具防御+3",
            "紫宝石：武器攻击+6，防具防御+4", "白宝石：武器攻击+6，防具防御+4", "黑宝石：武器攻击+8，防具防御+5"};
    /**
     * Per gem kind: {weapon attack, armour defence, accessory stats[21], accessory stats[22], price,
     * icon frame}. Player.enchant adds columns 0-3.
     */
    public static final int[][] gemData = {
            {3, 2, 1, 1, 100, 16}, {3, 2, 1, 1, 100, 17}, {4, 2, 1, 1, 150, 18},
            {4, 3, 2, 1, 150, 19}, {5, 3, 2, 1, 200, 20}, {5, 3, 1, 2, 200, 21},
            {6, 4, 2, 2, 300, 22}, {6, 4, 2, 2, 300, 23}, {8, 5, 3, 3, 500, 24}};

    public static final String[][] SACK_ITEMS = {
            {"铜钥匙", "能打开一扇铜门"}, {"地图残片", "画着古墓的一角"}, {"古玉", "一块温润的古玉"},
            {"书信", "一封没有寄出的信"}, {"罗盘", "指向古墓深处"}, {"火折子", "在黑暗中照明"}};
    public static final int[] questItemIcons = {25, 26, 27, 28, 29, 30};

    /** {text colour, outline colour} for each quality 0-3; quality 0 also draws non-equipment names. */
    public static final int[] qualityColors = {0xFFFFFF, 0x4A291E, 0x5CFF5C, 0x0F3F0F, 0x5CB4FF, 0x102A4F, 0xD05CFF, 0x3A1048};
    /** Indexed by attrs[32]. */
    public static final String[] typeNames = {"近战武器", "枪械", "投掷武器", "防具", "饰品"};

    /** The goods tab of each shop (GameMenu.TAB_EQUIPMENT, TAB_POTION or TAB_GEM). */
    public static final int[] groupTabs = {0, 0, 1, 2};
    /** Per shop: equipment rows, potion indices or gem kinds, as its groupTabs entry says. */
    private static final int[][] shopGoods = {
            {0, 1, 3, 7, 8, 10}, {2, 4, 5, 6, 9, 12, 13}, {0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10}, {0, 1, 2, 3, 4, 5, 6, 7, 8}};

    /** {name, description}; indexed like Game.collected. */
    public static final String[][] collectionInfo = {
            {"古钱币", "一枚锈迹斑斑的古钱"}, {"青铜镜", "镜背刻着奇怪的花纹"}, {"玉佩", "雕着云纹的玉佩"},
            {"陶俑", "一尊小小的陶俑"}, {"铜铃", "摇起来没有声音"}, {"竹简", "字迹已经模糊不清"},
            {"瓷瓶", "釉色如新的瓷瓶"}, {"金印", "分量很重的金印"}};

    /** Drop rates per mille: drop value 100 + i gives potion i, 200 + i gem kind i. */
    public static final int[] potionRates = {30, 30, 30, 10, 100, 50, 20, 30, 30, 80, 60, 40, 20, 10, 5, 1};
    public static final int[] gemRates = {20, 20, 20, 15, 15, 15, 10, 10, 5};

    /**
     * Equipment rows: itemDefs[id][k] makes attrs[k], either {value} or {min, max}. [22] is the drop
     * rate per mille of drop value id.
     */
    public static final short[][][] itemDefs = {
        // 0 短刀
        { {4, 6}, {0}, {0}, {0}, {1}, {31}, {0}, {60}, {0}, {0}, {0}, {0}, {0}, {0}, {0}, {0}, {0}, {0}, {0}, {0}, {3}, {0}, {80},
          {0}, {0}, {0}, {0}, {0}, {0}, {0}, {0}, {0}, {0}, {0} },
        // 1 铁剑
        { {10, 14}, {0}, {0}, {0}, {3}, {32}, {0}, {200}, {0}, {0}, {0}, {0}, {1}, {0}, {0}, {0}, {0}, {0}, {0}, {0}, {3}, {0}, {40},
          {0}, {0}, {0}, {0}, {1}, {0}, {0}, {0}, {0}, {0}, {0} },
        // 2 狼牙棒
        { {18, 24}, {0}, {0}, {0}, {5}, {33}, {0}, {500}, {0}, {0}, {0}, {0}, {2}, {0}, {0}, {0}, {0}, {0}, {0}, {0}, {4}, {0}, {20},
          {1}, {0}, {0}, {0}, {0}, {0}, {0}, {0}, {0}, {0}, {0} },
        // 3 手枪
        { {6, 8}, {0}, {0}, {0}, {2}, {34}, {1}, {300}, {6}, {40}, {128}, {0}, {0}, {1}, {20}, {2}, {10}, {2}, {0}, {0}, {4}, {0}, {30},
          {0}, {0}, {0}, {0}, {0}, {0}, {0}, {0}, {0}, {1}, {1} },
        // 4 猎枪
        { {12, 16}, {0}, {0}, {0}, {6}, {35}, {1}, {800}, {4}, {50}, {256}, {1}, {1}, {1}, {21}, {6}, {12}, {2}, {0}, {0}, {6}, {0}, {10},
          {0}, {0}, {0}, {0}, {0}, {0}, {0}, {0}, {0}, {1}, {1} },
        // 5 手雷
        { {15, 20}, {0}, {0}, {0}, {4}, {36}, {2}, {400}, {3}, {60}, {0}, {0}, {1}, {3}, {27}, {4}, {0}, {0}, {0}, {0}, {5}, {0}, {20},
          {0}, {0}, {0}, {0}, {0}, {0}, {0}, {0}, {0}, {2}, {2} },
        // 6 雷管
        { {25, 30}, {0}, {0}, {0}, {8}, {37}, {2}, {900}, {2}, {80}, {0}, {0}, {2}, {3}, {29}, {8}, {0}, {0}, {0}, {0}, {6}, {0}, {5},
          {0}, {0}, {0}, {0}, {0}, {0}, {0}, {0}, {0}, {2}, {2} },
        // 7 布衣
        { {0}, {2, 3}, {0}, {0}, {1}, {38}, {0}, {50}, {0}, {0}, {0}, {0}, {0}, {0}, {0}, {0}, {0}, {0}, {0}, {0}, {0}, {0}, {80},
          {0}, {0}, {0}, {0}, {0}, {0}, {0}, {0}, {0}, {3}, {3} },
        // 8 皮甲
        { {0}, {5, 7}, {0}, {0}, {3}, {39}, {0}, {180}, {0}, {0}, {0}, {0}, {1}, {0}, {0}, {0}, {0}, {0}, {0}, {0}, {0}, {0}, {40},
          {0}, {0}, {0}, {0}, {0}, {0}, {0}, {0}, {0}, {3}, {3} },
        // 9 铁甲
        { {0}, {10, 13}, {0}, {0}, {6}, {40}, {0}, {600}, {0}, {0}, {0}, {0}, {2}, {0}, {0}, {0}, {0}, {0}, {0}, {0}, {0}, {0}, {10},
          {0}, {0}, {0}, {0}, {0}, {0}, {0}, {0}, {0}, {3}, {3} },
        // 10 护身符
        { {0}, {0}, {2}, {2}, {1}, {41}, {0}, {100}, {0}, {0}, {0}, {0}, {0}, {0}, {0}, {0}, {0}, {0}, {0}, {0}, {0}, {0}, {50},
          {0}, {0}, {0}, {0}, {0}, {0}, {0}, {0}, {0}, {4}, {4} },
        // 11 踏云靴
        { {0}, {0}, {3}, {0}, {3}, {42}, {0}, {800}, {0}, {0}, {0}, {0}, {2}, {0}, {0}, {0}, {0}, {0}, {0}, {0}, {0}, {0}, {0},
          {0}, {0}, {0}, {0}, {0}, {0}, {0}, {0}, {0}, {4}, {4} },
        // 12 潜水装备
        { {0}, {1}, {0}, {0}, {1}, {43}, {0}, {300}, {0}, {0}, {0}, {0}, {1}, {0}, {0}, {0}, {0}, {0}, {0}, {0}, {0}, {0}, {0},
          {0}, {0}, {0}, {0}, {0}, {0}, {0}, {0}, {0}, {4}, {4} },
        // 13 防毒面具
        { {0}, {1}, {0}, {0}, {2}, {44}, {0}, {300}, {0}, {0}, {0}, {0}, {1}, {0}, {0}, {0}, {0}, {0}, {0}, {0}, {0}, {0}, {0},
          {0}, {0}, {0}, {0}, {0}, {0}, {0}, {0}, {0}, {4}, {4} },
        // 14 对戒
        { {0}, {0}, {0}, {5}, {4}, {45}, {0}, {600}, {0}, {0}, {0}, {0}, {2}, {0}, {0}, {0}, {0}, {0}, {0}, {0}, {0}, {0}, {0},
          {0}, {0}, {0}, {0}, {0}, {0}, {0}, {0}, {0}, {4}, {4} },
        // 15 乾坤袋
        { {0}, {0}, {0}, {8}, {5}, {46}, {0}, {1000}, {0}, {0}, {0}, {0}, {3}, {0}, {0}, {0}, {0}, {0}, {0}, {0}, {0}, {0}, {0},
          {0}, {0}, {0}, {0}, {0}, {0}, {0}, {0}, {0}, {4}, {4} }
    };
    private static final String[] itemNames = {"短刀", "铁剑", "狼牙棒", "手枪", "猎枪", "手雷", "雷管", "布衣", "皮甲", "铁甲", "护身符", "踏云靴", "潜水装备", "防毒面具", "对戒", "乾坤袋"};

    /** Status of each element at level 1, {chance %, ticks, power, extra}; statusInfo scales it by level. */
    private static final int[][] STATUS_BASE = {{8, 25, 2, 1}, {8, 25, 2, 1}, {8, 25, 2, 1}, {6, 25, 3, 1}, {8, 25, 2, 1},
            {10, 25, 1, 1}, {6, 25, 3, 1}, {8, 25, 2, 1}, {6, 25, 3, 1}};

    /** The stat bonuses of the item, indexed like Player.stats; equip adds them and unequip takes them off. */
    public short[] getBonuses(int len) {
        short[] bonus = new short[len];
        for (int i = 0; i < BONUS_STATS.length; ++i) {
            if (BONUS_STATS[i] >= 0) {
                bonus[BONUS_STATS[i]] = attrs[i];
            }
        }
        return bonus;
    }

    public int getType() {
        return attrs[33];
    }

    public int getLevel() {
        return attrs[4];
    }

    public String getInfo() {
        return "等级:" + attrs[4] + "&攻击:" + attrs[0] + "&防御:" + attrs[1] + "&敏捷:" + attrs[2] + "&幸运:" + attrs[3];
    }

    public void drawIcon(Graphics g, int[] box) {
        GameMenu.drawSprite(g, 0xF00 | attrs[5], box);
    }

    /**
     * Builds equipment row id with the given quality. With roll set, each {min, max} entry takes a
     * random value in that range, otherwise its min.
     */
    public static GameData createItem(int quality, int id, boolean roll) {
        short[][] def = itemDefs[id];
        GameData item = new GameData();
        item.name = itemNames[id];
        item.attrs = new short[36];
        for (int k = 0; k < def.length; ++k) {
            item.attrs[k] = roll && def[k].length > 1 ? (short) MathUtil.random(def[k][0], def[k][1]) : def[k][0];
        }
        item.attrs[12] = (short) quality;
        item.gemLevels = new int[9];
        return item;
    }

    /** A drop: row id with its own quality. */
    public static GameData createItem(int id) {
        return createItem(itemDefs[id][12][0], id, true);
    }

    public static GameData[] getShopEquipment(int shop) {
        GameData[] items = new GameData[shopGoods[shop].length];
        for (int i = 0; i < items.length; ++i) {
            items[i] = createItem(shopGoods[shop][i]);
        }
        return items;
    }

    /** The potion or gem ids that a shop of that tab sells. */
    public static int[] getShopGoods(int shop) {
        return shopGoods[shop];
    }

    /** The description of the collection entry with this name. */
    public static String getDescription(String name) {
        for (int i = 0; i < collectionInfo.length; ++i) {
            if (collectionInfo[i][0].equals(name)) {
                return collectionInfo[i][1];
            }
        }
        return "";
    }

    /**
     * The status element elem causes at a gem or element level, {chance %, ticks, power, extra}.
     * Levels above 9 count as 9.
     */
    public static int[] statusInfo(int elem, int level) {
        int[] base = STATUS_BASE[elem];
        level = Math.min(level, 9);
        return new int[]{base[0] * level, base[1] * level, base[2] * level, base[3] * level};
    }
}
