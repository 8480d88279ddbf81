/*
 * Runs the player-controlled hero: per-frame input and a state machine, plus inventory, equipment,
 * consumables, buffs and pets. update runs once per frame and takes one of three paths. With Game
 * flag 1 or 2 it calls updateOverworld or updateDungeon, which scroll the view by moveSpeed.
 * Otherwise updatePlayer applies physics and hit handling, then hands off by state to one updateX
 * handler that reads InputState and calls setPhase and setAction. Owned equipment sits in the
 * equips table keyed by the decimal string of an id, stats slots 43 to 45 hold the worn ids, and
 * equipItem and unequip add and remove item bonuses from stats as a pair. Pet stats live in the
 * static pet array and are copied into and out of currentPet by spawnPet and savePet.
 */
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;

// 主角
public final class Player extends Character {
    public Monster leftTarget;    // 近身攻击时左侧的目标
    public Monster rightTarget;   // 近身攻击时右侧的目标
    /**
     * When true, updatePlayer stops right after tickTimers, so movement, hit handling and the
     * state handlers are all skipped for that frame.
     */
    public static boolean pause2;
    /**
     * Set each frame by updateBoat during the ACTIONS[49][5] pose, and cleared by updatePlayer
     * before the state handler runs and by resetFlags, so it stays true only during that pose.
     */
    public static boolean sinking;
    /**
     * Cleared by tryCloudJump and set again on landing, on entering water and by resetFlags;
     * canAirJump needs it true for the cloud shoes, which allows one cloud jump per time in the
     * air.
     */
    public static boolean inputLock;   // 落地后允许再次腾云
    public int idleTicks;         // 攻击次数耗尽后的恢复计时
    public int shotsLeft;         // 剩余射击次数
    /**
     * Cleared at the end of every updatePlayer-mode frame in update.
     */
    public boolean dirty;
    public Monster currentPet;    // 当前召唤出的宠物
    /**
     * Saved stats for the three pets, one slot per pet id; slots 0, 1 and 2 go with classes 59, 61
     * and 62 in spawnPet and savePet.
     */
    public static Monster[] pet = new Monster[3];
    /**
     * Indexed by pet id; spawnPet refuses a pet whose entry is false, and unlockPet sets an entry
     * once.
     */
    public static boolean[] petUnlocked;
    public static Monster tmpPet;
    public boolean[] statusFlags = new boolean[9];   // 各异常状态的免疫标记
    public short nextEquipId;     // 下一个可用装备 ID
    /**
     * Keys are String.valueOf(id); every lookup in this class builds the key the same way, so an
     * int id and a short id of equal value find the same item.
     */
    public Hashtable equips = new Hashtable(156);  // 装备库  key=装备ID
    /**
     * Counts per consumable, indexed like GameData.POUCH_ITEMS and GameData.ITEM_INFO, which
     * useItem reads with the same index.
     */
    public int[] pouch = new int[GameData.POUCH_ITEMS.length];
    /**
     * Counts indexed like GameData.SACK_ITEMS; addSack puts no cap on them.
     */
    public int[] pouch3 = new int[GameData.SACK_ITEMS.length];
    /**
     * Counts indexed like GameData.KEY_ITEMS; addKey puts no cap on them.
     */
    public int[] pouch2 = new int[GameData.KEY_ITEMS.length];
    /**
     * Scroll speed in pixels per tick for updateOverworld and updateDungeon, which add it to velX
     * and to Game.focusX every tick.
     */
    public static int moveSpeed;
    /**
     * Countdown for updateRun: set to 10 when forward is let go, and the run turns into state 3
     * when it runs out.
     */
    public int waitTimer;
    /**
     * 0 makes meleeHit test only leftTarget or rightTarget, chosen by facing; any other value
     * scans the whole actor list. The static block starts it at 1.
     */
    public static int targetMode;
    /**
     * Set when a ledge is grabbed in the air; while it is false, updateHang drops the hero into
     * fall state 6.
     */
    public boolean jumpReady;
    /**
     * Fixed-point y that updateHang pins the hero to while hanging.
     */
    public int targetY;
    /**
     * Fixed-point x range the body must stay within while hanging, taken from the body box at the
     * moment of the grab.
     */
    public int minX;
    public int maxX;
    public int respawnDropY;
    /**
     * Fixed-point position stored by init through saveSpawnPoint and restored by setPhase(24).
     */
    public int spawnX;
    public int spawnY;
    // Set when a region script's actor touches the player (Game.checkObjectInRegion).
    public boolean pendingTouch;
    public int factor = 2;
    /**
     * Passed to idleFor by updateStand; once idleFor reports true while no key is down, the idle
     * pose ACTIONS[0][1] starts.
     */
    public int idleDelay = 30;
    public static final int[][] SCALE_TABLE;

    static {
        // Builds the three pet stat holders; their classIds match the gid mapping in spawnPet and
        // savePet, and resetState later gives each one a fresh stats array.
        for (int i = 0; i < pet.length; ++i) {
            pet[i] = new Monster();
        }
        pet[0].classId = 59;
        pet[1].classId = 61;
        pet[2].classId = 62;

        petUnlocked = new boolean[3];
        tmpPet = new Monster();
        moveSpeed = 4;
        targetMode = 1;
        SCALE_TABLE = new int[][]{{16384, 16384, 16384}, {16384, 16384, 16384}};
    }

    /**
     * stats holds 50 entries. Among those used here, 0 and 1 are current and full HP as addHp and
     * spawnPet use them, 4 is the level, 9 money, 43 to 45 the worn item ids, 46 the pet id and 47
     * to 49 the item counts per group.
     */
    public Player() {
        stats = new short[50];
        title = "胡八一";
    }

    // 获得新装备，可显示摸包动画
    public final boolean addEquip(final GameData input, final boolean flag, final int effectX, final int effectY) {
        // Returns false for null input, or when the item's group already holds 52 items. Otherwise
        // the item is stored under the first free id at or above nextEquipId. attrs[33] picks the
        // group: 0, 1 and 2 count in stats[47], 3 in stats[48] and 4 in stats[49]. throwEquip
        // undoes the same counts.
        if (input == null) {
            System.out.println("addAEquip,添加的equip为 null ！");
            return false;
        }
        if (isFull(input)) {
            // Fills Character.hitBox with the body box so the message is centered above the hero's
            // head.
            getRect(1, Character.hitBox);
            Character.showFloatText("装备篓已满！", 0, 16777215, 16318464, (Character.hitBox[0] + Character.hitBox[2]) / 2, Character.hitBox[1]);
            return false;
        }

        // Walks nextEquipId upward past ids already taken; the free id found becomes this item's
        // key and stays in nextEquipId, so the next call starts its search there.
        while (equips.containsKey(String.valueOf(nextEquipId))) {
            ++nextEquipId;
        }
        input.attrs[34]++;
        equips.put(String.valueOf(nextEquipId), input);
        if (flag) {
            // qualityColors holds two colors per quality level, so quality q reads entries 2q and
            // 2q+1; quality 3 uses entries 6 and 7.
            final int m = GameData.qualityColors[input.attrs[12] * 2];
            final int n = GameData.qualityColors[input.attrs[12] * 2 + 1];
            Character.showFloatText(input.name, 0, m, n, effectX, effectY);
        }

        short obj;
        if ((obj = input.attrs[33]) == 0 || obj == 2 || obj == 1) {
            stats[47]++;
        } else if (obj == 3) {
            stats[48]++;
        } else if (obj == 4) {
            stats[49]++;
        }
        return true;
    }

    // 丢弃装备
    public final void throwEquip(final int id) {
        // An id missing from equips fails the Assert. The group count is lowered and a worn item
        // is taken off first, so its bonuses leave stats before the entry is removed.
        GameData equip;
        Assert.check((equip = (GameData) equips.get(String.valueOf(id))) != null,
                "throwAEquip,丢弃的装备为空，equipId = " + id);

        // 更新装备数统计
        short obj;
        if ((obj = equip.attrs[33]) == 0 || obj == 2 || obj == 1) {
            stats[47]--;
        } else if (obj == 3) {
            stats[48]--;
        } else if (obj == 4) {
            stats[49]--;
        }

        // unequip looks the item up in equips, which is why the removal has to come last.
        if (id == stats[43] || id == stats[44] || id == stats[45]) {
            unequip(id);
        }

        equips.remove(String.valueOf(id));
    }

    /**
     * Full means 52 items in the item's group. && binds tighter than ||, so each group's count is
     * checked only for its own types, and a type outside 0 to 4 is never full.
     */
    private boolean isFull(final GameData equip) {
        boolean flag = false;
        short obj;
        if (((obj = equip.attrs[33]) == 0 || obj == 2 || obj == 1) && stats[47] >= 52 || obj == 3 && stats[48] >= 52 || obj == 4 && stats[49] >= 52) {
            flag = true;
        }
        return flag;
    }

    // 摸包(消耗品) 显示摸包动画
    public final boolean addPouch(final int p, final int cnt, final boolean flag, final int effectX, final int effectY) {
        // The cap applies only to additions: at a count of 9 or more, gains are refused, but
        // useItem's -1 still goes through. The check looks at the count before adding, so adding 3
        // to a count of 8 gives 11.
        if (!canAddPouch(p) && cnt > 0) return false;

        pouch[p] += cnt;
        if (cnt > 0 && flag) {
            Character.showFloatText(GameData.POUCH_ITEMS[p][0], 0, GameData.qualityColors[0], GameData.qualityColors[1], effectX, effectY);
        }
        return true;
    }

    private boolean canAddPouch(final int arrayId) {
        boolean flag = true;
        if (pouch[arrayId] >= 9) {
            flag = false;
        }
        return flag;
    }

    /**
     * Key items have no cap and this always returns true; a negative cnt lowers the count without
     * showing any text.
     */
    public final boolean addKey(final int arrayId, final int cnt, final boolean flag, final int effectX, final int effectY) {
        pouch2[arrayId] += cnt;
        if (cnt > 0 && flag) {
            Character.showFloatText(GameData.KEY_ITEMS[arrayId][0], 0, GameData.qualityColors[0], GameData.qualityColors[1], effectX, effectY);
        }
        return true;
    }

    public final boolean addSack(final int arrayId, final int cnt, final boolean flag, final int effectX, final int effectY) {
        // Same as addKey, for the sack items.
        pouch3[arrayId] += cnt;
        if (cnt > 0 && flag) {
            Character.showFloatText(GameData.SACK_ITEMS[arrayId][0], 0, GameData.qualityColors[0], GameData.qualityColors[1], effectX, effectY);
        }
        return true;
    }

    public final boolean addMoney(final int money, final boolean flag, final int effectX, final int effectY) {
        // Money is held in the short stats[9], read back through & 0xFFFF, and capped at 32000. If
        // money is at least the room left, the total is set to 32000 and false comes back with no
        // text; with 31990 held, adding 10 hits the cap. A negative amount lowers the total.
        if (money >= 32000 - getMoney()) {  // 金币最多 32000
            setMoney(32000);
            return false;
        }
        setMoney(getMoney() + money);
        if (flag && money > 0) {
            Character.showFloatText("" + money, 3, 16288039, 6502916, effectX, effectY);
        }

        return true;
    }

    private int getMoney() {
        return stats[9] & 0xFFFF;
    }

    private void setMoney(final int val) {
        stats[9] = (short) val;
    }

    // 穿上装备
    public final boolean equipItem(final int equipId) {
        // Returns false if the id is unknown or stats[4] is below the item's level. Wearing an
        // item replaces whatever the same slot holds through unequip, so one slot never adds its
        // bonuses twice. shotsLeft is refilled from stats[31] because the new bonuses can change
        // that value.
        GameData equip;
        if ((equip = (GameData) equips.get(String.valueOf(equipId))) == null) {
            return false;
        }
        if (stats[4] < equip.getLevel()) {
            System.out.println("putOnEquip()->equipID=" + equipId + ", heroLevel=" + stats[4] + ", equipLevel=" + equip.getLevel() + ",等级不够！无法装备");
            return false;
        }

        // getType 0 to 2 share slot 43, which attackType and shootArrow read as the weapon; 3 goes
        // to slot 44 and 4 to slot 45, which the gear checks such as hasSwimGear read.
        int index = 0;
        switch (equip.getType()) {
            case 0: case 1: case 2: index = 43; break;
            case 3: index = 44; break;
            case 4: index = 45; break;
            default: break;
        }

        if (stats[index] != -1) {      // 已经装备了同类型的装备
            unequip(stats[index]);     // 卸下这件装备
        }
        stats[index] = (short) equipId;  // 穿上当前装备

        // getBonuses gives one delta per stats entry; unequip subtracts the same array, so wearing
        // and then removing an item leaves stats as they were.
        final short[] bonus = equip.getBonuses(stats.length);

        for (int i = 0; i < bonus.length; ++i) {
            if (bonus[i] != 0) {
                stats[i] += bonus[i];  // 加上当前装备的属性加成
            }
        }
        setStatBonus(stats[40], stats[41], 0);
        shotsLeft = stats[31];

        System.out.println("穿上： " + equip.name);
        return true;
    }

