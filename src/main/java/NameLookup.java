/**
 * Static per-scene lookup data: tileCodes and levelTable each hold one group per scene.
 * computeBounds derives per-scene extents from levelTable rows, findFirstFlagged pulls an id out
 * of tileCodes, and initVisited builds a boolean array matching tileCodes' shape. bounds and
 * visited stay null until computeBounds and initVisited have run.
 */
public final class NameLookup {

	/**
	 * Each entry carries flag bits above bit 26 and an id in its low 12 bits. In every scene, only
	 * the first entry has bit 30 set.
	 */
	public static final int[][] tileCodes = {
		{ 0x40000001, 0x10000002, 0x3, 0x4, 0x10000005, 0x6, 0x10000007, 0x8000008 },
		{ 0x40000009, 0xa, 0xb, 0x1000000c, 0xd, 0xe, 0x1000000f, 0x10, 0x11, 0x12,
		  0x13, 0x14, 0x8000015, 0x20000016 },
		{ 0x40000017 },
		{ 0x40000018, 0x19, 0x1a, 0x1000001b, 0x1c, 0x1d, 0x1e, 0x1f, 0x10000020, 0x21,
		  0x22, 0x23, 0x24, 0x25, 0x8000026, 0x27, 0x10000028, 0x29, 0x2a,
		  0x2b, 0x2c, 0x2d, 0x2e, 0x2f, 0x30, 0x10000031, 0x8000032 },
		{ 0x40000033, 0x10000034, 0x35, 0x36, 0x37, 0x10000038, 0x39, 0x3a, 0x3b,
		  0x3c, 0x1000003d, 0x800003e, 0x1000003f, 0x40, 0x41, 0x42,
		  0x43, 0x10000044, 0x8000045, 0x20000046 }
	};
	/**
	 * Every row has at least four values. computeBounds adds [0] to [2] and [1] to [3]; values
	 * after the fourth are not read in this class.
	 */
	public static final int[][][] levelTable = {
		{ { 2, 1, 0, 1, 0, 0 }, { 2, 1, 2, 1, 0, 0 }, { 3, 1, 4, 1, 0, 0 },
		  { 6, 1, 7, 1, 0, 0 }, { 4, 2, 13, 0, 0, 0 }, { 5, 1, 17, 0, 0, 0 },
		  { 6, 2, 22, 0, 0, 0 }, { 3, 1, 28, 0 } },
		{ { 4, 1, 0, 8, 0, 0 }, { 5, 1, 4, 8, 0, 0 }, { 6, 2, 9, 8, 1, 5 },
		  { 2, 2, 14, 10, 0, 0, 0, 1 }, { 6, 1, 16, 11, 0, 0 },
		  { 6, 1, 22, 11, 0, 0 }, { 3, 2, 28, 10, 0, 1 }, { 3, 1, 28, 9, 1, 2 },
		  { 5, 1, 23, 9, 0, 0 }, { 3, 2, 20, 9, 0, 0, 0, 1 },
		  { 4, 1, 16, 10, 0, 0 }, { 5, 1, 23, 10, 0, 0 }, { 1, 12, 31, 0 }, { 0, 0, 0, 0 } },
		{ { 4, 1, 0, 0, 0, 0 } },
		{ { 3, 1, 2, 4 }, { 2, 3, 0, 2, 0, 0, 0, 2 }, { 4, 1, 2, 2, 0, 0 },
		  { 3, 2, 6, 1, 0, 0 }, { 1, 2, 9, 0, 0, 0 }, { 5, 1, 10, 0, 0, 0 },
		  { 3, 2, 15, 0, 0, 1 }, { 2, 1, 18, 1, 0, 0 }, { 2, 1, 20, 1, 0, 0, 1, 1 },
		  { 1, 1, 22, 1 }, { 1, 2, 21, 2 }, { 2, 2, 19, 3, 0, 0, 0, 1 }, { 4, 2, 21, 4, 1, 0 },
		  { 3, 1, 19, 6 }, { 2, 1, 17, 6, 0, 0 }, { 3, 1, 14, 6, 0, 0 },
		  { 2, 2, 12, 6, 0, 0 }, { 3, 1, 9, 6, 1, 0, 0, 0 }, { 3, 2, 9, 7, 1, 0, 0, 0, 0, 1 },
		  { 1, 1, 12, 8 }, { 1, 2, 9, 9, 0, 1 }, { 3, 2, 10, 9, 0, 0, 0, 1 },
		  { 1, 3, 13, 8, 0, 1, 0, 2 }, { 3, 2, 14, 9 }, { 1, 2, 16, 7, 1, 0 },
		  { 2, 1, 14, 8, 0, 0 }, { 2, 1, 14, 7, 0, 0 } },
		{ { 2, 1, 0, 1, 0, 0 },
		  { 2, 1, 2, 1, 0, 0 },
		  { 5, 1, 4, 1, 0, 0 },
		  { 5, 2, 9, 0, 0, 1 },
		  { 2, 1, 14, 1, 0, 0 },
		  { 2, 1, 16, 1, 0, 0 },
		  { 5, 1, 18, 1, 1, 4 },
		  { 5, 2, 18, 2 },
		  { 2, 2, 16, 3, 0, 0, 0, 1 },
		  { 3, 2, 18, 4 },
		  { 2, 1, 16, 5, 0, 0 },
		  { 2, 1, 14, 5, 0, 0 },
		  { 6, 2, 8, 4, 0, 1 },
		  { 4, 2, 4, 4, 0, 0 },
		  { 4, 2, 0, 5, 0, 0, 0, 1 },
		  { 3, 3, 4, 6, 0, 1 },
		  { 5, 4, 7, 7, 1, 4 },
		  { 2, 1, 10, 11, 1, 1 },
		  { 2, 1, 10, 12 },
		  { 0, 0, 0, 0 } }
	};
	/**
	 * Two ints per scene: the x extent at 2i and the y extent at 2i+1.
	 */
	public static int[] bounds;
	public static boolean visited[][];

