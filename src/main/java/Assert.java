/**
 * Debug checks and logging switches. check only prints the message when its condition fails and
 * never throws, so callers may go on (or return) after a failed check.
 */
public final class Assert {

	// print the stack trace when a load fails
	public static boolean logLoadErrors = false;
	// print each key press and release
	public static boolean logKeys       = false;

	public static void check( boolean p_cond, String p_msg ) {
		if( !p_cond ) {
			System.out.println( "Assert failed: " + p_msg );
		}
	}

}
