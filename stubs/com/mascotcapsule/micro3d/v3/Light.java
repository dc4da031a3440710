/*
 * Stand-in for the phone's Mascot Capsule 3D API, which no registry serves; the renderer is not
 * rebuilt. Only the members that the game calls are here.
 */
package com.mascotcapsule.micro3d.v3;

public class Light {

	private Vector3D direction;
	private int directionalIntensity;
	private int ambientIntensity;

	public Light() {
	}

	public Light(Vector3D direction, int directionalIntensity, int ambientIntensity) {
		this.direction = direction;
		this.directionalIntensity = directionalIntensity;
		this.ambientIntensity = ambientIntensity;
	}

	public void setAmbientIntensity(int intensity) {
		ambientIntensity = intensity;
	}
}