    // 卸下当前类型的装备
    private void unequip(final int id) {
        // Clears the slot chosen by the item's type and subtracts its bonuses. The id must be in
        // equips, because the lookup result is used at once.
        GameData equip;
        int index;
        switch ((equip = (GameData) equips.get(String.valueOf(id))).getType()) {
            case 0: case 1: case 2: index = 43; break;
            case 3: index = 44; break;
            default: index = 45; break;
        }
        stats[index] = -1;

        final short[] bonus = equip.getBonuses(stats.length);
        for (int i = 0; i < bonus.length; ++i) {
            if (bonus[i] != 0) {
                stats[i] -= bonus[i];
            }
        }
        setStatBonus(stats[40], 0, 0);
        System.out.println("卸下： " + equip.name);
    }

    // 使用小P袋中的物品
    public final void useItem(final int index) {
        // Does nothing when the count is 0. The count drops by one before the effect. Indexes 0 to
        // 2 each clear one status, make the hero immune to it and start a 750-tick timer, the span
        // the messages of 7 and 8 call 60 seconds; 3 clears and guards all nine statuses for 125
        // ticks.
        if (pouch[index] > 0) {
            addPouch(index, -1, false, 0, 0);
            final short[] gInfo = GameData.ITEM_INFO[index];
            // hitBox is used by cases 7 and 8 to place their messages above the hero.
            getRect(1, Character.hitBox);
            switch (index) {
                case 0:
                    clearStatus(8);
                    statusFlags[8] = true;
                    buffTimers[6] = 750;
                    return;
                case 1:
                    clearStatus(5);
                    statusFlags[5] = true;
                    buffTimers[3] = 750;
                    return;
                case 2:
                    clearStatus(6);
                    statusFlags[6] = true;
                    buffTimers[4] = 750;
                    return;
                case 3:
                    for (int d = 0; d < 9; d++) {
                        clearStatus(d);
                        statusFlags[d] = true;
                    }
                    buffTimers[5] = 125;
                    System.out.println("解除一切，药效开始");
                    return;
                case 4:
                case 5: case 6:
                    // Heals gInfo[1] percent of stats[1], dividing last: with stats[1] at 200 and
                    // gInfo[1] at 30 that is 60 HP.
                    addHp(stats[1] * gInfo[1] / 100, 0);
                    return;
                case 7:         // 攻击药水
                    // The bonus is taken only when no attack buff is running; another potion only
                    // resets the timer to 750. With stats[5] at 75 the bonus is 37, giving 112,
                    // and tickBuffs or clearBuffs later subtract exactly that 37.
                    if (buffTimers[1] <= 0) {
                        buffValues[1] = stats[5] / 2;
                        stats[5] += buffValues[1];        // 攻击增加为原来的150%
                    }
                    buffTimers[1] = 750;
                    Character.showFloatText("60秒内攻击加强", 0, 16288039, 0, (Character.hitBox[0] + Character.hitBox[2]) / 2, Character.hitBox[1]);
                    return;
                case 8:         // 防御药水
                    if (buffTimers[2] <= 0) {
                        // Same rule as the attack potion, applied to defence in stats[20].
                        buffValues[2] = stats[20] / 2;
                        stats[20] += buffValues[2];
                    }
                    buffTimers[2] = 750;
                    Character.showFloatText("60秒内防御加强", 0, 16288039, 0, (Character.hitBox[0] + Character.hitBox[2]) / 2, Character.hitBox[1]);
                    return;
                case 9: case 10: case 11: case 12: case 13: case 14:
                    // Starts buff 0: tickBuffs heals buffValues[0] on each tick whose remaining
                    // count is a multiple of 12. From 125 that happens at 120, 108 and on down to
                    // 12, ten heals in all.
                    buffTimers[0] = 125;
                    buffValues[0] = gInfo[1];
                    return;
                case 15:        // 升一级
                    // Raises the level by one through addLevel, passing false where resetState
                    // passes true.
                    addLevel(stats[4] + 1, false);
                    break;
                default: break;
            }
        }
    }

    // 药水持续时间计数
    public final void tickBuffs() {
        // Runs once per frame from update. Buff 0 heals, 1 and 2 hold the attack and defence
        // bonus, 3, 4 and 6 hold immunity to statuses 5, 6 and 8, and 5 holds immunity to all of
        // them. The immunity flags are set again every tick, so resetFlags during a buff clears
        // them only until the next tick. When a timer reaches 0 the bonus in buffValues is taken
        // back or the flags are cleared.
        for (int i = 0; i < buffTimers.length; ++i) {
            if (buffTimers[i] > 0) {
                // Healing is skipped at 0 HP, so this buff cannot bring the hero back.
                if (i == 0 && buffTimers[i] % 12 == 0 && stats[0] > 0) {
                    addHp(buffValues[i], 0);
                } else if (i == 3) {
                    statusFlags[5] = true;
                } else if (i == 4) {
                    statusFlags[6] = true;
                } else if (i == 6) {
                    statusFlags[8] = true;
                } else if (i == 5) {
                    for (int k = 0; k < statusFlags.length; ++k)
                        statusFlags[k] = true;
                }
                if (--buffTimers[i] <= 0) {
                    switch (i) {
                    case 1:        // buff结束后还原buff生效前的属性值
                        stats[5] -= buffValues[i];
                        break;
                    case 2: stats[20] -= buffValues[i]; break;

                    case 3: statusFlags[5] = false; break;
                    case 4: statusFlags[6] = false; break;
                    case 5:
                        for (int k = 0; k < statusFlags.length; ++k) {
                            statusFlags[k] = false;
                        }
                        System.out.println("解除一切，药效结束");
                        break;
                    case 6: statusFlags[8] = false; break;
                    default: break;
                    }
                }
            }
        }
    }

    public final void clearBuffs() {
        // Ends every running buff at once with the same undo steps tickBuffs runs at expiry.
        // Timers already at 0 are skipped, so a bonus is never subtracted twice.
        for (int i = 0; i < buffTimers.length; ++i) {
            if (buffTimers[i] > 0) {
                buffTimers[i] = 0;

                switch (i) {
                case 1:
                    stats[5] -= buffValues[i];
                    break;
                case 2: stats[20] -= buffValues[i]; break;

                case 3: statusFlags[5] = false; break;
                case 4: statusFlags[6] = false; break;
                case 5: for (int k = 0; k < statusFlags.length; ++k) statusFlags[k] = false; break;
                case 6: statusFlags[8] = false; break;
                default: break;
                }
            }
        }
    }

    // 宝石镶嵌到装备上
    public final void enchant(final GameData equip, final int nKind) {
        // nKind picks a row of gemData, a gemLevels entry and attrs[23 + nKind], so it must be
        // below all their lengths. The gem's bonus goes onto both the item and the player's stats.
        Assert.check(equip != null && nKind >= 0, "enchase():装备为空或宝石id非法。");

        // attrs[33] picks what the gem adds. Types 0 to 2 add gemData column 0 to attrs[0] and
        // stats[5], type 3 adds column 1 to attrs[1] and stats[20], and type 4 adds columns 2 and
        // 3. Only the first group raises gem levels, and only when attrs[23 + nKind] is already
        // above 0.
        switch (equip.attrs[33]) {
            case 0: case 1: case 2:
                equip.attrs[0] += GameData.gemData[nKind][0];
                if (equip.attrs[23 + nKind] > 0) {
                    equip.gemLevels[nKind]++;
                    equip.attrs[23 + nKind]++;
                    stats[10 + nKind]++;
                }
                stats[5] += GameData.gemData[nKind][0];
                break;
            case 3:
                equip.attrs[1] += GameData.gemData[nKind][1];
                stats[20] += GameData.gemData[nKind][1];
                break;
            case 4:
                equip.attrs[2] += GameData.gemData[nKind][2];
                equip.attrs[3] += GameData.gemData[nKind][3];
                stats[21] += GameData.gemData[nKind][2];
                stats[22] += GameData.gemData[nKind][3];
                break;
            default: break;
        }
        // attrs[35] counts the gems set into the item, whatever its type.
        equip.attrs[35]++;

        System.out.println("镶嵌 " + GameData.KEY_ITEMS[nKind][0] + " 到 " + equip.name);
    }

    // 恢复角色出生状态
    public final void resetState() {
        // Zeroes stats first, then sets slots 43 to 46 to -1, meaning no worn item and no pet.
        // addLevel(1, true) runs last, on the zeroed stats.
        for (int i = 0; i < stats.length; ++i) {
            stats[i] = 0;
        }
        stats[43] = -1;
        stats[44] = -1;
        stats[45] = -1;
        stats[46] = -1;
        equips.clear();  // 清空所有持有装备
        pouch = new int[GameData.POUCH_ITEMS.length];
        pouch3 = new int[GameData.SACK_ITEMS.length];
        pouch2 = new int[GameData.KEY_ITEMS.length];

        for (int i = 0; i < petUnlocked.length; ++i) {
            petUnlocked[i] = false;
        }
        for (int i = 0; i < pet.length; ++i) {
            // Pets get fresh 30-entry stats arrays; spawnPet later copies from them by the length
            // of currentPet.stats.
            pet[i].stats = new short[30];
        }
        currentPet = null;
        addLevel(1, true);
    }

    // The point where state 24 puts the player back.
    private void saveSpawnPoint() {
        spawnX = posX;
        spawnY = posY;
    }

    public final void init() {
        // In the normal mode, with neither Game flag 1 nor 2, the hero stands, saves the spawn
        // point and brings back the pet in stats[46] at full HP; spawnPet does nothing while that
        // is -1. In the other two modes the pet is dropped. Re-equipping stats[43] makes equipItem
        // unequip and wear the same item, so stats end unchanged while setStatBonus and shotsLeft
        // are refreshed.
        super.init();

        if (!Game.isFlagSet((byte) 1) && !Game.isFlagSet((byte) 2)) {
            setPhase(0);
            setAction(GameMenuKeys.ACTIONS[0][0]);
            flags |= 0x1000001;
            saveSpawnPoint();
            spawnPet(stats[46], true, true);
        } else {
            flags |= 0x1000000;
            flags &= ~0x1;
            cameraMode = 1545;

            currentPet = null;
        }

        resetFlags();
        shotsLeft = stats[31];

        if (stats[43] >= 0) equipItem(stats[43]);
    }

    // 复制玩家角色数据(坐标、属性、装备、道具)
    public final void copyFrom(final Player another) {
        // Copies position, stats and the three item arrays. The equips table is rebuilt, but it
        // holds the same GameData objects, so a change to an item shows up in both players.
        if (another == null) return;

        posX = another.posX;
        posY = another.posY;

        System.arraycopy(another.stats, 0, stats, 0, stats.length);

        // 装备
        equips = new Hashtable(156);
        Enumeration e = another.equips.keys();
        while (e.hasMoreElements()) {
            String key = (String) e.nextElement();
            GameData equip = (GameData) another.equips.get(key);
            equips.put(key, equip);
        }

        // 道具
        System.arraycopy(another.pouch, 0, pouch, 0, pouch.length);
        System.arraycopy(another.pouch2, 0, pouch2, 0, pouch2.length);
        System.arraycopy(another.pouch3, 0, pouch3, 0, pouch3.length);

        for (int i = 0; i < pet.length; ++i) {
            System.arraycopy(pet[i].stats, 0, pet[i].stats, 0, pet[i].stats.length);
        }
    }

