/*
 * Builds level3d-style streams in memory, feeds them to AnimatedModel, Curve, StageData and
 * LevelData, and checks frame looping, particle windows, section drawing order, curve
 * interpolation, stream alignment and seeded meshes. A MIDlet is started and frozen first, so
 * these classes run with the game loaded and no run loop alongside. The helpers append to one byte
 * buffer and in() reads back all of it, so the order of the writes must be the exact field order
 * the readers consume.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;

import com.mascotcapsule.micro3d.v3.Effect3D;
import com.mascotcapsule.micro3d.v3.FigureLayout;
import com.mascotcapsule.micro3d.v3.Graphics3D;
import com.mascotcapsule.micro3d.v3.Texture;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The rules the stages rest on, from streams in the layout of the level3d files.
 */
public class StageRulesTest {

	@BeforeClass
	public static void start() throws Exception {
		GameScreen game = Emulator.start(null);
		Emulator.awaitGame(game);
		Emulator.freeze(game);
	}

	/**
	 * model resets this buffer itself; other tests reset it before writing.
	 */
	private ByteArrayOutputStream bytes = new ByteArrayOutputStream();
	private DataOutputStream out = new DataOutputStream(bytes);

	private DataInputStream in() {
		return new DataInputStream(new ByteArrayInputStream(bytes.toByteArray()));
	}

	/**
	 * A curve with keys at 0, 10, 20 ...; keyType 1 and 2 write boolean and byte keys.
	 */
	private void curve(int keyType, int interpolation, float... values) throws Exception {
		// Key count, key times, key type; boolean and byte keys then take one byte each, float
		// keys an interpolation byte and the values, and interpolation 2 adds 12 zero bytes per
		// key.
		out.writeInt(values.length);
		for (int i = 0; i < values.length; i++) {
			out.writeFloat(i * 10);
		}
		out.writeByte(keyType);
		if (keyType != 0) {
			out.write(new byte[values.length]);
			return;
		}
		out.writeByte(interpolation);
		for (float value : values) {
			out.writeFloat(value);
		}
		if (interpolation == 2) {
			out.write(new byte[values.length * 12]);
		}
	}

	/**
	 * Writes the 24-byte header as zeros.
	 */
	private void header() throws Exception {
		out.write(new byte[24]);
	}

	/**
	 * Eleven ints beginning with the seed, section count and section height, six shorts and three
	 * floats of 1; only the first three vary between tests.
	 */
	private void mesh(int seed, int count, int height) throws Exception {
		for (int value : new int[] {seed, count, height, 300, 400, 40, 20, 40, 50, 20, -200}) {
			out.writeInt(value);
		}
		for (int value : new int[] {0, 0, 255, 255, 128, 0}) {
			out.writeShort(value);
		}
		out.writeFloat(1);
		out.writeFloat(1);
		out.writeFloat(1);
	}

	/**
	 * Writes a model of kind 0, 1 or 2, then the frame count, seven constant curves whose first
	 * holds 35 and a last constant curve holding the speed.
	 */
	private AnimatedModel model(int type, int kind, int frameCount, float speed) throws Exception {
		bytes.reset();
		out.writeByte(kind);
		if (kind == 0) {
			header();
			out.writeInt(0);
			mesh(5, 5, 100);
		} else if (kind == 1) {
			mesh(5, 5, 100);
		} else {
			header();
			curve(0, 0, 2);
			out.writeInt(7);
			out.writeInt(99);
			out.writeFloat(2);
			out.writeFloat(6);
			out.writeFloat(0.3f);
			out.writeInt(4);
			out.writeFloat(0.5f);
			out.writeInt(0);
		}
		out.writeInt(frameCount);
		for (int i = 0; i < 7; i++) {
			curve(0, 0, i == 0 ? 35 : 0);
		}
		curve(0, 0, speed);
		return new AnimatedModel(type, bytes.toByteArray(), 240, 320);
	}

