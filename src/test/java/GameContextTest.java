/*
 * Drives GameContext stage by stage with the run loop frozen behind another screen, so each update
 * is called from the test and its effects can be checked right after. The first test presses fire
 * twelve times to visit every stage and wrap, then counts cutscene ticks. The second swaps the
 * emulator's Device for a proxy that logs vibrate calls to check the two option flags.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.device.Device;
import org.microemu.device.DeviceFactory;

/**
 * The stage flow of the game screen that GameScreen.run creates, driven tick by tick once the run
 * loop is stopped behind another screen.
 */
public class GameContextTest {

	static GameScreen game;
	static GameContext context;

	@BeforeClass
	public static void start() throws Exception {
		game = Emulator.start(null);
		context = Emulator.awaitGame(game);
		Emulator.freeze(game);
	}

	/**
	 * Key 53 sets fire bit 16 as a just-pressed edge, which the direct update call consumes to
	 * advance the stage.
	 */
	private static void fire() {
		game.keyPressed(53);
		game.keyReleased(53);
		context.update();
	}

	@Test
	public void stagesRunCutsceneThenLevelWithTheirSongsAndWrapAfterEleven() throws Exception {
		GameScreen.enabledFlags[0] = true;
		// Expected songs follow songIndex: 2 + stage / 3 below 9 and stage - 4 from 9, so stage 10
		// plays 6.
		int[] songs = {2, 2, 2, 3, 3, 3, 4, 4, 4, 5, 6, 7};
		int first = context.stage;
		// Starting from whatever stage the first load left, twelve presses pass every stage once
		// and return, as (stage + 1) % 12 wraps 11 to 0.
		for (int i = 1; i <= 12; i++) {
			fire();
			int stage = (first + i) % 12;
			assertEquals(stage, context.stage);
			assertSame(context, game.currentScreen);
			assertNull(Scene.current);
			assertEquals(stage, context.level.renderer.scene.modelType);
			assertEquals(songs[stage], GameScreen.currentSong);
			// 400 is the MMAPI Player.STARTED state, so each new stage's song is already playing.
			assertEquals(400, GameScreen.currentPlayer.getState());
			assertEquals(0, context.level.state);
		}
		// The cutscene lasts 100 ticks; the 101st update switches to play with level.frame at 100,
		// and each later update moves the renderer's scene frame on by one.
		for (int tick = 0; tick < 100; tick++) {
			context.update();
			assertEquals(0, context.level.state);
		}
		context.update();
		assertEquals(1, context.level.state);
		assertEquals(100, context.level.frame);
		int frame = context.level.renderer.scene.frame;
		context.update();
		assertEquals(frame + 1, context.level.renderer.scene.frame);
	}

	@Test
	public void optionsOffKeepMusicAndVibrationOff() throws Exception {
		// The device is swapped by reflection on DeviceFactory's private static field for a proxy
		// that records each vibrate argument and passes every call on; the finally block restores
		// it and both flags.
		final Device device = DeviceFactory.getDevice();
		final List<Object> vibrations = new ArrayList<Object>();
		Field current = DeviceFactory.class.getDeclaredField("device");
		current.setAccessible(true);
		current.set(null, Proxy.newProxyInstance(Device.class.getClassLoader(), new Class<?>[] {Device.class},
				new InvocationHandler() {
					public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
						if (method.getName().equals("vibrate")) {
							vibrations.add(args[0]);
						}
						return method.invoke(device, args);
					}
				}));
		// Flag 0 is music and 1 vibration, as GameContext.isOptionEnabled reads them.
		GameScreen.enabledFlags[0] = false;
		GameScreen.enabledFlags[1] = false;
		try {
			// With music off, starting the next stage must leave no player.
			fire();
			GameScreen.vibrate(100);
			assertNull(GameScreen.currentPlayer);
			assertTrue(vibrations.isEmpty());
			// Enabling only vibration lets the same call reach the device exactly once.
			GameScreen.enabledFlags[1] = true;
			GameScreen.vibrate(100);
			assertEquals(1, vibrations.size());
		} finally {
			current.set(null, device);
			GameScreen.enabledFlags[0] = true;
			GameScreen.enabledFlags[1] = true;
		}
	}
}