    // Also run by the scripts that stop the hero (a teleport in the room, a camera move).
    public final void resetFlags() {
        // Clears movement and water flags, and every status along with its immunity flag.
        // inputLock becomes true, so a cloud jump is allowed again.
        waitTimer = 0;

        airborne = false;

        sinking = false;
        inputLock = true;

        diving = false;
        waterMoving = false;
        waterStanding = false;

        for (int i = 0; i < statusFlags.length; ++i) {
            clearStatus(i);
            statusFlags[i] = false;
        }
    }

    public final boolean setPhase(final int phase) {
        // Returns false with no change when super.setPhase refuses. Bit 0x1 of flags is set only
        // for phases 0 to 4, 7 and 8, and only while no object is attached through relativeMisc.
        // Every accepted phase clears 0x5A000000, sets 0x40001000, sets airborne to false and
        // resets cameraMode before the phase-specific steps below.
        if (!super.setPhase(phase))
            return false;

        if (phase != 1 && phase != 0 && phase != 2 && phase != 3 && phase != 4 && phase != 7 && phase != 8
                || relativeMisc != null) {
            flags &= ~0x1;
        } else {
            flags |= 0x1;
        }
        clearFlag(0x5A000000);
        cameraMode = 1545;
        airborne = false;
        setFlag(0x40001000);
        switch (phase) {
            case 2:
                waitTimer = 0;
                break;

            case 4:
                // Some phases raise a flag in currentPet.params for the pet to read: phase 4 sets
                // PUSH_FLAG_SLOT, and phases 8 and 50 set CMD_ATTACK.
                if (currentPet != null) {
                    currentPet.params[Monster.PUSH_FLAG_SLOT] = 1;
                }
                break;

            case 5:
            case 6:
                // Phases 5 and 6 are the airborne ones; phase 5 sends Monster signal 5 and phase 6
                // sends signal 4.
                airborne = true;
                if (phase == 5) {
                    Monster.signal(5);
                    break;
                }
                if (phase == 6) {
                    Monster.signal(4);
                }
                break;

            case 8:
                if (currentPet != null) {
                    currentPet.params[Monster.CMD_ATTACK] = 1;
                }
                break;

            case 13:
            case 26:
                clearFlag(0x40001000);
                break;

            case 19:
                cameraMode = 1545;
                break;

            case 24:
                posX = spawnX;
                // respawnDropY is shifted into fixed point, so it moves the respawn point down by that
                // many pixels.
                posY = spawnY + (respawnDropY << 8);
                flags &= 0xfeffffff;
                flags |= 0x20;
                break;

            case 49:
                Monster.signal(6);
                break;

            case 50:
                if (currentPet != null) {
                    currentPet.params[Monster.CMD_ATTACK] = 1;
                }
                break;

            default: break;
        }
        return true;
    }

    /**
     * Skipped while Game.cameraTarget is set. Each non-zero byte of cameraOverride replaces the
     * same byte of cameraMode, and its top bits are kept. With cameraMode 1545 (0x0609), the low
     * byte 9 puts y 20 pixels above the hero. The next byte 6 gives ((1536 - 2048) >> 8) * 15 =
     * -30, so the focus sits 30 pixels ahead of a hero facing right; facing left flips that unless
     * cameraOverride set the byte.
     */
    public final void applyCamera() {
        if (Game.cameraTarget != null) {
            return;
        }

        int high = cameraOverride & ~0xffffff;
        int withY = high | ((cameraOverride & 0xff) != 0 ? cameraOverride : cameraMode) & 0xff;
        int pos = withY | ((cameraOverride & 0xff00) != 0 ? cameraOverride : cameraMode) & 0xff00;

        int y = (posY >> 8) - ((pos & 0xff) - 8) * 20;

        int x = ((pos & 0xff00) - 2048 >> 8) * 15;
        if (facing() == -1 && (cameraOverride & 0xff00) == 0) x = -x;
        x = (posX >> 8) - x;

        // The top bits lock the camera: 0x1000000 keeps the current x, 0x8000000 keeps y and
        // 0x2000000 keeps both, and clampCamera then holds the hero inside the locked view.
        if ((pos & 0x1000000) != 0) {
            x = Game.focusX;
            clampCamera();
        } else if ((pos & 0x8000000) != 0) {
            y = Game.focusY;
            clampCamera();
        } else if ((pos & 0x2000000) != 0) {
            x = Game.focusX;
            y = Game.focusY;
            clampCamera();
        }
        Game.setFocus(x, y);
        // cameraOverride is cleared only when no lock bit is set, so a lock lasts until
        // cameraOverride is changed again, while a plain offset lasts one frame.
        if ((pos & 0x1000000) == 0 && (pos & 0x8000000) == 0 && (pos & 0x2000000) == 0) {
            cameraOverride = 0;
        }
    }

    private void clampCamera() {
        final int offsetX = Math.abs(box[0] + box[2]) / 2;
        // Positions are 8-bit fixed point, hence the final << 8. The limit is 120 pixels either
        // side of Game.focusX, pulled inward by offsetX. The player is stopped only while moving
        // toward that edge, so walking back into view is never blocked.
        if (posX <= Game.focusX - 120 + offsetX << 8 && velX <= 0) {
            posX = Game.focusX - 120 + offsetX << 8;
            accX = 0;
            velX = 0;
            return;
        }
        if (posX >= Game.focusX + 120 - offsetX << 8 && velX >= 0) {
            posX = Game.focusX + 120 - offsetX << 8;
            accX = 0;
            velX = 0;
        }
    }

    // 每帧更新
    public final void update() {
        // Item hints are refreshed every frame, even when the rest is skipped in game states 13
        // and 15. Buffs and effects tick before the mode split, so they run in all three modes.
        // leftTarget and rightTarget are dropped after updatePlayer, so they must be set again
        // before the next frame's melee hit reads them.
        updateItemHints();

        if (!isPaused() && Game.gameState != 15 && Game.gameState != 13) {
            tickBuffs();
            tickEffects();

            // Key code 1024 toggles the HUD.
            if (InputState.isPressed(1024)) {
                Game.showHud = !Game.showHud;
            }

            if (Game.isFlagSet((byte) 1)) {
                updateOverworld();
                return;
            }
            if (Game.isFlagSet((byte) 2)) {
                updateDungeon();
                return;
            }

            updatePlayer();
            applyCamera();
            leftTarget = null;
            rightTarget = null;
            dirty = false;
        }
    }

    public final void updateItemHints() {
        // Each hint moves from 1 to 99 when the count it watches reaches its threshold, and back
        // to 1 when the count drops below it; a hint holding any other value is left alone. Hint
        // 16, for example, watches pouch[12] and needs 5.
        if (Game.itemHints[15] == 1 && pouch[10] >= 1) {
            Game.itemHints[15] = 99;
        } else if (Game.itemHints[15] == 99 && pouch[10] < 1) {
            Game.itemHints[15] = 1;
        }
        if (Game.itemHints[16] == 1 && pouch[12] >= 5) {
            Game.itemHints[16] = 99;
        } else if (Game.itemHints[16] == 99 && pouch[12] < 5) {
            Game.itemHints[16] = 1;
        }
        if (Game.itemHints[18] == 1 && pouch[0] >= 1) {
            Game.itemHints[18] = 99;
        } else if (Game.itemHints[18] == 99 && pouch[0] < 1) {
            Game.itemHints[18] = 1;
        }
        if (Game.itemHints[19] == 1 && pouch[2] >= 1) {
            Game.itemHints[19] = 99;
        } else if (Game.itemHints[19] == 99 && pouch[2] < 1) {
            Game.itemHints[19] = 1;
        }
        if (Game.itemHints[17] == 1 && pouch[1] >= 1) {
            Game.itemHints[17] = 99;
        } else if (Game.itemHints[17] == 99 && pouch[1] < 1) {
            Game.itemHints[17] = 1;
        }
        if (Game.itemHints[20] == 1 && pouch[11] >= 5) {
            Game.itemHints[20] = 99;
        } else if (Game.itemHints[20] == 99 && pouch[11] < 5) {
            Game.itemHints[20] = 1;
        }
        if (Game.itemHints[21] == 1 && pouch[13] >= 3) {
            Game.itemHints[21] = 99;
        } else if (Game.itemHints[21] == 99 && pouch[13] < 3) {
            Game.itemHints[21] = 1;
        }
        if (Game.itemHints[22] == 1 && pouch3[3] >= 1) {
            Game.itemHints[22] = 99;
        } else if (Game.itemHints[22] == 99 && pouch3[3] < 1) {
            Game.itemHints[22] = 1;
        }
        if (Game.itemHints[27] == 1 && pouch3[2] >= 1) {
            Game.itemHints[27] = 99;
        } else if (Game.itemHints[27] == 99 && pouch3[2] < 1) {
            Game.itemHints[27] = 1;
        }
        if (Game.itemHints[23] == 1 && pouch2[2] >= 3) {
            Game.itemHints[23] = 99;
        } else if (Game.itemHints[23] == 99 && pouch2[2] < 3) {
            Game.itemHints[23] = 1;
        }
        if (Game.itemHints[24] == 1 && pouch2[3] >= 3) {
            Game.itemHints[24] = 99;
        } else if (Game.itemHints[24] == 99 && pouch2[3] < 3) {
            Game.itemHints[24] = 1;
        }
        if (Game.itemHints[25] == 1 && pouch2[0] >= 3) {
            Game.itemHints[25] = 99;
        } else if (Game.itemHints[25] == 99 && pouch2[0] < 3) {
            Game.itemHints[25] = 1;
        }
    }

    private static boolean isPaused() {
        // Always false, so update never skips a frame through this check.
        return false;
    }

    // 掉出地图底部
    private void checkFall() {
        // viewRect is in pixels, so it is shifted to compare with posY in fixed point.
        if (Game.isFlagSet((byte) 4) && posY > Game.viewRect[3] << 8) {
            // Runs only with Game flag 4 set; the hero is deactivated, the pet is dropped and Game
            // state 8 follows.
            setActive(false);
            currentPet = null;
            stats[46] = -1;
            Game.setState(8);
        }
    }

    private void updateOverworld() {
        // Free movement on both axes at getSpeed(3) pixels per tick, plus the constant moveSpeed
        // scroll. A hit shows action 6, or action 4 at 0 HP, with 10 ticks of hurtTimer. Action 6
        // returns to 0 once flag 0x44000000 is set, and actions 3 to 5 end the run through
        // Game.setState(8) on that same flag. Those three actions also stop horizontal movement
        // and the left-edge push.
        move();

        if (hurtTimer > 0) {
            --hurtTimer;
        }

        if (hasFlag(0x40100000)) {
            if (stats[0] <= 0) {
                setAction(4);
            } else {
                setAction(6);
            }
            hurtTimer = 10;
            clearFlag(0x40100000);
        }

        if (action == 6) {
            if (hasFlag(0x44000000)) {
                setAction(0);
            }
        } else if ((action == 3 || action == 4 || action == 5) && hasFlag(0x44000000)) {
            setActive(false);
            Game.setState(8);
        }
        if (InputState.held(1)) {
            // getSpeed gives pixels, shifted into fixed point; key 1 moves up and key 2 moves
            // down.
            velY = -getSpeed(3) << 8;
        } else if (InputState.held(2)) {
            velY = getSpeed(3) << 8;
        } else {
            velY = 0;
        }
        if (InputState.held(leftKey())) {
            velX = -getSpeed(3) << 8;
        } else if (InputState.held(rightKey())) {
            velX = getSpeed(3) << 8;
        } else {
            velX = 0;
        }
        // moveSpeed, 4 pixels per tick, is added on top of the player's own input. The camera x is
        // placed at Game.focusX + moveSpeed.
        velX += moveSpeed << 8;

        if (action == 3 || action == 4 || action == 5) {
            velX = 0;
        }
        getRect(1, Character.hitBox);
        getFrameBox(1, Character.frameBox);
        // The left map edge pushes the player forward. The right edge holds only while
        // viewRect[2] is more than moveSpeed short of the map width.
        if (Character.hitBox[0] <= Game.viewRect[0] && action != 3 && action != 4 && action != 5) {
            posX = Game.viewRect[0] - Character.frameBox[0] << 8;
        } else if (Character.hitBox[2] >= Game.viewRect[2] && Game.viewRect[2] < TileMap.width - moveSpeed) {
            posX = Game.viewRect[2] - Character.frameBox[2] << 8;
        }
        // Same vertical offset formula as applyCamera, taken from cameraMode alone.
        int y = (posY >> 8) - ((cameraMode & 0xFF) - 8) * 20;

        Game.setFocus(Game.focusX + moveSpeed, y);
    }

