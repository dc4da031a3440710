/*
 * Serves as the shared base and static toolkit for screens. Instances carry the screen size and an
 * active flag and have empty event hooks. pushScene installs a bare instance as the current
 * overlay, which updateTick animates and whose paint draws a spinner over the parent scene. The
 * statics load a string table and a packed resource archive, fill placeholders in strings, wrap
 * text to a pixel width, and provide fixed-point trigonometry; initSineTable must run before sin
 * or cos, and loadPak before getResourceBytes or openResource.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class Scene {

	// angle lookup indexed by the tenths of |y| and |x| relative to their sum
	private static final byte[] atanTable = {
			0x2D, 0x1B, 0x12, 0x0E, 0x0B, 0x09, 0x08, 0x07,
			0x06, 0x06, 0x3F, 0x2D, 0x22, 0x1B, 0x16, 0x12,
			0x10, 0x0E, 0x0D, 0x0B, 0x48, 0x38, 0x2D, 0x25,
			0x1F, 0x1B, 0x17, 0x15, 0x12, 0x11, 0x4C, 0x3F,
			0x35, 0x2D, 0x27, 0x22, 0x1E, 0x1B, 0x18, 0x16,
			0x4F, 0x44, 0x3B, 0x33, 0x2D, 0x28, 0x24, 0x20,
			0x1D, 0x1B, 0x51, 0x48, 0x3F, 0x38, 0x32, 0x2D,
			0x29, 0x25, 0x22, 0x1F, 0x52, 0x4A, 0x43, 0x3C,
			0x36, 0x31, 0x2D, 0x29, 0x26, 0x23, 0x53, 0x4C,
			0x45, 0x3F, 0x3A, 0x35, 0x31, 0x2D, 0x2A, 0x27,
			0x54, 0x4D, 0x48, 0x42, 0x3D, 0x38, 0x34, 0x30,
			0x2D, 0x2A, 0x54, 0x4F, 0x49, 0x44, 0x3F, 0x3B,
			0x37, 0x33, 0x30, 0x2D,
	};
	public static long lastTick;
	public static GameScreen canvas;
	public static String[] resourceNames;
	public static byte[][] resourceData;
	public static Scene parent;
	public static Scene current;
	public static String[] strings;
	// sine values in 1024 fixed point, one entry per degree
	public static short[] sineTable = null;
	/**
	 * Degrees in a full turn; initSineTable derives halfTurn and quarterTurn from it, and both
	 * stay 0 until then.
	 */
	public static int fullTurn = 360;
	public static int halfTurn = 0;
	public static int quarterTurn = 0;

	/**
	 * Read from the static canvas at construction, so canvas must be set before any Scene is
	 * created.
	 */
	public int width = canvas.getWidth();
	public int height = canvas.getHeight();
	public int centerX = width >> 1;
	public int centerY = height >> 1;
	public boolean active;
	public int frame;

	public void update() {}

	public void activate() {}

	public void keyPressed(int keyCode) {}

	public void onTimer(int id) {}

	public void onShow() throws Exception {}

	public void paint(Graphics graphics) {
		if (active) {
			if (parent != null) {
				parent.paint(graphics);
			} else {
				graphics.setColor(0);
				graphics.fillRect(0, 0, width, height);
			}
			String label = getString(63).toUpperCase();
			int angle = 0;
			int radius;
			int dotRadius = (radius = Math.min(width, height) / 12) / 3;
			int circleX = width / 2;
			int circleY = height - radius - dotRadius * 2 - GameScreen.smallLineStep;
			// eight dots on a circle, brightness rotating with the frame counter
			for (int i = 0; i < 8; i++) {
				int shade;
				// shade cycles through 0..7 with frame: at frame 3, dot 0 gets shade 5 and dot 2
				// gets the brightest shade 7, so the bright dot moves one step each tick.
				if ((shade = i + (8 - frame)) >= 8) {
					shade -= 8;
				}
				graphics.setColor(lerpColor(5263440, 16777215, shade, 8));
				// The dots sit 45 degrees apart on a circle of the given radius; sin and cos are
				// in 1024 fixed point, hence the shift by 10.
				graphics.fillArc(circleX - (radius * sin(angle) >> 10) - dotRadius,
						circleY - (radius * cos(angle) >> 10) - dotRadius, dotRadius * 2, dotRadius * 2, 0, 360);
				angle += 45;
			}
			graphics.setColor(16777215);
			graphics.setFont(GameScreen.smallFont);
			GameScreen.drawText(graphics, label, width / 2, height - 2, Graphics.BOTTOM | Graphics.HCENTER);
		}
	}

	public void handleEvent(ListScreen event, int command, String message, byte key) throws Exception {}

	public static void drawLoading(Graphics graphics, int width, int height) {
		graphics.setColor(0);
		graphics.fillRect(0, 0, width, height);
		// Centers a band one small line high vertically and writes string 69 in black inside it.
		int y = (height - GameScreen.smallLineStep) / 2;
		graphics.setFont(GameScreen.smallFont);
		graphics.setColor(3924991);
		graphics.fillRect(0, y, width, GameScreen.smallLineStep);
		graphics.setColor(0);
		GameScreen.drawText(graphics, getString(69), width / 2, y + (GameScreen.smallLineStep / 2),
				Graphics.VCENTER | Graphics.HCENTER);
	}

	/**
	 * The new current scene paints the spinner over the given scene, or over black when it is
	 * null.
	 */
	public static Scene pushScene(Scene scene) {
		parent = scene;
		current = new Scene();
		current.active = true;
		return current;
	}

	public static void clearScene() {
		current = null;
	}

	public static void updateTick() {
		long now;
		// Advances the spinner at most once per 100 ms, wrapping frame through 0..7, and only
		// while an overlay exists.
		if (current != null && (now = System.currentTimeMillis()) - lastTick >= 100L) {
			current.frame = (current.frame + 1) % 8;
			canvas.requestRepaint();
			lastTick = now;
		}
	}

	public static String[] wrapText(String text, int maxWidth, Font font) {
		if (text.length() == 0) {
			return new String[]{new String()};
		}
		Vector lines = new Vector();
		int start = 0;
		int length = text.length();
		String current = null;
		int offset;
		do {
			offset = start;
			int newline = text.indexOf('\n', offset);
			// Extends the line chunk by chunk until the next chunk would overflow, a newline is
			// reached or the text ends.
			do {
				int lineStart = offset;
				String previous = current;
				offset = nextBreak(text, offset);
				if (newline > -1 && newline < offset) {
					offset = newline;
				}
				current = text.substring(start, offset).trim();
				if (font.stringWidth(current) > maxWidth) {
					// A single chunk wider than maxWidth is cut at the longest prefix that fits;
					// otherwise the line falls back to the last chunk that fit, and the
					// overflowing chunk starts the next line.
					if (lineStart == start) {
						int best = current.length() - 1;
						while (best > 0) {
							String trimmed = current.substring(0, best);
							if (font.stringWidth(trimmed) <= maxWidth) {
								offset = lineStart + best;
								current = trimmed;
								break;
							}
							--best;
						}
						break;
					}
					offset = lineStart;
					current = previous;
					break;
				}
				if (offset == newline) {
					// Skips the newline itself so it does not begin the next line.
					++offset;
					break;
				}
			} while (offset < length);
			lines.addElement(current);
			start = offset;
		} while (offset < length);
		String[] result = new String[lines.size()];
		lines.copyInto(result);
		return result;
	}

	private static int nextBreak(String text, int offset) {
		if (isWideChar(text.charAt(offset))) {
			return offset + 1;
		}
		int space = 0;
		while ((space = text.indexOf(' ', offset)) == 0) {
			++offset;
		}
		// A chunk runs through the next space, or to the end of the text, and stops early before
		// any wide character; a wide character is a chunk on its own.
		int end = space == -1 ? text.length() : space + 1;
		for (int i = offset + 1; i < end; ++i) {
			if (isWideChar(text.charAt(i))) {
				return i;
			}
		}
		return end;
	}

	private static boolean isWideChar(int codePoint) {
		// Covers the Unicode blocks from the CJK radicals up to the start of the Hangul syllables,
		// the CJK compatibility ideographs and most of the halfwidth and fullwidth forms.
		return (codePoint >= 0x2E80 && codePoint < 0xAC00)
				|| (codePoint >= 0xF900 && codePoint < 0xFB00)
				|| (codePoint >= 0xFF00 && codePoint < 0xFFE0);
	}

	public static int loadStrings(String path) throws Exception {
		InputStream stream = MainMidlet.instance.getClass().getResourceAsStream(path);
		DataInputStream input = new DataInputStream(stream);
		// The file holds an int count followed by that many modified-UTF-8 strings.
		strings = new String[input.readInt()];
		for (int i = 0; i < strings.length; ++i) {
			strings[i] = input.readUTF();
		}
		input.close();
		return strings.length;
	}

	public static String getString(int index) {
		return getStringFlagged(index, false);
	}

	public static String getStringFlagged(int index, boolean hasArgument) {
		// An index past the table returns a visible placeholder instead of throwing.
		if (index < strings.length) {
			String value = strings[index];
			if (hasArgument) {
				// %K5, %K0, %K7 and %K9 become key names, with the first wrapped in template 26;
				// %KM becomes the names of keys 1, 2, 4 and 8 formatted through template 23.
				value = replaceAll(value, "%K5", formatString(26, canvas.keyName(16)), true);
				value = replaceAll(value, "%K0", "'" + canvas.keyName(32) + "'", true);
				value = replaceAll(value, "%K7", "'" + canvas.keyName(256) + "'", true);
				value = replaceAll(value, "%K9", "'" + canvas.keyName(512) + "'", true);
				if (value.indexOf("%KM") != -1) {
					StringBuffer keys = new StringBuffer();
					keys.append(formatStrings(23, new String[]{
							canvas.keyName(1), canvas.keyName(2), canvas.keyName(4), canvas.keyName(8),
					}));
					value = replaceAll(value, "%KM", keys.toString(), true);
				}
			}
			return value;
		}
		return "?: " + index;
	}

	public static String formatStrings(int index, String[] args) {
		String template = new String(getString(index));
		for (int i = 0; i < args.length; ++i) {
			// Each pass replaces only the first remaining %U, so the args fill the placeholders in
			// order.
			template = replaceAll(template, "%U", args[i], false);
		}
		return template;
	}

	public static String formatString(int index, String value) {
		return replaceAll(getString(index), "%U", value, false);
	}

	public static String replaceAll(String text, String search, String replacement, boolean all) {
		String updated = text;
		int position;
		while ((position = updated.indexOf(search)) != -1) {
			updated = new StringBuffer()
					.append(updated.substring(0, position))
					.append(replacement)
					.append(updated.substring(position + search.length()))
					.toString();
			// With all false only the first match is replaced; with all true the search restarts
			// from the start of the updated text each time.
			if (!all) {
				break;
			}
		}
		return updated;
	}

	public static void initSineTable() {
		halfTurn = fullTurn >> 1;
		quarterTurn = halfTurn >> 1;
		sineTable = new short[fullTurn];
		// scale is about 180/pi, which is 57 for 360 steps. The loop is a difference-equation
		// oscillator that produces the first quarter in 1024 fixed point; the two later loops
		// mirror it into the second quarter and negate it for the second half.
		int scale = fullTurn * 10000 / 2 / 31415;
		int value = 1024 * scale;
		int step = 0;
		for (int i = 0; i <= quarterTurn; ++i) {
			int sample = step / scale;
			sineTable[i] = (short) sample;
			value -= sample;
			step += value / scale;
		}
		for (int i = 1; i <= quarterTurn; ++i) {
			sineTable[i + quarterTurn] = sineTable[quarterTurn - i];
		}
		for (int i = 1; i < halfTurn; ++i) {
			sineTable[i + halfTurn] = (short) -sineTable[i];
		}
	}

	public static short sin(int degrees) {
		// Adds one turn to negative inputs, so values from -360 upward are handled.
		if (degrees < 0) {
			degrees += 360;
		}
		return sineTable[degrees % 360];
	}

	public static short cos(int degrees) {
		if (degrees < 0) {
			degrees += 360;
		}
		// Cosine reads the sine a quarter turn ahead: cos(0) returns sineTable[90].
		return sineTable[(degrees + quarterTurn) % 360];
	}

	public static long divideTicks(long numerator, long denominator) {
		// Divides by the denominator taken in 1024 fixed point; a denominator below 1024 shifts to
		// zero, and the numerator is then returned unchanged.
		if ((denominator >> 10) == 0L) {
			return numerator;
		}
		return numerator / (denominator >> 10);
	}

	public static long sqrt(long value) {
		// Eight Newton steps toward sqrt(value * 1024), a fixed-point square root: value 4096
		// (4.0) goes 2560, 2304, 2176, and so on, and ends at 2050, close to 2048 (2.0).
		long previous = (value + 1024L) >> 1;
		for (int i = 0; i < 8; ++i) {
			previous = (previous + divideTicks(value, previous)) >> 1;
		}
		return previous;
	}

	public static int atan2Degrees(int y, int x) {
		boolean negativeY = y < 0;
		boolean negativeX = x < 0;
		// The axis cases return early; this also keeps sum nonzero and each tenths value at most
		// 9, so table indexes stay within 0..99.
		if (y == 0) {
			if (x < 0) {
				return 0;
			}
			return 180;
		}
		if (x == 0) {
			if (y < 0) {
				return 270;
			}
			return 90;
		}
		int absY = Math.abs(y);
		int absX = Math.abs(x);
		int sum = absY + absX;
		// Each ratio is truncated to tenths: y = 1, x = 3 gives sum 4, angleY 2 and angleX 7.
		int angleY = absY * 10 / sum;
		int angleX = absX * 10 / sum;
		// Each sign combination picks a quarter-turn base, and the order of the two tenths in the
		// index swaps from one quadrant to the next.
		if (!negativeY && negativeX) {
			return atanTable[angleY * 10 + angleX];
		}
		if (!negativeY && !negativeX) {
			return 90 + atanTable[angleX * 10 + angleY];
		}
		if (negativeY && !negativeX) {
			return 180 + atanTable[angleY * 10 + angleX];
		}
		if (negativeY && negativeX) {
			return 270 + atanTable[angleX * 10 + angleY];
		}
		return -1;
	}

	public static int lerpColor(int start, int end, int fraction, int total) {
		if (fraction == 0) {
			return start;
		}
		if (fraction == total) {
			return end;
		}
		// Each channel is interpolated separately and masked back into its own byte: 0x505050 to
		// white at 4 of 8 gives 0xA7A7A7.
		int startRed = (start & 0xFF0000);
		int startGreen = (start & 0x00FF00);
		int startBlue = (start & 0x0000FF);
		return startRed + ((((end & 0xFF0000) - startRed) * fraction / total) & 0xFF0000)
				| startGreen + ((((end & 0x00FF00) - startGreen) * fraction / total) & 0x00FF00)
				| startBlue + ((end & 0x0000FF) - startBlue) * fraction / total;
	}

	public static void loadPak() throws Exception {
		if (resourceNames == null) {
			InputStream stream = MainMidlet.instance.getClass().getResourceAsStream("/1.pak");
			DataInputStream input = new DataInputStream(stream);
			// Header: a short data offset and a short entry count, then for each entry a UTF name,
			// an int offset and an int size. The blobs follow back to back and are read in table
			// order.
			int dataOffset = input.readShort();
			resourceNames = new String[input.readShort()];
			int count = resourceNames.length;
			int[] offsets = new int[count];
			int[] sizes = new int[count];
			for (int i = 0; i < count; ++i) {
				resourceNames[i] = input.readUTF();
				offsets[i] = input.readInt() + dataOffset;
				sizes[i] = input.readInt();
			}
			resourceData = new byte[resourceNames.length][];
			for (int i = 0; i < resourceNames.length; ++i) {
				resourceData[i] = new byte[sizes[i]];
				input.readFully(resourceData[i]);
			}
			input.close();
		}
	}

	public static byte[] getResourceBytes(String name) throws Exception {
		// Pak entries take priority; otherwise the jar resource is copied byte by byte into a new
		// array.
		for (int i = 0; i < resourceNames.length; ++i) {
			if (name.equals(resourceNames[i])) {
				return resourceData[i];
			}
		}
		DataInputStream input = new DataInputStream(MainMidlet.instance.getClass().getResourceAsStream("/" + name));
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		int value;
		while ((value = input.read()) != -1) {
			out.write(value);
		}
		input.close();
		return out.toByteArray();
	}

	public static InputStream openResource(String name) throws Exception {
		for (int i = 0; i < resourceNames.length; ++i) {
			if (name.equals(resourceNames[i])) {
				return new ByteArrayInputStream(resourceData[i]);
			}
		}
		// Unlike getResourceBytes, a name missing from the pak returns the jar stream as it is.
		return MainMidlet.instance.getClass().getResourceAsStream("/" + name);
	}
}
