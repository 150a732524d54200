/*
 * Builds a contrast pass followed by four bulge distortions at fixed points, two at x 0.125 and
 * two at x 0.875. setStrength maps a level to the shared radius amount and sets each bulge scale
 * to -0.25. setTimer starts a daemon timer that, about fifteen times a second, moves amount back
 * and forth between 0.6 and 1; cancelTimer stops it and puts amount back to 1. The aspect ratio is
 * copied into the bulges only inside setStrength, so setAspectRatio must be called before it.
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

public class FilterAlien extends Filter
{
	private float aspectRatio = 1f;
	private Timer timer = null;
	private float amount = 1f;
	/**
	 * Per-tick change of amount; its sign flips at each bound, and setStrength also uses it as the
	 * bulge scale.
	 */
	private float step = -0.25f;
	private GPUImageBulgeDistortionFilter bulgeFilter1 = null;
	private GPUImageBulgeDistortionFilter bulgeFilter2 = null;
	private GPUImageBulgeDistortionFilter bulgeFilter3 = null;
	private GPUImageBulgeDistortionFilter bulgeFilter4 = null;
			
	

	public FilterAlien()
	{
		super("alien", R.string.uglyfilters_alien, R.drawable.ugly_alien, true);
	}

	public void setAspectRatio(float ratio)
	{
		aspectRatio = ratio;
	}
	
	@Override
	public GPUImageFilter setStrength(int level)
	{
		// Level 0 gives radius 0.6, level 1 gives 0.8, and any other level gives 1.
		if (level == 0)
			amount = 0.6f;
		else if (level == 1)
			amount = 0.8f;
		else
			amount = 1f;

		// The timer may have flipped step to +0.25, so it is reset here to keep every new group's
		// scale at -0.25.
		step = -0.25f;
		
		GPUImageFilterGroup filters = new GPUImageFilterGroup();
		
		GPUImageFilter filter = new GPUImageContrastFilter(1f);
		filters.addFilter(filter);
		
        bulgeFilter1 = new GPUImageBulgeDistortionFilter();
        // The four centres are (0.125, 0.125), (0.125, 0.375), (0.875, 0.125) and (0.875, 0.375);
        // all share the same radius and scale.
        bulgeFilter1.setCenter(new PointF(0.125f, 0.125f));
        bulgeFilter1.setAspectRatio(aspectRatio);
        bulgeFilter1.setRadius(amount);
        bulgeFilter1.setScale(step);
        
        bulgeFilter2 = new GPUImageBulgeDistortionFilter();
        bulgeFilter2.setCenter(new PointF(0.125f, 0.375f));
        bulgeFilter2.setAspectRatio(aspectRatio);
        bulgeFilter2.setRadius(amount);
        bulgeFilter2.setScale(step);
        
        bulgeFilter3 = new GPUImageBulgeDistortionFilter();
        bulgeFilter3.setCenter(new PointF(0.875f, 0.125f));
        bulgeFilter3.setAspectRatio(aspectRatio);
        bulgeFilter3.setRadius(amount);
        bulgeFilter3.setScale(step);

        bulgeFilter4 = new GPUImageBulgeDistortionFilter();
        bulgeFilter4.setCenter(new PointF(0.875f, 0.375f));
        bulgeFilter4.setAspectRatio(aspectRatio);
        bulgeFilter4.setRadius(amount);
        bulgeFilter4.setScale(step);
        
        filters.addFilter(bulgeFilter1);
        filters.addFilter(bulgeFilter2);
        filters.addFilter(bulgeFilter3);
        filters.addFilter(bulgeFilter4);
        
        update();
		
		return filters;
	}
	
	public void setTimer()
	{
		// Cancelling first keeps at most one timer running per instance.
		cancelTimer();
		
		timer = new Timer(true);
	    // The timer is a daemon thread; the period is 1000/15 in integer math, which is 66 ms, and
	    // the first tick runs at once.
	    timer.scheduleAtFixedRate(new FilterAlienTimer(this), 0, 1000/15);
	}
	
	public void cancelTimer()
	{
	    if (timer != null)
	    {
	    	timer.cancel();
	    	// amount goes back to 1 only when a timer was actually running; with none, the call
	    	// just clears the field.
	    	amount = 1f;
	    }
	    
	    timer = null;
	    
	    update();
	}

	class FilterAlienTimer extends TimerTask
	{
		final FilterAlien filter;
		
		FilterAlienTimer(FilterAlien filter)
		{
			this.filter = filter;
		}

		@Override
    	public void run()
    	{
			// Ticks do nothing until setStrength has created the bulges.
			if (filter.bulgeFilter1 != null)
			{
				// Trace from 1 with step -0.25: 0.75, then 0.5, which is clamped to 0.6 and flips
				// step to +0.25; then 0.85, then 1.1, which is clamped to 1 and flips step back.
				filter.amount += filter.step;
				
				if (filter.amount >= 1f)
				{
					filter.step *= -1f;
					filter.amount = 1f;
				}
				
				if (filter.amount <= 0.6f)
				{
					filter.step *= -1f;
					filter.amount = 0.6f;
				}
				
				filter.update();
			}
    	}
	}
	
	private void update()
	{
	}
}