	public static void computeBounds() {
		bounds = new int[levelTable.length * 2];
		int i_maxX = 0;
		int i_maxY = 0;
		// The maxima restart at zero for each scene; for scene 2, whose only row is {4, 1, 0, 0,
		// ...}, the x extent is 4 + 0 = 4.
		for( int i = 0; i < levelTable.length; i++ ) {
			for( int j = 0; j < levelTable[i].length; j++ ) {
				i_maxX = Math.max( i_maxX, levelTable[i][j][0] + levelTable[i][j][2] );
				i_maxY = Math.max( i_maxY, levelTable[i][j][1] + levelTable[i][j][3] );
			}
			bounds[i * 2] = i_maxX;
			bounds[i * 2 + 1] = i_maxY;
			i_maxX = 0;
			i_maxY = 0;
		}
	}

	public static final String[] levelNames = {
		"内蒙历险",
		"雪山惊魂",
		"摸金校尉",
		"古墓凶煞",
		"精绝古城" };

	/**
	 * id must lie in 0..4, or the array access throws.
	 */
	public static String getLevelName( int id ) {
		return levelNames[id];
	}

	/**
	 * Returns the low 12 bits of the first entry with bit 30 set, or -1 when no entry has it; for
	 * scene 1 that is 0x40000009, giving 9.
	 */
	public static int findFirstFlagged( int p_sceneIdx ) {
		for( int i = 0; i < tileCodes[p_sceneIdx].length; i++ ) {
			if( ( tileCodes[p_sceneIdx][i] & 0x40000000 ) != 0 ) {
				return tileCodes[p_sceneIdx][i] & 0xFFF;
			}
		}
		return -1;
	}

	public static void initVisited() {
		visited = new boolean[tileCodes.length][];
		for( int i = 0; i < tileCodes.length; i++ ) {
			visited[i] = new boolean[tileCodes[i].length];
		}
	}

}
