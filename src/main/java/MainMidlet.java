/*
 * Entry point: the first startApp creates one GameScreen and stores it and this MIDlet statically;
 * destroyApp stops the screen and clears both.
 */
import javax.microedition.midlet.MIDlet;

public class MainMidlet extends MIDlet {

	public static MainMidlet instance;
	public static GameScreen game;


	public final void startApp() {
		if (instance == null) {
			instance = this;
			game = new GameScreen(this);
		}
	}


	public final void destroyApp(boolean force) {
		if (game != null) {
			game.stopRunning();
		}
		game = null;
		instance = null;
	}


	public final void pauseApp() {
	}

}
