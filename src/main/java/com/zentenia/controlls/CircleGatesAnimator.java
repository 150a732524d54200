/*
 * ImageView that covers its content with an iris closing toward the centre: close() records a
 * start time, and each draw() then fills the view outside a centred circle whose radius shrinks
 * with elapsed time, requesting another frame until the duration has passed. After that the state
 * becomes closed and the view is painted solid black. open() and hide() return to the uncovered
 * state, and show() makes the view visible already closed.
 */
package com.zentenia.controlls;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import java.util.Date;

public class CircleGatesAnimator extends ImageView {

	public static final int STATE_OPEN = 1;
	public static final int STATE_CLOSED = 0;
	public static final int STATE_CLOSING = 2;
	 
	/**
	 * Animation length in milliseconds, kept as a float so interval / duration divides as a
	 * fraction rather than as whole numbers.
	 */
	private float duration = 700;


	private long startTime;
	private long curTime;
	private long interval;
	
	
	private Paint paint = new Paint();
	 
	/**
	 * Starts open, so nothing covers the image until close() or show() is called.
	 */
	private int state = STATE_OPEN;
	


	public CircleGatesAnimator(Context context) {
		super(context);
	}

	public CircleGatesAnimator(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public CircleGatesAnimator(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	

	public void close()
	{
		state = STATE_CLOSING;
		startTime = new Date().getTime();
		Log.d("circle", "set state closing");
		invalidate();
	}
	
	public void open()
	{
		state = STATE_OPEN;
		invalidate();
	}
	
	public void hide()
	{
		setVisibility(View.INVISIBLE);
		state = STATE_OPEN;
	}
	
	public void show()
	{
		setVisibility(View.VISIBLE);
		state = STATE_CLOSED;
	}
	
	public boolean isGatesClosed()
	{
		return state == STATE_CLOSED;
	}

	
	@Override
	public void draw(Canvas canvas)
	{
		super.draw(canvas);
		float r = 0;
		if (state == STATE_OPEN)
		{
			canvas.drawColor(Color.TRANSPARENT);
			Log.d("circle", "state_open");
		}
		if (state == STATE_CLOSED)
		{
			canvas.drawColor(Color.BLACK);
			Log.d("circle", "state_closed");
		}
		if (state == STATE_CLOSING)
		{
			curTime = new Date().getTime();
			interval = curTime - startTime;
			// Progress k runs from 0 toward 1, and the radius shrinks linearly from the full view
			// width. For example, on a 200 px wide view, 350 ms in gives k = 0.5 and r = 100.
			float k = interval / duration;
			r = getWidth() - getWidth()* k;
			Log.d("circle", "state_closing k = " + k + " r = " + r);
			// Fill the view except for a shrinking circular hole in the center
			Path path = new Path();	
			path.addRect(0, 0, getWidth(), getHeight(), Path.Direction.CW);
			// The circle winds opposite to the rectangle, so under the path's default non-zero
			// fill rule the hole stays unpainted by the default (black) paint.
			path.addCircle(getWidth()/2, getHeight()/2, r, Path.Direction.CCW);
			canvas.drawPath(path, paint);
			
			// The state only flips on a frame already past the duration, and the invalidate below
			// then triggers one more draw, which paints solid black.
			if (interval / duration > 1)
			{
				state = STATE_CLOSED;
			}
			// Requesting another draw on every closing frame is what advances the animation; no
			// timer drives it.
			invalidate();
		}
		
	}
	
}