    private void updateDungeon() {
        // Same scheme as updateOverworld, with action 87 for a hit, 88 for death and 84 to
        // recover. Here no action freezes velX, and the left map edge always pushes the hero.
        move();

        if (hurtTimer > 0) {
            --hurtTimer;
        }

        if (hasFlag(0x40100000)) {
            if (stats[0] <= 0) {
                setAction(88);
            } else {
                setAction(87);
            }
            hurtTimer = 10;
            clearFlag(0x40100000);
        }

        if (action == 87) {
            if (hasFlag(0x44000000)) {
                setAction(84);
            }
        } else if (action == 88 && hasFlag(0x44000000)) {
            setActive(false);
            Game.setState(8);
        }
        if (InputState.held(1)) {
            velY = -getSpeed(3) << 8;
        } else if (InputState.held(2)) {
            velY = getSpeed(3) << 8;
        } else {
            velY = 0;
        }
        if (InputState.held(leftKey())) {
            velX = -getSpeed(3) << 8;
        } else if (InputState.held(rightKey())) {
            velX = getSpeed(3) << 8;
        } else {
            velX = 0;
        }
        velX += moveSpeed << 8;

        getRect(1, Character.hitBox);
        getFrameBox(1, Character.frameBox);
        if (Character.hitBox[0] <= Game.viewRect[0]) {
            posX = Game.viewRect[0] - Character.frameBox[0] << 8;
        } else if (Character.hitBox[2] >= Game.viewRect[2] && Game.viewRect[2] < TileMap.width - moveSpeed) {
            posX = Game.viewRect[2] - Character.frameBox[2] << 8;
        }
        int y = (posY >> 8) - ((cameraMode & 0xFF) - 8) * 20;

        Game.setFocus(Game.focusX + moveSpeed, y);
    }

    private boolean ignoresHits() {
        if (state != 10 && action != GameMenuKeys.ACTIONS[5][11] && action != GameMenuKeys.ACTIONS[49][5]) {
            return false;
        }
        return true;
    }

    // 受伤或死亡
    private void handleHit() {
        // A hit shows up as flag 0x40100000, set by damage.
        if (hasFlag(0x40100000)) {
            // Death always ends in state 11. A hit the player survives keeps the current state in
            // the air, on the boat and while running, and only changes the animation. Anywhere
            // else it enters state 10. A crate being pushed or pulled is let go first, so it stops.
            if (state == 26) {
                onContact(2, relativeMisc);
            }
            if (stats[0] <= 0) {
                if (state == 49) {
                    setAction(GameMenuKeys.ACTIONS[49][7]);
                } else {
                    playAnim(GameMenuKeys.ACTIONS[11][0], -1, 3);
                }
                setPhase(11);
                setFlag(0x42000000);
            } else if (state == 49) {
                setAction(GameMenuKeys.ACTIONS[49][6]);
            } else if (state != 5 && state != 6) {
                if (state == 4) {
                    setAction(GameMenuKeys.ACTIONS[4][4]);
                } else {
                    setAction(GameMenuKeys.ACTIONS[10][0]);
                    if (state != 10) {
                        setPhase(10);
                    }
                }
            } else {
                setAction(GameMenuKeys.ACTIONS[5][11]);
            }
            // Monster.signal(8) goes out for every hit, fatal or not, and the flag is cleared so
            // each hit is handled once.
            Monster.signal(8);
            clearFlag(0x40100000);
        }
    }

    // 主角更新函数
    private void updatePlayer() {
        // hurtTimer counts down even on frames where the rest is skipped. Order matters here: move
        // and updatePhysics run first, so the hit, map, water and shot checks see this frame's
        // position. handleHit runs before the state switch, so a new hurt or death state is
        // handled in the same frame.
        if (hurtTimer > 0) --hurtTimer;

        // While Game.activeSeq is 0 or more and the current object's property 16398 is 0 or 1, the
        // hero stays frozen apart from hurtTimer.
        if (Game.activeSeq >= 0 && (Game.currentObject.getProp(16398) == 0 || Game.currentObject.getProp(16398) == 1)) {
            return;
        }
        tickTimers();
        if (pause2) return;

        timer += getTickRate();
        move();
        updatePhysics();

        // With flag 0x40400000 the hero skips hits and state handling; only the attack key still
        // reaches the pet.
        if (hasFlag(0x40400000)) {
            if (InputState.isPressed(16384) && currentPet != null) {
                currentPet.params[Monster.CMD_ATTACK] = 1;
            }
            return;
        }
        handleHit();
        checkOutOfMap();
        updateDiving();
        rechargeShots();
        if (Character.hazardTouched) {
            // Division comes first, so stats[1] of 95 gives 95 / 10 * 2 = 18, not 19. damage's
            // 15-tick hurtTimer limits how often this lands.
            damage(stats[1] / 10 * 2, 0);
        }

        checkFall();
        // sinking is cleared before the state handler, so only updateBoat's ACTIONS[49][5] branch
        // can leave it true.
        sinking = false;
        // A crate (class 39 with status bit 16) touching the body on the facing side can be
        // pushed or grabbed.
        Character crate;
        if ((crate = findBlocker(facing(), 39)) != null && crate.hasFlag(16)) {
            onContact(1, crate);
        }

        switch (state) {
            case 0: updateStand(); break;
            case 1: updateWalk(); break;
            case 2: updateRun(); break;
            case 3: updateTurn(); break;
            case 4: updateCrouch(); break;
            case 5: updateJump(); break;
            case 6: updateFall(); break;
            case 7: updateLand(); break;
            case 8: case 9: updateAttack(); break;
            case 10: updateHurt(); break;
            case 11: updateDeath(); break;
            case 14: updateClimb(); break;
            case 19: updateHang(); break;
            case 26: updateCarry(); break;
            case 48: updateExamine(); break;
            case 49: updateBoat(); break;
            case 50: updateShooting(); break;
            default: break;
        }
        updateAirLanding();
        // Blockers of classes 71 and 75 with flag 0x80000008 stop posX at their edge on the side
        // the hero moves toward, or on the facing side when velX >> 8 is 0.
        int d;
        if ((d = velX >> 8) == 0) {
            d = facing();
        }
        Character lo;
        if ((lo = findBlocker(d, 71)) != null && lo.hasFlag(0x80000008)) posX = blockerEdge(lo);
        Character lo1;
        if ((lo1 = findBlocker(d, 75)) != null && lo1.hasFlag(0x80000008)) posX = blockerEdge(lo1);
    }

    // 下落中检测落地或落水
    private void updateAirLanding() {
        // Runs after the state handler each frame, and checks only a hero that is airborne and not
        // rising. Ground or a platform wins over a ledge, and a ledge wins over water. Landing
        // sets inputLock again and uses landing pose ACTIONS[7][1] after the two jump poses
        // ACTIONS[5][7] and ACTIONS[5][12], and ACTIONS[7][0] after any other.
        if (airborne && velY >= 0) {
            if (Character.onGround || onPlatform()) {
                inputLock = true;
                setPhase(7);

                if (action != GameMenuKeys.ACTIONS[5][7] && action != GameMenuKeys.ACTIONS[5][12]) {
                    setAction(GameMenuKeys.ACTIONS[7][0]);
                } else {
                    setAction(GameMenuKeys.ACTIONS[7][1]);
                }
                Monster.signal(0);
                return;
            }
            // Holding forward at a ledge level with the head grabs it, as in updateRun: the hero
            // hangs (state 19) with the top of the body at the ledge top, not moving sideways.
            if (Character.grabAhead && InputState.held(forwardKey(true))) {
                setPhase(19);
                setAction(GameMenuKeys.ACTIONS[19][0]);
                getRect(1, Character.hitBox);
                // hitBox[1] & 15 is how far the top of the body sits below a 16-pixel row; a top
                // at 37 moves the hero up 5 pixels, to 32.
                targetY = posY - ((Character.hitBox[1] & 15) << 8);
                minX = posX + (box[0] << 8);
                maxX = posX + (box[2] << 8);
                jumpReady = true;
                return;
            }
            if (Character.hasWater) {
                inputLock = true;
                if (!diving) {
                    // As on ground, the state comes first so that the pose stops the fall.
                    setPhase(49);
                    setAction(GameMenuKeys.ACTIONS[49][0]);
                    posY = Character.waterLevel << 8;
                    Game.setTouchPoint(posX >> 8, Character.waterLevel);
                }
            }
        }
    }

    private void updateShooting() {
        // A new shot starts only after stats[42] * 2 of timer, with shots left and key 16384
        // pressed or held. shootArrow then runs on every frame of this state and fires whenever
        // the attack box is non-empty.
        if (timer >= stats[42] * 2
            && shotsLeft > 0
            && (InputState.isPressed(16384) || InputState.held(16384))) {
            setPhase(50);
            setAction(GameMenuKeys.ATTACK_ACTIONS[stats[30]][0]);
        }
        shootArrow();
        if (hasFlag(0x44000000)) {
            setPhase(0);
            setAction(action - 1);
        }
    }

    public final boolean damage(final int damage, final int unused) {
        // No damage is taken for 15 ticks after a hit, at 0 HP, while examining (state 48), or
        // while ignoresHits is true. ignoresHits also covers hurt state 10 and the animations
        // ACTIONS[5][11] and ACTIONS[49][5].
        if (hurtTimer <= 0 && stats[0] > 0 && state != 48 && !ignoresHits()) {
            // addHp with a negative amount lowers HP, and flag 0x40100000 is what handleHit,
            // updateOverworld and updateDungeon react to on their next pass.
            addHp(-damage, 0);
            setFlag(0x40100000);
            hurtTimer = 15;
            return true;
        }
        return false;
    }

    // 水面上
    private void updateBoat() {
        // State 49 is driven by the action. [0] settles into the resting pose [2]. From [2], jump
        // keys leave through [1] into state 5, forward paddles in [3], and key 2 dives when swim
        // gear is worn, or else sinks through [4] and [5]. Releasing key 2 in [5] returns to [2],
        // and [6] is the hit pose set by handleHit.
        if (action == GameMenuKeys.ACTIONS[49][0]) {
            if (hasFlag(0x44000000)) {
                setAction(GameMenuKeys.ACTIONS[49][2]);
                return;
            }
        } else if (action == GameMenuKeys.ACTIONS[49][2]) {
            checkTurn(6);
            if (InputState.isPressed(1) || InputState.isPressed(diagonalKey(true)) || InputState.isPressed(diagonalKey(false))) {
                checkTurn(-1);
                setAction(GameMenuKeys.ACTIONS[49][1]);
                return;
            }
            if (InputState.held(forwardKey(true)) || InputState.isPressed(forwardKey(true))) {
                setAction(GameMenuKeys.ACTIONS[49][3]);
                clearFlag(0x42000000);
                return;
            }
            if (InputState.isPressed(2)) {
                if (hasSwimGear()) {
                    // The dive lifts the hero 15 pixels (3840) and nudges velY before entering
                    // fall state 6 as a diver.
                    Game.setTouchPoint(posX >> 8, Character.waterLevel);
                    diving = true;
                    setPhase(6);
                    playAnim(GameMenuKeys.ACTIONS[6][0], -1, 1);
                    setFlag(0x42000000);
                    velY++;
                    posY -= 3840;
                    Monster.signal(9);
                    return;
                }
                setAction(GameMenuKeys.ACTIONS[49][4]);
                if (currentPet != null) {
                    currentPet.params[Monster.QUEUE_FLAG_SLOT] = 1;
                }
                return;
            }
        } else if (action == GameMenuKeys.ACTIONS[49][3]) {
            if (!InputState.held(forwardKey(true))) {
                setAction(GameMenuKeys.ACTIONS[49][2]);
            }
            if (InputState.isPressed(1) || InputState.isPressed(diagonalKey(true)) || InputState.isPressed(diagonalKey(false))) {
                checkTurn(-1);
                setAction(GameMenuKeys.ACTIONS[49][1]);
                return;
            }
            if (InputState.isPressed(2)) {
                setAction(GameMenuKeys.ACTIONS[49][4]);
                if (currentPet != null) {
                    currentPet.params[Monster.QUEUE_FLAG_SLOT] = 1;
                }
                return;
            }
        } else if (action == GameMenuKeys.ACTIONS[49][1]) {
            if (hasFlag(0x44000000)) {
                if (!InputState.isPressed(1) && !InputState.held(1)) {
                    setAction(GameMenuKeys.ACTIONS[5][1]);
                } else {
                    setAction(GameMenuKeys.ACTIONS[5][3]);
                }
                setPhase(5);
                setFlag(0x42000000);
                return;
            }
        } else if (action == GameMenuKeys.ACTIONS[49][4]) {
            if (hasFlag(0x44000000)) {
                setAction(GameMenuKeys.ACTIONS[49][5]);
                return;
            }
        } else if (action == GameMenuKeys.ACTIONS[49][5]) {
            sinking = true;
            if (!InputState.held(2)) {
                setAction(GameMenuKeys.ACTIONS[49][2]);
                if (currentPet != null) {
                    currentPet.params[Monster.RETREAT_FLAG_SLOT] = 1;
                    return;
                }
            }
        } else if (action == GameMenuKeys.ACTIONS[49][6] && hasFlag(0x44000000)) {
            setAction(GameMenuKeys.ACTIONS[49][2]);
        }
    }

