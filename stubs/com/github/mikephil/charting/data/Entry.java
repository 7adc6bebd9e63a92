/*
 * Stand-in for part of the MPAndroidChart library, which no registry here serves:
 * one point of a data set; the extra data object is not kept.
 */
package com.github.mikephil.charting.data;

public class Entry {
	private final float x;
	private final float y;

	public Entry(float x, float y, Object data) {
		this.x = x;
		this.y = y;
	}

	public float getX() {
		return x;
	}

	public float getY() {
		return y;
	}
}
