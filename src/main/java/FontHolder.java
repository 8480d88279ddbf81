import javax.microedition.lcdui.Font;

/**
 * Shared fonts and text metrics, and the 12-bit fixed-point trigonometry tables that MathUtil
 * reads. The tables cover a 256-step circle: atanTable holds tan for steps 0..32 (0 to 45
 * degrees) and rises from 0 to 4096; cosTable and sinTable hold cos and sin for steps 0..64 (0 to
 * 90 degrees).
 */
public final class FontHolder {

	// default text font (12 pixels high on the target phone); fonts[0] of the dialog escapes
	public static final Font font      = Font.getFont( Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL );
	public static final Font secondary = Font.getFont( Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM );
	public static final Font tertiary  = Font.getFont( Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_LARGE );
	// heading of the story scrolls (16 pixels high on the target phone)
	public static final Font titleFont = Font.getFont( Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE );

	public static final int lineHeight = font.getHeight();
	// width of one Chinese character, as the menu marquee counts it
	public static final int charWidth  = 12;
	// added to y when MathUtil draws with anchor BASELINE | HCENTER
	public static final int lineOffset = 0;
	// loading screen progress per frame
	public static final int frameStep  = 5;

	public static final int[] atanTable = new int[33];
	public static final int[] cosTable  = new int[65];
	public static final int[] sinTable  = new int[65];

	static {
		// Values are rounded half up; all of them are non-negative. CLDC 1.1 has no Math.round.
		for( int i = 0; i < 65; i++ ) {
			double i_rad = i * Math.PI / 128;
			if( i < 33 ) {
				atanTable[i] = (int) ( 4096 * Math.tan( i_rad ) + 0.5 );
			}
			cosTable[i] = (int) ( 4096 * Math.cos( i_rad ) + 0.5 );
			sinTable[i] = (int) ( 4096 * Math.sin( i_rad ) + 0.5 );
		}
	}

}
