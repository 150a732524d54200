/*
 * Moves and zooms one tile linearly from start values to end values over a set duration, running
 * as a Runnable on a worker thread. Call setDuration and setAnimation before run. Each step
 * updates the tile and requests a redraw through postInvalidate, which works off the UI thread.
 * The volatile active flag lets other threads poll isActive.
 */
package com.zentenia.views.collage;

import android.view.View;

public class TileAnimator implements Runnable {
	ClassicLayoutTile tile;
	View layoutView;
	private float fromX, fromY, toX, toY;
	private float fromZoom, toZoom;
	long duration, startTime, endTime;
	private volatile boolean active;
	
	public TileAnimator(ClassicLayoutTile tile, View layoutView) {
		this.tile = tile;
		this.layoutView = layoutView;
	}
	
	public void setDuration(long millis) {
		this.duration = millis;
	}
	
	/**
	 * Mind the argument order: both X values come before both Y values.
	 */
	public void setAnimation(float fromX, float toX, float fromY, float toY, float fromZoom, float toZoom) {
		this.fromX = fromX;
		this.fromY = fromY;
		this.toX = toX;
		this.toY = toY;
		this.fromZoom = fromZoom;
		this.toZoom = toZoom;
	}

	public boolean isActive() {
		return active;
	}

	@Override
	public void run() {
		active = true;
		startTime = System.currentTimeMillis();
		endTime = startTime + duration;
		long now = startTime;
		try {
			// With a duration of zero or less the loop body never runs, so the tile keeps its
			// current offsets and zoom.
			while (now < endTime) {
				Thread.sleep(33); // animate at 30fps
				now = System.currentTimeMillis(); // update animation position
				applyTransformation(now);
			}
			active = false;
		} catch (InterruptedException e) {
			// An interrupt stops the animation where it is; the flag is kept for the thread.
			active = false;
			Thread.currentThread().interrupt();
		}
	}
	
	protected void applyTransformation(long now) {
		if (now < endTime) {
			// Example: with a duration of 300 ms and 150 ms elapsed, tween is 0.5, so each value
			// sits halfway between from and to.
			float tween = (float)(now - startTime) / (float)duration;
			tile.setOffsets((toX - fromX) * tween + fromX, (toY - fromY) * tween + fromY);
			tile.setZoom((toZoom - fromZoom) * tween + fromZoom);
		} else {
			// The last step lands past endTime and snaps exactly to the target, so a late wakeup
			// cannot leave the tile short.
			tile.setOffsets(toX, toY);
			tile.setZoom(toZoom);
		}
		layoutView.postInvalidate();
	}
}
