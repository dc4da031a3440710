/*
 * Stand-in for the phone's Mascot Capsule 3D API, which no registry serves; the renderer is not
 * rebuilt. Only the members that the game calls are here.
 */
package com.mascotcapsule.micro3d.v3;

import javax.microedition.lcdui.Graphics;

/**
 * Draws nothing: the phone's renderer is not rebuilt.
 */
public class Graphics3D {

	public void bind(Graphics graphics) {
	}

	public void release(Graphics graphics) {
	}

	public void flush() {
	}

	public void drawFigure(Figure figure, int x, int y, FigureLayout layout, Effect3D effect) {
	}

	public void renderFigure(Figure figure, int x, int y, FigureLayout layout, Effect3D effect) {
	}

	public void renderPrimitives(Texture texture, int x, int y, FigureLayout layout, Effect3D effect, int command,
			int count, int[] vertices, int[] normals, int[] textureCoords, int[] colors) {
	}
}
