/*
 * Exercises GameScreen and its helpers inside a running MIDlet whose run loop is frozen behind a
 * form, so keys, display switches, strings, text wrapping, resources, records, drawing and
 * fixed-point math can be checked directly. All tests share one GameScreen; tests that change
 * static state such as Scene.strings or GameScreen.charSets put it back in a finally block or at
 * the end, and the display test refreezes the game before it returns.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.DataInputStream;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The game screen's own parts, in the MIDlet as GameScreen starts it.
 */
public class GameScreenTest {

	static GameScreen game;

	@BeforeClass
	public static void start() throws Exception {
		game = Emulator.start(null);
		Emulator.awaitGame(game);
		Emulator.freeze(game);
	}

	@Test
	public void keysMapToBitsThatPressReleaseAndCountOnce() {
		// Pairs of key code and action bit: -6 and -7 are the soft keys, each digit and # gets its
		// own bit, -1, -2 and -5 share the bits of 2, 8 and 5, and -11 maps to nothing.
		int[][] mapping = {{-6, 1024}, {-7, 2048}, {50, 1}, {56, 2}, {52, 4}, {54, 8}, {53, 16}, {48, 32},
				{49, 64}, {51, 128}, {55, 256}, {57, 512}, {-11, 0}, {35, 4096}, {-1, 1}, {-2, 2}, {-5, 16}};
		for (int[] pair : mapping) {
			assertEquals("key " + pair[0], pair[1], game.getGameAction(pair[0]));
		}
		// Without the ms-skPos swap, bit 1024 from key -6 is the primary soft key.
		assertEquals(1024, GameScreen.primarySoftKey);
		// A press sets both the held bit and a just-pressed edge; consuming the edge clears it, so
		// a second consume returns false.
		game.keyPressed(52);
		assertTrue(game.isHeld(4));
		assertTrue(game.consumeJustPressed(4));
		assertFalse(game.consumeJustPressed(4));
		game.keyReleased(52);
		assertFalse(game.hasPressedKeys());
		// A press and release before any consume still leaves the edge, so a quick tap counts
		// although the key is no longer held.
		game.keyPressed(54);
		game.keyReleased(54);
		assertFalse(game.isHeld(8));
		assertTrue(game.consumeJustPressed(8));
	}

	/**
	 * setCurrent returns before the switch takes effect, so this polls isShown until it matches.
	 */
	private static void show(final boolean shown) throws Exception {
		Emulator.await(new Emulator.Condition() {
			public boolean holds() {
				return game.isShown() == shown;
			}
		});
	}

	@Test
	public void switchDisplayKeepsTheMusicWhereAnInterruptionPausesItUntilStar() throws Exception {
		// Waiting for a started player makes sure song 2, stage 0's, plays before any switch.
		Emulator.display().setCurrent(game);
		show(true);
		Emulator.await(new Emulator.Condition() {
			public boolean holds() {
				return GameScreen.currentPlayer != null && GameScreen.currentPlayer.getState() == 400;
			}
		});
		assertEquals(2, GameScreen.currentSong);
		// switchDisplay is the game's own way off the screen, so the song keeps playing and
		// nothing is marked paused.
		game.switchDisplay(new Form("own screen"));
		show(false);
		assertFalse(GameScreen.songPaused);
		assertEquals(400, GameScreen.currentPlayer.getState());
		Emulator.display().setCurrent(game);
		show(true);
		// A foreign form counts as an interruption: the player is released, songPaused is set and
		// pendingSong keeps song 2 for later.
		Emulator.display().setCurrent(new Form("incoming call"));
		// hideNotify may still be running once the canvas reports hidden
		Emulator.await(new Emulator.Condition() {
			public boolean holds() {
				return GameScreen.currentPlayer == null;
			}
		});
		assertTrue(GameScreen.songPaused);
		assertEquals(2, GameScreen.pendingSong);
		Emulator.display().setCurrent(game);
		show(true);
		Thread.sleep(300);
		assertNull(GameScreen.currentPlayer);
		// Coming back alone does not restart music, as the null player 300 ms later shows; only
		// the star key, code 42, restarts the pending song and clears pendingSong to -1.
		game.keyPressed(42);
		Emulator.await(new Emulator.Condition() {
			public boolean holds() {
				return GameScreen.pendingSong == -1 && GameScreen.currentPlayer != null;
			}
		});
		assertEquals(2, GameScreen.currentSong);
		// Refreeze so later tests again drive the game without the run loop.
		Emulator.freeze(game);
	}

