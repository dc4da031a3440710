/*
 * Draws a scrolling 2D background and then a 3D scene through one static MascotCapsule Graphics3D,
 * and holds static environment assets chosen by an environment id. initView must run before render
 * draws anything, and loadScene releases the previous AnimatedModel before building the next one
 * from the stored view size. The figure and texture loaders try a classpath path first, fall back
 * to Scene.getResourceBytes, and return null if both fail. The static matrix helpers use 4096 as
 * 1.0, as identityTransform shows, and degreesToFixed maps a full 360-degree turn to 4096.
 */
import com.mascotcapsule.micro3d.v3.AffineTrans;
import com.mascotcapsule.micro3d.v3.Figure;
import com.mascotcapsule.micro3d.v3.Graphics3D;
import com.mascotcapsule.micro3d.v3.Texture;

import javax.microedition.lcdui.Graphics;

public final class SceneRenderer {
  public AnimatedModel scene;
  /**
   * Static and shared by all instances; each new SceneRenderer replaces it with a fresh
   * Graphics3D.
   */
  public static Graphics3D graphics3d;
  public static int viewWidth;
  public static int viewHeight;
  public boolean ready;
  public static Sprite background;
  public static Texture groundTexture;
  public static Texture groundTexture2;
  public static Figure mainFigure;
  public static Figure secondFigure;
  /**
   * -1 means nothing is loaded; setEnvironment compares against it to skip reloading the same id.
   */
  public static int environment;

  static {
    environment = -1;
  }

  public SceneRenderer() {
    graphics3d = new Graphics3D();
  }

  public final void initView(int width, int height) throws Exception {
    // render returns early until this sets ready, and loadScene reads the size stored here, so
    // this call must come first.
    setViewSize(width, height);
    this.ready = true;
  }

  private static void setViewSize(int width, int height) {
    viewWidth = width;
    viewHeight = height;
  }

  public final void loadScene(int id, byte[] data) throws Exception {
    // The old model is released before the new one is built, so both are never held at once.
    releaseScene();
    this.scene = new AnimatedModel(id, data, viewWidth, viewHeight);
  }

  public final void releaseScene() {
    if (this.scene != null) this.scene.release();
    this.scene = null;
    System.gc();
  }

  public final void render(Graphics graphics) throws Exception {
    if (!this.ready)
      return;
    // The model is updated only while its updated flag is false, so repeated renders do not update
    // it again.
    if (this.scene != null && !this.scene.updated) this.scene.update();

    if (this.scene != null && this.scene.background != null) {
      // The scroll offset is the fractional part of backgroundScroll / 2 times the background
      // height. With backgroundScroll 3.5 and height 200 this is 150, and the second copy at -50
      // fills the gap above.
      int offset = (int)(this.scene.backgroundScroll * 0.5F % 1.0F * this.scene.background.height);
      this.scene.background.draw(graphics, 0, offset);
      this.scene.background.draw(graphics, 0, offset - this.scene.background.height);
    }
    // Bind, draw, flush and release must come in this order for each frame; the background is
    // drawn straight to the 2D Graphics before binding.
    graphics3d.bind(graphics);
    if (this.scene != null) this.scene.draw(graphics3d);
    graphics3d.flush();
    graphics3d.release(graphics);
  }

  public static void releaseGraphics(Graphics graphics) {
    try {
      graphics3d.release(graphics);
    } catch (Exception exception) {}
  }

  public static Figure loadFigure(String name) {
    // A null name yields null; a failure from both the path load and the byte load also yields
    // null rather than an exception.
    if (name == null) return null;
    try {
      try {
        return new Figure("/" + name + ".mbac");
      } catch (Exception exception) {
        return new Figure(Scene.getResourceBytes(name + ".mbac"));
      }
    } catch (Exception exception) {
      return null;
    }
  }

  public static Texture loadTexture(String name, boolean forModel) {
    // The tick runs even when name is null and no texture is loaded.
    Scene.updateTick();
    if (name == null) return null;

    try {
      Texture texture = null;
      try {
        texture = new Texture("/" + name + ".bmp", forModel);
      } catch (Exception exception) {
        texture = new Texture(Scene.getResourceBytes(name + ".bmp"), forModel);
      }
      return texture;
    } catch (Exception exception) {
      return null;
    }
  }

  public static void setEnvironment(int id) {
    // If a load throws, the exception is swallowed, environment already holds the new id, and
    // assets loaded before the failure stay set.
    try {
      if (id == environment)
        return;
      unloadEnvironment();
      environment = id;
      // Id 1 loads only a ground texture; ids outside 0 to 2 leave every asset null after the
      // unload.
      switch (environment) {
        case 0:
          background = new Sprite("e1_bg");
          groundTexture = loadTexture("env1_side", true);
          mainFigure = loadFigure("env1_bridge");
          break;
        case 1:
          groundTexture = loadTexture("env2_bottom", true);
          break;
        case 2:
          background = new Sprite("e3_bg");
          groundTexture = loadTexture("env3_section1", true);
          groundTexture2 = loadTexture("env3_section2", true);
          mainFigure = loadFigure("env3_circle");
          secondFigure = loadFigure("env3_circle2");
          break;
      }
    } catch (Exception exception) {}
  }

  public static void unloadEnvironment() {
    // Textures are disposed before being dropped; the sprite and figures are only set to null.
    environment = -1;
    background = null;
    if (groundTexture != null) groundTexture.dispose();
    groundTexture = null;
    if (groundTexture2 != null) groundTexture2.dispose();
    groundTexture2 = null;
    secondFigure = null;
    mainFigure = null;
  }

  public static final int degreesToFixed(float degrees) {
    // 90 degrees gives 1024 and -90 gives -1024, because Java's % keeps the sign; 360 gives 4096,
    // which % 4096 reduces to 0.
    return (int)(degrees * 4096.0F / 360.0F) % 4096;
  }

  public static final AffineTrans scaleTransform(float scaleX, float scaleY, float scaleZ) {
    // A scale of 1.5 puts 6144 on the diagonal; fractions below 1/4096 truncate to 0.
    return new AffineTrans((int)(scaleX * 4096.0F), 0, 0, 0, 0, (int)(scaleY * 4096.0F), 0, 0, 0, 0, (int)(scaleZ * 4096.0F), 0);
  }

  public static final AffineTrans identityTransform() {
    return new AffineTrans(4096, 0, 0, 0, 0, 4096, 0, 0, 0, 0, 4096, 0);
  }

  public static final void rotate(AffineTrans trans, float angleX, float angleY, float angleZ) {
    // One scratch matrix is reused, and trans is multiplied by the Z, then Y, then X rotations in
    // that order; changing the order changes the result.
    AffineTrans affineTrans = new AffineTrans();
    affineTrans.rotationZ(degreesToFixed(angleZ));
    trans.mul(affineTrans);
    affineTrans.rotationY(degreesToFixed(angleY));
    trans.mul(affineTrans);
    affineTrans.rotationX(degreesToFixed(angleX));
    trans.mul(affineTrans);
  }

  public static final void translate(AffineTrans trans, float x, float y, float z) {
    // The offsets fill the translation column of a 4096 identity matrix and are truncated toward
    // zero, so 2.9 becomes 2.
    trans.mul(new AffineTrans(4096, 0, 0, (int)x, 0, 4096, 0, (int)y, 0, 0, 4096, (int)z));
  }
}
