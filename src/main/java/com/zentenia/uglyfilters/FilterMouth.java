/*
 * Builds a contrast pass followed by one bulge centred at (0.4, 0.5) whose radius is 0.6 times
 * amount. setStrength picks amount from the level, and a daemon timer can then swing amount
 * between 0.2 and 1, about fifteen times a second, pushing the new radius on every tick.
 * cancelTimer stops the swing and restores the full radius.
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

public class FilterMouth extends Filter
{
	private float aspectRatio = 1f;
	private Timer timer = null;
	private float amount = 1f;
	private float step = -0.1f;
	private GPUImageBulgeDistortionFilter bulgeFilter = null;
	
	public FilterMouth()
	{
		super("mouth", R.string.uglyfilters_mouth, R.drawable.ugly_mouth, true);
	}

	public void setAspectRatio(float ratio)
	{
		aspectRatio = ratio;
	}
	
	@Override
	public GPUImageFilter setStrength(int level)
	{
		// Level 0 gives radius 0.12, level 1 gives 0.36, and any other level gives 0.6, once
		// update applies the 0.6 factor.
		if (level == 0)
			amount = 0.2f;
		else if (level == 1)
			amount = 0.6f;
		else
			amount = 1f;
		
		GPUImageFilterGroup filters = new GPUImageFilterGroup();
		
		GPUImageFilter filter = new GPUImageContrastFilter(1f);
		filters.addFilter(filter);
		
        bulgeFilter = new GPUImageBulgeDistortionFilter();
        bulgeFilter.setCenter(new PointF(0.4f, 0.50f));
        // This radius is replaced right away by the update call below, which sets 0.6 times
        // amount.
        bulgeFilter.setRadius(0.35f);
        bulgeFilter.setAspectRatio(aspectRatio);
        
        filters.addFilter(bulgeFilter);
        
        update();
		
		return filters;
	}
	
	public void setTimer()
	{
		cancelTimer();
		
		timer = new Timer(true);
	    timer.scheduleAtFixedRate(new FilterMouthTimer(this), 0, 1000/15);
	}
	
	public void cancelTimer()
	{
	    if (timer != null)
	    {
	    	timer.cancel();
	    	// With amount back at 1, the update below sets the radius back to 0.6; with no timer
	    	// running, the current amount is simply applied again.
	    	amount = 1f;
	    }
	    
	    timer = null;
	    
	    update();

	}
	
	class FilterMouthTimer extends TimerTask
	{
		final FilterMouth filter;
		
		FilterMouthTimer(FilterMouth filter)
		{
			this.filter = filter;
		}

		@Override
    	public void run()
    	{
			// Trace from 1 with step -0.1: 0.9, 0.8 and so on down to about 0.2, which is clamped
			// and flips step to +0.1; then it climbs back to 1 and flips again.
			filter.amount += filter.step;
			
			if (filter.amount >= 1f)
			{
				filter.step *= -1f;
				filter.amount = 1f;
			}
			
			if (filter.amount <= 0.2f)
			{
				filter.step *= -1f;
				filter.amount = 0.2f;
			}
			
			filter.update();
    	}
	}
	
	private void update()
	{
		float radius = 0.60f*amount;
		// The null check lets cancelTimer run before setStrength has built the bulge.
		if (bulgeFilter != null)
			bulgeFilter.setRadius(radius);
	}
}
