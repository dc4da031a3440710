/*
 * Wraps an MIDP Image as a sprite: a whole image, a frame cut from a sheet, or a copy with a
 * drawRegion transform, plus offsets that align sets and every draw adds. Whole untransformed
 * images use drawImage, while regional or transformed sprites use drawRegion with the stored
 * source rectangle. One constructor can lighten a PNG palette in memory before decoding and
 * rewrites the PLTE chunk CRC, since PNG chunks carry a CRC-32 that decoders check.
 */
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Sprite {
  /**
   * Passed to drawRegion; align treats 2 as a left-right mirror and 1 as a top-bottom mirror.
   */
  public int transform = 0;

  private boolean regional = false;

  private int regionX;

  private int regionY;

  private int offsetX;

  private int offsetY;

  public Image image;

  public Sprite(Sprite source, int column, int row, int frameWidth, int frameHeight) {
    this.image = source.image;
    this.width = frameWidth;
    this.height = frameHeight;
    // Frame column 2 of width 32 taken from a source at regionX 0 starts at x 64; offsets stay 0.
    this.regionX = source.regionX + column * frameWidth;
    this.regionY = source.regionY + row * frameHeight;
    this.regional = true;
  }

  // The first flag that is set selects the drawRegion transform.
  public Sprite(Sprite source, int flags) {
    // The source's transform is not copied, so with no flag set the copy draws untransformed.
    this.image = source.image;
    this.width = source.width;
    this.height = source.height;
    this.regionX = source.regionX;
    this.regionY = source.regionY;
    this.offsetX = source.offsetX;
    this.offsetY = source.offsetY;
    this.regional = source.regional;
    if ((flags & 0x1) != 0) {
      this.transform = 2; return;
    }  if ((flags & 0x2) != 0) {
      this.transform = 1; return;
    }  if ((flags & 0x4) != 0) {
      this.transform = 6; return;
    }  if ((flags & 0x8) != 0) {
      this.transform = 3; return;
    }  if ((flags & 0x10) != 0) {
      this.transform = 5;
    }
  }

  public int width;
  public int height;
  public Sprite(String name) throws Exception {
    // Whole-image sprite: the region starts at 0,0 and covers the full image.
    InputStream stream = Scene.openResource(name + ".png");
    this.image = Image.createImage(stream);
    stream.close();
    this.width = this.image.getWidth();
    this.height = this.image.getHeight();
    this.regional = false;
    Scene.updateTick();
  } public final void align(int anchor, int areaWidth, int areaHeight) {
    // Frame sprites keep zero offsets; only whole images are aligned.
    if (this.regional)
      return;
    int flags = anchor & (Graphics.HCENTER | Graphics.LEFT | Graphics.RIGHT);
    int vertical = anchor & (Graphics.VCENTER | Graphics.TOP | Graphics.BOTTOM);
    // Mirrored sprites swap the matching anchor sides.
    if (this.transform == 2) {
      if ((flags & Graphics.LEFT) != 0) { flags = Graphics.RIGHT; }
      else if ((flags & Graphics.RIGHT) != 0) { flags = Graphics.LEFT; }
    } else if (this.transform == 1) {
      if ((vertical & Graphics.TOP) != 0) { vertical = Graphics.BOTTOM; }
      else if ((vertical & Graphics.BOTTOM) != 0) { vertical = Graphics.TOP; }

    }
    // With RIGHT, offsetX is areaWidth - width; with HCENTER, the shift applies after the
    // subtraction, so area 240 and width 100 give 70.
    if (((flags |= vertical) & Graphics.RIGHT) != 0) { this.offsetX = areaWidth - this.width; }
    else if ((flags & Graphics.HCENTER) != 0) { this.offsetX = areaWidth - this.width >> 1; }

    // Vertical anchors work the same way; without any match the earlier offset is kept.
    if ((flags & Graphics.BOTTOM) != 0) { this.offsetY = areaHeight - this.height; }
    else if ((flags & Graphics.VCENTER) != 0) { this.offsetY = areaHeight - this.height >> 1; }

  }

  public final void draw(Graphics graphics, int x, int y) {
    drawAnchored(graphics, x, y, Graphics.TOP | Graphics.LEFT);
  }

  public final void drawAnchored(Graphics graphics, int x, int y, int anchor) {
    // drawRegion is needed whenever a source rectangle or transform applies; drawImage covers only
    // the plain whole image.
    if (this.regional || this.transform != 0) {
      graphics.drawRegion(this.image, this.regionX, this.regionY, this.width, this.height, this.transform, x + this.offsetX, y + this.offsetY, anchor);

      return;
    }
    graphics.drawImage(this.image, x + this.offsetX, y + this.offsetY, anchor);
  }

  public Sprite(String name, int mode) throws Exception {
    byte[] data = Scene.getResourceBytes(name + ".png");
    // The patch runs on a copy, so the array held in data stays unchanged.
    if (mode != 0) {

      byte[] copy = new byte[data.length];

      System.arraycopy(data, 0, copy, 0, data.length);
      patchPng(copy, mode);
      data = copy;
    }
    this.image = Image.createImage(data, 0, data.length);
    this.width = this.image.getWidth();
    this.height = this.image.getHeight();
    Scene.updateTick();
  }

  // Finds the PLTE chunk, lightens its colours when mode is 1 and rewrites the chunk CRC.
  private static void patchPng(byte[] png, int mode) {
    try {
      // 33 is the offset just after the 8-byte signature and the 25-byte IHDR chunk, used when no
      // PLTE is found.
      int chunkStart = 33; int limit = png.length - 3;
      for (int pos = 0; pos < limit; pos++) {
        if (png[pos] == 'P' && png[pos + 1] == 'L' && png[pos + 2] == 'T') {
          chunkStart = pos - 4; break;
        }
      }  int offset = chunkStart;
      // Big-endian chunk length read from the 4 bytes before the type.
      int length = (png[offset] & 0xFF) << 24 | (png[offset + 1] & 0xFF) << 16 | (png[offset + 2] & 0xFF) << 8 | png[offset + 3] & 0xFF;

      // The CRC covers the 4 type bytes and then the data, starting from all ones.
      offset += 4; int crc = -1;
      for (int i = 0; i < 4; i++)
        crc = crc32Update(png[offset + i], crc);
      offset += 4;
      // Each palette entry is 3 bytes of red, green, blue; modes other than 1 leave colours alone
      // but still recompute the CRC.
      for (int pos = offset; pos < offset + length; pos += 3) {
        int red = png[pos] & 0xFF;
        int green = png[pos + 1] & 0xFF, blue = png[pos + 2] & 0xFF;
        if (mode == 1) {
          // Maps 0 to 204 and 255 to 255, squeezing every channel into the light range.
          red = red * 2 / 10 + 204;
          green = green * 2 / 10 + 204;
          blue = blue * 2 / 10 + 204;
          png[pos] = (byte)red; png[pos + 1] = (byte)green; png[pos + 2] = (byte)blue;
        }
        crc = crc32Update(png[pos], crc);
        crc = crc32Update(png[pos + 1], crc);
        crc = crc32Update(png[pos + 2], crc);
      }
      // Inverting the register gives the final CRC, written big-endian just after the chunk data.
      crc = ~crc;
      int crcPos = chunkStart + 8 + length;
      png[crcPos] = (byte)(crc >> 24);
      png[crcPos + 1] = (byte)(crc >> 16);
      png[crcPos + 2] = (byte)(crc >> 8);
      png[crcPos + 3] = (byte)crc; return;
    } catch (Exception exception) {
      exception.printStackTrace();
      return;
    }
  }

  private static int crc32Update(byte value, int crc) {
    // One byte of the reflected CRC-32, eight bit steps with the 0xEDB88320 polynomial.
    crc ^= value & 0xFF;
    for (int i = 0; i < 8; i++)
      crc = ((crc & 0x1) != 0) ? (crc >>> 1 ^ 0xEDB88320) : (crc >>> 1);
    return crc;
  }
}
