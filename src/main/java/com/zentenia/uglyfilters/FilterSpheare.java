package com.zentenia.uglyfilters;

import android.graphics.PointF;

import com.zentenia.gpuimage.filters.GPUImageBulgeDistortionFilter;
import com.zentenia.gpuimage.filters.GPUImageContrastFilter;
import com.zentenia.gpuimage.filters.GPUImageFilter;
import com.zentenia.gpuimage.filters.GPUImageFilterGroup;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Builds four bulge filters near the left and right edges; update() does nothing, so the
 * animated value never reaches the image.
 */
public class FilterSpheare extends Filter {

    private float aspectRatio = 1.0f;

    private Timer timer = null;
    private float animValue = 1.0f;
    private float animStep = -0.25f;

    private GPUImageBulgeDistortionFilter bulgeFilter1 = null;
    private GPUImageBulgeDistortionFilter bulgeFilter2 = null;
    private GPUImageBulgeDistortionFilter bulgeFilter3 = null;
    private GPUImageBulgeDistortionFilter bulgeFilter4 = null;

    public FilterSpheare() {
        super("alien", R.string.filter_name_spheare, R.drawable.icon_spheare, true);
    }

    public void setAspectRatio(final float value) {
        aspectRatio = value;
    }

    @Override
    public GPUImageFilter setStrength(final int value) {
        // The strength level sets the radius of every bulge.
        if (value == 0) {
            animValue = 0.6f;
        } else if (value == 1) {
            animValue = 0.8f;
        } else {
            animValue = 1.0f;
        }

        // Every bulge gets scale 0.25; the timer later starts stepping upward by 0.25.
        animStep = 0.25f;

        final GPUImageFilterGroup ret = new GPUImageFilterGroup();

        {
            GPUImageContrastFilter f = new GPUImageContrastFilter(1.0f);
            ret.addFilter(f);
        }

        {
            bulgeFilter1 = new GPUImageBulgeDistortionFilter();
            bulgeFilter1.setCenter(new PointF(0.125f, 0.125f));
            bulgeFilter1.setRadius(animValue);
            bulgeFilter1.setScale(animStep);
        }

        {
            bulgeFilter2 = new GPUImageBulgeDistortionFilter();
            bulgeFilter2.setCenter(new PointF(0.125f, 0.375f));
            bulgeFilter2.setRadius(animValue);
            bulgeFilter2.setScale(animStep);
        }

        {
            bulgeFilter3 = new GPUImageBulgeDistortionFilter();
            bulgeFilter3.setCenter(new PointF(0.875f, 0.125f));
            // Only the third and fourth filters receive the aspect ratio.
            bulgeFilter3.setAspectRatio(aspectRatio);
            bulgeFilter3.setRadius(animValue);
            bulgeFilter3.setScale(animStep);
        }

        {
            bulgeFilter4 = new GPUImageBulgeDistortionFilter();
            bulgeFilter4.setCenter(new PointF(0.875f, 0.375f));
            bulgeFilter4.setAspectRatio(aspectRatio);
            bulgeFilter4.setRadius(animValue);
            bulgeFilter4.setScale(animStep);
        }

        ret.addFilter(bulgeFilter1);
        ret.addFilter(bulgeFilter2);
        ret.addFilter(bulgeFilter3);
        ret.addFilter(bulgeFilter4);

        update();

        return ret;
    }

    public void setTimer() {
        cancelTimer();
        timer = new Timer(true);
        // Any earlier timer is cancelled first; the new one is a daemon ticking every 66 ms.
        timer.scheduleAtFixedRate(new FilterSpheareTimer(this), 0, 66); // ~15 fps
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

    class FilterSpheareTimer extends TimerTask {
        final FilterSpheare filter;
        FilterSpheareTimer(FilterSpheare filter) {
            this.filter = filter;
        }

        @Override
        public void run() {
            // Nothing is stepped until setStrength has created the filters.
            if (filter.bulgeFilter1 != null) {
                // With a step of 0.25 from level 1's 0.8 the value goes 1.05, which clamps to
                // 1.0, then 0.75, then clamps to 0.6, so it bounces within 0.6 to 1.0.
                filter.animValue += filter.animStep;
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
}
