/*
 * Stand-in for part of the MPAndroidChart library, which no registry here serves:
 * what every chart part has, whether it shows and its text.
 */
package com.github.mikephil.charting.components;

public abstract class ComponentBase {
	boolean enabled = true;
	float textSize = 10f;
	int textColor = 0xFF000000;

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	public void setTextSize(float size) {
		textSize = size;
	}

	public float getTextSize() {
		return textSize;
	}

	public void setTextColor(int color) {
		textColor = color;
	}

	public int getTextColor() {
		return textColor;
	}
}
