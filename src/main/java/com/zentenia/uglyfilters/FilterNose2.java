/*
 * Builds a filter group of a contrast filter at 1.0 followed by two bulge distortions, then
 * animates their shared scale from a background timer. setStrength picks the starting animValue
 * and creates the filters. setTimer starts a task every 66 ms that moves animValue and pushes it
 * through update(). cancelTimer stops that task and reapplies the scale. The bulge fields and
 * animValue are read and written both by callers and by the timer thread.
 */
package com.zentenia.uglyfilters;

import android.graphics.PointF;

import com.zentenia.gpuimage.filters.GPUImageBulgeDistortionFilter;
import com.zentenia.gpuimage.filters.GPUImageContrastFilter;
import com.zentenia.gpuimage.filters.GPUImageFilter;
import com.zentenia.gpuimage.filters.GPUImageFilterGroup;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Two bulge filters placed left and right of centre, whose scale pulses while the timer runs;
 * update() maps the animated value to that scale.
 */
public class FilterNose2 extends Filter {

    /**
     * Read only while setStrength builds the bulges, so a new value takes effect only if it is set
     * before setStrength.
     */
    private float aspectRatio = 1.0f;

    private Timer timer = null;
    private float animValue = 1.0f;
    /**
     * Signed per-tick step; the timer flips its sign at each bound, so its size stays 0.1.
     */
    private float animStep = -0.1f;

    private GPUImageBulgeDistortionFilter bulgeFilter1 = null;
    private GPUImageBulgeDistortionFilter bulgeFilter2 = null;

    public FilterNose2() {
        super("nose", R.string.filter_name_nose, R.drawable.icon_bubble, true);
    }

    public void setAspectRatio(final float value) {
        aspectRatio = value;
    }

    @Override
    public GPUImageFilter setStrength(final int value) {
        // Levels 0 and 1 start lower; any other value, negatives included, gives 1.0. No scale is
        // set here: update() first applies it when cancelTimer or a timer tick runs.
        if (value == 0) {
            animValue = 0.6f;
        } else if (value == 1) {
            animValue = 0.8f;
        } else {
            animValue = 1.0f;
        }

        final GPUImageFilterGroup ret = new GPUImageFilterGroup();

        {
            GPUImageContrastFilter f = new GPUImageContrastFilter(1.0f);
            ret.addFilter(f);
        }

        {
            bulgeFilter1 = new GPUImageBulgeDistortionFilter();
            bulgeFilter1.setCenter(new PointF(0.25f, 0.5f));
            bulgeFilter1.setRadius(0.34f);
            bulgeFilter1.setAspectRatio(aspectRatio);
        }

        {
            bulgeFilter2 = new GPUImageBulgeDistortionFilter();
            bulgeFilter2.setCenter(new PointF(0.75f, 0.5f));
            bulgeFilter2.setRadius(0.34f);
            bulgeFilter2.setAspectRatio(aspectRatio);
        }

        ret.addFilter(bulgeFilter1);
        ret.addFilter(bulgeFilter2);

        return ret;
    }

    public void setTimer() {
        // Stopping any earlier timer keeps at most one task running, and resets animValue to 1.0
        // if one was running.
        cancelTimer();
        timer = new Timer(true);
        timer.scheduleAtFixedRate(new FilterNose2Timer(this), 0, 66); // ~15 fps
    }

    public void cancelTimer() {
        if (timer != null) {
            timer.cancel();
            animValue = 1.0f;
        }
        timer = null;
        // Runs even when no timer existed, so the current animValue is applied; e.g. strength
        // level 1 with no timer gives a scale of 0.8 * -0.24 = -0.192.
        update();
    }

    private void update() {
        // The scale is negative and spans -0.144 at animValue 0.6 to -0.24 at 1.0; the radius
        // stays the 0.34 set in setStrength.
        float value = animValue * (-0.24f);
        if (bulgeFilter1 != null)
            bulgeFilter1.setScale(value);
        if (bulgeFilter2 != null)
            bulgeFilter2.setScale(value);
    }

    class FilterNose2Timer extends TimerTask {
        final FilterNose2 filter;
        FilterNose2Timer(FilterNose2 filter) {
            this.filter = filter;
        }

        @Override
        public void run() {
            filter.animValue += filter.animStep;
            // Falling from 1.0 by 0.1 per tick, the value reaches 0.6 or just past it, is clamped
            // to 0.6 and the step turns positive; the climb is clamped at 1.0 the same way.
            if (filter.animValue >= 1.0f) {
                filter.animStep *= -1.0f;
                filter.animValue = 1.0f;
            } else if (filter.animValue <= 0.6f) {
                filter.animStep *= -1.0f;
                filter.animValue = 0.6f;
            }
            filter.update();
        }

    }
}
