import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet that the phone starts. The first startApp shows a new Game, which runs its own
 * thread; Game.exitGame ends the application through instance.
 */
public final class CMIDlet extends MIDlet {

	public static CMIDlet instance;

	protected void startApp() {
		if( instance == null ) {
			instance = this;
			Display.getDisplay( this ).setCurrent( new Game() );
		}
	}

	protected void pauseApp() {
	}

	public void destroyApp( boolean p_unconditional ) {
	}

}
