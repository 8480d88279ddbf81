/**
 * Keeps per-frame key state fed from a small queue of key bit sets. enqueue stores them, and
 * update takes one per frame to derive held, newly pressed and double-tapped bits, which the query
 * methods then test. update must run once per frame before the queries, since pressedKeys and
 * tapKeys describe only the latest update.
 */
public final class InputState {

	public static int keyState      = 0;
	public static int pressedKeys   = 0;
	public static int tapKeys       = 0;
	public static int lastPressed   = 0;
	public static int frameCount    = 0;
	public static int heldKeys      = 0;
	private static int[] keyQueue   = new int[6];
	private static int queueTail    = 0;
	private static int queueHead    = 0;

	public static void reset() {
		keyState    = 0;
		pressedKeys = 0;
		tapKeys     = 0;
		lastPressed = 0;
		frameCount  = 0;
		heldKeys    = 0;
		for( int i = 0; i < 6; i++ ) {
			keyQueue[i] = 0;
		}
		queueHead = 0;
		queueTail = 0;
	}

	/**
	 * Drops this update's presses and taps, so no one else acts on them; the held keys stay.
	 */
	public static void clear() {
		pressedKeys = 0;
		tapKeys     = 0;
	}

	/**
	 * One slot always stays empty so that a full queue can be told from an empty one, so at most
	 * five codes wait; further codes are dropped and false is returned.
	 */
	public static boolean enqueue( int code ) {
		if( ( queueTail + 1 ) % 6 == queueHead ) {
			//Overflow!
			return false;
		}
		keyQueue[queueTail] = code;
		queueTail           = ( queueTail + 1 ) % 6;
		return true;
	}

	/**
	 * An empty queue yields heldKeys, so update then treats that state as held.
	 */
	private static int dequeue() {
		if( queueTail == queueHead ) {
			return heldKeys;
		}
		int key   = keyQueue[queueHead];
		queueHead = ( queueHead + 1 ) % 6;
		return key;
	}

	public static void update() {
		int key = dequeue();
		pressedKeys = key & ~keyState;
		keyState    = key;
		frameCount++;
		// A second press of the same bits within three updates of the first sets tapKeys: press
		// (count reset to 0), release (count 1), press again (count 2, below 4).
		if( pressedKeys != 0 ) {
			if( lastPressed != 0
				&& frameCount < 4
				&& lastPressed == pressedKeys ) {
				tapKeys = pressedKeys;
				lastPressed = 0;
			} else {
				frameCount = 0;
				tapKeys    = 0;
				lastPressed = pressedKeys;
			}
		} else {
			if( tapKeys != 0 ) {
				tapKeys = 0;
			}
		}
	}

	public static boolean held( int field ) {
		if( ( keyState & field ) != 0 ) {
			return true;
		}
		return false;
	}

	public static boolean anyKeyPressed() {
		if( pressedKeys != 0 ) {
			return true;
		}
		return false;
	}

	public static boolean isTapped( int field ) {
		if( ( tapKeys & field ) != 0 ) {
			return true;
		}
		return false;
	}

	public static boolean isPressed( int field ) {
		if( ( pressedKeys & field ) != 0 ) {
			return true;
		}
		return false;
	}

	// maps a key code (sign ignored) to its bit mask
	public static int keyToMask( int p_keyId ) {
		int i_keyId = p_keyId < 0 ? -p_keyId : p_keyId;
		switch( i_keyId ) {
			case 50:
			case 1:
				return 1;
			case 52:
			case 3:
				return 4;
			case 56:
			case 2:
				return 2;
			case 54:
			case 4:
				return 8;
			case 5:
				return 16384;
			case 6:
				return 4096;
			case 7:
				return 8192;
			case 35:
				return 2048;
			case 42:
				return 1024;
			case 49:
				return 32;
			case 48:
				return 16;
			case 51:
				return 64;
			case 55:
				return 256;
			case 57:
				return 512;
			case -1:
				return 32768;
			case 53:
				return 16384;
		}
		return 0;
	}

}
