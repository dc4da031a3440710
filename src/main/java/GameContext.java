import javax.microedition.lcdui.Graphics;

/**
 * The game screen: plays the stages in turn through one LevelScene, each with its planet cutscene,
 * its scrolling background and its song.
 */
public class GameContext extends Scene {

	public int screenWidth = GameScreen.screenWidth;
	public int screenHeight = GameScreen.screenHeight;
	public LevelScene level;
	public int stage;

	public GameContext() throws Exception {
		Scene.loadPak();
		Scene.initSineTable();
		level = new LevelScene(this);
		startStage(0);
	}

	/**
	 * Option 0 is music, 1 vibration.
	 */
	public static boolean isOptionEnabled(int option) {
		return GameScreen.enabledFlags[option];
	}

	/**
	 * Stages 0-2 play "earth", 3-5 "lava", 6-8 "tech"; 9, 10 and 11 their boss songs.
	 */
	private static int songIndex(int stage) {
		return stage < 9 ? 2 + stage / 3 : stage - 4;
	}

	/**
	 * The loading overlay stays up until the stage's data is in, then this takes the screen back.
	 */
	private void startStage(int stage) throws Exception {
		this.stage = stage;
		level.startStage(stage);
		canvas.setScreen(this);
		level.loadStage(stage);
		GameScreen.preloadSong(songIndex(stage));
		GameScreen.playSong(songIndex(stage), 0);
	}

	public void update() {
		if (canvas.consumeJustPressed(GameScreen.secondarySoftKey)) {
			canvas.stopRunning();
			return;
		}
		if (canvas.consumeJustPressed(16)) {
			level.dispose();
			GameScreen.releaseSong(songIndex(stage));
			try {
				// stage 0 follows stage 11
				startStage((stage + 1) % 12);
			} catch (Exception e) {
				e.printStackTrace();
			}
			return;
		}
		if (level.state == 0) {
			level.tickCutscene();
		} else {
			level.update();
		}
	}

	public void paint(Graphics graphics) {
		if (level.state == 0) {
			level.renderCutscene(graphics);
		} else {
			level.render(graphics);
		}
	}
}
