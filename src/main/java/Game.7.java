/*
 * Runs the game's scene scripts. Scripts are byte code that drives actors, the camera, dialogs,
 * menus and saves, and the class also holds the global game state and some input and collision
 * helpers. startScript stores the owning actor and the byte buffer, reads the opcode count from
 * the first byte and enters state 13. runScript3 then executes opcodes one after another. When an
 * opcode must wait for a dialog, a camera move, a menu or a delay, it returns false. It returns
 * true once the script is finished. The cursor (opIndex, codePos, opCount, saveBuffer) is static,
 * so each call resumes at the opcode after the one that paused, and only one script can be in
 * progress at a time.
 */
import com.nokia.mid.ui.FullCanvas;

public final class Game extends FullCanvas implements Runnable {
    /**
     * Set by opcode 24 to the actor the view should follow; it holds null when that actor is hero2
     * itself.
     */
    public static Character hero;
    public static int gameState;
    public static int lastEvent;
    public static int focusIndex;
    /** Camera target, packed 8.8 fixed point. */
    private static int cameraX;
    /**
     * Uses the same 8.8 form as cameraX. Opcode 23 writes a tile centre here, for example tile 3
     * gives (3*16+8)<<8 = 14336. Opcode 25 copies an actor's posY unchanged.
     */
    private static int cameraY;
    public static int scrollX;
    public static int scrollY;
    /**
     * The player character most opcodes act on. Opcodes 0 and 6 choose between it and the script
     * owner by operand value.
     */
    public static Player hero2;

    public static int waitTimer;
    public static int entityFlags;
    /**
     * Starts at -1 and is not changed anywhere in the code here.
     */
    public static int currentLevel = -1;
    public static int viewX;
    public static int viewY;
    public static int frameSeq;
    public static boolean uiVisible = true;
    public static int animCounter;

    /**
     * Actor id that opcode 2 compares its first operand with to decide whether the hero itself is
     * being teleported.
     */
    public static int cellIndex = 0;
    public static boolean dead;

    public static short[] shortData;
    public static int[] intData;
    public static boolean paused;
    public static boolean locked;
    /**
     * Opcode 16 with system variable 6 sets this to 3 after pushing menu 15.
     */
    public static byte mode;
    /**
     * Opcode 23 stores its speed operand here, shifted left by 8. A speed of 2 becomes 512.
     */
    private static int jitterAmount;
    public static String[] textData;
    public static int[] intList;
    public static boolean ready;
    /**
     * Script system variables. The default branch of opcode 16 adds to or overwrites the entry at
     * the variable index.
     */
    public static short[] frameSeq2;
    /**
     * The game state that was active when startScript was called, saved before it switches to
     * state 13.
     */
    private static byte prevState;
    /**
     * Number of opcodes already dispatched. Compared with opCount to detect the end of the script.
     */
    private static int opIndex;
    /**
     * Byte offset of the next opcode in saveBuffer. It persists between runScript3 calls so a
     * paused script resumes in place.
     */
    private static int codePos;

