package com.zentenia.app_photoeditor;

import android.app.Activity;
import android.content.Context;

import com.zentenia.realtime.RealTimeCameraPreview;

public class SplashActivity extends Activity {

    /**
     * The screen the app returns to as its home; the camera screen is the only one in this code.
     */
    public static Class<? extends Activity> getHomeScreenClass(Context context) {
        // The context goes unused; every caller gets the camera screen.
        return RealTimeCameraPreview.class;
    }
}
