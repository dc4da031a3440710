/*
 * Stand-in for the phone's Mascot Capsule 3D API, which no registry serves; the renderer is not
 * rebuilt. Only the members that the game calls are here.
 */
package com.mascotcapsule.micro3d.v3;

public class Effect3D {

	private Light light;
	private boolean semiTransparent = true;

	public void setLight(Light light) {
		this.light = light;
	}

	public void setSemiTransparentEnabled(boolean enabled) {
		semiTransparent = enabled;
	}
}
