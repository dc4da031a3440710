/*
 * Stand-in for the phone's Mascot Capsule 3D API, which no registry serves; the renderer is not
 * rebuilt. Only the members that the game calls are here.
 */
package com.mascotcapsule.micro3d.v3;

/**
 * A 3x4 matrix in fixed point: 4096 is 1.0 in the rotation and scale part, the fourth column is a
 * translation in whole units, and angles take 4096 for a full turn.
 */
public class AffineTrans {

	private int m00, m01, m02, m03;
	private int m10, m11, m12, m13;
	private int m20, m21, m22, m23;

	/**
	 * All zero; setIdentity or a rotation gives it a value.
	 */
	public AffineTrans() {
	}

	public AffineTrans(AffineTrans source) {
		set(source.m00, source.m01, source.m02, source.m03, source.m10, source.m11, source.m12, source.m13,
				source.m20, source.m21, source.m22, source.m23);
	}

	public AffineTrans(int m00, int m01, int m02, int m03, int m10, int m11, int m12, int m13, int m20,
			int m21, int m22, int m23) {
		set(m00, m01, m02, m03, m10, m11, m12, m13, m20, m21, m22, m23);
	}

	private void set(int m00, int m01, int m02, int m03, int m10, int m11, int m12, int m13, int m20, int m21,
			int m22, int m23) {
		this.m00 = m00; this.m01 = m01; this.m02 = m02; this.m03 = m03;
		this.m10 = m10; this.m11 = m11; this.m12 = m12; this.m13 = m13;
		this.m20 = m20; this.m21 = m21; this.m22 = m22; this.m23 = m23;
	}

	public void setIdentity() {
		set(4096, 0, 0, 0, 0, 4096, 0, 0, 0, 0, 4096, 0);
	}

	/**
	 * this = this * other: other is applied first, then this.
	 */
	public void mul(AffineTrans o) {
		set(dot(m00, m01, m02, o.m00, o.m10, o.m20), dot(m00, m01, m02, o.m01, o.m11, o.m21),
				dot(m00, m01, m02, o.m02, o.m12, o.m22), dot(m00, m01, m02, o.m03, o.m13, o.m23) + m03,
				dot(m10, m11, m12, o.m00, o.m10, o.m20), dot(m10, m11, m12, o.m01, o.m11, o.m21),
				dot(m10, m11, m12, o.m02, o.m12, o.m22), dot(m10, m11, m12, o.m03, o.m13, o.m23) + m13,
				dot(m20, m21, m22, o.m00, o.m10, o.m20), dot(m20, m21, m22, o.m01, o.m11, o.m21),
				dot(m20, m21, m22, o.m02, o.m12, o.m22), dot(m20, m21, m22, o.m03, o.m13, o.m23) + m23);
	}

	public void multiply(AffineTrans other) {
		mul(other);
	}

	private static int dot(int a0, int a1, int a2, int b0, int b1, int b2) {
		return (int) (((long) a0 * b0 + (long) a1 * b1 + (long) a2 * b2) >> 12);
	}

	public Vector3D transform(Vector3D v) {
		return new Vector3D(dot(m00, m01, m02, v.x, v.y, v.z) + m03, dot(m10, m11, m12, v.x, v.y, v.z) + m13,
				dot(m20, m21, m22, v.x, v.y, v.z) + m23);
	}

	public void rotationX(int angle) {
		setIdentity();
		int c = cos(angle), s = sin(angle);
		m11 = c; m12 = -s;
		m21 = s; m22 = c;
	}

	public void rotationY(int angle) {
		setIdentity();
		setRotationY(angle);
	}

	public void rotationZ(int angle) {
		setIdentity();
		int c = cos(angle), s = sin(angle);
		m00 = c; m01 = -s;
		m10 = s; m11 = c;
	}

	/**
	 * Sets the rotation part to a turn about y and keeps the translation.
	 */
	public void setRotationY(int angle) {
		int c = cos(angle), s = sin(angle);
		m00 = c; m01 = 0; m02 = s;
		m10 = 0; m11 = 4096; m12 = 0;
		m20 = -s; m21 = 0; m22 = c;
	}

	private static int sin(int angle) {
		return (int) Math.round(Math.sin(angle * Math.PI / 2048.0) * 4096.0);
	}

	private static int cos(int angle) {
		return (int) Math.round(Math.cos(angle * Math.PI / 2048.0) * 4096.0);
	}

	/**
	 * A view matrix for a camera at position looking along look: the camera's right, up and back
	 * axes become the rows, and the position moves to the origin.
	 */
	public void lookAt(Vector3D position, Vector3D look, Vector3D up) {
		double[] back = normalize(-look.x, -look.y, -look.z);
		double[] right = normalize(up.y * back[2] - up.z * back[1], up.z * back[0] - up.x * back[2],
				up.x * back[1] - up.y * back[0]);
		double[] top = {back[1] * right[2] - back[2] * right[1], back[2] * right[0] - back[0] * right[2],
				back[0] * right[1] - back[1] * right[0]};
		double[][] rows = {right, top, back};
		int[] m = new int[12];
		for (int row = 0; row < 3; row++) {
			double[] axis = rows[row];
			for (int col = 0; col < 3; col++) {
				m[row * 4 + col] = (int) Math.round(axis[col] * 4096.0);
			}
			m[row * 4 + 3] = (int) -Math.round(axis[0] * position.x + axis[1] * position.y + axis[2] * position.z);
		}
		set(m[0], m[1], m[2], m[3], m[4], m[5], m[6], m[7], m[8], m[9], m[10], m[11]);
	}

	private static double[] normalize(double x, double y, double z) {
		double length = Math.sqrt(x * x + y * y + z * z);
		return new double[] {x / length, y / length, z / length};
	}
}
