/*
 * Loads a scene from a byte array and animates and draws it with the MascotCapsule Micro3D API.
 * The constructor reads a kind byte first, then one of three data blocks: an item block for kind
 * 0, a segment block for kind 1, or a particle block for kind 2. After that block come the frame
 * count and eight camera curves. update advances the frame and time, rebuilds the shared
 * worldTransform and layout from the curves, and steps the kind's own state. draw then renders
 * through that same worldTransform and layout. Both methods do nothing until the constructor has
 * finished or after release.
 */
import com.mascotcapsule.micro3d.v3.AffineTrans;
import com.mascotcapsule.micro3d.v3.Effect3D;
import com.mascotcapsule.micro3d.v3.Figure;
import com.mascotcapsule.micro3d.v3.FigureLayout;
import com.mascotcapsule.micro3d.v3.Graphics3D;
import com.mascotcapsule.micro3d.v3.Light;
import com.mascotcapsule.micro3d.v3.Texture;
import com.mascotcapsule.micro3d.v3.Vector3D;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

public final class AnimatedModel {
	/**
	 * Chooses both the data block read and the update and draw paths; 0 is items, 1 is segments
	 * and 2 is particles.
	 */
	public byte kind;
	public int modelType;
	public int frameCount;
	/**
	 * Starts at 0 and becomes 1 on the first update; it is the key for every camera and speed
	 * curve.
	 */
	public int frame;
	public int particleCount;
	public int particleSeed;
	public int spacing;
	public int startValue;
	public int maxParticleIndex;
	/**
	 * Counts updates and is never reset, unlike frame; it is the key for timeScaleTrack.
	 */
	public long tick;
	/**
	 * Used as the near plane of the perspective; the particle reader raises it to 200.
	 */
	public int scale = 100;
	public int farClip = 10000;
	public float time;
	public float distance;
	public float minSpin;
	public float maxSpin;
	public float hiddenChance;
	public float secondaryChance;
	public boolean initialized;
	public boolean updated;
	public Curve fovTrack;
	public Curve yawTrack;
	public Curve pitchTrack;
	public Curve rollTrack;
	public Curve eyeXTrack;
	public Curve eyeYTrack;
	public Curve eyeZTrack;
	public Curve speedTrack;
	public Curve timeScaleTrack;
	public FigureLayout layout = new FigureLayout();
	public AffineTrans worldTransform = SceneRenderer.identityTransform();
	public StageData segmentSet;
	public LevelData itemSet;
	public Particle[] particles;
	public int viewWidth;
	public int viewHeight;
	public Effect3D effect;
	public Figure figure;
	public Figure secondaryFigure;
	public Texture texture;
	public Texture secondaryTexture;
	/**
	 * Added to the eye Z curve's value each frame.
	 */
	public float eyeZOffset;
	public Sprite background;
	private int layerCount;
	private Curve[] layerTracks;
	private AffineTrans[] layerTransforms;
	public float backgroundScroll;
	public static final int[] defaultIndices = new int[] { 0 };
	private static final Effect3D modelEffect = new Effect3D();
	private static final Vector3D modelEyePosition = new Vector3D(0, 0, 0);
	private static final Vector3D modelLookTarget = new Vector3D(0, 0, -2048);
	private static final Vector3D modelUpVector = new Vector3D(0, 4096, 0);

	/**
	 * Steps the frame, the accumulated time and the distance, then the camera and any
	 * kind-specific state. Example with frameCount 5 and a modelType other than 9 or 10: frame
	 * runs 1, 2, 3, 4, then each later call hits 5 and is put back to 4, so it holds on the last
	 * frame. With modelType 9 or 10 it goes back to 1 and time restarts at 0.
	 */
	public final void update() {
		if (!initialized) {
			return;
		}
		updated = true;
		frame++;
		tick++;
		if (frame == frameCount) {
			frame = 1;
			boolean looping = modelType == 9 || modelType == 10;
			if (looping) {
				time = 0.0F;
			}
			// For kinds outside 0 to 2 nothing clamps the frame, so it wraps to 1 even when not
			// looping.
			if ((kind == 2 || kind == 1 || kind == 0) && !looping) {
				frame = frameCount - 1;
			}
		}
		// Speed is read after the wrap, so time and distance grow by the value for the frame just
		// set.
		float speed = speedTrack.evaluate(frame);
		time += speed;
		distance += speed;
		updateCamera();
		switch (kind) {
			case 0:
				updateBackgroundScroll();
				return;
			case 2:
				updateParticles();
				break;
		}
	}

