/*
 * Stand-in for the phone's Mascot Capsule 3D API, which no registry serves; the renderer is not
 * rebuilt. Only the members that the game calls are here.
 */
package com.mascotcapsule.micro3d.v3;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Holds the bitmap bytes; nothing is decoded, since nothing is drawn.
 */
public class Texture {

	private byte[] data;
	private boolean forModel;

	public Texture(String name, boolean forModel) throws IOException {
		this(readResource(name), forModel);
	}

	public Texture(byte[] data, boolean forModel) {
		this.data = data;
		this.forModel = forModel;
	}

	public void dispose() {
		data = null;
	}

	/**
	 * Reads a resource by its path from the jar root; a missing one throws.
	 */
	static byte[] readResource(String name) throws IOException {
		InputStream in = Texture.class.getResourceAsStream(name);
		if (in == null) {
			throw new IOException("resource not found: " + name);
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		int count;
		while ((count = in.read(buffer)) != -1) {
			out.write(buffer, 0, count);
		}
		in.close();
		return out.toByteArray();
	}
}
