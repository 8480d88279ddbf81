/*
 * Static helpers used across the game: image loading,
 * random ranges, fixed-point trigonometry on a 256-step circle backed by FontHolder tables,
 * rectangle tests on {left, top, right, bottom} short arrays, and text drawing. angle, vecX
 * and vecY share that angle scale. The drawing helpers that clip leave the clip at 240 by 320
 * when done.
 */
import com.nokia.mid.ui.DirectUtils;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MathUtil {

    public static Random random = new Random();

	/**
	 * Any load failure is swallowed and null is returned, so callers must check for null.
	 */
	public static final Image loadImage( String p_name ) {
		Image i_img = null;
		try {
			i_img = Image.createImage( "/bin/" + p_name + ".png" );
		} catch( Exception e ) {
		}
		return i_img;
	}

	/**
	 * Example: min 3, max 5 takes a non-negative value modulo 3 and adds 3, giving 3, 4 or 5.
	 */
	public static int random( int min, int max ) {
		return Math.abs( random.nextInt() ) % ( max - min + 1 ) + min;
	}

	// angle of the vector (p_cos, p_sin), 256 steps per full turn
	public static int angle( int p_cos, int p_sin ) {
		if( p_cos == 0 && p_sin == 0 ) {
			return 0;
		}

		int i_absCos = p_cos >= 0 ? p_cos : -p_cos;
		int i_absSin = p_sin >= 0 ? p_sin : -p_sin;
		int i_temp   = 0;
		int i_angle  = 0;
		// Dividing the smaller magnitude by the larger keeps the 12-bit fixed-point ratio within
		// 0..4096 for table indices 0..32; when sin dominates, the angle is measured back from 64.
		if( i_absCos >= i_absSin ) {
			i_temp  = ( i_absSin << 12 ) / i_absCos;
			i_angle = nearestTableIndex( i_temp );
		} else {
			i_temp  = ( i_absCos << 12 ) / i_absSin;
			i_angle = 64 - nearestTableIndex( i_temp );
		}
		// Reflects the first-quadrant angle into the vector's quadrant: 10 becomes 118 for (-,+),
		// 138 for (-,-) and 246 for (+,-), and 0 with a negative sin gives 256.
		if( p_cos >= 0 ) {
			if( p_sin >= 0 ) {
				return i_angle;
			} else {
				return 256 - i_angle;
			}
		} else {
			if( p_sin >= 0 ) {
				return 128 - i_angle;
			} else {
				return 128 + i_angle;
			}
		}
	}

	/**
	 * Binary search that needs FontHolder.atanTable to rise over indices 0..32; the step halves
	 * through 8, 4, 2, 1 and 0, then the closer of the two bracketing indices wins, and a tie goes
	 * to the lower one.
	 */
	private static int nearestTableIndex( int p_ratio ) {
		int i_minIdx  = 0;
		int i_maxIdx  = 32;
		int i_midIdx  = 16;
		int i_stepIdx = 16;
		while( i_stepIdx > 0 ) {
			i_stepIdx >>= 1;
			if( FontHolder.atanTable[ i_midIdx ] > p_ratio ) {
				i_maxIdx = i_midIdx;
				i_midIdx -= i_stepIdx;
			} else {
				i_minIdx = i_midIdx;
				i_midIdx += i_stepIdx;
			}
		}
		if( FontHolder.atanTable[ i_maxIdx ] - p_ratio < p_ratio - FontHolder.atanTable[ i_minIdx ] ) {
			return i_maxIdx;
		} else {
			return i_minIdx;
		}
	}

	/**
	 * Folds the angle into 0..64 and scales by a 12-bit fixed-point table value; angle 160 folds
	 * to 96, then to 32, and is negated. Angles must lie in 0..256.
	 */
	public static int vecX( int scale, int angle ) {
		int i_idx    = angle;
		int i_result = 0;

		if( i_idx >= 128 ) {
			i_idx = 256 - i_idx;
		}
		if( i_idx > 64 ) {
			i_idx = 128 - i_idx;
		}
		i_result = scale * FontHolder.cosTable[ i_idx ] >> 12;
		if( angle > 64 && angle < 192 ) {
			i_result = -i_result;
		}
		return i_result;
	}

	/**
	 * Uses the same folding as vecX; only the sign rule differs, so only angles above 128
	 * give a negative result.
	 */
	public static int vecY( int scale, int angle ) {
		int i_idx    = angle;
		int i_result = 0;

		if( i_idx >= 128 ) {
			i_idx = 256 - i_idx;
		}
		if( i_idx > 64 ) {
			i_idx = 128 - i_idx;
		}
		i_result = scale * FontHolder.sinTable[ i_idx ] >> 12;
		if( angle > 128 ) {
			i_result = -i_result;
		}
		return i_result;
	}

	// 粗略估算hypot
	public static int distance( int p_cos, int p_sin ) {
		// Equals the larger magnitude plus about three eighths of the smaller: (100, 100) gives
		// 200 - 50 - 25 + 12 = 137 against a true 141.
		int i_absCos = p_cos >= 0 ? p_cos : -p_cos;
		int i_absSin = p_sin >= 0 ? p_sin : -p_sin;
		int i_min    = i_absCos > i_absSin ? i_absSin : i_absCos;
		return ( i_absCos + i_absSin - ( i_min >> 1 ) - ( i_min >> 2 ) + ( i_min >> 3 ) );
	}

	/**
	 * Rectangles with equal left and right never overlap, and rectangles that only share an edge
	 * do not count as overlapping.
	 */
	public static boolean rectsOverlap( short[] r1, short[] r2 ) {
		if(    r1[0] != r1[2]
			&& r2[0] != r2[2]
			&& r1[0] < r2[2]
			&& r1[2] > r2[0]
			&& r1[1] < r2[3]
			&& r1[3] > r2[1] ) {
			return true;
		} else {
			return false;
		}
	}

	public static final void moveRect( short[] p_rect, int p_x, int p_y ) {
		p_rect[0] += p_x;
		p_rect[2] += p_x;
		p_rect[1] += p_y;
		p_rect[3] += p_y;
	}

	/**
	 * DirectGraphics takes the colour as ARGB, so the top byte of p_color sets transparency.
	 */
	public static final void fillRectDirect(
		Graphics p_g,
		int p_x, int p_y,
		int p_w, int p_h,
		int p_color ) {
		int[] i_x = { p_x, p_x + p_w, p_x + p_w, p_x };
		int[] i_y = { p_y, p_y, p_y + p_h, p_y + p_h };
		DirectUtils.getDirectGraphics( p_g ).fillPolygon( i_x, 0, i_y, 0, 4, p_color );
	}

	/**
	 * Assembles the bytes big-endian. Masking drops each byte's sign extension, then the casts
	 * sign-extend one- and two-byte values, so bytes 0xFF 0x80 at width 2 give -128, while
	 * three-byte values stay unsigned.
	 */
	public static final int readPackedInt(
		byte[] p_bytes,
		int p_offset,
		int p_cellBytes ) {
		int i_data    = 0;
		int i_pow     = 0;
		int i_shifted = 0;
		for( int i = p_cellBytes - 1; i >= 0; i-- ) {
			i_shifted = 8 * ( p_cellBytes - i - 1 );
			i_pow     = ( 0xFF << i_shifted ) & ( p_bytes[ p_offset + i ] << i_shifted );
			i_data |= i_pow;
		}
		switch( p_cellBytes ) {
			case 1:
				i_data = (byte) i_data;
				break;
			case 2:
				i_data = (short) i_data;
				break;
			default:
				// 3 bytes & 4 bytes
				break;
		}
		return i_data;
	}

	/**
	 * The strip image holds eleven equal glyph cells, the digits and then '-'. Each character is
	 * clipped to its own slot, and the strip is shifted left by glyph number times cell width; '-'
	 * uses glyph 10. Example: with cell 8 and x 100, a third character '3' clips at 116 and draws
	 * at 92.
	 */
	public static final void drawDigitString(
		Graphics p_g,
		Image p_img,
		String p_str,
		int[] p_rect ) {
		int i_step = p_img.getWidth() / 11;
		int i_h    = p_img.getHeight();
		int i_x    = p_rect[1];
		int i_y    = p_rect[2];
		int i_digi = -1;
		int i_px   = -1;
		for( int i = 0; i < p_str.length(); i++ ) {
			switch( p_str.charAt( i ) ) {
				case '-':
					i_digi = 10;
					break;
				default:
					i_digi = p_str.charAt( i ) - 48;
			}
			p_g.setClip( i_x + i * i_step, i_y, i_step, i_h );
			i_px = i_x + i * i_step - i_digi * i_step;
			p_g.drawImage( p_img, i_px, i_y, Graphics.TOP | Graphics.LEFT );
		}
		p_g.setClip( 0, 0, 240, 320 );
	}

	/**
	 * A negative outline colour skips the outline, and the caller's colour is restored at the end.
	 */
	public static final void drawText(
		Graphics p_g,
		String p_string,
		int p_x, int p_y,
		int p_anchor,
		int p_color,
		int p_outlineColor ) {
		int i_oriColor = p_g.getColor();
		if( p_anchor == ( Graphics.BASELINE | Graphics.HCENTER ) ) {
			p_y += FontHolder.lineOffset;
		}
		if( p_outlineColor >= 0 ) {
			// 必须先描边
			p_g.setColor( p_outlineColor );
			p_g.drawString( p_string, p_x - 1, p_y, p_anchor );
			p_g.drawString( p_string, p_x + 1, p_y, p_anchor );
			p_g.drawString( p_string, p_x, p_y - 1, p_anchor );
			p_g.drawString( p_string, p_x, p_y + 1, p_anchor );
		}
		p_g.setColor( p_color );
		p_g.drawString( p_string, p_x, p_y, p_anchor );
		p_g.setColor( i_oriColor );
	}

	/**
	 * Reads rect[1..4] as x, y, width and height. An '&' ends a line and is dropped. Overflowing
	 * rect[3] steps back one character, so that character starts the next line, and the last
	 * character flushes the rest. Only HCENTER|TOP (which centres x, then falls through) and
	 * TOP|LEFT draw anything, but every line advances y by font height plus 2. Returns the height
	 * used.
	 */
	public static int drawWrappedText(
		Graphics g,
		String s,
		int y1,
		int[] rect,
		int anchor,
		int color,
		int outline,
		Font font ) {
		int x    = rect[1];
		int y    = rect[2];
		int maxW = rect[3];
		int px   = 0;
		int bot  = 0;
		String pl      = null;
		int lineW      = 0;
		int curLineLen = 0;
		int lastLineH  = 0;
		Font pf        = g.getFont();
		g.setFont( font );
		for( int i = 0; i < s.length(); i++ ) {
			px       = g.getFont().charWidth( s.charAt( i ) );
			lineW += px;
			px = 0;
			switch( s.charAt( i ) ) {
				case '&':
					pl = s.substring( curLineLen, i );
					curLineLen = i + 1;
					lineW      = 0;
					break;
				default:
					if( lineW > maxW ) {
						i--;
						pl = s.substring( curLineLen, i + 1 );
						lineW      = 0;
						curLineLen = i + 1;
					} else {
						if( i == s.length() - 1 ) {
							pl = s.substring( curLineLen, i + 1 );
							lineW = 0;
						}
					}
			}
			if( pl != null ) {
				g.setClip( rect[1], rect[2], rect[3], rect[4] );
				switch( anchor ) {
					case Graphics.HCENTER | Graphics.TOP:
						x = rect[1] + rect[3] / 2;
					case Graphics.TOP | Graphics.LEFT:
						drawText( g, pl, x, y + y1, anchor, color, outline );
						break;
				}
				lastLineH = g.getFont().getHeight() + 2;
				y += lastLineH;
				bot   = y;
				pl    = null;
				px    = 0;
				lastLineH = 0;
				g.setClip( 0, 0, 240, 320 );
			}
		}
		g.setFont( pf );
		return bot - rect[2];
	}

}
