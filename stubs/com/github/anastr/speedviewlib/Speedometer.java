/*
 * Stand-in for the SpeedView library's gauge, which no registry here serves: a view that draws
 * its sections round a 270 degree dial, the needle at the speed, the speed with its unit and the
 * maximum. Only the members the app calls, and getters for what it shows.
 */
package com.github.anastr.speedviewlib;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.github.anastr.speedviewlib.components.Section;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class Speedometer extends View {
	private static final float START_ANGLE = 135f;
	private static final float SWEEP = 270f;

	private final List<Section> sections = new ArrayList<>();
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final RectF oval = new RectF();
	private String unit = "km/h";
	private float maxSpeed = 100f;
	private float speed = 0f;

	public Speedometer(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setUnit(String unit) {
		this.unit = unit;
		invalidate();
	}

	public String getUnit() {
		return unit;
	}

	public void setMaxSpeed(float maxSpeed) {
		this.maxSpeed = maxSpeed;
		invalidate();
	}

	public float getMaxSpeed() {
		return maxSpeed;
	}

	/** Moves the needle, held between 0 and the maximum. */
	public void speedTo(float speed) {
		// The needle jumps at once here, whereas the library's speedTo moves it there by
		// animation.
		this.speed = Math.max(0f, Math.min(speed, maxSpeed));
		invalidate();
	}

	public float getSpeed() {
		return speed;
	}

	public List<Section> getSections() {
		return sections;
	}

	public void addSections(Section... added) {
		sections.addAll(Arrays.asList(added));
		invalidate();
	}

	public float dpTOpx(float dp) {
		return dp * getResources().getDisplayMetrics().density;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		float size = Math.min(getWidth(), getHeight());
		float band = 0f;
		for (Section s : sections) {
			band = Math.max(band, s.getWidth());
		}
		float inset = band / 2f + 2f;
		float left = (getWidth() - size) / 2f;
		float top = (getHeight() - size) / 2f;
		oval.set(left + inset, top + inset, left + size - inset, top + size - inset);

		paint.setStyle(Paint.Style.STROKE);
		for (Section s : sections) {
			paint.setColor(s.getColor());
			paint.setStrokeWidth(s.getWidth());
			canvas.drawArc(oval, START_ANGLE + SWEEP * s.getStart(), SWEEP * (s.getEnd() - s.getStart()), false, paint);
		}

		float cx = oval.centerX();
		float cy = oval.centerY();
		double angle = Math.toRadians(START_ANGLE + SWEEP * (maxSpeed > 0 ? speed / maxSpeed : 0f));
		float length = oval.width() / 2f - band;
		paint.setColor(Color.RED);
		paint.setStrokeWidth(dpTOpx(4f));
		canvas.drawLine(cx, cy, cx + (float) (length * Math.cos(angle)), cy + (float) (length * Math.sin(angle)), paint);

		paint.setStyle(Paint.Style.FILL);
		paint.setColor(Color.WHITE);
		paint.setTextAlign(Paint.Align.CENTER);
		paint.setTextSize(size / 8f);
		canvas.drawText(String.valueOf(Math.round(speed)), cx, cy + size / 4f, paint);
		paint.setTextSize(size / 16f);
		canvas.drawText(unit, cx, cy + size / 4f + size / 12f, paint);
		canvas.drawText("max " + Math.round(maxSpeed), cx, top + size - inset, paint);
	}
}
