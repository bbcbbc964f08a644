package com.welrevan.automemorycleaner;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.view.View;

import java.util.List;

/**
 * Pie chart drawn from the geometry given, so it can be drawn into a bitmap without a layout:
 * each item is a slice of count/max of the circle in its colour, with the overlay on top.
 */
public class MemoryPieView extends View {
	private int width;
	private int height;
	private int gapLeft;
	private int gapRight;
	private int gapTop;
	private int gapBottom;
	private int overlayId;
	private int bgColor;
	private List<PieChartItem> data;
	private int max;

	public MemoryPieView(Context context) {
		super(context);
	}

	public void setGeometry(int width, int height, int gapLeft, int gapRight, int gapTop,
			int gapBottom, int overlayId) {
		this.width = width;
		this.height = height;
		this.gapLeft = gapLeft;
		this.gapRight = gapRight;
		this.gapTop = gapTop;
		this.gapBottom = gapBottom;
		this.overlayId = overlayId;
	}

	public void setSkinParams(int bgColor) {
		this.bgColor = bgColor;
	}

	public void setData(List<PieChartItem> data, int max) {
		this.data = data;
		this.max = max;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		canvas.drawColor(bgColor);
		RectF bounds = new RectF(gapLeft, gapTop, width - gapRight, height - gapBottom);
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		float start = -90;
		for (PieChartItem item : data) {
			float sweep = max > 0 ? 360f * item.count / max : 0;
			paint.setColor(item.color);
			canvas.drawArc(bounds, start, sweep, true, paint);
			start += sweep;
		}
		Drawable overlay = getResources().getDrawable(overlayId);
		overlay.setBounds(gapLeft, gapTop, width - gapRight, height - gapBottom);
		overlay.draw(canvas);
	}
}
