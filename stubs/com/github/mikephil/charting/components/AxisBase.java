/*
 * Stand-in for part of the MPAndroidChart library, which no registry here serves:
 * an axis with its grid, its line and the range the chart gives it from its data.
 */
package com.github.mikephil.charting.components;

public abstract class AxisBase extends ComponentBase {
	boolean drawGridLines = true;
	boolean drawAxisLine = true;
	boolean granularityEnabled = false;
	float axisMinimum = 0f;
	float axisMaximum = 0f;

	public void setDrawGridLines(boolean enabled) {
		drawGridLines = enabled;
	}

	public boolean isDrawGridLinesEnabled() {
		return drawGridLines;
	}

	public void setDrawAxisLine(boolean enabled) {
		drawAxisLine = enabled;
	}

	/** With granularity on, the range is widened to whole numbers. */
	public void setGranularityEnabled(boolean enabled) {
		granularityEnabled = enabled;
	}

	public void calculate(float min, float max) {
		if (granularityEnabled) {
			min = (float) Math.floor(min);
			max = (float) Math.ceil(max);
		}
		if (max <= min) {
			max = min + 1f;
		}
		axisMinimum = min;
		axisMaximum = max;
	}

	public float getAxisMinimum() {
		return axisMinimum;
	}

	public float getAxisMaximum() {
		return axisMaximum;
	}
}
