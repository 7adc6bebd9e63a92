/*
 * Stand-in for part of the MPAndroidChart library, which no registry here serves:
 * a line's entries and how it is drawn. The stand-in draws no legend, value texts, icons or
 * highlight, so the settings for those are taken and not used.
 */
package com.github.mikephil.charting.data;

import android.graphics.DashPathEffect;
import android.graphics.drawable.Drawable;

import com.github.mikephil.charting.formatter.IFillFormatter;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps a line's entries and draw settings for the chart; the last seven setters keep nothing,
 * unlike MPAndroidChart's.
 */
public class LineDataSet implements ILineDataSet {
	private final List<Entry> entries;
	private int color = 0xFF8CEAFF;
	private int circleColor = 0xFF8CEAFF;
	private float lineWidth = 1f;
	private float circleRadius = 4f;
	private DashPathEffect dash = null;
	private boolean drawFilled = false;
	private IFillFormatter fillFormatter = null;
	private Drawable fillDrawable = null;

	/**
	 * Drops the label and copies the list, where MPAndroidChart keeps both and takes a null list
	 * as empty.
	 */
	public LineDataSet(List<Entry> entries, String label) {
		this.entries = new ArrayList<>(entries);
	}

	@Override
	public List<Entry> getEntries() {
		return entries;
	}

	public void setColor(int color) {
		this.color = color;
	}

	@Override
	public int getColor() {
		return color;
	}

	public void setCircleColor(int color) {
		circleColor = color;
	}

	@Override
	public int getCircleColor() {
		return circleColor;
	}

	public void setLineWidth(float width) {
		lineWidth = width;
	}

	@Override
	public float getLineWidth() {
		return lineWidth;
	}

	public void setCircleRadius(float radius) {
		circleRadius = radius;
	}

	@Override
	public float getCircleRadius() {
		return circleRadius;
	}

	public void enableDashedLine(float lineLength, float spaceLength, float phase) {
		dash = new DashPathEffect(new float[]{lineLength, spaceLength}, phase);
	}

	@Override
	public DashPathEffect getDashPathEffect() {
		return dash;
	}

	public void setDrawFilled(boolean filled) {
		drawFilled = filled;
	}

	@Override
	public boolean isDrawFilledEnabled() {
		return drawFilled;
	}

	public void setFillFormatter(IFillFormatter formatter) {
		fillFormatter = formatter;
	}

	@Override
	public IFillFormatter getFillFormatter() {
		return fillFormatter;
	}

	public void setFillDrawable(Drawable drawable) {
		fillDrawable = drawable;
	}

	@Override
	public Drawable getFillDrawable() {
		return fillDrawable;
	}

	public void setDrawIcons(boolean enabled) {
	}

	public void setDrawCircleHole(boolean enabled) {
	}

	public void setFormLineWidth(float width) {
	}

	public void setFormLineDashEffect(DashPathEffect effect) {
	}

	public void setFormSize(float size) {
	}

	public void setValueTextSize(float size) {
	}

	public void enableDashedHighlightLine(float lineLength, float spaceLength, float phase) {
	}
}