	/**
	 * Rebuilds worldTransform from scratch each frame, so nothing accumulates between calls. Only
	 * the default kind takes its field of view from fovTrack; kinds 1 and 2 use fixed angles.
	 */
	private void updateCamera() {
		float currentFrame = frame;
		FigureLayout cameraLayout;
		int nearPlane;
		int far;
		float fovDegrees;
		if (kind == 2) {
			cameraLayout = layout;
			nearPlane = scale;
			far = farClip;
			fovDegrees = 30.0F;
		} else if (kind == 1) {
			cameraLayout = layout;
			nearPlane = scale;
			far = farClip;
			fovDegrees = 35.0F;
		} else {
			cameraLayout = layout;
			nearPlane = scale;
			far = farClip;
			fovDegrees = fovTrack.evaluate(currentFrame);
		}
		cameraLayout.setPerspective(nearPlane, far, SceneRenderer.degreesToFixed(fovDegrees));
		layout.setCenter(viewWidth >> 1, viewHeight >> 1);
		worldTransform.setIdentity();
		Vector3D eye = new Vector3D((int) eyeXTrack.evaluate(currentFrame), (int) eyeYTrack.evaluate(currentFrame),
				(int) (eyeZTrack.evaluate(currentFrame) + eyeZOffset));
		Vector3D center = new Vector3D(0, 0, -4096);
		Vector3D up = new Vector3D(0, 4096, 0);
		AffineTrans view = new AffineTrans();
		view.setIdentity();
		view.lookAt(eye, center, up);
		// Yaw is negated, and the rotation goes in first, with the look-at view multiplied on
		// after it.
		SceneRenderer.rotate(worldTransform, -yawTrack.evaluate(currentFrame), pitchTrack.evaluate(currentFrame),
				rollTrack.evaluate(currentFrame));
		worldTransform.mul(view);
	}

	private void updateBackgroundScroll() {
		backgroundScroll = time * 0.0002F;
	}

	private void updateParticles() {
		int index;
		// Shift the particle window forward once the scroll passes the next slot
		if ((index = (int) ((time + 202.0F) / spacing)) > maxParticleIndex) {
			maxParticleIndex = index;
			int i;
			// Drops the oldest particle by moving each slot down one, which frees the last slot.
			// Example: spacing 150 at time 0 gives index (0+202)/150 = 1, above the starting 0, so
			// the first update already shifts.
			for (i = 1; i < particleCount; i++) {
				particles[i - 1] = particles[i];
			}
			// With base index, the new particle goes into slot particleCount - 1 and gets id index
			// + particleCount - 1.
			spawnParticle(index, index + particleCount - 1);
		}
		int i;
		for (i = 0; i < particleCount; i++) {
			particles[i].update();
		}
		// Uses tick, not frame, so this scroll factor keeps changing after the frame clamps or
		// loops.
		backgroundScroll = (time * 5.0E-5F) * timeScaleTrack.evaluate(tick);
	}

	public final void draw(Graphics3D graphics3D) {
		if (!initialized) {
			return;
		}
		// Makes sure worldTransform and layout exist before the first draw; later draws use
		// whatever the last update left.
		if (!updated) {
			update();
		}
		switch (kind) {
			case 0:
				drawItems(graphics3D);
				return;
			case 1:
				drawSegments(graphics3D);
				return;
			case 2:
				drawParticles(graphics3D);
				break;
		}
	}

	private void drawParticles(Graphics3D graphics3D) {
		AffineTrans rotation = new AffineTrans();
		rotation.rotationX(SceneRenderer.degreesToFixed(40.0F));
		rotation.mul(worldTransform);
		// The light direction is rotated 40 degrees about X and then carried through the current
		// world transform, so it turns with the camera.
		Vector3D lightDir = rotation.transform(new Vector3D(0, -1000, -4096));
		Light light = new Light(lightDir, 2000, 2600);
		effect.setLight(light);
		for (int i = 0; i < particleCount; i++) {
			particles[i].render(graphics3D, figure, secondaryFigure, time, layout, worldTransform, effect);
		}
	}

