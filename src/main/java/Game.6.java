/*
 * Holds the game's shared static state and uses it to draw bevelled boxes and wrapped, outlined
 * dialog text, to save and restore settings and game progress in record stores, and to load and
 * run actor scripts. Saving goes through serializeRecord and then writeRecord, and loading goes
 * through readRecordBytes and then deserializeRecord, which must read fields in exactly the order
 * they were written. loadScript fills the global and level script tables and text tables from
 * /bin/script.bin. It must run before loadActorScripts, runScript2 or checkConditions, which index
 * those tables.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public final class Game extends FullCanvas implements Runnable {
    public static Character hero;
    public static Graphics g;
    public static int cellIndex = 0;
    public static boolean soundOn;
    public static boolean dead;
    public static int languageIndex;
    public static boolean visible = true;
    public static long lastTime;
    public static long currentTime;
    public static Player heroPlayer;
    public static Player bottomLayer;
    public static int loadingImageIndex = 0;
    public static SpriteSet[] loadingSprites;
    public static Image guidBg;
    public static Image spiceBg;
    public static Image btl;
    public static Image tileBg;
    /**
     * Read by code outside this document; drawDialog uses the separate dialogDuration countdown
     * instead.
     */
    public static int dialogTimer;
    public static int frameCounter;
    public static boolean dialogVisiable;
    public static String[] dialogL;
    public static int dialogT_X;
    public static int dialogT_Y;
    public static int dialogT_Width;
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
    public static short[] loadingNextNpcActions;
    public static short[] npcCurFrame;
    public static short[] npcCurActionFrame;
    /**
     * Number of global scripts in dataA/dataB; sprite ids at or above it index the level tables
     * dataC/dataD after this value is subtracted.
     */
    private static short globalScriptCount;
    private static byte[][][] dataA;
    /**
     * Per-script metadata paired by index with dataA; dataD pairs the same way with dataC.
     */
    private static byte[][][] dataB;
    /**
     * Global text table, read only on the first readTextTable call; stringsA is replaced with the
     * level's texts on every call.
     */
    private static String[] stringsB;
    private static short[][] stringsBCodes;
    private static byte[][][] dataC;
    private static byte[][][] dataD;
    private static String[] stringsA;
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
     * Compared with a number parsed from a level text by condition 9, which sets it to -1 when
     * they match, so a match is used up once.
     */
    private static int matrixI;
    /**
     * Maps string keys to short arrays and is written whole into the game record, each value
     * stored with its own key.
     */
    private static Hashtable cache;
    public static int coinCount;
    public static boolean[] specialItems;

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
     * Draws through the static g rather than a passed Graphics, and steps each line down by
     * Layout.lineHeight. lines must not be null, even though wrapText can return null.
     */
    private static void drawTextLines(String[] lines, int x, int y, int color, int outlineColor, int anchor) {
        String line;
        for (int i = 0; i < lines.length; i++) {
            line = lines[i];
            Util.drawOutlinedString(g, line, x, y + Layout.lineHeight * i, anchor, color, outlineColor);
        }
    }

    private static void drawDialog(Graphics g) {
        // The anchor is half the sum of dialogT_X and dialogT_Width, and the text is centred on it
        // horizontally.
        int x = (dialogT_X + dialogT_Width) / 2;
        int y = dialogT_Y + 4;

        drawLineEntries(g);

        if (dialogVisiable) {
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
     * specialItems and unlockFlags are written without their lengths, so the arrays must be the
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
            for (i = 0; i < Progress.flags.length; i++) {
                for (j = 0; j < Progress.flags[i].length; j++) d.writeBoolean(Progress.flags[i][j]);
            }

            // deserializeRecord reads this int back into savedStage, not into coinCount.
            d.writeInt(coinCount);
            d.writeInt(cellIndex);
            Util.writeShortArray(loadingNextNpcActions, d);
            Util.writeShortArray(npcCurFrame, d);
            Util.writeShortArray(npcCurActionFrame, d);

            // Runs before the cache is written, so any change it makes to cache is included in the
            // saved map.
            if (b) storeCellState(cellIndex);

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

            for (i = 0; i < specialItems.length; i++) d.writeBoolean(specialItems[i]);

            d.writeInt(heroPlayer.levelIndex);
            d.writeInt(heroPlayer.stepCount);
            // Called before itemCounts is written, so the saved array reflects whatever this call
            // updates.
            heroPlayer.refreshStats();
            Util.writeShortArray(heroPlayer.itemCounts, d);
            enumer = null;
            d.writeInt(heroPlayer.equipList.size());

            for (enumer = heroPlayer.equipList.keys(); enumer.hasMoreElements(); ) {
                String key = (String) enumer.nextElement();
                d.writeUTF(key);
                GameData data = (GameData) heroPlayer.equipList.get(key);
                d.writeUTF(data.name);
                System.out.println("保存主角装备 Hero.hsEquipList->key=" + key + " name = " + data.name);

                short[] elements = data.shortValues;
                Util.writeShortArray(elements, d);
                int[] values = data.intValues;
                Util.writeIntArray(values, d);
            }
            Util.writeIntArray(heroPlayer.heroStats, d);
            Util.writeIntArray(heroPlayer.heroExtras, d);
            Util.writeIntArray(heroPlayer.heroBonus, d);

            for (i = 0; i < Player.unlockFlags.length; i++) d.writeBoolean(Player.unlockFlags[i]);

            if (heroPlayer.lastTarget != null) Player.refreshTarget(heroPlayer.lastTarget);
            for (i = 0; i < Player.party.length; i++) Util.writeShortArray(Player.party[i].itemCounts, d);
            return bo.toByteArray();
        } else {
            return null;
        }
    }

    /**
     * Restores state in the order serializeRecord wrote it. The hero's saved data goes into
     * bottomLayer, created here if it does not exist, rather than into heroPlayer. Always returns
     * true, and an unknown record name reads nothing. A truncated record throws out of the reads,
     * and any fields already assigned keep their new values.
     */
    private static boolean deserializeRecord(String recordName, DataInputStream d) throws Exception {
        if (recordName.equals("GHOST_GAME")) {
            System.out.println("-------read record DB_NAME_GAME--------");
            for (int i = 0; i < Progress.flags.length; i++) {
                for (int j = 0; j < Progress.flags[i].length; j++) Progress.flags[i][j] = d.readBoolean();
            }

            savedStage = d.readInt();
            cellIndex = d.readInt();
            loadingNextNpcActions = Util.readShortArray(d);
            npcCurFrame = Util.readShortArray(d);
            npcCurActionFrame = Util.readShortArray(d);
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
            for (int i = 0; i < specialItems.length; i++) specialItems[i] = d.readBoolean();
            if (bottomLayer == null) bottomLayer = new Player();
            bottomLayer.levelIndex = d.readInt();
            bottomLayer.stepCount = d.readInt();
            bottomLayer.itemCounts = Util.readShortArray(d);

            size = d.readInt();
            bottomLayer.equipList = new Hashtable();

            for (int i = 0; i < size; i++) {
                String key = d.readUTF();
                GameData data = new GameData();
                data.name = d.readUTF();
                data.shortValues = Util.readShortArray(d);
                data.intValues = Util.readIntArray(d);
                bottomLayer.equipList.put(key, data);
                System.out.println("读取主角装备 m_heroSaved.hsEquipList->key=" + key + " name = " + data.name);
            }
            bottomLayer.heroStats = Util.readIntArray(d);
            bottomLayer.heroExtras = Util.readIntArray(d);
            bottomLayer.heroBonus = Util.readIntArray(d);

            for (int i = 0; i < Player.unlockFlags.length; i++) Player.unlockFlags[i] = d.readBoolean();

            for (int i = 0; i < Player.party.length; i++) Player.party[i].itemCounts = Util.readShortArray(d);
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
            return (rsc != null && rsc.getNumRecords() > 0);
        } catch (Exception re) {
            re.printStackTrace();
            return false;
        }
    }

    /**
     * index is the record store's record ID, which starts at 1. Returns false only when
     * serialization throws, because writeRecord handles its own exceptions.
     */
    private static boolean saveRecord(String recordName, int index, boolean b) {
        try {
            ByteArrayOutputStream bo = new ByteArrayOutputStream();
            byte[] record = serializeRecord(recordName, bo, new DataOutputStream(bo), b);
            writeRecord(recordName, index, record);
            bo.close();
            return true;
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
        try {
            RecordStore rsc = RecordStore.openRecordStore(recordName, true);
            if (rsc == null) {
                return false;
            }
            while (rsc.getNumRecords() < recordID) rsc.addRecord(new byte[]{0}, 0, 1);
            rsc.setRecord(recordID, r, 0, r.length);
            rsc.closeRecordStore();
            return true;
        } catch (Exception e) {
            e.printStackTrace();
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
     * A negative spriteId leaves the actor's scripts unchanged. Ids below globalScriptCount use
     * the global tables, and higher ids use the level tables. For example, with 12 global scripts,
     * spriteId 15 gets dataC[3] and dataD[3].
     */
    public static void loadActorScripts(Character actor) {
        short spriteID;
        if ((spriteID = (short) actor.spriteId) > -1) {
            if (spriteID < globalScriptCount) {
                actor.scriptCodes = dataA[spriteID];
                actor.scriptMeta = dataB[spriteID];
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
            dataB = baseMeta;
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
        d.read(buf);

        int i;
        for (i = 1; i < size + 1; ++i) {
            s = s + Integer.toHexString(buf[i]) + " ";
        }
        return buf;
    }

    /**
     * Returns size+2 bytes. runScript2 and checkConditions read byte 0 as the trigger kind and
     * byte 1 as the condition count of a script.
     */
    private static byte[] readScriptPrefixed(DataInputStream d) throws Exception {
        String s = "";
        int size = d.readInt();
        byte[] buf = new byte[size + 2];
        d.read(buf);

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
    public static void runScript2(Character actor) {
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
                    if (!Input.isPressed(16384) || !checkObjectInRegion(actor)) continue;
                    System.out.println("DEBUG >>　script precondition:玩家对此对象说话时");
                    break;
                case 2:
                    if (!actor.checkTrigger(1075838976)) continue;
                    // The actor's trigger is cleared through applyTrigger once it has been seen,
                    // so it fires only once. The hero's trigger in case 3 is left as it is.
                    actor.applyTrigger(1075838976);
                    break;
                case 3:
                    if (!heroPlayer.checkTrigger(1075838976)) continue;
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
                    // Compares npcCurFrame at the decoded index with the decoded value, using
                    // compareByOp with the decoded type.
                    result = compareByOp(npcCurFrame[item], type, value);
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
                        result = compareByOp(heroPlayer.itemCounts[item] & 65535, type, value);
                        continue;
                    }
                    result = compareByOp(heroPlayer.itemCounts[item], type, value);
                    break;

                case 7:
                    item = readEncodedInt(actor, conditionId, 0);
                    type = readEncodedInt(actor, conditionId, 1);
                    value = readEncodedInt(actor, conditionId, 2);
                    result = compareByOp(heroPlayer.getItemCount(item), type, value);
                    break;
                case 8:
                    item = readEncodedInt(actor, conditionId, 0);
                    type = readEncodedInt(actor, conditionId, 1);
                    value = readEncodedInt(actor, conditionId, 2);
                    result = compareByOp(loadingNextNpcActions[item], type, value);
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

}
