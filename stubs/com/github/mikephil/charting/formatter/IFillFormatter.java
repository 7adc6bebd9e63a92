/*
 * Stand-in for part of the MPAndroidChart library, which no registry here serves:
 * where the fill under a line ends, in data units.
 */
package com.github.mikephil.charting.formatter;

import com.github.mikephil.charting.interfaces.dataprovider.LineDataProvider;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;

public interface IFillFormatter {
	float getFillLinePosition(ILineDataSet dataSet, LineDataProvider dataProvider);
}