    /**
     * Maps logical keys 0 to 4 to InputState codes and reports true if the key is either down now
     * or was pressed. Key 99 is always true, and any other key is false.
     */
    private static boolean isKeyHeld(int key) {
        switch (key) {
            case 0:
                if (InputState.isKeyDown(16384) || InputState.wasKeyPressed(16384)) {
                    return true;
                }
                return false;
            case 1:
                if (InputState.isKeyDown(4) || InputState.wasKeyPressed(4)) {
                    return true;
                }
                return false;
            case 2:
                if (InputState.isKeyDown(8) || InputState.wasKeyPressed(8)) {
                    return true;
                }
                return false;
            case 3:
                if (InputState.isKeyDown(1) || InputState.wasKeyPressed(1)) {
                    return true;
                }
                return false;
            case 4:
                if (InputState.isKeyDown(2) || InputState.wasKeyPressed(2)) {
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
     * Indexed first by table and then by field. Each entry is the step readEncodedInt passes to
     * MathUtil.randomStep and then adds to the actor's rangeCursor.
     */
    private static final byte[][] bitWidths;

    /**
     * Fetches the step for this table and field, reads a value at the actor's current rangeCursor,
     * then moves the cursor past it, so consecutive calls read consecutive fields. With the cursor
     * at 0 and a step of 3, the value comes from position 0 and the cursor ends at 3.
     */
    private static int readEncodedInt(Character actor, int table, int index) {
        byte step = bitWidths[table][index];
        int value = MathUtil.randomStep(actor.rangeLow, actor.rangeCursor, step);
        actor.rangeCursor += step;
        return value;
    }

    /**
     * Without flag 64 this is a plain touch test against hero2. With the flag, a touch only counts
     * when the hero's bounds centre also lies beyond the map edge selected by the actor's edge
     * mode.
     */
    private static boolean checkObjectInRegion(Character actor) {
        Player y = hero2;
        if (!actor.hasFlag(64)) {
            return actor.checkTouch(hero2);
        }
        // getBounds fills the shared Character.scratchRect: indices 0 and 2 are the x bounds and 1
        // and 3 the y bounds. Bounds 10 and 30 give a midpoint of 20.
        y.getBounds(1, Character.scratchRect);
        int midX = (Character.scratchRect[0] + Character.scratchRect[2]) / 2;
        int midY = (Character.scratchRect[1] + Character.scratchRect[3]) / 2;
        boolean touched = actor.checkTouch(y);
        // Edge mode 1 needs the centre left of 0, mode 3 right of TileMap.width, mode 0 above 0,
        // and mode 2 at or below TileMap.height. The right edge test is strict while the bottom
        // test includes the edge itself.
        int blocked = (actor.getEdgeMode(16398) == 1 && midX < 0) || (actor.getEdgeMode(16398) == 3 && midX > TileMap.width) || (actor.getEdgeMode(16398) == 0 && midY < 0) || (actor.getEdgeMode(16398) == 2 && midY >= TileMap.height) ? 1 : 0;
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
     * Actor the running script belongs to. Opcodes 0 and 6 act on it when their target operand is
     * not the hero's.
     */
    private static Character owner;
    /**
     * Script byte code. Byte 0 is the opcode count, and opcodes with their operands follow from
     * byte 1.
     */
    private static byte[] saveBuffer;
    private static int opCount;
    /**
     * Opcode 10 fills this and the four fields below it before entering dialog state 5.
     */
    private static short dialogRoleId;
    private static short dialogFaceId;
    private static short dialogX;
    private static short dialogY;
    private static short dialogFlag;

    /**
     * Opcode 26 stores its pause operand divided by 80 here.
     */
    private static int bossHp;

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
    private static boolean runScript3() {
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
                    // A target of 0 means hero2, and any other value means the script owner.
                    switch (target) {
                        case 0:
                            hero2.setStatus((short) status);
                            continue;
                        default:
                            owner.setStatus((short) status);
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
                    if ((it = findActor(op1)) != null) {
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
                        hero2.setPos(tileX, tileY);
                        int angle = Character.dirToAngle(dirCode);
                        hero2.setFacing(angle);
                        hero2.stop();
                        // The viewport is recomputed before TileMap.centerOn below, so centring
                        // uses the hero's new position.
                        updateViewport(false);
                        hero2.clearState();
                        hero2.resetState();
                        hero2.setPhase(0);
                        hero2.setAnim(GameData.table[0][0]);
                        TileMap.centerOn(viewX, viewY, true);
                        continue;
                    } else if (dirCode == 0) {
                        Player.removeActor(hero2.follower);
                        Monster.pendingMoves.removeAllElements();
                        spawnActorAt(op1, tileX, tileY, dirCode, true);
                        return false;
                    } else {
                        Player.removeActor(hero2.follower);
                        Monster.pendingMoves.removeAllElements();
                        toggleActor(op1, true);
                        return false;// 直接中断主流程
                    }
                case 3:// 增加角色
                    System.out.println(new StringBuffer().append("DEBUG >>\u3000runScript():增加角色 conductID=").append(b1).toString());
                    op1 = readOperand(b1, 0);
                    op2 = readOperand(b1, 1);
                    op3 = readOperand(b1, 2);
                    op4 = readOperand(b1, 3);
                    Character actor;
                    // An activated actor of class 39 only gets its flags and a reset, and then the
                    // script waits in state 14.
                    if ((actor = activateActor(op1)).classId == 39) {
                        actor.setFlags(-2147483646);
                        actor.resetAll();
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
                        actor.setAttr((short) 8, x);
                        actor.setAttr((short) 9, y);
                        if (actor != null) {
                            actor.addFlags(-2147483640);
                            actor.setFlags(-2147483646);
                            actor.setAttr((short) 2, actor.extraData);
                            actor.setPos((short) x, (short) y);
                            actor.setFacing(Character.dirToAngle(op4));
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
                    // An id that findActor cannot resolve is skipped without error.
                    if ((it2 = findActor(op1 = readOperand(b1, 0))) != null) {
                        it2.remove(false);
                        continue;
                    }
                    continue;
                case 5:// 修改角色动作
                    System.out.println(new StringBuffer().append("DEBUG >>\u3000runScript():修改角色动作 conductID=").append(b1).toString());
                    op1 = readOperand(b1, 0);
                    op2 = readOperand(b1, 1);
                    Character it3;
                    if ((it3 = findActor(op1)) != null) {
                        it3.setAnim(op2);
                        continue;
                    }
                    continue;
                case 6:// 改变角色属性
                    System.out.println(new StringBuffer().append("DEBUG >>\u3000runScript():改变角色属性 conductID=").append(b1).toString());
                    op1 = readOperand(b1, 0);
                    op2 = readOperand(b1, 1);
                    op3 = readOperand(b1, 2);
                    hero2.getBounds(1, Character.scratchRect);
                    // Third operand 0 targets hero2: attribute 9 gives an item, 0 calls addStat, 4
                    // learns op2 skills, and any other index is added to stats directly. A nonzero
                    // third operand targets the owner, where attribute 29 is assigned and the
                    // others are added.
                    switch (op3) {
                        case 0:
                            if (op1 == 9) {
                                hero2.giveItem(op2, true, (Character.scratchRect[0] + Character.scratchRect[2]) / 2, Character.scratchRect[1]);
                                it2 = null;
                            } else if (op1 == 0) {
                                hero2.addStat(op2, 0);
                            } else if (op1 == 4) {
                                // The skill id is recomputed from stats[4] on every pass, so each
                                // pass sees any change learnSkill makes to it.
                                for (int i2 = 0; i2 < op2; i2++) {
                                    hero2.learnSkill(hero2.stats[4] + 1, false);
                                }
                                it2 = null;
                                hero2.dirtyFlags = true;
                            } else {
                                hero2.stats[op1] += op2;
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
                    hero2.addItem(op2, op3);
                    continue;
                case 8: {// 增加装备
                    op1 = readOperand(b1, 0);
                    op2 = readOperand(b1, 1);
                    op3 = readOperand(b1, 2);
                    // An out-of-range equipment id is logged and the rest of this opcode is
                    // skipped.
                    if (op2 < 0 || op2 >= Item.itemDefs.length) {
                        System.out.println(new StringBuffer().append("DEBUG >>\u3000runScript():增加装备,id非法：  ").append(op2).toString());
                        continue;
                    }
                    new Item();
                    Item ld = Item.createItem(op1, op2, true);
                    Character actor4;
                    hero2.getBounds(1, Character.scratchRect);
                    // When the hero cannot take the equipment, a class 60 actor carrying it is
                    // spawned at the hero's horizontal centre and bottom edge, converted to 8.8.
                    if (!hero2.tryEquip(ld, true, (Character.scratchRect[0] + Character.scratchRect[2]) / 2, Character.scratchRect[1]) && ld != null) {
                        if ((actor4 = Character.spawn(60, 0, (Character.scratchRect[0] + Character.scratchRect[2]) / 2 << 8, Character.scratchRect[3] << 8, true)) != null) {
                            actor4.item = ld;
                            // The item category picks the pickup animation: 0 gives 1, 1 gives 0,
                            // 3 gives 4 and 4 gives 5. Other categories keep the spawned default.
                            switch (actor4.item.getCategory()) {
                                case 0:
                                    actor4.setAnim(1);
                                    break;
                                case 1:
                                    actor4.setAnim(0);
                                    break;
                                case 3:
                                    actor4.setAnim(4);
                                    break;
                                case 4:
                                    actor4.setAnim(5);
                                    break;
                                default:
                                    break;
                            }
                        }
                        actor4.params[Monster.stateSlot] = 2;
                        // The spawned pickup starts with a negative velY and a positive accY.
                        actor4.velY = -3072;
                        actor4.accY = 512;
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
                    dialogFlag = (short) readOperand(b1, 4);
                    setState(5);
                    // Unless flag 1 or flag 2 is set, the hero is put back to phase 0 and the base
                    // animation before the dialog opens. The script then waits.
                    if (!isFlagSet((byte) 1) && !isFlagSet((byte) 2)) {
                        hero2.clearState();
                        hero2.setPhase(0);
                        hero2.setAnim(GameData.table[0][0]);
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
                    setQuestState(op1x, (byte) op5x, op2x == 0);
                    continue;
                case 16:// 系统变量
                    op1 = readOperand(b1, 0);
                    op2 = readOperand(b1, 1);
                    op3 = readOperand(b1, 2);
                    System.out.println(new StringBuffer().append("DEBUG >>\u3000runScript():系统变量 index=").append(op1).append(" value = ").append(op3).toString());
                    // Variable ids 0, 1, 2, 4, 5, 6, 7, 8 and 10 trigger actions. Every other id,
                    // including 3 and 9, falls to the default branch and updates frameSeq2.
                    switch (op1) {
                        case 0:// 商店
                            System.out.println(new StringBuffer().append("------------------执行脚本》》》》》》》》》关顾商店,shopId = ").append(op3).toString());
                            setState(6);
                            GameMenu.selectGroup(op3);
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
                            Player y = hero2;
                            // A negative id removes the current follower if there is one.
                            // Otherwise the member is added and a class 63 actor is spawned at the
                            // follower's position, or to the hero's left by findFreeSlot()*30
                            // pixels, so slot 1 gives 30<<8 = 7680. The last spawn argument is
                            // true when findFreeSlot returns -1.
                            if (op3 < 0) {
                                if (y.follower != null) {
                                    hero2.dropFollower();
                                }
                            } else {
                                Player.addMember(op3);
                                if ((actor = Character.spawn(63, 14, y.follower == null ? y.posX - (y.findFreeSlot() * 30 << 8) : y.follower.posX, y.follower == null ? y.posY : y.follower.posY, hero2.findFreeSlot() == -1)) != null) {
                                    actor.params[Monster.partySlot] = op3;
                                }
                            }
                            continue;
                        case 5:// 保存游戏
                            System.out.println(new StringBuffer().append("------------------执行脚本》》》》》》》》》游戏存档,Id = ").append(op3).toString());
                            // Writes the game record and then the config record, then shows a
                            // toast centred above the hero's bounds.
                            saveRecord("GHOST_GAME", 1, true);
                            saveRecord("GHOST_CONFIG", 1, false);
                            hero2.getBounds(1, Character.scratchRect);
                            Character.showToast("游戏已保存", 0, 16288039, 0, (Character.scratchRect[0] + Character.scratchRect[2]) / 2, Character.scratchRect[1]);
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
                            switchChapter(op3, (byte) 3, false);
                            return false;
                        case 8:
                            System.out.println("------------------执行脚本》》》》》》》》》一章结束");
                            setState(20);
                            return false;
                        case 10:// 直接同伴加入
                            System.out.println(new StringBuffer().append("------------------执行脚本》》》》》》》》》直接同伴加入,Id = ").append(op3).toString());
                            Player y3 = hero2;
                            Player.addMember(op3);
                            y3.joinParty(op3, true, true);
                            continue;
                        default:
                            if (op2 == 0) {
                                // A second operand of 0 adds, and any other value overwrites. With
                                // frameSeq2[3] at 5 and a value of 2, adding gives 7. The cast to
                                // short wraps results beyond 32767.
                                frameSeq2[op1] = (short) (frameSeq2[op1] + op3);
                                continue;
                            } else {
                                frameSeq2[op1] = (short) op3;
                                continue;
                            }
                    }
                case 20:// 改变角色表情
                    op1 = readOperand(b1, 0);
                    op2 = readOperand(b1, 1);
                    System.out.println(new StringBuffer().append(">>设置标志：roleID=").append(op1).append(", faceID=").append(op2).toString());
                    Character actor5;
                    if ((actor5 = findActor(op1)) != null) {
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
                    // setScreenMode. Type 2 maps values 0 to 4 onto screen effects 4, 5, 0, 2 and
                    // 1. Type 3 opens or closes a wipe. Types 4 and 5 fade to dark or to light
                    // over the given value. Everything else is ignored.
                    switch (op1) {
                        case 0:
                            setScreenMode(op2, 0);
                            continue;
                        case 1:
                            setScreenMode(0, op2);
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
                    jitterAmount = op3 << 8;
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
                        hero2.clearState();
                        hero2.resetState();
                        hero2.setPhase(0);
                        hero2.setAnim(GameData.table[0][0]);
                    }
                    hero2.refresh();
                    return false;
                case 24:// 屏幕居中移动角色
                    op1 = readOperand(b1, 0);
                    System.out.println(new StringBuffer().append(">>跟随对象：roleID=").append(op1).toString());
                    Character actor7;
                    (actor7 = findActor(op1)).flagWord = 1548;
                    actor7.stop();
                    if (actor7 == hero2) {
                        hero = null;
                    } else {
                        hero = actor7;
                    }
                    updateViewport(false);
                    TileMap.centerOn(viewX, viewY, true);
                    continue;
                case 25:// 镜头移至角色
                    op1 = readOperand(b1, 0);
                    op2 = readOperand(b1, 1);
                    System.out.println(new StringBuffer().append(">>镜头移至角色：roleID=").append(op1).append(", sp=").append(op2).toString());
                    // The camera target copies the actor's position, which is already in 8.8, so
                    // no tile conversion is needed. The script then waits in state 15.
                    cameraX = (actor = findActor(op1)).posX;
                    cameraY = actor.posY;
                    setState(15);
                    return false;
                case 26:// 执行延时
                    op1 = readOperand(b1, 0);
                    System.out.println(new StringBuffer().append(">>执行延时：pauseTime=").append(op1).toString());
                    // Integer division by 80 truncates, so a pause of 250 stores 3.
                    bossHp = op1 / 80;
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

}
