/*
 * Stand-in for the phone's Mascot Capsule 3D API, which no registry serves; the renderer is not
 * rebuilt. Only the members that the game calls are here.
 */
package com.mascotcapsule.micro3d.v3;

import java.io.IOException;

/**
 * The stand-in reads its own plain layout, not the phone's: one big-endian int a action, giving
 * that action's frame count.
 */
public class ActionTable {

	private int[] frameCounts;

	public ActionTable(String name) throws IOException {
		this(Texture.readResource(name));
	}

	public ActionTable(byte[] data) {
		frameCounts = new int[data.length / 4];
		for (int i = 0; i < frameCounts.length; i++) {
			frameCounts[i] = (data[i * 4] & 0xFF) << 24 | (data[i * 4 + 1] & 0xFF) << 16
					| (data[i * 4 + 2] & 0xFF) << 8 | data[i * 4 + 3] & 0xFF;
		}
	}

	public int getNumFrames(int action) {
		return frameCounts[action];
	}
}
