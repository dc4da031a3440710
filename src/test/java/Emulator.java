import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.List;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;

import org.microemu.app.Headless;

/**
 * Starts the MIDlet in MicroEmulator's Headless, once a JVM, as a phone would.
 */
final class Emulator {

	static GameScreen start(String jad) throws Exception {
		launch(jad);
		await(new Condition() {
			public boolean holds() {
				return MainMidlet.game != null && MainMidlet.game.currentScreen != null;
			}
		});
		return MainMidlet.game;
	}

	static void launch(String jad) throws Exception {
		System.setProperty("java.awt.headless", "true");
		List<String> args = new ArrayList<String>();
		if (jad != null) {
			args.add("--propertiesjad");
			args.add("src/test/resources/" + jad);
		}
		args.add("--appclassloader");
		args.add("system");
		args.add("MainMidlet");
		Headless.main(args.toArray(new String[0]));
	}

	interface Condition {
		boolean holds() throws Exception;
	}

	static void await(Condition condition) throws Exception {
		long end = System.currentTimeMillis() + 20000;
		while (!condition.holds()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out");
			}
			Thread.sleep(20);
		}
	}

	/**
	 * Waits until a start failure has put up the fatal-error form, and returns it.
	 */
	static Form awaitFatalError() throws Exception {
		await(new Condition() {
			public boolean holds() {
				return MainMidlet.game != null && display().getCurrent() instanceof Form;
			}
		});
		Form form = (Form) display().getCurrent();
		assertEquals("Fatal error!", form.getTitle());
		return form;
	}

	static Display display() {
		return Display.getDisplay(MainMidlet.instance);
	}

	/**
	 * Waits until the game screen that GameScreen.run creates has loaded its first stage and the
	 * run loop has updated it.
	 */
	static GameContext awaitGame(final GameScreen game) throws Exception {
		await(new Condition() {
			public boolean holds() {
				return game.currentScreen instanceof GameContext && ((GameContext) game.currentScreen).level.frame > 0;
			}
		});
		return (GameContext) game.currentScreen;
	}

	/**
	 * Puts another screen up through the game's own switchDisplay, so its run loop stops updating
	 * and the test drives the scenes itself.
	 */
	static void freeze(final GameScreen game) throws Exception {
		game.switchDisplay(new Form("test"));
		await(new Condition() {
			public boolean holds() {
				return !game.isShown();
			}
		});
		Thread.sleep(200);
	}
}
