/*
 * Manages a stage's 3D content in two parts. loadStage creates the shared SceneRenderer once and
 * feeds it the stage's level data, after which update and render delegate to the renderer's scene.
 * startStage separately loads a sky, planet and meteor for a 100-frame intro. While state is 0,
 * tickCutscene advances their animations and renderCutscene draws them with fading lights; at the
 * end the intro assets are dropped and state returns to 1. dispose releases both parts.
 */
import com.mascotcapsule.micro3d.v3.ActionTable;
import com.mascotcapsule.micro3d.v3.AffineTrans;
import com.mascotcapsule.micro3d.v3.Effect3D;
import com.mascotcapsule.micro3d.v3.Figure;
import com.mascotcapsule.micro3d.v3.FigureLayout;
import com.mascotcapsule.micro3d.v3.Graphics3D;
import com.mascotcapsule.micro3d.v3.Light;
import com.mascotcapsule.micro3d.v3.Texture;
import com.mascotcapsule.micro3d.v3.Vector3D;

import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;

public final class LevelScene {

	/**
	 * 0 while the intro is ready to play, 1 otherwise; renderCutscene draws nothing unless it is
	 * 0.
	 */
	public byte state;
	public GameContext game;
	public SceneRenderer renderer;
	public boolean loaded;
	public Texture skyTexture;
	public Texture meteorTexture;
	public Texture planetTexture;
	public Figure backFigure;
	public Figure planetFigure;
	public Figure meteorFigure;
	public ActionTable meteorAction;
	public ActionTable planetAction;
	public Effect3D planetEffect;
	public Effect3D backEffect;
	public FigureLayout layout;
	private Graphics3D graphics3D;
	/**
	 * Intro frame from 0 to 100; it drives animation posture, light fade and camera height.
	 */
	public int frame;
	private static final Vector3D lightPosition = new Vector3D(2587, 0, 4096);
	private static final Vector3D cameraTarget = new Vector3D(0, 0, -4096);
	private static final Vector3D cameraUp = new Vector3D(0, 4096, 0);
	public int cameraHeight = 874;


	public LevelScene(GameContext game) {
		state = 1;
		this.game = game;
	}


	public final void loadStage(int stage) throws Exception {
		ensureRenderer();
		loadStageData(stage);
	}


