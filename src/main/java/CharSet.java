import javax.microedition.lcdui.Graphics;

/**
 * Bitmap font: name + ".png" holds one row of square glyph cells, as wide as the image is high, in
 * GameScreen.glyphMap's index order.
 */
public final class CharSet {

	public int charWidth;
	public int charHeight;
	private Sprite[] glyphs;
	private Sprite glyph;

	public CharSet(String name) throws Exception {
		Sprite sheet = new Sprite(name);
		charWidth = charHeight = sheet.height;
		glyphs = new Sprite[sheet.width / charWidth];
		for (int i = 0; i < glyphs.length; ++i) {
			glyphs[i] = new Sprite(sheet, i, 0, charWidth, charHeight);
		}
	}

	public final void selectGlyph(byte index) {
		glyph = glyphs[index];
	}

	public final void draw(Graphics graphics, int x, int y) {
		glyph.draw(graphics, x, y);
	}
}
