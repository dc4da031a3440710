/*
 * Stand-in for the phone's Mascot Capsule 3D API, which no registry serves; the renderer is not
 * rebuilt. Only the members that the game calls are here.
 */
package com.mascotcapsule.micro3d.v3;

public class FigureLayout {

	private int near;
	private int far;
	private int angle;
	private int centerX;
	private int centerY;
	private AffineTrans trans;

	public void setPerspective(int near, int far, int angle) {
		this.near = near;
		this.far = far;
		this.angle = angle;
	}

	public void setCenter(int x, int y) {
		centerX = x;
		centerY = y;
	}

	public void setAffineTrans(AffineTrans trans) {
		this.trans = trans;
	}
}