    /**
     * Cloud shoes, an item named 踏云靴 in slot 45, allow a jump only while inputLock is true, and
     * tryCloudJump clears it, so one jump per time in the air. While diving, air jumps have no
     * such limit.
     */
    private boolean canAirJump() {
        GameData eq;
        final boolean cloudShoes = (eq = (GameData) equips.get(String.valueOf(stats[45]))) != null && eq.name.equals("踏云靴");
        return cloudShoes && inputLock || diving;
    }

    /**
     * The gear checks compare the name of the item in slot 45 exactly; hasWolfFang instead reads
     * slot 43 and checks only the end of the name.
     */
    private boolean hasSwimGear() {
        GameData eq;
        return (eq = (GameData) equips.get(String.valueOf(stats[45]))) != null && eq.name.equals("潜水装备");
    }

    private boolean hasAntidoteMask() {
        GameData eq;
        return (eq = (GameData) equips.get(String.valueOf(stats[45]))) != null && eq.name.equals("防毒面具");
    }

    public final boolean hasRing() {
        GameData eq;
        return (eq = (GameData) equips.get(String.valueOf(stats[45]))) != null && eq.name.equals("对戒");
    }

    public final boolean hasBag() {
        GameData eq;
        return (eq = (GameData) equips.get(String.valueOf(stats[45]))) != null && eq.name.equals("乾坤袋");
    }

    private boolean hasWolfFang() {
        GameData eq;
        return (eq = (GameData) equips.get(String.valueOf(stats[43]))) != null && eq.name.endsWith("狼牙棒");
    }

    // 站立
    private void updateStand() {
        // Falling comes first, then an attack, then examine and turning. The idle pose goes back
        // to standing once flag 0x44000000 is set.
        if (checkFalling()) return;
        if (tryAttack()) return;
        checkExamine();
        checkTurn(0);
        if (action == GameMenuKeys.ACTIONS[0][1]) {
            if (hasFlag(0x44000000)) {
                setAction(GameMenuKeys.ACTIONS[0][0]);
            }
        } else if (!Game.isFlagSet((byte) 8) && idleFor(idleDelay) && InputState.keyState == 0) {
            setAction(GameMenuKeys.ACTIONS[0][1]);
        }
        // Holding key 2 asks for state 4. The remaining input is checked only if setPhase refuses.
        if (!InputState.isPressed(2) && !InputState.held(2) || !setPhase(4)) {
            if (!InputState.isPressed(1) && !InputState.isPressed(diagonalKey(true)) && !InputState.isPressed(diagonalKey(false))) {
                // A tapped forward starts a run when setPhase(2) agrees; a held forward walks
                // instead.
                if (InputState.isTapped(forwardKey(true)) && setPhase(2)) {
                    setAction(GameMenuKeys.ACTIONS[2][0]);
                    clearFlag(0x42000000);
                    return;
                }
                if (!InputState.held(forwardKey(true)) && !InputState.isPressed(forwardKey(true))) {
                    return;
                }
                setPhase(1);
                setAction(GameMenuKeys.ACTIONS[1][0]);
                clearFlag(0x42000000);
                return;
            }
            checkTurn(-1);
            if (InputState.isPressed(1)) {
                setAction(GameMenuKeys.ACTIONS[5][3]);
            } else {
                setAction(GameMenuKeys.ACTIONS[5][1]);
            }
            setPhase(5);
            setFlag(0x42000000);
            return;
        }
        // Reached only when setPhase(4) accepted: the crouch pose starts with timer at 5.
        setAction(GameMenuKeys.ACTIONS[4][0]);
        timer = 5;
    }

    private void updateCrouch() {
        // Action [4][2] waits for flag 0x44000000 and for forward to be let go. The crouch attack
        // ATTACK_ACTIONS[stats[30]][2] keeps striking or shooting until that flag is set, and
        // [4][4] is the crouch hit pose. Otherwise key 2 tries a ladder below, the attack key
        // starts a crouch attack, and up or forward stands up through resumeGround.
        if (checkFalling()) return;
        if (action == GameMenuKeys.ACTIONS[4][2]) {
            if (hasFlag(0x44000000) && !InputState.held(forwardKey(true))) {
                setAction(GameMenuKeys.ACTIONS[4][0]);
            }
        } else if (action == GameMenuKeys.ATTACK_ACTIONS[stats[30]][2]) {
            final byte type = attackType();
            if (type == 1) {
                meleeHit();
                if (hasFlag(0x44000000)) setAction(GameMenuKeys.ACTIONS[4][0]);
            } else if (type == 2) {
                // Fires again after stats[42] * 2 of timer while the attack key is down, and tells
                // the pet to attack.
                if (timer >= stats[42] * 2
                        && (InputState.isPressed(16384) || InputState.held(16384))) {
                    setPhase(4);
                    timer = 0;
                    setAction(GameMenuKeys.ATTACK_ACTIONS[stats[30]][2]);
                    if (currentPet != null) currentPet.params[Monster.CMD_ATTACK] = 1;
                }
                shootArrow();
            }
            if (hasFlag(0x44000000)) setAction(action - 1);
        } else if (action == GameMenuKeys.ACTIONS[4][4]) {
            if (hasFlag(0x44000000)) {
                setAction(GameMenuKeys.ACTIONS[4][0]);
            }
        } else {
            if (!InputState.isPressed(1) && !InputState.isPressed(forwardKey(true))) {
                if (InputState.isPressed(2)) {
                    tryClimbDown();
                } else if (InputState.isPressed(16384)) {
                    final byte type = attackType();
                    if (type == 2) {
                        setAction(GameMenuKeys.ATTACK_ACTIONS[stats[30]][2]);
                        shootArrow();
                        timer = 0;
                    } else if (type == 1) {
                        setAction(GameMenuKeys.ATTACK_ACTIONS[stats[30]][2]);
                        meleeHit();
                        timer = 0;
                    }
                    if (currentPet != null) {
                        currentPet.params[Monster.CMD_ATTACK] = 1;
                    }
                }
            } else {
                resumeGround();
                if (currentPet != null) currentPet.params[Monster.JUMP_FLAG_SLOT] = 1;
            }
            checkTurn(2);
        }
    }

    private void updateWalk() {
        // A tap on forward runs, a jump key leaps with ACTIONS[5][1], key 2 crouches when
        // setPhase(4) agrees, and letting go of forward stands the hero.
        if (checkFalling()) return;
        if (tryAttack()) return;
        checkTurn(1);
        if (InputState.isTapped(forwardKey(true)) && setPhase(2)) {
            setAction(GameMenuKeys.ACTIONS[2][0]);
            clearFlag(0x42000000);
        } else if (InputState.isPressed(1) || InputState.isPressed(diagonalKey(true)) || InputState.isPressed(diagonalKey(false))) {
            checkTurn(-1);

            setAction(GameMenuKeys.ACTIONS[5][1]);
            setPhase(5);
            setFlag(0x42000000);
        } else if (InputState.isPressed(2) && setPhase(4)) {
            setAction(GameMenuKeys.ACTIONS[4][0]);

            timer = 5;
        } else if (!InputState.held(forwardKey(true))) {
            setPhase(0);
            setAction(GameMenuKeys.ACTIONS[0][0]);
        }
    }

    private void updateRun() {
        // Pressing back turns at once through state 3. Letting go of forward starts waitTimer at
        // 10, and the turn state comes when it runs out, which ends the run. Holding forward at a
        // ledge climbs it in state 14 instead.
        if (checkFalling()) return;
        if (tryAttack()) return;
        checkExamine();
        if (InputState.isPressed(2)) {
            setPhase(4);
            setAction(GameMenuKeys.ACTIONS[4][1]);
            return;
        }
        if (waitTimer > 0 && --waitTimer <= 0) {
            waitTimer = 0;
            setPhase(3);
            setAction(GameMenuKeys.ACTIONS[3][0]);
            return;
        }
        if (!InputState.isPressed(1) && !InputState.isPressed(diagonalKey(true))) {
            if (!InputState.isPressed(forwardKey(false)) && !InputState.held(forwardKey(false))) {
                if (!InputState.held(forwardKey(true))) {
                    if (waitTimer == 0) {
                        waitTimer = 10;
                    }
                    return;
                }
                // posX is snapped so that the box[8] offset lines up with grabX.
                if (Character.grabAhead && InputState.held(forwardKey(true))) {
                    setPhase(14);
                    posX = Character.grabX - (box[8] << 8);
                    playAnim(GameMenuKeys.ACTIONS[14][0], 8, -1);
                }
                return;
            }
            waitTimer = 0;
            setPhase(3);
            setAction(GameMenuKeys.ACTIONS[3][0]);
            return;
        }
        // Up or the forward diagonal gives the running jump pose ACTIONS[5][6], which updateJump
        // steers at 9 pixels per tick.
        setAction(GameMenuKeys.ACTIONS[5][6]);
        setPhase(5);
        setFlag(0x42000000);
    }

    private void updateAttack() {
        // States 8 and 9. Falling is checked only once flag 0x44000000 is set. meleeHit runs every
        // frame. With a weapon worn, another attack press after stats[42] * 2 of timer restarts
        // state 8 with one of two random attack actions. When flag 0x44000000 is set the hero
        // stands and flag 0x40010000 is cleared.
        if (hasFlag(0x44000000) && checkFalling()) return;
        meleeHit();
        if (timer >= stats[42] * 2 && stats[43] >= 0 && InputState.isPressed(16384)) {
            setPhase(8);
            setAction(GameMenuKeys.ATTACK_ACTIONS[stats[30]][MathUtil.random(0, 1)]);
        }
        if (hasFlag(0x44000000)) {
            setPhase(0);
            setAction(GameMenuKeys.ACTIONS[0][0]);

            clearFlag(0x40010000);
        }
    }

