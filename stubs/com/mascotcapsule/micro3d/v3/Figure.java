/*
 * Stand-in for the phone's Mascot Capsule 3D API, which no registry serves; the renderer is not
 * rebuilt. Only the members that the game calls are here.
 */
package com.mascotcapsule.micro3d.v3;

import java.io.IOException;

/**
 * Holds the model bytes, its texture and its pose; nothing is decoded, since nothing is drawn.
 */
public class Figure {

	private byte[] data;
	private Texture texture;
	private ActionTable action;
	private int actionIndex;
	private int frame;

	public Figure(String name) throws IOException {
		this(Texture.readResource(name));
	}

	public Figure(byte[] data) {
		this.data = data;
	}

	public void setTexture(Texture texture) {
		this.texture = texture;
	}

	public void setPosture(ActionTable action, int actionIndex, int frame) {
		this.action = action;
		this.actionIndex = actionIndex;
		this.frame = frame;
	}
}
