/*
 * Stand-in for the SpeedView library's Section, which no registry here serves: one coloured band
 * of the gauge, from start to end as fractions of the dial, drawn width pixels wide.
 */
package com.github.anastr.speedviewlib.components;

public class Section {
	final float start;
	final float end;
	final int color;
	final float width;

	public Section(float start, float end, int color, float width) {
		this.start = start;
		this.end = end;
		this.color = color;
		this.width = width;
	}

	public float getStart() {
		return start;
	}

	public float getEnd() {
		return end;
	}

	public int getColor() {
		return color;
	}

	public float getWidth() {
		return width;
	}
}