	@Test
	public void typesNineAndTenLoopTheirFramesWhereOthersHoldTheLast() throws Exception {
		// 9 + kind % 2 gives type 9 for kinds 0 and 2 and 10 for kind 1; after four updates at
		// speed 10 the looping model is back at frame 1 with time 10, while the others stop at
		// frame 3 with time 40 and stay there.
		for (int kind = 0; kind < 3; kind++) {
			AnimatedModel looping = model(9 + kind % 2, kind, 4, 10);
			AnimatedModel holding = model(kind, kind, 4, 10);
			for (int i = 0; i < 4; i++) {
				looping.update();
				holding.update();
			}
			assertEquals(1, looping.frame);
			assertEquals(10, looping.time, 0);
			assertEquals(3, holding.frame);
			assertEquals(40, holding.time, 0);
			looping.update();
			holding.update();
			assertEquals(2, looping.frame);
			assertEquals(3, holding.frame);
		}
	}

	@Test
	public void kindTwoMovesItsParticleWindowOnAsTheScrollPassesEachSlot() throws Exception {
		AnimatedModel model = model(6, 2, 100, 50);
		Particle second = model.particles[1];
		Particle last = model.particles[3];
		model.update();
		// (50 + 202) / spacing 200 passes slot 1; (100 + 202) / 200 stays there
		assertEquals(1, model.maxParticleIndex);
		// Passing a slot shifts the window by one: old particles 1-3 move to 0-2 and a new
		// particle fills slot 3.
		assertSame(second, model.particles[0]);
		assertSame(last, model.particles[2]);
		assertFalse(Arrays.asList(second, last).contains(model.particles[3]));
		// One update at speed 50 moves backgroundScroll by 50 * 5.0E-5 * 2 = 0.005.
		assertEquals(50 * 5.0E-5F * 2, model.backgroundScroll, 1e-6);
		model.update();
		assertEquals(1, model.maxParticleIndex);
		assertSame(second, model.particles[0]);
	}

	/**
	 * Records the vertices of each mesh drawn, in order.
	 */
	static final class Recorder extends Graphics3D {
		final List<int[]> drawn = new ArrayList<int[]>();

		/**
		 * Only the vertex array is kept, so tests compare it by identity with the section it came
		 * from.
		 */
		public void renderPrimitives(Texture texture, int x, int y, FigureLayout layout, Effect3D effect,
				int command, int count, int[] vertices, int[] normals, int[] textureCoords, int[] colors) {
			drawn.add(vertices);
		}
	}

	@Test
	public void kindsZeroAndOneDrawTheSectionsFromTheScrollBase() throws Exception {
		for (int kind = 0; kind < 2; kind++) {
			// kind * 3 gives type 0 for kind 0 and type 3 for kind 1, neither of which loops.
			AnimatedModel model = model(kind * 3, kind, 100, 10);
			model.update();
			// height 100, 5 sections: distance 1234 is 234 into the strip, so the base is 2
			model.distance = 1234;
			Recorder recorder = new Recorder();
			model.draw(recorder);
			// Kind 0 draws slots 3 to 11 and kind 1 slots 2 to 9; slot s shows section (s + 2) %
			// 5, so slot 3 shows section 0.
			int firstSlot = kind == 0 ? 3 : 2;
			int slots = kind == 0 ? 12 : 10;
			assertEquals(slots - firstSlot, recorder.drawn.size());
			for (int slot = firstSlot; slot < slots; slot++) {
				int section = (slot + 2) % 5;
				int[] expected = kind == 0 ? model.itemSet.sectors[section].vertices
						: model.segmentSet.sections[section].vertices;
				assertSame(expected, recorder.drawn.get(slot - firstSlot));
			}
		}
	}