    // 近身攻击判定
    private void meleeHit() {
        // Rect 2 is the attack box; a box of zero width or height means this frame does not
        // strike, and neither does a frame where isAttackFrame is false.
        getRect(2, Character.hitBox);
        if (Character.hitBox[0] != Character.hitBox[2] && Character.hitBox[1] != Character.hitBox[3]) {
            if (!isAttackFrame()) {
                return;
            }
            // markHit(true) is called for a regular target only when this markHit(false) returned
            // false.
            boolean alreadyHit = markHit(false);
            if (targetMode == 0) {
                Character mon = facing() == -1 ? this.leftTarget : this.rightTarget;
                if (attackHits(mon)) {
                    mon.setFlag(0x40800000);
                    dealDamage(mon, false);
                    if (mon.stats[0] <= 0) {
                        // Game.frameSeq[3] counts targets this melee hit brings to 0 HP.
                        Game.frameSeq[3]++;
                    }
                    onHitDealt();
                    return;
                }
            } else {
                for (int lp = Game.headIndex; lp != -1; lp = Game.nextLinks[lp]) {
                    Character target = Game.actors[lp];
                    // Valid targets are living objects with classFlags bit 0 and flag 0x80000008,
                    // object 60 only in animations 6-11, object 70 always, and object 71 only
                    // while alive and while the weapon's name ends in 狼牙棒.
                    if (((Game.classFlags[target.classId] & 1) != 0 && target.stats[0] > 0 && target.hasFlag(0x80000008)
                            || target.classId == 60
                            && (target.action == 6 || target.action == 7 || target.action == 8 || target.action == 9 || target.action == 10 || target.action == 11)
                            || target.classId == 70
                            || target.classId == 71 && target.stats[0] > 0 && hasWolfFang()) && attackHits(target)) {
                        if (target.classId == 60) {
                            target.setFlag(0x40100000);
                            target.setFacing(facing());
                        } else if (target.classId == 70) {
                            target.setFlag(0x40100000);
                        } else if (target.classId == 71) {
                            // Class 71 takes plain damage of stats[5] through its own damage
                            // method instead of dealDamage.
                            target.damage(stats[5], 0);
                        } else {
                            if (!alreadyHit) {
                                markHit(true);
                            }
                            target.setFlag(0x40800000);
                            dealDamage(target, isCritical());
                            if (target.stats[0] <= 0) {
                                Game.frameSeq[3]++;
                            }
                            onHitDealt();
                        }
                        target.getRect(1, Character.hitBox);
                        Character effect;
                        // The class 53 effect is placed at the target's center: (x0 + x2) << 7 is
                        // the average in fixed point, so edges 10 and 30 give 5120, which is 20
                        // pixels.
                        if ((effect = Character.spawn(53, stats[35], Character.hitBox[0] + Character.hitBox[2] << 7,
                                Character.hitBox[3] + Character.hitBox[1] << 7, target.facing() == -1)) != null) {
                            effect.lifeTime = 100;
                        }
                    }
                }
            }
            return;
        }
    }

    // 主角中异常状态，免疫或戴防毒面具时无效
    public final boolean applyStatus(final int status, final int value, final int time) {
        // Refused, returning false, when the status is flagged immune or an item named 防毒面具 is
        // worn in slot 45; status 1 also sends Monster signal 4.
        if (!statusFlags[status] && !hasAntidoteMask()) {
            super.applyStatus(status, value, time);
            if (status == 1) {
                Monster.signal(4);
            }
            return true;
        }
        return false;
    }

    // 跳起
    private void updateJump() {
        // ACTIONS[5][11] blocks turning, steering and attacks. Left or right sets velX to 7 pixels
        // per tick (1792), or 9 (2304) in the running jump poses ACTIONS[5][6] and [5][7]. The
        // rising poses [5][1], [5][3] and [5][6] switch to their falling pose once velY is 0 or
        // more, and the air attack drops into state 6 once flag 0x44000000 is set.
        if (InputState.isPressed(forwardKey(false)) && action != GameMenuKeys.ACTIONS[5][11]) {
            turnAround();
            Monster.signal(5);
        }
        int dx = velX;
        if ((InputState.isPressed(leftKey()) || InputState.held(leftKey())) && action != GameMenuKeys.ACTIONS[5][11]) {
            if (action != GameMenuKeys.ACTIONS[5][6] && action != GameMenuKeys.ACTIONS[5][7]) {
                velX = -1792;
            } else {
                velX = -2304;
            }
        }
        if ((InputState.isPressed(rightKey()) || InputState.held(rightKey())) && action != GameMenuKeys.ACTIONS[5][11]) {
            if (action != GameMenuKeys.ACTIONS[5][6] && action != GameMenuKeys.ACTIONS[5][7]) {
                velX = 1792;
            } else {
                velX = 2304;
            }
        }
        // The pet is signalled only when steering actually changed velX.
        if (dx != velX) {
            Monster.signal(5);
        }

        tryCloudJump();

        if (InputState.isPressed(16384) && action != GameMenuKeys.ACTIONS[5][11] && action != GameMenuKeys.ATTACK_ACTIONS[stats[30]][3]) {
            final byte type = attackType();
            if (type == 1) {
                clearFlag(0x41000000);
                setFlag(0x42000000);
                setAction(GameMenuKeys.ATTACK_ACTIONS[stats[30]][3]);
                meleeHit();
            } else if (type == 2) {
                clearFlag(0x41000000);
                setFlag(0x42000000);
                setAction(GameMenuKeys.ATTACK_ACTIONS[stats[30]][3]);
                shootArrow();
            }
            if (currentPet != null) {
                currentPet.params[Monster.CMD_ATTACK] = 1;
            }
        }

        if (action == GameMenuKeys.ACTIONS[5][1]) {
            if (velY >= 0) {
                clearFlag(0x41000000);
                setAction(GameMenuKeys.ACTIONS[5][2]);
            }
        } else if (action == GameMenuKeys.ACTIONS[5][3]) {
            if (velY >= 0) {
                clearFlag(0x41000000);
                setAction(GameMenuKeys.ACTIONS[5][4]);
            }
        } else if (action != GameMenuKeys.ACTIONS[5][4]) {
            if (action == GameMenuKeys.ACTIONS[5][2]) {
                return;
            }
            if (action == GameMenuKeys.ACTIONS[5][11]) {
                return;
            }
            if (action == GameMenuKeys.ACTIONS[5][6]) {
                if (velY >= 0) {
                    clearFlag(0x41000000);
                    setAction(GameMenuKeys.ACTIONS[5][7]);
                }
            } else {
                if (action == GameMenuKeys.ACTIONS[5][7]) {
                    return;
                }
                if (action == GameMenuKeys.ATTACK_ACTIONS[stats[30]][3]) {
                    byte type;
                    if ((type = attackType()) == 1) {
                        meleeHit();
                    } else if (type == 2) {
                        shootArrow();
                    }
                    if (hasFlag(0x44000000)) {
                        clearFlag(0x41000000);
                        setAction(GameMenuKeys.ACTIONS[6][0]);
                        setPhase(6);
                        setFlag(0x42000000);
                    }
                }
            }
        }
    }

    // 腾云(空中再跳)
    private void tryCloudJump() {
        if (canAirJump() && action != GameMenuKeys.ACTIONS[5][11]) {
            if (!InputState.isPressed(1) && !InputState.isPressed(diagonalKey(true)) && !InputState.isPressed(diagonalKey(false))) {
                return;
            }
            checkTurn(-1);
            // The rising pose loads its motion again, as a jump from the ground does.
            setFlag(0x41000000);
            if (InputState.isPressed(1))
                setAction(GameMenuKeys.ACTIONS[5][3]);
            else
                setAction(GameMenuKeys.ACTIONS[5][1]);
            inputLock = false;
            // The second jump lifts at three quarters of the first, dividing first, so -1000
            // becomes -750.
            velY = velY / 4 * 3;
            Monster.signal(5);
        }
    }

    // 下落
    private void updateFall() {
        // Steering here reacts only to a fresh press, not to a held key, and always uses 7 pixels
        // per tick; attacks in the air use the same pose as in updateJump.
        checkTurn(4);
        int dx = velX;
        if (InputState.isPressed(leftKey())) {
            velX = -1792;
        }
        if (InputState.isPressed(rightKey())) {
            velX = 1792;
        }
        if (dx != velX) {
            Monster.signal(4);
        }
        tryCloudJump();
        if (InputState.isPressed(16384)) {
            final byte type = attackType();
            if (type == 1) {
                meleeHit();
                clearFlag(0x41000000);
                setFlag(0x42000000);
                setAction(GameMenuKeys.ATTACK_ACTIONS[stats[30]][3]);
            } else if (type == 2) {
                shootArrow();
                clearFlag(0x41000000);
                setFlag(0x42000000);
                setAction(GameMenuKeys.ATTACK_ACTIONS[stats[30]][3]);
            }
            if (currentPet != null) {
                currentPet.params[Monster.CMD_ATTACK] = 1;
            }
        }
    }

    private void updateDiving() {
        // Diving ends once the hero is out of water, airborne and not going down (velY 0 or less);
        // until then inWater is set true every frame.
        if (!diving) {
            return;
        }
        if (!Character.hasWater && velY <= 0 && airborne) {
            inWater = false;
            diving = false;
            return;
        }
        inWater = true;
    }

    // 落地
    private void updateLand() {
        // Jump keys leave the landing at once into state 5. Otherwise landing pose ACTIONS[7][1]
        // can turn into the landing attack [7][2], which strikes every frame, and the hero returns
        // to the ground once flag 0x44000000 is set.
        if (checkFalling()) {
            return;
        }
        if (!InputState.isPressed(1) && !InputState.isPressed(diagonalKey(true)) && !InputState.isPressed(diagonalKey(false))) {
            if (action == GameMenuKeys.ACTIONS[7][1]) {
                if (InputState.isPressed(16384)) {
                    setAction(GameMenuKeys.ACTIONS[7][2]);
                    meleeHit();
                    if (currentPet != null) {
                        currentPet.params[Monster.CMD_ATTACK] = 1;
                    }
                }
            } else if (action == GameMenuKeys.ACTIONS[7][2]) {
                meleeHit();
            }
            if (hasFlag(0x44000000)) {
                resumeGround();
            }
            return;
        }
        checkTurn(0);
        if (InputState.isPressed(1)) {
            setAction(GameMenuKeys.ACTIONS[5][3]);
        } else {
            setAction(GameMenuKeys.ACTIONS[5][1]);
        }

        setPhase(5);
        setFlag(0x42000000);
    }

    // 受伤硬直
    private void updateHurt() {
        // Hurt lasts until flag 0x44000000 is set; the hero then stands again.
        if (hasFlag(0x44000000)) {
            clearFlag(0x5A000000);
            setPhase(0);
            setAction(GameMenuKeys.ACTIONS[0][0]);
        }
    }

    // 死亡
    private void updateDeath() {
        // The falling pose ACTIONS[11][0] changes to [11][1] on the ground. While cameraOverride
        // holds the y lock bit 0x8000000, the run ends as soon as the body passes the view bottom
        // or leaves the map. Otherwise it ends when flag 0x44000000 is set in the second pose.
        // Each ending drops the pet and sets Game state 8.
        if (action == GameMenuKeys.ACTIONS[11][0]) {
            if (velY >= 0 && Character.onGround) {
                setAction(GameMenuKeys.ACTIONS[11][1]);
            }
            if ((cameraOverride & 0x8000000) != 0) {
                getRect(1, Character.hitBox);
                if (Character.hitBox[3] >= Game.viewRect[3] || Character.outOfMap) {
                    setActive(false);
                    currentPet = null;
                    stats[46] = -1;
                    Game.setState(8);
                    return;
                }
            }
        } else if (hasFlag(0x44000000)) {
            setActive(false);
            currentPet = null;
            stats[46] = -1;
            Game.setState(8);
        }
    }

    // 转身
    private void updateTurn() {
        if (checkFalling()) return;
        if (!InputState.isPressed(1) && !InputState.isPressed(diagonalKey(true)) && !InputState.isPressed(diagonalKey(false))) {
            // A tap on forward during the turn goes straight to a run.
            if (InputState.isTapped(forwardKey(true))) {
                System.out.println("WALK->RUN!!");
                if (setPhase(2)) {
                    setAction(GameMenuKeys.ACTIONS[2][0]);
                    clearFlag(0x42000000);
                    return;
                }
            }
            if (hasFlag(0x44000000)) {
                setPhase(0);
                setAction(GameMenuKeys.ACTIONS[0][0]);
            }
            return;
        }
        checkTurn(-1);
        if (InputState.isPressed(1))
            setAction(GameMenuKeys.ACTIONS[5][3]);
        else
            setAction(GameMenuKeys.ACTIONS[5][1]);
        setPhase(5);
        setFlag(0x42000000);
    }

