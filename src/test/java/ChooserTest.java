import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * ms-multiLang: 1 opens the language chooser; ms-skPos: 1 makes the right soft key the primary one.
 */
public class ChooserTest {

	static GameScreen game;

	@BeforeClass
	public static void start() throws Exception {
		game = Emulator.start("chooser-swapped.jad");
	}

	/**
	 * Waits until the picked game screen has loaded its first stage and taken the screen.
	 */
	private static void pick(int keyCode) throws Exception {
		game.keyPressed(keyCode);
		game.keyReleased(keyCode);
		Emulator.awaitGame(game);
	}

	@Test
	public void downTwiceAndFirePicksGermanAndHandsOnToTheGame() throws Exception {
		game.setScreen(game.langScreen);
		// up stops at the first row, whichever row the chooser was on
		for (int keyCode : new int[] {50, 50, 50, 50, 50, 56, 56, 50, 56}) {
			game.keyPressed(keyCode);
			Thread.sleep(200);
		}
		pick(53);
		assertEquals("de", ListScreen.languageFile);
		assertEquals("Laden", Scene.getString(63));
	}

	@Test
	public void theSwappedPrimarySoftKeyPicksAndTheOtherDoesNot() throws Exception {
		assertEquals(2048, GameScreen.primarySoftKey);
		assertEquals(1024, GameScreen.secondarySoftKey);
		game.setScreen(game.langScreen);
		game.keyPressed(-6);
		Thread.sleep(300);
		assertSame(game.langScreen, game.currentScreen);
		pick(-7);
		assertTrue(ListScreen.languageFile.length() > 0);
	}
}
