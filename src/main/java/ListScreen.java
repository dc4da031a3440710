import javax.microedition.lcdui.Graphics;

/**
 * A list screen: up and down move the choice, fire or the primary soft key picks it and reports
 * it to the listener through handleEvent. As its own listener it is the language chooser.
 */
public class ListScreen extends Scene {

	/**
	 * The chosen language's file name less ".dat"; "lang" is English.
	 */
	public static String languageFile;
	private static int screenWidth;
	private static int screenHeight;
	private String title;
	private String[] items;
	private Scene listener;
	private int selected;

	public static void setScreenSize(int width, int height) {
		screenWidth = width;
		screenHeight = height;
	}

	public void init(String title, String[] items, Scene listener) {
		this.title = title;
		this.items = items;
		this.listener = listener;
		selected = 0;
	}

	public void update() {
		if (canvas.consumeJustPressed(1) && selected > 0) {
			--selected;
		}
		if (canvas.consumeJustPressed(2) && selected < items.length - 1) {
			++selected;
		}
		if (canvas.consumeJustPressed(16 | GameScreen.primarySoftKey)) {
			try {
				listener.handleEvent(this, selected, items[selected], (byte) 0);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * The rows are centred on the screen, the title above them and the chosen row on a bar.
	 */
	public void paint(Graphics graphics) {
		graphics.setColor(0);
		graphics.fillRect(0, 0, screenWidth, screenHeight);
		graphics.setFont(GameScreen.smallFont);
		int y = (screenHeight - items.length * GameScreen.smallLineStep) / 2;
		if (title != null) {
			graphics.setColor(16777215);
			GameScreen.drawText(graphics, title, screenWidth / 2, y, Graphics.BOTTOM | Graphics.HCENTER);
		}
		for (int i = 0; i < items.length; ++i) {
			if (i == selected) {
				graphics.setColor(3924991);
				graphics.fillRect(0, y, screenWidth, GameScreen.smallLineStep);
				graphics.setColor(0);
			} else {
				graphics.setColor(16777215);
			}
			GameScreen.drawText(graphics, items[i], screenWidth / 2, y + GameScreen.smallLineStep / 2,
					Graphics.VCENTER | Graphics.HCENTER);
			y += GameScreen.smallLineStep;
		}
	}

	/**
	 * Loads the picked language and hands on to the game screen.
	 */
	public void handleEvent(ListScreen event, int command, String message, byte key) throws Exception {
		languageFile = GameScreen.languageCodes[command];
		Scene.loadStrings("/" + languageFile + ".dat");
		canvas.setScreen(new GameContext());
	}
}