	private void drawSegments(Graphics3D graphics3D) {
		AffineTrans rotation = new AffineTrans();
		rotation.rotationX(SceneRenderer.degreesToFixed(40.0F));
		rotation.mul(worldTransform);
		Vector3D lightDir = rotation.transform(new Vector3D(0, -1000, -4096));
		Light light = new Light(lightDir, 1000, 3500);
		effect.setLight(light);
		CubeMesh segment;
		int segmentHeight;
		// A full cycle of the track is the height of segment 0 times the number of sections;
		// distance wraps within it.
		int span = (segmentHeight = (int) (segment = segmentAt(0)).height) * segmentSet.sectionCount;
		int offset;
		float fractional;
		// Example: height 100, 5 sections, distance 1230 gives offset 230, fractional 2.3 and base
		// 2.
		int base = (int) (fractional = (float) (offset = (int) distance % span) / segmentHeight);
		AffineTrans scrollTrans;
		// Continuing the example, the start is -400 - 0.3*100 = -430. Each segment then moves the
		// transform up by its own height.
		SceneRenderer.translate(scrollTrans = new AffineTrans(worldTransform), 0.0F,
				-4.0F * segment.height - (fractional - base) * segment.height, 0.0F);
		int i;
		for (i = 1; i < 10; i++) {
			CubeMesh seg = segmentAt(i + base);
			SceneRenderer.translate(scrollTrans, 0.0F, seg.height, 0.0F);
			// Slot 1 only advances the transform; slots 2 to 9 are drawn, so eight segments are
			// drawn from base+2 on.
			if (i >= 2) {
				layout.setAffineTrans(scrollTrans);
				seg.render(graphics3D, layout, effect);
			}
		}
	}

	private void drawItems(Graphics3D graphics3D) {
		Effect3D itemEffect;
		Light light;
		// For modelType 2 the light is set up as for particles; otherwise the raw direction goes
		// only through worldTransform, with equal intensities.
		if (modelType == 2) {
			AffineTrans rotation = new AffineTrans();
			rotation.rotationX(SceneRenderer.degreesToFixed(40.0F));
			rotation.mul(worldTransform);
			Vector3D lightDir = rotation.transform(new Vector3D(0, -1000, -4096));
			Light light1 = new Light(lightDir, 2000, 2600);
			itemEffect = effect;
			light = light1;
		} else {
			Vector3D lightDir = new Vector3D(0, -1000, -4096);
			Vector3D lightPos = worldTransform.transform(lightDir);
			Light light1 = new Light(lightPos, 2000, 2000);
			itemEffect = effect;
			light = light1;
		}
		itemEffect.setLight(light);
		// Layers are drawn before the items, with the effect that already has this light.
		drawLayers(graphics3D);
		PrismMesh item;
		int itemHeight;
		int span = (itemHeight = (int) (item = itemAt(0)).height) * itemSet.sectorCount;
		int offset;
		float fractional;
		int base = (int) (fractional = (float) (offset = (int) distance % span) / itemHeight);
		AffineTrans itemTrans;
		SceneRenderer.translate(itemTrans = new AffineTrans(worldTransform), 0.0F,
				-4.0F * item.height - (fractional - base) * item.height, 0.0F);
		int i;
		// Uses the same scroll scheme as the segments, but over eleven slots, and only slots 3 to
		// 11 are drawn.
		for (i = 1; i < 12; i++) {
			PrismMesh item1 = itemAt(i + base);
			SceneRenderer.translate(itemTrans, 0.0F, item1.height, 0.0F);
			if (i > 2) {
				layout.setAffineTrans(itemTrans);
				item1.render(graphics3D, layout, effect);
			}
		}
	}

	private void drawLayers(Graphics3D graphics3D) {
		if (layerCount == 0) {
			return;
		}
		AffineTrans trans;
		// Every layer moves down by the full time value, with no wrap, and is drawn with the
		// shared main figure.
		SceneRenderer.translate(trans = new AffineTrans(worldTransform), 0.0F, -time, 0.0F);
		int i;
		for (i = 0; i < layerCount; i++) {
			AffineTrans layerTrans = new AffineTrans(trans);
			layerTrans.multiply(layerTransforms[i]);
			layout.setAffineTrans(layerTrans);
			graphics3D.drawFigure(figure, 0, 0, layout, effect);
		}
	}

