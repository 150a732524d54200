/*
 * Builds a filter group of a contrast filter at 1.0 followed by one stretch distortion, whose
 * centre is moved along the image diagonal. setStrength sets the starting animValue, builds the
 * group and centres the stretch through update(). setTimer runs a 66 ms task that bounces
 * animValue between 1.0 and 1.2 and re-centres on every tick. cancelTimer stops the task.
 */
package com.zentenia.uglyfilters;

import android.graphics.PointF;

import com.zentenia.gpuimage.filters.GPUImageContrastFilter;
import com.zentenia.gpuimage.filters.GPUImageFilter;
import com.zentenia.gpuimage.filters.GPUImageFilterGroup;
import com.zentenia.gpuimage.filters.GPUImageStretchDistortionFilter;

import java.util.Timer;
import java.util.TimerTask;

public class FilterTitan extends Filter {

    private float aspectRatio = 1.0f;

    private Timer timer = null;
    private float animValue = 1.0f;
    private float animStep = 0.05f;

    /**
     * This one PointF is changed in place and handed over on every update().
     */
    private PointF point = new PointF();

    private GPUImageStretchDistortionFilter distortionFilter = null;

    public FilterTitan() {
        super("titan", R.string.filter_name_titan, R.drawable.icon_titan, true);
    }

    @Override
    public GPUImageFilter setStrength(final int value) {
        if (value == 0) {
            // Level 0 gives 1.2, level 1 gives 1.1, and anything else gives 1.0.
            animValue = 1.2f;
        } else if (value == 1) {
            animValue = 1.1f;
        } else {
            animValue = 1.0f;
        }

        final GPUImageFilterGroup ret = new GPUImageFilterGroup();

        {
            GPUImageContrastFilter f = new GPUImageContrastFilter(1.0f);
            ret.addFilter(f);
        }

        {
            distortionFilter = new GPUImageStretchDistortionFilter();
        }

        ret.addFilter(distortionFilter);

        update();

        return ret;
    }

    public void setTimer() {
        cancelTimer();
        timer = new Timer(true);
        timer.scheduleAtFixedRate(new FilterTitanTimer(this), 0, 66); // ~15 fps
    }

    public void cancelTimer() {
        if (timer != null) {
            timer.cancel();
            // Only a running timer resets the value; update() below then centres at (0.5, 0.5).
            animValue = 1.0f;
        }
        timer = null;
        update();
    }

    private void update() {
        // Maps animValue 1.0–1.2 to a centre of 0.50–0.52 on both axes; e.g. 1.1 gives (0.51,
        // 0.51).
        float xy = 0.4f + animValue * 0.1f;
        point.set(xy, xy);
        if (distortionFilter != null)
            distortionFilter.setCenter(point);
    }

    class FilterTitanTimer extends TimerTask {
        final FilterTitan filter;
        FilterTitanTimer(FilterTitan filter) {
            this.filter = filter;
        }

        @Override
        public void run() {
            filter.animValue += filter.animStep;
            // The lower bound is checked first. From 1.0 the ticks climb by 0.05 to 1.2 or just
            // past it, clamp there, then fall back to 1.0, where the step turns positive again.
            if (filter.animValue <= 1.0f) {
                filter.animStep *= -1.0f;
                filter.animValue = 1.0f;
            } else if (filter.animValue >= 1.2f) {
                filter.animStep *= -1.0f;
                filter.animValue = 1.2f;
            }
            filter.update();
        }

    }
}