	@Test
	public void curvesStepLineAndHermiteBetweenKeys() throws Exception {
		bytes.reset();
		// Three float curves with keys 1, 2, 3 at times 0, 10, 20, one for each interpolation byte
		// 0, 1 and 2, read back in order.
		curve(0, 0, 1, 2, 3);
		curve(0, 1, 1, 2, 3);
		curve(0, 2, 1, 2, 3);
		DataInputStream in = in();
		Curve step = new Curve(in);
		Curve line = new Curve(in);
		Curve hermite = new Curve(in);
		// Interpolation 0 holds the earlier key: time 15 gives 2, and past the last key it holds
		// 3.
		assertEquals(2, step.evaluate(15), 0);
		assertEquals(3, step.evaluate(25), 0);
		// Interpolation 1 is linear and extends before the first key, 1 + (2 - 1) * -5 / 10 = 0.5
		// at time -5, yet holds 3 after the last key.
		assertEquals(2.5f, line.evaluate(15), 1e-6);
		assertEquals(0.5f, line.evaluate(-5), 1e-6);
		assertEquals(3, line.evaluate(25), 0);
		// Interpolation 2 with zeroed extra bytes matches the line between keys here, 1.5 at 5 and
		// 2.5 at 15, but clamps at both ends.
		assertEquals(2, hermite.evaluate(10), 1e-6);
		assertEquals(1.5f, hermite.evaluate(5), 1e-6);
		assertEquals(2.5f, hermite.evaluate(15), 1e-6);
		assertEquals(1, hermite.evaluate(-5), 0);
		assertEquals(3, hermite.evaluate(25), 0);
	}

	@Test
	public void booleanAndByteKeysAreSkippedKeepingTheStreamAligned() throws Exception {
		bytes.reset();
		// A boolean curve of three keys and a byte curve of two must consume exactly their bytes,
		// so the third, linear from 4 to 8, gives 6 at time 5.
		curve(1, 0, 0, 0, 0);
		curve(2, 0, 0, 0);
		curve(0, 1, 4, 8);
		DataInputStream in = in();
		new Curve(in);
		new Curve(in);
		assertEquals(6, new Curve(in).evaluate(5), 1e-6);
		// read() returning -1 shows nothing was left unread.
		assertEquals(-1, in.read());
	}

	@Test
	public void theSameSeedGivesTheSameMesh() throws Exception {
		int[][] vertices = new int[3][];
		int[][] prisms = new int[3][];
		// Four sections of height 100: seed 11 twice must rebuild identical vertices in both
		// readers, seed 12 different ones.
		int[] seeds = {11, 11, 12};
		for (int i = 0; i < 3; i++) {
			bytes.reset();
			mesh(seeds[i], 4, 100);
			vertices[i] = new StageData(in()).sections[2].vertices;
			prisms[i] = new LevelData(in()).sectors[2].vertices;
		}
		assertArrayEquals(vertices[0], vertices[1]);
		assertArrayEquals(prisms[0], prisms[1]);
		assertFalse(Arrays.equals(vertices[0], vertices[2]));
		assertFalse(Arrays.equals(prisms[0], prisms[2]));
	}

	@Test
	public void setEnvironmentLoadsOncePerId() throws Exception {
		// Loading is cached by id: repeating 0 keeps the same figure and background, 2 loads new
		// ones with a second figure and second ground texture, and returning to 0 loads fresh
		// objects again and clears groundTexture2.
		SceneRenderer.setEnvironment(0);
		Object figure = SceneRenderer.mainFigure;
		Object background = SceneRenderer.background;
		SceneRenderer.setEnvironment(0);
		assertSame(figure, SceneRenderer.mainFigure);
		assertSame(background, SceneRenderer.background);
		SceneRenderer.setEnvironment(2);
		assertEquals(2, SceneRenderer.environment);
		assertNotSame(figure, SceneRenderer.mainFigure);
		assertFalse(SceneRenderer.secondFigure == null || SceneRenderer.groundTexture2 == null);
		SceneRenderer.setEnvironment(0);
		assertNotSame(figure, SceneRenderer.mainFigure);
		assertEquals(null, SceneRenderer.groundTexture2);
	}
}
