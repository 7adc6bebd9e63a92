/*
 * Stand-in for part of the MPAndroidChart library, which no registry here serves:
 * what the chart reads of a line data set to draw it.
 */
package com.github.mikephil.charting.interfaces.datasets;

import android.graphics.DashPathEffect;
import android.graphics.drawable.Drawable;

import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.formatter.IFillFormatter;

import java.util.List;

public interface ILineDataSet {
	List<Entry> getEntries();

	int getColor();

	float getLineWidth();

	DashPathEffect getDashPathEffect();

	int getCircleColor();

	float getCircleRadius();

	boolean isDrawFilledEnabled();

	IFillFormatter getFillFormatter();

	Drawable getFillDrawable();
}