	@Test
	public void keyNamesFillTheKeyPlaceholders() {
		String saved = Scene.strings[1];
		// %K and a digit name that key and %KM the four movement keys; getStringFlagged with true
		// expands them, getString leaves them, and an unknown id yields "?: " and the id.
		Scene.strings[1] = "fire %K5, zero %K0, move %KM";
		try {
			assertEquals("fire '5', zero '0', move '2', '8', '4', '6'", Scene.getStringFlagged(1, true));
			assertEquals("fire %K5, zero %K0, move %KM", Scene.getString(1));
			assertEquals("?: 999", Scene.getString(999));
		} finally {
			Scene.strings[1] = saved;
		}
	}

	@Test
	public void textWrapsAtWordsNewlinesAndInsideLongWords() {
		javax.microedition.lcdui.Font font = GameScreen.smallFont;
		// The width fits "aaa bbb" exactly, so the third word wraps; a newline always breaks, a
		// word wider than the line is split at the width, and empty input gives one empty line.
		int width = font.stringWidth("aaa bbb");
		assertArrayEquals(new String[] {"aaa bbb", "ccc"}, Scene.wrapText("aaa bbb ccc", width, font));
		assertArrayEquals(new String[] {"aa", "bb"}, Scene.wrapText("aa\nbb", width, font));
		assertArrayEquals(new String[] {"aaa", "bbb", "cc"}, Scene.wrapText("aaabbbcc", font.stringWidth("aaa"), font));
		assertArrayEquals(new String[] {""}, Scene.wrapText("", width, font));
	}

	@Test
	public void packedEntriesWinAndOtherNamesAreReadLoose() throws Exception {
		// Names in the pak are read from it and other names as loose resources; a name in neither
		// yields null rather than an exception.
		byte[] sky = Scene.getResourceBytes("sky3.bmp");
		assertEquals('B', sky[0]);
		assertEquals('M', sky[1]);
		assertEquals('B', Scene.openResource("sky3.bmp").read());
		assertEquals(70, new DataInputStream(Scene.openResource("lang.dat")).readInt());
		assertEquals(4, Scene.getResourceBytes("cutscene_planet.mtra").length);
		assertNull(Scene.openResource("missing.bin"));
	}

	@Test
	public void theRecordStoreKeepsOneRecordThatLaterSavesOverwrite() throws Exception {
		// Loading before any save throws, and each save replaces the single record rather than
		// adding one.
		try {
			GameScreen.loadRecord("scores");
			fail("nothing saved yet");
		} catch (Exception expected) {
		}
		GameScreen.saveRecord("scores", new byte[] {1, 2});
		assertArrayEquals(new byte[] {1, 2}, GameScreen.loadRecord("scores"));
		GameScreen.saveRecord("scores", new byte[] {3});
		assertArrayEquals(new byte[] {3}, GameScreen.loadRecord("scores"));
	}

	/**
	 * Row-major ARGB copy, so pixel (x, y) sits at index y * width + x.
	 */
	private static int[] pixels(Image image) {
		int[] rgb = new int[image.getWidth() * image.getHeight()];
		image.getRGB(rgb, 0, image.getWidth(), 0, 0, image.getWidth(), image.getHeight());
		return rgb;
	}

	/** The test sheet's cell i, two pixels square, has palette colour (10 + 20 i, 100, 50). */
	private static int cell(int i) {
		return 0xFF000000 | (10 + 20 * i) << 16 | 100 << 8 | 50;
	}

	@Test
	public void bitmapTextOverlapsGlyphsByOnePixel() throws Exception {
		// The real first set has 8-pixel glyphs, and "123" measures 3 * 8 - 2 = 22, one pixel lost
		// per join.
		GameScreen.loadCharSets();
		assertEquals(8, GameScreen.textHeight((byte) 0));
		assertEquals(22, GameScreen.textWidth((byte) 0, "123"));
		// The test sheet's 2-pixel cells make glyph '1' cell 1 and '2' cell 2; loadCharSets at the
		// end puts the real sets back for later tests.
		GameScreen.charSets[0] = new CharSet("test_glyphs");
		Image image = Image.createImage(12, 2);
		// right-aligned at 10: "12" is 2 + 2 - 1 wide, so it starts at 7
		GameScreen.drawAligned(image.getGraphics(), "12", 10, 0, 0, 8);
		int[] rgb = pixels(image);
		// Column 6 keeps the white of a new mutable image; '1' covers 7-8 but '2', drawn one pixel
		// back at 8, overwrites column 8 and ends at 9.
		assertEquals(0xFFFFFFFF, rgb[6]);
		assertEquals(cell(1), rgb[7]);
		assertEquals(cell(2), rgb[8]);
		assertEquals(cell(2), rgb[9]);
		assertEquals(0xFFFFFFFF, rgb[10]);
		GameScreen.loadCharSets();
	}

