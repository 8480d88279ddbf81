import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * The current room's grid of 16x16 pixel tiles: one byte per tile, read by load and changed at
 * run time by fillTiles. A room of w x h screens (NameLookup.levelTable[chapter][index][0] and
 * [1]) is 15w x 20h tiles, width = 240w and height = 320h pixels. Tile codes:
 * 0 air; 1 solid (blocks from every side); 2 water (not solid; its top edge is the surface);
 * 10 hazard (stands like solid ground, hurts whoever touches it); 17 one-way platform or ladder
 * top (solid only from above for a body falling onto it). Outside the room every tile is 0.
 *
 * Files (the grid is read through TileMap.class, not "".getClass() as the game's other loaders:
 * on a Java 9+ host String.class finds no class path resources outside MicroEmulator):
 * "/bin/room" + cell + ".bin" (cell = low 12 bits of a NameLookup.tileCodes entry, in decimal,
 * e.g. /bin/room1.bin) holds exactly 15w x 20h bytes, the tile codes row by row from the top left.
 * "/bin/tiles" + chapter + ".png" (chapter 0..4, the index into NameLookup.tileCodes) is one row
 * of 16x16 cells, the picture of code k at x = 16k, so at least 18 cells (288x16) wide.
 */
public final class TileMap {

	public static final int screenWidth  = 240;
	public static final int screenHeight = 320;
	/** Size of the current room in pixels. */
	public static int width;
	public static int height;
	private static byte[] grid;
	private static int columns;
	private static Image tiles;

	/**
	 * Nothing to allocate: draw paints straight from the grid.
	 */
	public static void init() {
	}

	/**
	 * Loads the tile set of the chapter whose cell codes are given (NameLookup.tileCodes[chapter]).
	 */
	public static void loadTiles( int[] p_cellCodes ) {
		try {
			tiles = Image.createImage( "/bin/tiles" + chapterOf( p_cellCodes[0] & 0xFFF ) + ".png" );
		} catch( Exception e ) {
			e.printStackTrace();
		}
	}

	public static void releaseTiles() {
		tiles = null;
	}

	/**
	 * Reads the cell's grid and sets width and height from its levelTable row.
	 */
	public static void load( int p_cell ) {
		int[] i_size = NameLookup.levelTable[chapterOf( p_cell )][indexOf( p_cell )];
		width   = i_size[0] * screenWidth;
		height  = i_size[1] * screenHeight;
		columns = width >> 4;
		grid    = new byte[columns * ( height >> 4 )];
		try {
			DataInputStream i_dis = new DataInputStream( TileMap.class.getResourceAsStream( "/bin/room" + p_cell + ".bin" ) );
			i_dis.readFully( grid );
			i_dis.close();
		} catch( Exception e ) {
			e.printStackTrace();
		}
	}

	/**
	 * The chapter (index into NameLookup.tileCodes) holding the cell; cell ids are unique over all
	 * chapters.
	 */
	private static int chapterOf( int p_cell ) {
		for( int i = 0; i < NameLookup.tileCodes.length; i++ ) {
			for( int j = 0; j < NameLookup.tileCodes[i].length; j++ ) {
				if( ( NameLookup.tileCodes[i][j] & 0xFFF ) == p_cell ) {
					return i;
				}
			}
		}
		return -1;
	}

	/**
	 * The cell's place in its chapter's rows of NameLookup.tileCodes, levelTable and visited.
	 */
	public static int indexOf( int p_cell ) {
		int[] i_codes = NameLookup.tileCodes[chapterOf( p_cell )];
		for( int i = 0; i < i_codes.length; i++ ) {
			if( ( i_codes[i] & 0xFFF ) == p_cell ) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Nothing to do: draw is given the view and paints every visible tile each frame.
	 */
	public static void update( int p_viewX, int p_viewY, boolean p_dirty ) {
	}

	/**
	 * Paints the tiles inside the view, with room pixel (p_x, p_y) at the screen's top left.
	 */
	public static void draw( Graphics p_g, int p_x, int p_y ) {
		int i_rows = height >> 4;
		for( int row = Math.max( p_y >> 4, 0 ); row < i_rows && row << 4 < p_y + screenHeight; row++ ) {
			for( int col = Math.max( p_x >> 4, 0 ); col < columns && col << 4 < p_x + screenWidth; col++ ) {
				p_g.drawRegion( tiles, grid[row * columns + col] << 4, 0, 16, 16, Sprite.TRANS_NONE,
					( col << 4 ) - p_x, ( row << 4 ) - p_y, Graphics.TOP | Graphics.LEFT );
			}
		}
	}

	public static int tileAt( int p_col, int p_row ) {
		if( p_col < 0 || p_row < 0 || p_col >= columns || p_row >= height >> 4 ) {
			return 0;
		}
		return grid[p_row * columns + p_col];
	}

	/**
	 * The tile under a point given in 8.8 fixed point pixels.
	 */
	public static int getTile( int p_x, int p_y ) {
		return tileAt( p_x >> 12, p_y >> 12 );
	}

	/**
	 * Writes p_type into every tile that the pixel rect {l, t, r, b} covers; r and b are
	 * exclusive, so {32, 64, 64, 80} covers columns 2 and 3 of row 4.
	 */
	public static void fillTiles( short[] p_rect, byte p_type ) {
		for( int row = p_rect[1] >> 4; row << 4 < p_rect[3]; row++ ) {
			for( int col = p_rect[0] >> 4; col << 4 < p_rect[2]; col++ ) {
				grid[row * columns + col] = p_type;
			}
		}
	}

}