    // 悬挂
    private void updateHang() {
        // The body is held between minX and maxX: if this frame's velX would carry the left edge
        // below minX or the right edge past maxX, posX is placed on the limit and velX is zeroed.
        // posY stays at targetY.
        getFrameBox(1, Character.hitBox);

        if (posX + velX + (Character.hitBox[0] << 8) < minX) {
            posX = minX - (Character.hitBox[0] << 8);
            velX = 0;
        } else if (posX + velX + (Character.hitBox[2] << 8) > maxX) {
            posX = maxX - (Character.hitBox[2] << 8);
            velX = 0;
        }
        posY = targetY;

        // [19][0] is the grab, [19][2] the still hang, [19][1] runs while forward or back is held,
        // and [19][4] is the attack. Key 2, or jumpReady being false, drops the hero; up with a
        // ledge ahead climbs in state 14.
        if (action == GameMenuKeys.ACTIONS[19][0]) {
            if (hasFlag(0x44000000)) {
                setAction(GameMenuKeys.ACTIONS[19][2]);
            }
        } else if (action == GameMenuKeys.ACTIONS[19][2]) {
            if (InputState.isPressed(forwardKey(true)) || InputState.held(forwardKey(true))) {
                setAction(GameMenuKeys.ACTIONS[19][1]);
            } else if (InputState.isPressed(forwardKey(false)) || InputState.held(forwardKey(false))) {
                turnAround();
                setAction(GameMenuKeys.ACTIONS[19][1]);
            } else if (InputState.isPressed(16384)) {
                setAction(GameMenuKeys.ACTIONS[19][4]);
            } else if (InputState.isPressed(2) || !jumpReady) {
                setPhase(6);
                playAnim(GameMenuKeys.ACTIONS[6][0], -1, 1);
            } else if (InputState.isPressed(1) && Character.grabAhead) {
                setPhase(14);
                setAction(GameMenuKeys.ACTIONS[14][0]);
            }
        } else if (action == GameMenuKeys.ACTIONS[19][1]) {
            if (!InputState.held(forwardKey(true)) && !InputState.held(forwardKey(false))) {
                setAction(GameMenuKeys.ACTIONS[19][2]);
                return;
            }
            if (InputState.isPressed(16384)) {
                setAction(GameMenuKeys.ACTIONS[19][4]);
            }
        } else if (action == GameMenuKeys.ACTIONS[19][4]) {
            meleeHit();
            if (hasFlag(0x44000000)) {
                setAction(GameMenuKeys.ACTIONS[19][2]);
            }
        } else if (action == GameMenuKeys.ACTIONS[19][3]) {
            if (hasFlag(0x44000000)) {
                setAction(GameMenuKeys.ACTIONS[19][2]);
            }
        }
    }

    // Climbing a ledge (state 14, from a run or a hang): when the pose ends the hero stands on the
    // ledge, its body just past the edge grabX.
    private void updateClimb() {
        if (hasFlag(0x44000000)) {
            getRect(1, Character.hitBox);
            // hitBox[1] >> 4 << 12 rounds the top of the body down to a 16-pixel row and converts
            // it to fixed point, so a top at 37 gives 32 pixels. Half the body width, << 7, places
            // the hero past grabX in the facing direction; width 20 gives 10 pixels.
            posY = Character.hitBox[1] >> 4 << 12;
            posX = Character.grabX + (facing() * (box[2] - box[0]) << 7);
            resumeGround();
        }
    }

    private void updateExamine() {
        if (checkFalling()) return;
        if (hasFlag(0x44000000)) {
            setPhase(0);
            setAction(GameMenuKeys.ACTIONS[0][0]);
        }
    }

    // Examine is on key '0' (16): '1' (32) is the leap up and to the left.
    private void checkExamine() {
        if (InputState.isPressed(16)) {
            setPhase(48);
            setAction(GameMenuKeys.ACTIONS[48][0]);
        }
    }

    // 推拉箱子
    private void updateCarry() {
        // Keys 4 and 8 are left and right. From the grip poses [26][1] and [26][0], holding the
        // key toward the box pushes with [26][2], and the other way pulls with [26][3] when
        // canDrag allows. A push returns to [26][0] when velX is 0 or the key is let go; a pull
        // returns to [26][1] on release or when dragging is blocked.
        if (checkFalling()) return;

        if (action == GameMenuKeys.ACTIONS[26][1]) {
            if (InputState.held(4) || InputState.held(8)) {
                boolean left;
                if ((left = InputState.held(4)) && posX > relativeMisc.posX || !left && posX < relativeMisc.posX) {
                    setAction(GameMenuKeys.ACTIONS[26][2]);
                } else {
                    if (!canDrag()) {
                        return;
                    }
                    setAction(GameMenuKeys.ACTIONS[26][3]);
                }
                followBox();
                return;
            }
            // Attack or key 2 lets go of the box, stops it and moves the hero 4 pixels (1024) in
            // the facing direction.
            if (InputState.isPressed(16384) || InputState.isPressed(2)) {
                relativeMisc.velX = 0;
                posX += facing() == -1 ? -1024 : 1024;
                setPhase(0);
                setAction(GameMenuKeys.ACTIONS[0][0]);
            }
        } else if (action == GameMenuKeys.ACTIONS[26][0]) {
            if (InputState.held(4) || InputState.held(8)) {
                boolean left;
                if ((left = InputState.held(4)) && posX > relativeMisc.posX || !left && posX < relativeMisc.posX) {
                    setAction(GameMenuKeys.ACTIONS[26][2]);
                } else {
                    if (!canDrag()) {
                        return;
                    }
                    setAction(GameMenuKeys.ACTIONS[26][3]);
                }
                followBox();
            }
        } else if (action == GameMenuKeys.ACTIONS[26][2]) {
            followBox();
            if (relativeMisc != null && (velX == 0 || action == GameMenuKeys.ACTIONS[26][2]
                    && (facing() == -1 && !InputState.held(4) || facing() == 1 && !InputState.held(8)))) {
                setAction(GameMenuKeys.ACTIONS[26][0]);
                relativeMisc.velX = 0;
            }
        } else if (action == GameMenuKeys.ACTIONS[26][3] && action == GameMenuKeys.ACTIONS[26][3]
                && (facing() == 1 && !InputState.held(4) || facing() == -1 && !InputState.held(8) || !canDrag())) {
            setAction(GameMenuKeys.ACTIONS[26][1]);
            relativeMisc.velX = 0;
        }
    }

    public final void paint(final Graphics g) {
        // Nothing is drawn while spriteId is negative. Screen position is the pixel position minus
        // Game.viewX and Game.viewY, and hitBox is refilled with the frame box for the effect and
        // number drawing.
        if (spriteId < 0) return;
        final SpriteSet model = Game.tiles[spriteId];
        int mX = (posX >> 8) - Game.viewX;
        int mY = (posY >> 8) - Game.viewY;

        model.drawPose(g, action, frame, mX, mY, hasFlag(0x80000001), drawFlags);

        getFrameBox(1, Character.hitBox);
        drawStatusEffects(g);
        drawHitEffects(g);

        // The damage numbers sit 5 pixels above the top of the frame box.
        drawDamageNumbers(g, mX, mY + Character.hitBox[1] - 5);
    }

    // 前进/后退方向键，操作反转时互换
    private int forwardKey(boolean forward) {
        if (Game.player.hasFlag(0x40000800)) {
            forward = !forward;
        }
        // == binds tighter than ^, so this is forward XOR facing left. Forward while facing right
        // gives key 8, and forward while facing left gives key 4. The hero's flag
        // 0x40000800 first swaps forward and back.
        if (forward ^ facing() == -1) {
            return 8;
        }
        return 4;
    }

    /**
     * Same rule as forwardKey for the diagonal keys: the forward diagonal is 64 while facing right
     * and 32 while facing left.
     */
    private int diagonalKey(boolean forward) {
        if (Game.player.hasFlag(0x40000800)) {
            forward = !forward;
        }
        if (forward != (facing() == -1)) {
            return 64;
        }
        return 32;
    }

    /**
     * Flag 0x40000800 swaps left (4) and right (8) for steering as well.
     */
    private static int leftKey() {
        if (Game.player.hasFlag(0x40000800)) {
            return 8;
        }
        return 4;
    }

    private static int rightKey() {
        if (Game.player.hasFlag(0x40000800)) {
            return 4;
        }
        return 8;
    }

    /**
     * select 1 is contact with an object, 2 lets go, 3 attaches and 4 detaches. Contact takes the
     * object as relativeMisc unless the hero is in ACTIONS[5][0]. Walking or running into a box
     * with flag 16 pushes it with [26][0] when it is within 4 pixels (1024) vertically and no wall
     * or drag block is reported. Standing with an attack press grips it with [26][1], and the
     * input is cleared so the press does not also attack.
     */
    void onContact(final int select, final Character con) {
        switch (select) {
            case 1:
                if ((relativeMisc == null || !relativeMisc.equals(con)) && action != GameMenuKeys.ACTIONS[5][0]) {
                    relativeMisc = con;
                }
                if (con != null && overlaps(con)) {
                    if (state != 1 && state != 2 || !con.hasFlag(16)) {
                        if (state == 0 && con.hasFlag(16) && InputState.isPressed(16384) && Math.abs(posY - con.posY) < 1024) {
                            setPhase(26);
                            setAction(GameMenuKeys.ACTIONS[26][1]);
                            followBox();
                            InputState.clear();
                            return;
                        }
                        break;
                    }
                    if (Math.abs(posY - con.posY) < 1024 && !Character.wallAhead && !Character.dragBlocked) {
                        setPhase(26);
                        setAction(GameMenuKeys.ACTIONS[26][0]);
                        followBox();
                        return;
                    }
                }
                break;
            case 2:
                // Letting go acts only on the attached object: the object is stopped, and a hero
                // carrying it in state 26 returns to standing.
                if (relativeMisc != null && relativeMisc.equals(con)) {
                    relativeMisc.velX = 0;
                    relativeMisc = null;
                    if (state == 26) {
                        setPhase(0);
                        setAction(GameMenuKeys.ACTIONS[0][0]);
                    }
                }
                break;
            case 3:
                if ((relativeMisc == null || !relativeMisc.equals(con)) && action != GameMenuKeys.ACTIONS[5][0]) {
                    relativeMisc = con;
                }
                if (relativeMisc != null) {
                    return;
                }
                break;
            case 4:
                if (relativeMisc != null && relativeMisc.equals(con)) {
                    relativeMisc = null;
                    move();
                    return;
                }
                break;
            default:
                break;
        }
    }

    // 推拉时箱子跟随主角
    private void followBox() {
        // Gives the box the hero's velX and places the hero flush against it: facing left, the
        // hero's left frame edge meets the box's right edge, and facing right the reverse. While
        // pushing or pulling into a wall reported by Character.wallAhead, the box is let go
        // through onContact(2).
        if (relativeMisc == null) {
            Assert.check(false, "m_relativeMisc is null(in followBox())");
            return;
        }
        relativeMisc.velX = velX;
        relativeMisc.getFrameBox(1, Character.hitBox);
        getFrameBox(1, Character.frameBox);

        if (facing() == -1) {
            if (!Character.wallAhead || action == GameMenuKeys.ACTIONS[26][1] || action == GameMenuKeys.ACTIONS[26][0]) {
                posX = relativeMisc.posX + (Character.hitBox[2] - Character.frameBox[0] << 8);
                return;
            }
        } else if (!Character.wallAhead || action == GameMenuKeys.ACTIONS[26][1] || action == GameMenuKeys.ACTIONS[26][0]) {
            posX = relativeMisc.posX + (Character.hitBox[0] - Character.frameBox[2] << 8);
            return;
        }
        onContact(2, relativeMisc);
    }

    private static boolean canDrag() {
        if (!Character.dragBlocked) {
            return true;
        }
        return false;
    }

    // 攻击类型: 1 近身, 2 射击, -1 无法攻击
    private byte attackType() {
        // Bare hands and any weapon whose attrs[33] is not 1 or 2 fight in melee. Types 1 and 2
        // shoot while shotsLeft is above 0 and give -1 when out of shots, which makes tryAttack
        // return false.
        if (stats[43] < 0) {
            return 1;   // 无武器
        }
        GameData weapon;
        if ((weapon = (GameData) equips.get(String.valueOf(stats[43]))).attrs[33] != 1 && weapon.attrs[33] != 2) {
            return 1;
        }
        if (shotsLeft > 0) {
            return 2;
        }
        return -1;
    }

