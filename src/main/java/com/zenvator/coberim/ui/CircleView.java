/*
 * A TextView whose whole drawing, background included, is clipped to the largest circle centred in
 * its bounds.
 */
package com.zenvator.coberim.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * 圆形标签：背景色与文字都画在视图的内切圆内。
 */
public class CircleView extends TextView {
	private final Path circle = new Path();

	public CircleView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public void draw(Canvas canvas) {
		circle.reset();
		// The path is rebuilt from the current size on every draw; a 100x60 view gets centre
		// (50,30) and radius 30.
		circle.addCircle(getWidth() / 2f, getHeight() / 2f, Math.min(getWidth(), getHeight()) / 2f, Path.Direction.CW);
		// save and restore keep the clip from reaching anything the canvas draws later.
		canvas.save();
		canvas.clipPath(circle);
		super.draw(canvas);
		canvas.restore();
	}
}