	/**
	 * Creates the renderer only on first use; a failure is printed and swallowed, which leaves
	 * renderer null.
	 */
	private void ensureRenderer() {
		try {
			if (renderer == null) {
				renderer = new SceneRenderer();
				renderer.initView(game.screenWidth, game.screenHeight);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}


	private void loadStageData(int stage) throws Exception {
		// stages 9 to 11 reuse the 3D data of stages 2, 5 and 8
		int modelType = stage;
		if (stage == 9) {
			stage = 2;
		}
		if (stage == 10) {
			stage = 5;
		}
		if (stage == 11) {
			stage = 8;
		}
		// Zero-padded to two digits: stage 3 reads level3d_03.dat, while stage 9 reads
		// level3d_02.dat but still passes 9 as modelType.
		String stageNumber = "" + stage;
		if (stage < 10) {
			stageNumber = "0" + stage;
		}
		DataInputStream input = new DataInputStream(
				Scene.openResource("level3d_" + stageNumber + ".dat"));
		// The file starts with an int byte count, followed by that many bytes of scene data.
		byte[] data = new byte[input.readInt()];
		input.readFully(data);
		input.close();
		renderer.loadScene(modelType, data);
	}


	public final void update() {
		if (renderer != null && renderer.scene != null) {
			renderer.scene.update();
		}
	}


	public final void render(Graphics graphics) {
		try {
			renderer.render(graphics);
		} catch (Exception e) {
			// Any failure while drawing, including a renderer that was never created, ends with
			// the graphics released instead of the exception propagating.
			SceneRenderer.releaseGraphics(graphics);
		}
	}


	public final boolean startStage(int stage) {
		state = 1;
		// Shows the spinner overlay over a black background while assets load; clearScene removes
		// it once loading succeeds.
		Scene.canvas.setScreen(Scene.pushScene(null));
		Scene.updateTick();
		System.gc();
		try {
			frame = 0;
			// Asset names use stage + 1, so stage 0 loads sky1; when that texture comes back null,
			// sky3 is used instead.
			skyTexture = SceneRenderer.loadTexture("sky" + (stage + 1), true);
			if (skyTexture == null) {
				skyTexture = SceneRenderer.loadTexture("sky3", true);
			}
			meteorTexture = SceneRenderer.loadTexture("meteor", true);
			// Stage 2 swaps the planet for the pyramid texture and figure.
			planetTexture = SceneRenderer.loadTexture(stage == 2 ? "pyramide" : "planet_" + (stage + 1), true);
			backFigure = SceneRenderer.loadFigure("cutscene_back");
			backFigure.setTexture(skyTexture);
			String planetName = stage == 2 ? "cutscene_pyra" : "cutscene_planet";
			planetFigure = SceneRenderer.loadFigure(planetName);
			planetFigure.setTexture(planetTexture);
			planetAction = loadActionTable(planetName);
			meteorFigure = SceneRenderer.loadFigure("cutscene_meteor");
			meteorFigure.setTexture(meteorTexture);
			meteorAction = loadActionTable("cutscene_meteor");
			planetEffect = new Effect3D();
			loaded = true;
			backEffect = new Effect3D();
			Light light = new Light();
			light.setAmbientIntensity(4096);
			backEffect.setLight(light);
			layout = new FigureLayout();
			layout.setPerspective(10, 10000, SceneRenderer.degreesToFixed(35.0f));
			layout.setCenter(game.screenWidth >> 1, game.screenHeight >> 1);
			state = 0;
			Scene.clearScene();
		} catch (Exception e) {
			// On failure state stays 1, so the intro is skipped; loaded may already be true from
			// the earlier assignment.
			return false;
		}
		loaded = true;
		return true;
	}


	private static ActionTable loadActionTable(String name) throws Exception {
		ActionTable actionTable = null;
		try {
			// Tries the file as a standalone resource first, then falls back to the bytes found in
			// the pak or the jar.
			actionTable = new ActionTable("/" + name + ".mtra");
		} catch (Exception e) {
			actionTable = new ActionTable(Scene.getResourceBytes(name + ".mtra"));
		}
		return actionTable;
	}


	public final void tickCutscene() {
		if (!loaded) {
			state = 1;
			return;
		}
		// Frames 1 to 100 map linearly onto each action's frame count, in long arithmetic to avoid
		// overflow: frame 50 of a 40-frame action gives posture 20. The tick after frame 100 ends
		// the intro and frees its assets.
		if (frame < 100) {
			++frame;
			meteorFigure.setPosture(meteorAction, 0,
					(int) ((long) frame * meteorAction.getNumFrames(0) / 100L));
			planetFigure.setPosture(planetAction, 0,
					(int) ((long) frame * planetAction.getNumFrames(0) / 100L));
		} else {
			state = 1;
			releaseResources();
		}
	}


	public final void renderCutscene(Graphics graphics) {
		if (graphics3D == null) {
			graphics3D = new Graphics3D();
		}
		if (state != 0 || !loaded) {
			return;
		}
		try {
			graphics3D.bind(graphics);
			// Frame 5 gives 2749 * 5 / 10 = 1374. After frame 90, fade becomes frame - 100, so
			// frame 95 also gives half strength.
			float fade = frame;
			float planetDirectional = 2749.0f;
			float planetAmbient = 500.0f;
			float backAmbient = 4096.0f;
			// fade the lights in over the first 10 frames and out over the last 10
			if (frame < 10) {
				planetDirectional = planetDirectional * fade / 10.0f;
				planetAmbient = planetAmbient * fade / 10.0f;
				backAmbient = backAmbient * fade / 10.0f;
			} else if (frame > 90) {
				fade -= 100.0f;
				planetDirectional = (-planetDirectional) * fade / 10.0f;
				planetAmbient = (-planetAmbient) * fade / 10.0f;
				backAmbient = (-backAmbient) * fade / 10.0f;
			}
			planetEffect.setLight(new Light(lightPosition, (int) planetDirectional, (int) planetAmbient));
			backEffect.setLight(new Light(lightPosition, 0, (int) backAmbient));
			// The camera moves from z 874 at frame 0 to 264 at frame 100; frame 50 gives 874 - 305
			// = 569.
			cameraHeight = (int) (874.0f + -610.0f * (frame / 100.0f));
			Vector3D cameraOffset = new Vector3D(260, 10, cameraHeight);
			AffineTrans viewTrans = new AffineTrans();
			viewTrans.setIdentity();
			viewTrans.lookAt(cameraOffset, cameraTarget, cameraUp);
			AffineTrans rotation = new AffineTrans();
			rotation.setIdentity();
			// A fixed rotation is applied after the lookAt view transform; the meteor below is lit
			// with the planet's effect.
			SceneRenderer.rotate(rotation, -74.0f, -31.0f, 0.0f);
			viewTrans.mul(rotation);
			layout.setAffineTrans(viewTrans);
			graphics3D.drawFigure(backFigure, 0, 0, layout, backEffect);
			graphics3D.drawFigure(planetFigure, 0, 0, layout, planetEffect);
			graphics3D.drawFigure(meteorFigure, 0, 0, layout, planetEffect);
			graphics3D.flush();
		} catch (Exception e) {
		} finally {
			// The release runs even when drawing throws, so the Graphics is not left bound.
			try {
				graphics3D.release(graphics);
			} catch (Exception e2) {
			}
		}
	}


	public final void dispose() {
		if (renderer != null) {
			renderer.releaseScene();
		}
		releaseResources();
		SceneRenderer.unloadEnvironment();
		System.gc();
	}


	/**
	 * Dropping the references lets the collector reclaim the textures and figures; loaded is
	 * cleared in every case.
	 */
	private void releaseResources() {
		if (loaded) {
			planetTexture = null;
			meteorTexture = null;
			skyTexture = null;
			planetFigure = null;
			meteorFigure = null;
			backFigure = null;
			planetAction = null;
			meteorAction = null;
			backEffect = null;
			planetEffect = null;
			layout = null;
		}
		loaded = false;
	}

}