	// Index wraps around the section list
	private PrismMesh itemAt(int index) {
		// Needs a positive sectorCount, since the recursion subtracts it until the index fits.
		LevelData items = itemSet;
		if (index < items.sectorCount) {
			return items.sectors[index];
		}
		return itemAt(index - items.sectorCount);
	}

	// Index wraps around the section list
	private CubeMesh segmentAt(int index) {
		// Needs a positive sectionCount for the same reason.
		StageData segments = segmentSet;
		if (index < segments.sectionCount) {
			return segments.sections[index];
		}
		return segmentAt(index - segments.sectionCount);
	}

	public boolean particlesHidden = false;

	/**
	 * The particle's id is index, and the slot it fills is index - base.
	 */
	private void spawnParticle(int base, int index) {
		particles[index - base] = new Particle(index, particleSeed, minSpin, maxSpin, hiddenChance, spacing, secondaryChance, particlesHidden);
	}

	/**
	 * Calls the garbage collector before and after parsing. A kind byte outside 0 to 2 reads no
	 * block, so the camera tracks are then read straight after it.
	 */
	public AnimatedModel(int modelType, byte[] data, int viewWidth, int viewHeight) throws Exception {
		System.gc();
		this.viewWidth = viewWidth;
		this.viewHeight = viewHeight;
		DataInputStream stream = new DataInputStream(new ByteArrayInputStream(data));
		this.modelType = modelType;
		kind = stream.readByte();
		switch (kind) {
			case 0:
				readItemModel(stream);
				break;
			case 1:
				readAttachedModel(stream);
				break;
			case 2:
				readFigureModel(stream);
				break;
			default:
				break;
		}
		readTracks(stream);
		System.gc();
		initialized = true;
	}
	/**
	 * These eight curves always come last in the stream, in this fixed order, after the
	 * kind-specific block.
	 */
	private void readTracks(DataInputStream stream) throws Exception {
		frameCount = stream.readInt();
		fovTrack = new Curve(stream);
		yawTrack = new Curve(stream);
		pitchTrack = new Curve(stream);
		rollTrack = new Curve(stream);
		eyeXTrack = new Curve(stream);
		eyeYTrack = new Curve(stream);
		eyeZTrack = new Curve(stream);
		speedTrack = new Curve(stream);
	}
	/**
	 * Sets the environment to 2 before taking the shared background, figures and textures from
	 * SceneRenderer, and then puts each texture on its figure. The stream order is header, four
	 * values, count, chance, one ignored int.
	 */
	private void readFigureModel(DataInputStream stream) throws Exception {
		SceneRenderer.setEnvironment(2);
		readFigureHeader(stream, true);
		particleSeed = stream.readInt();
		startValue = stream.readInt();
		minSpin = stream.readFloat();
		maxSpin = stream.readFloat();
		hiddenChance = stream.readFloat();
		particleCount = stream.readInt();
		secondaryChance = stream.readFloat();
		background = SceneRenderer.background;
		texture = SceneRenderer.groundTexture;
		secondaryTexture = SceneRenderer.groundTexture2;
		figure = SceneRenderer.mainFigure;
		secondaryFigure = SceneRenderer.secondFigure;
		figure.setTexture(texture);
		secondaryFigure.setTexture(secondaryTexture);
		stream.readInt();
		// Example: startValue 49 gives 150 units of time between particle slots.
		spacing = startValue + 101;
		particles = new Particle[particleCount];
		int i;
		for (i = 0; i < particleCount; i++) {
			// Particles start with ids 0 through particleCount - 1 in matching slots.
			spawnParticle(0, i);
		}
		effect = new Effect3D();
		effect.setSemiTransparentEnabled(false);
		scale = 200;
	}
	/**
	 * Skips four ints and two floats. Only kind 2 asks for the time scale curve.
	 */
	private void readFigureHeader(DataInputStream stream, boolean withTimeScale) throws Exception {
		stream.readInt();
		stream.readInt();
		stream.readInt();
		stream.readInt();
		stream.readFloat();
		stream.readFloat();
		if (withTimeScale) {
			// Only kind 2 reads this curve, and only kind 2 evaluates it in updateParticles.
			timeScaleTrack = new Curve(stream);
		}
	}
	/**
	 * The segment data is read by StageData straight from the stream, and the ground texture is
	 * set on it afterwards.
	 */
	private void readAttachedModel(DataInputStream stream) throws Exception {
		SceneRenderer.setEnvironment(1);
		texture = SceneRenderer.groundTexture;
		segmentSet = new StageData(stream);
		segmentSet.texture = texture;
		effect = new Effect3D();
		effect.setSemiTransparentEnabled(false);
	}
	private void readItemModel(DataInputStream stream) throws Exception {
		SceneRenderer.setEnvironment(0);
		background = SceneRenderer.background;
		texture = SceneRenderer.groundTexture;
		// Reads in stream order: a header with no time scale curve, then the layers, then the
		// LevelData sectors.
		readFigureHeader(stream, false);
		readLayers(stream);
		figure = SceneRenderer.mainFigure;
		figure.setTexture(texture);
		itemSet = new LevelData(stream);
		itemSet.texture = texture;
		effect = new Effect3D();
		effect.setSemiTransparentEnabled(false);
	}
	private void readLayers(DataInputStream stream) throws Exception {
		layerCount = stream.readInt();
		if (layerCount > 0) {
			layerTracks = new Curve[layerCount];
			layerTransforms = new AffineTrans[layerCount];
			int i;
			for (i = 0; i < layerCount; i++) {
				readLayer(stream, i);
			}
		}
	}

