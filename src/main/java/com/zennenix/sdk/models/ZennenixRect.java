/*
 * Four floats x, y, w, h with no setters, held as a ZennenixAction's frame and Serializable along
 * with it.
 */
package com.zennenix.sdk.models;

import java.io.Serializable;

public class ZennenixRect implements Serializable {
	private float x;
	private float y;
	private float w;
	private float h;

	public float getX() {
		return x;
	}

	public float getY() {
		return y;
	}

	public float getW() {
		return w;
	}

	public float getH() {
		return h;
	}
}
