/*
 * An animated sprite loaded from a stream. readSprite fills the tables in a fixed order. A frame
 * of an animation kind names a cell, each cell lists packed part references with offsets and an
 * anchor code, and partTable maps a part to a SpritePart and an image index within it. drawPose
 * applies per-part pose values before drawParts draws, and advanceFrame steps a {frame, tick} pair
 * through a kind's frames. release drops the tables.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;

public final class SpriteSet {

    public short partCount;
    /**
     * One pose short per part, whose high and low bytes are passed to setPose; copyPose builds it
     * once.
     */
    private short[] poseCache;
    private SpritePart[] parts;

    private short partTableLen;
    private short[] partTable;

    private short cellCount;
    private byte[] cellIndexBytes;
    private byte[] cellLoopCounts;
    private short[] cellOffsets;
    private short packedRefCount;
    /**
     * Each reference packs a part id in bits 18..27, a signed x in bits 9..17, a signed y in bits
     * 0..8 and an anchor code in bits 28..30.
     */
    private int[] packedRefs;

    public short pieceCount;
    public byte[] pieceKinds;
    public byte[] frameCounts;
    public short[] pieceOffsets;
    private short frameGroupCount;
    /**
     * Two shorts per frame. The first holds the cell in its low 10 bits and a tick count in bits
     * 10..14; the second holds the code read by hasFrameFlag and the nibble getters.
     * pieceOffsets[kind] gives a kind's start in shorts.
     */
    public short[] frameData;

    private short tableACount;
    private short tableBCount;
    private short[] tableA;
    private short[] tableB;
    private short extraCount;
    public byte[] extraData;

    public final void drawPose(
            Graphics p_g,
            int p_kind,
            int p_index,
            int p_x, int p_y,
            boolean p_mirror,
            short[] p_p ) {
        // A null pose array falls back to poseCache, whose entries are the parts' own poses.
        if (p_p == null) {
            p_p = poseCache;
        }

        for (int i = 0; i < partCount; i++) {
            parts[i].setPose((p_p[i] >> 8) & 0xFF, p_p[i] & 0xFF);
        }
        drawParts(p_g, p_kind, p_index, p_x, p_y, p_mirror);
    }

    public final void drawCurrentPose(
            Graphics p_g,
            int p_kind,
            int p_index,
            int p_x, int p_y,
            boolean p_mirror) {
        drawPose(p_g, p_kind, p_index, p_x, p_y, p_mirror, poseCache);
    }

    public final void drawParts(
            Graphics p_g,
            int p_kind,
            int p_index,
            int p_x, int p_y,
            boolean p_mirror) {
        int i_pieceOffs = pieceOffsets[p_kind];
        int i_cell = (frameData[i_pieceOffs + (p_index << 1)] >> 0) & 0x3FF;
        int i_cellOffs = cellOffsets[i_cell];
        int i_x = 0;
        int i_y = 0;
        int i_anchor = 0;
        int i_part = 0;
        int i_kind = 0;
        int i_partIdx = 0;
        int i_ref = 0;
        SpriteSet p_ss = this;
        // The cell's references start at cellOffsets[cell] in packedRefs, and its cellLoopCounts
        // entry gives how many there are.
        for (int i = 0; i < cellLoopCounts[i_cell]; i++) {
            i_ref = i_cellOffs + i;
            i_part = (packedRefs[i_ref] >> 18) & 0x3FF;
            i_x = (packedRefs[i_ref] >> 9) & 0x1FF;
            i_y = packedRefs[i_ref] & 0x1FF;
            i_anchor = (packedRefs[i_ref] >> 28) & 0x7;
            // Restores the sign of the nine-bit offsets: a field of 502 has bit 8 set and becomes
            // 502 - 512 = -10.
            if ((i_x & 0x100) != 0) {
                i_x |= 0xFFFFFE00;
            }
            if ((i_y & 0x100) != 0) {
                i_y |= 0xFFFFFE00;
            }

            // part ids from 700 on refer to the shared sprite set
            if (i_part < 700) {
                p_ss = this;
            } else {
                p_ss = Game.tiles[0];
                i_part -= 700;
            }
            // The low 13 bits pick the image within the part, and bits 13..15 pick which of the
            // set's parts draws it.
            i_partIdx = p_ss.partTable[i_part] & 0x1FFF;
            i_kind = (p_ss.partTable[i_part] >> 13) & 0x7;
            // Mirroring swaps anchor codes 0 and 4 and codes 2 and 5, maps 1 to 6 and 3 to 7, and
            // reflects x so the part spans the mirrored range: x 10 with width 20 becomes -30. For
            // codes 6 and 7, the part's height stands in for its width.
            if (p_mirror) {
                switch (i_anchor) {
                    case 0:
                        i_anchor = 4;
                        break;
                    case 4:
                        i_anchor = 0;
                        break;
                    case 2:
                        i_anchor = 5;
                        break;
                    case 5:
                        i_anchor = 2;
                        break;
                    case 1:
                        i_anchor = 6;
                        break;
                    case 3:
                        i_anchor = 7;
                        break;
                    default:
                    // do nothing
                }
                switch (i_anchor) {
                    case 6:
                    case 7:
                        i_x = -i_x - p_ss.parts[i_kind].getHeight(i_partIdx);
                        break;
                    default:
                        i_x = -i_x - p_ss.parts[i_kind].getWidth(i_partIdx);
                }
            }
            // Skips parts whose box, widened by the part's size on each side, misses the 0..240 by
            // 0..320 area.
            if (p_x + i_x + p_ss.parts[i_kind].getWidth(i_partIdx) >= 0
                    && p_x + i_x - p_ss.parts[i_kind].getWidth(i_partIdx) <= 240
                    && p_y + i_y + p_ss.parts[i_kind].getHeight(i_partIdx) >= 0
                    && p_y + i_y - p_ss.parts[i_kind].getHeight(i_partIdx) <= 320) {
                p_ss.parts[i_kind].draw(p_g, i_partIdx, p_x + i_x, p_y + i_y,
                        Graphics.TOP | Graphics.LEFT, i_anchor);
            }
        }
    }

    /**
     * poseCache is filled from the parts only on the first call. Every call returns a fresh copy,
     * so callers can edit the result without touching the cache.
     */
    public final short[] copyPose() {
        if (poseCache == null) {
            poseCache = new short[partCount];
            for (int i = 0; i < partCount; i++) {
                poseCache[i] = parts[i].getPose();
            }
        }
        short[] p_p2 = new short[poseCache.length];
        System.arraycopy(poseCache, 0, p_p2, 0, poseCache.length);
        return p_p2;
    }

    /**
     * Shared by every SpriteSet; each getScratchRow call overwrites the row it returns, so callers
     * must copy it before the next call.
     */
    private static short[] scratchRowA = new short[4];
    private static short[] scratchRowB = new short[4];

    /**
     * Each cell has two bytes in cellIndexBytes. Id 1 uses the first byte as a row of four shorts
     * in tableA, and id 2 uses the second for tableB; any other id returns null.
     */
    public final short[] getScratchRow(byte p_id, int p_kind, int p_index) {
        int i_pieceOffs = pieceOffsets[p_kind];
        int i_cell = (frameData[i_pieceOffs + (p_index << 1)] >> 0) & 0x3FF;
        int i_rowOffs = 0;
        switch (p_id) {
            case 1:
                i_rowOffs = cellIndexBytes[i_cell << 1] & 0xFF;
                i_rowOffs <<= 2;
                System.arraycopy(tableA, i_rowOffs, scratchRowA, 0, 4);
                return scratchRowA;
            case 2:
                i_rowOffs = cellIndexBytes[(i_cell << 1) + 1] & 0xFF;
                i_rowOffs <<= 2;
                System.arraycopy(tableB, i_rowOffs, scratchRowB, 0, 4);
                return scratchRowB;
        }
        return null;
    }

    public final boolean hasFrameFlag(int p_kind, int p_index) {
        short i_code = frameData[pieceOffsets[p_kind] + (p_index << 1) + 1];
        if (i_code != 0) {
            return true;
        }
        return false;
    }

    /**
     * Example: a code of 0x0321 gives 1 from getLowNibble, 2 from getHighNibble and 3 from
     * getThirdNibble.
     */
    public final int getLowNibble(int p_kind, int p_index) {
        short i_code = frameData[pieceOffsets[p_kind] + (p_index << 1) + 1];
        return i_code & 0xF;
    }

    public final int getHighNibble(int p_kind, int p_index) {
        short i_code = frameData[pieceOffsets[p_kind] + (p_index << 1) + 1];
        return (i_code & 0xF0) >> 4;
    }

    public final int getThirdNibble(int p_kind, int p_index) {
        short i_code = frameData[pieceOffsets[p_kind] + (p_index << 1) + 1];
        return (i_code & 0xF00) >> 8;
    }

    /**
     * p_arr is {frame, tick}. The tick counts up to the frame's duration, then the frame advances,
     * and true is returned when the frame wraps past frameCounts[kind] back to 0. With a duration
     * of 3, the third call resets the tick and moves on; a duration of 0 advances on every call.
     */
    public final boolean advanceFrame(short p_kind, short[] p_arr) {
        p_arr[1]++;
        if (p_arr[1] >= ((frameData[pieceOffsets[p_kind] + (p_arr[0] << 1)] >> 10) & 0x1F)) {
            p_arr[1] = 0;
            p_arr[0]++;
            if (p_arr[0] >= frameCounts[p_kind]) {
                p_arr[0] = 0;
                return true;
            }
        }
        return false;
    }

    /**
     * The stream must hold the sections in exactly this order. cellOffsets and pieceOffsets carry
     * one entry beyond their counts, and extraData takes five bytes per entry. copyPose runs last
     * so poseCache exists before any draw.
     */
    public static SpriteSet readSprite(DataInputStream p_dis) throws Exception {
        SpriteSet p_ss = new SpriteSet();
        p_ss.partCount = p_dis.readByte();
        p_ss.parts = new SpritePart[p_ss.partCount];
        for (int i = 0; i < p_ss.partCount; i++) {
            p_ss.parts[i] = SpritePart.read(p_dis);
            if( Game.paused) {
                 p_ss.parts[i].setFlag(true);
            }
        }
        p_ss.partTableLen = p_dis.readShort();
        p_ss.partTable = new short[p_ss.partTableLen];
        for (int i = 0; i < p_ss.partTableLen; i++) {
            p_ss.partTable[i] = p_dis.readShort();
        }
        p_ss.cellCount = p_dis.readShort();
        p_ss.cellIndexBytes = new byte[p_ss.cellCount << 1];
        p_dis.readFully(p_ss.cellIndexBytes);
        p_ss.cellLoopCounts = new byte[p_ss.cellCount];
        p_dis.readFully(p_ss.cellLoopCounts);
        p_ss.cellOffsets = new short[p_ss.cellCount + 1];
        for (int i = 0; i < p_ss.cellOffsets.length; i++) {
            p_ss.cellOffsets[i] = p_dis.readShort();
        }
        p_ss.packedRefCount = p_dis.readShort();
        p_ss.packedRefs = new int[p_ss.packedRefCount];
        for (int i = 0; i < p_ss.packedRefCount; i++) {
            p_ss.packedRefs[i] = p_dis.readInt();
        }
        p_ss.pieceCount = p_dis.readShort();
        p_ss.pieceKinds = new byte[p_ss.pieceCount];
        p_dis.readFully(p_ss.pieceKinds);
        p_ss.frameCounts = new byte[p_ss.pieceCount];
        p_dis.readFully(p_ss.frameCounts);
        p_ss.pieceOffsets = new short[p_ss.pieceCount + 1];
        for (int i = 0; i < p_ss.pieceOffsets.length; i++) {
            p_ss.pieceOffsets[i] = p_dis.readShort();
        }
        p_ss.frameGroupCount = p_dis.readShort();
        p_ss.frameData = new short[p_ss.frameGroupCount << 1];
        for (int i = 0; i < p_ss.frameData.length; i++) {
            p_ss.frameData[i] = p_dis.readShort();
        }
        p_ss.tableACount = p_dis.readShort();
        p_ss.tableBCount = p_dis.readShort();
        p_ss.tableA = new short[p_ss.tableACount << 2];
        p_ss.tableB = new short[p_ss.tableBCount << 2];
        for (int i = 0; i < p_ss.tableA.length; i++) {
            p_ss.tableA[i] = p_dis.readShort();
        }
        for (int i = 0; i < p_ss.tableB.length; i++) {
            p_ss.tableB[i] = p_dis.readShort();
        }
        p_ss.extraCount = p_dis.readShort();
        p_ss.extraData = new byte[p_ss.extraCount * 5];
        p_dis.readFully(p_ss.extraData);
        p_ss.copyPose();
        return p_ss;
    }

    /**
     * After release, drawing fails because parts and the tables are null; poseCache, cellOffsets
     * and pieceOffsets are kept.
     */
    public final void release() {
        if (parts != null) {
            for (int i = 0; i < parts.length; i++) {
                parts[i].release();
            }
            parts = null;
        }
        partTable = null;
        cellIndexBytes = null;
        cellLoopCounts = null;
        packedRefs = null;
        pieceKinds = null;
        frameCounts = null;
        frameData = null;
        tableA = null;
        tableB = null;
        extraData = null;
    }
}
