/*
 * Builds a contrast pass followed by three small bulges at fixed radii (0.10, 0.10 and 0.125). The
 * update method moves the second bulge's centre up and down along x 0.5, and is called once when
 * the chain is built and then on every tick of a daemon timer running about fifteen times a
 * second. update dereferences bulgeFilter2 without a check, so setStrength must run before
 * setTimer or cancelTimer, since both of those reach update.
 */
package com.zentenia.uglyfilters;

import android.graphics.PointF;

import com.ixvoro.photo.app.funnyphoto.R;
import com.zentenia.gpuimage.filters.GPUImageBulgeDistortionFilter;
import com.zentenia.gpuimage.filters.GPUImageContrastFilter;
import com.zentenia.gpuimage.filters.GPUImageFilter;
import com.zentenia.gpuimage.filters.GPUImageFilterGroup;

import java.util.Timer;
import java.util.TimerTask;

public class FilterDinosaur extends Filter
{
	private float aspectRatio = 1f;
	/**
	 * Vertical position of bulgeFilter2, changed by dx on each update; it starts above the bounds
	 * and is pulled into the 0.4 to 0.5 range by the first update.
	 */
	private float center = 0.7f;
	private float dx = 0.05f;
	private Timer timer = null;
	private float amount = 1f;
	private float step = -0.15f;
	private GPUImageBulgeDistortionFilter bulgeFilter1 = null;
	private GPUImageBulgeDistortionFilter bulgeFilter2 = null;
	private GPUImageBulgeDistortionFilter bulgeFilter3 = null;

	public FilterDinosaur()
	{
		super("dinosaur", R.string.uglyfilters_dinosaur, R.drawable.ugly_dinosaur, true);
	}

	public void setAspectRatio(float ratio)
	{
		aspectRatio = ratio;
	}
	
	@Override
	public GPUImageFilter setStrength(int level)
	{
		// Level 0 gives 0.4, level 1 gives 0.7, and any other level gives 1.
		if (level == 0)
			amount = 0.4f;
		else if (level == 1)
			amount = 0.7f;
		else
			amount = 1f;
		
		GPUImageFilterGroup filters = new GPUImageFilterGroup();
		
		GPUImageFilter filter = new GPUImageContrastFilter(1f);
		filters.addFilter(filter);
		
        bulgeFilter1 = new GPUImageBulgeDistortionFilter();
        bulgeFilter1.setCenter(new PointF(0.7f, 0.30f));
        bulgeFilter1.setRadius(0.10f);
        // The centre of bulgeFilter2 set below is replaced by the update call at the end of this
        // method, which moves it to (0.5, center).
        bulgeFilter1.setAspectRatio(aspectRatio);
		
        bulgeFilter2 = new GPUImageBulgeDistortionFilter();
        bulgeFilter2.setCenter(new PointF(0.7f, 0.65f));
        bulgeFilter2.setRadius(0.10f);
        bulgeFilter2.setAspectRatio(aspectRatio);
        
        bulgeFilter3 = new GPUImageBulgeDistortionFilter();
        bulgeFilter3.setCenter(new PointF(0.5f, 0.5f));
        bulgeFilter3.setRadius(0.125f);
        bulgeFilter3.setAspectRatio(aspectRatio);
        
        filters.addFilter(bulgeFilter1);
        filters.addFilter(bulgeFilter2);
        filters.addFilter(bulgeFilter3);
        
        update();
		return filters;
	}
	
	public void setTimer()
	{
		// Cancelling first keeps at most one timer running per instance; the period is 66 ms in
		// integer math, and the first tick runs at once.
		cancelTimer();
		
		timer = new Timer(true);
	    timer.scheduleAtFixedRate(new FilterDinosaurTimer(this), 0, 1000/15);
	}
	
	public void cancelTimer()
	{
	    if (timer != null)
	    {
	    	timer.cancel();
	    	// amount is reset only when a timer was running; update still runs either way, which
	    	// moves the bulge one more step.
	    	amount = 1f;
	    }
	    
	    timer = null;
	    
	    update();
	}
	
	class FilterDinosaurTimer extends TimerTask
	{
		final FilterDinosaur filter;
		
		FilterDinosaurTimer(FilterDinosaur filter)
		{
			this.filter = filter;
		}

		@Override
    	public void run()
    	{
			// Each tick only moves the bulge; this task changes nothing else.
			filter.update();
    	}
	}
	
	/**
	 * Synchronized because it runs both on the timer thread and on the caller's thread.
	 */
	private synchronized void update()
	{
		// From 0.7 the first call gives 0.75, which is clamped to 0.5 with dx turned negative;
		// after that the value steps 0.45, 0.40, then is clamped to 0.4 with dx turned positive
		// again, so it bounces between 0.4 and 0.5 in steps of 0.05.
		center += dx;
		if (center > 0.5f)
		{
			center = 0.5f;
			dx = -dx;
		}
		
		if (center < 0.4f)
		{
			center = 0.4f;
			dx = -dx;
		}
		
		bulgeFilter2.setCenter(new PointF(0.5f, center));
	}

}
