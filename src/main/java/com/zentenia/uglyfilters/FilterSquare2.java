/*
 * Wraps a contrast filter at 1.0 and four corner-centred bulge distortions into one filter group.
 * Radius and scale are copied into each bulge once, when setStrength runs: the radius from the
 * level and the scale from animStep's current sign. A 66 ms timer task moves animValue back and
 * forth between 0.2 and 1.0 and can flip animStep. update() does nothing, so that motion reaches
 * the image only through a later setStrength call, which reads animStep.
 */
package com.zentenia.uglyfilters;

import android.graphics.PointF;

import com.zentenia.gpuimage.filters.GPUImageBulgeDistortionFilter;
import com.zentenia.gpuimage.filters.GPUImageContrastFilter;
import com.zentenia.gpuimage.filters.GPUImageFilter;
import com.zentenia.gpuimage.filters.GPUImageFilterGroup;

import java.util.Timer;
import java.util.TimerTask;

public class FilterSquare2 extends Filter {

    /**
     * Copied into the bulges only during setStrength, so changing it afterwards has no effect on
     * an existing group.
     */
    private float aspectRatio = 1.0f;
    private Timer timer = null;
    private float animValue = 1.0f;
    /**
     * Starts at -0.15 and is negated at each bound by the timer; setStrength reuses its current
     * value as the bulge scale.
     */
    private float animStep = -0.15f;

    private GPUImageBulgeDistortionFilter bulgeFilter1 = null;
    private GPUImageBulgeDistortionFilter bulgeFilter2 = null;
    private GPUImageBulgeDistortionFilter bulgeFilter3 = null;
    private GPUImageBulgeDistortionFilter bulgeFilter4 = null;

    public FilterSquare2() {
        super("square", R.string.filter_name_square, R.drawable.icon_square, true);
    }

    public void setAspectRatio(final float value) {
        aspectRatio = value;
    }

    @Override
    public GPUImageFilter setStrength(final int value) {
        // Picks the shared bulge radius: 0.2 for level 0, 0.6 for level 1, and 0.7 for anything
        // else.
        if (value == 0) {
            animValue = 0.2f;
        } else if (value == 1) {
            animValue = 0.6f;
        } else {
            animValue = 0.7f;
        }

        final GPUImageFilterGroup ret = new GPUImageFilterGroup();

        {
            GPUImageContrastFilter f = new GPUImageContrastFilter(1.0f);
            ret.addFilter(f);
        }

        {
            bulgeFilter1 = new GPUImageBulgeDistortionFilter();
            // The four centres are (0,0), (1,0), (0,1) and (1,1), one per corner, all with the
            // same radius and scale.
            bulgeFilter1.setCenter(new PointF(0, 0));
            bulgeFilter1.setAspectRatio(aspectRatio);
            bulgeFilter1.setRadius(animValue);
            bulgeFilter1.setScale(animStep);
        }

        {
            bulgeFilter2 = new GPUImageBulgeDistortionFilter();
            bulgeFilter2.setCenter(new PointF(1.0f, 0f));
            bulgeFilter2.setAspectRatio(aspectRatio);
            bulgeFilter2.setRadius(animValue);
            bulgeFilter2.setScale(animStep);
        }

        {
            bulgeFilter3 = new GPUImageBulgeDistortionFilter();
            bulgeFilter3.setCenter(new PointF(0.0f, 1.0f));
            bulgeFilter3.setAspectRatio(aspectRatio);
            bulgeFilter3.setRadius(animValue);
            bulgeFilter3.setScale(animStep);
        }

        {
            bulgeFilter4 = new GPUImageBulgeDistortionFilter();
            bulgeFilter4.setCenter(new PointF(1.0f, 1.0f));
            bulgeFilter4.setAspectRatio(aspectRatio);
            bulgeFilter4.setRadius(animValue);
            bulgeFilter4.setScale(animStep);
        }

        ret.addFilter(bulgeFilter1);
        ret.addFilter(bulgeFilter2);
        ret.addFilter(bulgeFilter3);
        ret.addFilter(bulgeFilter4);

        // This call has no effect, because update() has an empty body.
        update();

        return ret;
    }

    public void setTimer() {
        // Stopping the previous task first keeps at most one running; a stopped task also resets
        // animValue to 1.0.
        cancelTimer();
        timer = new Timer(true);
        timer.scheduleAtFixedRate(new FilterSquare2Timer(this), 0, 66); // ~15 fps
    }

    public void cancelTimer() {
        if (timer != null) {
            timer.cancel();
            // Reset only when a task was actually running; the update() call below changes nothing
            // either way.
            animValue = 1.0f;
        }
        timer = null;
        update();
    }

    // The animated value is not applied to the bulge filters.
    private void update() {
    }

    class FilterSquare2Timer extends TimerTask {
        final FilterSquare2 filter;
        FilterSquare2Timer(FilterSquare2 filter) {
            this.filter = filter;
        }

        @Override
        public void run() {
            // Until setStrength has created the bulges, ticks do nothing.
            if (filter.bulgeFilter1 != null) {
                filter.animValue += filter.animStep;
                // Going up from 0.2 with step +0.15, the value runs 0.35, 0.50, 0.65, 0.80, 0.95;
                // the next tick reaches 1.1, is clamped to 1.0, and the step turns negative.
                if (filter.animValue >= 1.0f) {
                    filter.animStep *= -1.0f;
                    filter.animValue = 1.0f;
                } else if (filter.animValue <= 0.2f) {
                    filter.animStep *= -1.0f;
                    filter.animValue = 0.2f;
                }
                filter.update();
            }
        }

    }
}
