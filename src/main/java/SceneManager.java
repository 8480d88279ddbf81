import javax.microedition.media.Manager;

/**
 * Background music. Track n plays from the resource /bin/bgm<n>.mid (MIDI): 0 is the main menu,
 * 1 to 5 are the chapters. Nothing plays while Game.soundOn is false, and media errors of the
 * host (no sound support, missing track) are swallowed, so the game then runs silently.
 */
public final class SceneManager {

	private static javax.microedition.media.Player player;

	/**
	 * Replaces the current track; p_loops is the MIDP loop count, -1 loops forever.
	 */
	public static void play( int p_track, int p_loops ) {
		release();
		if( !Game.soundOn ) {
			return;
		}
		try {
			player = Manager.createPlayer( "".getClass().getResourceAsStream( "/bin/bgm" + p_track + ".mid" ), "audio/midi" );
			player.setLoopCount( p_loops );
			player.start();
		} catch( Exception e ) {
			release();
		}
	}

	public static void stop() {
		try {
			if( player != null ) {
				player.stop();
			}
		} catch( Exception e ) {
		}
	}

	// stops the track and frees the player
	public static void release() {
		if( player != null ) {
			player.close();
			player = null;
		}
	}

}