	/**
	 * Each layer's record is nine floats for position, angles and size, then two ignored ints, a
	 * flag byte, an optional three-float scale when the flag is 1, and finally a curve.
	 */
	private void readLayer(DataInputStream stream, int index) throws Exception {
		float x = stream.readFloat();
		float y = stream.readFloat();
		float z = stream.readFloat();
		// 90 degrees is taken off the stored yaw.
		float yaw = stream.readFloat() - 90.0F;
		float pitch = stream.readFloat();
		float roll = stream.readFloat();
		float sizeX = stream.readFloat();
		float sizeY = stream.readFloat();
		float sizeZ = stream.readFloat();
		// The scale transform comes first; the position is divided by the matching size, so x 300
		// with sizeX 2 becomes 150.
		AffineTrans trans;
		SceneRenderer.translate(trans = SceneRenderer.scaleTransform(sizeX, sizeY, sizeZ), x / sizeX, y / sizeY,
				z / sizeZ);
		SceneRenderer.rotate(trans, yaw, pitch, roll);
		stream.readInt();
		stream.readInt();
		if (stream.readByte() == 1) {
			trans.multiply(SceneRenderer.scaleTransform(stream.readFloat(), stream.readFloat(), stream.readFloat()));
		}
		layerTransforms[index] = trans;
		layerTracks[index] = new Curve(stream);
	}

	/**
	 * Clearing initialized turns later update and draw calls into no-ops, and a second release
	 * returns at once.
	 */
	public final void release() {
		if (!initialized) {
			return;
		}
		initialized = false;
		timeScaleTrack = null;
		speedTrack = null;
		eyeZTrack = null;
		eyeYTrack = null;
		eyeXTrack = null;
		rollTrack = null;
		pitchTrack = null;
		yawTrack = null;
		fovTrack = null;
		effect = null;
		itemSet = null;
		segmentSet = null;
		particles = null;
		secondaryFigure = null;
		figure = null;
		background = null;
		secondaryTexture = null;
		texture = null;
	}

	/**
	 * Reads count floats in order; a count of 0 gives an empty array and reads nothing, and a
	 * negative count makes the array creation throw.
	 */
	public static final float[] readFloats(DataInputStream stream, int count) throws Exception {
		float[] values = new float[count];
		int i;
		for (i = 0; i < count; i++) {
			values[i] = stream.readFloat();
		}
		return values;
	}

	public static final boolean[] readBooleans(DataInputStream stream, int count) throws Exception {
		boolean[] values = new boolean[count];
		int i;
		for (i = 0; i < count; i++) {
			values[i] = stream.readBoolean();
		}
		return values;
	}

	public static final byte[] readBytes(DataInputStream stream, int count) throws Exception {
		byte[] values = new byte[count];
		int i;
		for (i = 0; i < count; i++) {
			values[i] = stream.readByte();
		}
		return values;
	}
}
