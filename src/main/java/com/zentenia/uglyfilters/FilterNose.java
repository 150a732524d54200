/*
 * Builds a contrast pass followed by two bulges at (0.25, 0.5) and (0.75, 0.5) whose radius equals
 * the level's amount. The bulge scale comes only from update, as -0.24 times amount, and
 * setStrength does not call it, so the scale is set only by timer ticks or cancelTimer. The daemon
 * timer swings amount between 0.6 and 1 about fifteen times a second, which changes the scale but
 * leaves the radius as built.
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

public class FilterNose extends Filter
{
	private float aspectRatio = 1f;
	private Timer timer = null;
	private float amount = 1f;
	private float step = -0.1f;
	private GPUImageBulgeDistortionFilter bulgeFilter1 = null;
	private GPUImageBulgeDistortionFilter bulgeFilter2 = null;
	
	public FilterNose()
	{
		super("nose", R.string.uglyfilters_nose, R.drawable.ugly_nose, true);
	}

	public void setAspectRatio(float ratio)
	{
		aspectRatio = ratio;
	}
	
	@Override
	public GPUImageFilter setStrength(int level)
	{
		// Level 0 gives 0.6, level 1 gives 0.8, and any other level gives 1; this value is used
		// directly as both bulges' radius.
		if (level == 0)
			amount = 0.6f;
		else if (level == 1)
			amount = 0.8f;
		else
			amount = 1f;
	
		GPUImageFilterGroup filters = new GPUImageFilterGroup();
		
		GPUImageFilter filter = new GPUImageContrastFilter(1f);
		filters.addFilter(filter);
		
        bulgeFilter1 = new GPUImageBulgeDistortionFilter();
        bulgeFilter1.setCenter(new PointF(0.25f, 0.5f));
        bulgeFilter1.setRadius(amount);
        bulgeFilter1.setAspectRatio(aspectRatio);

        bulgeFilter2 = new GPUImageBulgeDistortionFilter();
        bulgeFilter2.setCenter(new PointF(0.75f, 0.5f));
        bulgeFilter2.setRadius(amount);
        bulgeFilter2.setAspectRatio(aspectRatio);

        filters.addFilter(bulgeFilter1);
        filters.addFilter(bulgeFilter2);
        
		return filters;
	}
	
	public void setTimer()
	{
		// Cancelling first keeps at most one timer running per instance; the period is 66 ms in
		// integer math, and the first tick runs at once.
		cancelTimer();
		
		timer = new Timer(true);
	    timer.scheduleAtFixedRate(new FilterNoseTimer(this), 0, 1000/15);
	}
	
	public void cancelTimer()
	{
	    if (timer != null)
	    {
	    	timer.cancel();
	    	// amount is reset to 1 only when a timer was running; the update below then sets both
	    	// scales to -0.24.
	    	amount = 1f;
	    }
	    
	    timer = null;
	    
	    update();
	}
	
	class FilterNoseTimer extends TimerTask
	{
		final FilterNose filter;
		
		FilterNoseTimer(FilterNose filter)
		{
			this.filter = filter;
		}

		@Override
    	public void run()
    	{
			// Trace from 1 with step -0.1: 0.9, 0.8, 0.7, then about 0.6, which is clamped and
			// flips step to +0.1; then it climbs back to 1 and flips again.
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
	
	private void update()
	{
		// Amount 1 gives scale -0.24 and amount 0.6 gives -0.144; the null checks let this run
		// before setStrength has built the bulges.
		float scale = -0.24f*amount;
		if (bulgeFilter1!=  null)
			bulgeFilter1.setScale(scale);
		if (bulgeFilter2 != null)
			bulgeFilter2.setScale(scale);
	}
}
