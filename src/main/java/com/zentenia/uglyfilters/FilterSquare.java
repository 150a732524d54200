/*
 * Builds a filter group of a contrast filter at 1.0 followed by four bulge distortions centred on
 * the image corners. All four share one radius and one scale, fixed when setStrength runs: the
 * radius comes from the strength level and the scale from the current animStep. setTimer starts a
 * task every 66 ms that bounces animValue between 0.2 and 1.0, and cancelTimer stops it. Because
 * update() is empty, neither the timer nor cancelTimer changes a group that is already built; only
 * a new setStrength call does.
 */
package com.zentenia.uglyfilters;

import android.graphics.PointF;

import com.zentenia.gpuimage.filters.GPUImageBulgeDistortionFilter;
import com.zentenia.gpuimage.filters.GPUImageContrastFilter;
import com.zentenia.gpuimage.filters.GPUImageFilter;
import com.zentenia.gpuimage.filters.GPUImageFilterGroup;

import java.util.Timer;
import java.util.TimerTask;

public class FilterSquare extends Filter {

    /**
     * Read only while setStrength builds the bulges; set it before calling setStrength.
     */
    private float aspectRatio = 1.0f;
    private Timer timer = null;
    private float animValue = 1.0f;
    /**
     * Serves both as the per-tick step and as the scale of each new bulge. The timer flips its
     * sign at each bound, so a group built after some ticks may get +0.15 instead of -0.15.
     */
    private float animStep = -0.15f;

    private GPUImageBulgeDistortionFilter bulgeFilter1 = null;
    private GPUImageBulgeDistortionFilter bulgeFilter2 = null;
    private GPUImageBulgeDistortionFilter bulgeFilter3 = null;
    private GPUImageBulgeDistortionFilter bulgeFilter4 = null;

    public FilterSquare() {
        super("square", R.string.filter_name_square, R.drawable.icon_square, true);
    }

    public void setAspectRatio(final float value) {
        aspectRatio = value;
    }

    @Override
    public GPUImageFilter setStrength(final int value) {
        // The level becomes the bulge radius: 0 gives 0.2, 1 gives 0.6, and any other value gives
        // 0.7.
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
            // Each centre lies exactly on a corner, so each bulge reaches into the image from that
            // corner.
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

        // update() is empty, so this call leaves the four filters exactly as configured above.
        update();

        return ret;
    }

    public void setTimer() {
        // cancelTimer stops any running task and, if there was one, resets animValue to 1.0, so
        // the new task starts from the upper bound.
        cancelTimer();
        timer = new Timer(true);
        timer.scheduleAtFixedRate(new FilterSquareTimer(this), 0, 66); // ~15 fps
    }

    public void cancelTimer() {
        if (timer != null) {
            timer.cancel();
            animValue = 1.0f;
        }
        timer = null;
        update();
    }

    // The animated value is not applied to the bulge filters.
    private void update() {
    }

    class FilterSquareTimer extends TimerTask {
        final FilterSquare filter;
        FilterSquareTimer(FilterSquare filter) {
            this.filter = filter;
        }

        @Override
        public void run() {
            // Ticks that run before setStrength has built the bulges are skipped, which leaves
            // animValue and animStep untouched.
            if (filter.bulgeFilter1 != null) {
                filter.animValue += filter.animStep;
                // From 1.0 with step -0.15 the value goes to about 0.85, 0.70, 0.55, 0.40 and
                // 0.25. The next tick passes 0.2, so it is clamped to 0.2 and the step becomes
                // +0.15.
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