    /**
     * Acts only on a fresh attack-key press: it starts state 8 for melee or 50 for shooting with
     * one of two random actions and strikes in the same frame. Returns true when an attack
     * started, so the caller stops there.
     */
    private boolean tryAttack() {
        if (!InputState.isPressed(16384)) return false;

        byte type;
        if ((type = attackType()) == 1) {
            setPhase(8);
            setAction(GameMenuKeys.ATTACK_ACTIONS[stats[30]][MathUtil.random(0, 1)]);
            meleeHit();
            return true;
        }
        if (type == 2) {
            setPhase(50);
            setAction(GameMenuKeys.ATTACK_ACTIONS[stats[30]][MathUtil.random(0, 1)]);
            shootArrow();
            return true;
        }
        return false;
    }

    // 发射飞行道具
    private void shootArrow() {
        // A class 54 shot starts at the top-left of the attack box, and only when that box is
        // non-empty. Weapon type 2 throws in an arc: 7 pixels per tick forward and 9 up in state
        // 4, otherwise 8 and 15, with 3 pixels of gravity per tick (768). Other weapons fly
        // straight at stats[38] pixels per tick. Each shot uses one of shotsLeft.
        getRect(2, Character.hitBox);
        Character shot;
        if (Character.hitBox[0] != Character.hitBox[2] && Character.hitBox[1] != Character.hitBox[3]
                && (shot = Character.spawn(54, stats[36], Character.hitBox[0] << 8, Character.hitBox[1] << 8, facing() == -1)) != null) {
            GameData wpn;
            if ((wpn = (GameData) equips.get(String.valueOf(stats[43]))).attrs[33] == 2) {
                if (stats[36] == 27) {
                    shot.stats[19] = 5;
                } else if (stats[36] == 29) {
                    shot.stats[19] = 5;
                }
                if (state == 4) {
                    shot.velX = facing() * 7 << 8;
                    shot.velY = -2304;
                } else {
                    shot.velX = facing() * 8 << 8;
                    shot.velY = -3840;
                }
                shot.accY = 768;
                shot.params[4] = 1;
            } else {
                shot.velX = facing() * stats[38] << 8;
                // While the attack key is held and MathUtil.random(0, 100) is above 10, the shot
                // gets a vertical speed of stats[33], up or down by a second random roll.
                if (InputState.held(16384) && MathUtil.random(0, 100) > 10) {
                    shot.velY = (MathUtil.random(0, 100) >= 50 ? 1 : -1) * stats[33];
                }
                spawnEffect(stats[39], Character.hitBox[0] << 8, Character.hitBox[1] << 8);
            }
            shot.lifeTime = 100;
            // params 1 and 5 to 7 carry the hero's attack stats[5] and stats 34, 37 and 35 into
            // the shot.
            shot.params[5] = stats[34];
            shot.params[6] = stats[37];
            shot.params[7] = stats[35];
            shot.params[2] = 1;
            shot.params[1] = stats[5];
            --shotsLeft;
        }
    }

    // 射击次数耗尽后经过一定时间补满
    private void rechargeShots() {
        // idleTicks counts only while shotsLeft is 0 or less and resets otherwise; after stats[32]
        // such ticks the shots refill to stats[31]. With stats[32] at 40, the refill comes on the
        // 40th frame after the last shot.
        if (shotsLeft <= 0) {
            if (++idleTicks >= stats[32]) {
                shotsLeft = stats[31];
                return;
            }
        } else {
            idleTicks = 0;
        }
    }

    // 回到地面动作
    public final void resumeGround() {
        // Standing is tried with the standing box: if collide reports terrain there, the hero
        // crouches in state 4 instead, with timer at 5. From state 12 the stand animation is
        // played first.
        if (state == 12) {
            playAnim(GameMenuKeys.ACTIONS[0][0], 8, -1);
        }
        setAction(GameMenuKeys.ACTIONS[0][0]);
        getRect(1, Character.hitBox);
        collide(Character.hitBox, facing());
        if (Character.hitTerrain) {
            setPhase(4);
            setAction(GameMenuKeys.ACTIONS[4][0]);
            timer = 5;
            return;
        }
        setPhase(0);
    }

    private void checkOutOfMap() {
        // Death state 11 is left to updateDeath, which handles leaving the map on its own.
        if (Character.outOfMap && state != 11) {
            setActive(false);
            Game.setState(8);
        }
    }

    // 脚下无地面时转入下落
    private boolean checkFalling() {
        // With no ground or platform below, the hero enters fall state 6; velY++ makes sure the
        // vertical speed is not left at 0. Returns true so the calling handler stops.
        if (!Character.onGround && !onPlatform()) {
            setAction(GameMenuKeys.ACTIONS[6][0]);
            velY++;
            setPhase(6);
            setFlag(0x42000000);
            return true;
        }
        return false;
    }

    // 从梯子向下
    private boolean tryClimbDown() {
        // Tile 17 one pixel below the feet, under either edge of the body, lets key 2 drop the
        // hero 5 pixels (1280) into the fall state, with climbingDown set.
        getRect(1, Character.hitBox);
        if (TileMap.getTile(Character.hitBox[0] << 8, posY + 256) != 17 && TileMap.getTile(Character.hitBox[2] << 8, posY + 256) != 17
                || !InputState.isPressed(2)) {
            return false;
        }
        posY += 1280;
        climbingDown = true;

        setAction(GameMenuKeys.ACTIONS[6][0]);
        setPhase(6);
        setFlag(0x42000000);
        return true;
    }

    private void checkTurn(final int param) {
        // Back, pressed or held, or a held back diagonal turns the hero; param is the Monster
        // signal to send, and -1 sends none.
        if (InputState.isPressed(forwardKey(false)) || InputState.held(forwardKey(false)) || InputState.held(diagonalKey(false))) {
            turnAround();
            if (param >= 0) Monster.signal(param);
        }
    }

    // 取武器的宝石属性
    public final int getStatIdx2(final int idx) {
        // The three getters read columns 2, 1 and 3 of GameData.statusInfo for the worn weapon's
        // gem level at idx, and give 0 when no weapon is worn.
        if (stats[43] >= 0) {
            return GameData.statusInfo(idx, ((GameData) equips.get(String.valueOf(stats[43]))).gemLevels[idx])[2];
        }
        return 0;
    }

    public final int getStatIdx1(final int index) {
        if (stats[43] >= 0) {
            return GameData.statusInfo(index, ((GameData) equips.get(String.valueOf(stats[43]))).gemLevels[index])[1];
        }
        return 0;
    }

    public final int getStatIdx3(final int idx) {
        if (stats[43] >= 0) {
            return GameData.statusInfo(idx, ((GameData) equips.get(String.valueOf(stats[43]))).gemLevels[idx])[3];
        }
        return 0;
    }

    public static void unlockPet(final int idx) {
        // Unlocks only once; later calls return early, so addLevel(1, true) never runs twice for
        // the same pet.
        if (petUnlocked[idx]) return;

        petUnlocked[idx] = true;
        pet[idx].addLevel(1, true);
    }

    public final boolean spawnPet(final int petId, final boolean recover, final boolean doSpawn) {
        // Works only for an unlocked pet id of 0 or more. With a pet already out and doSpawn
        // false, the same object is reused: the old pet's stats are saved to its slot, then the
        // object takes the new class, sprite and saved stats. Otherwise a new actor is spawned,
        // and false comes back if that fails. recover sets stats[0] to stats[1], and stats[46]
        // records the pet id.
        if (petId >= 0 && petUnlocked[petId]) {
            final int gid = petId == 0 ? 59 : petId == 1 ? 61 : 62;
            boolean pf;
            if (currentPet != null && !doSpawn) {
                savePet(currentPet);
                currentPet.classId = gid;
                currentPet.spriteId = Game.classSpriteIds[gid];

                // pet[petId].stats must be at least as long as currentPet.stats, since that length
                // drives the copy.
                System.arraycopy(pet[petId].stats, 0, currentPet.stats, 0, currentPet.stats.length);
                stats[46] = (short) petId;
                if (recover) {
                    currentPet.stats[0] = currentPet.stats[1];
                }
                pf = true;
            } else {
                Character c;
                // facing 1 gives posX - 7680, so the pet appears 30 pixels behind the hero and
                // faces the same way.
                if ((c = Character.spawn(gid, 2, posX - (facing() * 30 << 8), posY, facing() == -1)) != null) {
                    currentPet = (Monster) c;
                    System.arraycopy(pet[petId].stats, 0, currentPet.stats, 0, currentPet.stats.length);
                    stats[46] = (short) petId;
                    pf = true;
                    if (recover) {
                        currentPet.stats[0] = currentPet.stats[1];
                    }
                    // Queued entries in Monster.pendingMoves are discarded whenever a new pet
                    // actor appears.
                    Monster.pendingMoves.removeAllElements();
                } else {
                    pf = false;
                }
            }
            return pf;
        }
        return false;
    }

    public static void savePet(final Character lo) {
        // lo.clearBuffs runs before the stats are stored. classId 59 maps to slot 0, 61 to slot 1
        // and any other class to slot 2.
        if (lo == null) return;

        lo.clearBuffs();

        int pId = lo.classId == 59 ? 0 : lo.classId == 61 ? 1 : 2;
        System.arraycopy(lo.stats, 0, pet[pId].stats, 0, lo.stats.length);
    }

    public final void dismissPet() {
        // Saves the pet's stats back, deactivates the actor and marks stats[46] as -1; does
        // nothing when no pet is out.
        if (currentPet != null) {
            savePet(currentPet);
            currentPet.setActive(false);
            currentPet = null;
            stats[46] = -1;
            System.out.println("");
        }
    }

    // 剧情道具数量
    public final int getItemNum(final int itemIndex) {
        // One index space covers three arrays: KEY_ITEMS entries first, then POUCH_ITEMS, then
        // SACK_ITEMS. With 10 key items and 16 pouch items, index 12 reads pouch[2] and index 27
        // reads pouch3[1]. An index past all three returns 0.
        Assert.check(itemIndex >= 0 && itemIndex < GameData.SACK_ITEMS.length + GameData.KEY_ITEMS.length + GameData.ITEM_INFO.length,
                "getMissionItemNum()，itemIndex非法" + itemIndex);

        int num = 0;
        if (itemIndex < GameData.KEY_ITEMS.length) {
            num = pouch2[itemIndex];
        } else if (itemIndex < GameData.KEY_ITEMS.length + GameData.POUCH_ITEMS.length) {
            num = pouch[itemIndex - GameData.KEY_ITEMS.length];
        } else if (itemIndex < GameData.SACK_ITEMS.length + GameData.KEY_ITEMS.length + GameData.POUCH_ITEMS.length) {
            num = pouch3[itemIndex - GameData.POUCH_ITEMS.length - GameData.KEY_ITEMS.length];
        }

        return num;
    }

    public final void setItemNum(final int itemIndex, final int num) {
        // Uses the same index space as getItemNum, but adds num to the count through addKey,
        // addPouch or addSack, with the float text shown above the hero's head; pouch items are
        // subject to the addPouch cap.
        Assert.check(itemIndex >= 0 && itemIndex < GameData.SACK_ITEMS.length + GameData.KEY_ITEMS.length + GameData.ITEM_INFO.length,
                "setItmeNumByScript()，itemIndex非法" + itemIndex);

        getRect(1, Character.hitBox);

        if (itemIndex < GameData.KEY_ITEMS.length) {
            addKey(itemIndex, num, true, (Character.hitBox[0] + Character.hitBox[2]) / 2, Character.hitBox[1]);
            return;
        }
        if (itemIndex < GameData.KEY_ITEMS.length + GameData.POUCH_ITEMS.length) {
            addPouch(itemIndex - GameData.KEY_ITEMS.length, num, true, (Character.hitBox[0] + Character.hitBox[2]) / 2, Character.hitBox[1]);
            return;
        }
        if (itemIndex < GameData.SACK_ITEMS.length + GameData.KEY_ITEMS.length + GameData.POUCH_ITEMS.length) {
            addSack(itemIndex - GameData.POUCH_ITEMS.length - GameData.KEY_ITEMS.length, num, true, (Character.hitBox[0] + Character.hitBox[2]) / 2, Character.hitBox[1]);
        }
    }
}