	@Test
	public void spritesDrawFramesFlipsAlignmentAndLightenedPalettes() throws Exception {
		Sprite sheet = new Sprite("test_glyphs");
		Image image = Image.createImage(40, 10);
		Graphics graphics = image.getGraphics();
		// Sprite(sheet, i, 0, w, h) cuts frame i of width w, so frame 3 of width 2 is cell 3 and
		// frame 1 of width 4 covers cells 2 and 3; flag 0x1 mirrors that pair at x 2, putting cell
		// 3 at columns 2-3 and cell 2 at 4-5.
		new Sprite(sheet, 3, 0, 2, 2).draw(graphics, 0, 0);
		Sprite pair = new Sprite(sheet, 1, 0, 4, 2);
		new Sprite(pair, 0x1).draw(graphics, 2, 0);
		// The whole sheet, ten cells or 20 by 2 pixels, aligned with mode 3 in 40 by 10 lands at
		// (10, 4), centred; the mirrored copy with mode 4 starts at x 40 - 20 = 20 with cell 9
		// first.
		sheet.align(3, 40, 10);
		sheet.draw(graphics, 0, 0);
		Sprite mirrored = new Sprite(new Sprite("test_glyphs"), 0x1);
		mirrored.align(4, 40, 10);
		mirrored.draw(graphics, 0, 8);
		int[] rgb = pixels(image);
		assertEquals(cell(3), rgb[0]);
		assertEquals(cell(3), rgb[2]);
		assertEquals(cell(2), rgb[4]);
		assertEquals(cell(0), rgb[4 * 40 + 10]);
		assertEquals(cell(9), rgb[4 * 40 + 29]);
		assertEquals(cell(9), rgb[8 * 40 + 20]);
		assertEquals(cell(0), rgb[8 * 40 + 39]);
		// Palette variant 1 lightens each channel to c * 2 / 10 + 204, so cell 1's (30, 100, 50)
		// becomes (210, 224, 214); variant 0 keeps the sheet's colours.
		Image light = new Sprite("test_glyphs", 1).image;
		int[] lightRgb = pixels(light);
		assertEquals(0xFF000000 | (30 * 2 / 10 + 204) << 16 | (100 * 2 / 10 + 204) << 8 | (50 * 2 / 10 + 204),
				lightRgb[2]);
		assertEquals(cell(1), pixels(new Sprite("test_glyphs", 0).image)[2]);
	}

	@Test
	public void fixedPointHelpersFollowTheirConventions() {
		// sin and cos take whole degrees and return about 1024 for 1.0, within 2 at 90; sin is odd
		// and symmetric about 90.
		assertEquals(0, Scene.sin(0));
		assertEquals(Scene.sin(90), Scene.cos(0));
		assertTrue(Math.abs(Scene.sin(90) - 1024) <= 2);
		assertEquals(-Scene.sin(30), Scene.sin(-30));
		assertEquals(Scene.sin(30), Scene.sin(150));
		assertEquals(2050, Scene.sqrt(4096));
		assertEquals(5000, Scene.divideTicks(5000, 512));
		assertEquals(2048, Scene.divideTicks(4096, 2048));
		// atan2Degrees gives 180 minus the usual angle of the point (second, first), kept in
		// 0-359: (5, 5) is 180 - 45 = 135 and (0, -5) is 180 - 180 = 0.
		assertEquals(180, Scene.atan2Degrees(0, 5));
		assertEquals(0, Scene.atan2Degrees(0, -5));
		assertEquals(90, Scene.atan2Degrees(5, 0));
		assertEquals(270, Scene.atan2Degrees(-5, 0));
		assertEquals(135, Scene.atan2Degrees(5, 5));
		// The mix is per channel at step 4 of 8: 0x50 + (0xFF - 0x50) * 4 / 8 = 80 + 87 = 167,
		// which is 0xA7.
		assertEquals(0xA7A7A7, Scene.lerpColor(0x505050, 0xFFFFFF, 4, 8));
		// 90 degrees is 1024, so a full turn is 4096; 450 wraps to the same value and negatives
		// keep their sign.
		assertEquals(1024, SceneRenderer.degreesToFixed(90));
		assertEquals(1024, SceneRenderer.degreesToFixed(450));
		assertEquals(-1024, SceneRenderer.degreesToFixed(-90));
	}
}
