/*
 * Stand-in for part of the MPAndroidChart library, which no registry here serves:
 * a view that plots each data set's entries as a line, filled down to where its fill formatter
 * says, with the left axis's range and grid. It does not zoom or scroll, so the touch settings
 * are taken and not used.
 */
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;

import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.interfaces.dataprovider.LineDataProvider;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;

public class LineChart extends View implements LineDataProvider {
	private final Description description = new Description();
	private final XAxis xAxis = new XAxis();
	private final YAxis axisLeft = new YAxis();
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private LineData data = null;

	public LineChart(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public Description getDescription() {
		return description;
	}

	public XAxis getXAxis() {
		return xAxis;
	}

	public YAxis getAxisLeft() {
		return axisLeft;
	}

	public LineData getData() {
		return data;
	}

	/** Takes the data and sets both axes to the range of its entries. */
	public void setData(LineData data) {
		// A null argument throws at data.getDataSets() below, whereas the library's setData
		// accepts null and leaves the chart empty.
		this.data = data;
		float minX = Float.MAX_VALUE, maxX = -Float.MAX_VALUE, minY = Float.MAX_VALUE, maxY = -Float.MAX_VALUE;
		for (ILineDataSet set : data.getDataSets()) {
			for (Entry e : set.getEntries()) {
				minX = Math.min(minX, e.getX());
				maxX = Math.max(maxX, e.getX());
				minY = Math.min(minY, e.getY());
				maxY = Math.max(maxY, e.getY());
			}
		}
		if (minX > maxX) {
			minX = maxX = minY = maxY = 0f;
		}
		xAxis.calculate(minX, maxX);
		axisLeft.calculate(minY, maxY);
		invalidate();
	}

	public void setTouchEnabled(boolean enabled) {
	}

	/**
	 * Ignored in this stub; the library fills the area behind the grid with a background colour
	 * when this is true.
	 */
	public void setDrawGridBackground(boolean enabled) {
	}

	public void setDragEnabled(boolean enabled) {
	}

	public void setScaleEnabled(boolean enabled) {
	}

	public void setPinchZoom(boolean enabled) {
	}

	private float px(float x) {
		float left = getPaddingLeft() + axisLeft.getTextSize() * 4f;
		float right = getWidth() - getPaddingRight() - 8f;
		return left + (x - xAxis.getAxisMinimum()) / (xAxis.getAxisMaximum() - xAxis.getAxisMinimum()) * (right - left);
	}

	private float py(float y) {
		float top = getPaddingTop() + 8f;
		float bottom = getHeight() - getPaddingBottom() - xAxis.getTextSize() * 2f;
		return bottom - (y - axisLeft.getAxisMinimum()) / (axisLeft.getAxisMaximum() - axisLeft.getAxisMinimum()) * (bottom - top);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// Nothing is drawn without data, while the library shows its no-data text.
		if (data == null) {
			return;
		}
		paint.setPathEffect(null);
		paint.setStyle(Paint.Style.FILL);
		paint.setTextSize(axisLeft.getTextSize() * getResources().getDisplayMetrics().density);
		paint.setColor(axisLeft.getTextColor());
		for (float y : new float[]{axisLeft.getAxisMinimum(), axisLeft.getAxisMaximum()}) {
			canvas.drawText(String.valueOf(y), getPaddingLeft(), py(y), paint);
			if (axisLeft.isDrawGridLinesEnabled()) {
				canvas.drawLine(px(xAxis.getAxisMinimum()), py(y), px(xAxis.getAxisMaximum()), py(y), paint);
			}
		}
		paint.setColor(xAxis.getTextColor());
		paint.setTextSize(xAxis.getTextSize() * getResources().getDisplayMetrics().density);
		canvas.drawText(String.valueOf(Math.round(xAxis.getAxisMaximum())), px(xAxis.getAxisMaximum()) - paint.getTextSize(), getHeight() - getPaddingBottom(), paint);

		for (ILineDataSet set : data.getDataSets()) {
			if (set.getEntries().isEmpty()) {
				continue;
			}
			Path line = new Path();
			for (Entry e : set.getEntries()) {
				if (line.isEmpty()) {
					line.moveTo(px(e.getX()), py(e.getY()));
				} else {
					line.lineTo(px(e.getX()), py(e.getY()));
				}
			}
			Drawable fill = set.getFillDrawable();
			if (set.isDrawFilledEnabled() && fill != null) {
				float base = set.getFillFormatter() == null ? axisLeft.getAxisMinimum() : set.getFillFormatter().getFillLinePosition(set, this);
				Path area = new Path(line);
				area.lineTo(px(set.getEntries().get(set.getEntries().size() - 1).getX()), py(base));
				area.lineTo(px(set.getEntries().get(0).getX()), py(base));
				area.close();
				canvas.save();
				canvas.clipPath(area);
				fill.setBounds(0, 0, getWidth(), getHeight());
				fill.draw(canvas);
				canvas.restore();
			}
			paint.setStyle(Paint.Style.STROKE);
			paint.setColor(set.getColor());
			paint.setStrokeWidth(set.getLineWidth() * getResources().getDisplayMetrics().density);
			paint.setPathEffect(set.getDashPathEffect());
			canvas.drawPath(line, paint);
			paint.setPathEffect(null);
			paint.setStyle(Paint.Style.FILL);
			paint.setColor(set.getCircleColor());
			for (Entry e : set.getEntries()) {
				canvas.drawCircle(px(e.getX()), py(e.getY()), set.getCircleRadius(), paint);
			}
		}
	}
}
